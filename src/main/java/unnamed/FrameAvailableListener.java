/*
 * Raises the pipe's frameAvailable flag each time the surface texture reports a new frame, and
 * does nothing else.
 */
package unnamed;

import android.graphics.SurfaceTexture;

public final class FrameAvailableListener implements SurfaceTexture.OnFrameAvailableListener {


   public final CameraGlPipe session;

   public FrameAvailableListener(CameraGlPipe pipe) {
      this.session = pipe;
   }

   @Override // android.graphics.SurfaceTexture.OnFrameAvailableListener
   public final void onFrameAvailable(SurfaceTexture surfaceTexture) {
      this.session.frameAvailable.set(true);
   }
}
