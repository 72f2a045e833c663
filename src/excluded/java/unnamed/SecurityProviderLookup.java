/*
 * Gets a crypto instance by label through TlsSocketFactoryProvider.getCryptoInstance, with mode
 * choosing which installed providers to try. Mode 0 tries its named providers, then falls back to
 * a null provider. Mode 1 passes null straight away. Any other mode tries a longer list and throws
 * GeneralSecurityException if none of them works. Checked exceptions escape unwrapped through
 * sneakyThrow.
 */
package unnamed;

import java.security.GeneralSecurityException;
import java.security.Provider;
import java.security.Security;
import java.util.ArrayList;

public final class SecurityProviderLookup {
    public final byte mode;
    public final TlsSocketFactoryProvider helper;

    public SecurityProviderLookup(TlsSocketFactoryProvider helper, byte mode) {
        this.mode = mode;
        this.helper = helper;
    }

    public final Object findProviderInstance(String label) {
        try {
            switch (mode) {
                case 0: {
                    String[] candidates = {
                            "GmsCore_OpenSSL", "AndroidOpenSSL"
                    };

                    // Keeps only providers registered with Security, in list order, so the first
                    // installed one is tried first.
                    ArrayList<Provider> list = new ArrayList<>();
                    for (String name : candidates) {
                        Provider p = Security.getProvider(name);
                        if (p != null) {
                            list.add(p);
                        }
                    }

                    Exception lastException = null;

                    // Returns from the first provider that succeeds. Failures here are swallowed,
                    // and the null-provider call below decides the result.
                    for (Provider provider : list) {
                        try {
                            return helper.getCryptoInstance(label, provider);
                        } catch (Exception ex) {
                            if (lastException == null) lastException = ex;
                        }
                    }

                    // Reached when no listed provider is installed or every one failed. Any
                    // exception from this call propagates.
                    return helper.getCryptoInstance(label, null);
                }

                case 1: {
                    return helper.getCryptoInstance(label, null);
                }

                default: {
                    String[] candidateNames = {
                            "GmsCore_OpenSSL", "AndroidOpenSSL", "Conscrypt"
                    };

                    ArrayList<Provider> providers = new ArrayList<>();
                    for (String n : candidateNames) {
                        Provider p = Security.getProvider(n);
                        if (p != null) providers.add(p);
                    }

                    // Only the first failure is kept as the cause of the exception below; errors
                    // from later providers are dropped.
                    Exception primaryError = null;

                    for (Provider p : providers) {
                        try {
                            return helper.getCryptoInstance(label, p);
                        } catch (Exception e) {
                            if (primaryError == null) {
                                primaryError = e;
                            }
                        }
                    }

                    // Also thrown, with a null cause, when none of the three names is installed.
                    throw new GeneralSecurityException("No good Provider found.", primaryError);
                }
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
