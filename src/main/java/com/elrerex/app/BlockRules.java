/*
 * Holds the fixed filtering data for six shield categories: a display label, a set of domains and
 * a set of keywords for each category id. Static initializers build the three maps once, in
 * declaration order. The public getters look them up by id and fall back to a default label or an
 * empty set for unknown ids. The class only stores these lists and does not match hosts against
 * them.
 */
package com.elrerex.app;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class BlockRules {
    /**
     * These six ids are the keys of all three maps below. A new category needs an entry in
     * buildLabels, buildDomains and buildKeywords, or its getters return the defaults.
     */
    public static final String[] CATEGORY_IDS = {
        "gambling",
        "gaming",
        "liquor",
        "violence",
        "adult",
        "social"
    };

    /**
     * Built during class initialization. No build method reads another map, so the order of these
     * three fields does not matter.
     */
    private static final Map<String, String> LABELS = buildLabels();
    private static final Map<String, Set<String>> DOMAINS = buildDomains();
    private static final Map<String, Set<String>> KEYWORDS = buildKeywords();

    private BlockRules() {
    }

    /**
     * Null or unknown ids get the default: getLabel("adult") returns "Adult Content", while
     * getLabel("news") returns "Shield".
     */
    public static String getLabel(final String categoryId) {
        return LABELS.getOrDefault(categoryId, "Shield");
    }

    /**
     * Returns the set held in the map rather than a copy, so a caller that changes it changes
     * every later lookup for that id. Unknown ids get an immutable empty set.
     */
    public static Set<String> getDomains(final String categoryId) {
        return DOMAINS.getOrDefault(categoryId, Collections.emptySet());
    }

    /**
     * Same lookup as getDomains but over the keyword map, with the same shared-set and empty-set
     * behavior.
     */
    public static Set<String> getKeywords(final String categoryId) {
        return KEYWORDS.getOrDefault(categoryId, Collections.emptySet());
    }

    private static Map<String, String> buildLabels() {
        final Map<String, String> labels = new HashMap<>();
        labels.put("gambling", "Gambling");
        labels.put("gaming", "Gaming");
        labels.put("liquor", "Liquor");
        labels.put("violence", "Violence");
        labels.put("adult", "Adult Content");
        labels.put("social", "Social Media");
        return labels;
    }

    /**
     * Entries are lowercase host names with no scheme. Both "steampowered.com" and
     * "store.steampowered.com" are listed, because this class never relates a subdomain to its
     * parent.
     */
    private static Map<String, Set<String>> buildDomains() {
        final Map<String, Set<String>> domains = new HashMap<>();
        domains.put("gambling", set(
            "bet365.com",
            "betmgm.com",
            "bovada.lv",
            "caesars.com",
            "draftkings.com",
            "fanduel.com",
            "pokerstars.com"
        ));
        domains.put("gaming", set(
            "discord.com",
            "epicgames.com",
            "riotgames.com",
            "roblox.com",
            "steampowered.com",
            "store.steampowered.com",
            "twitch.tv"
        ));
        domains.put("liquor", set(
            "drizly.com",
            "reservebar.com",
            "totalwine.com"
        ));
        domains.put("violence", set(
            "livegore.com",
            "worldstarhiphop.com"
        ));
        domains.put("adult", set(
            "chaturbate.com",
            "onlyfans.com",
            "pornhub.com",
            "redgifs.com",
            "rule34.xxx",
            "xhamster.com",
            "xnxx.com",
            "xvideos.com",
            "youporn.com"
        ));
        domains.put("social", set(
            "facebook.com",
            "instagram.com",
            "reddit.com",
            "snapchat.com",
            "tiktok.com",
            "twitter.com",
            "x.com",
            "youtube.com"
        ));
        return domains;
    }

    /**
     * Keywords are lowercase single words, and several repeat names from buildDomains, such as
     * "draftkings" and "fanduel".
     */
    private static Map<String, Set<String>> buildKeywords() {
        final Map<String, Set<String>> keywords = new HashMap<>();
        keywords.put("gambling", set(
            "casino",
            "bet",
            "betting",
            "sportsbook",
            "slot",
            "poker",
            "roulette",
            "gambling",
            "draftkings",
            "fanduel",
            "betmgm"
        ));
        keywords.put("gaming", set(
            "steam",
            "epicgames",
            "riotgames",
            "gaming",
            "game",
            "games",
            "discord",
            "twitch"
        ));
        keywords.put("liquor", set(
            "alcohol",
            "beer",
            "wine",
            "liquor",
            "whiskey",
            "vodka",
            "drizly",
            "drink"
        ));
        keywords.put("violence", set(
            "gore",
            "violent",
            "violence",
            "fight",
            "blood",
            "graphic"
        ));
        keywords.put("adult", set(
            "adult",
            "xxx",
            "porn",
            "explicit",
            "nsfw",
            "sex",
            "cam"
        ));
        keywords.put("social", set(
            "instagram",
            "tiktok",
            "facebook",
            "twitter",
            "snapchat",
            "reddit",
            "youtube",
            "reels",
            "shorts"
        ));
        return keywords;
    }

    /**
     * Returns a mutable HashSet, so duplicate arguments collapse into one entry and iteration
     * order is not the listed order.
     */
    private static Set<String> set(final String... values) {
        return new HashSet<>(Arrays.asList(values));
    }
}
