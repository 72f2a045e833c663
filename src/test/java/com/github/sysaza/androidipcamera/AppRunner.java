/*
 * Runs the whole app inside Robolectric and drives it from standard input, one command per line.
 * run starts the app through AppHost and prints its startup state with started, then loops until
 * the last activity is gone. Each pass either idles the main looper or carries out a typed
 * command: a tap, a setting change, a broadcast, a sensor value or a state query. A daemon reader
 * thread is the only code that reads System.in; every app call stays on the test thread. The
 * frames field is shared between the consumer that started adds and printCamera, which reports it.
 */
package com.github.sysaza.androidipcamera;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.service.notification.StatusBarNotification;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * Runs the app for a person (README, "Start"); not a test, so surefire does not pick it up. It
 * reads commands from standard input while the main looper idles.
 */
import com.github.sysaza.androidipcamera.stubs.StandInCamera;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppRunner {
    /**
     * Printed once after startup and again for any non-empty word that matches no command; the
     * list has to be kept in step with the if-chain in run.
     */
    private static final String HELP = "commands: tap <view id name> | shot <file.png> | views | back | move | switch | camera | type <setting key> <value> | click <setting key> | pick <path> | lux <value> | camera2 | broadcast <action> [channel id] | notifications | restart | quit";

    @Test
    public void run() throws Exception {
        AppHost host = new AppHost();
        host.defaultPorts = true;
        host.start();
        // started prints the notification, server and camera lines and adds the frame counter; run
        // calls it again after restart so the restarted service gets the same report and its own
        // counter.
        started(host);
        // Recordings browser
        System.out.println("recordings folder (MediaStore stand-in): " + new java.io.File(
                android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_MOVIES),
                "AndroidIPCamera"));
        // Recording: the storage's size and free space (StatFs) as this machine's disk reports them.
        // A chosen folder's storage (the documents provider stand-in's volume) too.
        for (java.io.File storage : new java.io.File[] {android.os.Environment.getExternalStorageDirectory(),
                com.github.sysaza.androidipcamera.stubs.StandInDocumentsProvider.ROOT}) {
            // ShadowStatFs takes block counts, not bytes, so each size is divided by a 4096-byte
            // block; a 256 GiB disk, for example, gives 268435456 / 4096 × 1024 = 67108864 blocks,
            // which must fit in an int.
            org.robolectric.shadows.ShadowStatFs.registerStats(storage, (int) (storage.getTotalSpace() / 4096),
                    (int) (storage.getFreeSpace() / 4096), (int) (storage.getUsableSpace() / 4096));
        }
        System.out.println(HELP);
        // Unbounded queue that hands lines from the reader thread to the test thread; the test
        // thread only polls it, so it never blocks on input.
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        // The blocking readLine lives on its own thread so the main looper can keep idling while
        // nobody types.
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line; (line = in.readLine()) != null; ) {
                    lines.add(line);
                }
            } catch (Exception ignored) {
                // Standard input closed: quit below.
            }
            // Queued both at end of input and after a read error, so closing standard input ends
            // run through the normal quit branch.
            lines.add("quit");
        });
        // Daemon, so a reader still blocked in readLine does not keep the JVM alive once run
        // returns.
        reader.setDaemon(true);
        reader.start();
        // Remembers the last toast text printed so each new toast is printed once; two identical
        // toasts in a row show only once.
        String lastToast = null;
        // The loop also ends without quit when no activity is left, for example after back on the
        // last screen.
        while (!host.activities.isEmpty()) {
            // Robolectric's clock stands still between idles, so a timed poll would never time out.
            String line = lines.poll();
            if (line == null) {
                // The real sleep keeps the loop from spinning; the idle lets posted work, timers
                // and camera frames move on while the person is not typing.
                Thread.sleep(50);
                host.idle(50);
            } else {
                // At most two parts: the command word and everything after it. "type
                // certificate_password a b" gives "type" and "certificate_password a b". An empty
                // line gives one empty word that matches no branch.
                String[] words = line.trim().split("\\s+", 2);
                String arg = words.length > 1 ? words[1] : "";
                // A RuntimeException from any command is printed and the loop goes on. Checked
                // exceptions, such as a file that screenshot cannot open, leave run and end the
                // session.
                try {
                    if (words[0].equals("quit")) {
                        break;
                    } else if (words[0].equals("tap")) {
                        tap(host, arg);
                    } else if (words[0].equals("shot")) {
                        // With no file name the picture goes to screen.png in the working
                        // directory.
                        screenshot(host.top(), arg.isEmpty() ? "screen.png" : arg);
                    } else if (words[0].equals("views")) {
                        // Walks the top activity's whole view tree from its decor view, so system
                        // bars and content are listed together.
                        printViews(host.top().getWindow().getDecorView(), "");
                    } else if (words[0].equals("back")) {
                        host.back();
                    } else if (words[0].equals("move")) {
                        // The device's part: the scene in front of the stand-in camera moves.
                        StandInCamera.moving = true;
                    } else if (words[0].equals("switch")) {
                        // What the main screen's switch-camera action does (ClickAction kind 4).
                        ((com.github.sysaza.androidipcamera.activities.MainActivity) host.activities.peekLast().get()).switchCamera();
                        host.awaitCamera(host.service.get().getCameraControl());
                        // Prints the controller and resolution that are current once the wait
                        // after the switch is over.
                        printCamera(host);
                    } else if (words[0].equals("camera")) {
                        printCamera(host);
                    } else if (words[0].equals("type")) {
                        // What the settings screen's text dialog does with a typed value (e.g. certificate_password).
                        String[] setting = arg.split("\\s+", 2);
                        // Only a PreferenceFragmentCompat in android.R.id.content can hold the
                        // setting; on any other screen pref stays null.
                        androidx.fragment.app.Fragment screen = ((androidx.fragment.app.FragmentActivity) host.top())
                                .getSupportFragmentManager().findFragmentById(android.R.id.content);
                        androidx.preference.Preference pref = screen instanceof androidx.preference.PreferenceFragmentCompat
                                ? ((androidx.preference.PreferenceFragmentCompat) screen).findPreference(setting[0]) : null;
                        // A missing key, a screen with no settings or a missing value changes
                        // nothing. Otherwise the value is stored only if the preference's change
                        // listener accepts it, as a real dialog would. A preference that is
                        // neither a list nor a text setting fails its cast and is reported as
                        // failed.
                        if (pref == null || setting.length < 2) {
                            System.out.println("type: no text setting " + setting[0] + " on this screen");
                        } else if (pref.callChangeListener(setting[1])) {
                            // A list setting (recording_mode) takes the value of the entry chosen in its dialog.
                            if (pref instanceof androidx.preference.ListPreference) ((androidx.preference.ListPreference) pref).setValue(setting[1]);
                            else ((androidx.preference.EditTextPreference) pref).setText(setting[1]);
                        }
                    } else if (words[0].equals("click")) {
                        click(host, arg);
                    } else if (words[0].equals("pick")) {
                        // The person's choice in the system's document picker that a setting opened.
                        host.pick(new java.io.File(arg));
                        // Printed after host.pick returns, so any error from the pick is reported
                        // instead.
                        System.out.println("picked " + arg);
                    } else if (words[0].equals("lux")) {
                        // Night mode: the device's part, the light level at the stand-in light sensor.
                        com.github.sysaza.androidipcamera.stubs.StandInLightSensor.setLux(Float.parseFloat(arg));
                        // idle(0) runs the work the new sensor value posts, so the state printed
                        // next already reflects it.
                        host.idle(0);
                        StreamingService service = host.service.get();
                        unnamed.CameraControls control = service.getCameraControl();
                        // The torch is reported false when no camera is open. Night stills count
                        // as present when the service has a capture controller.
                        System.out.println("night: dark " + unnamed.AutoNightMode.nightState
                                + ", active " + unnamed.CameraRecordingUtils.isNightModeActive(service)
                                + ", grayscale " + unnamed.CameraRecordingUtils.isNightGrayscale(service)
                                + ", torch " + (control != null && control.isTorchEnabled())
                                + ", night stills " + (service.getCaptureController() != null));
                    } else if (words[0].equals("camera2")) {
                        // Night stills: the device's part, its cameras as the Camera2 API lists them.
                        com.github.sysaza.androidipcamera.stubs.StandInCamera2.install(host.app);
                        System.out.println("Camera2 cameras: back 0, front 1 (manual exposure and ISO)");
                    } else if (words[0].equals("broadcast")) {
                        // The first word is the action and the second, if any, a channel id;
                        // further words are ignored. An empty argument gives an Intent with an
                        // empty action.
                        broadcast(host, arg.split("\\s+"));
                    } else if (words[0].equals("notifications")) {
                        NotificationManager manager = host.app.getSystemService(NotificationManager.class);
                        // Reads the notifications posted so far from Robolectric's shadow of the
                        // notification manager, not from the app.
                        for (StatusBarNotification posted : shadowOf(manager).getActiveNotifications()) {
                            Notification n = posted.getNotification();
                            System.out.println("notification " + posted.getId() + " on " + n.getChannelId() + ": "
                                    + n.extras.getCharSequence(Notification.EXTRA_TITLE) + " - "
                                    + n.extras.getCharSequence(Notification.EXTRA_TEXT));
                        }
                    } else if (words[0].equals("restart")) {
                        // The startup report is printed again because restart brings the app up a
                        // second time.
                        host.restart();
                        started(host);
                    } else if (!words[0].isEmpty()) {
                        // Unknown commands show the help; an empty line does not.
                        System.out.println(HELP);
                    }
                } catch (RuntimeException e) {
                    System.out.println("failed: " + e);
                }
                // Printed after every command, including failed ones. "no screen left" also means
                // the loop is about to end.
                System.out.println(host.activities.isEmpty() ? "no screen left"
                        : "screen: " + host.top().getClass().getSimpleName());
            }
            // Checked on idle passes too, so toasts raised by timed work appear without any
            // command being typed.
            String toast = ShadowToast.getTextOfLatestToast();
            if (toast != null && !toast.equals(lastToast)) {
                System.out.println("toast: " + toast);
                lastToast = toast;
            }
        }
        System.out.println("quit");
    }

    /**
     * Frames delivered to every consumer added by started. It is volatile because delivery may run
     * on a thread other than the one that prints. It is never reset, so after restart it keeps
     * counting from the old total.
     */
    private static volatile int frames;

    /** What the runner prints when the app has started: the notification, the HTTP server, the camera. */
    private static void started(AppHost host) throws InterruptedException {
        // Null, shown as none, means the service never went to the foreground with a notification.
        Notification notification = shadowOf(host.service.get()).getLastForegroundNotification();
        System.out.println("MainActivity started; StreamingService in the foreground, notification on "
                + (notification == null ? "none" : notification.getChannelId()));
        // HTTP server
        unnamed.ServerController http = host.service.get().getHttpServer();
        // A missing server and port 0 both count as not running; the URL scheme follows isTls, and
        // the three paths are the server's own constants.
        System.out.println(http == null || http.getPort() == 0 ? "HTTP server: not running"
                : "HTTP server listening on port " + http.getPort() + " (" + (http.isTls() ? "https" : "http")
                        + "://127.0.0.1:" + http.getPort()
                        + unnamed.ServerController.STREAM_PATH + ", " + unnamed.ServerController.SNAPSHOT_PATH
                        + ", " + unnamed.ServerController.STATUS_PATH + ")");
        // The consumer is a Kotlin function type, so the Java lambda has to return Unit.INSTANCE.
        host.service.get().frameConsumers().add((source, frame) -> {
            frames++;
            return kotlin.Unit.INSTANCE;
        });
        // Waits for the first camera to open so the camera line below shows it rather than none.
        host.awaitCamera(null);
        printCamera(host);
    }

    /**
     * Describes the camera in one line. A CameraBinding prints its id with "(CameraX)"; any other
     * controller is cast to Camera1Controller for its numeric id. The resolution comes from the
     * capture queue when there is one. camera_id is printed as the stored setting, null if it was
     * never saved.
     */
    private static void printCamera(AppHost host) {
        StreamingService service = host.service.get();
        unnamed.CameraControls control = service.getCameraControl();
        unnamed.PreviewFrameQueue source = service.getCapture();
        System.out.println(control == null ? "camera: none open"
                : "camera: " + (control instanceof unnamed.CameraBinding
                        ? ((unnamed.CameraBinding) control).cameraId + " (CameraX)"
                        : String.valueOf(((unnamed.Camera1Controller) control).cameraId))
                + (source == null ? "" : " " + source.width + "x" + source.height)
                + ", camera_id " + androidx.preference.PreferenceManager.getDefaultSharedPreferences(service)
                        .getString("camera_id", null)
                + ", preview " + (service.getPreviewSurfaceProvider() == null ? "detached" : "attached")
                + ", frames to consumers so far " + frames);
    }

    /**
     * Sends what Android or the app's own parts send: with a channel id, Android's notice that the
     * person blocked that notification channel (the channel is blocked first).
     */
    private static void broadcast(AppHost host, String[] words) {
        // The first word becomes the action as typed; no action name is checked.
        Intent intent = new Intent(words[0]);
        if (words.length > 1) {
            NotificationManager manager = host.app.getSystemService(NotificationManager.class);
            // An unknown channel id skips the blocking but still sends the extras. Re-creating a
            // known channel with IMPORTANCE_NONE makes the manager report it blocked before the
            // receiver looks.
            NotificationChannel channel = manager.getNotificationChannel(words[1]);
            if (channel != null) {
                channel.setImportance(NotificationManager.IMPORTANCE_NONE);
                manager.createNotificationChannel(channel);
            }
            // The same two extras Android puts on its channel-block notice, with the blocked state
            // always true.
            intent.putExtra(NotificationManager.EXTRA_NOTIFICATION_CHANNEL_ID, words[1])
                    .putExtra(NotificationManager.EXTRA_BLOCKED_STATE, true);
        }
        // Actions named under the app's package are the app's own and are aimed at it, as
        // BroadcastsTest does for CLOSE_APP. System actions go out without a package.
        if (words[0].startsWith(host.app.getPackageName())) {
            intent.setPackage(host.app.getPackageName());
        }
        host.app.sendBroadcast(intent);
        // Runs the receivers before run prints the screen line, so a closed screen already shows
        // as gone.
        host.idle(0);
    }

    /** The person's tap on a setting of the settings screen (a switch turns over). */
    private static void click(AppHost host, String key) {
        // Same lookup as the type command: only a settings fragment in android.R.id.content can
        // hold the key.
        androidx.fragment.app.Fragment screen = ((androidx.fragment.app.FragmentActivity) host.top())
                .getSupportFragmentManager().findFragmentById(android.R.id.content);
        androidx.preference.Preference pref = screen instanceof androidx.preference.PreferenceFragmentCompat
                ? ((androidx.preference.PreferenceFragmentCompat) screen).findPreference(key) : null;
        if (pref == null) {
            System.out.println("click: no setting " + key + " on this screen");
            return;
        }
        // performClick goes through the preference's own click handling, so change listeners and
        // any screen or dialog it opens behave as they would after a real tap; the idle then runs
        // what the click posted.
        pref.performClick();
        host.idle(0);
    }

    private static void tap(AppHost host, String idName) {
        Activity activity = host.top();
        // The id is looked up by resource name in the app's package, for example "settingsButton"
        // for R.id.settingsButton; getIdentifier returns 0 for an unknown name, so findViewById is
        // not called with it.
        int id = activity.getResources().getIdentifier(idName, "id", activity.getPackageName());
        View view = id == 0 ? null : activity.findViewById(id);
        if (view == null) {
            System.out.println("no view " + idName);
            return;
        }
        // Runs the view's click listener as a finger tap would; the idle then lets posted work and
        // any new activity settle.
        view.performClick();
        host.idle(0);
    }

    private static void screenshot(Activity activity, String file) throws Exception {
        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size; a view with zero width or height makes
        // createBitmap throw, which run reports as failed. NATIVE graphics mode is what makes draw
        // produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("wrote " + file);
    }

    private static void printViews(View view, String indent) {
        // Only views with a positive id are looked up by name; View.NO_ID is -1, so views without
        // an id print no name.
        String name = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : "";
        // Any TextView, buttons included, shows its current text in quotes.
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        System.out.println(indent + view.getClass().getSimpleName() + " " + name + text
                + (view.getVisibility() == View.VISIBLE ? "" : " (hidden)"));
        // Children are printed depth-first, two more spaces per level, in child-index order.
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printViews(group.getChildAt(i), indent + "  ");
            }
        }
    }
}
