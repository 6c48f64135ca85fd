/*
 * Redraws the home-screen widget from the battery state every 3 seconds. onCreate decodes nine
 * drawables enlarged eightfold, subscribes to BatteryMonitor so the static charging and level
 * fields stay current, and posts the first update message. updateWidget then rebuilds the views
 * and reposts itself until onDestroy removes the pending message. onStartCommand checks the app
 * signature, schedules a restart 5 minutes ahead and forces a redraw on the next frame.
 */
package moe.welnora.widget.charge.kannakamui_pixel;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

public class WidgetService extends Service {
	/**
	 * Charging state from the previous frame; a difference from charging marks a change and
	 * restarts the eye animation.
	 */
	private static boolean wasCharging = false;

	private static boolean charging = false;
	/**
	 * Written by the battery listener and read by updateWidget; it holds tenths from 0 to 10.
	 */
	private static int batteryLevel = 0;

	/**
	 * Cleared at the end of each updateWidget, so each set forces only the next frame.
	 */
	private static boolean forceRedraw = true;

	/**
	 * Counts frames since the last charging change or resetAnimation; frames 0 to 9 show open
	 * eyes, about 30 seconds at one frame every 3 seconds.
	 */
	private static int animationFrame = 0;

	private UpdateHandler handler;
	private BatteryListener listener;

	private Bitmap bodyBitmap;
	private Bitmap batteryBitmap;
	private Bitmap chargingLineA;
	private Bitmap chargingLineB;
	private Bitmap dischargeLine;
	private Bitmap eyesOpenA;
	private Bitmap eyesOpenB;
	private Bitmap eyesCloseA;
	private Bitmap eyesCloseB;

	private BitmapFactory.Options decodeOptions;

	/**
	 * Flips every frame to alternate between the A and B images for the line and the eyes.
	 */
	private boolean frameToggle = true;
	private boolean batteryDrawn = false;

	/**
	 * Nearest-neighbour enlargement: each output pixel copies source pixel (x / factor, y /
	 * factor), so with factor 8 output (17, 9) reads (2, 1). The input is recycled and must not be
	 * used after the call; factor 1 returns the input unchanged.
	 */
	private Bitmap scaleBitmap(Bitmap bitmap, int factor)
	{
		if (factor != 1)
		{
			int width = bitmap.getWidth();
			int height = bitmap.getHeight();
			int scaledWidth = width * factor;
			int scaledHeight = height * factor;

			Bitmap newBitmap = Bitmap.createBitmap(
					scaledWidth, scaledHeight, Bitmap.Config.ARGB_8888
			);

			for (int y = 0; y < scaledHeight; y++)
			{
				for (int x = 0; x < scaledWidth; x++)
				{
					newBitmap.setPixel(x, y, bitmap.getPixel(x / factor, y / factor));
				}
			}

			bitmap.recycle();
			bitmap = newBitmap;
		}

		return bitmap;
	}

	public static void resetAnimation() {
		animationFrame = 0;
	}

	/**
	 * batteryLevel is in tenths, 0 to 10. The bar is red below 4, yellow from 4 to 6 and green
	 * from 7. The bar covers rows factor to 4*factor-1 and columns 23*factor to
	 * 33*factor-1 of the scaled image. For example, with level 5 and factor 8, column offsets
	 * 0 to 40 get the level colour and 41 to 79 get the fill colour.
	 */
	private void drawBatteryLevel(int batteryLevel, int factor) {
		int fillColor = Color.rgb(206, 175, 207);
		int levelColor = Color.GREEN;

		if (batteryLevel < 4) {
			levelColor = Color.RED;
		}

		if (batteryLevel >= 4 && batteryLevel < 7) {
			levelColor = Color.YELLOW;
		}

		for (int y = factor; y < factor * 4; y++) {
			for (int x = factor * 23; x < factor * 33; x++) {
				// The test uses <=, so level 0 still paints column offset 0 and level 10 paints
				// all 80 offsets.
				if (x - factor * 23 <= batteryLevel * factor) {
					batteryBitmap.setPixel(x, y, levelColor);
				} else {
					batteryBitmap.setPixel(x, y, fillColor); // fill color
				}
			}
		}
	}

	/**
	 * The options are made once and reused; inScaled false stops density scaling, so the eightfold
	 * enlargement is the only change in size.
	 */
	private Bitmap loadScaledBitmap(int resourceId)
	{
		if (decodeOptions == null)
		{
			decodeOptions = new BitmapFactory.Options();

			decodeOptions.inScaled = false;
			decodeOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
			decodeOptions.inScreenDensity = 0;
			decodeOptions.inTargetDensity = 0;
		}

		Bitmap bitmap = BitmapFactory.decodeResource(getResources(), resourceId, decodeOptions);

		// Factor 8 also gives the new mutable copy that drawBatteryLevel writes into with
		// setPixel.
		return scaleBitmap(bitmap, 8);
	}

	public static void requestRedraw()
	{
		forceRedraw = true;
	}

	private void updateWidget() {
		RemoteViews updateViews = new RemoteViews(getApplicationContext().getPackageName(), R.layout.widget);
		AppWidgetManager manager = AppWidgetManager.getInstance(getApplicationContext());

		Intent wake = new Intent().setAction("kanna_wakeup");
		PendingIntent pendingWake = PendingIntent.getBroadcast(this, 0, wake, 0);

		updateViews.setOnClickPendingIntent(R.id.frame, pendingWake);

		updateViews.setImageViewBitmap(R.id.character, bodyBitmap);

		if (!batteryDrawn || forceRedraw) {
			updateViews.setImageViewBitmap(R.id.battery, batteryBitmap);

			batteryDrawn = true;
		}

		// Checked before wasCharging is updated below, so the first frame after a change shows
		// open eyes.
		if (wasCharging != charging) { // Toggle
			animationFrame = 0;
		}

		// Only while charging is the level bar repainted in place and sent, and the charge line
		// alternates each frame.
		if (charging) {
			updateViews.setImageViewBitmap(R.id.line, frameToggle ? chargingLineA : chargingLineB);

			updateViews.setViewVisibility(R.id.battery, View.VISIBLE);

			drawBatteryLevel(batteryLevel, 8);

			updateViews.setImageViewBitmap(R.id.battery, batteryBitmap);
		} else if (wasCharging || forceRedraw) {
			updateViews.setImageViewBitmap(R.id.line, dischargeLine);

			updateViews.setViewVisibility(R.id.battery, View.GONE);
		}

		if (animationFrame < 10) {
			updateViews.setImageViewBitmap(R.id.eye, frameToggle ? eyesOpenA : eyesOpenB);
		} else {
			updateViews.setImageViewBitmap(R.id.eye, frameToggle ? eyesCloseA : eyesCloseB);
		}

		wasCharging = charging;
		animationFrame++;
		frameToggle = !frameToggle;

		manager.updateAppWidget(new ComponentName(getApplicationContext(), MyAppWidgetProvider.class),
				updateViews);

		// Reposting here keeps the 3-second loop going; onCreate posts only the first message, so
		// repeated start commands add no extra loops.
		Message message = handler.obtainMessage();
		message.what = 1000;
		handler.sendMessageDelayed(message, 3000);

		forceRedraw = false;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		forceRedraw = true;

		bodyBitmap = loadScaledBitmap(R.drawable.kanna_body);
		batteryBitmap = loadScaledBitmap(R.drawable.kanna_battery);
		chargingLineA = loadScaledBitmap(R.drawable.kanna_charging_a);
		chargingLineB = loadScaledBitmap(R.drawable.kanna_charging_b);
		dischargeLine = loadScaledBitmap(R.drawable.kanna_discharge);
		eyesCloseA = loadScaledBitmap(R.drawable.kanna_eyes_close_a);
		eyesCloseB = loadScaledBitmap(R.drawable.kanna_eyes_close_b);
		eyesOpenA = loadScaledBitmap(R.drawable.kanna_eyes_open_a);
		eyesOpenB = loadScaledBitmap(R.drawable.kanna_eyes_open_b);

		BatteryMonitor.getInstance().register(getApplicationContext()); // Do registration

		listener = new BatteryListener() {
			@Override
			public void onVoltageTemperatureChanged(int voltage, int temperature) {

			}

			@Override
			public void onStatusChanged(int status) {
				// Only BATTERY_STATUS_CHARGING counts; any other status, full included, clears
				// charging.
				charging = (status == BatteryManager.BATTERY_STATUS_CHARGING);
			}

			@Override
			public void onPluggedChanged(int plugged) {

			}

			@Override
			public void onLevelChanged(int level, int scale) {
				// Integer division into tenths: level 57 of scale 100 gives 570 / 100 = 5, which
				// draws a yellow bar.
				batteryLevel = level * 10 / scale;
			}
		};
		BatteryMonitor.getInstance().addListener(listener); // Add listener

		if (handler == null) {
			handler = new UpdateHandler();
		}

		Message message = handler.obtainMessage();
		message.what = 1000;
		handler.sendMessageDelayed(message, 3000);
	}

	@Override
	public void onDestroy() {
		// Stops the update loop and lets go of the battery updates that onCreate asked for.
		handler.removeMessages(1000);
		BatteryMonitor.getInstance().removeListener(listener);
		BatteryMonitor.getInstance().unregister(getApplicationContext());

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// On a mismatch it shows a long toast and ends the process with System.exit, so nothing
		// below runs.
		if (!SignatureChecker.isSignatureValid(this)) {
			Toast.makeText(this, "应用被第三者篡改，请立即卸载本应用", Toast.LENGTH_LONG).show();

			System.exit(0);
		}

		AlarmManager alarm = (AlarmManager) getSystemService(ALARM_SERVICE);
		Intent wakeIntent = new Intent(getBaseContext(), WidgetService.class);
		PendingIntent pendingWakeIntent = PendingIntent.getService(getBaseContext(), 0, wakeIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		// The same PendingIntent is reused, so each start replaces the earlier alarm and starts
		// the service again 5 minutes after the last start, waking the device if needed.
		alarm.set(
				AlarmManager.ELAPSED_REALTIME_WAKEUP,
				SystemClock.elapsedRealtime() + 5 * 60 * 1000,
				pendingWakeIntent);

		forceRedraw = true;

		return START_STICKY;
	}

	/**
	 * Runs on the main thread's looper because it is created in onCreate; only what 1000 triggers
	 * a frame, and other codes are ignored.
	 */
	protected final class UpdateHandler extends Handler {
		@Override
		public void handleMessage(Message message) {
			switch (message.what) {
				case 1000:
					updateWidget();
					break;
			}
		}
	}
}
