/*
 * Lists the kinds of battery event, each tied to the fixed text that names it in the written
 * event.
 */
package com.talvato.android.quinoa.lib.components.battery;

/**
 * What a battery event reports, with the name written under battery_event.
 */
public enum BatteryEventType {
    ACTION_BATTERY_LOW("battery_low"),
    ACTION_BATTERY_OKAY("battery_okay"),
    BATTERY_STATUS_CHARGING("status_charging"),
    BATTERY_STATUS_DISCHARGING("status_discharging"),
    BATTERY_STATUS_FULL("status_full"),
    BATTERY_STATUS_NOT_CHARGING("status_not_charging"),
    BATTERY_STATUS_UNKNOWN("status_unknown"),
    BATTERY_PLUGGED_AC("plugged_ac"),
    BATTERY_PLUGGED_USB("plugged_usb");

    /**
     * Set once per constant by its constructor; getEventName returns it unchanged, for example
     * "plugged_usb" for BATTERY_PLUGGED_USB.
     */
    private final String eventName;

    BatteryEventType(String eventName) {
        this.eventName = eventName;
    }

    public String getEventName() {
        return eventName;
    }
}
