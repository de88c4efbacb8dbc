/*
 * Builds the parts of a native UI context exchange: a SHA-256 token over fixed identity strings
 * plus a sources key, a JsonUiProgram built from the UI-related files of each actor library layer,
 * and a Confirmation message with its own wire type. Confirmation.TYPE writes FORMAT and the
 * constant 2225 before the generation and token, and read rejects any payload whose leading values
 * differ. Generation zero with an empty token is the withdrawal form, and a positive generation
 * must carry a token shaped like the output of token().
 */
package net.draberia.viabedrock.api.resourcepack.ui;

import com.viaversion.viaversion.api.type.Type;
import com.viaversion.viaversion.api.type.Types;

import io.netty.buffer.ByteBuf;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HexFormat;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import net.draberia.viabedrock.api.resourcepack.NativeActorLibrary;
import net.draberia.viabedrock.api.resourcepack.ResourcePack;
import net.draberia.viabedrock.api.resourcepack.content.InMemoryContent;
import net.draberia.viabedrock.api.resourcepack.definition.TextDefinitions;

public final class NativeUiContext {

    public static final String CHANNEL = "viabedrock:native_ui_context_v1";
    private static final int FORMAT = 1;
    /**
     * Matches exactly what HexFormat.of() produces for a 32-byte digest: 64 lowercase hex
     * characters.
     */
    private static final Pattern TOKEN = Pattern.compile("[0-9a-f]{64}");

    private NativeUiContext() {
    }

    /**
     * Derives a SHA-256 token from the context format, protocol version, build, built-in UI identity and the given sources key.
     */
    public static String token(final String sourcesKey) {
        try {
            final MessageDigest digest = MessageDigest.getInstance("SHA-256");
            for (final String part : List.of(
                "viabedrock-ui-context",
                Integer.toString(FORMAT),
                Integer.toString(2225),
                "git-ViaBedrock-0.0.32-StackAnvil:b071dc2f",
                JsonUiProgram.builtinIdentity(),
                sourcesKey
            )) {
                digest.update(part.getBytes(StandardCharsets.UTF_8));
                // A zero byte after each part keeps the boundaries distinct, so the parts "ab","c"
                // and "a","bc" give different digests.
                digest.update((byte) 0);
            }

            return HexFormat.of().formatHex(digest.digest());
        } catch (final NoSuchAlgorithmException impossible) {
            // Every Java platform must provide SHA-256, so this branch is not expected to run.
            throw new IllegalStateException(impossible);
        }
    }

    /**
     * Packs keep the bottom-to-top order of the layers, and each pack holds only the files that
     * programFile accepts. Server packs are kept in an identity set, so the predicate given to
     * JsonUiProgram is true only for these exact pack instances.
     */
    public static JsonUiProgram program(final List<NativeActorLibrary.Layer> bottomToTop) {
        final List<ResourcePack> packs = new ArrayList<>(bottomToTop.size());
        final Set<ResourcePack> servers = Collections.newSetFromMap(new IdentityHashMap<>());
        for (final NativeActorLibrary.Layer layer : bottomToTop) {
            final InMemoryContent content = new InMemoryContent();
            layer.selectedFiles(NativeUiContext::programFile).forEach(content::put);
            final ResourcePack pack = new ResourcePack(content);
            packs.add(pack);
            if (layer.server()) {
                servers.add(pack);
            }
        }
        // Texts come from the same filtered packs, so each layer contributes only its
        // texts/en_US.lang.
        final TextDefinitions texts = new TextDefinitions(packs);
        return new JsonUiProgram(packs, servers::contains, texts::translate);
    }

    private static boolean programFile(final String path) {
        return path.equals("manifest.json")
            || path.equals("pack_manifest.json")
            || path.startsWith("ui/")
            || path.startsWith("textures/")
            || path.startsWith("font/")
            || path.equals("texts/en_US.lang");
    }

    public record Confirmation(int generation, String token) {

        public static final Type<Confirmation> TYPE = new Type<>(Confirmation.class) {
            @Override
            public Confirmation read(final ByteBuf buffer) {
                // The size limit is checked before anything is read; a valid payload is four
                // varints plus at most 64 token bytes, well under 128. Because of the
                // short-circuit, the 2225 varint is read only after FORMAT has matched.
                if (buffer.readableBytes() > 128 || Types.VAR_INT.readPrimitive(buffer) != FORMAT || Types.VAR_INT.readPrimitive(buffer) != 2225) {
                    throw new IllegalArgumentException("Unsupported native UI context");
                }
                final int generation = Types.VAR_INT.readPrimitive(buffer);
                final int length = Types.VAR_INT.readPrimitive(buffer);
                // The token must use up the rest of the buffer: 0 bytes for a withdrawal or 64 for
                // a token, and any trailing byte fails. The constructor then checks that the
                // generation and token belong together.
                if ((length != 0 && length != 64) || buffer.readableBytes() != length) {
                    throw new IllegalArgumentException("Invalid native UI context token");
                }
                return new Confirmation(generation, buffer.readCharSequence(length, StandardCharsets.US_ASCII).toString());
            }

            @Override
            public void write(final ByteBuf buffer, final Confirmation value) {
                Types.VAR_INT.writePrimitive(buffer, FORMAT);
                Types.VAR_INT.writePrimitive(buffer, 2225);
                Types.VAR_INT.writePrimitive(buffer, value.generation);
                // The character count is written as the length; it equals the byte count because
                // the constructor admits only an empty or hex token.
                Types.VAR_INT.writePrimitive(buffer, value.token.length());
                buffer.writeCharSequence(value.token, StandardCharsets.US_ASCII);
            }
        };

        public Confirmation {
            // For example (0, "") is accepted, while (0, a 64-character hex token), (5, "") and
            // any negative generation are rejected.
            if (generation < 0 || token == null || (generation == 0 ? !token.isEmpty() : !TOKEN.matcher(token).matches())) {
                throw new IllegalArgumentException("Invalid native UI context");
            }
        }

        public static Confirmation withdrawal() {
            return new Confirmation(0, "");
        }
    }
}
