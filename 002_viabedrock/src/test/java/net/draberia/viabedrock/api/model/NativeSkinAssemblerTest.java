/*
 * Checks that NativeSkinAssembler rebuilds a skin only once its last fragment has arrived, and
 * that it rejects fragments that skip ahead. The fragments helper encodes one large skin with
 * NativeSkinFragment.encode and cuts it with NativeSkinFragment.split, so both tests feed the
 * assembler real fragments in their sent order, all under one random request id.
 */
package net.draberia.viabedrock.api.model;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.draberia.viabedrock.protocol.model.SkinData;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

class NativeSkinAssemblerTest {

    private static List<NativeSkinFragment> fragments() {
        // A 512x512 skin encodes to just over 1 MiB, so it travels in five fragments.
        final SkinData skin = new SkinData("skin", "{}", new BufferedImage(512, 512, BufferedImage.TYPE_INT_ARGB), List.of(),
            new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB), "", "", "", false, false, false, false, "", "skin-full", "wide", "", List.of(), List.of(), false, "", "");
        final List<NativeSkinFragment> fragments = new ArrayList<>();
        // split hands each fragment to the callback in order, so the list ends up ordered first to
        // last, which the tests index into.
        NativeSkinFragment.split(UUID.randomUUID(), false, NativeSkinFragment.encode(skin), fragments::add);
        return fragments;
    }

    @Test
    void skinIsReadyAfterTheLastFragment() {
        final NativeSkinAssembler assembler = new NativeSkinAssembler();
        final List<NativeSkinFragment> fragments = fragments();
        // Every fragment but the last must return null, because the assembler has no complete skin
        // until the final one.
        for (final NativeSkinFragment fragment : fragments.subList(0, fragments.size() - 1)) assertNull(assembler.accept(fragment));
        // The last fragment returns the decoded SkinData; its full skin id and 512-pixel width
        // show that the whole image was put back together.
        final SkinData skin = assembler.accept(fragments.getLast());
        assertEquals("skin-full", skin.fullSkinId());
        assertEquals(512, skin.skinData().getWidth());
    }

    @Test
    void fragmentOutOfOrderIsRejected() {
        final NativeSkinAssembler assembler = new NativeSkinAssembler();
        final List<NativeSkinFragment> fragments = fragments();
        assembler.accept(fragments.getFirst());
        // After fragment 0 the assembler expects fragment 1; handing it fragment 2 must throw
        // rather than be buffered.
        assertThrows(IllegalArgumentException.class, () -> assembler.accept(fragments.get(2)));
    }
}
