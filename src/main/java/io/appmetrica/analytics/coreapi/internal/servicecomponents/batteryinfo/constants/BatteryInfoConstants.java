/*
 * Declares four fixed integer codes as public compile-time constants for other code to reference
 * by name.
 */
package io.appmetrica.analytics.coreapi.internal.servicecomponents.batteryinfo.constants;

/**
 * Final, so it cannot be subclassed.
 */
public final class BatteryInfoConstants {

    public static final int BATTERY_INFO_CODE_1 = 11678525;

    public static final int BATTERY_INFO_CODE_2 = 655101529;

    public static final int BATTERY_INFO_CODE_3 = 307804076;

    public static final int BATTERY_INFO_CODE_4 = 1417558956;
}
