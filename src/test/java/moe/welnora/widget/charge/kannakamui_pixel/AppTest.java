/*
 * Robolectric tests for two pieces of the app. BatteryMonitor is registered on the application and
 * checked by recording what each listener receives from battery broadcasts. AboutActivity is
 * checked for an action bar and for its text.
 */
package moe.welnora.widget.charge.kannakamui_pixel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
	/**
	 * Flattens every callback into one list in call order, so one equality check covers which
	 * callbacks ran, in what order and with which arguments.
	 */
	static class Recorder implements BatteryListener {
		final List<Integer> got = new ArrayList<Integer>();

		public void onVoltageTemperatureChanged(int voltage, int temperature) {
			got.addAll(Arrays.asList(voltage, temperature));
		}

		public void onStatusChanged(int status) {
			got.add(status);
		}

		public void onPluggedChanged(int plugged) {
			got.add(plugged);
		}

		public void onLevelChanged(int level, int scale) {
			got.addAll(Arrays.asList(level, scale));
		}
	}

	@Test
	public void batteryMonitorPassesExtrasAndDefaultsToEachListener() {
		Recorder first = new Recorder(), second = new Recorder();
		BatteryMonitor.getInstance().register(RuntimeEnvironment.getApplication());
		BatteryMonitor.getInstance().addListener(first);
		BatteryMonitor.getInstance().addListener(second);

		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_VOLTAGE, 4100).putExtra(BatteryManager.EXTRA_TEMPERATURE, 250)
				.putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_FULL)
				.putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_USB)
				.putExtra(BatteryManager.EXTRA_LEVEL, 57).putExtra(BatteryManager.EXTRA_SCALE, 100));
		// This broadcast carries no extras, so the second round of callbacks shows the defaults
		// BatteryMonitor uses for missing values.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED));
		// Delivers both queued broadcasts; until the looper idles, neither recorder has received
		// anything.
		Shadows.shadowOf(Looper.getMainLooper()).idle();

		// The first six values come from the full intent in callback order: voltage, temperature,
		// status, plugged, level, scale. The last six are the defaults: zero voltage and
		// temperature, unknown status, and -1 for plugged, level and scale.
		List<Integer> expected = Arrays.asList(4100, 250, BatteryManager.BATTERY_STATUS_FULL, BatteryManager.BATTERY_PLUGGED_USB, 57, 100,
				0, 0, BatteryManager.BATTERY_STATUS_UNKNOWN, -1, -1, -1);
		assertEquals(expected, first.got);
		assertEquals(expected, second.got);
	}

	@Test
	public void aboutScreenShowsItsTextUnderAnActionBar() {
		AboutActivity activity = Robolectric.setupActivity(AboutActivity.class);
		assertNotNull(activity.getSupportActionBar());
		ViewGroup content = activity.findViewById(android.R.id.content);
		// Relies on the text view being the first child of the content frame.
		assertEquals(activity.getString(R.string.about_text), ((TextView) content.getChildAt(0)).getText().toString());
	}
}
