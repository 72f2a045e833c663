/*
 * Passes each builder it receives, with the stored int, to one of three static Recorder.Builder
 * methods chosen by kind. Kind 0 casts the builder to a video spec builder and kind 1 to an audio
 * spec builder.
 */
package unnamed;

import androidx.camera.video.AudioSpec;
import androidx.camera.video.Recorder;
import androidx.camera.video.VideoSpec;
import androidx.core.util.Consumer;

/**
 * {@link Consumer} that passes the spec builder to one of Recorder.Builder's static methods,
 * chosen by kind.
 */
public final class RecorderSpecConsumer implements Consumer {
  public final byte kind;

  public final int value;

  public RecorderSpecConsumer(int value, byte kind) {
    this.kind = kind;
    this.value = value;
  }

  /** {@inheritDoc} */
  @Override
  public void accept(Object obj) {
    // Any kind other than 0 or 1 takes the default branch and is cast as a video spec builder.
    switch (this.kind) {
      case 0:
        Recorder.Builder.c(this.value,
                (VideoSpec.Builder) obj);
        break;
      case 1:
        Recorder.Builder.b(this.value,
                (AudioSpec.Builder) obj);
        break;
      default:
        Recorder.Builder.d(this.value,
                (VideoSpec.Builder) obj);
        break;
    }
  }
}
