/*
 * Extends ShadowAppWidgetManager with a single override, so that a provider-wide update lands on
 * each id bound to that provider.
 */
package com.bririvia.smartrotate;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.widget.RemoteViews;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * Stand-in for the launcher's part of the host: a launcher shows what
 * updateAppWidget(ComponentName, RemoteViews) pushes on every placed copy of the widget, which
 * Robolectric's AppWidgetManager drops. Hands that form on to the per-id form it records.
 */
@Implements(AppWidgetManager.class)
public class LauncherAppWidgetManager extends ShadowAppWidgetManager {
    @Implementation
    protected void updateAppWidget(ComponentName provider, RemoteViews views) {
        // getAppWidgetIds lists the ids bound through bindAppWidgetId, so with none bound nothing
        // is updated.
        updateAppWidget(getAppWidgetIds(provider), views);
    }
}
