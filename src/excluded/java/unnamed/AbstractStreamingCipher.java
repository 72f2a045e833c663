package unnamed;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidKeyException;

/** Base class for segment-based streaming encryption. */
public abstract class AbstractStreamingCipher implements StreamingCipher {

  @Override
  public InputStream newDecryptingStream(InputStream ciphertextSource, byte[] associatedData) {
    // The stream draws its segment sizes and decrypters from this instance.
    return new DecryptingInputStream(this, ciphertextSource, associatedData);
  }

  @Override
  public OutputStream newEncryptingStream(FileOutputStream ciphertextDestination, byte[] associatedData)
      throws IOException, InvalidKeyException {
    // Unlike decryption, creating the encrypting stream can itself throw IOException or
    // InvalidKeyException.
    return new EncryptingOutputStream(this, ciphertextDestination, associatedData);
  }

  public abstract int getPlaintextSegmentSize();

  public abstract int getCiphertextSegmentSize();

  public abstract int getCiphertextOffset();

  public abstract int getCiphertextOverhead();

  /** Returns a ciphertext segment decrypter to be used to decrypt a single ciphertext segment. */
  public abstract SegmentDecrypter newSegmentDecrypter();

  /** Returns a segment encrypter bound to the given associated data. */
  public abstract SegmentEncrypter newSegmentEncrypter(byte[] associatedData) throws InvalidKeyException;
}
