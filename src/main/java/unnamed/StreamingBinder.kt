/*
 * A Binder that holds the StreamingService, so whoever receives it can reach that service
 * directly.
 */
package unnamed

import android.os.Binder

import com.github.sysaza.androidipcamera.StreamingService

class StreamingBinder(val service: StreamingService) : Binder()
