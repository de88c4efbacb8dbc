package net.draberia.viabedrock.protocol.packet;

import com.viaversion.nbt.tag.CompoundTag;
import com.viaversion.nbt.tag.ListTag;
import com.viaversion.viaversion.api.connection.UserConnection;
import com.viaversion.viaversion.api.protocol.packet.PacketWrapper;
import com.viaversion.viaversion.api.type.Types;
import com.viaversion.viaversion.protocols.v26_2to26_3.packet.ClientboundPackets26_3;

import java.util.UUID;

import net.draberia.viabedrock.api.model.NativeHudInputs;
import net.draberia.viabedrock.api.resourcepack.ui.HudRootUi;
import net.draberia.viabedrock.api.util.TextUtil;
import net.draberia.viabedrock.protocol.BedrockProtocol;
import net.draberia.viabedrock.protocol.ClientboundBedrockPackets;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.SetTitlePacket_TitleType;
import net.draberia.viabedrock.protocol.storage.NativeHudActionbarState;
import net.draberia.viabedrock.protocol.storage.NativeHudBossBars;
import net.draberia.viabedrock.protocol.storage.NativeHudChatState;
import net.draberia.viabedrock.protocol.storage.NativeHudTitleState;
import net.draberia.viabedrock.protocol.storage.ResourcePackStorage;
import net.draberia.viabedrock.protocol.types.BedrockTypes;

/**
 * Titles, chat text and boss bars: drawn natively from the server's packs on
 * {@link NativeHudInputs#CHANNEL} when the client has a UI context, otherwise (or where the pack
 * leaves them to Java) as Java titles, chat and boss bars.
 */
public final class HudPackets {

    private static final int TEXT_CHAT = 1;
    private static final int TEXT_TRANSLATION = 2;
    private static final int TEXT_JUKEBOX_POPUP = 4;
    private static final int TEXT_WHISPER = 7;
    private static final int TEXT_ANNOUNCEMENT = 8;
    private static final int TEXT_JSON_WHISPER = 9;
    private static final int BOSS_ADD = 0;
    private static final int BOSS_REMOVE = 2;
    private static final int BOSS_PERCENT = 4;
    private static final int BOSS_NAME = 5;
    private static final int BOSS_PROPERTIES = 6;
    private static final int BOSS_STYLE = 7;

    public static void register(final BedrockProtocol protocol) {
        // Type, text, fade in, stay, fade out, then the sender's ids, which are not used.
        protocol.registerClientbound(ClientboundBedrockPackets.SET_TITLE, null, wrapper -> {
            wrapper.cancel();
            final UserConnection user = wrapper.user();
            final SetTitlePacket_TitleType type = SetTitlePacket_TitleType.getByValue(wrapper.read(BedrockTypes.VAR_INT));
            final String content = wrapper.read(BedrockTypes.STRING);
            final int fadeIn = wrapper.read(BedrockTypes.VAR_INT);
            final int stay = wrapper.read(BedrockTypes.VAR_INT);
            final int fadeOut = wrapper.read(BedrockTypes.VAR_INT);
            if (type == null) return;
            final int context = ResourcePackStorage.nativeUiContext(user, NativeHudInputs.CHANNEL);
            final ResourcePackStorage packs = user.get(ResourcePackStorage.class);
            // A text object is rawtext JSON, shown as the text it resolves to.
            final String text = switch (type) {
                case TitleTextObject, SubtitleTextObject, ActionbarTextObject -> TextUtil.resolveRawText(content, packs.getTexts().lookup());
                default -> content;
            };
            final NativeHudInputs inputs = context == 0 ? null : switch (type) {
                case Actionbar, ActionbarTextObject -> user.get(NativeHudActionbarState.class).update(type, text, packs, context);
                default -> user.get(NativeHudTitleState.class).update(type, text, fadeIn, stay, fadeOut, packs, context);
            };
            if (inputs != null) sendInputs(user, inputs);
            if (inputs != null && !inputs.inputs().isEmpty()) return;
            final PacketWrapper java = switch (type) {
                case Title, TitleTextObject -> textPacket(user, ClientboundPackets26_3.SET_TITLE_TEXT, text);
                case Subtitle, SubtitleTextObject -> textPacket(user, ClientboundPackets26_3.SET_SUBTITLE_TEXT, text);
                case Actionbar, ActionbarTextObject -> textPacket(user, ClientboundPackets26_3.SET_ACTION_BAR_TEXT, text);
                case Times -> {
                    final PacketWrapper times = PacketWrapper.create(ClientboundPackets26_3.SET_TITLES_ANIMATION, user);
                    times.write(Types.INT, fadeIn);
                    times.write(Types.INT, stay);
                    times.write(Types.INT, fadeOut);
                    yield times;
                }
                case Clear, Reset -> {
                    final PacketWrapper clear = PacketWrapper.create(ClientboundPackets26_3.CLEAR_TITLES, user);
                    clear.write(Types.BOOLEAN, type == SetTitlePacket_TitleType.Reset);
                    yield clear;
                }
            };
            java.send(BedrockProtocol.class);
        });
        // Translation flag, category, type, then the source and message or the message and its parameters.
        protocol.registerClientbound(ClientboundBedrockPackets.TEXT, null, wrapper -> {
            wrapper.cancel();
            final UserConnection user = wrapper.user();
            wrapper.read(Types.BOOLEAN); // Needs translation
            wrapper.read(Types.UNSIGNED_BYTE); // Category
            final int type = wrapper.read(Types.UNSIGNED_BYTE);
            final String source = type == TEXT_CHAT || type == TEXT_WHISPER || type == TEXT_ANNOUNCEMENT ? wrapper.read(BedrockTypes.STRING) : "";
            final String content = wrapper.read(BedrockTypes.STRING);
            // The JSON types (whisper, plain, announcement) carry rawtext, shown as the text it resolves to.
            final String message = type >= TEXT_JSON_WHISPER ? TextUtil.resolveRawText(content, user.get(ResourcePackStorage.class).getTexts().lookup()) : content;
            final String[] parameters = type >= TEXT_TRANSLATION && type <= TEXT_JUKEBOX_POPUP ? wrapper.read(BedrockTypes.STRING_ARRAY) : null;
            wrapper.read(Types.REMAINING_BYTES); // Sender ids and filtered message
            final String chat = source.isEmpty() ? message : "<" + source + "> " + message;
            final int context = ResourcePackStorage.nativeUiContext(user, NativeHudInputs.CHANNEL);
            final NativeHudChatState.Presentation presentation = context == 0 ? null
                    : user.get(NativeHudChatState.class).update(chat, user.get(ResourcePackStorage.class).getJsonUiProgram(), context);
            if (presentation != null && presentation.notification() != null) sendInputs(user, presentation.notification());
            if (presentation == null || presentation.javaVisible()) {
                final PacketWrapper java = PacketWrapper.create(ClientboundPackets26_3.SYSTEM_CHAT, user);
                java.write(Types.TAG, parameters == null ? text(chat) : translatable(message, parameters));
                java.write(Types.BOOLEAN, false); // Overlay
                java.send(BedrockProtocol.class);
            }
        });
        protocol.registerClientbound(ClientboundBedrockPackets.BOSS_EVENT, null, HudPackets::bossEvent);
    }

    /**
     * Boss unique id, event, then title, filtered title, progress, colour and overlay, each used
     * by the events it concerns. The bars the pack's HUD leaves visible are shown as Java bars.
     */
    private static void bossEvent(final PacketWrapper wrapper) {
        wrapper.cancel();
        final UserConnection user = wrapper.user();
        final NativeHudBossBars bars = user.get(NativeHudBossBars.class);
        final long uniqueId = wrapper.read(BedrockTypes.VAR_LONG);
        final int event = wrapper.read(Types.UNSIGNED_BYTE);
        final String name = wrapper.read(BedrockTypes.STRING);
        wrapper.read(BedrockTypes.STRING); // Filtered title
        final float progress = wrapper.read(BedrockTypes.FLOAT_LE);
        final int color = wrapper.read(Types.UNSIGNED_BYTE);
        final int overlay = wrapper.read(Types.UNSIGNED_BYTE);
        final NativeHudBossBars.Bar bar = bars.get(uniqueId);
        switch (event) {
            case BOSS_ADD -> bars.add(uniqueId, name, progress, color, overlay);
            case BOSS_REMOVE -> {
                if (bar != null && bar.javaVisible()) sendJavaBoss(user, bar, 1);
                bars.remove(uniqueId);
            }
            case BOSS_PERCENT -> {
                if (bar == null) return;
                bar.setProgress(progress);
                if (bar.javaVisible()) sendJavaBoss(user, bar, 2);
            }
            case BOSS_NAME -> {
                if (bar != null) bar.setName(name);
            }
            case BOSS_PROPERTIES, BOSS_STYLE -> {
                if (bar == null) return;
                bar.setStyle(color, overlay);
                if (bar.javaVisible()) sendJavaBoss(user, bar, 4);
            }
            default -> {
                return; // Player lists and queries concern the server only
            }
        }
        final int context = ResourcePackStorage.nativeUiContext(user, NativeHudInputs.CHANNEL);
        final ResourcePackStorage packs = user.get(ResourcePackStorage.class);
        for (final NativeHudBossBars.Change change : bars.present(context != 0, names -> HudRootUi.bossBarVisibility(packs.getJsonUiProgram(), names))) {
            if (change.removed()) sendJavaBoss(user, change.bar(), 1);
            else if (change.added()) sendJavaBoss(user, change.bar(), 0);
            else sendJavaBoss(user, change.bar(), 3);
        }
        if (context == 0) return;
        final NativeHudTitleState titles = user.get(NativeHudTitleState.class);
        final String root = NativeHudInputs.root(bars.names(), bars.bars().stream().map(NativeHudBossBars.Bar::progress).toList(),
                titles.title(), titles.subtitle(), titles.rootBindings()).toString();
        // The first root starts the client's overlay, for the longest a HUD message lasts, as the
        // bars stay until the server removes them; later ones update it in place.
        final boolean restart = !bars.rootSent();
        if (bars.retainRoot(root)) sendInputs(user, new NativeHudInputs(context, NativeHudInputs.Kind.ROOT, root, restart, 216_000));
    }

    /**
     * A Java boss event for one bar: add (0), remove (1), progress (2), name (3) or style (4).
     * Bedrock's colours follow Java's order with rebecca purple (6) added before white (7).
     */
    private static void sendJavaBoss(final UserConnection user, final NativeHudBossBars.Bar bar, final int action) {
        final PacketWrapper packet = PacketWrapper.create(ClientboundPackets26_3.BOSS_EVENT, user);
        packet.write(Types.UUID, new UUID(0L, bar.uniqueId()));
        packet.write(Types.VAR_INT, action);
        if (action == 0 || action == 3) packet.write(Types.TAG, text(bar.name()));
        if (action == 0 || action == 2) packet.write(Types.FLOAT, bar.progress());
        if (action == 0 || action == 4) {
            packet.write(Types.VAR_INT, bar.color() < 6 ? bar.color() : bar.color() == 6 ? 5 : 6);
            packet.write(Types.VAR_INT, Math.clamp(bar.overlay(), 0, 4));
        }
        if (action == 0) packet.write(Types.UNSIGNED_BYTE, (short) 0); // Flags
        packet.send(BedrockProtocol.class);
    }

    private static void sendInputs(final UserConnection user, final NativeHudInputs inputs) {
        MultiStatePackets.reply(user, NativeHudInputs.CHANNEL, NativeHudInputs.TYPE, inputs);
    }

    private static PacketWrapper textPacket(final UserConnection user, final ClientboundPackets26_3 type, final String text) {
        final PacketWrapper packet = PacketWrapper.create(type, user);
        packet.write(Types.TAG, text(text));
        return packet;
    }

    private static CompoundTag text(final String text) {
        final CompoundTag tag = new CompoundTag();
        tag.putString("text", text);
        return tag;
    }

    /**
     * A Java translatable text of a Bedrock key, its leading "%" dropped, with its parameters: a parameter
     * that is itself a key (a leading "%") is a nested translatable text, any other plain text.
     */
    private static CompoundTag translatable(final String key, final String[] parameters) {
        final CompoundTag tag = new CompoundTag();
        tag.putString("translate", key.startsWith("%") ? key.substring(1) : key);
        final ListTag<CompoundTag> with = new ListTag<>(CompoundTag.class);
        for (final String parameter : parameters) with.add(parameter.startsWith("%") ? translatable(parameter, new String[0]) : text(parameter));
        if (!with.isEmpty()) tag.put("with", with);
        return tag;
    }

    private HudPackets() {
    }

}
