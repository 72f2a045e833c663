package unnamed;

import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

import kotlin.Unit;
import kotlin.coroutines.CoroutineContext;
import kotlin.jvm.functions.Function2;

import kotlinx.coroutines.CompletableDeferred;
import kotlinx.coroutines.Job;
import kotlinx.coroutines.flow.internal.SafeCollector;
import kotlinx.coroutines.flow.internal.SafeCollector_commonKt;
import kotlinx.coroutines.future.FutureKt;

public final class CallbackDispatcher implements Function2 {
    public final byte kind;
    public final Object target;

    public CallbackDispatcher(byte kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final Object invoke(Object first, Object second) {
        switch (this.kind) {
            case 0:
                return FutureKt.e((CompletableDeferred) this.target, first, (Throwable) second);
            case 1:
                return FutureKt.c((Job) this.target, first, (Throwable) second);
            case 2: {
                FrameAnalyzer2 analyzer = (FrameAnalyzer2) this.target;
                int firstValue = (Integer) first;
                int secondValue = (Integer) second;
                DimensionCallback callback = analyzer.callback;
                return callback != null ? callback.onDimensions(firstValue, secondValue) : null;
            }
            case 3: {
                ConnectionHub hub = (ConnectionHub) this.target;
                byte[] frame = (byte[]) first;
                long sendMs = (Long) second;
                // Only sessions that are started and have a channel receive the frame
                ArrayList<RtspSession> sessions = new ArrayList<>();
                for (ClientConnection client : (CopyOnWriteArrayList<ClientConnection>) hub.clients) {
                    RtspSession session = client.session;
                    if (session == null || !session.started || session.channel == null) {
                        session = null;
                    }
                    if (session != null) {
                        sessions.add(session);
                    }
                }
                if (!sessions.isEmpty()) {
                    MediaFrame frameEvent = new MediaFrame(1, frame, false, hub.timeBase.toTimestamp(sendMs));
                    for (RtspSession session : sessions) {
                        session.sendFrame(frameEvent);
                    }
                }
                return Unit.INSTANCE;
            }
            default:
                return SafeCollector_commonKt.a((SafeCollector) this.target, (Integer) first,
                        (CoroutineContext.Element) second);
        }
    }
}
