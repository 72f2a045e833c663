/*
 * Function3 that holds a BufferedChannel, a SelectInstance and a state value, and on invocation
 * passes them with its own three arguments to BufferedChannel.c.
 */
package unnamed;

import kotlin.coroutines.CoroutineContext;
import kotlin.jvm.functions.Function3;

import kotlinx.coroutines.channels.BufferedChannel;
import kotlinx.coroutines.selects.SelectInstance;

public final class ChannelSelectHandler implements Function3 {
    public final Object state;
    public final BufferedChannel channel;
    public final SelectInstance select;

    public ChannelSelectHandler(BufferedChannel channel, SelectInstance select, Object state) {
        this.state = state;
        this.channel = channel;
        this.select = select;
    }

    @Override
    public final Object invoke(Object arg1, Object arg2, Object arg3) {
        // The first argument must be a Throwable and the third a CoroutineContext, or the cast
        // throws. The second is passed through uncast after the cause, while state moves to the
        // front of the call.
        Throwable cause = (Throwable) arg1;
        CoroutineContext ctx = (CoroutineContext) arg3;
        return BufferedChannel.c(state, channel, select, cause, arg2, ctx);
    }
}
