package capture;

/**
 * Thread helpers.
 */
public final class Threads {

    private Threads() {
    }

    /**
     * Sleeps, returning early without an exception when interrupted.
     */
    public static void sleepQuietly(long millis) {
        try {
            // The interrupt flag stays cleared afterwards, so callers cannot see the interruption.
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Ignored
        }
    }
}
