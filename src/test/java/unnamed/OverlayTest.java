/*
 * Renders the on-screen overlay for a fixed timestamp and checks two things: where the overlay is
 * drawn into an NV21 frame, and which text lines each setting adds. settings() writes every
 * overlay preference and reads them back through StreamUtils.readOsdSettings, so each test
 * controls every item. Date and Wi-Fi are always off, and temperature follows the battery flag.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

import androidx.preference.PreferenceManager;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OverlayTest {
    /**
     * A fixed time in epoch milliseconds keeps the time line the same from run to run.
     */
    private static final long NOON = 1_700_000_000_000L;
    private final Context context = RuntimeEnvironment.getApplication();

    private OverlaySettings settings(boolean enabled, boolean time, boolean battery, boolean name) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("osd_enabled", enabled).putBoolean("osd_time", time)
                .putBoolean("osd_date", false).putBoolean("osd_battery", battery)
                .putBoolean("osd_wifi", false).putBoolean("osd_temperature", battery)
                .putBoolean("osd_camera_name_enabled", name).putString("osd_camera_name", " Porch ")
                .commit();
        return StreamUtils.readOsdSettings(PreferenceManager.getDefaultSharedPreferences(context));
    }

    @Test
    public void theOverlayChangesOnlyItsAreaOfTheFrame() {
        int width = 320;
        int height = 240;
        // An NV21 frame is a full luma plane plus half as much chroma: 320 × 240 × 3 / 2 = 115,200
        // bytes.
        byte[] plain = new byte[width * height * 3 / 2];
        Arrays.fill(plain, (byte) 16);
        byte[] drawn = plain.clone();
        OverlayFrame overlay = OverlayRenderer.INSTANCE.render(context, settings(true, true, false, true),
                width, height, NOON);
        StreamUtils.drawOverlayNv21(drawn, width, height, overlay);

        assertFalse(Arrays.equals(plain, drawn));
        // The overlay occupies the top rows, so luma bytes from its bitmap height × width onward
        // must be untouched.
        int below = overlay.getBitmap().getHeight() * width;
        // Only the rest of the luma plane is compared; the chroma bytes after width × height are
        // not checked.
        assertArrayEquals(Arrays.copyOfRange(plain, below, width * height),
                Arrays.copyOfRange(drawn, below, width * height));
        // With osd_enabled off, render returns null even when items are enabled.
        assertNull(OverlayRenderer.INSTANCE.render(context, settings(false, true, true, true), width, height, NOON));
    }

    @Test
    public void eachItemShowsOnlyWithItsSetting() {
        // Level 40 of scale 50 is 80%, and a temperature of 315 tenths of a degree is 31.5 °C.
        context.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 40).putExtra(BatteryManager.EXTRA_SCALE, 50)
                .putExtra(BatteryManager.EXTRA_TEMPERATURE, 315));
        List<String> all = OverlayRenderer.INSTANCE.lines(context, settings(true, true, true, true), NOON);
        // The order is name, time, battery, temperature; the time line at index 1 is not checked.
        assertEquals(4, all.size());
        // The camera name is trimmed of its surrounding spaces.
        assertEquals("Porch", all.get(0));
        assertEquals("Battery 80%", all.get(2));
        assertEquals("31.5 \u00B0C", all.get(3));
        // With time and battery off, temperature drops as well, leaving only the name.
        assertEquals(List.of("Porch"), OverlayRenderer.INSTANCE.lines(context, settings(true, false, false, true), NOON));
    }
}
