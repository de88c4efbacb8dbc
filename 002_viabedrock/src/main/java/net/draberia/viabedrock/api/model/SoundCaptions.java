/*
 * Decides which sounds get captions (admits) and on which side they appear (direction), keeps the
 * list of shown captions, and reports them with an opacity. refresh adds an entry with no start
 * time. The next advance stamps that start time and drops entries whose lifetime has passed.
 * visible reports only started entries, measured against the clock of the last advance. Entries
 * are kept in an ArrayList with index 0 the newest, and overflow trims the oldest.
 */
package net.draberia.viabedrock.api.model;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.draberia.viabedrock.protocol.model.Position3f;

/**
 * The captions on screen: at most MAX_CAPTIONS, newest first. A caption stays for its lifetime,
 * fully opaque for the first half and fading out over the second. Time comes from advance.
 */
public final class SoundCaptions {

    public static final int MAX_CAPTIONS = 8;

    private final List<Entry> entries = new ArrayList<>();
    private long now;

    /**
     * LEFT or RIGHT when the source lies more than 30 degrees to that side of the listener's view,
     * otherwise CENTER; own sounds are always CENTER.
     */
    public static Direction direction(final Position3f source, final Position3f listener, final Position3f forward, final Position3f up, final boolean ownSound) {
        // Offset from the listener to the source. A zero or NaN length falls to CENTER through the
        // negated comparison, which also prevents the division by zero below.
        final float x = source.x() - listener.x(), y = source.y() - listener.y(), z = source.z() - listener.z();
        final float length = (float) Math.sqrt(x * x + y * y + z * z);
        if (ownSound || !(length > 1.0E-4F)) return Direction.CENTER;
        // forward x up points to the listener's right.
        final float rightX = forward.y() * up.z() - forward.z() * up.y();
        final float rightY = forward.z() * up.x() - forward.x() * up.z();
        final float rightZ = forward.x() * up.y() - forward.y() * up.x();
        // With forward and up of unit length and perpendicular, side is the cosine of the angle
        // between the source direction and the right vector. A side of 0.5 means 60 degrees from
        // right, which is 30 degrees out of the forward-up plane.
        final float side = (x * rightX + y * rightY + z * rightZ) / length;
        return side > 0.5F ? Direction.RIGHT : side < -0.5F ? Direction.LEFT : Direction.CENTER;
    }

    /**
     * A sound gets a caption when captions are enabled, it is audible and has a caption key, and
     * it is not an ambient sound while those are hidden.
     */
    public static boolean admits(final String name, final String key, final float volume, final boolean enabled, final boolean ambientDisabled) {
        // name is only dereferenced when ambientDisabled is true. A null or empty key never gets a
        // caption.
        return enabled && volume > 0.0F && key != null && !key.isEmpty() && !(ambientDisabled && name.startsWith("ambient."));
    }

    /**
     * Shows the text for lifetimeMillis from the next advance. The same text (and ownership)
     * already on screen restarts in place with the new direction instead of showing twice.
     */
    public void refresh(final String text, final Direction direction, final boolean ownSound, final int lifetimeMillis) {
        // Matching uses text and ownership only, so the same text coming from another direction
        // replaces the old entry rather than adding a second one.
        this.entries.removeIf(entry -> entry.text.equals(text) && entry.ownSound == ownSound);
        // Milliseconds become nanoseconds, and a zero or negative lifetime becomes 1 ms. started
        // stays null until the next advance, so the caption is not visible before then.
        this.entries.addFirst(new Entry(text, direction, ownSound, Math.max(1L, lifetimeMillis) * 1_000_000L));
        while (this.entries.size() > MAX_CAPTIONS) this.entries.removeLast();
    }

    public void clear() {
        this.entries.clear();
    }

    /**
     * Moves the clock to nanos (System.nanoTime) and drops expired captions.
     */
    public void advance(final long nanos) {
        this.now = nanos;
        final Iterator<Entry> iterator = this.entries.iterator();
        while (iterator.hasNext()) {
            final Entry entry = iterator.next();
            // A new entry starts at the first advance after refresh, so its full lifetime counts
            // from that tick rather than from when it was added.
            if (entry.started == null) entry.started = nanos;
            // Subtracting nanoTime values stays correct across wrap-around, whereas comparing them
            // directly would not. Example: a 2000 ms lifetime expires at the first advance at
            // least 2e9 ns after started.
            if (nanos - entry.started >= entry.lifetime) iterator.remove();
        }
    }

    public List<Caption> visible(final boolean hideOwn) {
        final List<Caption> visible = new ArrayList<>();
        for (final Entry entry : this.entries) {
            if (entry.started == null || hideOwn && entry.ownSound) continue;
            // age runs from 0 to just under 1 for a live entry. 2(1 - age) is clamped to 1, so the
            // caption stays opaque up to age 0.5 and then fades linearly; age 0.75 gives opacity
            // 0.5.
            final float age = (float) (this.now - entry.started) / entry.lifetime;
            visible.add(new Caption(entry.text, Math.clamp(2.0F * (1.0F - age), 0.0F, 1.0F), entry.ownSound, entry.direction));
        }
        return visible;
    }

    public enum Direction {
        LEFT,
        CENTER,
        RIGHT
    }

    public record Caption(String text, float opacity, boolean ownSound, Direction direction) {
    }

    /**
     * One caption on the list. started is null until the first advance after it was added, and
     * holds the nanoTime of that advance afterwards.
     */
    private static final class Entry {
        private final String text;
        private final Direction direction;
        private final boolean ownSound;
        private final long lifetime;
        private Long started;

        private Entry(final String text, final Direction direction, final boolean ownSound, final long lifetime) {
            this.text = text;
            this.direction = direction;
            this.ownSound = ownSound;
            this.lifetime = lifetime;
        }
    }
}
