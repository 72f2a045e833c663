/*
 * Names a key class and a primitive class, and builds a primitive from an HttpRequest2.
 */
package unnamed;

import java.security.GeneralSecurityException;

public interface KeyWrapper {
    Class getKeyClass();

    Class getPrimitiveClass();

    Object getPrimitive(HttpRequest2 httpRequest2) throws GeneralSecurityException;
}
