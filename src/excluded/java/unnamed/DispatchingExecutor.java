/*
 * Executor routed by a kind byte fixed at construction: 0 and 1 pass each runnable to two
 * ArchTaskExecutor methods, and any other value runs it inline on the calling thread.
 */
package unnamed;

import androidx.arch.core.executor.ArchTaskExecutor;

import java.util.concurrent.Executor;

public final class DispatchingExecutor implements Executor {
    public final byte kind;

    public DispatchingExecutor(byte kind) {
        this.kind = kind;
    }

    @Override
    public void execute(Runnable runnable) {
        switch (kind) {
            case 0: ArchTaskExecutor.a(runnable); break;
            case 1: ArchTaskExecutor.b(runnable); break;
            default: runnable.run(); break;
        }
    }
}
