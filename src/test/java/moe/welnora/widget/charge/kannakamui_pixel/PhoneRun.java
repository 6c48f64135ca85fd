/*
 * Renders the app and writes two PNG files: the about activity's decor view first, then widget 1
 * after the service has handled a battery broadcast. Both captures go through save, which forces
 * an exact size and layout before drawing. A view returned by the widget manager has no size of
 * its own, so it is measured at 320 by 320.
 */
package moe.welnora.widget.charge.kannakamui_pixel;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Start: plays the launcher's part on a phone that Robolectric stands in for. Opens the about
 * screen, places the widget, sends the battery state given by -Dbattery.level (of 100) and
 * -Dbattery.status (charging or discharging), and saves both screens as PNG files under target/.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowWidgetManager.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhoneRun {
	@Test
	public void run() throws IOException {
		Application app = RuntimeEnvironment.getApplication();
		View about = Robolectric.buildActivity(AboutActivity.class, new Intent(Intent.ACTION_MAIN)
				.addCategory(Intent.CATEGORY_LAUNCHER)).setup().visible().get().getWindow().getDecorView();
		save(about, about.getWidth(), about.getHeight(), "about.png");

		WidgetTest.placeWidget(app);
		// Takes the intent that the provider's onUpdate passed to startService and creates the
		// service from it, because Robolectric records started services without running them.
		Intent started = shadowOf(app).getNextStartedService();
		Robolectric.buildService(WidgetService.class, started).create();

		// Any value other than discharging, including an unset property, counts as charging.
		boolean charging = !"discharging".equals(System.getProperty("battery.status", "charging"));
		WidgetTest.battery(app, charging ? BatteryManager.BATTERY_STATUS_CHARGING : BatteryManager.BATTERY_STATUS_DISCHARGING,
				Integer.getInteger("battery.level", 57));
		// Advances the main looper by nine seconds, three of the three-second ticks WidgetTest
		// uses, so the broadcast is handled and redraws have run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
		save(shadowOf(AppWidgetManager.getInstance(app)).getViewFor(1), 320, 320, "widget.png");
	}

	static void save(View view, int width, int height, String name) throws IOException {
		view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, width, height);
		// ARGB_8888 keeps alpha, so areas left undrawn stay transparent in the PNG.
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		// FileOutputStream does not create directories, so target must already exist under the
		// working directory.
		File file = new File("target", name);
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("saved " + file.getAbsolutePath());
	}
}
