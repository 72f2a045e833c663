/*
 * Wraps an XMSSMT private key as a java.security.PrivateKey whose state lives in three transient
 * fields, so Java serialization carries only its encoded form. writeObject writes the default
 * fields and then getEncoded(). readObject reads them back in the same order, parses the bytes and
 * rebuilds treeDigest, parameters and the key state. equals relies on parameters and the
 * serialized key state, and hashCode on the parameters' oid and that same serialized state.
 */
package unnamed;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.security.PrivateKey;
import java.util.Arrays;

public final class XmssMtPrivateKey
    implements PrivateKey
{
    public transient DerSequenceBase treeDigest;
    public transient XmssMtKeyState publicKey;
    public transient XmssParameters parameters;
    /**
     * Must stay unchanged for streams written with this value to be read back.
     */
    private static final long serialVersionUID = 7682140473044521395L;

    private void readObject(
            ObjectInputStream inputStream)
            throws IOException, ClassNotFoundException
    {
        inputStream.defaultReadObject();

        // This is the encoding written by writeObject. It is parsed once, and all three transient
        // fields are set from that single parse.
        byte[] derEncoding = (byte[])inputStream.readObject();
        XmssMtPrivateKeyInfo privateKey = XmssMtPrivateKeyInfo.fromEncoding(derEncoding);
        this.treeDigest = privateKey.treeDigest;
        this.parameters = VersionedSequence.fromObject(privateKey.algorithm.params).parameters.oid;
        this.publicKey = (XmssMtKeyState)StreamUtils.parsePrivateKey(privateKey);
    }

    private void writeObject(
            ObjectOutputStream outputStream)
            throws IOException
    {
        outputStream.defaultWriteObject();
        outputStream.writeObject(this.getEncoded());
    }

    public boolean equals(Object o)
    {
        if (o == this)
        {
            return true;
        }

        if (!(o instanceof XmssMtPrivateKey))
        {
            return false;
        }

        XmssMtPrivateKey otherKey = (XmssMtPrivateKey)o;

        // Two keys are equal only when their parameters match and both key states serialize to
        // identical bytes.
        return this.parameters.sameParameters(otherKey.parameters) && Arrays.equals(this.publicKey.serialize(), otherKey.publicKey.serialize());
    }

    public String getAlgorithm()
    {
        return "XMSSMT";
    }

    public byte[] getEncoded()
    {
        try
        {
            // Builds the encoding from the key state and treeDigest. On IOException the method
            // returns null instead of throwing.
            return Base64Utils.encodeKey(this.publicKey, this.treeDigest).getEncoded();
        }
        catch (IOException e)
        {
            return null;
        }
    }

    public String getFormat()
    {
        return "PKCS#8";
    }

    public int hashCode()
    {
        // Adds the oid hash to 37 times a hash of the serialized key state.
        return this.parameters.oid.hashCode() + CameraRecordingUtils.hashBytes(this.publicKey.serialize()) * 37;
    }
}
