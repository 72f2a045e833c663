package com.github.sysaza.androidipcamera;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.wifi.WifiInfo;
import android.os.BatteryManager;
import android.os.Looper;

import com.github.sysaza.androidipcamera.activities.MainActivity;
import com.github.sysaza.androidipcamera.stubs.StandInCamera;
import com.github.sysaza.androidipcamera.stubs.StandInCodecs;
import com.github.sysaza.androidipcamera.stubs.StandInMicrophone;

import androidx.preference.PreferenceManager;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * Does the host's part of running the app under Robolectric, and no more: grants the
 * permissions, creates StreamingService as Android would and hands its binder to whoever binds
 * it, starts the activities and services the app asks for, and idles the main looper.
 */
public final class AppHost {
    public final Application app = RuntimeEnvironment.getApplication();
    public final Deque<ActivityController<? extends Activity>> activities = new ArrayDeque<>();
    public ServiceController<StreamingService> service;
    /** Whether the servers keep the app's port settings (the runner); else unset ports become free ones. */
    public boolean defaultPorts;

    public MainActivity start() {
        ShadowApplication shadowApp = shadowOf(app);
        shadowApp.grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.NEARBY_WIFI_DEVICES);
        // An intent that no app handles throws ActivityNotFoundException, as on Android.
        shadowApp.checkActivities(true);
        // The device's battery (80 %, 28.5 °C) and its connected Wi-Fi (-60 dBm).
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 80)
                .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_TEMPERATURE, 285));
        shadowOf(app.getSystemService(BatteryManager.class)).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 80);
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setRssi(-60);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(capabilities).setTransportInfo(wifi);
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
        StandInCamera.install();
        StandInCodecs.install();
        StandInMicrophone.install();
        // Night mode: the light sensor.
        com.github.sysaza.androidipcamera.stubs.StandInLightSensor.install();
        // Recordings browser: MediaStore's video table, which Robolectric lacks.
        MediaStoreStandIn.register();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        if (!defaultPorts && !prefs.contains("server_port")) {
            prefs.edit().putString("server_port", String.valueOf(freePort())).commit();
        }
        service = Robolectric.buildService(StreamingService.class).create();
        shadowApp.setComponentNameAndServiceForBindService(
                new ComponentName(app, StreamingService.class),
                service.get().onBind(new Intent(app, StreamingService.class)));
        activities.push(Robolectric.buildActivity(MainActivity.class).setup());
        idle(0);
        return (MainActivity) activities.peek().get();
    }

    /**
     * The person closes the app with the main screen's exit button and opens it again on the same
     * device: its settings, secure store and files stay.
     */
    public MainActivity restart() {
        activities.peekLast().get().findViewById(R.id.exitButton).performClick();
        idle(0);
        while (!activities.isEmpty()) {
            activities.pop().pause().stop().destroy();
        }
        service.destroy();
        return start();
    }

    /** A loopback port that is free now. */
    public static int freePort() {
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public Activity top() {
        return activities.peek().get();
    }

    /** Lets the main looper run for the given time, then starts what the app asked for. */
    public void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        ShadowApplication shadowApp = shadowOf(app);
        for (Intent intent; (intent = shadowApp.getNextStartedService()) != null; ) {
            service.withIntent(intent).startCommand(0, 1);
        }
        for (Intent intent; (intent = shadowApp.getNextStartedActivity()) != null; ) {
            startActivity(intent);
        }
        while (!activities.isEmpty() && top().isFinishing()) {
            activities.pop().pause().stop().destroy();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @SuppressWarnings("unchecked")
    private void startActivity(Intent intent) {
        try {
            Class<? extends Activity> type =
                    (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            activities.peek().pause().stop();
            activities.push(Robolectric.buildActivity(type, intent).setup());
        } catch (ClassNotFoundException | NullPointerException e) {
            System.out.println("No activity for " + intent);
        }
    }

    /** Idles until the service has a camera open other than [previous]; null after 5 s. */
    public unnamed.CameraControl2 awaitCamera(unnamed.CameraControl2 previous) throws InterruptedException {
        for (int i = 0; i < 250; i++) {
            unnamed.CameraControl2 control = service.get().getCameraControl();
            if (control != null && control != previous) {
                return control;
            }
            idle(20);
            Thread.sleep(20);
        }
        return null;
    }

    /** Android's back: the top activity finishes and the one under it comes back. */
    public void back() {
        int open = activities.size();
        top().onBackPressed();
        idle(0);
        if (!activities.isEmpty() && activities.size() < open) {
            activities.peek().restart().resume();
        }
    }
}
