package unnamed;

import java.security.SecureRandom;

public abstract class SecureRandomHelper {
    public static final InstanceHolder random = new InstanceHolder((byte) 5);

    public static byte[] randomBytes(int i) {
        byte[] values = new byte[i];
        ((SecureRandom) random.get()).nextBytes(values);
        return values;
    }
}
