/*
 * Runs a home-screen widget with seven orientation buttons and a lock button. Each tap sends a
 * broadcast back to this provider, and the broadcast's action string names the button. onReceive
 * turns that action into a call on the helper returned by RotationHelper.getInstance. It then
 * redraws every widget instance from the helper's fields: helper.e picks the focused button and
 * helper.c picks the lock icon. Before acting, it checks the write-settings and overlay
 * permissions on Android M and later and opens the system screen for each one missing. onUpdate
 * only wires the click intents, and the onReceive pass that follows it on the same broadcast draws
 * the images.
 */
package com.bririvia.smartrotate;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.widget.RemoteViews;

public class LargeWidgetProvider extends AppWidgetProvider {
    /**
     * Action strings shared by createPendingIntent, which puts one on each button's intent, and
     * onReceive, which compares the incoming action against them. Each value must stay distinct,
     * or two buttons would reach the same branch.
     */
    private static final String lock = "lock";
    private static final String portrait = "portrait";
    private static final String rportrait = "rportrait";
    private static final String landscape = "landscape";
    private static final String rlandscape = "rlandscape";
    private static final String portraitsensor = "psensor";
    private static final String landscapesensor = "lsensor";
    private static final String auto = "auto";

    /**
     * Opens the system write-settings page scoped to this package through a package: URI.
     * FLAG_ACTIVITY_NEW_TASK is needed because a receiver's context is not an Activity, and
     * starting an activity from such a context without the flag fails.
     */
    private void openAndroidPermissionsMenu(Context context) {
        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
        intent.setData(Uri.parse("package:" + context.getPackageName()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    protected PendingIntent createPendingIntent(Context context, String action) {
        // The explicit intent targets getClass(), so the broadcast comes back to this provider or
        // to whichever subclass created it. Every call uses request code 0, but the eight
        // PendingIntents stay distinct because intent matching compares the action, and each
        // button gets its own action.
        Intent intent = new Intent(context, getClass());
        intent.setAction(action);
        return PendingIntent.getBroadcast(context, 0, intent, 0);
    }

    /**
     * Focuses exactly one of the seven image views and sets the other six to their plain
     * drawables, chosen by helper.e. The mapping is 0 widget_portrait, 1 widget_landscape, 2
     * widget_rportrait, 3 widget_rlandscape, 4 widget_psensor, 5 widget_lsensor and 6 widget_auto.
     * These numbers match the arguments the click branches pass to helper.rotate; for example, the
     * landscape tap calls rotate(1), and case 1 focuses widget_landscape. Any other value matches
     * no case and leaves the images untouched.
     */
    void updateImages(RemoteViews view, RotationHelper helper){
        switch (helper.e){
            case 0:
                view.setImageViewResource(R.id.widget_portrait, R.drawable.portrait_focused);
                view.setImageViewResource(R.id.widget_rportrait, R.drawable.r_portrait);
                view.setImageViewResource(R.id.widget_landscape, R.drawable.landscape);
                view.setImageViewResource(R.id.widget_rlandscape, R.drawable.r_landscape);
                view.setImageViewResource(R.id.widget_psensor, R.drawable.portrait_senoor);
                view.setImageViewResource(R.id.widget_lsensor, R.drawable.landccape_sensor);
                view.setImageViewResource(R.id.widget_auto, R.drawable.auto);
                break;
            case 1:
                view.setImageViewResource(R.id.widget_portrait, R.drawable.portrait);
                view.setImageViewResource(R.id.widget_rportrait, R.drawable.r_portrait);
                view.setImageViewResource(R.id.widget_landscape, R.drawable.landscape_focused);
                view.setImageViewResource(R.id.widget_rlandscape, R.drawable.r_landscape);
                view.setImageViewResource(R.id.widget_psensor, R.drawable.portrait_senoor);
                view.setImageViewResource(R.id.widget_lsensor, R.drawable.landccape_sensor);
                view.setImageViewResource(R.id.widget_auto, R.drawable.auto);
                break;
            case 2:
                view.setImageViewResource(R.id.widget_portrait, R.drawable.portrait);
                view.setImageViewResource(R.id.widget_rportrait, R.drawable.r_portrait_focused);
                view.setImageViewResource(R.id.widget_landscape, R.drawable.landscape);
                view.setImageViewResource(R.id.widget_rlandscape, R.drawable.r_landscape);
                view.setImageViewResource(R.id.widget_psensor, R.drawable.portrait_senoor);
                view.setImageViewResource(R.id.widget_lsensor, R.drawable.landccape_sensor);
                view.setImageViewResource(R.id.widget_auto, R.drawable.auto);
                break;
            case 3:
                view.setImageViewResource(R.id.widget_portrait, R.drawable.portrait);
                view.setImageViewResource(R.id.widget_rportrait, R.drawable.r_portrait);
                view.setImageViewResource(R.id.widget_landscape, R.drawable.landscape);
                view.setImageViewResource(R.id.widget_rlandscape, R.drawable.r_landscape_focused);
                view.setImageViewResource(R.id.widget_psensor, R.drawable.portrait_senoor);
                view.setImageViewResource(R.id.widget_lsensor, R.drawable.landccape_sensor);
                view.setImageViewResource(R.id.widget_auto, R.drawable.auto);
                break;
            case 4:
                view.setImageViewResource(R.id.widget_portrait, R.drawable.portrait);
                view.setImageViewResource(R.id.widget_rportrait, R.drawable.r_portrait);
                view.setImageViewResource(R.id.widget_landscape, R.drawable.landscape);
                view.setImageViewResource(R.id.widget_rlandscape, R.drawable.r_landscape);
                view.setImageViewResource(R.id.widget_psensor, R.drawable.portrait_senoor_focused);
                view.setImageViewResource(R.id.widget_lsensor, R.drawable.landccape_sensor);
                view.setImageViewResource(R.id.widget_auto, R.drawable.auto);
                break;
            case 5:
                view.setImageViewResource(R.id.widget_portrait, R.drawable.portrait);
                view.setImageViewResource(R.id.widget_rportrait, R.drawable.r_portrait);
                view.setImageViewResource(R.id.widget_landscape, R.drawable.landscape);
                view.setImageViewResource(R.id.widget_rlandscape, R.drawable.r_landscape);
                view.setImageViewResource(R.id.widget_psensor, R.drawable.portrait_senoor);
                view.setImageViewResource(R.id.widget_lsensor, R.drawable.landccape_sensor_focused);
                view.setImageViewResource(R.id.widget_auto, R.drawable.auto);
                break;
            case 6:
                view.setImageViewResource(R.id.widget_portrait, R.drawable.portrait);
                view.setImageViewResource(R.id.widget_rportrait, R.drawable.r_portrait);
                view.setImageViewResource(R.id.widget_landscape, R.drawable.landscape);
                view.setImageViewResource(R.id.widget_rlandscape, R.drawable.r_landscape);
                view.setImageViewResource(R.id.widget_psensor, R.drawable.portrait_senoor);
                view.setImageViewResource(R.id.widget_lsensor, R.drawable.landccape_sensor);
                view.setImageViewResource(R.id.widget_auto, R.drawable.auto_focused);
                break;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent){
        // Runs first so the base class can dispatch the standard widget broadcasts to onUpdate and
        // the other callbacks. On an update broadcast, onUpdate's pushes therefore happen before
        // the full redraw at the end of this method, which replaces them.
        super.onReceive(context, intent);
        RotationHelper helper = RotationHelper.getInstance(context);
        // A fresh RemoteViews is built for every broadcast, and updateAppWidget replaces the
        // widget's view with it. Every image and click intent must therefore be set again on each
        // pass, or the widget would lose them.
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_large);
        // Called on every broadcast, before the permission checks, so it also runs when the action
        // is later skipped.
        helper.d();


        // Starts true and is cleared by either missing permission. When it is false, no action
        // branch runs, but the lock icon, the focus images and the click wiring below are still
        // applied.
        boolean granted = true;

        // Settings.System.canWrite exists only from API 23, hence the version guard. On older
        // releases this check is skipped and granted stays true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.System.canWrite(context)) {
                granted = false;
                openAndroidPermissionsMenu(context);
            }
        }

        // Runs independently of the check above. With both permissions missing, a single tap
        // starts both settings screens, the overlay screen last.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(context)) {
                granted = false;
                Intent overlayIntent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                overlayIntent.setData(Uri.parse("package:" + context.getPackageName()));
                overlayIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(overlayIntent);
            }
        }

        if (granted) {
            // System widget broadcasts such as updates carry actions that match none of these
            // constants, so they fall through every branch straight to the redraw.
            if (intent.getAction().equals(lock)) {
                // Sensor modes (4, 5) always lock; otherwise the lock state is toggled
                if (helper.e == 4 || helper.e == 5 || !helper.c)
                    helper.lock();
                else
                    helper.unlock();
                // Focus is refreshed from helper.e after lock() or unlock(), since this branch
                // calls no rotate and sets no images itself.
                updateImages(remoteViews, helper);
            } else if (intent.getAction().equals(portrait)) {
                // Pairs with case 0 in updateImages. The images set in this branch and the
                // branches below are set again by the updateImages call near the end, so they only
                // remain if helper.e is outside 0 to 6 at that point.
                helper.rotate(0);
                remoteViews.setImageViewResource(R.id.widget_portrait, R.drawable.portrait_focused);
                remoteViews.setImageViewResource(R.id.widget_rportrait, R.drawable.r_portrait);
                remoteViews.setImageViewResource(R.id.widget_landscape, R.drawable.landscape);
                remoteViews.setImageViewResource(R.id.widget_rlandscape, R.drawable.r_landscape);
                remoteViews.setImageViewResource(R.id.widget_psensor, R.drawable.portrait_senoor);
                remoteViews.setImageViewResource(R.id.widget_lsensor, R.drawable.landccape_sensor);
                remoteViews.setImageViewResource(R.id.widget_auto, R.drawable.auto);
            } else if (intent.getAction().equals(rportrait)) {
                // The value 2, not 1, belongs to the widget_rportrait button, matching case 2 in
                // updateImages.
                helper.rotate(2);
                remoteViews.setImageViewResource(R.id.widget_rportrait, R.drawable.r_portrait_focused);

                remoteViews.setImageViewResource(R.id.widget_portrait, R.drawable.portrait);
                remoteViews.setImageViewResource(R.id.widget_landscape, R.drawable.landscape);
                remoteViews.setImageViewResource(R.id.widget_rlandscape, R.drawable.r_landscape);
                remoteViews.setImageViewResource(R.id.widget_psensor, R.drawable.portrait_senoor);
                remoteViews.setImageViewResource(R.id.widget_lsensor, R.drawable.landccape_sensor);
                remoteViews.setImageViewResource(R.id.widget_auto, R.drawable.auto);

            } else if (intent.getAction().equals(landscape)) {
                // The value 1 belongs to the widget_landscape button, so portrait and landscape
                // are not numbered in button order.
                helper.rotate(1);
                remoteViews.setImageViewResource(R.id.widget_landscape, R.drawable.landscape_focused);
                remoteViews.setImageViewResource(R.id.widget_rportrait, R.drawable.r_portrait);
                remoteViews.setImageViewResource(R.id.widget_portrait, R.drawable.portrait);
                remoteViews.setImageViewResource(R.id.widget_rlandscape, R.drawable.r_landscape);
                remoteViews.setImageViewResource(R.id.widget_psensor, R.drawable.portrait_senoor);
                remoteViews.setImageViewResource(R.id.widget_lsensor, R.drawable.landccape_sensor);
                remoteViews.setImageViewResource(R.id.widget_auto, R.drawable.auto);
            } else if (intent.getAction().equals(rlandscape)) {
                helper.rotate(3);
                remoteViews.setImageViewResource(R.id.widget_rlandscape, R.drawable.r_landscape_focused);
                remoteViews.setImageViewResource(R.id.widget_rportrait, R.drawable.r_portrait);
                remoteViews.setImageViewResource(R.id.widget_landscape, R.drawable.landscape);
                remoteViews.setImageViewResource(R.id.widget_portrait, R.drawable.portrait);
                remoteViews.setImageViewResource(R.id.widget_psensor, R.drawable.portrait_senoor);
                remoteViews.setImageViewResource(R.id.widget_lsensor, R.drawable.landccape_sensor);
                remoteViews.setImageViewResource(R.id.widget_auto, R.drawable.auto);
            } else if (intent.getAction().equals(portraitsensor)) {
                // lock() runs before rotate(4), and only when helper.c is false. A second tap with
                // helper.c already true skips it, so a sensor button never calls unlock; this
                // matches the lock branch, where e values 4 and 5 always take the lock() path.
                if(helper.c == false) helper.lock();
                helper.rotate(4);
                remoteViews.setImageViewResource(R.id.widget_auto, R.drawable.auto);
                remoteViews.setImageViewResource(R.id.widget_rportrait, R.drawable.r_portrait);
                remoteViews.setImageViewResource(R.id.widget_landscape, R.drawable.landscape);
                remoteViews.setImageViewResource(R.id.widget_rlandscape, R.drawable.r_landscape);
                remoteViews.setImageViewResource(R.id.widget_portrait, R.drawable.portrait);
                remoteViews.setImageViewResource(R.id.widget_psensor, R.drawable.portrait_senoor_focused);
                remoteViews.setImageViewResource(R.id.widget_lsensor, R.drawable.landccape_sensor);
            } else if (intent.getAction().equals(landscapesensor)) {
                // Same ordering as the portrait-sensor branch: a conditional lock() first, then
                // rotate(5).
                if(helper.c == false) helper.lock();
                helper.rotate(5);
                remoteViews.setImageViewResource(R.id.widget_auto, R.drawable.auto);
                remoteViews.setImageViewResource(R.id.widget_rportrait, R.drawable.r_portrait);
                remoteViews.setImageViewResource(R.id.widget_landscape, R.drawable.landscape);
                remoteViews.setImageViewResource(R.id.widget_rlandscape, R.drawable.r_landscape);
                remoteViews.setImageViewResource(R.id.widget_portrait, R.drawable.portrait);
                remoteViews.setImageViewResource(R.id.widget_psensor, R.drawable.portrait_senoor);
                remoteViews.setImageViewResource(R.id.widget_lsensor, R.drawable.landccape_sensor_focused);
            }else if (intent.getAction().equals(auto)) {
                // Unlike the two sensor branches, auto calls rotate(6) with no lock step, so
                // helper.c is left as it was.
                helper.rotate(6);
                remoteViews.setImageViewResource(R.id.widget_auto, R.drawable.auto_focused);
                remoteViews.setImageViewResource(R.id.widget_rportrait, R.drawable.r_portrait);
                remoteViews.setImageViewResource(R.id.widget_landscape, R.drawable.landscape);
                remoteViews.setImageViewResource(R.id.widget_rlandscape, R.drawable.r_landscape);
                remoteViews.setImageViewResource(R.id.widget_portrait, R.drawable.portrait);
                remoteViews.setImageViewResource(R.id.widget_psensor, R.drawable.portrait_senoor);
                remoteViews.setImageViewResource(R.id.widget_lsensor, R.drawable.landccape_sensor);
            }
        }

        // Read after the action branch so the icon reflects any lock() or unlock() made during
        // this broadcast: true shows the lock drawable and false shows unlock.
        if (helper.c) remoteViews.setImageViewResource(R.id.widget_lock, R.drawable.lock);
        else remoteViews.setImageViewResource(R.id.widget_lock, R.drawable.unlock);

        // Applied to every broadcast, including denied and unmatched ones. The widget therefore
        // ends showing the focus that matches helper.e whenever that value is 0 to 6.
        updateImages(remoteViews, helper);

        AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);

        remoteViews.setOnClickPendingIntent(R.id.widget_lock, createPendingIntent(context, lock));
        // The ComponentName addresses every placed instance of this provider at once, so all
        // copies of the large widget show the same state. No per-instance ids are used.
        ComponentName thisWidget = new ComponentName(context, LargeWidgetProvider.class);
        // Each updateAppWidget call sends the whole RemoteViews accumulated so far. The last call,
        // after widget_auto is wired, carries all images and all eight click intents, and the
        // earlier calls push partial sets on the way there.
        widgetManager.updateAppWidget(thisWidget, remoteViews);

        remoteViews.setOnClickPendingIntent(R.id.widget_portrait, createPendingIntent(context, portrait));
        widgetManager.updateAppWidget(thisWidget, remoteViews);

        remoteViews.setOnClickPendingIntent(R.id.widget_rportrait, createPendingIntent(context, rportrait));
        widgetManager.updateAppWidget(thisWidget, remoteViews);

        remoteViews.setOnClickPendingIntent(R.id.widget_landscape, createPendingIntent(context, landscape));
        widgetManager.updateAppWidget(thisWidget, remoteViews);

        remoteViews.setOnClickPendingIntent(R.id.widget_rlandscape, createPendingIntent(context, rlandscape));
        widgetManager.updateAppWidget(thisWidget, remoteViews);

        remoteViews.setOnClickPendingIntent(R.id.widget_psensor, createPendingIntent(context, portraitsensor));
        widgetManager.updateAppWidget(thisWidget, remoteViews);

        remoteViews.setOnClickPendingIntent(R.id.widget_lsensor, createPendingIntent(context, landscapesensor));
        widgetManager.updateAppWidget(thisWidget, remoteViews);

        remoteViews.setOnClickPendingIntent(R.id.widget_auto, createPendingIntent(context, auto));
        widgetManager.updateAppWidget(thisWidget, remoteViews);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Calling the base implementation first keeps the default update behaviour before the
        // intents are wired here.
        super.onUpdate(context, appWidgetManager, appWidgetIds);

        Log.i("widget", "onupdate");

        // This view carries click intents only and no images, so a widget updated only by this
        // method would show the layout's default drawables. The redraw in onReceive, which runs
        // after this method returns on the same broadcast, supplies the images.
        RemoteViews remoteView = new RemoteViews(context.getPackageName(), R.layout.widget_large);
        // appWidgetIds is not read; the update goes to every instance through this ComponentName,
        // as in onReceive.
        ComponentName thisWidget = new ComponentName(context, LargeWidgetProvider.class);
        // Wires the same eight action strings that onReceive compares, so a button's id and action
        // must be kept paired in both methods.
        remoteView.setOnClickPendingIntent(R.id.widget_lock, createPendingIntent(context, lock));
        appWidgetManager.updateAppWidget(thisWidget, remoteView);

        remoteView.setOnClickPendingIntent(R.id.widget_portrait, createPendingIntent(context, portrait));
        appWidgetManager.updateAppWidget(thisWidget, remoteView);

        remoteView.setOnClickPendingIntent(R.id.widget_rportrait, createPendingIntent(context, rportrait));
        appWidgetManager.updateAppWidget(thisWidget, remoteView);

        remoteView.setOnClickPendingIntent(R.id.widget_landscape, createPendingIntent(context, landscape));
        appWidgetManager.updateAppWidget(thisWidget, remoteView);

        remoteView.setOnClickPendingIntent(R.id.widget_rlandscape, createPendingIntent(context, rlandscape));
        appWidgetManager.updateAppWidget(thisWidget, remoteView);

        remoteView.setOnClickPendingIntent(R.id.widget_psensor, createPendingIntent(context, portraitsensor));
        appWidgetManager.updateAppWidget(thisWidget, remoteView);

        remoteView.setOnClickPendingIntent(R.id.widget_lsensor, createPendingIntent(context, landscapesensor));
        appWidgetManager.updateAppWidget(thisWidget, remoteView);

        remoteView.setOnClickPendingIntent(R.id.widget_auto, createPendingIntent(context, auto));
        // This final push holds all eight click intents; each earlier push carries the handlers
        // set up to that point.
        appWidgetManager.updateAppWidget(thisWidget, remoteView);
        
    }
}
