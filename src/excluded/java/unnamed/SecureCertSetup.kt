package unnamed

import androidx.preference.PreferenceManager
import com.github.sysaza.androidipcamera.StreamingService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Generates a certificate for [password], stores the password and restarts the server. */
class SecureCertSetup(
    private val service: StreamingService,
    private val password: String,
) : suspend (CoroutineScope) -> Unit {
    /**
     * On failure nothing is stored and StreamingTask kind 3 runs on Main. On success the password
     * is saved, certificate_path is removed, then the server restarts.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        val certificate = CertificateGenerator.generateCertificate(service, password)
        if (certificate == null) {
            scope.launch(Dispatchers.Main, block = StreamingTask(service, null, 3))
        } else {
            SecureStore(service).putString("secure_cert_password", password)

            // Clear the stored certificate path now that a new certificate exists.
            val preferences = PreferenceManager.getDefaultSharedPreferences(service)
            val editor = preferences.edit()
            editor.remove("certificate_path")
            editor.apply()
            // apply() updates the in-memory preferences before it returns, so the restart already
            // sees the removed path.
            delay(100)
            service.restartServer()
        }
    }
}
