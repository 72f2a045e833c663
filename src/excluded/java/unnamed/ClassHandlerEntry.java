/*
 * Immutable pair that links a Class with the ClassHandler stored for it.
 */
package unnamed;

public final class ClassHandlerEntry {
    public final ClassHandler handler;
    public final Class<?> type;

    public ClassHandlerEntry(Class<?> cls, ClassHandler classHandler) {
        this.handler = classHandler;
        this.type = cls;
    }
}
