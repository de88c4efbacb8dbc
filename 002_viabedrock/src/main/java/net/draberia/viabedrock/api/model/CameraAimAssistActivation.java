/*
 * Tracks aim-assist activation and turns state changes into requests. `update` compares the epoch,
 * the camera preset index and the allowed flag with the last call, and returns null when nothing
 * changed. Otherwise it builds either a preset activation or a plain request. The static helpers
 * decide from the camera perspective whether aim assist is allowed. The nested records carry the
 * wire payloads: `Request` is a length-prefixed name plus an action byte, and `Control` is a
 * versioned view sequence plus a flag.
 */
package net.draberia.viabedrock.api.model;

import com.viaversion.viaversion.api.type.Type;
import com.viaversion.viaversion.api.type.Types;

import io.netty.buffer.ByteBuf;

import java.nio.charset.StandardCharsets;
import java.util.Objects;

import net.draberia.viabedrock.protocol.model.CameraAimAssistData;
import net.draberia.viabedrock.protocol.model.CameraPreset;
import net.draberia.viabedrock.protocol.types.BedrockTypes;

public final class CameraAimAssistActivation {

    private long epoch = -1;
    private long preset = Long.MIN_VALUE;
    /**
     * This starts as null, so `Objects.equals` fails on the first `update`, and that call always
     * records state and returns something or null from the definitions check.
     */
    private Boolean allowed;

    public Request update(final long epoch, final CameraAimAssistView.Context camera, final CameraAimAssistData.Definitions definitions, final boolean allowed) {
        // With no camera the preset index is -1, so moving between "no camera" and a camera counts
        // as a change.
        final long preset = camera == null ? -1 : camera.presetIndex();
        if (this.epoch == epoch && this.preset == preset && Objects.equals(this.allowed, allowed)) return null;
        // State is stored before the definitions lookup. A preset that is missing from the
        // definitions therefore returns null once, and the identical next call also returns null.
        this.epoch = epoch;
        this.preset = preset;
        this.allowed = allowed;
        if (allowed && camera != null && camera.preset().aimAssist() != null) {
            final CameraPreset.AimAssist aim = camera.preset().aimAssist();
            // When the camera's aim assist names no preset, the lookup falls back to the default
            // preset name.
            final String name = aim.preset() == null ? "minecraft:aim_assist_default" : aim.preset();
            if (definitions.presets().stream().noneMatch(p -> p.name().equals(name))) return null;
            // Action 0 with the camera preset name is used only when aim assist is allowed, the
            // camera preset defines aim assist, and that aim preset exists in the definitions.
            return new Request(camera.preset().name(), 0, true);
        }
        // Every other case sends an empty name with action 1 and the current allowed flag.
        return new Request("", 1, allowed);
    }

    public static boolean allowed(final CameraAimAssistView.Context camera, final boolean localFirstPerson) {
        // With no camera, first person maps to option 0 (not allowed) and any other perspective
        // maps to 1 (allowed).
        if (camera == null) return perspectiveAllowed(localFirstPerson ? 0 : 1);
        return switch (camera.base()) {
            case FIRST_PERSON -> perspectiveAllowed(0);
            case THIRD_PERSON, THIRD_PERSON_FRONT -> perspectiveAllowed(1);
            // Free, orbit and boom cameras pass null, which `perspectiveAllowed` treats as
            // allowed.
            case FREE, FOLLOW_ORBIT, FIXED_BOOM -> perspectiveAllowed(null);
        };
    }

    static boolean perspectiveAllowed(final Integer option) {
        // Only an explicit 0 disallows; null and every other number allow.
        return option == null || option != 0;
    }

    public record Request(String cameraPreset, int action, boolean allowed) {
        public static final Type<Request> TYPE = new Type<>(Request.class) {
            @Override
            public Request read(final ByteBuf buffer) {
                final int length = BedrockTypes.UNSIGNED_VAR_INT.readPrimitive(buffer);
                // The name length must be at most 64 bytes and no larger than the remaining
                // buffer, so a corrupt prefix cannot over-read.
                if (length < 0 || length > 64 || length > buffer.readableBytes()) {
                    throw new IllegalArgumentException("Invalid aim-assist camera name length");
                }
                return new Request(buffer.readCharSequence(length, StandardCharsets.UTF_8).toString(), buffer.readUnsignedByte(), buffer.readBoolean());
            }

            @Override
            public void write(final ByteBuf buffer, final Request value) {
                final byte[] name = value.cameraPreset.getBytes(StandardCharsets.UTF_8);
                // Names are cut to their first 64 UTF-8 bytes so the reader's limit holds. For
                // example, a 100-byte name goes out as 64 bytes with a length prefix of 64.
                final int length = Math.min(64, name.length);
                BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(buffer, length);
                buffer.writeBytes(name, 0, length).writeByte(value.action).writeBoolean(value.allowed);
            }
        };

        public Request {
            Objects.requireNonNull(cameraPreset);
            // Up to 1024 characters is accepted here, although `write` sends at most 64 bytes. The
            // action must fit the single unsigned byte it is written as.
            if (cameraPreset.length() > 1024 || action < 0 || action > 255) {
                throw new IllegalArgumentException("Invalid aim-assist activation request");
            }
        }
    }

    public record Control(long viewSequence, boolean allowed) {
        public static final String CHANNEL = "viabedrock:camera_aim_assist_control_v1";

        public static final Type<Control> TYPE = new Type<>(Control.class) {
            @Override
            public Control read(final ByteBuf b) {
                // The header is version 1 followed by the magic 2225, the same magic as the other
                // channel payloads here.
                if (Types.VAR_INT.readPrimitive(b) != 1 || Types.VAR_INT.readPrimitive(b) != 2225) {
                    throw new IllegalArgumentException("Unsupported aim-assist control format");
                }
                final Control control = new Control(b.readLong(), b.readBoolean());
                // Any byte after the flag means a newer or wrong layout, so it is rejected.
                if (b.isReadable()) throw new IllegalArgumentException("Unexpected aim-assist control fields");
                return control;
            }

            @Override
            public void write(final ByteBuf b, final Control value) {
                Types.VAR_INT.writePrimitive(b, 1);
                Types.VAR_INT.writePrimitive(b, 2225);
                b.writeLong(value.viewSequence).writeBoolean(value.allowed);
            }
        };

        public Control {
            // The sequence is sent as a signed long, so negative values are excluded at
            // construction and when decoding.
            if (viewSequence < 0) throw new IllegalArgumentException("Invalid aim-assist view sequence");
        }
    }

}
