package dev.daltavik.android;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * API-v1 glue between the poller and Bifrost. Pure: no clock, no Android types. The caller passes
 * explicit millisecond timestamps, which makes the state machine, the low-health latch, the mute
 * states and the one-second rate guard something a JVM test can drive directly.
 */
final class BifrostLooks {

    static final String PACKAGE = "com.moonbench.bifrost";
    static final String RECEIVER = PACKAGE + ".external.ExternalApiReceiver";
    static final String ACTION_DISPLAY = PACKAGE + ".api.ACTION_DISPLAY";
    static final String ACTION_PULSE = PACKAGE + ".api.ACTION_PULSE";
    static final String ACTION_CLEAR = PACKAGE + ".api.ACTION_CLEAR";

    static final int API_VERSION = 1;

    static final int PAL_OOT = 0;
    static final int PAL_AOI = 1;
    static final int PAL_AOC = 2;

    static final int RESULT_ACCEPTED = 0;
    static final int RESULT_DISABLED = -1;
    static final int RESULT_VALIDATION = -3;
    static final int RESULT_RATE_LIMITED = -5;
    /** Bifrost did not take the command. */
    static final int RESULT_UNHANDLED = 7001;

    static final class Look {
        final String name;
        final int color;
        final int intensity;
        final boolean flicker;
        final int priority;
        /** Effect, speed and intensity used when the classic path replaces PIPBOY. */
        final String classicEffect;
        final float classicSpeed;
        final int classicIntensity;

        Look(String name, int color, int intensity, boolean flicker, int priority,
                String classicEffect, float classicSpeed, int classicIntensity) {
            this.name = name;
            // Alpha is forced opaque, so callers pass plain RGB.
            this.color = 0xFF000000 | color;
            this.intensity = intensity;
            this.flicker = flicker;
            this.priority = priority;
            this.classicEffect = classicEffect;
            this.classicSpeed = classicSpeed;
            this.classicIntensity = classicIntensity;
        }
    }

    /**
     * Removes the grey component of an RGB colour and stretches the rest to full value. Black and
     * greys become white.
     */
    static int hue(int rgb) {
        int r = (rgb >> 16) & 0xFF;
        int g = (rgb >> 8) & 0xFF;
        int b = rgb & 0xFF;
        int min = Math.min(r, Math.min(g, b));
        r -= min;
        g -= min;
        b -= min;
        int max = Math.max(r, Math.max(g, b));
        // Greys, black included, have no hue left to stretch.
        if (max == 0) return 0xFFFFFF;
        // Example: 0x2ECC71 loses 46 from each channel to 0, 158, 67, then scales by 255/158 to
        // 0x00FF6C.
        return (r * 255 / max) << 16 | (g * 255 / max) << 8 | (b * 255 / max);
    }

    /**
     * Scales an intensity by the screen brightness. screenLevel is a 0..1 brightness or a negative
     * sentinel, which leaves the intensity unchanged.
     */
    static int scaleIntensity(int intensity, float screenLevel) {
        int base = Math.max(0, Math.min(255, intensity));
        if (!Float.isFinite(screenLevel) || screenLevel < 0f) return base;
        // Brightness at or near zero turns the LEDs off; any higher level keeps at least 1.
        if (screenLevel <= 0.001f) return 0;
        float curve = (float) Math.pow(Math.min(1f, screenLevel), 0.85);
        // Output never drops below 8% of the base before the floor of 1. Example: 77 at level 0.5
        // gives 0.5^0.85 ≈ 0.555, factor ≈ 0.59, so 45.
        int scaled = Math.round(base * (0.08f + 0.92f * curve));
        return Math.max(1, Math.min(255, scaled));
    }

    static final Look BASE = new Look("kokiri-emerald", hue(0x2ECC71), 77, false, 60,
            "BREATH", 0.10f, 150);
    static final Look OPEN = new Look("pause-subscreen", 0xF0D678, 85, false, 60,
            "STATIC", 0.50f, 255);
    static final Look OCARINA = new Look("ocarina-play", hue(0x3B9EFF), 95, false, 70,
            "BREATH", 0.25f, 200);
    static final Look LOW = new Look("low-hearts", hue(0xFF2A1A), 110, true, 80,
            "PULSE", 0.80f, 255);
    static final Look AOI_BASE = new Look("zonai-teal", 0x00FF88, 82, false, 60,
            "BREATH", 0.10f, 160);
    static final Look AOI_OPEN = new Look("zonai-teal-open", 0x24FFA8, 85, false, 60,
            "STATIC", 0.50f, 255);
    static final Look AOC_BASE = new Look("sheikah-blue", 0x0060FF, 82, false, 60,
            "BREATH", 0.10f, 160);
    static final Look AOC_OPEN = new Look("sheikah-blue-open", 0x3888FF, 85, false, 60,
            "STATIC", 0.50f, 255);

    /** Low-health hysteresis: on at or below a quarter of max life (at least 4). */
    static int lowOn(int max) {
        // Example: max 20 turns on at 5 and off at 9; max 12 turns on at 4 and off at 8.
        return Math.max(4, (max + 3) / 4);
    }

    /** Off again four points above lowOn, capped at max life. */
    static int lowOff(int max) {
        return Math.min(max, lowOn(max) + 4);
    }

    /** Copies the snapshot into out; returns whether a game is running. */
    static boolean fromState(CompanionState s, State out) {
        // Cleared first so a not-in-game snapshot leaves no stale fields.
        out.clear();
        if (s == null || !s.inGame) return false;
        out.inGame = true;
        out.open = s.menuOpen;
        // Page 4 is the ocarina page.
        out.ocarina = s.page == CompanionState.PAGE_OCARINA;
        out.life = s.life;
        out.maxLife = s.maxLife;
        return true;
    }

    /** Projection of CompanionState onto what this mapping reads. */
    static final class State {
        boolean inGame, open, ocarina;
        int life = -1, maxLife = -1;

        void clear() {
            inGame = open = ocarina = false;
            life = maxLife = -1;
        }
    }

    /** One outbound Intent. */
    static final class Command {
        final String action;
        final boolean wantsResult;
        final Map<String, Object> extras = new LinkedHashMap<>();

        Command(String action, boolean wantsResult) {
            this.action = action;
            this.wantsResult = wantsResult;
            extras.put("apiVersion", API_VERSION);
        }

        @Override public String toString() {
            // Example: "ACTION_CLEAR{apiVersion=1, requestId=clear}"; the LinkedHashMap keeps
            // apiVersion first.
            return action.substring(action.lastIndexOf('.') + 1) + extras;
        }
    }

    /**
     * The stateful producer. poll() returns the commands due this tick.
     */
    static final class Feed {

        static final int DISPLAYS_PER_SECOND = 3;
        static final int COMMANDS_PER_SECOND = 4;
        static final long HEARTBEAT_MS = 500;
        static final long GAP_MS = 300;
        static final long PULSE_GAP_MS = 200;
        static final long MUTE_MS = 30_000;
        static final long RATE_MUTE_MS = 2_000;
        /** Delay between entering gameplay and the entrance pulse. */
        static final long ENTRY_PULSE_DELAY_MS = 600;

        static final long POLL_MS = 125;
        /** A wanted look has to hold for this many polls before it is shown. */
        static final int DEBOUNCE_POLLS = 2;

        private boolean classic;
        private final int palette;
        private Look shown, candidate;
        private int candidateCount;
        /** Low-health hysteresis latch. */
        private boolean low;
        private boolean wasOpen, wasOcarina;
        private int lastLife = -1;
        private long epoch = -1;
        /**
         * A quarter of the range keeps now - lastDisplay from overflowing, so the first poll is
         * always due a heartbeat.
         */
        private long lastDisplay = Long.MIN_VALUE / 4;
        private long lastPulse = Long.MIN_VALUE / 4;
        private long mutedUntil = Long.MIN_VALUE;
        private boolean dirty;
        /** When the one-shot entrance pulse falls due; -1 when none is pending. */
        private long entryPulseAt = -1;
        /** Whether something has been displayed since the last clear. */
        private boolean active;
        /** Screen brightness 0..1, or -1 when unknown. */
        private float screenLevel = -1f;
        private boolean sawNoGame;
        private String muteReason = "";
        private final long[] sent = new long[Math.max(COMMANDS_PER_SECOND, DISPLAYS_PER_SECOND)];
        private int sentCount;

        Feed(boolean classic) {
            this(classic, PAL_OOT);
        }

        Feed(boolean classic, boolean aoi) {
            this(classic, aoi ? PAL_AOI : PAL_OOT);
        }

        /** @param palette one of the PAL_* constants, fixed at construction. */
        Feed(boolean classic, int palette) {
            this.classic = classic;
            this.palette = palette;
        }

        /** Whether the classic effects are used instead of the v1 PIPBOY effect. */
        boolean classic() {
            return classic;
        }

        Look shown() {
            return shown;
        }

        /** Human-readable mute reason, or empty. */
        String muteReason(long now) {
            // The reason expires with the mute, so no reset is needed.
            return now < mutedUntil ? muteReason : "";
        }

        /** What the state calls for, before debounce. */
        Look want(State s) {
            if (s == null || !s.inGame) {
                low = false;
                return null;
            }
            // With no life data, or max below 4, the latch keeps its previous value.
            if (s.life >= 0 && s.maxLife >= 4) {
                if (s.life <= lowOn(s.maxLife)) low = true;
                else if (s.life >= lowOff(s.maxLife)) low = false;
            }
            // Low health outranks the ocarina, which outranks the menu state.
            if (low) return LOW;
            if (s.ocarina) return OCARINA;
            if (palette == PAL_AOI) return s.open ? AOI_OPEN : AOI_BASE;
            if (palette == PAL_AOC) return s.open ? AOC_OPEN : AOC_BASE;
            return s.open ? OPEN : BASE;
        }

        /** One tick. Returns the commands due, in the order to send them. */
        List<Command> poll(long now, State s) {
            List<Command> out = new ArrayList<Command>(2);
            if (epoch < 0) epoch = now;

            Look w = want(s);
            if (w == null) sawNoGame = true;
            // Looks are shared constants, so reference comparison is enough.
            if (w != candidate) {
                candidate = w;
                candidateCount = 1;
            } else if (candidateCount < DEBOUNCE_POLLS) {
                candidateCount++;
            }

            boolean pulse = false;
            if (candidate != shown && candidateCount >= DEBOUNCE_POLLS) {
                // Entering gameplay schedules a delayed entrance pulse; other changes of menu or
                // ocarina state pulse right away.
                boolean entering = shown == null && sawNoGame;
                shown = candidate;
                dirty = true;
                if (candidate != null) {
                    if (entering) entryPulseAt = now + ENTRY_PULSE_DELAY_MS;
                    else pulse = s.open != wasOpen || s.ocarina != wasOcarina;
                    wasOpen = s.open;
                    wasOcarina = s.ocarina;
                    sawNoGame = false;
                }
            }

            // A drop in life while a look is shown is carried to Bifrost as a burst.
            int life = s != null && s.inGame ? s.life : -1;
            if (!classic && shown != null && life >= 0 && lastLife >= 0 && life < lastLife) {
                burstAt = now;
                dirty = true;
            }
            lastLife = life;

            // The mute check comes after the debounce, latch and life tracking, so they keep
            // following the game while muted and the first send afterwards shows the current look.
            if (now < mutedUntil) return out;

            if (shown == null) {
                if (active && room(now, COMMANDS_PER_SECOND)) out.add(clear(now));
                return out;
            }
            // Re-send on change or heartbeat, spaced by GAP_MS and within the per-second budget.
            if ((dirty || now - lastDisplay >= HEARTBEAT_MS)
                    && now - lastSent() >= GAP_MS && room(now, DISPLAYS_PER_SECOND)) {
                out.add(display(now));
            }
            // Pulses need active, which the display above sets in the same tick, and that display
            // comes first in the list.
            if (!classic && active) {
                if (entryPulseAt >= 0 && now >= entryPulseAt) {
                    // Reset before pulse() runs, so an entrance pulse blocked by PULSE_GAP_MS is
                    // dropped, not retried.
                    entryPulseAt = -1;
                    pulse(now, "STATIC", out);
                } else if (pulse) {
                    pulse(now, "PULSE", out);
                }
            }
            return out;
        }

        /** Orderly shutdown: resets the state and clears Bifrost if something was displayed. */
        List<Command> stop(long now) {
            List<Command> out = new ArrayList<Command>(1);
            shown = candidate = null;
            candidateCount = 0;
            low = wasOpen = wasOcarina = false;
            lastLife = -1;
            sawNoGame = false;
            dirty = false;
            burstAt = 0;
            entryPulseAt = -1;
            // active is cleared even when the budget leaves no room for the clear.
            if (active && room(now, COMMANDS_PER_SECOND)) out.add(clear(now));
            active = false;
            return out;
        }

        /** What the caller relayed of its result broadcast. */
        void result(long now, int code) {
            if (code == RESULT_ACCEPTED) return;
            if (code == RESULT_VALIDATION && !classic) {
                // A validation error switches to the classic effects instead of muting.
                classic = true;
                dirty = true;
                return;
            }
            // A refusal marks nothing as displayed and sets dirty, so the look is sent again once
            // the mute ends.
            active = false;
            dirty = true;
            if (code == RESULT_RATE_LIMITED) {
                mutedUntil = now + RATE_MUTE_MS;
                muteReason = "Bifrost is rate limiting";
                return;
            }
            mutedUntil = now + MUTE_MS;
            muteReason = code == RESULT_DISABLED ? "\"Allow third-party LED control\" is off in Bifrost"
                    : code == RESULT_UNHANDLED ? "Bifrost did not take the command"
                    : "Bifrost refused the command (" + code + ")";
        }

        /** Time of the last life drop, for the next display to carry; 0 when none. */
        private long burstAt;

        private long lastSent() {
            // Same sentinel as lastDisplay: with nothing sent, GAP_MS is always met.
            return sentCount == 0 ? Long.MIN_VALUE / 4 : sent[(sentCount - 1) % sent.length];
        }

        /**
         * Room for one more command inside a one-second window holding at most {@code cap}.
         */
        private boolean room(long now, int cap) {
            if (sentCount < cap) return true;
            // Compares against the cap-th most recent send, so cap must not exceed sent.length.
            // With cap 4, a fifth command fits only once the send four back is over one second
            // old.
            return now - sent[(sentCount - cap) % sent.length] > 1_000;
        }

        private void count(long now) {
            sent[sentCount % sent.length] = now;
            // Keeps sentCount between sent.length and twice that once it wraps, so the index in
            // room() never goes negative; subtracting a multiple of the length leaves every slot
            // index unchanged.
            if (++sentCount >= sent.length * 2) sentCount -= sent.length;
        }

        /**
         * Sets the screen brightness for the next display to carry. A change re-sends the current
         * look once.
         */
        void setScreenBrightness(float level) {
            float clamped = Float.isFinite(level) && level >= 0f ? Math.min(1f, level) : -1f;
            boolean off = clamped < 0f;
            boolean wasOff = screenLevel < 0f;
            // Moves under 0.04 are ignored to avoid re-sends. Switching between known and unknown
            // always counts.
            if (off != wasOff || Math.abs(clamped - screenLevel) >= 0.04f) {
                screenLevel = clamped;
                if (shown != null) dirty = true;
            }
        }

        private Command display(long now) {
            Look look = shown;
            Command c = new Command(ACTION_DISPLAY, true);
            c.extras.put("effect", classic ? look.classicEffect : "PIPBOY");
            c.extras.put("color", look.color);
            // Both sides get the same colour.
            c.extras.put("colorRight", look.color);
            c.extras.put("intensity", scaleIntensity(classic ? look.classicIntensity : look.intensity,
                    screenLevel));
            c.extras.put("intensityScale", 0xFF);
            c.extras.put("speed", classic ? look.classicSpeed : 0.5f);
            c.extras.put("priority", look.priority);
            c.extras.put("until", "EXPLICIT_CLEAR");
            if (!classic) {
                // Phase relative to the first poll, so re-sends continue the animation.
                c.extras.put("phaseSeconds", Math.max(0.001f, (now - epoch) / 1000f));
                c.extras.put("flickering", look.flicker);
                if (burstAt > 0) {
                    // Sent once; the next display carries no burst unless life drops again.
                    c.extras.put("burstWallMs", burstAt);
                    burstAt = 0;
                }
            }
            c.extras.put("requestId", look.name);
            count(now);
            lastDisplay = now;
            dirty = false;
            active = true;
            return c;
        }

        private Command clear(long now) {
            Command c = new Command(ACTION_CLEAR, false);
            c.extras.put("requestId", "clear");
            count(now);
            active = false;
            dirty = false;
            return c;
        }

        /** A user tap: one STATIC pulse while a look is displayed and the budget allows it. */
        List<Command> touch(long now) {
            List<Command> out = new ArrayList<Command>(1);
            if (now >= mutedUntil && !classic && active && shown != null && room(now, COMMANDS_PER_SECOND)) {
                pulse(now, "STATIC", out);
            }
            return out;
        }

        /** Adds a pulse unless one was added within PULSE_GAP_MS or the budget leaves no room. */
        private void pulse(long now, String kind, List<Command> out) {
            if (now - lastPulse < PULSE_GAP_MS || !room(now, COMMANDS_PER_SECOND)) return;
            Command c = new Command(ACTION_PULSE, false);
            c.extras.put("pulseKind", kind);
            count(now);
            lastPulse = now;
            out.add(c);
        }
    }

    private BifrostLooks() {}
}
