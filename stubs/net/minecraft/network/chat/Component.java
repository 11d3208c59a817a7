// Stand-in for the game's interface: translatable text, resolved against the mod's en_us.json.
package net.minecraft.network.chat;

public interface Component {
    /** The text as a player would read it. */
    String m_6111_();

    static MutableComponent m_237115_(String key) { return new MutableComponent(key, new Object[0]); }

    static MutableComponent m_237110_(String key, Object... arguments) { return new MutableComponent(key, arguments); }
}
