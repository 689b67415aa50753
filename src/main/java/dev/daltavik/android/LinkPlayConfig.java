/*
 * Validates and normalizes Link Play input and builds the three DM_COOP environment variables from
 * it. parseAddress feeds address(), addressError() and valid(). room() canonicalizes codes for
 * valid(), group() and both env builders. newRoom() draws codes from the same 32-symbol alphabet
 * that room() accepts. Nothing here touches storage or the UI.
 */
package dev.daltavik.android;

import java.util.Arrays;
import java.util.List;
import java.util.Random;

// Pure Link Play configuration normalizer. Defaults stay off until a valid address and room are saved.
final class LinkPlayConfig {
    static final int PORT = 47600;
    private static final String B32 = "0123456789ABCDEFGHJKMNPQRSTVWXYZ";

    private LinkPlayConfig() {}

    /**
     * Accepts only ASCII digits and returns -1 for an empty string, any non-digit or a value above
     * max. Checking max after each digit prevents overflow: "99999999999" with max 255 fails at
     * "999".
     */
    private static int decimal(String value, int max) {
        if (value.isEmpty()) return -1;
        int n = 0;
        for (int i = 0; i < value.length(); i++) {
            char ch = value.charAt(i);
            if (ch < '0' || ch > '9') return -1;
            n = n * 10 + (ch - '0');
            if (n > max) return -1;
        }
        return n;
    }

    private static final class Address {
        final String endpoint;
        /**
         * The IPv4 address is packed big-endian into the low 32 bits of a long, so range checks
         * can shift without sign problems.
         */
        final long ip;
        Address(String endpoint, long ip) {
            this.endpoint = endpoint;
            this.ip = ip;
        }
    }

    private static Address parseAddress(String raw) {
        if (raw == null) return null;
        String text = raw.trim();
        int colon = text.indexOf(':');
        String host = colon < 0 ? text : text.substring(0, colon);
        int port = colon < 0 ? PORT : decimal(text.substring(colon + 1), 65535);
        if (port <= 0) return null;
        if ("localhost".equals(host)) return new Address("localhost:" + port, 0x7F000001L);
        // The -1 limit keeps trailing empty parts, so "1.2.3.4." splits into five parts and fails
        // instead of passing as four.
        String[] parts = host.split("\\.", -1);
        if (parts.length != 4) return null;
        long ip = 0;
        StringBuilder normalized = new StringBuilder();
        for (int index = 0; index < parts.length; index++) {
            // More than three characters fails even when the value fits, so "0001" is rejected
            // while "001" reads as 1.
            if (parts[index].length() > 3) return null;
            int value = decimal(parts[index], 255);
            if (value < 0) return null;
            ip = (ip << 8) | value;
            if (index != 0) normalized.append('.');
            normalized.append(value);
        }
        return new Address(normalized + ":" + port, ip);
    }

    static String address(String raw) {
        Address parsed = parseAddress(raw);
        return parsed == null ? null : parsed.endpoint;
    }

    /**
     * Returns null when the address suits the chosen route, otherwise the message to show on the
     * field.
     */
    static String addressError(String raw, boolean internet) {
        Address parsed = parseAddress(raw);
        if (parsed == null)
            return "Enter an IPv4 address, optionally followed by :port (1-65535).";
        long ip = parsed.ip;
        if (ip == 0 || ip == 0xFFFF_FFFFL || (ip >>> 28) == 0xE || (ip >>> 24) == 0)
            return "Enter a host address, not an unspecified, broadcast or multicast address.";
        // These are the local ranges, matched by prefix: 127/8, 10/8, 172.16/12 (0xAC1),
        // 192.168/16 (0xC0A8) and 169.254/16 (0xA9FE). Without the internet route only these pass.
        boolean scoped = (ip >>> 24) == 127 || (ip >>> 24) == 10 || (ip >>> 20) == 0xAC1
                || (ip >>> 16) == 0xC0A8 || (ip >>> 16) == 0xA9FE;
        if (!internet && !scoped)
            return "Turn on Internet / Tailscale and enter the host's room code for this address.";
        return null;
    }

    static String room(String raw) {
        if (raw == null) return null;
        StringBuilder canon = new StringBuilder();
        for (int index = 0; index < raw.length(); index++) {
            char ch = raw.charAt(index);
            if (ch == '-' || ch == ' ') continue;
            if (ch >= 'a' && ch <= 'z') ch -= 32;
            if (ch == 'O') ch = '0';
            else if (ch == 'I' || ch == 'L') ch = '1';
            if (B32.indexOf(ch) < 0 || canon.length() == 16) return null;
            canon.append(ch);
        }
        return canon.length() == 16 ? canon.toString() : null;
    }

    static boolean valid(String rawAddress, boolean internet, String rawRoom) {
        // The room code matters only on the internet route. A same-network join needs just an
        // acceptable local address.
        return addressError(rawAddress, internet) == null && (!internet || room(rawRoom) != null);
    }

    static String newRoom(Random random) {
        StringBuilder room = new StringBuilder();
        // Each symbol is picked uniformly from 32, so a code has 32^16 possible values.
        for (int i = 0; i < 16; i++) room.append(B32.charAt(random.nextInt(B32.length())));
        return room.toString();
    }

    /**
     * Formats a canonical code as four dash-joined groups of four. Input that does not
     * canonicalize is returned unchanged.
     */
    static String group(String raw) {
        String canon = room(raw);
        if (canon == null) return raw;
        return canon.substring(0, 4) + "-" + canon.substring(4, 8) + "-"
                + canon.substring(8, 12) + "-" + canon.substring(12);
    }

    static List<String> hostEnv(boolean internet, String rawRoom) {
        String room = room(rawRoom);
        // An internet host without a usable code falls back to off rather than hosting without
        // one.
        if (internet && room == null)
            return Arrays.asList("DM_COOP=off", "DM_COOP_INTERNET=0", "DM_COOP_ROOM=");
        // The room variable stays blank on the same-network route.
        return Arrays.asList("DM_COOP=host:" + PORT, "DM_COOP_INTERNET=" + (internet ? 1 : 0),
                "DM_COOP_ROOM=" + (internet ? room : ""));
    }

    static List<String> env(boolean visit, String rawAddress, boolean internet, String rawRoom) {
        // Off covers both a non-visit call and any input that fails valid(). The join target is
        // the normalized endpoint, with PORT appended when none was typed.
        if (!visit || !valid(rawAddress, internet, rawRoom))
            return Arrays.asList("DM_COOP=off", "DM_COOP_INTERNET=0", "DM_COOP_ROOM=");
        String room = room(rawRoom);
        return Arrays.asList("DM_COOP=join:" + address(rawAddress),
                "DM_COOP_INTERNET=" + (internet ? 1 : 0), "DM_COOP_ROOM=" + (internet ? room : ""));
    }
}
