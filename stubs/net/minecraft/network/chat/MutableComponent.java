// Stand-in for the game's class: a translatable text; its formatting is kept but not drawn.
package net.minecraft.network.chat;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.ChatFormatting;

public class MutableComponent implements Component {
    private static final Pattern ARGUMENT = Pattern.compile("%(?:(\\d+)\\$)?([s%])");
    private static Map<String, String> language;
    private final String key;
    private final Object[] arguments;
    private ChatFormatting style;

    MutableComponent(String key, Object[] arguments) { this.key = key; this.arguments = arguments; }

    /**
     * Each call replaces the stored formatting, where the game's text merges formattings into its
     * style.
     */
    public MutableComponent m_130940_(ChatFormatting formatting) { style = formatting; return this; }

    /** Stand-in only: the formatting set on this text. */
    public ChatFormatting style() { return style; }

    // Like the game, a missing key shows the key itself and only %s and %n$s take arguments.
    @Override public String m_6111_() {
        Matcher matcher = ARGUMENT.matcher(language().getOrDefault(key, key));
        StringBuilder text = new StringBuilder();
        int next = 0;
        while (matcher.find()) {
            String value = "%";
            if (matcher.group(2).equals("s")) {
                int index = matcher.group(1) == null ? next++ : Integer.parseInt(matcher.group(1)) - 1;
                Object argument = index < arguments.length ? arguments[index] : "";
                value = argument instanceof Component component ? component.m_6111_() : String.valueOf(argument);
            }
            matcher.appendReplacement(text, Matcher.quoteReplacement(value));
        }
        return matcher.appendTail(text).toString();
    }

    @Override public String toString() { return m_6111_(); }

    /**
     * Only the mod's en_us.json is read, whatever language the player set; the game resolves keys
     * through its loaded language.
     */
    private static synchronized Map<String, String> language() {
        if (language == null) {
            var stream = MutableComponent.class.getResourceAsStream("/assets/spore_ai/lang/en_us.json");
            if (stream == null) return Map.of();
            try (Reader reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
                JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                language = new java.util.HashMap<>();
                json.entrySet().forEach(entry -> language.put(entry.getKey(), entry.getValue().getAsString()));
            } catch (Exception failure) {
                throw new IllegalStateException("unreadable language file", failure);
            }
        }
        return language;
    }
}
