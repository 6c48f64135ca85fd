/*
 * Turns launcher broadcasts into WidgetService calls: updates request a redraw and then start the
 * service, and the kanna_wakeup action resets its animation.
 */
package moe.welnora.widget.charge.kannakamui_pixel;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;

/**
 * Starts WidgetService when a widget is placed or updated, and wakes the animation when the
 * widget is tapped.
 */
public class MyAppWidgetProvider extends AppWidgetProvider {
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		WidgetService.requestRedraw();

		context.startService(new Intent(context, WidgetService.class));
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if ("kanna_wakeup".equals(intent.getAction())) {
			WidgetService.resetAnimation();
		} else {
			// Every other action, including widget updates, goes to the base class, which
			// dispatches it to onUpdate.
			super.onReceive(context, intent);
		}
	}
}
