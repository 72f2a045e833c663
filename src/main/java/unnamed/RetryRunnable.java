/*
 * Retries opening the night camera. When run, it either reports failure through the callback
 * because a stop was requested, or opens the camera again with the attempt number one higher.
 */
package unnamed;

/** Kind 0: opens the busy Camera2 night camera again, counting the attempt. */
public final class RetryRunnable implements Runnable {
    public final Camera2NightCapture capture;
    public final NightCaptureCallback callback;
    public final int attempt;
    public final byte kind;

    public RetryRunnable(Camera2NightCapture capture, NightCaptureCallback callback, int attempt, byte kind) {
        this.capture = capture;
        this.callback = callback;
        this.attempt = attempt;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (capture.stopRequested) {
            capture.postResult(false, callback);
        } else {
            capture.openCamera(callback, attempt + 1);
        }
    }
}
