package dev.daltavik.android;

import android.content.Context;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Routes the native layer's rumble levels to a vibrator per player: the phone's
 * own, or the controller's when it has one. A single ticker follows each motor's
 * level smoothly and sends only changes the motor can show.
 */
final class Rumble {

/** Smooth a target toward rising levels and let held levels decay a little. */
private static final float DECAY = 0.6f;
/** Host amplitude steps are 0-255; apply perceptually and avoid resending tiny changes. */
private static final int TICK_MS = 40, STEP = 6;

private final android.os.Vibrator phone;
private final java.util.Map<Integer, android.os.Vibrator> byPlayer = new java.util.HashMap<>();
private final android.os.VibrationAttributes attrs = new android.os.VibrationAttributes.Builder()
    .setUsage(android.os.VibrationAttributes.USAGE_MEDIA).build();
/**
 * Keyed by the vibrator object itself, so players routed to one motor share one envelope and the
 * ticker sends to it once.
 */
private final java.util.Map<android.os.Vibrator, Env> env = new java.util.IdentityHashMap<>();
private ScheduledExecutorService ticker;
private volatile boolean muted;

Rumble(final Context context) {
  final android.os.VibratorManager vm = context.getSystemService(android.os.VibratorManager.class);
  android.os.Vibrator v = vm != null ? vm.getDefaultVibrator() : null;
  // A vibrator that reports no hardware counts as none, so it is never routed or cancelled.
  if (v != null && !v.hasVibrator()) { v = null; }
  phone = v;
}

/** Register as the native rumble listener, and make sure the phone's own motor is a
 *  real route: with no gamepad attached it is what carries the rumble. Returns
 *  whether the native layer accepted the listener. */
boolean start() {
  if (!Native.setRumbleListener(this)) { return false; }
  set(0, phone); // the phone is a vibrator before any controller is seen
  Native.note("rumble: " + (phone != null
      ? "the phone's vibrator" + (!phone.hasAmplitudeControl()
          ? " (no amplitude control: full strength)" : "")
      : "no vibrator in the phone"));
  return true;
}

/** This player's vibrator routes to the controller that is actually playing it. */
void route(final int deviceId) {
  final int player = Native.devicePlayer(deviceId);
  final android.view.InputDevice device = android.view.InputDevice.getDevice(deviceId);
  if (player < 0 || device == null) { return; }
  final android.os.VibratorManager vm = device.getVibratorManager();
  final int[] ids = vm.getVibratorIds();
  // A controller with no vibrators of its own falls back to the phone's motor.
  final android.os.Vibrator v = ids.length > 0 ? vm.getDefaultVibrator() : phone;
  if (set(player, v)) {
    Native.note("rumble: player " + (player + 1) + " (" + device.getName() + ") on "
        + (v == null ? "no vibrator" : ids.length > 0 ? "the controller's vibrator"
            : "the phone's vibrator"));
  }
}

/** A player left: their vibrator must not outlive them, and the next holder of
 *  the slot must not inherit a controller that no longer owns it. Every slot is
 *  reset, then the given devices are routed again. */
void reroute(final Iterable<Integer> deviceIds) {
  final Integer[] slots;
  // A copy of the slots taken under the lock, because set() below changes byPlayer.
  synchronized (this) { slots = byPlayer.keySet().toArray(new Integer[0]); }
  // Slot 0 goes back to the phone, as start() set it; every other slot becomes silent.
  for (final int slot : slots) { set(slot, slot == 0 ? phone : null); }
  for (final int deviceId : deviceIds) { route(deviceId); }
}

/** Returns whether the route actually changed. */
private boolean set(final int player, final android.os.Vibrator v) {
  final android.os.Vibrator old;
  final boolean shared;
  synchronized (this) {
    old = byPlayer.get(player);
    // get() gives null for a missing slot too; containsKey makes the first null route still count
    // as a change.
    if (old == v && byPlayer.containsKey(player)) { return false; }
    byPlayer.put(player, v);
    shared = byPlayer.containsValue(old);
  }
  // The waveform repeats until cancelled, so a motor that loses its last route would otherwise
  // keep running; a motor another slot still uses keeps going.
  if (old != null && !shared) { old.cancel(); }
  Native.rumbleRoute(player, v != null);
  return true;
}

// Called from native code. Only the motor's state changes here; the single
// ticker sends each motor's current level.
void onRumble(final int player, final float left, final float right) {
  // Levels that arrive while muted never reach the envelope.
  if (muted) { return; }
  synchronized (this) {
    final android.os.Vibrator v = byPlayer.get(player);
    if (v == null) { return; }
    Env e = env.get(v);
    if (e == null) { e = new Env(); env.put(v, e); }
    e.now = Math.max(0f, Math.min(1f, Math.max(left, right)));
    e.peak = Math.max(e.peak, e.now);
    // The ticker starts on the first nonzero level only; as a daemon thread it does not keep the
    // process alive.
    if (ticker == null && e.now > 0f) {
      ticker = Executors.newSingleThreadScheduledExecutor(r -> {
        final Thread t = new Thread(r, "rumble"); t.setDaemon(true); return t;
      });
      ticker.scheduleAtFixedRate(this::tick, 0, TICK_MS, TimeUnit.MILLISECONDS);
    }
  }
}

private void tick() {
  final java.util.Map<android.os.Vibrator, Integer> send = new java.util.IdentityHashMap<>();
  synchronized (this) {
    for (final java.util.Map.Entry<android.os.Vibrator, Env> r : env.entrySet()) {
      final Env e = r.getValue();
      // Whatever arrived since the last tick attacks; a true zero here means the
      // game genuinely stopped, and the decay shapes the fall.
      final float in = Math.max(e.peak, e.now);
      e.peak = 0f;
      // Once input stops, a full level falls 0.6, 0.36, 0.216 and so on, and drops under 0.02 on
      // the eighth tick, about 320 ms later.
      e.out = Math.max(in, e.out * DECAY);
      if (e.out < 0.02f) { e.out = 0f; }
      // The square root lifts weak levels: out 0.25 gives 0.5, so amplitude 128. The floor of 1
      // keeps a small nonzero level from meaning "cancel".
      final int amp = e.out <= 0f ? 0 :
          Math.max(1, Math.min(255, Math.round((float) Math.sqrt(e.out) * 255f)));
      // Send only real changes: starting, stopping, or a step of at least STEP.
      if (amp == e.amp || (amp != 0 && e.amp != 0 && Math.abs(amp - e.amp) < STEP)) { continue; }
      e.amp = amp;
      send.put(r.getKey(), amp);
    }
  }
  // Vibrator calls are made outside the lock, so onRumble is not blocked by them.
  for (final java.util.Map.Entry<android.os.Vibrator, Integer> s : send.entrySet()) {
    final int amp = s.getValue();
    if (amp == 0) { s.getKey().cancel(); continue; }
    // Repeat index 0 loops the single 10 s step until cancel() or the next vibrate() replaces it.
    final android.os.VibrationEffect eff = android.os.VibrationEffect.createWaveform(
        new long[]{10_000}, new int[]{amp}, 0);
    if (attrs != null) {
      s.getKey().vibrate(eff, attrs);
    } else { s.getKey().vibrate(eff); }
  }
}

void mute(final boolean muted) {
  this.muted = muted;
  if (muted) { stopAll(); }
}

void stopAll() {
  final android.os.Vibrator[] all;
  synchronized (this) {
    all = byPlayer.values().toArray(new android.os.Vibrator[0]);
    // With the envelopes zeroed, the next tick computes 0 against a stored 0 and sends nothing.
    for (final Env e : env.values()) { e.out = 0f; e.peak = 0f; e.now = 0f; e.amp = 0; }
  }
  for (final android.os.Vibrator v : all) { if (v != null) { v.cancel(); } }
}

private static final class Env { float now, peak, out; int amp; }
}
