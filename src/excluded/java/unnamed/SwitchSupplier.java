/*
 * A Function0 whose result depends on a mode byte fixed at construction. Modes 0 and 1 each return
 * the result of a different static helper, and any other value returns Unit.INSTANCE.
 */
package unnamed;

import com.github.sysaza.androidipcamera.StreamingService;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.text.CharDirectionality;

import kotlinx.coroutines.channels.ProduceKt;

public final class SwitchSupplier implements Function0 {
    public final byte mode;

    public SwitchSupplier(byte mode) {
        this.mode = mode;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        switch (this.mode) {
            case 0:
                return CharDirectionality.a();
            case 1:
                return ProduceKt.a();
            default:
                int i = StreamingService.instanceState;
                return Unit.INSTANCE;
        }
    }
}
