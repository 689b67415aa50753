package dev.daltavik.android;

/** The state callback, decoded.
 *
 *  Index constants for the callback's values live here in one place. */
public final class CompanionState {

    /**
     * Indices into the callback's array. FIELDS is the minimum length accepted; extra entries are
     * ignored.
     */
    public static final int STATUS      = 0;
    public static final int IN_GAME     = 1;
    public static final int MENU_OPEN   = 2;
    public static final int TABLET_OWNED = 3;
    public static final int LIFE        = 4;
    public static final int MAX_LIFE    = 5;
    public static final int PAGE        = 6;
    public static final int AGE_MS      = 7;
    public static final int FIELDS      = 8;

    /**
     * A callback status of NONE (0) is rejected in set(); NONE only comes from clear().
     */
    public static final int NONE        = 0;
    public static final int STARTING    = 1;
    public static final int UNSUPPORTED = 2;
    public static final int TITLE       = 3;
    public static final int LOADING     = 4;
    public static final int READY       = 5;

    public static final int PAGE_OCARINA = 4;

    /** A state older than this is stale. */
    public static final long MAX_AGE_MS = 2000;

    public int status = NONE;
    public boolean inGame;
    public boolean menuOpen;
    /**
     * Defaults to true, as clear() restores.
     */
    public boolean tabletOwned = true;
    /** -1 is no reading, not an empty bar. */
    public int life = -1;
    public int maxLife = -1;
    public int page = -1;

    public void clear() {
        status = NONE;
        inGame = menuOpen = false;
        tabletOwned = true;
        life = maxLife = page = -1;
    }

    /** Decode one callback's worth. False when it is unusable; the state is
     *  left cleared. */
    public boolean set(long[] values) {
        // Cleared first, so every false return leaves the cleared state.
        clear();
        if (values == null || values.length < FIELDS) return false;
        long age = values[AGE_MS];
        // Accepted ages run from 0 to 2000 ms inclusive.
        if (age < 0 || age > MAX_AGE_MS) return false;
        // An out-of-range status makes the whole reading unusable.
        if (values[STATUS] <= 0 || values[STATUS] > READY)
            return false;
        status = (int) values[STATUS];
        // The game fields only count while a game is ready.
        inGame = status == READY && values[IN_GAME] == 1;
        menuOpen = inGame && values[MENU_OPEN] == 1;
        // Forced true outside a game; in a game any nonzero value counts as owned.
        tabletOwned = !inGame || values[TABLET_OWNED] != 0;
        if (inGame) {
            // Narrowed to int without range checks.
            life = (int) values[LIFE];
            maxLife = (int) values[MAX_LIFE];
        }
        // The page is taken even when no game is ready.
        page = (int) values[PAGE];
        return true;
    }

    /** All decoded fields packed into one value, for change detection. */
    public long key() {
        // Layout: status in bits 0-2 (READY, 5, fits), flags in bits 3-5, life in bits 8-23,
        // maxLife in 24-39, page in 40-47. -1 packs as all ones in its field. READY in game with
        // the tablet owned, life 3 and maxLife 20 gives 5|8|32|(3<<8)|(20<<24). Changes above a
        // field's mask go unseen.
        return status
                | (inGame ? 1L << 3 : 0)
                | (menuOpen ? 1L << 4 : 0)
                | (tabletOwned ? 1L << 5 : 0)
                | (long) (life & 0xffff) << 8
                | (long) (maxLife & 0xffff) << 24
                | (long) (page & 0xff) << 40;
    }
}
