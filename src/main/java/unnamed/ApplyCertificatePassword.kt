/*
 * Tries the password against CertificateGenerator. On null it hands off to ServiceMainTask on the
 * main thread. Otherwise it stores the password, drops the saved certificate_path preference,
 * waits 100 ms and restarts the server.
 */
package unnamed

import androidx.preference.PreferenceManager

import com.github.sysaza.androidipcamera.StreamingService

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

suspend fun StreamingService.applyCertificatePassword(scope: CoroutineScope, password: String) {
    val certificate = CertificateGenerator.generateCertificate(this, password)
    if (certificate == null) {
        // No certificate could be opened with this password; handled on the main thread
        scope.launch(Dispatchers.Main, block = ServiceMainTask(this, 1))
    } else {
        // Reached only when a certificate was produced with this password, so the stored value is
        // one that opened it.
        SecureStore(this).saveSecureValue("secure_cert_password", password)
        PreferenceManager.getDefaultSharedPreferences(this).edit().remove("certificate_path").apply()
        delay(100)
        restartServer()
    }
}
