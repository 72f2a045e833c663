package unnamed;

import java.security.SecureRandom;

import javax.net.ssl.SSLContext;

import kotlin.jvm.functions.Function0;

/**
 * Any kind builds a TLS SSLContext; the library-only kind 0 is in
 * src/excluded/java/unnamed/SslContextFactory.java.
 */
public final class SslContextFactory implements Function0 {
    public final byte kind;

    public SslContextFactory(byte index) {
        this.kind = index;
    }

    @Override
    public final Object invoke() {
        try {
            switch (kind) {
                default:
                    SSLContext sslContext = SSLContext.getInstance("TLS");
                    // Null managers select the default key and trust managers.
                    sslContext.init(null, null, new SecureRandom());
                    return sslContext;
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
