package unnamed

import android.content.Context
import android.util.Log

import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder

import java.io.File
import java.math.BigInteger
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.SecureRandom
import java.util.Date

/** Makes the servers' self-signed certificate and key, kept in filesDir/personal_certificate.p12. */
object CertificateGenerator {
    private const val DAY_MS = 24L * 60 * 60 * 1000

    /**
     * Writes a new RSA key and its self-signed certificate into a PKCS#12 store locked with
     * [password]. Returns the store, or null when it could not be made or does not open with
     * [password]; the store made before stays in place then.
     */
    @JvmStatic
    fun generateCertificate(context: Context, password: String): File? {
        val file = File(context.filesDir, "personal_certificate.p12")
        val partial = File(context.filesDir, "personal_certificate.p12.new")
        try {
            val keys = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
            val now = System.currentTimeMillis()
            val name = X500Name("CN=localhost")
            val holder = JcaX509v3CertificateBuilder(
                name, BigInteger(64, SecureRandom()), Date(now - DAY_MS), Date(now + 3650 * DAY_MS),
                name, keys.public
            ).build(JcaContentSignerBuilder("SHA256withRSA").build(keys.private))
            val certificate = JcaX509CertificateConverter().getCertificate(holder)
            val store = KeyStore.getInstance("PKCS12").apply { load(null, null) }
            store.setKeyEntry("server", keys.private, password.toCharArray(), arrayOf(certificate))
            partial.outputStream().use { store.store(it, password.toCharArray()) }
            if (StreamUtils.isValidKeyStore(partial, password) && partial.renameTo(file)) return file
        } catch (e: Exception) {
            Log.w("CertificateGenerator", "Certificate generation failed", e)
        }
        partial.delete()
        return null
    }
}
