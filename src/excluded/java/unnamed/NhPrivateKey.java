/*
 * Private key for the NH algorithm that keeps its public attributes and private parameters in
 * transient fields. Java serialization writes only the PKCS#8 encoding and rebuilds both fields
 * from it on read. Equality and hash code depend only on the private parameters' secret short
 * array.
 */
package unnamed;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.security.Key;
import java.security.PrivateKey;
import java.util.Arrays;

public final class NhPrivateKey implements Key, PrivateKey {
    private static final long serialVersionUID = 1;
    public transient DerSequenceBase publicParams;
    public transient NhPrivateKeyParams privateParams;

    private void readObject(ObjectInputStream objectInputStream) throws IOException, ClassNotFoundException {
        // The default field data must be read first, in the same order writeObject wrote it,
        // before the encoded key bytes that follow.
        objectInputStream.defaultReadObject();
        // The bytes written by writeObject are parsed back: their attributes become the public
        // part, and the parsed private key is cast to NH parameters, so a different key type fails
        // with ClassCastException.
        XmssMtPrivateKeyInfo info = XmssMtPrivateKeyInfo.parse((byte[]) objectInputStream.readObject());
        this.publicParams = info.attributes;
        this.privateParams = (NhPrivateKeyParams) StreamUtils.parsePrivateKey(info);
    }

    private void writeObject(ObjectOutputStream objectOutputStream) throws IOException {
        objectOutputStream.defaultWriteObject();
        objectOutputStream.writeObject(getEncoded());
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof NhPrivateKey)) {
            return false;
        }
        NhPrivateKey nhPrivateKey = (NhPrivateKey) obj;
        // Copies of both secret arrays are compared element by element, so two keys are equal
        // exactly when their secret contents match.
        return Arrays.equals(CameraRecordingUtils.cloneShorts(this.privateParams.secretData), CameraRecordingUtils.cloneShorts(nhPrivateKey.privateParams.secretData));
    }

    @Override
    public String getAlgorithm() {
        return "NH";
    }

    @Override
    public byte[] getEncoded() {
        try {
            return Base64Utils.toPrivateKeyInfo(this.privateParams, this.publicParams).getEncoded();
        } catch (IOException unused) {
            // An encoding failure gives null instead of an exception.
            return null;
        }
    }

    @Override
    public String getFormat() {
        return "PKCS#8";
    }

    @Override
    public int hashCode() {
        return CameraRecordingUtils.hashShorts(CameraRecordingUtils.cloneShorts(this.privateParams.secretData));
    }
}
