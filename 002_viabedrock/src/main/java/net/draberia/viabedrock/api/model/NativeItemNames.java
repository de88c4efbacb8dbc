/*
 * Works out an item's display name from its NBT data. A custom name comes from display.Name; for
 * written books the title is used when that name is empty. Otherwise the ordinary name is used,
 * optionally followed by a suffix built from group, body and colour keys. Translation and
 * formatting are passed in as functions.
 */
package net.draberia.viabedrock.api.model;

import com.viaversion.nbt.tag.ByteTag;
import com.viaversion.nbt.tag.CompoundTag;
import com.viaversion.nbt.tag.StringTag;
import com.viaversion.viaversion.util.Key;

import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Supplier;

public final class NativeItemNames {

    private NativeItemNames() {
    }

    public static String customName(final CompoundTag data, final boolean writtenBook) {
        if (data == null) {
            return null;
        }
        final CompoundTag display = data.get("display") instanceof final CompoundTag value ? value : null;
        if ((display != null && display.contains("Name")) || (writtenBook && data.contains("title"))) {
            // A written book with a title but no display compound also reaches here; string
            // returns an empty Name, so the title is used.
            final String name = string(display, "Name");
            return writtenBook && name.isEmpty() ? string(data, "title") : name;
        }
        return null;
    }

    public static String primary(final boolean registered, final CompoundTag data, final boolean writtenBook, final Supplier<String> ordinaryName, final Function<String, String> translations, final BiFunction<String, List<String>, String> formatter) {
        // Unregistered items get an empty name regardless of their data.
        if (!registered) {
            return "";
        }
        final String custom = customName(data, writtenBook);
        return custom != null ? custom : ordinary(data, ordinaryName, translations, formatter);
    }

    public static String ordinary(final CompoundTag data, final Supplier<String> ordinaryName, final Function<String, String> translations, final BiFunction<String, List<String>, String> formatter) {
        final String name = ordinaryName.get();
        // The suffix is added only when AppendCustomName is a nonzero byte tag. GroupName takes
        // precedence over BodyID, which takes precedence over CustomName.
        if (data == null || !(data.get("AppendCustomName") instanceof final ByteTag append) || append.asByte() == 0) {
            return name;
        }
        final String group = string(data, "GroupName");
        if (!group.isEmpty()) {
            return name + translations.apply(group);
        }
        final String body = string(data, "BodyID");
        if (!body.isEmpty()) {
            final String first = string(data, "ColorID");
            final String second = string(data, "Color2ID");
            // Both colours are passed only when both are non-empty. Otherwise only the first is
            // translated, even when empty, so ColorID x alone gives one argument.
            final List<String> arguments = !first.isEmpty() && !second.isEmpty()
                ? List.of(translations.apply(first), translations.apply(second))
                : List.of(translations.apply(first));
            return name + formatter.apply(body, arguments);
        }
        return name + string(data, "CustomName");
    }

    public static String bundleEmptyDescription(final String identifier, final Function<String, String> translations) {
        final String key = "item." + Key.stripMinecraftNamespace(identifier) + ".empty.description";
        final String translated = translations.apply(key);
        // A translation that comes back equal to its key is treated as missing, so the generic
        // bundle description is used instead.
        return translated.equals(key) ? translations.apply("item.bundle.empty.description") : translated;
    }

    private static String string(final CompoundTag data, final String key) {
        return data != null && data.get(key) instanceof final StringTag value ? value.getValue() : "";
    }
}
