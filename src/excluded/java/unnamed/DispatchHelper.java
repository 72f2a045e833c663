// Library-only parts of unnamed.DispatchHelper (src/main/java/unnamed/DispatchHelper.java): the
// CameraX encoder factory (EncoderFactory now takes a third argument) and the ConstraintLayout
// interpolators (R8-renamed private lambdas of Transition); StateProvider is defined nowhere. The
// app never reaches them.
package unnamed;

import androidx.camera.video.internal.encoder.Encoder;
import androidx.camera.video.internal.encoder.EncoderConfig;
import androidx.camera.video.internal.encoder.EncoderFactory;
import androidx.camera.video.internal.encoder.EncoderImpl;
import androidx.camera.video.internal.encoder.InvalidConfigException;
import androidx.constraintlayout.core.state.Interpolator;
import androidx.constraintlayout.core.state.Transition;

import java.util.concurrent.Executor;

public final class DispatchHelper implements EncoderFactory, EditTextPreference.OnBindEditTextListener, Preference.SummaryProvider, StateProvider, Interpolator {

    @Override // androidx.camera.video.internal.encoder.EncoderFactory
    public final Encoder createEncoder(Executor executor, EncoderConfig encoderConfig) throws InvalidConfigException {
        return new EncoderImpl(executor, encoderConfig);
    }

    public final float getInterpolation(float input) {
        switch (this.variant) {
            case 21:
                return Transition.a(input);
            case 22:
                return Transition.h(input);
            case 23:
                return Transition.f(input);
            case 24:
                return Transition.e(input);
            case 25:
                return Transition.c(input);
            case 26:
                return Transition.g(input);
            default:
                return Transition.b(input);
        }
    }
