package dev.daltavik.android;

import java.util.Locale;

/**
 * Battery and thermal rules for pack jobs, plus the readable form of the readings they come from.
 */
final class PackPolicy {

    /** The battery level below which a device that is not charging gets the "battery" reason. */
    static final int BATTERY_MIN = 20;

    private PackPolicy() {}

    /** Why a job should not run now ("battery"), or null when nothing stands against it. */
    static String reason(int battery, boolean charging, int status, String game, boolean override) {
        // Only battery and charging decide here. At exactly 20 % the job still runs.
        if (battery < BATTERY_MIN && !charging) return "battery";
        return null;
    }

    /**
     * The worker count under thermal pressure: SEVERE and up is one worker, a cooler device keeps
     * its core count (at least one).
     */
    static int workers(int cores, int status) {
        // For example, 8 cores stay 8 workers at MODERATE and drop to 1 at SEVERE. A core count of
        // 0 or less still gives 1.
        if (status >= SEVERE) return 1;
        return Math.max(1, cores);
    }

    /** An Android ThermalManager status value as a readable name ("unknown" past SHUTDOWN). */
    static String thermalName(int status) {
        // Negative values and values above 6 also fall to "unknown".
        switch (status) {
            case NONE:      return "none";
            case LIGHT:     return "light";
            case MODERATE:  return "moderate";
            case SEVERE:    return "severe";
            case CRITICAL:  return "critical";
            case EMERGENCY: return "emergency";
            case SHUTDOWN:  return "shutdown";
            default:        return "unknown";
        }
    }

    /**
     * The readings as one line. A headroom of NaN is said to be not known instead of printed as "NaN".
     */
    static String readings(int battery, boolean charging, int status, float headroom) {
        // For example: "thermal status 2 (moderate), headroom 0.85, battery 57 %, charging".
        // Locale.ROOT keeps the decimal point the same under every device locale.
        return "thermal status " + status + " (" + thermalName(status) + ")"
                + ", headroom " + (Float.isNaN(headroom) ? "not known"
                        : String.format(Locale.ROOT, "%.2f", headroom))
                + ", battery " + battery + " %"
                + (charging ? ", charging" : "");
    }

    /** Whether a reason may be overridden; never. */
    static boolean canOverride(String reason, int status) {
        return false;
    }

    // Thermal status levels (ThermalManager.THERMAL_STATUS_*)
    static final int NONE = 0;
    static final int LIGHT = 1;
    static final int MODERATE = 2;
    static final int SEVERE = 3;
    static final int CRITICAL = 4;
    static final int EMERGENCY = 5;
    static final int SHUTDOWN = 6;
}
