/*
 * Drives the widget end to end under Robolectric. startWidget places widget 1, creates
 * WidgetService and advances one tick. Each test then sends battery broadcasts, advances the main
 * looper in three-second ticks and samples pixels from the bitmaps held by the widget's image
 * views. The widget view is fetched again after every tick so that pixel reads see the latest
 * update.
 */
package moe.welnora.widget.charge.kannakamui_pixel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowWidgetManager.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WidgetTest {
	/**
	 * Colour of the bar to the right of the charge level, as the level-57 samples show.
	 */
	static final int FILL = Color.rgb(206, 175, 207);

	Application app;
	View widget;
	ServiceController<WidgetService> service;

	/** Places widget 1 as a launcher does: binds it to the provider and sends the provider its update. */
	static void placeWidget(Application app) {
		ComponentName provider = new ComponentName(app, MyAppWidgetProvider.class);
		shadowOf(AppWidgetManager.getInstance(app)).bindAppWidgetId(1, provider);
		// The explicit component plus the id extra makes the provider's onUpdate run for widget 1,
		// which starts the service.
		app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(provider)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {1}));
		// Broadcasts stay queued until the main looper idles.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Scale is always 100, so level reads as a percentage; voltage, temperature and plugged are
	 * left out.
	 */
	static void battery(Application app, int status, int level) {
		app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_STATUS, status)
				.putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 100));
	}

	/** Creates the service the widget started and lets its first, full redraw pass. */
	@Before
	public void startWidget() {
		app = RuntimeEnvironment.getApplication();
		placeWidget(app);
		// The service is created directly, so the start request recorded by placeWidget stays
		// queued for placingTheWidgetStartsTheService to read.
		service = Robolectric.buildService(WidgetService.class).create();
		ticks(1);
	}

	void ticks(int count) {
		// One tick is taken as three seconds of main-looper time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3 * count));
		widget = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(1);
	}

	/**
	 * Casts to BitmapDrawable, so the view with this id must hold a bitmap image.
	 */
	int pixel(int id, int x, int y) {
		return ((BitmapDrawable) ((ImageView) widget.findViewById(id)).getDrawable()).getBitmap().getPixel(x, y);
	}

	@Test
	public void placingTheWidgetStartsTheService() {
		assertEquals(WidgetService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void drawsTheBatteryBarWhileCharging() {
		battery(app, BatteryManager.BATTERY_STATUS_CHARGING, 57);
		ticks(1);
		assertEquals(View.VISIBLE, widget.findViewById(R.id.battery).getVisibility());
		// At level 57 the coloured part ends between x=224 and x=225 on both sampled rows, and
		// pixels to its right keep FILL.
		assertEquals(Color.YELLOW, pixel(R.id.battery, 184, 8));
		assertEquals(Color.YELLOW, pixel(R.id.battery, 224, 31));
		assertEquals(FILL, pixel(R.id.battery, 225, 31));
		assertEquals(FILL, pixel(R.id.battery, 263, 8));
		int line = pixel(R.id.line, 16, 160);
		ticks(1);
		// While the service runs, the line image changes between consecutive ticks.
		assertNotEquals(line, pixel(R.id.line, 16, 160));
		line = pixel(R.id.line, 16, 160);
		// After destroy, the next tick leaves the line unchanged, so the animation stops with the
		// service.
		service.destroy();
		ticks(1);
		assertEquals(line, pixel(R.id.line, 16, 160));
	}

	@Test
	public void coloursTheLevelAndHidesTheBatteryWhenDischarging() {
		// Level and expected-colour pairs at the boundaries: below 40 is red, 40 to 69 is yellow,
		// and 70 and up is green.
		int[][] levelColours = {{39, Color.RED}, {40, Color.YELLOW}, {69, Color.YELLOW}, {70, Color.GREEN}};
		for (int[] levelColour : levelColours) {
			battery(app, BatteryManager.BATTERY_STATUS_CHARGING, levelColour[0]);
			ticks(1);
			assertEquals("level " + levelColour[0], levelColour[1], pixel(R.id.battery, 184, 8));
		}
		battery(app, BatteryManager.BATTERY_STATUS_DISCHARGING, 57);
		ticks(1);
		assertEquals(View.GONE, widget.findViewById(R.id.battery).getVisibility());
		// The line image is still drawn at this point while the battery is hidden.
		assertNotEquals(0, pixel(R.id.line, 100, 296));
	}

	@Test
	public void eyesCloseAfterTenTicksAndATapOpensThem() {
		// Clicking the frame sends the wakeup action, so the ten ticks are counted from a fresh
		// animation.
		widget.findViewById(R.id.frame).performClick();
		ticks(10);
		assertNotEquals(0, pixel(R.id.eye, 100, 130));
		ticks(1);
		// On the eleventh tick the sampled eye pixel becomes fully transparent.
		assertEquals(0, pixel(R.id.eye, 100, 130));
		widget.findViewById(R.id.frame).performClick();
		// Delivers the wakeup broadcast before the next tick is counted.
		shadowOf(Looper.getMainLooper()).idle();
		ticks(1);
		assertNotEquals(0, pixel(R.id.eye, 100, 130));
	}

	@Test
	public void signatureCheckRefusesThisBuild() {
		// Expects the signature check to fail for the build under test.
		assertFalse(SignatureChecker.isSignatureValid(app));
	}
}
