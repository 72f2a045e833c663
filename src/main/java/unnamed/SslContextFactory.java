package unnamed;

import java.security.SecureRandom;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import kotlin.jvm.functions.Function0;

/**
 * Any kind builds the TLS SSLContext for the device's own servers on the loopback; the library-only kind 0 is in
 * src/excluded/java/unnamed/SslContextFactory.java.
 */
public final class SslContextFactory implements Function0 {
    public final byte kind;

    public SslContextFactory(byte kind) {
        this.kind = kind;
    }

    @Override
    public final Object invoke() {
        try {
            switch (kind) {
                default:
                    SSLContext sslContext = SSLContext.getInstance("TLS");
                    // The context only reaches the device's own servers on the loopback, whose
                    // certificate is self-signed or the user's, so their certificate is accepted.
                    sslContext.init(null, new TrustManager[]{LOOPBACK_TRUST}, new SecureRandom());
                    return sslContext;
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    private static final X509TrustManager LOOPBACK_TRUST = new X509TrustManager() {
        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) {
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) {
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
        }
    };

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
