package androidx.camera.core.impl;

public final class a implements Runnable {
    // 0: LiveDataObservable task, otherwise an adapter result task.
    public final byte kind;
    public final LiveDataObservable.LiveDataObserverAdapter liveDataObserverAdapter;
    public final Object source;

    /**
     * source holds the observable here but the Result in the other constructor. The kind each
     * constructor fixes tells run() which cast to apply.
     */
    public a(LiveDataObservable liveDataObservable, LiveDataObservable.LiveDataObserverAdapter liveDataObserverAdapter) {
        this.kind = 0;
        this.source = liveDataObservable;
        this.liveDataObserverAdapter = liveDataObserverAdapter;
    }

    /**
     * The adapter comes first here and the Result second, the reverse of the observable
     * constructor's order.
     */
    public a(LiveDataObservable.LiveDataObserverAdapter liveDataObserverAdapter, LiveDataObservable.Result result) {
        this.kind = 1;
        this.liveDataObserverAdapter = liveDataObserverAdapter;
        this.source = result;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                LiveDataObservable.b((LiveDataObservable) source, liveDataObserverAdapter);
                return;
            default:
                LiveDataObservable.LiveDataObserverAdapter.a(liveDataObserverAdapter, (LiveDataObservable.Result) source);
                return;
        }
    }
}
