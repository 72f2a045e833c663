/*
 * Source that opens an input stream and reports an integer channel.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

public interface StreamSource extends AsnObject, Identifiable {
    InputStream openStream() throws IOException;

    int getChannel();
}
