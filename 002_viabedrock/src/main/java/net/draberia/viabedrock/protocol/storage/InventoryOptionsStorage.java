/*
 * Keeps one connection's Bedrock recipe-book options and mirrors them into the four open/filtering
 * pairs of the Java recipe book. Bedrock updates go in through applyInventory, projectInventory
 * and apply, which rewrite the matching Java pair. Java toggles go in through
 * changeJavaInventoryBook and changeJavaFurnaceBook, which rebuild the Bedrock options for the
 * caller to use. sendJavaSettings writes the pairs to a Java client in the play state. The furnace
 * options are also pushed on the viabedrock:furnace_options channel, but only to clients that have
 * registered it.
 */
package net.draberia.viabedrock.protocol.storage;

import com.viaversion.viaversion.api.connection.StorableObject;
import com.viaversion.viaversion.api.connection.UserConnection;
import com.viaversion.viaversion.api.protocol.packet.PacketWrapper;
import com.viaversion.viaversion.api.protocol.packet.State;
import com.viaversion.viaversion.api.type.Types;
import com.viaversion.viaversion.protocols.v26_2to26_3.packet.ClientboundPackets26_3;

import java.nio.charset.StandardCharsets;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.draberia.viabedrock.api.model.NativeFurnaceOptions;
import net.draberia.viabedrock.protocol.BedrockProtocol;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.FurnaceLayout;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.FurnaceLeftTabIndex;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.InventoryLayout;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.InventoryLeftTabIndex;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.InventoryRightTabIndex;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.SetPlayerFurnaceOptionsPacketPayload_FurnaceType;
import net.draberia.viabedrock.protocol.model.FurnaceOptions;
import net.draberia.viabedrock.protocol.model.InventoryOptions;

public final class InventoryOptionsStorage implements StorableObject {

    /**
     * Keyed by the furnace type value of each entry, so a later apply for the same type replaces
     * the earlier one.
     */
    private final Map<Integer, FurnaceOptions> options = new HashMap<>();

    /**
     * Both layouts start as None, so projecting before any Bedrock update leaves the open flags
     * from javaBooks as they are.
     */
    private InventoryOptions inventoryOptions = new InventoryOptions(
            InventoryLeftTabIndex.RecipeSearch.getValue(),
            InventoryRightTabIndex.Crafting.getValue(),
            false,
            InventoryLayout.None.getValue(),
            InventoryLayout.None.getValue()
    );

    // Index 0 is the inventory/crafting book, 1-3 are the furnace, blast furnace and smoker books
    private final BookSettings[] javaBooks = new BookSettings[]{
            new BookSettings(true, false),
            new BookSettings(false, false),
            new BookSettings(false, false),
            new BookSettings(false, false)
    };

    public InventoryOptions inventoryOptions() {
        return this.inventoryOptions;
    }

    /**
     * The changed flag from projectInventory is dropped here; callers that need it call
     * projectInventory themselves.
     */
    public void applyInventory(final InventoryOptions value, final boolean crafting) {
        this.inventoryOptions = Objects.requireNonNull(value);
        this.projectInventory(crafting);
    }

    /**
     * Uses the crafting layout or the inventory layout, depending on which screen is open. A
     * negative layout keeps the current open flag. Any other layout opens the book unless it is
     * InventoryOnly. Returns true only when the record differs from the stored one. For example,
     * with crafting true and craftingLayout InventoryOnly, the book closes and filtering is copied
     * from the options.
     */
    public boolean projectInventory(final boolean crafting) {
        final int layout = crafting ? this.inventoryOptions.craftingLayout() : this.inventoryOptions.inventoryLayout();
        final boolean open = layout < 0 ? this.javaBooks[0].open() : layout != InventoryLayout.InventoryOnly.getValue();
        final BookSettings settings = new BookSettings(open, this.inventoryOptions.filtering());
        final boolean changed = !settings.equals(this.javaBooks[0]);
        this.javaBooks[0] = settings;
        return changed;
    }

    public InventoryOptions changeJavaInventoryBook(final boolean crafting, final boolean open, final boolean filtering) {
        final int requestedLayout = (open ? InventoryLayout.Default : InventoryLayout.InventoryOnly).getValue();
        final InventoryOptions previous = this.inventoryOptions;
        final int oldLayout = crafting ? previous.craftingLayout() : previous.inventoryLayout();
        // The layout is overwritten only when Java changed the open flag. A click that only
        // toggles filtering therefore keeps whatever layout Bedrock last set.
        final int layout = this.javaBooks[0].open() != open ? requestedLayout : oldLayout;
        // Only the layout of the given screen changes; both tabs and the other layout are carried
        // over unchanged.
        this.inventoryOptions = new InventoryOptions(
                previous.leftTab(),
                previous.rightTab(),
                filtering,
                crafting ? previous.inventoryLayout() : layout,
                crafting ? layout : previous.craftingLayout()
        );
        this.javaBooks[0] = new BookSettings(open, filtering);
        return this.inventoryOptions;
    }

    public void sendJavaSettings(final UserConnection user) {
        // Outside the play state nothing is sent, but the stored settings stay and can be sent
        // later.
        if (user.getProtocolInfo().getClientState() != State.PLAY) return;
        final PacketWrapper packet = PacketWrapper.create(ClientboundPackets26_3.RECIPE_BOOK_SETTINGS, user);
        this.writeJavaSettings(packet);
        packet.send(BedrockProtocol.class);
    }

    public FurnaceOptions options(final int furnaceType) {
        return this.options.get(furnaceType);
    }

    /**
     * Sorted by furnace type so the update order does not depend on HashMap iteration; the
     * returned list cannot be modified.
     */
    public List<FurnaceOptions> snapshot() {
        return this.options.values().stream().sorted(Comparator.comparingInt(FurnaceOptions::furnaceType)).toList();
    }

    /**
     * The capability packet goes first, then one update per stored furnace type.
     */
    public void sendNativeSnapshot(final UserConnection user) {
        if (!canSend(user)) return;
        sendNativeCapability(user, true);
        for (FurnaceOptions value : this.snapshot()) sendNativeUpdate(user, value);
    }

    /**
     * Checks only the play state and not the channel, because this packet is the register or
     * unregister message itself. Its body is the UTF-8 channel name.
     */
    public static void sendNativeCapability(final UserConnection user, final boolean registered) {
        if (user.getProtocolInfo().getClientState() != State.PLAY) return;
        final PacketWrapper packet = PacketWrapper.create(ClientboundPackets26_3.CUSTOM_PAYLOAD, user);
        packet.write(Types.STRING, registered ? "minecraft:register" : "minecraft:unregister");
        packet.write(Types.REMAINING_BYTES, "viabedrock:furnace_options".getBytes(StandardCharsets.UTF_8));
        packet.send(BedrockProtocol.class);
    }

    private static boolean canSend(final UserConnection user) {
        return user.getProtocolInfo().getClientState() == State.PLAY
                && user.get(ChannelStorage.class).hasChannel("viabedrock:furnace_options");
    }

    /**
     * Sent only when the client has registered the channel; the channel id is written before the
     * options body.
     */
    public static void sendNativeUpdate(final UserConnection user, final FurnaceOptions value) {
        if (!canSend(user)) return;
        final PacketWrapper packet = PacketWrapper.create(ClientboundPackets26_3.CUSTOM_PAYLOAD, user);
        packet.write(Types.STRING, "viabedrock:furnace_options");
        packet.write(NativeFurnaceOptions.TYPE, value);
        packet.send(BedrockProtocol.class);
    }

    /**
     * Stores the options even when the type has no Java book, and then returns false. An unknown
     * layout value falls back to None, which keeps the current open flag. Filtering is always
     * taken from the options.
     */
    public boolean apply(final FurnaceOptions value) {
        this.options.put(value.furnaceType(), value);
        final int bookType = javaBook(value.furnaceType());
        if (bookType < 0) return false;
        final boolean open = switch (FurnaceLayout.getByValue(value.layout(), FurnaceLayout.None)) {
            case Default -> true;
            case InventoryOnly -> false;
            case None -> this.javaBooks[bookType].open();
        };
        this.javaBooks[bookType] = new BookSettings(open, value.filtering());
        return true;
    }

    /**
     * Book indexes 1, 2 and 3 stand for furnace, blast furnace and smoker. Any other index returns
     * null and changes nothing.
     */
    public FurnaceOptions changeJavaFurnaceBook(final int bookType, final boolean open, final boolean filtering) {
        final SetPlayerFurnaceOptionsPacketPayload_FurnaceType furnaceType = switch (bookType) {
            case 1 -> SetPlayerFurnaceOptionsPacketPayload_FurnaceType.Furnace;
            case 2 -> SetPlayerFurnaceOptionsPacketPayload_FurnaceType.BlastFurnace;
            case 3 -> SetPlayerFurnaceOptionsPacketPayload_FurnaceType.Smoker;
            default -> null;
        };
        if (furnaceType == null) return null;
        this.javaBooks[bookType] = new BookSettings(open, filtering);
        final FurnaceOptions previous = this.options(furnaceType.getValue());
        // The left tab is kept from the stored options, or set to None when this type has none
        // yet. The layout is always Default or InventoryOnly, so apply derives the same open flag
        // that was just set.
        final FurnaceOptions value = new FurnaceOptions(
                furnaceType.getValue(),
                previous == null ? FurnaceLeftTabIndex.None.getValue() : previous.leftTab(),
                filtering,
                (open ? FurnaceLayout.Default : FurnaceLayout.InventoryOnly).getValue()
        );
        this.apply(value);
        return value;
    }

    /**
     * Writes eight booleans, open then filtering for each book, in array order: inventory,
     * furnace, blast furnace, smoker.
     */
    public void writeJavaSettings(final PacketWrapper packet) {
        for (BookSettings book : this.javaBooks) {
            packet.write(Types.BOOLEAN, book.open());
            packet.write(Types.BOOLEAN, book.filtering());
        }
    }

    /**
     * Returns -1 for None and for values the enum does not know; apply treats -1 as no Java book.
     */
    private static int javaBook(final int furnaceType) {
        final SetPlayerFurnaceOptionsPacketPayload_FurnaceType type = SetPlayerFurnaceOptionsPacketPayload_FurnaceType.getByValue(furnaceType);
        if (type == null) return -1;
        return switch (type) {
            case Furnace -> 1;
            case BlastFurnace -> 2;
            case Smoker -> 3;
            case None -> -1;
        };
    }

    /**
     * Record equality compares both flags, which is what projectInventory relies on to report a
     * change.
     */
    private record BookSettings(boolean open, boolean filtering) {
    }

}
