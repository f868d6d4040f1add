/*
 * Parses dotted version strings into three numbers and orders two versions.
 */
package capture;

/**
 * Dotted version number such as an operating system version.
 */
public final class Version {

    public final int major;
    public final int minor;
    public final int patch;

    public Version(int major, int minor, int patch) {
        this.major = major;
        this.minor = minor;
        this.patch = patch;
    }

    /**
     * Reads up to three leading numbers; missing or unreadable parts count as 0.
     */
    public static Version parse(String text) {
        final int[] parts = new int[3];
        // A null text yields 0.0.0, and tokens past the third are ignored.
        final String[] tokens = text == null ? new String[0] : text.split("\\.");
        for (int i = 0; i < parts.length && i < tokens.length; i++) {
            // Keeps only the leading digits: "1 build" gives 1, and "beta" gives an empty string
            // and so 0.
            final String digits = tokens[i].replaceAll("^(\\d*).*$", "$1");
            parts[i] = digits.isEmpty() ? 0 : Integer.parseInt(digits);
        }
        return new Version(parts[0], parts[1], parts[2]);
    }

    /**
     * Compares major, then minor, then patch; equal versions are not before each other, so
     * isBefore(6.0.0, 6.0.0) is false.
     */
    public static boolean isBefore(Version a, Version b) {
        if (a.major != b.major) {
            return a.major < b.major;
        }
        if (a.minor != b.minor) {
            return a.minor < b.minor;
        }
        return a.patch < b.patch;
    }
}
