// Stand-in for Forge's config spec: values with defaults, kept in memory and saved as
// `path = value` lines to the file the loader stand-in assigns.
package net.minecraftforge.common;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

public class ForgeConfigSpec {
    private final List<ConfigValue<?>> values;
    /** Stand-in only: set by the loader when the spec is registered. */
    public Path file;

    private ForgeConfigSpec(List<ConfigValue<?>> values) { this.values = values; }

    public void save() {
        if (file == null) return;
        StringBuilder text = new StringBuilder();
        values.forEach(value -> text.append(value.path).append(" = ").append(value.get()).append('\n'));
        try {
            Files.createDirectories(file.getParent());
            Files.writeString(file, text);
        } catch (IOException failure) {
            throw new UncheckedIOException(failure);
        }
    }

    /** Stand-in only: reads back a file that save() wrote. */
    public void load() throws IOException {
        if (file == null || !Files.exists(file)) return;
        for (String line : Files.readAllLines(file)) {
            int split = line.indexOf(" = ");
            for (ConfigValue<?> value : values) {
                if (split > 0 && value.path.equals(line.substring(0, split))) value.parse(line.substring(split + 3));
            }
        }
    }

    public static class Builder {
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private final List<String> path = new ArrayList<>();

        /**
         * Comments are dropped here; Forge's builder attaches them to the next value and writes
         * them to the file.
         */
        public Builder comment(String... comment) { return this; }

        public Builder push(String name) { path.add(name); return this; }

        public Builder pop() { path.remove(path.size() - 1); return this; }

        public BooleanValue define(String name, boolean value) { return add(new BooleanValue(key(name), value)); }

        public ConfigValue<String> define(String name, String value) { return add(new ConfigValue<>(key(name), value)); }

        /**
         * The bounds are ignored, so any value is kept, while Forge's spec checks the range and
         * corrects a value read from the file that falls outside it.
         */
        public IntValue defineInRange(String name, int value, int min, int max) { return add(new IntValue(key(name), value)); }

        public <E extends Enum<E>> EnumValue<E> defineEnum(String name, E value) { return add(new EnumValue<>(key(name), value)); }

        public ForgeConfigSpec build() { return new ForgeConfigSpec(List.copyOf(values)); }

        private String key(String name) { return path.isEmpty() ? name : String.join(".", path) + "." + name; }

        private <V extends ConfigValue<?>> V add(V value) { values.add(value); return value; }
    }

    public static class ConfigValue<T> {
        private final String path;
        private volatile T value;

        ConfigValue(String path, T value) { this.path = path; this.value = value; }

        public T get() { return value; }

        public void set(T value) { this.value = value; }

        @SuppressWarnings("unchecked")
        void parse(String text) {
            Object parsed = value instanceof Boolean ? Boolean.valueOf(text) : value instanceof Integer ? Integer.valueOf(text)
                    : value instanceof Enum<?> current ? Enum.valueOf(current.getDeclaringClass().asSubclass(Enum.class), text) : text;
            value = (T) parsed;
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(String path, boolean value) { super(path, value); }
    }

    public static class IntValue extends ConfigValue<Integer> {
        IntValue(String path, int value) { super(path, value); }
    }

    public static class EnumValue<E extends Enum<E>> extends ConfigValue<E> {
        EnumValue(String path, E value) { super(path, value); }
    }
}
