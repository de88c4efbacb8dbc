/*
 * Turns the server's JSON description of particle Molang variables into an immutable tree. parse
 * handles empty input and wraps parse failures, members walks each array and recurses into nested
 * member arrays, and each entry becomes a Member holding either a Scalar float or a nested Members
 * list.
 */
package net.draberia.viabedrock.api.model;

import com.viaversion.viaversion.libs.gson.JsonArray;
import com.viaversion.viaversion.libs.gson.JsonElement;
import com.viaversion.viaversion.libs.gson.JsonObject;
import com.viaversion.viaversion.libs.gson.JsonParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Molang variables handed to a particle effect: named floats and structs of named members.
 */
public record MolangVariables(List<Member> members) {

    public static final MolangVariables EMPTY = new MolangVariables(List.of());

    public MolangVariables {
        // List.copyOf makes the list unmodifiable and throws on null elements, so later changes to
        // the caller's list are not seen here.
        members = List.copyOf(members);
    }

    /**
     * Reads the server's JSON form, a list of {"name": n, "value": {"type": t, "value": v}} where
     * t is "float" with a number or "member_array" with another such list. A leading '.' of a
     * member name is dropped, so ".x" is the member "x". Null or blank text gives no variables.
     */
    public static MolangVariables parse(final String json) throws IOException {
        if (json == null || json.isBlank()) return EMPTY;
        try {
            return new MolangVariables(members(JsonParser.parseString(json).getAsJsonArray()));
        } catch (final RuntimeException invalid) {
            throw new IOException("Invalid molang variables", invalid);
        }
    }

    private static List<Member> members(final JsonArray array) throws IOException {
        final List<Member> members = new ArrayList<>();
        for (final JsonElement element : array) {
            final JsonObject entry = element.getAsJsonObject();
            final String name = entry.get("name").getAsString();
            final JsonObject value = entry.getAsJsonObject("value");
            final String type = value.get("type").getAsString();
            final Value parsed = switch (type) {
                case "float" -> new Scalar(value.get("value").getAsFloat());
                case "member_array" -> new Members(members(value.getAsJsonArray("value")));
                default -> throw new IOException("Unknown molang variable type: " + type);
            };
            // Only one dot is dropped, so "..x" becomes ".x".
            members.add(new Member(name.startsWith(".") ? name.substring(1) : name, parsed));
        }
        return members;
    }

    public sealed interface Value permits Scalar, Members {
    }

    public record Member(String name, Value value) {
    }

    public record Scalar(float value) implements Value {
    }

    public record Members(List<Member> members) implements Value {
        public Members {
            members = List.copyOf(members);
        }
    }
}
