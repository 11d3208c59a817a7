// Stand-in for the game's class: named values of saved data.
package net.minecraft.nbt;

import java.util.HashMap;
import java.util.Map;

public class CompoundTag {
    private final Map<String, Object> values = new HashMap<>();

    public long m_128454_(String key) { return values.get(key) instanceof Long value ? value : 0L; }

    public boolean m_128471_(String key) { return values.get(key) instanceof Boolean value && value; }

    public CompoundTag m_128391_(CompoundTag other) { values.putAll(other.values); return this; }
}
