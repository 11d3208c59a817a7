package com.sx.sporeaimod.ai;

import java.util.Locale;

/** The language replies are written in: "auto" (the player's) or a language code such as "en". */
public final class ReplyLanguagePolicy {
    /** null, blank and "auto" give "auto"; "en_us" and "EN" give "en". */
    public static String normalize(String language) {
        String value = language == null ? "" : language.trim().toLowerCase(Locale.ROOT);
        if (value.isEmpty() || value.equals("auto")) {
            return "auto";
        }
        return value.split("[_-]", 2)[0];
    }

    public static String systemGuidance(String language) {
        String code = normalize(language);
        return code.equals("auto") ? "Reply in the language the player writes in."
                : "Reply in the language with code \"" + code + "\".";
    }

    private ReplyLanguagePolicy() {}
}
