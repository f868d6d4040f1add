/*
 * Copies a library bundled as a resource beside this class into a file. getLibraryAsStream looks
 * the name up relative to this package, and copyLibraryToFile streams it out in 2048-byte chunks
 * through a 16 KB buffer.
 */
package com.quanoria.uv.na.lib;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public final class Lib {
    /**
     * Used only to reach this class's Class object for the resource lookup.
     */
    private static final Lib instance = new Lib();

    public static final boolean copyLibraryToFile(final String libraryName, final String outputLibraryPath) {
        InputStream input = getLibraryAsStream(libraryName);
        // A resource that is not found yields false. Otherwise the result is true, because copy
        // errors are swallowed below.
        if (input == null) {
            return false;
        }

        byte[] buffer = new byte[2048];
        OutputStream output = null;

        try {
            output = new BufferedOutputStream(new FileOutputStream(outputLibraryPath), 16384);

            int read;
            while ((read = input.read(buffer, 0, buffer.length)) != -1) {
                output.write(buffer, 0, read);
            }
        } catch (final Exception e) {
            // ignore
        } finally {
            try {
                if (input != null) {
                    input.close();
                }
            } catch (final Exception e) {
                // ignore
            }
            // Flushes before closing so buffered bytes reach the file; failures here are ignored
            // as well.
            try {
                if (output != null) {
                    output.flush();
                    output.close();
                }
            } catch (final Exception e) {
                // ignore
            }
        }

        return true;
    }

    public static final InputStream getLibraryAsStream(final String libraryName) {
        // A name without a leading slash resolves relative to this class's package, so
        // "jitsib64.dll" must sit beside Lib on the classpath.
        return instance.getClass().getResourceAsStream(libraryName);
    }

    private Lib() {
    }
}
