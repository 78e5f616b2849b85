/*
 * Drives LargeWidgetProvider through broadcasts and checks three results: the system settings it
 * writes, the overlay windows the shared RotationHelper attaches, and the icons in the views the
 * widget host last received. The @Before method resets the helper singleton, grants overlay
 * permission and delivers a first APPWIDGET_UPDATE, so the widget has views before any tap. Every
 * broadcast is followed by idling the main looper, because the receiver runs there and the
 * assertions read what it left behind.
 */
package com.bririvia.smartrotate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import java.lang.reflect.Field;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class LargeWidgetProviderTest {
    /**
     * The single app widget id bound to the provider; every view lookup goes through it.
     */
    private static final int WIDGET = 1;

    private Application context;
    private AppWidgetManager widgetManager;

    @Before
    public void placeWidget() throws Exception {
        // A new process: RotationHelper's single instance starts afresh.
        Field instance = RotationHelper.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // Without this reset, the instance from an earlier test would carry its e, c and overlay
        // into this one.
        instance.set(null, null);

        context = RuntimeEnvironment.getApplication();
        // Overlay permission is granted up front so that lock can attach its window; the
        // permissions test withdraws it again.
        ShadowSettings.setCanDrawOverlays(true);
        widgetManager = AppWidgetManager.getInstance(context);
        ComponentName provider = new ComponentName(context, LargeWidgetProvider.class);
        shadowOf(widgetManager).bindAppWidgetId(WIDGET, provider);
        Intent update = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(provider);
        // The update names the bound id, so the provider draws views for it and getViewFor has
        // something to return.
        update.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {WIDGET});
        context.sendBroadcast(update);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void tap(String action) {
        // Addresses the provider class directly with only the action name, corresponding to a tap
        // on the button of that name.
        context.sendBroadcast(new Intent(context, LargeWidgetProvider.class).setAction(action));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int icon(int view) {
        ImageView image = shadowOf(widgetManager).getViewFor(WIDGET).findViewById(view);
        // Compares resource ids rather than images: the shadow drawable records the resource it
        // was created from, for example R.drawable.lock.
        return shadowOf(image.getDrawable()).getCreatedFromResId();
    }

    private List<View> overlays() {
        // The shadow of the app's WindowManager lists the views added to it, and here only the
        // helper adds any.
        ShadowWindowManagerImpl windows = Shadow.extract(context.getSystemService(WindowManager.class));
        return windows.getViews();
    }

    private int overlayOrientation() {
        List<View> views = overlays();
        // The size check also proves that repeated locking never stacks a second overlay.
        assertEquals(1, views.size());
        return ((WindowManager.LayoutParams) views.get(0).getLayoutParams()).screenOrientation;
    }

    private int setting(String name) {
        return Settings.System.getInt(context.getContentResolver(), name, -1);
    }

    private void putSetting(String name, int value) {
        Settings.System.putInt(context.getContentResolver(), name, value);
    }

    @Test
    public void placedWidgetShowsHelperStateAndItsButtonsReachTheProvider() {
        // A fresh helper starts with c false and e read back as 0, so the lock shows unlocked and
        // portrait is focused.
        assertEquals(R.drawable.unlock, icon(R.id.widget_lock));
        assertEquals(R.drawable.portrait_focused, icon(R.id.widget_portrait));

        // Clicking the inflated lock view sends whatever intent the provider attached to it; c
        // turning true shows that the intent reached the provider and locked.
        shadowOf(widgetManager).getViewFor(WIDGET).findViewById(R.id.widget_lock).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(RotationHelper.getInstance(context).c);
        assertEquals(R.drawable.lock, icon(R.id.widget_lock));
    }

    @Test
    public void fixedModesWriteSettingsAndTheLockedOverlayFollows() {
        // Each row holds the action, the button id, its focused icon and the expected
        // USER_ROTATION; portrait comes last so landscape can be checked as unfocused afterwards.
        Object[][] modes = {
                {"landscape", R.id.widget_landscape, R.drawable.landscape_focused, 1},
                {"rportrait", R.id.widget_rportrait, R.drawable.r_portrait_focused, 2},
                {"rlandscape", R.id.widget_rlandscape, R.drawable.r_landscape_focused, 3},
                {"portrait", R.id.widget_portrait, R.drawable.portrait_focused, 0},
        };
        for (Object[] mode : modes) {
            tap((String) mode[0]);
            assertEquals(0, setting(Settings.System.ACCELEROMETER_ROTATION));
            assertEquals(mode[3], setting(Settings.System.USER_ROTATION));
            assertEquals(mode[2], icon((Integer) mode[1]));
        }
        assertEquals(R.drawable.landscape, icon(R.id.widget_landscape));

        // Mode 6 turns ACCELEROMETER_ROTATION on and leaves USER_ROTATION as it was, moving focus
        // from portrait to auto.
        tap("auto");
        assertEquals(1, setting(Settings.System.ACCELEROMETER_ROTATION));
        assertEquals(R.drawable.auto_focused, icon(R.id.widget_auto));
        assertEquals(R.drawable.portrait, icon(R.id.widget_portrait));

        tap("lock");
        // Locking in mode 6 uses orientations[6], the full sensor orientation.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, overlayOrientation());
        // A mode change while locked moves the existing overlay, and overlayOrientation confirms
        // it is still the only one.
        tap("rlandscape");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE, overlayOrientation());
        assertEquals(R.drawable.r_landscape_focused, icon(R.id.widget_rlandscape));
    }

    @Test
    public void sensorModesTakeTheLock() {
        // Sensor modes write no setting, so they show only as the overlay's orientation; the lock
        // icon shows that the tap also locked.
        tap("psensor");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, overlayOrientation());
        assertEquals(R.drawable.lock, icon(R.id.widget_lock));
        assertEquals(R.drawable.portrait_senoor_focused, icon(R.id.widget_psensor));

        // Switching between sensor modes keeps a single overlay and moves the focus off psensor.
        tap("lsensor");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, overlayOrientation());
        assertEquals(R.drawable.landccape_sensor_focused, icon(R.id.widget_lsensor));
        assertEquals(R.drawable.portrait_senoor, icon(R.id.widget_psensor));
    }

    @Test
    public void lockButtonTogglesTheOverlayButNeverUnlocksASensorMode() {
        tap("landscape");
        tap("lock");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, overlayOrientation());
        assertEquals(R.drawable.lock, icon(R.id.widget_lock));

        // A second lock tap removes the overlay and returns the icon to unlocked.
        tap("lock");
        assertTrue(overlays().isEmpty());
        assertEquals(R.drawable.unlock, icon(R.id.widget_lock));

        tap("lsensor");
        // After lsensor, the lock tap leaves the overlay in place in the sensor orientation
        // instead of removing it.
        tap("lock");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, overlayOrientation());
        assertEquals(R.drawable.lock, icon(R.id.widget_lock));
    }

    @Test
    public void missingPermissionsOpenBothSystemPagesAndOnlyRedraw() {
        // USER_ROTATION 3 is set first, so the redraw can be checked to show the system's mode
        // rather than the tapped one.
        putSetting(Settings.System.USER_ROTATION, 3);
        ShadowSettings.setCanDrawOverlays(false);
        // MODE_ERRORED on WRITE_SETTINGS withdraws the app's permission to change system settings.
        shadowOf(context.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), context.getPackageName(), AppOpsManager.MODE_ERRORED);

        tap("landscape");

        // getNextStartedActivity() hands out the last one started first.
        String[] pages = {Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Settings.ACTION_MANAGE_WRITE_SETTINGS};
        for (String page : pages) {
            Intent started = shadowOf(context).getNextStartedActivity();
            assertEquals(page, started.getAction());
            // Each page opens for this package through a package: URI, and FLAG_ACTIVITY_NEW_TASK
            // is required because it is started from outside an activity.
            assertEquals("package:com.bririvia.smartrotate", started.getDataString());
            assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        }
        // Nothing was written, and d's reading of 3 keeps reverse landscape focused and landscape
        // unfocused.
        assertEquals(3, setting(Settings.System.USER_ROTATION));
        assertEquals(R.drawable.r_landscape_focused, icon(R.id.widget_rlandscape));
        assertEquals(R.drawable.landscape, icon(R.id.widget_landscape));
    }

    @Test
    public void everyBroadcastReadsTheSystemRotationWhileUnlocked() {
        // Changed outside the helper, the way another app or the system settings screen would
        // change it.
        putSetting(Settings.System.USER_ROTATION, 2);
        tap("refresh");
        assertEquals(R.drawable.r_portrait_focused, icon(R.id.widget_rportrait));
        assertEquals(2, setting(Settings.System.USER_ROTATION));

        // ACCELEROMETER_ROTATION 1 outweighs USER_ROTATION 2, so d reads mode 6.
        putSetting(Settings.System.ACCELEROMETER_ROTATION, 1);
        tap("refresh");
        assertEquals(R.drawable.auto_focused, icon(R.id.widget_auto));

        tap("lock");
        // Once locked, d returns early, so turning auto-rotation off leaves the widget on auto and
        // the overlay on SCREEN_ORIENTATION_SENSOR.
        putSetting(Settings.System.ACCELEROMETER_ROTATION, 0);
        tap("refresh");
        assertEquals(R.drawable.auto_focused, icon(R.id.widget_auto));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, overlayOrientation());
    }
}
