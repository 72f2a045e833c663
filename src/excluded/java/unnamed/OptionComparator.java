package unnamed;

import androidx.camera.core.impl.Config;
import androidx.camera.core.impl.OptionsBundle;

import java.util.Comparator;

public final class OptionComparator implements Comparator {
    @Override
    public final int compare(Object obj, Object obj2) {
        return OptionsBundle.a((Config.Option) obj, (Config.Option) obj2);
    }
}
