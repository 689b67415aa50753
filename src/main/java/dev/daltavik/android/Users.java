package dev.daltavik.android;

import android.content.Context;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Local player profiles and the per-user save layout.
 *
 * <p>The registry is kept in preferences as {@code uid\tname} lines. The
 * first user ({@link #FIRST}) is permanent and uses the base save dir;
 * every other user gets a sibling dir named {@code <base>_user_<uid>}.</p>
 *
 * <p>{@code DM_USERS} (every uid with its percent-encoded name) and
 * {@code DM_USER} (the active uid) are produced by {@link #env} for the
 * launch environment. Names are percent-encoded via {@link #pct} there so
 * they survive the comma-separated list.</p>
 */
final class Users {

    private static final String KEY = "users";          // uid\tname\n lines
    private static final String KEY_DEFAULT = "user_default";

    static final String FIRST = "78626c000000000153574e4154495645";
    static final int MAX = 8;
    static final int NAME_MAX = 32;   // UTF-8 bytes
    static final int AVATARS = 12;    // preset avatars, by index

    private Users() {}

    static final class User {
        final String uid, name;
        User(String u, String n) { uid = u; name = n; }
    }

    // load / save

    static List<User> list(Context c) {
        return parse(Prefs.of(c).getString(KEY, ""));
    }

    /** Parse the stored registry. Malformed and duplicate lines are dropped. */
    static List<User> parse(String raw) {
        List<User> us = new ArrayList<>();
        for (String line : raw.split("\n")) {
            // A line is kept only if its first 32 characters are lowercase hex and the tab sits
            // right after them. The name is everything past the tab and may be empty. Only the
            // first MAX valid lines count.
            if (line.indexOf('\t') == 32 && line.substring(0, 32).matches("[0-9a-f]{32}")
                    && us.size() < MAX) {
                String u = line.substring(0, 32);
                boolean dup = false;
                for (User e : us) dup |= e.uid.equals(u);
                if (!dup) us.add(new User(u, line.substring(33)));
            }
        }
        // The first user is permanent: always first, never removed.
        if (us.isEmpty() || !us.get(0).uid.equals(FIRST)) {
            User def = new User(FIRST, "Player");
            for (User e : us) if (e.uid.equals(FIRST)) def = e;
            us.removeIf(e -> e.uid.equals(FIRST));
            // The first user moves to the front with its stored name, or a default "Player" is
            // inserted. Either way the list can reach MAX + 1 entries, so the loop below drops the
            // last one.
            us.add(0, def);
            while (us.size() > MAX) us.remove(us.size() - 1);
        }
        return us;
    }

    static String format(List<User> us) {
        StringBuilder sb = new StringBuilder();
        for (User u : us) {
            // Tabs and newlines become spaces so a name cannot break the line layout that parse
            // reads back.
            sb.append(u.uid).append('\t')
                    .append(u.name.replace('\n', ' ').replace('\t', ' '))
                    .append('\n');
        }
        return sb.toString();
    }

    private static void store(Context c, List<User> us) {
        Prefs.of(c).edit().putString(KEY, format(us)).apply();
    }

    // preset avatars ("user_avatar_<uid>" int = index into the presets)

    static int avatar(Context c, String uid) {
        // The first user defaults to avatar 0; every other profile gets a
        // default hashed off its uid.
        int def = uid.equals(FIRST) ? 0 : Math.floorMod(uid.hashCode(), AVATARS);
        // The stored value is wrapped as well, so an out-of-range index such as -1 reads as 11.
        return Math.floorMod(Prefs.of(c).getInt("user_avatar_" + uid, def), AVATARS);
    }

    static void setAvatar(Context c, String uid, int idx) {
        Prefs.of(c).edit().putInt("user_avatar_" + uid, Math.floorMod(idx, AVATARS)).apply();
    }

    // default user & save redirection

    /** The active user's uid, or {@link #FIRST} if the stored one is not registered. */
    static String defaultUid(Context c) {
        String u = Prefs.of(c).getString(KEY_DEFAULT, FIRST);
        // A stored uid must still be registered; fall back to the first user.
        for (User e : list(c)) if (e.uid.equals(u)) return u;
        return FIRST;
    }

    /** Persist the active user. */
    static void setDefault(Context c, String uid) {
        Prefs.of(c).edit().putString(KEY_DEFAULT, uid).apply();
    }

    // CRUD

    /** Trim and cap a name at {@link #NAME_MAX} UTF-8 bytes (code-point safe). */
    static String clean(String name) {
        String s = name.replace('\n', ' ').replace('\t', ' ').trim();
        while (s.getBytes(StandardCharsets.UTF_8).length > NAME_MAX) {
            // Cuts one whole code point at a time, so a surrogate pair is never split. For
            // example, eleven three-byte characters (33 bytes) lose one and end at 30 bytes.
            s = s.substring(0, s.offsetByCodePoints(0, s.codePointCount(0, s.length()) - 1));
        }
        return s.trim();
    }

    /** Add a user with a fresh random uid. {@code null} when the limit is hit. */
    static User add(Context c, String name) {
        List<User> us = list(c);
        if (us.size() >= MAX) return null;
        SecureRandom rnd = new SecureRandom();
        byte[] raw = new byte[16];
        String uid;
        do {
            rnd.nextBytes(raw);
            uid = hex(raw);
        } while (uid.equals("0".repeat(32)) || uid.equals(FIRST));
        User u = new User(uid, clean(name));
        us.add(u);
        store(c, us);
        return u;
    }

    static void rename(Context c, String uid, String name) {
        List<User> us = list(c);
        for (int i = 0; i < us.size(); i++) {
            // An unknown uid leaves the list unchanged, but it is still rewritten in normalised
            // form.
            if (us.get(i).uid.equals(uid)) us.set(i, new User(uid, clean(name)));
        }
        store(c, us);
    }

    static void remove(Context c, String uid) {
        if (uid.equals(FIRST)) return;   // first user is permanent
        List<User> us = list(c);
        us.removeIf(u -> u.uid.equals(uid));
        store(c, us);
        // Removing the active user reverts to the first user.
        if (uid.equals(Prefs.of(c).getString(KEY_DEFAULT, FIRST))) setDefault(c, FIRST);
    }

    // save path derivation

    /** The save dir for a user: the base itself for the first user, else a sibling of it. */
    static File saveDir(File base, String uid) {
        File parent = base.getParentFile();
        // With no parent directory, the sibling name resolves relative to the working directory.
        return uid.equals(FIRST) ? base : new File(parent, base.getName() + "_user_" + uid);
    }

    /** The active user's save dir, or {@code null} without a base. */
    static File activeSave(Context c, File base) {
        return base == null ? null : saveDir(base, defaultUid(c));
    }

    // launch env

    /** The launch env vars to export: the user list and the active uid. */
    static List<String> env(Context c) {
        return env(list(c), defaultUid(c));
    }

    static List<String> env(List<User> us, String cur) {
        List<String> out = new ArrayList<>();
        // Only the untouched first user exists: export nothing.
        if (us.size() == 1 && us.get(0).name.equals("Player")) return out;
        StringBuilder users = new StringBuilder("DM_USERS=");
        for (int i = 0; i < us.size(); i++) {
            // Entries read uid:encoded-name, so the name "Zoë, 1" becomes "Zo%C3%AB%2C 1". The
            // colon is not encoded, but uids from parse are 32 hex characters, so the first colon
            // ends the uid.
            users.append(i > 0 ? "," : "").append(us.get(i).uid).append(':')
                    .append(pct(us.get(i).name));
        }
        out.add(users.toString());
        out.add("DM_USER=" + cur);
        return out;
    }

    /** Percent-encode control, non-ASCII, comma and percent bytes of a string's UTF-8 form. */
    static String pct(String s) {
        StringBuilder b = new StringBuilder();
        for (byte by : s.getBytes(StandardCharsets.UTF_8)) {
            int v = by & 0xff;
            if (v < 0x20 || v >= 0x7f || v == ',' || v == '%') {
                b.append(String.format(Locale.ROOT, "%%%02X", v));
            } else {
                b.append((char) v);
            }
        }
        return b.toString();
    }

    /** Lowercase hex for a byte array. */
    private static String hex(byte[] raw) {
        StringBuilder s = new StringBuilder();
        // Each byte gives two digits, so 16 random bytes make the 32 hex characters parse
        // requires.
        for (byte b : raw) s.append(String.format(Locale.ROOT, "%02x", b & 0xff));
        return s.toString();
    }
}
