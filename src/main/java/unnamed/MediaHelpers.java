/*
 * Static one-call wrappers that start a foreground service, build file paths, create a
 * FileSystemLoopException and open an MPEG-4 MediaMuxer.
 */
package unnamed;

import android.content.Intent;
import android.media.MediaMuxer;

import com.github.sysaza.androidipcamera.activities.MainActivity;

import java.io.FileDescriptor;
import java.io.IOException;
import java.nio.file.FileSystemLoopException;
import java.nio.file.Path;
import java.nio.file.Paths;

public abstract class MediaHelpers {
    public static void noOp() {
    }

    public static void startForegroundService(MainActivity mainActivity, Intent serviceIntent) {
        mainActivity.startForegroundService(serviceIntent);
    }

    public static Path pathRelativeToParent(String[] segments) {
        // The segments follow a leading .., so {"a", "b"} gives ../a/b.
        return Paths.get("..", segments);
    }

    public static Path pathFromSegments(String[] segments) {
        // The empty first element is dropped, so {"a", "b"} gives a/b, and no segments give an
        // empty path.
        return Paths.get("", segments);
    }

    public static FileSystemLoopException newFileSystemLoopException(
            String message) {
        return new FileSystemLoopException(message);
    }

    public static MediaMuxer createMuxer(FileDescriptor fd) throws IOException {
        // The muxer writes MPEG-4 output to the given descriptor, which must be open for writing.
        return new MediaMuxer(fd, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
    }
}
