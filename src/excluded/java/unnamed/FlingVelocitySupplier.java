/*
 * On each get call, supplies one of the view configuration's scaled fling velocity limits, chosen
 * by the kind byte: 0 yields the maximum and any other value the minimum.
 */
package unnamed;

import android.view.ViewConfiguration;

import androidx.core.util.Supplier;

public final class FlingVelocitySupplier implements Supplier {
    public final byte kind;
    public final ViewConfiguration configuration;

    public FlingVelocitySupplier(ViewConfiguration viewConfiguration, byte b) {
        this.kind = b;
        this.configuration = viewConfiguration;
    }

    @Override
    public final Object get() {
        final byte kind = this.kind;
        final ViewConfiguration configuration = this.configuration;
        int velocity;
        switch (kind) {
            case 0:
                velocity = configuration.getScaledMaximumFlingVelocity();
                break;
            default:
                velocity = configuration.getScaledMinimumFlingVelocity();
        }

        // The int is autoboxed to Integer, because Supplier.get returns an Object.
        return velocity;
    }
}
