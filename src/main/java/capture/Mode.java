/*
 * Holds three int constants, 1 to 3; the private constructor blocks instantiation.
 */
package capture;

public final class Mode
{
    public final static int MODE_ONE   = 1;
    public final static int MODE_TWO   = 2;
    public final static int MODE_THREE = 3;

    private Mode ()
    {
    }
}
