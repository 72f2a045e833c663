/*
 * Three-argument callback bound to a StreamingService. Variant 0 reads its arguments as a label, a
 * message and a timestamp and passes them to onEvent. Every other variant reads them as data
 * bytes, a flag and a presentation time and queues them on the service's sequencer; both paths
 * return Unit.INSTANCE.
 */
package unnamed;

import com.github.sysaza.androidipcamera.StreamingService;

import kotlin.Unit;
import kotlin.jvm.functions.Function3;

public final class StreamCallbacks implements Function3 {

    public final StreamingService service;

    public final byte variant;

    public StreamCallbacks(StreamingService streamingService, byte variant) {
        this.variant = variant;
        this.service = streamingService;
    }

    @Override // kotlin.jvm.functions.Function3
    public final Object invoke(Object first, Object second, Object third) {
        byte variant = this.variant;
        StreamingService streamingService = this.service;
        switch (variant) {
            case 0:
                String label = (String) first;
                String message = (String) second;
                // Unboxing the Long throws NullPointerException when third is null.
                long timestamp = (Long) third;
                int state = StreamingService.serviceState;
                // These getClass calls reject a null label or message before onEvent runs.
                label.getClass();
                message.getClass();
                streamingService.onEvent(label, message, timestamp);
                break;
            default:
                byte[] data = (byte[]) first;
                boolean flag = (Boolean) second;
                long presentationTime = (Long) third;
                int currentState = StreamingService.serviceState;
                data.getClass();
                Sequencer sequencer = streamingService.sequencer;
                // With no sequencer, the data is dropped. enqueue takes the time first, then the
                // flag, then the bytes.
                if (sequencer != null) {
                    sequencer.enqueue(presentationTime, flag, data);
                    break;
                }
                break;

        }

        return Unit.INSTANCE;
    }
}
