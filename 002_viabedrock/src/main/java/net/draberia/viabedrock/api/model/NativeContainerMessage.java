/*
 * Describes a native container window by its context, menu id, sequence, kind and title flags,
 * plus the kind's data values in later formats. The codec factory builds one Type for each format
 * number from 1 to 4, and all of them share one layout. A kind is rejected when the format is
 * below its minimumFormat. The slot count appears on the wire only for logical kinds, and data
 * values follow only from format 4 on. The constructor validates every instance, and ui turns a
 * message into a ContainerUi for a given JsonUiProgram.
 */
package net.draberia.viabedrock.api.model;

import com.viaversion.viaversion.api.type.Type;
import com.viaversion.viaversion.api.type.Types;

import io.netty.buffer.ByteBuf;

import java.nio.charset.StandardCharsets;
import java.util.List;

import net.draberia.viabedrock.api.resourcepack.ui.ContainerUi;
import net.draberia.viabedrock.api.resourcepack.ui.JsonUiProgram;

public record NativeContainerMessage(
    int context,
    int menuId,
    long sequence,
    ContainerUi.Kind kind,
    String conditionTitle,
    boolean localizeTitle,
    boolean nativeActions,
    boolean awaitingContents,
    List<Integer> data,
    int containerSlots
) {

    public static final String CHANNEL = "viabedrock:native_container_inputs_v1";
    public static final String CURRENT_CHANNEL = "viabedrock:native_container_inputs_v2";
    public static final String FAMILIES_CHANNEL = "viabedrock:native_container_inputs_v3";
    public static final String WORKSTATIONS_CHANNEL = "viabedrock:native_container_inputs_v4";
    public static final int MAX_PAYLOAD_BYTES = 1 << 20;
    private static final int MAX_TITLE_BYTES = 8192;
    public static final Type<NativeContainerMessage> TYPE = codec(1);
    public static final Type<NativeContainerMessage> CURRENT_TYPE = codec(2);
    public static final Type<NativeContainerMessage> FAMILIES_TYPE = codec(3);
    public static final Type<NativeContainerMessage> WORKSTATIONS_TYPE = codec(4);

    public NativeContainerMessage {
        if (
            context < 1
                || menuId < 0
                || menuId > 255
                || sequence <= 0
                || kind == null
                || conditionTitle == null
        ) {
            throw new IllegalArgumentException("Invalid native container identity");
        }
        kind.validateContainerSlots(containerSlots);
        data = List.copyOf(data);
        kind.validateData(data);
        // The title limit is counted in UTF-8 bytes, the same unit readString checks against
        // MAX_TITLE_BYTES, so any constructed message's title passes the reader's length check.
        if (conditionTitle.getBytes(StandardCharsets.UTF_8).length > MAX_TITLE_BYTES) {
            throw new IllegalArgumentException("Native container title exceeds the payload limit");
        }
    }

    private static Type<NativeContainerMessage> codec(final int format) {
        return new Type<>(NativeContainerMessage.class) {
            @Override
            public NativeContainerMessage read(final ByteBuf buffer) {
                if (
                    buffer.readableBytes() > MAX_PAYLOAD_BYTES
                        || Types.VAR_INT.readPrimitive(buffer) != format
                        || Types.VAR_INT.readPrimitive(buffer) != 2225
                ) {
                    throw new IllegalArgumentException("Unsupported native container message");
                }
                final int context = Types.VAR_INT.readPrimitive(buffer);
                final int menuId = Types.VAR_INT.readPrimitive(buffer);
                final long sequence = Types.VAR_LONG.readPrimitive(buffer);
                final ContainerUi.Kind kind = ContainerUi.Kind.fromWireId(buffer.readUnsignedByte());
                // Checked right after the kind byte, so an older format rejects a newer family
                // before any further field is parsed.
                requireFamily(format, kind);
                // Non-logical kinds take their fixed slot count from kind.containerSlots(), so
                // only logical kinds spend a varint on it. write applies the same logical() test.
                final int containerSlots = kind.logical()
                    ? Types.VAR_INT.readPrimitive(buffer)
                    : kind.containerSlots();
                final String title = readString(buffer, MAX_TITLE_BYTES);
                final int flags = buffer.readUnsignedByte();
                // Only the low three bits are defined: bit 0 is localizeTitle, bit 1 is
                // nativeActions and bit 2 is awaitingContents. For example, 5 sets localizeTitle
                // and awaitingContents, while 8 throws.
                if ((flags & ~7) != 0) throw new IllegalArgumentException("Unknown native container flags");
                // Formats 1 to 3 carry no data values and decode to an empty list. Format 4 reads
                // as many varints as the kind's initial data holds.
                final List<Integer> data = format >= 4
                    ? NativeContainerData.readData(buffer, kind)
                    : List.of();
                if (buffer.isReadable()) throw new IllegalArgumentException("Trailing native container data");
                return new NativeContainerMessage(
                    context,
                    menuId,
                    sequence,
                    kind,
                    title,
                    (flags & 1) != 0,
                    (flags & 2) != 0,
                    (flags & 4) != 0,
                    data,
                    containerSlots
                );
            }

            @Override
            public void write(final ByteBuf buffer, final NativeContainerMessage value) {
                // Checked before any byte is written, so a rejected kind leaves the buffer
                // untouched.
                requireFamily(format, value.kind);
                final byte[] title = value.conditionTitle.getBytes(StandardCharsets.UTF_8);
                Types.VAR_INT.writePrimitive(buffer, format);
                Types.VAR_INT.writePrimitive(buffer, 2225);
                Types.VAR_INT.writePrimitive(buffer, value.context);
                Types.VAR_INT.writePrimitive(buffer, value.menuId);
                Types.VAR_LONG.writePrimitive(buffer, value.sequence);
                buffer.writeByte(value.kind.wireId());
                if (value.kind.logical()) Types.VAR_INT.writePrimitive(buffer, value.containerSlots);
                writeString(buffer, title);
                buffer.writeByte((value.localizeTitle ? 1 : 0)
                    | (value.nativeActions ? 2 : 0)
                    | (value.awaitingContents ? 4 : 0));
                if (format >= 4) NativeContainerData.writeData(buffer, value.data);
            }
        };
    }

    public ContainerUi ui(final JsonUiProgram program) {
        return ContainerUi.forContext(
            program,
            new ContainerUi.Title(conditionTitle, localizeTitle),
            nativeActions
        );
    }

    /**
     * Fails when the codec's format number is below kind.minimumFormat(). For example, a kind
     * whose minimum is 3 is refused by formats 1 and 2, on both read and write.
     */
    private static void requireFamily(
        final int format,
        final ContainerUi.Kind kind
    ) {
        if (format < kind.minimumFormat()) {
            throw new IllegalArgumentException("Native container family requires a newer channel");
        }
    }

    private static String readString(final ByteBuf buffer, final int limit) {
        final int length = Types.VAR_INT.readPrimitive(buffer);
        // The length is bounded by the caller's limit and by the bytes remaining, so a bad prefix
        // throws here instead of reading past the payload.
        if (length < 0 || length > limit || length > buffer.readableBytes()) {
            throw new IllegalArgumentException("Invalid native container string length");
        }
        return buffer.readCharSequence(length, StandardCharsets.UTF_8).toString();
    }

    private static void writeString(final ByteBuf buffer, final byte[] bytes) {
        Types.VAR_INT.writePrimitive(buffer, bytes.length);
        buffer.writeBytes(bytes);
    }
}
