/*
 * Stores per-game Link Play choices in shared preferences and turns them into co-op environment
 * variables, a status label and the editing dialogs. Every preference key is built by key() from
 * an lp_ suffix and the title id, so each game keeps its own mode, address, route flag and room
 * codes. dialog() is the entry point. Choosing Off saves directly, while the other two choices
 * open host() or visit(), which validate through LinkPlayConfig and commit before calling
 * onChange. env() and label() read the same keys back, and mode() maps any unrecognized value to
 * off.
 */
package dev.daltavik.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.InputType;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.List;

// Link Play settings for one game: the host/join choice, the host address and a secret room code
// shared by both sides. env(...) turns them into environment variables for the game.
final class LinkPlay {
    private LinkPlay() {}

    // Does this game have Link Play settings to show?
    static boolean has(String titleId) {
        // A null profile counts as no Link Play, so only a profile with linkPlay set returns true.
        Profile p = Profile.of(titleId);
        return p != null && p.linkPlay;
    }

    private static SharedPreferences prefs(Context c) { return Prefs.of(c); }
    /**
     * Every setting of a game goes through this, so suffix "mode" is passed to Prefs.gameKey as
     * "lp_mode" together with the title id.
     */
    private static String key(String suffix, String titleId) { return Prefs.gameKey("lp_" + suffix, titleId); }
    private static String get(Context c, String suffix, String titleId) {
        // A missing key reads as an empty string, never null, which callers rely on for isEmpty
        // checks and for building the code_ key.
        return prefs(c).getString(key(suffix, titleId), "");
    }

    static String mode(Context c, String titleId) {
        String v = get(c, "mode", titleId);
        // Any value other than the two known ones, including a missing key, reads as "off", so
        // callers only compare against "visit" and "host".
        return "visit".equals(v) || "host".equals(v) ? v : "off";
    }

    private static boolean hostInternet(Context c, String titleId) {
        return prefs(c).getBoolean(key("hinternet", titleId), false);
    }

    private static String hostRoom(Context c, String titleId) {
        return get(c, "hroom", titleId);
    }

    // Addresses this device's hosted world can be joined at from other devices on the same Wi-Fi.
    static String localAddresses() {
        // Collects one IPv4 endpoint per line with PORT appended, from interfaces that are up and
        // not loopback. IPv6 addresses are skipped.
        StringBuilder sb = new StringBuilder();
        try {
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!nif.isUp() || nif.isLoopback()) continue;
                for (InetAddress a : Collections.list(nif.getInetAddresses())) {
                    if (a instanceof java.net.Inet4Address && !a.isLoopbackAddress()) {
                        if (sb.length() > 0) sb.append('\n');
                        sb.append(a.getHostAddress()).append(':').append(LinkPlayConfig.PORT);
                    }
                }
            }
        } catch (SocketException ignored) { /* leave empty */ }
        return sb.toString();
    }

    // Room code to join. It is saved for the next time even if the status is cleared. Older friend aliases are still used if present.
    private static String room(Context c, String titleId) {
        // This uses contains() rather than an empty check: once visit() has saved a room, even an
        // empty one, the older code_ lookup is no longer consulted.
        if (prefs(c).contains(key("room", titleId))) return get(c, "room", titleId);
        // This is the fallback for settings saved before the room key existed. The stored friend
        // value picks a code_ key, and with no friend saved it reads code_ followed by an empty
        // name.
        return get(c, "code_" + get(c, "friend", titleId), titleId);
    }

    // The same-network / Tailscale route. Older room-code-only configs keep joining online.
    private static boolean internet(Context c, String titleId) {
        // When the route flag was never saved, a non-empty room code implies the internet route.
        // Once visit() saves the flag, the stored value wins.
        return prefs(c).getBoolean(key("internet", titleId), !room(c, titleId).isEmpty());
    }

    // Co-op environment variables if this game supports Link Play, otherwise empty.
    static List<String> env(Context c, String titleId) {
        // Games without Link Play get no variables at all, rather than the off triple that
        // LinkPlayConfig returns.
        if (!has(titleId)) return Collections.emptyList();
        if ("host".equals(mode(c, titleId))) {
            return LinkPlayConfig.hostEnv(hostInternet(c, titleId), hostRoom(c, titleId));
        }
        // Both visit and off reach this call. With mode off the visit flag is false, so
        // LinkPlayConfig.env returns the off triple whatever address or room is stored.
        return LinkPlayConfig.env("visit".equals(mode(c, titleId)), get(c, "addr", titleId),
                internet(c, titleId), room(c, titleId));
    }

    // Short label for the game. Reflects the route and setup readiness without showing a secret.
    static String label(Context c, String titleId) {
        if ("host".equals(mode(c, titleId))) {
            return Tx.s(hostInternet(c, titleId)
                    ? R.string.game_host_world_internet
                    : R.string.game_host_world_same_wi);
        }
        if (!"visit".equals(mode(c, titleId))) return "Off";
        String address = get(c, "addr", titleId);
        boolean internet = internet(c, titleId);
        String room = room(c, titleId);
        // This is the same check env() uses, so "needs setup" shows exactly when env() would emit
        // the off triple for a visitor.
        if (!LinkPlayConfig.valid(address, internet, room))
            return Tx.s(R.string.game_join_pc_host_needs_setup);
        if (internet) return Tx.s(R.string.game_join_pc_host_internet_tailscale);
        return Tx.s(R.string.game_join_pc_host_same_wi);
    }

    // Picker dialog for mode, and address/room code for visitor.
    // onChange is called after a successful save.
    static void dialog(MainActivity act, Game g, Runnable onChange) {
        final String titleId = g.titleId;
        CharSequence[] choices = {Tx.s(R.string.game_off),
                Tx.s(R.string.game_join_pc_host),
                Tx.s(R.string.game_host_a_world)};
        // Maps the stored mode to a list row: 1 for visit, 2 for host, 0 otherwise. The row order
        // must match the choices array.
        int sel = "visit".equals(mode(act, titleId)) ? 1
                : "host".equals(mode(act, titleId)) ? 2 : 0;
        new PadFocus.Builder(act)
            .setTitle(Tx.s(R.string.game_link_play))
            .setSingleChoiceItems(choices, sel, (d, which) -> {
                // The picker closes before any follow-up dialog opens.
                d.dismiss();
                if (which == 0) {
                    // Switching off rewrites only the mode key; address, room and host settings
                    // stay stored, so picking a mode again prefills them. commit() is synchronous
                    // and reports failure, which shows a toast instead of calling onChange.
                    // visit() and host() call onChange themselves after their own save.
                    if (prefs(act).edit().putString(key("mode", titleId), "off").commit()) onChange.run();
                    else Toast.makeText(act, Tx.s(R.string.game_could_not_save_link_play), Toast.LENGTH_LONG).show();
                } else if (which == 1) visit(act, g, onChange);
                else host(act, g, onChange);
            })
            .setNegativeButton(Tx.s(R.string.common_cancel), null)
            .show();
    }

    // Host a world. The room code is generated once with SecureRandom and stays until player resets it.
    private static void host(MainActivity act, Game g, Runnable onChange) {
        final String titleId = g.titleId;
        LinearLayout col = new LinearLayout(act);
        col.setOrientation(LinearLayout.VERTICAL);
        col.addView(Ui.small(act,
                Tx.s(R.string.game_host_world_intro)));
        // An empty result, meaning no usable IPv4 interface, shows the no-address message instead
        // of a list.
        String addrs = localAddresses();
        TextView shown = Ui.body(act, addrs.isEmpty()
                ? Tx.s(R.string.game_host_world_no_address)
                : Tx.s(R.string.game_host_world_address, addrs));
        // Selectable, so player can copy the address to another device.
        shown.setTextIsSelectable(true);
        Ui.add(col, shown, 8);

        CheckBox internet = new CheckBox(act);
        internet.setText(Tx.s(R.string.game_internet_tailscale));
        internet.setChecked(hostInternet(act, titleId));
        Ui.add(col, internet, 8);

        // A one-element array lets the regenerate button's lambda replace the code. A stored code
        // that still canonicalizes is reused, otherwise a fresh one is drawn, but nothing is
        // written until Save.
        final String[] room = {LinkPlayConfig.room(hostRoom(act, titleId)) != null
                ? LinkPlayConfig.room(hostRoom(act, titleId))
                : LinkPlayConfig.newRoom(new java.security.SecureRandom())};
        TextView roomText = Ui.body(act, Tx.s(R.string.game_host_world_code, LinkPlayConfig.group(room[0])));
        roomText.setTypeface(android.graphics.Typeface.MONOSPACE);
        roomText.setTextIsSelectable(true);   // so the code can be copied out of the app
        Ui.add(col, roomText, 8);
        // Each press replaces only the pending code. The previously saved code stays in effect for
        // env() until Save commits the new one.
        Button regen = Ui.button(act, Tx.s(R.string.game_host_world_new_code), Ui.Kind.SOFT, v -> {
            room[0] = LinkPlayConfig.newRoom(new java.security.SecureRandom());
            roomText.setText(Tx.s(R.string.game_host_world_code, LinkPlayConfig.group(room[0])));
        });
        Ui.add(col, regen, 8);
        // The code and its button only matter on the internet route, so they follow the checkbox.
        // The direct call below sets their initial state before the sheet shows.
        Runnable syncInternet = () -> {
            roomText.setEnabled(internet.isChecked());
            regen.setEnabled(internet.isChecked());
        };
        internet.setOnCheckedChangeListener((b, checked) -> syncInternet.run());
        syncInternet.run();

        col.addView(Ui.small(act, Tx.s(R.string.game_host_world_note)));

        // The positive button gets a null listener here and its real handler in onShow, because a
        // builder listener would dismiss the sheet even when the commit fails.
        android.app.AlertDialog dlg = Ui.sheet(act, Tx.s(R.string.game_host_a_world), col)
                .setPositiveButton(Tx.s(R.string.game_save), null)
                .setNegativeButton(Tx.s(R.string.common_cancel), null)
                .create();
        dlg.setOnShowListener(d -> dlg.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            // Mode is set to host in the same edit as the code and route flag. The code is saved
            // even with the internet route off, so turning the route on later reuses it.
            if (prefs(act).edit()
                    .putBoolean(key("hinternet", titleId), internet.isChecked())
                    .putString(key("hroom", titleId), room[0])
                    .putString(key("mode", titleId), "host").commit()) {
                dlg.dismiss();
                onChange.run();
            } else Toast.makeText(act, Tx.s(R.string.game_could_not_save_link_play), Toast.LENGTH_LONG).show();
        }));
        dlg.show();
    }

    /**
     * Edits the visitor's host address, route flag and room code. It validates on Save and stores
     * normalized values that env() and label() read back.
     */
    private static void visit(MainActivity act, Game g, Runnable onChange) {
        final String titleId = g.titleId;
        LinearLayout col = new LinearLayout(act);
        col.setOrientation(LinearLayout.VERTICAL);
        col.addView(Ui.small(act, Tx.s(R.string.game_join_a_world_hosted_in)));

        EditText addr = new EditText(act);
        addr.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        addr.setSingleLine(true);
        addr.setHint(Tx.s(R.string.game_host_ipv4_address_optional_port));
        // The field is prefilled with the stored endpoint, which is already normalized with its
        // port appended.
        addr.setText(get(act, "addr", titleId));
        Ui.add(col, addr, 8);

        // Visitor selects this explicitly. The toggle is the only controller that enables the room code.
        CheckBox internet = new CheckBox(act);
        internet.setText(Tx.s(R.string.game_internet_tailscale));
        // Reads through internet(), so a config that only ever stored a room code opens with the
        // route checked.
        internet.setChecked(internet(act, titleId));
        Ui.add(col, internet, 8);
        col.addView(Ui.small(act, Tx.s(R.string.game_use_the_same_internet_setting)));

        EditText room = new EditText(act);
        room.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        room.setSingleLine(true);
        room.setTypeface(android.graphics.Typeface.MONOSPACE);
        room.setHint(Tx.s(R.string.game_host_room_code_xxxx_xxxx));
        room.setText(room(act, titleId));
        room.setEnabled(internet.isChecked());
        // Errors from a previous Save depend on the route, so both are cleared whenever it
        // changes.
        internet.setOnCheckedChangeListener((b, checked) -> {
            room.setEnabled(checked);
            room.setError(null);
            addr.setError(null);
        });
        Ui.add(col, room, 8);

        col.addView(Ui.small(act,
                Tx.s(R.string.game_saved_for_next_time_including)));

        android.app.AlertDialog dlg = Ui.sheet(act, Tx.s(R.string.game_join_pc_host), col)
                .setPositiveButton(Tx.s(R.string.game_save), null)
                .setNegativeButton(Tx.s(R.string.common_cancel), null)
                .create();
        // The address is checked first, then the room code only when the internet route is on. The
        // first failure marks its field and returns with the sheet still open.
        dlg.setOnShowListener(d -> dlg.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            String typed = addr.getText().toString();
            String code = room.getText().toString();
            boolean net = internet.isChecked();
            // The route is passed in because an address outside the local ranges is accepted only
            // with the internet route on.
            String error = LinkPlayConfig.addressError(typed, net);
            if (error != null) { addr.setError(error); addr.requestFocus(); return; }
            String canon = LinkPlayConfig.room(code);
            if (net && canon == null) {
                room.setError("Enter the host's 16-letter/digit room code.");
                room.requestFocus();
                return;
            }
            // address(typed) is non-null here because addressError already parsed it. The room is
            // stored canonical when valid, else as trimmed text, so a partial code typed with the
            // route off is kept for next time. Writing the room key also stops room() from falling
            // back to the friend code.
            if (prefs(act).edit()
                    .putString(key("addr", titleId), LinkPlayConfig.address(typed))
                    .putString(key("room", titleId), canon != null ? canon : code.trim())
                    .putBoolean(key("internet", titleId), net)
                    .putString(key("mode", titleId), "visit").commit()) {
                dlg.dismiss();
                onChange.run();
            } else Toast.makeText(act, Tx.s(R.string.game_could_not_save_link_play), Toast.LENGTH_LONG).show();
        }));
        dlg.show();
    }
}
