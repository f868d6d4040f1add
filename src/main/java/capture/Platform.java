/*
 * Answers which operating system and Java release the process runs on, using system properties.
 */
package capture;

/**
 * Operating system and Java version queries.
 */
public final class Platform {

    /**
     * Read once when the class loads; a missing property gives an empty name, so every isX check
     * returns false.
     */
    private static final String OS_NAME = System.getProperty("os.name", "").toLowerCase();

    private Platform() {
    }

    public static boolean isWindows() {
        return OS_NAME.startsWith("windows");
    }

    /**
     * Windows before Vista (version 6.0), which lacks Media Foundation.
     */
    public static boolean isWindowsLegacy() {
        // An os.version of 5.1 parses to 5.1.0, which is before 6.0.0, so the result is true; 6.1
        // gives false.
        return isWindows() && Version.isBefore(Version.parse(System.getProperty("os.version")), new Version(6, 0, 0));
    }

    public static boolean isMac() {
        return OS_NAME.startsWith("mac");
    }

    public static boolean isLinux() {
        return OS_NAME.startsWith("linux");
    }

    /**
     * Java version as one number: 1.8.0_20 gives 10800020, 17.0.15 gives 170015000.
     */
    public static int javaVersion() {
        final String[] parts = System.getProperty("java.version", "0").split("[._\\-+]");
        final int[] weights = { 10000000, 100000, 1000, 1 };
        int version = 0;
        // 11.0.2+9 splits into 11, 0, 2 and 9 and sums to 110002009; any part past the fourth is
        // ignored.
        for (int i = 0; i < parts.length && i < weights.length; i++) {
            try {
                version += Integer.parseInt(parts[i]) * weights[i];
            } catch (NumberFormatException e) {
                // A non-numeric part stops the sum: 17-ea gives 170000000.
                break;
            }
        }
        return version;
    }
}
