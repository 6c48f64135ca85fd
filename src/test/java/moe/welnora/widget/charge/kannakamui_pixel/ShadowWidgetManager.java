/*
 * Makes provider-addressed widget updates visible in tests by turning them into per-id updates,
 * which the Robolectric shadow records and returns through getViewFor.
 */
package moe.welnora.widget.charge.kannakamui_pixel;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.widget.RemoteViews;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * Test-side stand-in for the launcher's part: views sent to a provider go to each widget bound
 * to it, as Robolectric already does for updates sent by widget id.
 */
@Implements(AppWidgetManager.class)
public class ShadowWidgetManager extends ShadowAppWidgetManager {
	@Implementation
	protected void updateAppWidget(ComponentName provider, RemoteViews views) {
		// Bound ids come from bindAppWidgetId; when none are bound, the update reaches no widget.
		updateAppWidget(getAppWidgetIds(provider), views);
	}
}
