/*
 * Runnable that reports a ServerController failure to the owner's logger and as a long Toast in
 * the owner's context. taskType chooses the message: type 0 turns certificate errors into
 * user-facing hints, and any other value reports that the server failed to start. Toast needs a
 * thread with a Looper, so run must execute on one.
 */
package unnamed;

import android.widget.Toast;

import kotlin.text.StringsKt;

public final class ErrorToastTask implements Runnable {
    // 0 reports a certificate failure, any other value a server creation failure
    public final byte taskType;
    public final ServerController owner;
    public final Exception error;

    public ErrorToastTask(ServerController serverController, Exception exception, byte taskType) {
        this.taskType = taskType;
        this.owner = serverController;
        this.error = exception;
    }

    @Override
    public final void run() {
        switch (this.taskType) {
            case 0: {
                // The raw message is logged first, and the Toast text below is chosen afterwards.
                owner.logger.invoke("Certificate loading failed: " + error.getMessage());
                String message = error.getMessage();
                String text;
                // The substring tests are case-sensitive, and "password" is checked before
                // "keystore", so a message containing both gets the password hint. A null message
                // fails both tests and gives "Certificate error: null".
                if (message != null && StringsKt.contains(message, "password", false)) {
                    text = "Certificate password is incorrect, check Settings > Advanced Security";
                } else {
                    String message2 = error.getMessage();
                    text = message2 != null && StringsKt.contains(message2, "keystore", false)
                            ? "Certificate file is corrupted or invalid, regenerate with setup.bat"
                            : "Certificate error: " + error.getMessage();
                }
                Toast.makeText(owner.context, text, Toast.LENGTH_LONG).show();
                return;
            }
            default:
                // Every non-zero taskType ends here, with the exception message in both the log
                // line and the Toast.
                owner.logger.invoke("CRITICAL: Failed to create server: " + error.getMessage());
                Toast.makeText(owner.context, "Failed to start server: " + error.getMessage(), Toast.LENGTH_LONG).show();
                return;
        }
    }
}
