/*
 * Static precondition checks that throw IllegalArgumentException naming the offending argument,
 * plus lenient readers that take an optional slot from an argument array and return a default when
 * that slot is absent or unusable; the private constructor blocks instantiation.
 */
package capture;

/**
 * Preconditions for arguments.
 */
public final class Arguments
{
    public static <T> void requireNotEmpty (final String argumentName, final T[] array) throws IllegalArgumentException
    {
        // Null and zero length share one message, so the exception does not say which case
        // occurred.
        if(array == null || array.length == 0) {
            throw new java.lang.IllegalArgumentException ("Argument '" + argumentName + "' is null or empty!");
        }
    }

    public static void requireNonNull (final String argumentName, final Object object) throws IllegalArgumentException
    {
        if(object == null) {
            throw new java.lang.IllegalArgumentException ("Argument '" + argumentName + "' is null!");
        }
    }

    public static void requireNonBlank (final String argumentName, final String string) throws IllegalArgumentException
    {
        // The null check comes first, so null gets the 'is null!' message and never reaches trim.
        requireNonNull (argumentName, string);
        // trim drops leading and trailing characters up to U+0020, so a string of only spaces and
        // tabs fails while ' a ' passes.
        if(string.trim ().length () == 0) {
            throw new java.lang.IllegalArgumentException ("Argument '" + argumentName + "' is empty!");
        }
    }

    public static void requireIntInRange (final String argumentName, final int i, final int min, final int max) throws IllegalArgumentException
    {
        if(i < min || i > max) {
            throw new java.lang.IllegalArgumentException ("Argument '" + argumentName + "'=" + i + " is out of the [" + min + "," + max + "] range!");
        }
    }

    public static void requireLongInRange (final String argumentName, final long l, final long min, final long max) throws IllegalArgumentException
    {
        if(l < min || l > max) {
            throw new java.lang.IllegalArgumentException ("Argument '" + argumentName + "'=" + l + " is out of the [" + min + "," + max + "] range!");
        }
    }

    public static void require (final String argumentName, final boolean condition)
    {
        if(!condition) {
            // The message is argumentName alone, without the 'Argument' wrapper the other checks
            // add.
            throw new java.lang.IllegalArgumentException (argumentName);
        }
    }

    public static void requireValidPort (final String argumentName, final int port) throws IllegalArgumentException
    {
        // Bounds are inclusive: 0 and 65535 pass, while -1 and 65536 throw.
        requireIntInRange (argumentName, port, 0, 65535);
    }

    public static void requireNonNegative (final String argumentName, final long l) throws IllegalArgumentException
    {
        if(l < 0L) {
            throw new java.lang.IllegalArgumentException ("Argument '" + argumentName + "'=" + l + " is negative!");
        }
    }

    public static String getStringOr (final String as[], final int index, final String fallback)
    {
        // Only indexes past the end fall back; a negative index or a null array still throws.
        return as.length > index ? as[index] : fallback;
    }

    public static boolean getBooleanOr (final Object as[], final int index, final boolean fallback)
    {
        try {
            // A null array, a non-Boolean element or a null element being unboxed all throw inside
            // the try and yield the fallback.
            return as.length > index ? (Boolean) as[index] : fallback;
        } catch(final Exception ex) {
            return fallback;
        }
    }

    public static float getFloatOr (final Object as[], final int index, final float fallback)
    {
        try {
            // Any Number works through floatValue, so Integer 3 gives 3.0f; a String element fails
            // the cast and yields the fallback.
            return as.length > index ? ((Number) as[index]).floatValue () : fallback;
        } catch(final Exception ex) {
            return fallback;
        }
    }

    private Arguments ()
    {
    }
}
