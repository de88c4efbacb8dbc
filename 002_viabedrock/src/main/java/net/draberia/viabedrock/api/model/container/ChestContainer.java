/*
 * Models a chest-style container, which can be either tied to a block or logical with no position
 * and its own Java window size. The request name sent with slot requests depends on the block at
 * the position: barrels and shulker boxes get their own names, and every other case falls back to
 * LevelEntityContainer. It is set in the constructor and set again when a block binding is first
 * resolved. For logical containers, Bedrock slots can outnumber the one-byte request slots, so a
 * request slot aliases every Bedrock slot equal to it modulo 256, and the slot mapping and
 * ownership methods switch to that alias scheme.
 */
package net.draberia.viabedrock.api.model.container;

import com.viaversion.viaversion.api.connection.UserConnection;
import com.viaversion.viaversion.api.minecraft.BlockPosition;
import com.viaversion.viaversion.libs.mcstructs.text.TextComponent;

import net.draberia.viabedrock.api.resourcepack.ui.ContainerUi;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.ContainerEnumName;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.ContainerType;
import net.draberia.viabedrock.protocol.model.BedrockItem;
import net.draberia.viabedrock.protocol.model.FullContainerName;
import net.draberia.viabedrock.protocol.rewriter.BlockStateRewriter;
import net.draberia.viabedrock.protocol.storage.ChunkTracker;

public class ChestContainer extends Container {

    public static final int JAVA_WINDOW_SLOTS = 54;

    /**
     * Not final, because resolveBlockBinding may replace it once the position becomes block bound.
     */
    private ContainerEnumName requestName;
    /**
     * Equals size for block containers; for logical ones it comes from
     * ContainerUi.Kind.LOGICAL_CHEST.javaContainerSlots.
     */
    private final int javaSlots;
    private final boolean logical;

    public ChestContainer(final UserConnection user, final byte containerId, final TextComponent title, final BlockPosition position, final int size) {
        this(user, containerId, ContainerType.CONTAINER, title, position, size);
    }

    public ChestContainer(final UserConnection user, final byte containerId, final ContainerType containerType, final TextComponent title, final BlockPosition position, final int size) {
        this(user, containerId, containerType, title, position, size, size, false);
    }

    private ChestContainer(final UserConnection user, final byte containerId, final ContainerType containerType, final TextComponent title, final BlockPosition position, final int size, final int javaSlots, final boolean logical) {
        super(user, containerId, containerType, title, position, size, "chest", "trapped_chest", "barrel", "shulker_box", "ender_chest");
        this.javaSlots = javaSlots;
        this.logical = logical;

        // A null position gives a null tag, so the name falls back to LevelEntityContainer.
        final String blockTag = position == null ? null : user.get(BlockStateRewriter.class).tag(user.get(ChunkTracker.class).getBlockState(position));
        this.requestName = requestName(blockTag);
    }

    /**
     * validateContainerSlots runs before construction, and the container gets a null position, so
     * its request name is always LevelEntityContainer.
     */
    public static ChestContainer logical(final UserConnection user, final byte containerId, final TextComponent title, final int size) {
        ContainerUi.Kind.LOGICAL_CHEST.validateContainerSlots(size);
        return new ChestContainer(user, containerId, ContainerType.CONTAINER, title, null, size, ContainerUi.Kind.LOGICAL_CHEST.javaContainerSlots(size), true);
    }

    @Override
    public void resolveBlockBinding() {
        // The state is captured before the super call, so the name is refreshed only on the switch
        // from unbound to bound and not on every call.
        final boolean wasBlockBound = this.isBlockBound();
        super.resolveBlockBinding();
        if (!wasBlockBound && this.isBlockBound()) {
            this.requestName = requestName(this.user.get(BlockStateRewriter.class).tag(this.user.get(ChunkTracker.class).getBlockState(this.position)));
        }
    }

    @Override
    public FullContainerName getFullContainerName(final int slot) {
        // The slot is ignored, so every slot shares one name.
        return new FullContainerName(this.requestName, null);
    }

    public boolean logical() {
        return this.logical;
    }

    @Override
    public int javaSize() {
        return this.javaSlots;
    }

    @Override
    public int javaSlot(final int bedrockSlot) {
        // A slot must be below both size and javaSlots; for example, with size 27 and javaSlots
        // 27, slot 30 maps to -1.
        return bedrockSlot < 0 || bedrockSlot >= this.size() || bedrockSlot >= this.javaSlots ? -1 : bedrockSlot;
    }

    @Override
    protected BedrockItem[] itemsInJavaOrder(final BedrockItem[] bedrockItems) {
        // A logical container copies the first min(length, javaSlots) items into an array of empty
        // items, so Bedrock items beyond javaSlots are left out of the Java view.
        if (!this.logical()) return bedrockItems;
        final BedrockItem[] javaItems = BedrockItem.emptyArray(this.javaSlots);
        System.arraycopy(bedrockItems, 0, javaItems, 0, Math.min(bedrockItems.length, javaItems.length));
        return javaItems;
    }

    @Override
    public int slotFromRequest(final int requestSlot) {
        if (!this.logical()) return super.slotFromRequest(requestSlot);
        final int[] aliases = this.requestSlotAliases(requestSlot);
        // A request slot maps to a Bedrock slot only when it has exactly one alias; with two or
        // more, or none, the result is -1.
        return aliases.length == 1 ? aliases[0] : -1;
    }

    @Override
    public boolean ownsBedrockSlot(final FullContainerName fullContainerName, final int bedrockSlot) {
        if (!this.logical()) return super.ownsBedrockSlot(fullContainerName, bedrockSlot);
        // The Bedrock slot is passed in as a request slot, so a slot above 255 yields no aliases
        // and is reported as not owned.
        return fullContainerName.equals(this.getFullContainerName(0)) && this.requestSlotAliases(bedrockSlot).length > 0;
    }

    /**
     * Request slots are a single byte, so every slot congruent to it modulo 256 shares the same request slot.
     */
    public int[] requestSlotAliases(final int requestSlot) {
        if (requestSlot < 0 || requestSlot > 255) return new int[0];
        // For example, with size 600 and request slot 10 the count is (599-10)/256+1 = 3, giving
        // 10, 266 and 522, and with size 50 and request slot 100 it is 0.
        final int count = requestSlot < this.size() ? ((this.size() - 1 - requestSlot) / 256) + 1 : 0;
        final int[] aliases = new int[count];
        for (int index = 0; index < count; index++) {
            aliases[index] = requestSlot + index * 256;
        }
        return aliases;
    }

    private static ContainerEnumName requestName(final String blockTag) {
        // Only "barrel" and "shulker_box" get special names; chests, trapped chests, ender chests
        // and a null tag all map to LevelEntityContainer.
        return "barrel".equals(blockTag)
            ? ContainerEnumName.BarrelContainer
            : "shulker_box".equals(blockTag)
            ? ContainerEnumName.ShulkerBoxContainer
            : ContainerEnumName.LevelEntityContainer;
    }

}
