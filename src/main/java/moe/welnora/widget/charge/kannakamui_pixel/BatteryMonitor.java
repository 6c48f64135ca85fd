/*
 * Passes system battery-changed broadcasts on to a shared list of listeners through one instance
 * for the whole process. getInstance builds that instance on first use. Its constructor fills the
 * static filter and listener list that the static receiver reads, so getInstance must run before
 * register is called or any broadcast arrives. Each broadcast reaches every listener as four calls
 * in a fixed order.
 */
package moe.welnora.widget.charge.kannakamui_pixel;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import java.util.ArrayList;

public class BatteryMonitor {
    private static BatteryMonitor instance;

    private static ArrayList<BatteryListener> listeners;
    private static IntentFilter filter;

    /**
     * Missing extras become 0 for voltage and temperature, an unknown status, and -1 for plugged,
     * level and scale.
     */
    private static BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_BATTERY_CHANGED)) {
                for (int i = 0; i < listeners.size(); i++) {
                    listeners.get(i).onVoltageTemperatureChanged(intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0), intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0));
                    listeners.get(i).onStatusChanged(intent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN));
                    listeners.get(i).onPluggedChanged(intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1));
                    listeners.get(i).onLevelChanged(intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1), intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1));
                }
            }
        }
    };

    /**
     * Replaces the static filter and listener list, so building a second instance drops every
     * listener added before.
     */
    public BatteryMonitor() {
        filter = new IntentFilter();
        filter.addAction(Intent.ACTION_BATTERY_CHANGED);

        listeners = new ArrayList<BatteryListener>();
    }

    public static BatteryMonitor getInstance() {
        if (instance == null) {
            instance = new BatteryMonitor();
        }

        return instance;
    }

    public void register(Context context) {
        context.registerReceiver(batteryReceiver, filter);
    }

    /**
     * register must have run first, because unregisterReceiver throws IllegalArgumentException for
     * a receiver that is not registered.
     */
    public void unregister(Context context) {
        context.unregisterReceiver(batteryReceiver);
    }

    /**
     * Duplicates are kept, so a listener added twice is called twice for each broadcast.
     */
    public void addListener(BatteryListener listener) {
        listeners.add(listener);
    }

    /**
     * ArrayList.remove drops only the first matching entry.
     */
    public void removeListener(BatteryListener listener) {
        listeners.remove(listener);
    }
}
