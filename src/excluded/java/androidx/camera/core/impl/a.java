package androidx.camera.core.impl;

public final class a implements Runnable {
    // 0: LiveDataObservable task, otherwise an adapter result task.
    public final byte a;
    public final LiveDataObservable.LiveDataObserverAdapter b;
    public final Object c;

    /**
     * Field c holds the observable here but the Result in the other constructor. The kind each
     * constructor fixes tells run() which cast to apply.
     */
    public a(LiveDataObservable liveDataObservable, LiveDataObservable.LiveDataObserverAdapter liveDataObserverAdapter) {
        this.a = (byte) 0;
        this.c = liveDataObservable;
        this.b = liveDataObserverAdapter;
    }

    /**
     * The adapter comes first here and the Result second, the reverse of the observable
     * constructor's order.
     */
    public a(LiveDataObservable.LiveDataObserverAdapter liveDataObserverAdapter, LiveDataObservable.Result result) {
        this.a = (byte) 1;
        this.b = liveDataObserverAdapter;
        this.c = result;
    }

    @Override
    public final void run() {
        byte kind = this.a;
        Object source = this.c;
        LiveDataObservable.LiveDataObserverAdapter liveDataObserverAdapter = this.b;
        switch (kind) {
            case (byte) 0:
                LiveDataObservable.b((LiveDataObservable) source, liveDataObserverAdapter);
                return;
            default:
                LiveDataObservable.LiveDataObserverAdapter.a(liveDataObserverAdapter, (LiveDataObservable.Result) source);
                return;
        }
    }
}
