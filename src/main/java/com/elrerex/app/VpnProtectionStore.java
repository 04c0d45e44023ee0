/*
 * Keeps the blocker's configuration and last-seen runtime state in one private SharedPreferences
 * file and decides whether a queried domain should be blocked. The protection map and site list
 * are stored as JSON strings, and sites are reduced to bare, lowercase, deduplicated hostnames on
 * both write and read. findBlockMatch combines the stored sites and enabled categories with
 * BlockRules, while the record and set methods hold the values that getStatus reports. Writes use
 * apply(), so later reads in the same process see them at once while the disk write happens in the
 * background.
 */
package com.elrerex.app;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.Nullable;

import java.time.Instant;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class VpnProtectionStore {
  private static final String PREFS_NAME = "elrerex_vpn_protection";
  private static final String KEY_PROTECTION = "protection";
  private static final String KEY_SITES = "sites";
  private static final String KEY_RUNNING = "running";
  private static final String KEY_LAST_BLOCKED_DOMAIN = "last_blocked_domain";
  private static final String KEY_LAST_BLOCKED_AT = "last_blocked_at";
  private static final String KEY_LAST_QUERY_DOMAIN = "last_query_domain";
  private static final String KEY_LAST_QUERY_AT = "last_query_at";
  private static final String KEY_LAST_ERROR = "last_error";
  private static final String KEY_LAST_STATE = "last_state";

  // Domains that are never blocked, even when a rule matches them.
  private static final Set<String> SAFE_DOMAINS = new HashSet<>(Arrays.asList(
      "shieldapp.example",
      "api.shieldapp.example",
      "accounts.google.com",
      "googleapis.com",
      "gstatic.com",
      "googleusercontent.com"
  ));

  private VpnProtectionStore() {
  }

  private static SharedPreferences prefs(Context context) {
    return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
  }

  public static void saveConfig(Context context, @Nullable JSONObject protection, JSONArray sites) {
    prefs(context).edit()
        .putString(KEY_PROTECTION, protection == null ? "{}" : protection.toString())
        .putString(KEY_SITES, normalizeSites(sites).toString())
        .apply();
  }

  public static JSONObject getProtection(Context context) {
    return parseObject(prefs(context).getString(KEY_PROTECTION, "{}"));
  }

  public static JSONArray getSites(Context context) {
    // Normalizing again on read keeps the result in bare-host form, and malformed stored JSON
    // reads as an empty list.
    return normalizeSites(parseArray(prefs(context).getString(KEY_SITES, "[]")));
  }

  public static void setRunning(Context context, boolean running) {
    prefs(context).edit().putBoolean(KEY_RUNNING, running).apply();
  }

  public static void setLastError(Context context, @Nullable String message) {
    // Null is stored as an empty string, which matches the default getStatus uses, so a cleared
    // value and a never-set value look the same.
    prefs(context).edit().putString(KEY_LAST_ERROR, message == null ? "" : message).apply();
  }

  public static void setLastState(Context context, @Nullable String message) {
    prefs(context).edit().putString(KEY_LAST_STATE, message == null ? "" : message).apply();
  }

  public static boolean isRunning(Context context) {
    return prefs(context).getBoolean(KEY_RUNNING, false);
  }

  public static void recordBlockedDomain(Context context, String domain) {
    prefs(context).edit()
        .putString(KEY_LAST_BLOCKED_DOMAIN, domain)
        .putString(KEY_LAST_BLOCKED_AT, Instant.now().toString())
        .apply();
  }

  public static void recordQueryDomain(Context context, String domain) {
    prefs(context).edit()
        .putString(KEY_LAST_QUERY_DOMAIN, domain)
        .putString(KEY_LAST_QUERY_AT, Instant.now().toString())
        .apply();
  }

  /**
   * "available" is always true. enabledCount counts every true-valued key in the protection map,
   * not only known category ids, and siteCount is taken after normalization. If a put throws, the
   * partly filled object is returned.
   */
  public static JSONObject getStatus(Context context) {
    JSONObject status = new JSONObject();
    try {
      status.put("available", true);
      status.put("running", isRunning(context));
      status.put("enabledCount", countEnabledProtections(getProtection(context)));
      status.put("siteCount", getSites(context).length());
      status.put("lastBlockedDomain", prefs(context).getString(KEY_LAST_BLOCKED_DOMAIN, ""));
      status.put("lastBlockedAt", prefs(context).getString(KEY_LAST_BLOCKED_AT, ""));
      status.put("lastQueryDomain", prefs(context).getString(KEY_LAST_QUERY_DOMAIN, ""));
      status.put("lastQueryAt", prefs(context).getString(KEY_LAST_QUERY_AT, ""));
      status.put("lastError", prefs(context).getString(KEY_LAST_ERROR, ""));
      status.put("lastState", prefs(context).getString(KEY_LAST_STATE, ""));
      return status;
    } catch (JSONException ignored) {
      return status;
    }
  }

  /**
   * category is "Custom" for user sites or the category label from BlockRules. reason is the
   * matched site, domain or keyword.
   */
  public static final class BlockMatch {
    public final String category;
    public final String reason;

    public BlockMatch(String category, String reason) {
      this.category = category;
      this.reason = reason;
    }
  }

  @Nullable
  public static BlockMatch findBlockMatch(Context context, @Nullable String domain) {
    String normalizedDomain = normalizeSite(domain);
    if (normalizedDomain.isEmpty() || isSafeDomain(normalizedDomain)) {
      return null;
    }

    JSONArray customSites = getSites(context);
    for (int index = 0; index < customSites.length(); index += 1) {
      String site = customSites.optString(index, "");
      if (matchesDomain(normalizedDomain, site)) {
        return new BlockMatch("Custom", site);
      }
    }

    JSONObject protection = getProtection(context);
    for (String categoryId : BlockRules.CATEGORY_IDS) {
      if (!protection.optBoolean(categoryId, false)) {
        continue;
      }

      for (String candidate : BlockRules.getDomains(categoryId)) {
        if (matchesDomain(normalizedDomain, candidate)) {
          return new BlockMatch(BlockRules.getLabel(categoryId), candidate);
        }
      }

      for (String keyword : BlockRules.getKeywords(categoryId)) {
        // Keywords match as plain substrings of the whole normalized domain, with no label
        // boundary and no normalization of the keyword itself.
        if (normalizedDomain.contains(keyword)) {
          return new BlockMatch(BlockRules.getLabel(categoryId), keyword);
        }
      }
    }

    return null;
  }

  public static String normalizeSite(@Nullable String site) {
    String value = (site == null ? "" : site).trim().toLowerCase(Locale.US);
    if (value.isEmpty()) {
      return "";
    }
    value = value.replaceFirst("^https?://", "");
    value = value.replaceFirst("^www\\.", "");
    int slashIndex = value.indexOf('/');
    if (slashIndex >= 0) {
      value = value.substring(0, slashIndex);
    }
    int portIndex = value.indexOf(':');
    if (portIndex >= 0) {
      value = value.substring(0, portIndex);
    }
    return value.trim();
  }

  private static boolean matchesDomain(String domain, @Nullable String rawSite) {
    String site = normalizeSite(rawSite);
    // The dot prefix keeps label boundaries: "a.example.com" matches "example.com", but
    // "badexample.com" does not.
    return domain.equals(site) || domain.endsWith("." + site);
  }

  private static boolean isSafeDomain(String domain) {
    // Because matching is by suffix, every subdomain of a listed entry is exempt as well.
    for (String safeDomain : SAFE_DOMAINS) {
      if (matchesDomain(domain, safeDomain)) {
        return true;
      }
    }
    return false;
  }

  private static JSONObject parseObject(@Nullable String value) {
    try {
      // Null or malformed JSON falls back to an empty object, so callers never see a parse error.
      return new JSONObject(value == null ? "{}" : value);
    } catch (JSONException ignored) {
      return new JSONObject();
    }
  }

  private static JSONArray parseArray(@Nullable String value) {
    try {
      return new JSONArray(value == null ? "[]" : value);
    } catch (JSONException ignored) {
      return new JSONArray();
    }
  }

  /**
   * Blank entries are dropped and the first occurrence of each host keeps its position. The
   * duplicate check is a linear scan, so cost grows quadratically with list size.
   */
  private static JSONArray normalizeSites(JSONArray source) {
    JSONArray cleaned = new JSONArray();

    for (int index = 0; index < source.length(); index += 1) {
      String site = normalizeSite(source.optString(index, ""));
      if (site.isEmpty()) {
        continue;
      }

      boolean exists = false;
      for (int existingIndex = 0; existingIndex < cleaned.length(); existingIndex += 1) {
        if (site.equals(cleaned.optString(existingIndex))) {
          exists = true;
          break;
        }
      }

      if (!exists) {
        cleaned.put(site);
      }
    }
    return cleaned;
  }

  private static int countEnabledProtections(JSONObject protection) {
    // names() returns null for an empty object, which counts as zero.
    JSONArray keys = protection.names();
    if (keys == null) {
      return 0;
    }

    int total = 0;
    for (int index = 0; index < keys.length(); index += 1) {
      if (protection.optBoolean(keys.optString(index, ""), false)) {
        total += 1;
      }
    }
    return total;
  }
}
