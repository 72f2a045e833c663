/*
 * An OutputStream whose every write goes straight into the public Signature's update, so data can
 * be streamed into signing or verification without being stored. Any SignatureException is passed
 * to ErrorLog.report and not rethrown, so callers never see it.
 */
package unnamed;

import java.io.OutputStream;
import java.security.Signature;
import java.security.SignatureException;

public final class SignatureOutputStream extends OutputStream {
    public Signature signature;

    @Override
    public final void write(int b) {
        try {
            // Casting keeps only the low 8 bits of b, following the OutputStream single-byte
            // contract.
            signature.update((byte) b);
        } catch (SignatureException e) {
            ErrorLog.report(e.getMessage());
        }
    }

    @Override
    public final void write(byte[] b) {
        try {
            signature.update(b);
        } catch (SignatureException e) {
            ErrorLog.report(e.getMessage());
        }
    }

    @Override
    public final void write(byte[] b, int off, int len) {
        try {
            signature.update(b, off, len);
        } catch (SignatureException e) {
            ErrorLog.report(e.getMessage());
        }
    }
}
