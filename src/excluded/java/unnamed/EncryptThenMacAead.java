package unnamed;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.ShortBufferException;

public final class EncryptThenMacAead implements Aead {

    public final CtrCipher ctrCipher;
    public final MessageAuthenticator mac;
    public final int tagSize;

    public EncryptThenMacAead(CtrCipher ctrBufferCipher, MessageAuthenticator mac, int tagSize) {
        this.ctrCipher = ctrBufferCipher;
        this.mac = mac;
        this.tagSize = tagSize;
    }

    @Override
    public final byte[] encrypt(final byte[] plaintext, final byte[] associatedData)
            throws GeneralSecurityException {
        int ivSize = ctrCipher.ivSize;
        int maxLength = Integer.MAX_VALUE - ivSize;
        if (plaintext.length > maxLength) {
            throw new GeneralSecurityException(CommonUtils.appendNumber(maxLength, "plaintext length can not exceed "));
        }
        // Encrypt plaintext with IND-CPA symmetric encryption scheme; the random IV is prepended
        byte[] ciphertext = new byte[plaintext.length + ivSize];
        byte[] iv = SecureRandomHelper.randomBytes(ivSize);
        System.arraycopy(iv, 0, ciphertext, 0, ivSize);
        ctrCipher.process(plaintext, 0, plaintext.length, ciphertext, ctrCipher.ivSize, iv, true);
        byte[] associated = (associatedData == null) ? new byte[0] : associatedData;
        byte[] tag = mac.computeTag(CornerTreatment.concat(new byte[][] {associated, ciphertext,
                Arrays.copyOf(ByteBuffer.allocate(8).putLong((long) associated.length << 3).array(), 8)}));

        return CornerTreatment.concat(new byte[][] {ciphertext, tag});
    }

    @Override
    public final byte[] decrypt(final byte[] ciphertext, final byte[] associatedData)
            throws InvalidAlgorithmParameterException, InvalidKeyException, BadPaddingException,
                    IllegalBlockSizeException, ShortBufferException {
        if (ciphertext.length < tagSize) {
            ErrorReporter.fail("ciphertext too short");
            return null;
        }
        byte[] ciphertextNoTag =
                Arrays.copyOfRange(ciphertext, 0, ciphertext.length - tagSize);
        byte[] tag = Arrays.copyOfRange(ciphertext, ciphertext.length - tagSize, ciphertext.length);
        byte[] associated = (associatedData == null) ? new byte[0] : associatedData;
        mac.verifyTag(tag, CornerTreatment.concat(new byte[][] {associated, ciphertextNoTag,
                Arrays.copyOf(ByteBuffer.allocate(8).putLong((long) associated.length << 3).array(), 8)}));
        int ivSize = ctrCipher.ivSize;
        if (ciphertextNoTag.length < ivSize) {
            ErrorReporter.fail("ciphertext too short");
            return null;
        }
        byte[] iv = new byte[ivSize];
        System.arraycopy(ciphertextNoTag, 0, iv, 0, ivSize);
        byte[] plaintext = new byte[ciphertextNoTag.length - ivSize];
        ctrCipher.process(ciphertextNoTag, ivSize, ciphertextNoTag.length - ivSize, plaintext, 0, iv, false);

        return plaintext;
    }
}
