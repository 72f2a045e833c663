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
        ServerController serverController = this.owner;
        Exception exception = this.error;
        switch (this.taskType) {
            case 0: {
                serverController.logger.invoke("Certificate loading failed: " + exception.getMessage());
                String message = exception.getMessage();
                String text;
                if (message != null && StringsKt.contains(message, "password", false)) {
                    text = "Certificate password is incorrect, check Settings > Advanced Security";
                } else {
                    String message2 = exception.getMessage();
                    text = message2 != null && StringsKt.contains(message2, "keystore", false)
                            ? "Certificate file is corrupted or invalid, regenerate with setup.bat"
                            : "Certificate error: " + exception.getMessage();
                }
                Toast.makeText(serverController.context, text, Toast.LENGTH_LONG).show();
                return;
            }
            default:
                serverController.logger.invoke("CRITICAL: Failed to create server: " + exception.getMessage());
                Toast.makeText(serverController.context, "Failed to start server: " + exception.getMessage(), Toast.LENGTH_LONG).show();
                return;
        }
    }
}
