/*
 * Builds the server socket factory that the servers use for TLS, driven by shared preferences. It
 * returns null when TLS is switched off. Otherwise it resolves a certificate password, generating
 * and storing one when none exists and no certificate was chosen. It then picks a PKCS12 file:
 * either a user-chosen file copied into private storage, or personal_certificate.p12 taken from
 * the assets or generated. Finally it loads that file into an SSLContext for the chosen protocol
 * and wraps that context's server socket factory.
 */
package unnamed

import android.content.Context
import android.net.Uri
import android.os.Build

import androidx.preference.PreferenceManager

import java.io.File
import java.io.IOException
import java.security.KeyStore
import java.security.SecureRandom

import javax.net.ssl.SSLContext

/** The servers' TLS, built from the settings; the library members of this class stay in src/excluded. */
object TlsSocketFactoryProvider {
    @JvmStatic
    @Synchronized
    fun createTlsSocketFactory(context: Context, log: (String) -> Unit): TlsServerSocketFactory? {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        // The default is true, so TLS is on unless the setting was explicitly turned off.
        if (!prefs.getBoolean("tls_enabled", true)) return null

        val preferences = PreferenceManager.getDefaultSharedPreferences(context)
        val requestedVersion = preferences.getString("tls_version", "1.3")
        // Any value other than "1.2", including null or an unknown string, is treated as "1.3".
        val selectedVersion = if (requestedVersion == "1.2") "1.2" else "1.3"
        val certPrefs = PreferenceManager.getDefaultSharedPreferences(context)
        val secureStore = SecureStore(context)
        val certificatePath = certPrefs.getString("certificate_path", null)
        var decryptedPassword = secureStore.read("secure_cert_password", null)

        // Without a selected certificate and a stored password, generate a fresh password and persist it.
        if (certificatePath == null && (decryptedPassword == null || decryptedPassword.isEmpty())) {
            // 32 characters drawn with SecureRandom from a 62-symbol alphabet.
            val generatedPassword = buildString {
                val chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"
                val rng = SecureRandom()
                repeat(32) { append(chars[rng.nextInt(chars.length)]) }
            }
            decryptedPassword = generatedPassword
            // Failing here stops a certificate from being generated with a password that was not
            // persisted.
            if (!secureStore.write("secure_cert_password", generatedPassword)) {
                throw IOException("Unable to store the generated certificate password")
            }
        }

        // A missing or empty password becomes null; the user-certificate branch passes that null
        // on to the key store, while the bundled branch rejects it below.
        val keyPassword = decryptedPassword?.takeIf { it.isNotEmpty() }?.toCharArray()

        val keyStoreFile = if (certificatePath != null) {
            // User-selected certificate: copy to private storage first
            val privateFile = File(context.filesDir, "certificate.p12")
            // The copy happens once per chosen file: the settings screen deletes certificate.p12
            // when another file is chosen.
            if (!privateFile.exists()) {
                try {
                    val certUri = Uri.parse(certificatePath)
                    // A null stream from the resolver hits the elvis throw inside this try, so the
                    // generic catch deletes the partial file and rethrows it wrapped.
                    context.contentResolver.openInputStream(certUri)?.use { input ->
                        privateFile.outputStream().use { output -> input.copyTo(output) }
                    } ?: throw IOException("Failed to open certificate file")
                } catch (e: SecurityException) {
                    // SecurityException is caught before the generic handler so that it gets its
                    // own message asking for re-selection.
                    throw IOException("Permission denied opening certificate file. Re-select the certificate in Settings using the file picker.", e)
                } catch (e: Exception) {
                    // A copy that broke off midway must not be taken for the certificate next time.
                    privateFile.delete()
                    throw IOException("Failed to open certificate file: ${e.message}", e)
                }
            }
            privateFile
        } else {
            val bundledCertFile = File(context.filesDir, "personal_certificate.p12")
            // Once personal_certificate.p12 exists, neither the asset copy nor generation runs
            // again.
            if (!bundledCertFile.exists()) {
                // Try bundled certificate first
                val copiedBundledCertificate = try {
                    context.assets.open("personal_certificate.p12").use { input ->
                        bundledCertFile.outputStream().use { output -> input.copyTo(output) }
                    }
                    true
                } catch (e: Exception) {
                    false
                }

                // A missing asset makes the copy return false, so generation is tried; a null
                // result from it aborts setup.
                if (!copiedBundledCertificate) {
                    // Generate if not present
                    if (decryptedPassword.isNullOrEmpty() ||
                        CertificateGenerator.generateCertificate(context, decryptedPassword) == null
                    ) {
                        throw IOException("Certificate generation failed")
                    }
                }
            }
            if (keyPassword == null) {
                throw IOException("Certificate password is not configured")
            }
            bundledCertFile
        }

        // Build the SSL context for the selected protocol.
        val protocolAttempts = when (selectedVersion) {
            "1.2" -> listOf("TLSv1.2")
            else -> when {
                // TLSv1.3 is only attempted on API 29 (Q) and above; on older devices a "1.3"
                // request quietly uses TLSv1.2. Every list holds one entry, so the loop below runs
                // once.
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q -> listOf("TLSv1.3")
                else -> listOf("TLSv1.2")
            }
        }

        // The file is reopened on each call, so every attempt loads a fresh KeyStore.
        fun loadStore(): KeyStore = KeyStore.getInstance("PKCS12").also { ks ->
            keyStoreFile.inputStream().use { input -> ks.load(input, keyPassword) }
        }

        var lastError: Exception? = null
        for (protocol in protocolAttempts) {
            try {
                val keyStore = loadStore()
                // The same password unlocks both the store and its private key entries.
                val keyManagerFactory = javax.net.ssl.KeyManagerFactory.getInstance(
                    javax.net.ssl.KeyManagerFactory.getDefaultAlgorithm()
                ).apply { init(keyStore, keyPassword) }
                val sslContext = SSLContext.getInstance(protocol).apply {
                    // Null trust managers and a null SecureRandom make the context use its
                    // defaults.
                    init(keyManagerFactory.keyManagers, null, null)
                }
                log("Shared TLS certificate loaded (${keyStoreFile.name}, $protocol)")
                return TlsServerSocketFactory(protocol, sslContext.serverSocketFactory)
            } catch (e: Exception) {
                lastError = e
                android.util.Log.w("TlsHelper", "TLS $protocol setup failed", e)
            }
        }
        // The fallback IOException applies only to an empty attempt list, which the when above
        // does not produce.
        throw lastError ?: IOException("Failed to create an SSL context")
    }
}
