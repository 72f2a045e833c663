package unnamed

import android.util.Log

import androidx.camera.core.SurfaceRequest
import androidx.core.util.Consumer

/** Told when CameraX is done with a surface it was given (kind 7: the H.264 GL pipe's). */
class SurfaceCallback(private val kind: Int) : Consumer<SurfaceRequest.Result> {
    override fun accept(result: SurfaceRequest.Result) {
        Log.i("StreamingService", "CameraX released the H.264 surface (result ${result.resultCode})")
    }
}
