/*
 * Signal handler with an empty handle method, so a signal delivered to it triggers no action.
 */
package unnamed;

import sun.misc.Signal;
import sun.misc.SignalHandler;

public final class InterruptSignalHandler implements SignalHandler {
    @Override
    public final void handle(Signal signal) {
    }
}
