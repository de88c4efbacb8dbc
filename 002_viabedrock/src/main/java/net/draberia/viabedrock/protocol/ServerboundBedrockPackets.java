package net.draberia.viabedrock.protocol;

import com.viaversion.viaversion.api.protocol.packet.ServerboundPacketType;

/**
 * Packets the Bedrock client sends, with their Bedrock packet ids.
 */
public enum ServerboundBedrockPackets implements ServerboundPacketType {

    LOGIN(1),
    CLIENT_TO_SERVER_HANDSHAKE(4),
    RESOURCE_PACK_CLIENT_RESPONSE(8),
    TEXT(9),
    MOVE_PLAYER(19),
    PASSENGER_JUMP(20),
    TICK_SYNC(23),
    LEVEL_SOUND_EVENT_V1(24),
    ENTITY_EVENT(27),
    INVENTORY_TRANSACTION(30),
    MOB_EQUIPMENT(31),
    MOB_ARMOR_EQUIPMENT(32),
    INTERACT(33),
    BLOCK_PICK_REQUEST(34),
    ENTITY_PICK_REQUEST(35),
    PLAYER_ACTION(36),
    SET_ENTITY_DATA(39),
    SET_ENTITY_MOTION(40),
    ANIMATE(44),
    RESPAWN(45),
    CONTAINER_CLOSE(47),
    PLAYER_HOTBAR(48),
    CRAFTING_EVENT(53),
    BLOCK_ENTITY_DATA(56),
    PLAYER_INPUT(57),
    SET_DIFFICULTY(60),
    SET_PLAYER_GAME_TYPE(62),
    MAP_INFO_REQUEST(68),
    REQUEST_CHUNK_RADIUS(69),
    BOSS_EVENT(74),
    COMMAND_REQUEST(77),
    COMMAND_BLOCK_UPDATE(78),
    RESOURCE_PACK_CHUNK_REQUEST(84),
    PLAYER_SKIN(93),
    SUB_CLIENT_LOGIN(94),
    BOOK_EDIT(97),
    NPC_REQUEST(98),
    PHOTO_TRANSFER(99),
    MODAL_FORM_RESPONSE(101),
    SERVER_SETTINGS_REQUEST(102),
    SET_DEFAULT_GAME_TYPE(105),
    LAB_TABLE(109),
    SET_LOCAL_PLAYER_AS_INITIALIZED(113),
    NETWORK_STACK_LATENCY(115),
    SCRIPT_CUSTOM_EVENT(117),
    LEVEL_SOUND_EVENT(123),
    LECTERN_UPDATE(125),
    CLIENT_CACHE_STATUS(129),
    MAP_CREATE_LOCKED_COPY(131),
    STRUCTURE_TEMPLATE_DATA_REQUEST(132),
    CLIENT_CACHE_BLOB_STATUS(135),
    EMOTE(138),
    MULTIPLAYER_SETTINGS(139),
    SETTINGS_COMMAND(140),
    ANVIL_DAMAGE(141),
    PLAYER_AUTH_INPUT(144),
    ITEM_STACK_REQUEST(147),
    UPDATE_PLAYER_GAME_TYPE(151),
    EMOTE_LIST(152),
    POSITION_TRACKING_DB_CLIENT_REQUEST(154),
    DEBUG_INFO(155),
    PACKET_VIOLATION_WARNING(156),
    FILTER_TEXT(163),
    SUB_CHUNK_REQUEST(175),
    SCRIPT_MESSAGE(177),
    CODE_BUILDER_SOURCE(178),
    REQUEST_ABILITY(184),
    REQUEST_PERMISSIONS(185),
    EDITOR_NETWORK(190),
    REQUEST_NETWORK_SETTINGS(193),
    GAME_TEST_REQUEST(194),
    PLAYER_TOGGLE_CRAFTER_SLOT_REQUEST(306),
    SET_PLAYER_INVENTORY_OPTIONS(307),
    SERVERBOUND_LOADING_SCREEN(312),
    SERVERBOUND_DIAGNOSTICS(315),
    CLIENT_CAMERA_AIM_ASSIST(321),
    CLIENT_MOVEMENT_PREDICTION_SYNC(322),
    UPDATE_CLIENT_OPTIONS(323),
    SERVERBOUND_PACK_SETTING_CHANGE(329),
    SERVERBOUND_DATA_STORE(332);

    private static final ServerboundBedrockPackets[] BY_ID = new ServerboundBedrockPackets[512];

    static {
        for (final ServerboundBedrockPackets packet : values()) BY_ID[packet.id] = packet;
    }

    private final int id;

    ServerboundBedrockPackets(final int id) {
        this.id = id;
    }

    /**
     * The packet with the given id, or null.
     */
    public static ServerboundBedrockPackets getPacket(final int id) {
        return id >= 0 && id < BY_ID.length ? BY_ID[id] : null;
    }

    @Override
    public int getId() {
        return this.id;
    }

    @Override
    public String getName() {
        return this.name();
    }

}
