package unnamed

import android.widget.Toast

import com.github.sysaza.androidipcamera.R
import com.github.sysaza.androidipcamera.StreamingService

import kotlinx.coroutines.CoroutineScope

// Coroutine bodies the streaming service runs on the main thread; kind selects which one runs.
class ServiceMainTask(
    @JvmField val service: StreamingService,
    @JvmField val kind: Byte,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        when (kind.toInt()) {
            1 -> Toast.makeText(service, R.string.tls_certificate_failed, Toast.LENGTH_LONG).show()
        }
    }
}
