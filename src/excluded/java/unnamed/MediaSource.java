/*
 * Declares a streamable item: opens an InputStream and reports an int length.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

public interface MediaSource extends StreamObject, MediaItem {
   InputStream openStream() throws IOException;

   int getLength();
}
