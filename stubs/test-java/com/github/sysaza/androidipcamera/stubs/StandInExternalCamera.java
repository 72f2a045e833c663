/*
 * Stand-in: an external (USB) camera "2" of the device, which only the camera2 API (and so CameraX)
 * lists, for the app under Robolectric: registered through Robolectric's
 * ShadowCameraManager.addCamera with the characteristics CameraX reads to pick and configure it
 * (lens facing, a FULL hardware level, sensor orientation and array, AE frame-rate ranges, and the
 * YUV, JPEG and private output sizes). Robolectric's camera device shadow opens it;
 * StandInCamera2's session shadow gives its frames and stills.
 */
package com.github.sysaza.androidipcamera.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.util.Range;
import android.util.Size;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

public final class StandInExternalCamera {
    private StandInExternalCamera() {
    }

    /** Plugs the camera in: the context's CameraManager lists it. */
    public static void install(Context context) {
        CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        shadowOf(manager).addCamera("2", characteristics());
    }

    private static CameraCharacteristics characteristics() {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = Shadow.extract(characteristics);
        shadow.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_EXTERNAL);
        shadow.set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL);
        shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, 0);
        shadow.set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES,
                new int[]{CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE});
        shadow.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect(0, 0, 1280, 720));
        shadow.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, false);
        shadow.set(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES,
                new Range[]{new Range<>(15, 30), new Range<>(30, 30)});
        // The map takes the HAL formats: 0x21 BLOB (JPEG), 0x22 private, 0x23 YUV_420_888.
        StreamConfigurationMapBuilder sizes = StreamConfigurationMapBuilder.newBuilder();
        for (int format : new int[]{0x21, ImageFormat.PRIVATE, ImageFormat.YUV_420_888}) {
            sizes.addOutputSize(format, new Size(1280, 720)).addOutputSize(format, new Size(640, 480));
        }
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, sizes.build());
        return characteristics;
    }
}
