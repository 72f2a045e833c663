package unnamed

import android.content.Context
import android.graphics.Rect
import android.net.Uri
import android.os.Build
import android.view.View

import androidx.core.util.Preconditions
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.preference.PreferenceManager

import java.io.File
import java.io.IOException
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.MessageDigest
import java.security.Provider
import java.security.SecureRandom
import java.security.Signature

import javax.crypto.Cipher
import javax.crypto.KeyAgreement
import javax.crypto.Mac
import javax.net.ssl.SSLContext

/**
 * kind selects which crypto class getCryptoInstance returns.
 */
open class TlsSocketFactoryProvider(val kind: Byte) : Fox {
    open fun isWrappedStyle(): Boolean {
        return this is SelectedItemStyle
    }

    open fun getScaleFactor(x: Float, y: Float): Float {
        return 1.0f
    }

    open fun drawItemBackground(x: Float, y: Float, fraction: Float, path: PathCanvas) {
        path.moveTo(x, 0.0f)
    }
    final override fun applyWindowInsets(
        view: View,
        insets: WindowInsetsCompat,
        padding: PaddingState
    ): WindowInsetsCompat {
        // Each call adds the current insets onto the values already held in padding.
        padding.bottom += insets.getSystemWindowInsetBottom()
        val layoutDirection: Int =
            ViewCompat.getLayoutDirection(
                view
            )
        val isRtl: Boolean =
            if (layoutDirection == 1) true else false
        val insetLeft: Int = insets.getSystemWindowInsetLeft()
        val insetRight: Int = insets.getSystemWindowInsetRight()
        // In right-to-left layout, start is the right edge, so the right inset goes to start.
        padding.start += if (isRtl) insetRight else insetLeft
        padding.end += if (isRtl) insetLeft else insetRight
        ViewCompat.setPaddingRelative(
            view,
            padding.start,
            padding.top,
            padding.end,
            padding.bottom
        )
        return insets
    }

    final fun getCryptoInstance(
        algorithm: String?,
        provider: Provider?
    ): Any {
        // Kinds 19 to 24 give Cipher through MessageDigest; any other kind, including 1 and 5
        // created here, gives Signature. A null provider uses the default provider lookup.
        when (kind.toInt()) {
            19 -> return if (provider == null) Cipher.getInstance(
                algorithm
            ) else Cipher.getInstance(algorithm, provider)
            20 -> return if (provider == null) KeyAgreement.getInstance(
                algorithm
            ) else KeyAgreement.getInstance(algorithm, provider)
            21 -> return if (provider == null) KeyFactory.getInstance(
                algorithm
            ) else KeyFactory.getInstance(algorithm, provider)
            22 -> return if (provider == null) KeyPairGenerator.getInstance(
                algorithm
            ) else KeyPairGenerator.getInstance(algorithm, provider)
            23 -> return if (provider == null) Mac.getInstance(algorithm) else Mac.getInstance(algorithm, provider)
            24 -> return if (provider == null) MessageDigest.getInstance(algorithm) else MessageDigest.getInstance(algorithm, provider)
            else -> return if (provider == null) Signature.getInstance(algorithm) else Signature.getInstance(algorithm, provider)
        }
    }

    companion object {
        val DEFAULT = TlsSocketFactoryProvider(1)

        fun createFromStyle(
            context: Context,
            styleResId: Int
        ): TlsSocketFactoryProvider {
            // A zero style id is rejected before any attributes are read.
            androidx.core.util.Preconditions.checkArgument(styleResId != 0, "Cannot create a CalendarItemStyle with a styleResId of 0")
            val attributes = context.obtainStyledAttributes(
                styleResId,
                CalendarStyleable.CALENDAR_ITEM
            )
            val left =
                attributes.getDimensionPixelOffset(0, 0)
            val top: Int =
                attributes.getDimensionPixelOffset(2, 0)
            val right: Int =
                attributes.getDimensionPixelOffset(1, 0)
            val bottom: Int =
                attributes.getDimensionPixelOffset(3, 0)
            val insets: Rect = Rect(left, top, right, bottom)
            ColorStateHelper.applyTo(context, attributes, 4)
            ColorStateHelper.applyTo(context, attributes, 9)
            ColorStateHelper.applyTo(context, attributes, 7)
            attributes.getDimensionPixelSize(8, 0)
            ShapeAppearanceBuilder.fromAttributes(
                context,
                attributes.getResourceId(5, 0),
                attributes.getResourceId(6, 0)
            ).build()
            // The insets are checked after recycling, so a negative offset throws
            // IllegalArgumentException only once the attributes are released.
            attributes.recycle()
            val style = TlsSocketFactoryProvider(5)
            Preconditions.checkArgumentNonnegative(insets.left)
            Preconditions.checkArgumentNonnegative(insets.top)
            Preconditions.checkArgumentNonnegative(insets.right)
            Preconditions.checkArgumentNonnegative(insets.bottom)
            return style
        }
    }

    /**
     * Serialised so concurrent calls cannot both generate and store a password or copy the
     * certificate file at once.
     */
    @Synchronized
    fun createTlsSocketFactory(context: Context, function: (String) -> Unit): TlsServerConfig? {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        // TLS is on by default; when it is off, null is returned and nothing else is read.
        if (!prefs.getBoolean("tls_enabled", true)) return null

        val preferences = PreferenceManager.getDefaultSharedPreferences(context)
        val requestedVersion = preferences.getString("tls_version", "1.3")
        // Any value other than "1.2", including null, selects 1.3.
        val selectedVersion = if (requestedVersion == "1.2") "1.2" else "1.3"
        val certPrefs = PreferenceManager.getDefaultSharedPreferences(context)
        val ps = PreferenceRemover(context)
        val certificatePath = certPrefs.getString("certificate_path", null)
        var decryptedPassword = ps.read("secure_cert_password", null)

        // Without a selected certificate and a stored password, generate a fresh password and persist it.
        if (certificatePath == null && (decryptedPassword == null || decryptedPassword.isEmpty())) {
            val generatedPassword = buildString {
                val chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"
                val rng = SecureRandom()
                // 32 symbols from a 62-symbol alphabet give about 190 bits.
                repeat(32) { append(chars[rng.nextInt(chars.length)]) }
            }
            decryptedPassword = generatedPassword
            // Failing to persist aborts, so a later call always reads the same password.
            if (!ps.write("secure_cert_password", generatedPassword)) {
                throw IOException("Unable to store the generated certificate password")
            }
        }

        // An empty password becomes null.
        val keyPassword = decryptedPassword?.takeIf { it.isNotEmpty() }?.toCharArray()

        val keyStoreFile = if (certificatePath != null) {
            // User-selected certificate: copy to private storage first
            val privateFile = File(context.filesDir, "certificate.p12")
            // The copy happens only once; an existing certificate.p12 is reused even if
            // certificate_path changes.
            if (!privateFile.exists()) {
                try {
                    val certUri = Uri.parse(certificatePath)
                    // A null stream becomes an IOException, which the general catch below wraps
                    // again.
                    context.contentResolver.openInputStream(certUri)?.use { input ->
                        privateFile.outputStream().use { output -> input.copyTo(output) }
                    } ?: throw IOException("Failed to open certificate file")
                } catch (e: SecurityException) {
                    throw IOException("Permission denied opening certificate file. Re-select the certificate in Settings using the file picker.", e)
                } catch (e: Exception) {
                    throw IOException("Failed to open certificate file: ${e.message}", e)
                }
            }
            privateFile
        } else {
            val bundledCertFile = File(context.filesDir, "personal_certificate.p12")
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

                if (!copiedBundledCertificate) {
                    // Generate if not present
                    if (decryptedPassword.isNullOrEmpty() ||
                        CertificateGenerator.generate(context, decryptedPassword) == null
                    ) {
                        throw IOException("Certificate generation failed")
                    }
                }
            }
            // The bundled or generated store needs a password, even when its file already exists.
            if (keyPassword == null) {
                throw IOException("Certificate password is not configured")
            }
            bundledCertFile
        }

        // Build the SSL context for the selected protocol.
        val protocolAttempts = when (selectedVersion) {
            "1.2" -> listOf("TLSv1.2")
            else -> when {
                // TLSv1.3 is requested only on Android 10 (API 29) and above; older devices use
                // TLSv1.2.
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q -> listOf("TLSv1.3")
                else -> listOf("TLSv1.2")
            }
        }

        // Reopens the file on every attempt, so each load reads a fresh stream.
        fun loadStore(): KeyStore = KeyStore.getInstance("PKCS12").also { ks ->
            keyStoreFile.inputStream().use { input -> ks.load(input, keyPassword) }
        }

        var lastError: Exception? = null
        for (protocol in protocolAttempts) {
            try {
                val keyStore = loadStore()
                val keyManagerFactory = javax.net.ssl.KeyManagerFactory.getInstance(
                    javax.net.ssl.KeyManagerFactory.getDefaultAlgorithm()
                ).apply { init(keyStore, keyPassword) }
                val sslContext = SSLContext.getInstance(protocol).apply {
                    // Only key managers are supplied; null trust managers and random use the
                    // defaults.
                    init(keyManagerFactory.keyManagers, null, null)
                }
                function("Shared TLS certificate loaded (${keyStoreFile.name}, $protocol)")
                return TlsServerConfig(protocol, sslContext.serverSocketFactory)
            } catch (e: Exception) {
                lastError = e
                android.util.Log.w("TlsHelper", "TLS $protocol setup failed", e)
            }
        }
        // Rethrows the failure from the last protocol tried.
        throw lastError ?: IOException("Failed to create an SSL context")
    }
}
