/*
 * Delegates every certificate check to the first X509 trust manager that the platform's default
 * trust manager factory provides, looked up once per instance. A failed check surfaces as the
 * original CertificateException, even though the overriding methods declare no checked exception.
 */
package unnamed;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

// Trust Manager backed by the platform default
public final class PlatformTrustManager implements X509TrustManager {
    private final X509TrustManager platform = platformTrustManager();

    private static X509TrustManager platformTrustManager() {
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory load the platform's default trust store.
            factory.init((KeyStore) null);
            for (TrustManager manager : factory.getTrustManagers()) {
                if (manager instanceof X509TrustManager) {
                    return (X509TrustManager) manager;
                }
            }
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
        throw new IllegalStateException("No X509TrustManager available");
    }

    /**
     * T is inferred as RuntimeException at each call and the cast is erased, so the compiler
     * accepts throwing any Throwable, checked or not, without a throws clause.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> void rethrow(Throwable t) throws T {
        throw (T) t;
    }

    @Override
    public final void checkClientTrusted(X509Certificate[] chain, String authType) {
        try {
            platform.checkClientTrusted(chain, authType);
        } catch (CertificateException e) {
            // The caller receives the same CertificateException object the platform threw.
            PlatformTrustManager.<RuntimeException>rethrow(e);
        }
    }

    @Override
    public final void checkServerTrusted(X509Certificate[] chain, String authType) {
        try {
            platform.checkServerTrusted(chain, authType);
        } catch (CertificateException e) {
            PlatformTrustManager.<RuntimeException>rethrow(e);
        }
    }

    @Override
    public final X509Certificate[] getAcceptedIssuers() {
        return platform.getAcceptedIssuers();
    }
}
