package unnamed

import android.os.SystemClock
import com.github.sysaza.androidipcamera.StreamingService

/**
 * What the RTSP server takes from its host: the service (settings, listen address, microphone),
 * where its log lines go, the TLS server socket factory (null for plain RTSP) and the boot clock.
 */
class RtspServerHost(
    @JvmField val context: StreamingService,
    @JvmField val logger: (String) -> Unit,
    @JvmField val tlsFactorySupplier: () -> TlsServerSocketFactory?,
) {
    /** Nanoseconds since boot, deep sleep included. */
    fun bootClockNanos(): Long? = SystemClock.elapsedRealtimeNanos()
}
