/*
 * Finds the newest installable update across release feeds. Each Source supplies an API url, an
 * Accept header, a release page and the hosts its downloads may come from. parse turns a feed's
 * JSON array into Release and Asset records tied to that source. pick, or pickAll after merging
 * feeds, keeps non-draft releases whose tag version beats the current one and chooses the highest
 * that has an acceptable APK, returning it with its normalized SHA-256. Helpers check urls against
 * host lists, read the update kind from release notes, add cache-busting parameters and format
 * sizes.
 */
package dev.daltavik.android;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class UpdateCheck {
  private UpdateCheck() {}

  static final String REPO = "example-dev/BananaNative";
  static final String GITHUB_HOST = "github.com";
  static final String FORGEJO_HOST = "git.eden-emu.dev";
  static final List<Source> SOURCES =
      Arrays.asList(github(REPO), forgejo(REPO));

  static Source github(String repo) {
    return new Source("GitHub",
        "https://api.github.com/repos/" + repo + "/releases?per_page=10",
        "application/vnd.github+json",
        "https://github.com/" + repo + "/releases", GITHUB_HOST, "objects.githubusercontent.com");
  }

  static Source forgejo(String repo) {
    return new Source(FORGEJO_HOST,
        "https://" + FORGEJO_HOST + "/api/v1/repos/" + repo + "/releases?limit=10",
        "application/json",
        "https://" + FORGEJO_HOST + "/" + repo + "/releases", FORGEJO_HOST);
  }
  static final String ANDROID12_MARK = "android12";
  static final String BAD_DIGEST = "";
  /**
   * When set, apk accepts only assets whose lower-cased name contains ANDROID12_MARK; when clear,
   * it accepts only names without it.
   */
  static boolean android12 = false;

  static final List<String> GITHUB_IMAGE_HOSTS =
      Arrays.asList(
          "private-user-images.githubusercontent.com",
          "user-images.githubusercontent.com",
          "raw.githubusercontent.com");
  static final class Source {
    final String name;
    final String api;
    final String accept;
    final String page;
    final List<String> assetHosts;

    Source(String name, String api, String accept, String page, String... hosts) {
      this.name = name;
      this.api = api;
      this.accept = accept;
      this.page = page;
      // The hosts are compared against lower-cased url hosts, so entries must be lower case to
      // match.
      this.assetHosts = Arrays.asList(hosts);
    }
  }

  static String busted(String url, String nonce) {
    if (url == null) return null;
    int cut = url.indexOf('#');
    String base = cut < 0 ? url : url.substring(0, cut);
    String tail = cut < 0 ? "" : url.substring(cut);
    String glue = base.indexOf('?') < 0 ? "?" : (base.endsWith("?") || base.endsWith("&") ? "" : "&");
    return base + glue + "_=" + nonce + tail;
  }

  static final class Asset {
    final String name;
    final String url;
    final long size;
    final String digest;

    Asset(String name, String url, long size, String digest) {
      this.name = name;
      this.url = url;
      this.size = size;
      this.digest = digest;
    }
  }

  static final class Release {
    final String tag;
    final boolean draft;
    final boolean prerelease;
    final String body;
    final List<Asset> assets;
    final Source source;

    Release(String tag, boolean draft, boolean prerelease, String body, List<Asset> assets) {
      this(tag, draft, prerelease, body, assets, SOURCES.get(0));
    }
    Release(
        String tag,
        boolean draft,
        boolean prerelease,
        String body,
        List<Asset> assets,
        Source source) {
      this.tag = tag;
      this.draft = draft;
      this.prerelease = prerelease;
      this.body = body;
      this.assets = assets;
      this.source = source;
    }
  }

  static List<Release> parse(String json, Source source) {
    Object root = Json.parse(json);
    // A top-level value other than an array throws; array elements that are not objects are
    // skipped.
    if (!(root instanceof List)) throw new IllegalArgumentException("not a list of releases");
    List<Release> releases = new ArrayList<>();
    for (Object e : (List<Object>) root) {
      if (!(e instanceof Map)) continue;
      Map<String, Object> o = (Map<String, Object>) e;
      List<Asset> assets = new ArrayList<>();
      Object rawAssets = o.get("assets");
      if (rawAssets instanceof List)
        for (Object a : (List<Object>) rawAssets)
          if (a instanceof Map) {
            Map<String, Object> m = (Map<String, Object>) a;
            String name = Json.str(m, "name");
            String url = Json.str(m, "browser_download_url");
            // A missing name or url becomes empty text, while a missing digest stays null, which
            // sha256 maps to null.
            assets.add(
                new Asset(
                    name == null ? "" : name,
                    url == null ? "" : url,
                    Json.num(m, "size"),
                    Json.str(m, "digest")));
          }
      String tag = Json.str(o, "tag_name");
      String body = Json.str(o, "body");
      releases.add(
          new Release(
              tag == null ? "" : tag,
              Json.bool(o, "draft"),
              Json.bool(o, "prerelease"),
              body == null ? "" : body,
              assets,
              source));
    }
    return releases;
  }

  static boolean allowedAsset(String url, Source source) {
    if (url == null || source == null) return false;
    URI u;
    try {
      u = new URI(url);
    } catch (URISyntaxException e) {
      return false;
    }
    // Only https passes, with no user info and the default port or 443; the host is lower-cased
    // before lookup.
    if (!"https".equals(u.getScheme())
        || u.getRawUserInfo() != null
        || (u.getPort() != -1 && u.getPort() != 443)) return false;
    String host = u.getHost();
    return host != null && source.assetHosts.contains(host.toLowerCase(Locale.ROOT));
  }

  static boolean allowedImage(String url, Source source) {
    if (allowedAsset(url, source)) return true;
    // Sources that list GITHUB_HOST also accept GITHUB_IMAGE_HOSTS, under the same scheme,
    // user-info and port rules.
    if (url == null || source == null || !source.assetHosts.contains(GITHUB_HOST)) return false;
    URI u;
    try {
      u = new URI(url);
    } catch (URISyntaxException e) {
      return false;
    }
    if (!"https".equals(u.getScheme())
        || u.getRawUserInfo() != null
        || (u.getPort() != -1 && u.getPort() != 443)) return false;
    String host = u.getHost();
    return host != null && GITHUB_IMAGE_HOSTS.contains(host.toLowerCase(Locale.ROOT));
  }
  /**
   * TAG must match the whole trimmed text, so "v1.2.3" gives {1, 2, 3} but "1.2.3-rc1" gives null.
   * APP also accepts a suffix that starts with a non-digit, so "1.2.3-rc1" gives {1, 2, 3}. Six
   * digits at most per part keeps parseInt in range.
   */
  private static final Pattern TAG = Pattern.compile("[vV]?(\\d{1,6})\\.(\\d{1,6})\\.(\\d{1,6})");
  private static final Pattern APP =
      Pattern.compile("[vV]?(\\d{1,6})\\.(\\d{1,6})\\.(\\d{1,6})(?:[^0-9].*)?");

  static int[] tagVersion(String tag) {
    return match(TAG, tag);
  }

  static int[] appVersion(String name) {
    return match(APP, name);
  }

  private static int[] match(Pattern p, String s) {
    if (s == null) return null;
    Matcher m = p.matcher(s.trim());
    if (!m.matches()) return null;
    return new int[] {
      Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3))
    };
  }

  static int compare(int[] a, int[] b) {
    // Compares major, minor and patch in order; both arrays need at least three entries.
    for (int i = 0; i < 3; i++) if (a[i] != b[i]) return Integer.compare(a[i], b[i]);
    return 0;
  }

  static String text(int[] v) {
    return v[0] + "." + v[1] + "." + v[2];
  }
  private static final Pattern HEX = Pattern.compile("[0-9a-fA-F]{64}");

  /**
   * Matches per line and case-insensitively: optional leading spaces or markdown marks, "update
   * type" or "update-type", a colon, then hotfix, critical or major. For example, "**Update
   * type:** Hotfix" yields "hotfix".
   */
  private static final Pattern KIND =
      Pattern.compile("(?im)^[ \\t*_>#-]*update[ -]type[ \\t]*:[ \\t*_]*(hotfix|critical|major)\\b");

  /**
   * Accepts "sha256:<hex>" in any case and spacing around the colon, returning the hex
   * lower-cased. It returns null for a missing digest or another algorithm, and BAD_DIGEST when
   * the label is sha256 but the text is not 64 hex digits.
   */
  static String sha256(String digest) {
    if (digest == null) return null;
    String d = digest.trim();
    if (d.isEmpty()) return null;
    int colon = d.indexOf(':');
    if (colon < 0 || !d.substring(0, colon).trim().equalsIgnoreCase("sha256")) return null;
    String hex = d.substring(colon + 1).trim();
    return HEX.matcher(hex).matches() ? hex.toLowerCase(Locale.ROOT) : BAD_DIGEST;
  }

  static Asset apk(Release r) {
    if (r.assets == null) return null;
    // Returns the first asset in feed order that is a .apk from an allowed host, fits the
    // android12 flag and has no malformed digest; a missing digest still passes.
    for (Asset a : r.assets)
      if (a != null
          && a.name != null
          && a.url != null
          && a.name.toLowerCase(Locale.ROOT).endsWith(".apk")
          && allowedAsset(a.url, r.source)
          && a.name.toLowerCase(Locale.ROOT).contains(ANDROID12_MARK) == android12
          && !BAD_DIGEST.equals(sha256(a.digest))) return a;
    return null;
  }

  static final class Update {
    final Release release;
    final int[] version;
    final Asset apk;
    final String sha256;

    Update(Release release, int[] version, Asset apk, String sha256) {
      this.release = release;
      this.version = version;
      this.apk = apk;
      this.sha256 = sha256;
    }

    String tag() {
      return release.tag;
    }
  }

  static Update pick(List<Release> releases, int[] current) {
    return pick(releases, current, false);
  }

  static String kind(Release release) {
    Matcher m = release == null || release.body == null ? null : KIND.matcher(release.body);
    // With no release, no body or no matching line, the release counts as "major".
    return m != null && m.find() ? m.group(1).toLowerCase(Locale.ROOT) : "major";
  }

  static Update pick(List<Release> releases, int[] current, boolean skipHotfix) {
    if (releases == null || current == null) return null;
    Update best = null;
    for (Release r : releases) {
      if (r == null || r.draft) continue;
      int[] v = tagVersion(r.tag);
      // Unparseable tags and versions not above current are skipped before any asset lookup. A tie
      // with the best so far keeps the earlier release.
      if (v == null || compare(v, current) <= 0) continue;
      if (best != null && compare(v, best.version) <= 0) continue;
      // With skipHotfix set, a hotfix is passed over, so a lower non-hotfix version above current
      // can still win.
      if (skipHotfix && kind(r).equals("hotfix")) continue;
      Asset a = apk(r);
      if (a == null) continue;
      best = new Update(r, v, a, sha256(a.digest));
    }
    return best;
  }

  static Update pickAll(List<List<Release>> allReleases, int[] current) {
    return pickAll(allReleases, current, false);
  }

  static Update pickAll(List<List<Release>> allReleases, int[] current, boolean skipHotfix) {
    if (allReleases == null) return null;
    List<Release> merged = new ArrayList<>();
    for (List<Release> releases : allReleases)
      if (releases != null) merged.addAll(releases);
    // Feeds are concatenated in the given order, so on equal versions the release from the earlier
    // feed wins.
    return pick(merged, current, skipHotfix);
  }

  static String mb(long bytes) {
    // Reports binary megabytes with one decimal, so 1572864 bytes gives "1.5 MB".
    return String.format(Locale.US, "%.1f MB", bytes / (1024.0 * 1024.0));
  }
}
