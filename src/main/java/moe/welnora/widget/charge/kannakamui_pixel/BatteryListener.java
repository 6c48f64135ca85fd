/*
 * Callbacks that BatteryMonitor makes for every battery-changed broadcast, called in the order
 * they are declared here.
 */
package moe.welnora.widget.charge.kannakamui_pixel;

public interface BatteryListener {
    public void onVoltageTemperatureChanged(int voltage, int temperature);

    public void onStatusChanged(int status);

    public void onPluggedChanged(int plugged);

    public void onLevelChanged(int level, int scale);
}
