/*
 * ThreadLocal whose per-thread initial value comes from Utf8Old.a().
 */
package unnamed;

import androidx.emoji2.text.flatbuffer.Utf8Old;

public final class Utf8BufferLocal extends ThreadLocal {
    @Override
    public final Object initialValue() {
        return Utf8Old.a();
    }
}
