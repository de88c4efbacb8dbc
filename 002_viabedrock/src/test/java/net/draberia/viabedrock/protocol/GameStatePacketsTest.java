/*
 * Checks how Bedrock game state packets update the connection's trackers for recipes, recipe
 * unlocks, abilities, dimension changes, death and dynamic containers. Each instance installs the
 * protocol in the play state and registers a client player. It then loads Java ids for bone and
 * bone meal and sends a Bedrock item registry defining their runtime ids. Later packets can then
 * name items by those ids. Most assertions read tracker or player state back from the connection.
 * The dimension test instead has to answer the Java ping the translation emits.
 */
package net.draberia.viabedrock.protocol;

import com.viaversion.viaversion.api.protocol.packet.State;
import com.viaversion.viaversion.protocols.v26_2to26_3.packet.ClientboundPackets26_3;
import com.viaversion.viaversion.protocols.v26_2to26_3.packet.ServerboundPackets26_3;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.draberia.viabedrock.api.model.container.player.HudContainer;
import net.draberia.viabedrock.api.model.entity.ClientPlayerEntity;
import net.draberia.viabedrock.protocol.data.enums.bedrock.AbilitiesIndex;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.ContainerEnumName;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.ItemVersion;
import net.draberia.viabedrock.protocol.model.BedrockItem;
import net.draberia.viabedrock.protocol.model.FullContainerName;
import net.draberia.viabedrock.protocol.model.GameRule;
import net.draberia.viabedrock.protocol.model.ItemEntry;
import net.draberia.viabedrock.protocol.model.Position3f;
import net.draberia.viabedrock.protocol.rewriter.ItemRewriter;
import net.draberia.viabedrock.protocol.storage.CraftingDataTracker;
import net.draberia.viabedrock.protocol.storage.EntityTracker;
import net.draberia.viabedrock.protocol.storage.InventoryTracker;
import net.draberia.viabedrock.protocol.types.BedrockTypes;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class GameStatePacketsTest extends ProtocolConnectionTest {

    /**
     * Bedrock runtime ids used both in the item registry sent by the constructor and in every item
     * the tests build.
     */
    private static final int BONE = 10;
    private static final int BONE_MEAL = 11;
    /**
     * The player gets ids 5 and 7. The abilities packet addresses it with 5, and the respawn
     * packet carries 7.
     */
    private final ClientPlayerEntity player = new ClientPlayerEntity(this.user, 5L, 7L, 1, UUID.randomUUID());

    GameStatePacketsTest() {
        this.user.addProtocol(new BedrockProtocol());
        this.user.getProtocolInfo().setState(State.PLAY);
        this.user.get(EntityTracker.class).setClientPlayer(this.player);
        // Java ids are bone 1, bone meal 2 and the fallback item 950. The registry packet sent
        // next pairs the Bedrock names with the runtime ids 10 and 11.
        BedrockProtocol.MAPPINGS.loadJavaItems(Map.of("minecraft:bone", 1, "minecraft:bone_meal", 2, ItemRewriter.JAVA_FALLBACK_ITEM, 950));
        this.clientbound(ClientboundBedrockPackets.ITEM_REGISTRY, b -> ItemRewriter.ITEM_ENTRIES.write(b, new ItemEntry[]{
                new ItemEntry("minecraft:bone", BONE, false, ItemVersion.Legacy, null), new ItemEntry("minecraft:bone_meal", BONE_MEAL, false, ItemVersion.Legacy, null)}));
    }

    @Test
    void craftingDataRecipeCraftsInThePlayerGrid() {
        this.craftingData();
        final InventoryTracker inventory = this.user.get(InventoryTracker.class);
        // The bone goes into the second crafting grid slot. The recipe is shapeless, so its
        // position in the grid does not matter.
        inventory.getHudContainer().setItem(HudContainer.CRAFTING_GRID + 1, new BedrockItem(BONE, (short) 0, 1));
        // The output is recomputed explicitly after the slot change, and the HUD output slot then
        // holds the recipe's result of three bone meal.
        inventory.getInventoryContainer().refreshCraftingOutput();

        final BedrockItem output = inventory.getHudContainer().getItem(HudContainer.CRAFTING_OUTPUT);
        assertEquals(BONE_MEAL, output.identifier());
        assertEquals(3, output.amount());
    }

    @Test
    void unlockedRecipesAreAddedAndTakenBack() {
        this.craftingData();
        // With recipesUnlock on, the recipe counts as locked even though its data marks it always
        // unlocked, as the first assertion shows.
        this.clientbound(ClientboundBedrockPackets.GAME_RULES_CHANGED, b -> BedrockTypes.GAME_RULE_ARRAY.write(b, new GameRule[]{new GameRule("recipesUnlock", true)}));
        final CraftingDataTracker recipes = this.user.get(CraftingDataTracker.class);
        final BedrockItem boneMeal = new BedrockItem(BONE_MEAL, (short) 0, 1);
        assertFalse(recipes.isOutputUnlocked(boneMeal, List.of("crafting_table")));

        // Unlock type 2 adds the named recipe and type 3 removes it again. The same query flips
        // from true back to false.
        this.unlocked(2, "bone_meal"); // Newly unlocked
        assertTrue(recipes.isOutputUnlocked(boneMeal, List.of("crafting_table")));
        this.unlocked(3, "bone_meal"); // Removed
        assertFalse(recipes.isOutputUnlocked(boneMeal, List.of("crafting_table")));
    }

    @Test
    void abilitiesOfTheClientPlayerMakeItCreative() {
        // The entity id 5 matches the client player's first id, so the abilities land on that
        // player.
        this.clientbound(ClientboundBedrockPackets.UPDATE_ABILITIES, b -> {
            b.writeLongLE(5L);
            b.writeByte(1).writeByte(0); // Permissions
            b.writeByte(1);
            b.writeShortLE(1); // Base layer
            // Both ints carry only the Instabuild bit, 1 shifted left by the index's value, which
            // the assertion then reads back as true.
            b.writeIntLE(1 << AbilitiesIndex.Instabuild.getValue()).writeIntLE(1 << AbilitiesIndex.Instabuild.getValue());
            b.writeFloatLE(0.05F).writeFloatLE(1F).writeFloatLE(0.1F);
        });

        assertTrue(this.player.abilities().getBooleanValue(AbilitiesIndex.Instabuild));
    }

    @Test
    void dimensionChangeLastsUntilTheJavaClientCaughtUp() {
        // Dimension 1 is stored on the player as pending change info as soon as the packet
        // arrives.
        this.clientbound(ClientboundBedrockPackets.CHANGE_DIMENSION, b -> {
            BedrockTypes.VAR_INT.write(b, 1);
            BedrockTypes.POSITION_3F.write(b, Position3f.ZERO);
            b.writeBoolean(false).writeBoolean(false);
        });
        assertEquals(1, this.player.dimensionChangeInfo().dimension());

        // The pending state ends only when the Java client echoes the ping id that the translation
        // sent, through a PONG with the same int.
        final int ping = this.next(ClientboundPackets26_3.PING).readInt();
        this.serverbound(ServerboundPackets26_3.PONG, b -> b.writeInt(ping));
        assertNull(this.player.dimensionChangeInfo());
    }

    @Test
    void deathLastsUntilTheServerIsReadyToSpawn() {
        // The death info alone marks the player dead. The later RESPAWN, in the ready-to-spawn
        // state with runtime id 7, clears it.
        this.clientbound(ClientboundBedrockPackets.DEATH_INFO, b -> {
            BedrockTypes.STRING.write(b, "death.attack.generic");
            BedrockTypes.STRING_ARRAY.write(b, new String[]{"Steve"});
        });
        assertTrue(this.player.isDead());

        this.clientbound(ClientboundBedrockPackets.RESPAWN, b -> {
            BedrockTypes.POSITION_3F.write(b, Position3f.ZERO);
            b.writeByte(1); // Ready to spawn
            BedrockTypes.UNSIGNED_VAR_LONG.writePrimitive(b, 7L);
        });
        assertFalse(this.player.isDead());
    }

    @Test
    void storageItemContentsStartItsDynamicContainer() {
        // The dynamic container is named by this enum value and id 4. The assertion looks the
        // container up by the same name.
        final FullContainerName name = new FullContainerName(ContainerEnumName.DynamicContainer, 4);
        final BedrockItem bundle = new BedrockItem(BONE, (short) 0, 1);
        // The net id is set before writing, so both the copy in the contents array and the storage
        // item carry net id 9.
        bundle.setNetId(9);
        this.clientbound(ClientboundBedrockPackets.INVENTORY_CONTENT, b -> {
            BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(b, 125); // The registry container
            // Contents for container 125: a copy of the bundle and an empty slot. These are
            // followed by the container name and the storage item that owns it.
            BedrockTypes.array(this.user.get(ItemRewriter.class).itemType(), BedrockItem[]::new).write(b, new BedrockItem[]{bundle.copy(), BedrockItem.empty()});
            BedrockTypes.FULL_CONTAINER_NAME.write(b, name);
            this.user.get(ItemRewriter.class).itemType().write(b, bundle);
        });

        assertEquals(BONE, this.user.get(InventoryTracker.class).getDynamicContainer(name).getItem(0).identifier());
    }

    /**
     * One shapeless recipe, a bone into three bone meal, replacing the known ones.
     */
    private void craftingData() {
        // Recipe layout in order: name "bone_meal", one ingredient described by name and metadata,
        // one output of three bone meal, a UUID, the "crafting_table" tag, priority, unlocking
        // requirement and network id 7.
        this.clientbound(ClientboundBedrockPackets.CRAFTING_DATA, b -> {
            BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(b, 0); // No shaped recipes
            BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(b, 1); // One shapeless recipe
            BedrockTypes.STRING.write(b, "bone_meal");
            BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(b, 1);
            BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(b, 1); // An item by name and metadata
            BedrockTypes.STRING.write(b, "name");
            BedrockTypes.STRING.write(b, "minecraft:bone");
            // Metadata 0, and the next value is the ingredient count of 1.
            BedrockTypes.VAR_INT.write(b, 0);
            BedrockTypes.VAR_INT.write(b, 1);
            BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(b, 1);
            BedrockTypes.itemInstance(this.user.get(ItemRewriter.class).itemType()).write(b, new BedrockItem(BONE_MEAL, (short) 0, 3));
            BedrockTypes.UUID.write(b, UUID.randomUUID());
            BedrockTypes.STRING.write(b, "crafting_table");
            BedrockTypes.VAR_INT.write(b, 0); // Priority
            b.writeBoolean(true); // Unlocking requirement: always unlocked, no ingredients
            BedrockTypes.VAR_INT.write(b, 1);
            b.writeBoolean(false);
            BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(b, 7); // Network id
            // Nine empty arrays close out the other recipe kinds. The final boolean set to true is
            // what makes this data replace the recipes already known.
            for (int i = 0; i < 9; i++) BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(b, 0); // The other recipe kinds, potion and container mixes, material reducers
            b.writeBoolean(true);
        });
    }

    /**
     * The unlock type is written as a little-endian int before the recipe name array. The tests
     * use 2 to add and 3 to remove.
     */
    private void unlocked(final int type, final String recipe) {
        this.clientbound(ClientboundBedrockPackets.UNLOCKED_RECIPES, b -> {
            b.writeIntLE(type);
            BedrockTypes.STRING_ARRAY.write(b, new String[]{recipe});
        });
    }

}
