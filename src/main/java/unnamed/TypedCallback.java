/*
 * Function1 adapter for a ServerController: kind 0 passes a byte array to handleData and returns
 * its result, while any other kind passes a String to messageCallback and returns Unit.
 */
package unnamed;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/** Callback whose target on the owning {@link ServerController} is selected by {@code kind}. */
public final class TypedCallback implements Function1 {
    public final byte kind;
    public final ServerController owner;

    public TypedCallback(ServerController owner, byte kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public Object invoke(Object arg) {
        switch (kind) {
            case 0: {
                // An argument of the wrong type for the kind fails the cast with
                // ClassCastException.
                return owner.handleData((byte[]) arg);
            }
            default: {
                owner.messageCallback.invoke((String) arg);
                return Unit.INSTANCE;
            }
        }
    }
}
