package unnamed

import android.content.Context

/** Where the stream's images go while the service streams; the recording monitor reads its settings through it. */
class ImageSink(@JvmField val context: Context)
