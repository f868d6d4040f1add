/*
 * Lets an object write itself out to a given output stream.
 */
package capture;

import java.io.IOException;
import java.io.OutputStream;

public interface Writable {

    void writeTo(OutputStream out) throws IOException;

}
