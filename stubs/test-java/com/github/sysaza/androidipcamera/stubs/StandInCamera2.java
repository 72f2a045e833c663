/*
 * Stand-in: the device's cameras as the camera2 API (and so CameraX) lists them, for the app under
 * Robolectric: a back camera 0 and a front camera 1 registered through Robolectric's
 * ShadowCameraManager.addCamera, each with the characteristics CameraX reads to pick and configure
 * it (lens facing, a FULL hardware level, sensor orientation and array, AE frame-rate ranges, and
 * the YUV, JPEG and private output sizes). Robolectric's own camera device and capture session
 * shadows open it and configure its session; they deliver no frames.
 */
package com.github.sysaza.androidipcamera.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Rect;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.util.Range;
import android.util.Size;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

public final class StandInCamera2 {
    private StandInCamera2() {
    }

    /** Registers the two cameras with the context's CameraManager. */
    public static void install(Context context) {
        CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        shadowOf(manager).addCamera("0", characteristics(CameraCharacteristics.LENS_FACING_BACK, 90));
        shadowOf(manager).addCamera("1", characteristics(CameraCharacteristics.LENS_FACING_FRONT, 270));
    }

    private static CameraCharacteristics characteristics(int facing, int orientation) {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = Shadow.extract(characteristics);
        shadow.set(CameraCharacteristics.LENS_FACING, facing);
        shadow.set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL);
        shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, orientation);
        shadow.set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES,
                new int[]{CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE});
        shadow.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect(0, 0, 1920, 1080));
        shadow.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, facing == CameraCharacteristics.LENS_FACING_BACK);
        shadow.set(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES,
                new Range[]{new Range<>(15, 30), new Range<>(30, 30)});
        StreamConfigurationMapBuilder sizes = StreamConfigurationMapBuilder.newBuilder();
        // The map takes the HAL formats: 0x21 BLOB (JPEG), 0x22 private, 0x23 YUV_420_888.
        for (int format : new int[]{0x21, 0x22, 0x23}) {
            for (Size size : new Size[]{new Size(1920, 1080), new Size(1280, 720), new Size(640, 480), new Size(320, 240)}) {
                sizes.addOutputSize(format, size);
            }
        }
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, sizes.build());
        return characteristics;
    }
}
