/*
 * Stores the game rules the server sends and translates between Bedrock and Java rule names
 * through the JAVA_NAMES table. updateGameRules merges each update into a case-insensitive map,
 * and getGameRule reads from it. getJavaGameRuleValues uses the table from Bedrock to Java to
 * report the known rules with a "minecraft:" prefix. toBedrockGameRuleCommand searches the table
 * backwards to turn a Java rule and value into a Bedrock gamerule command string.
 */
package net.draberia.viabedrock.protocol.storage;

import com.viaversion.viaversion.api.connection.StorableObject;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import net.draberia.viabedrock.protocol.model.GameRule;

/**
 * The Bedrock game rules the server sent, readable by their Bedrock names in any letter case, and
 * the Java rules that have a Bedrock counterpart.
 */
public final class GameRulesStorage implements StorableObject {

    /**
     * Bedrock rule name to Java rule name.
     */
    private static final Map<String, String> JAVA_NAMES = Map.ofEntries(
            Map.entry("commandBlockOutput", "command_block_output"),
            Map.entry("doDaylightCycle", "advance_time"),
            Map.entry("doWeatherCycle", "advance_weather"),
            Map.entry("doEntityDrops", "entity_drops"),
            Map.entry("doTileDrops", "block_drops"),
            Map.entry("doMobLoot", "mob_drops"),
            Map.entry("doMobSpawning", "spawn_mobs"),
            Map.entry("doImmediateRespawn", "immediate_respawn"),
            Map.entry("doInsomnia", "spawn_phantoms"),
            Map.entry("doLimitedCrafting", "limited_crafting"),
            Map.entry("drowningDamage", "drowning_damage"),
            Map.entry("fallDamage", "fall_damage"),
            Map.entry("fireDamage", "fire_damage"),
            Map.entry("freezeDamage", "freeze_damage"),
            Map.entry("keepInventory", "keep_inventory"),
            Map.entry("mobGriefing", "mob_griefing"),
            Map.entry("naturalRegeneration", "natural_health_regeneration"),
            Map.entry("pvp", "pvp"),
            Map.entry("randomTickSpeed", "random_tick_speed"),
            Map.entry("sendCommandFeedback", "send_command_feedback"),
            Map.entry("showDeathMessages", "show_death_messages"),
            Map.entry("spawnRadius", "respawn_radius"),
            Map.entry("tntExplodes", "tnt_explodes"),
            Map.entry("playersSleepingPercentage", "players_sleeping_percentage"),
            Map.entry("projectilesCanBreakBlocks", "projectiles_can_break_blocks")
    );

    /**
     * String.CASE_INSENSITIVE_ORDER makes "keepinventory" and "keepInventory" the same key. A
     * later update in another casing replaces the value and keeps the first spelling of the key.
     */
    private final Map<String, Object> gameRules = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    /**
     * Rules not in the update keep their previous value.
     */
    public void updateGameRules(final GameRule[] gameRules) {
        for (final GameRule gameRule : gameRules) {
            this.gameRules.put(gameRule.name(), gameRule.value());
        }
    }

    public Object getGameRule(final String name) {
        return this.gameRules.get(name);
    }

    /**
     * Known Bedrock rules as Java rule names with their values as text.
     */
    public Map<String, String> getJavaGameRuleValues() {
        // Entries follow the iteration order of JAVA_NAMES, which Map.ofEntries leaves
        // unspecified, so callers should not rely on the order.
        final Map<String, String> values = new LinkedHashMap<>();
        JAVA_NAMES.forEach((bedrock, java) -> {
            final Object value = this.gameRules.get(bedrock);
            // Rules the server never sent are left out. Example: keepInventory stored as true
            // becomes "minecraft:keep_inventory" → "true".
            if (value != null) values.put("minecraft:" + java, value.toString());
        });
        return values;
    }

    /**
     * Null for a Java rule without a Bedrock counterpart, or a value that is not a boolean or an
     * integer.
     */
    public String toBedrockGameRuleCommand(final String javaName, final String value) {
        // The prefix is optional, so "minecraft:spawn_mobs" and "spawn_mobs" resolve alike.
        final String name = javaName.startsWith("minecraft:") ? javaName.substring("minecraft:".length()) : javaName;
        // Only exact lowercase "true" or "false", or an optional minus followed by 1 to 10 digits,
        // passes. "3" passes, while "TRUE" and "1.5" give null.
        if (!value.equals("true") && !value.equals("false") && !value.matches("-?\\d{1,10}")) return null;
        for (final Map.Entry<String, String> entry : JAVA_NAMES.entrySet()) {
            // Example: ("minecraft:spawn_mobs", "false") becomes "gamerule doMobSpawning false",
            // with no leading slash. Each Java name appears once in the table, so at most one
            // entry matches.
            if (entry.getValue().equals(name)) return "gamerule " + entry.getKey() + " " + value;
        }
        return null;
    }

}
