package dev.daltavik.android;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The order in which games' shaders are checked, at most one at a time, and the
 * policy and text around it: when the queue holds back, the skip records kept on
 * disk, the parsing of the check's progress, and what the screen shows.
 */
final class SampleQueue {

static final int MAX_START_FAILURES = 3;

private final Deque<String> queue = new ArrayDeque<>();
private final Set<String> tried = new HashSet<>();
private final Set<String> cancelled = new HashSet<>();
private final Map<String, Integer> failures = new HashMap<>();
private String running;
private boolean paused;

/** Skipped if already settled this session - a failed game must not be retried
 *  by the next resume. */
boolean enqueue(final String packPath) {
  synchronized (this) {
    if (packPath == null || tried.contains(packPath) || cancelled.contains(packPath)
        || packPath.equals(running) || queue.contains(packPath)) { return false; }
    queue.addLast(packPath);
    return true;
  }
}

/** Running or waiting. */
synchronized boolean active(final String packPath) {
  return packPath != null && (packPath.equals(running) || queue.contains(packPath));
}

/** Is this the game whose check is in flight, right now? */
synchronized boolean isRunning(final String packPath) {
  return packPath != null && packPath.equals(running);
}

synchronized String running() { return running; }

/** Settled: a verdict already arrived this session. */
synchronized boolean tried(final String packPath) { return tried.contains(packPath); }

/** Taken out of the queue on a person's request. */
synchronized boolean cancelled(final String packPath) { return cancelled.contains(packPath); }

synchronized boolean any() { return running != null || !queue.isEmpty(); }

synchronized List<String> order() {
  final List<String> out = new ArrayList<>();
  if (running != null) { out.add(running); }
  out.addAll(queue);
  return out;
}

/** How many games will be checked before this one; -1 when it is not waiting. */
synchronized int ahead(final String packPath) {
  if (packPath == null || packPath.equals(running)) { return -1; }
  int i = 0;
  for (final String s : queue) {
    // Example: with one game running and a queue of A then B, B has 2 ahead.
    if (s.equals(packPath)) { return i + (running == null ? 0 : 1); }
    i++;
  }
  return -1;
}

/** Changes when the order changes - what the screen repaints on. */
synchronized String signature() {
  return new StringBuilder().append(running == null ? "-" : running)
      .append('|').append(String.join(",", queue)).toString();
}

/** The next game to check, or null when held or empty. At most one per call. */
synchronized String startNext() { return startNext(path -> true); }

/** As {@link #startNext()} but a game the predicate refuses is passed over, not
 *  waited behind, so it cannot hold the rest of the list behind it. */
synchronized String startNext(final Predicate<String> serviceable) {
  // At most one check runs at a time, and none starts while paused.
  if (paused || running != null || queue.isEmpty()) { return null; }
  for (final String s : queue) {
    if (serviceable.test(s)) {
      // Removing during the loop is fine only because the method returns right after.
      queue.remove(s);
      running = s;
      return s;
    }
  }
  return null;
}

/** Counts toward the retry limit only when {@code settles} is set, that is when
 *  the game itself could not be checked; attempts that never reached a game must
 *  not settle it. Otherwise the game goes back to the front of the queue.
 *
 *  @return whether the game was settled as failed. */
synchronized boolean startFailed(final String packPath, final boolean settles) {
  if (packPath == null || !packPath.equals(running)) { return false; }
  running = null;
  // The third settling failure marks the game tried; attempts that do not settle never count,
  // however many there are.
  if (settles && failures.merge(packPath, 1, Integer::sum) >= MAX_START_FAILURES) {
    tried.add(packPath);
    return true;
  }
  // Back at the front, so the same game is tried again before any other.
  queue.addFirst(packPath);
  return false;
}

/** A verdict arrived. Only the running game can release the slot, so a
 *  confirmation that queued twice cannot start two checks. */
synchronized void ended(final String packPath) {
  if (packPath != null && packPath.equals(running)) {
    running = null;
  }
  // Even a verdict for a game that is not running settles it and takes it out of the queue.
  if (packPath != null) {
    tried.add(packPath);
    queue.remove(packPath);
  }
}

/** A play request took precedence: the running game moves back to the front of
 *  the queue so it resumes first. Returns that game, or null when none ran. */
synchronized String playTakesLead() {
  if (running == null) { return null; }
  final String held = running;
  running = null;
  queue.addFirst(held);
  return held;
}

/** Takes a game off the list. Cancelling the running game frees the slot, so a
 *  check nobody wants does not hold the queue. Returns whether it was running. */
boolean cancel(final String packPath) {
  synchronized (this) {
    if (packPath == null) { return false; }
    // Remembered for the session, so a later enqueue of the same game is refused.
    cancelled.add(packPath);
    queue.remove(packPath);
    if (packPath.equals(running)) {
      running = null;
      return true;
    }
    return false;
  }
}

/** A person asked for the game again: what this session settled, cancelled or
 *  counted for it is forgotten, so it may be enqueued. */
synchronized void again(final String packPath) {
  tried.remove(packPath);
  cancelled.remove(packPath);
  failures.remove(packPath);
}

synchronized void pause() { paused = true; }

synchronized void resume() { paused = false; }

synchronized boolean paused() { return paused; }

// === Policy: how long a quiet machine waits before starting ===================

/** How long after the app starts the queue holds. */
static final long SETTLE_MS = 20_000L;
static final long RETRY_MS = 30_000L;

/**
 * Why the queue is holding, or null when it may start a check. The first reason
 * that applies is the one given.
 */
static String holdReason(
    final long uptimeMs,
    final boolean gameRunning,
    final boolean packerBusy,
    final boolean batteryOk,
    final long nowMs,
    final long backoffUntilMs) {
  if (gameRunning) { return "a game runs"; }
  if (packerBusy) { return "the packer is busy"; }
  // Checked in this order: a running game or busy packer is reported before the settle time, the
  // battery or the backoff.
  if (uptimeMs < SETTLE_MS) { return "the app has just started"; }
  if (!batteryOk) { return "the battery is low"; }
  if (nowMs < backoffUntilMs) { return "waiting to try again"; }
  return null;
}

// === Persistent memory: don't re-judge a game already seen ====================

static final long SKIP_MS = 7L * 86_400_000;

/** Where a game's skip record lives. */
static File skipFile(final File packDir, final String version) {
  return new File(packDir, "shaders/.sample-skip-" + version + ".json");
}

/** The record: why, when, against which apk, and how far the check got. */
static String skipText(final String why, final long atMillis, final String apkVersion,
    final int done, final int total) {
  return "{\"kind\": \"sample-skip\", \"why\": \"" + why + "\", \"at_ms\": "
      + atMillis + ", \"apk\": \"" + apkVersion.replaceAll("[^0-9A-Za-z._+-]", "")
      + "\", \"done\": " + done + ", \"total\": " + total + "}\n";
}

/**
 * Whether a skip record still holds: it was written by the same apk, is not more
 * than a day in the future, and is younger than {@link #SKIP_MS}.
 */
static boolean skipHolds(final String text, final String apkVersion, final long nowMs) {
  if (text == null || apkVersion == null) { return false; }
  final Matcher apk = Pattern.compile("\"apk\"\\s*:\\s*\"([^\"]*)\"").matcher(text);
  // At most 18 digits, which always fits a long, so parseLong cannot overflow.
  final Matcher at = Pattern.compile("\"at_ms\"\\s*:\\s*(\\d{1,18})").matcher(text);
  if (!apk.find() || !at.find()
      || !apk.group(1).equals(apkVersion.replaceAll("[^0-9A-Za-z._+-]", ""))) { return false; }
  final long wrote = Long.parseLong(at.group(1));
  // A record up to a day ahead of now is accepted; beyond that, or seven days old or more, it no
  // longer holds.
  return wrote <= nowMs + 86_400_000L && nowMs - wrote < SKIP_MS;
}

/** Whether this game has a skip record on disk that still holds. */
static boolean skipped(final File packDir, final String version, final String apkVersion,
    final long nowMs) {
  final File file = skipFile(packDir, version);
  // Records over 4096 bytes are not read and count as no record.
  if (!file.isFile() || file.length() > 4096) { return false; }
  try {
    return skipHolds(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8),
        apkVersion, nowMs);
  } catch (final IOException e) {
    return false;
  }
}

/** Atomic, so a reader never sees half a record; and a write that fails is simply
 *  no memory, which costs one re-judgment and never wrong shader data. */
static void writeSkip(final File packDir, final String version, final String why,
    final long atMillis, final String apkVersion, final int done, final int total) {
  final File out = skipFile(packDir, version);
  final File temp = new File(out.getPath() + ".tmp");
  try {
    Files.write(temp.toPath(),
        skipText(why, atMillis, apkVersion, done, total).getBytes(StandardCharsets.UTF_8));
    Files.move(temp.toPath(), out.toPath(), StandardCopyOption.REPLACE_EXISTING);
  } catch (final IOException | RuntimeException e) {
    temp.delete();
  }
}

/** When an interrupted check stopped: the latest modification time of its
 *  scaffolding files and the at_ms recorded in stopped.json. 0 when there is no
 *  resume point. */
static long interruptedAt(final File packDir) {
  if (packDir == null || !new File(packDir, RESUME).isFile()) { return 0L; }
  long last = 0L;
  // The latest of the four file times wins; a missing file gives 0 and changes nothing.
  for (final String name : new String[] {RESUME, STOPPED, PROGRESS, MARKER}) {
    last = Math.max(last, new File(packDir, name).lastModified());
  }
  try {
    final Matcher atMs = Pattern.compile("\"at_ms\"\\s*:\\s*(\\d{1,18})")
        .matcher(new String(Files.readAllBytes(new File(packDir, STOPPED).toPath()), StandardCharsets.UTF_8));
    if (atMs.find()) { last = Math.max(last, Long.parseLong(atMs.group(1))); }
  } catch (IOException | RuntimeException ignored) { /* the file times stand alone */ }
  return last;
}

/** How long a check waits after an interruption. */
static final long BACKOFF_MS = 600_000L;

/**
 * Milliseconds left on the backoff after an interruption at {@code interruptedMs}.
 * A time further ahead of now than the backoff itself is not trusted and gives 0.
 */
static long backoffLeft(final long interruptedMs, final long nowMs) {
  // Example: interrupted 4 min ago gives 6 min left; a time 20 min ahead of now gives 0.
  if (interruptedMs <= 0 || interruptedMs > nowMs + BACKOFF_MS) { return 0L; }
  return Math.max(0L, interruptedMs + BACKOFF_MS - nowMs);
}

/** The waiting line, with the number of games ahead. */
static String waitingText(final int ahead) {
  return waitingText(ahead, false);
}

static String waitingText(final int ahead, final boolean resuming) {
  final String subject = resuming ? WAITING_RESUME : WAITING;
  // Zero or less, including -1 for a game not waiting, reads as "next".
  return ahead <= 0 ? subject + " (next)" : subject + " (" + ahead + " ahead)";
}

static String backoffText(final long leftMs) {
  // Rounded up to whole minutes: 60 001 ms gives 2 min, and 1 ms still gives 1 min.
  return leftMs <= 0 ? "" : "Resumes in about " + Math.max(1L, (leftMs + 59_999L) / 60_000L) + " min";
}

// === Check files, progress and screen text ====================================

static final String PROGRESS = "progress.json";
static final String MARKER = ".building";
static final String TRANSLATE = "translate";
static final String SEED = "seed";
static final String RESUME = "resume.json";
static final String STOPPED = "stopped.json";
static final String FAILED = "failed";
static final String SKIPPED = "skip";

static final String CHECKING = "Checking shaders";
static final String RESUMING = "Resuming shader check";
static final String UP_TO_DATE = "Shaders up to date";
static final String WAITING = "Waiting to check shaders";
static final String WAITING_RESUME = "Waiting to resume shader check";

/** A check's progress: its phase, done of total, and how many were reused. */
static final class Progress {
  final String phase;
  final int done, total, reused;
  Progress(final String phase, final int done, final int total) {
    this(phase, done, total, 0);
  }
  Progress(final String phase, final int done, final int total, final int reused) {
    this.phase = phase; this.done = done; this.total = total; this.reused = reused;
  }
}

static Progress parse(final String text) {
  if (text == null) { return null; }
  // phase, done and total are required, in any order; reused is optional.
  final Matcher phase = Pattern.compile("\"phase\"\\s*:\\s*\"(\\w+)\"").matcher(text);
  final Matcher done = Pattern.compile("\"done\"\\s*:\\s*(\\d+)").matcher(text);
  final Matcher total = Pattern.compile("\"total\"\\s*:\\s*(\\d+)").matcher(text);
  if (!phase.find() || !done.find() || !total.find()) { return null; }
  final Matcher reused = Pattern.compile("\"reused\"\\s*:\\s*(\\d+)").matcher(text);
  try {
    return new Progress(phase.group(1), Integer.parseInt(done.group(1)),
        Integer.parseInt(total.group(1)), reused.find() ? Integer.parseInt(reused.group(1)) : 0);
  } catch (final NumberFormatException overflow) {
    // A count too large for an int is no progress at all.
    return null;
  }
}

/** Reads a "seed <done> <total>" output line; null for any other line. */
static Progress parseSeedLine(final String text) {
  if (text == null) { return null; }
  // The line is trimmed before the anchors apply, so surrounding spaces do not stop a match.
  final Matcher seed =
      Pattern.compile("^" + SEED + " (\\d+) (\\d+)$").matcher(text.trim());
  return seed.find() ? new Progress(SEED, Integer.parseInt(seed.group(1)),
      Integer.parseInt(seed.group(2))) : null;
}

/** The whole check on one axis of 0-1000: reading costs a fifth, translating the
 *  rest. */
static int bar(final Progress p) {
  if (p == null || p.total <= 0) { return 0; }
  // Multiplied as a long, so large counts do not overflow; done above total is capped at 1000.
  // Example: 50 of 200 gives 250, so 50 while reading and 400 while translating.
  final int n = Math.min(1000, (int) ((long) p.done * 1000 / p.total));
  return SEED.equals(p.phase) ? n / 5 : 200 + n * 4 / 5;
}

/** The running line; a check that reused earlier work reads as resuming. */
static String runningText(final Progress p) {
  return runningText(p, false);
}

static String runningText(final Progress p, final boolean populatedLibrary) {
  // Reused work, or a library already populated, shows the resuming wording even while the first
  // files are read.
  final String subject = populatedLibrary || (p != null && p.reused > 0) ? RESUMING : CHECKING;
  if (p == null || p.total <= 0) { return subject + "…"; }
  final String verb = SEED.equals(p.phase) ? "reading the game's files " : "translating ";
  return subject + " · " + verb + p.done + " of " + p.total;
}
}
