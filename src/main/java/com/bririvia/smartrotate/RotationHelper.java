/*
 * Keeps one process-wide rotation state, a mode e and a lock flag c, and applies it to the device.
 * rotate writes the system rotation settings for the fixed and auto modes. lock and unlock add,
 * move or remove an overlay window that carries the mode's orientation. d reads the settings back
 * into e while unlocked, so it must run before rotate or lock if they are to start from the
 * system's current mode.
 */
package com.bririvia.smartrotate;

import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.PixelFormat;
import android.os.Build;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;

/**
 * The rotation mode and lock that the widget drives. Modes 0–3 and 6 are written to the system's
 * rotation settings; the lock holds the screen in the current mode with an invisible overlay
 * window whose requested orientation the system obeys.
 */
public class RotationHelper {
    /**
     * Overlay orientation for each mode: 0 portrait, 1 landscape, 2 reverse portrait, 3 reverse
     * landscape, 4 portrait sensor, 5 landscape sensor, 6 auto.
     */
    private static final int[] orientations = {
            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT,
            ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE,
            ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT,
            ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE,
            ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT,
            ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE,
            ActivityInfo.SCREEN_ORIENTATION_SENSOR,
    };

    /**
     * Created on the first getInstance call and reused afterwards, so e, c and overlay persist
     * between broadcasts for as long as the class stays loaded.
     */
    private static RotationHelper instance;

    private final Context context;
    private final WindowManager windowManager;
    /**
     * Null whenever no overlay is attached; lock sets it when adding and unlock clears it after
     * removal, which is how lock chooses between adding and updating.
     */
    private View overlay;

    /** The rotation mode, 0–6 as in {@link #orientations}. */
    int e;
    /** Whether the overlay holds the screen in mode e. */
    boolean c;

    private RotationHelper(Context context) {
        this.context = context;
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    }

    /** One helper per process; every broadcast fetches it. */
    public static RotationHelper getInstance(Context context) {
        // Keeps the application context rather than the caller's, so the static instance holds no
        // receiver or activity context; the first caller's application context serves every later
        // call.
        if (instance == null) instance = new RotationHelper(context.getApplicationContext());
        return instance;
    }

    /**
     * Fixed modes 0–3 (Surface.ROTATION_0 to _270) turn auto-rotation off and set the user
     * rotation; auto (6) turns auto-rotation on. The sensor modes (4, 5) only work through the
     * overlay, so they write nothing. While locked, the overlay moves to the new mode.
     */
    void rotate(int mode) {
        // e is set even for the sensor modes 4 and 5, which write no setting, so a following lock
        // still picks up their orientation.
        e = mode;
        ContentResolver resolver = context.getContentResolver();
        // Modes 0–3 equal the rotation values, so they are written unchanged; mode 2, for example,
        // writes 0 to ACCELEROMETER_ROTATION and 2 to USER_ROTATION.
        if (mode <= 3) {
            Settings.System.putInt(resolver, Settings.System.ACCELEROMETER_ROTATION, 0);
            Settings.System.putInt(resolver, Settings.System.USER_ROTATION, mode);
        } else if (mode == 6) {
            Settings.System.putInt(resolver, Settings.System.ACCELEROMETER_ROTATION, 1);
        }
        // While locked, the overlay's orientation overrides the settings just written, so lock
        // runs again to move it to the new mode.
        if (c) lock();
    }

    /** Adds the overlay in mode e's orientation, or moves the one already there. */
    void lock() {
        c = true;
        // Apps may not use TYPE_SYSTEM_ALERT from Android O on, so TYPE_APPLICATION_OVERLAY is
        // chosen there.
        int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        // A 0 by 0 window that takes neither focus nor touches, so it only carries
        // screenOrientation and leaves all input to the windows below.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(0, 0, type,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                PixelFormat.TRANSLUCENT);
        // e indexes orientations directly, so it must be 0–6 here; e 6, for example, gives
        // SCREEN_ORIENTATION_SENSOR.
        params.screenOrientation = orientations[e];
        if (overlay == null) {
            overlay = new View(context);
            windowManager.addView(overlay, params);
        } else {
            // Updating the attached view keeps a single overlay instead of stacking a second
            // window on each call.
            windowManager.updateViewLayout(overlay, params);
        }
    }

    void unlock() {
        c = false;
        // The null check makes a repeated unlock only clear c again.
        if (overlay != null) {
            windowManager.removeView(overlay);
            overlay = null;
        }
    }

    /**
     * Called first on every broadcast. While unlocked, reads the system's rotation back into e,
     * so a rotation changed elsewhere shows on the widget. While locked, e stays.
     */
    void d() {
        // Returning early keeps the locked mode in e even where the settings cannot express it,
        // such as modes 4 and 5.
        if (c) return;
        ContentResolver resolver = context.getContentResolver();
        // Auto-rotation takes precedence: with ACCELEROMETER_ROTATION 1, e becomes 6 whatever
        // USER_ROTATION holds; otherwise e is USER_ROTATION, or 0 if that is unset.
        if (Settings.System.getInt(resolver, Settings.System.ACCELEROMETER_ROTATION, 0) == 1) e = 6;
        else e = Settings.System.getInt(resolver, Settings.System.USER_ROTATION, 0);
    }
}
