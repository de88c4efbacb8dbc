/*
 * Mirrors Bedrock title packets into native HUD title inputs, tracking title, subtitle, timings
 * and whether a title period is still running. Title packets start a period using the configured
 * timing. Subtitle packets either join the running period or are staged for the next title; Times
 * and Reset only change the timing for later titles. After each visible change the title page is
 * resolved from the resource pack, and a clear is sent once when a shown native title no longer
 * resolves. The clock is injectable so period expiry can be driven without real time.
 */
package net.draberia.viabedrock.protocol.storage;

import com.viaversion.viaversion.api.connection.StorableObject;
import com.viaversion.viaversion.libs.gson.JsonObject;

import java.util.function.LongSupplier;

import net.draberia.viabedrock.api.model.NativeHudInputs;
import net.draberia.viabedrock.api.resourcepack.ui.HudTitleUi;
import net.draberia.viabedrock.api.resourcepack.ui.UiRetainedBindings;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.SetTitlePacket_TitleType;

public final class NativeHudTitleState implements StorableObject {
    /**
     * 20 ticks per second, so one tick is 50,000,000 ns.
     */
    private static final long NANOS_PER_TICK = 1_000_000_000L / 20;

    private final LongSupplier clock;
    private String title = "";
    private String subtitle = "";
    /**
     * Subtitle received outside a period, applied by the next title.
     */
    private String staged = "";
    private Timing configuredTiming = Timing.DEFAULT;
    private Timing activeTiming = Timing.DEFAULT;
    /**
     * Clock value at which the title's fade-in, stay and fade-out have all elapsed.
     */
    private long periodEnd;
    private boolean period;
    /**
     * False after Clear or period expiry; while false, subtitles are stored but no native input is
     * sent.
     */
    private boolean factory;
    private boolean nativeTitle;
    private UiRetainedBindings factoryBindings = new UiRetainedBindings();
    private final UiRetainedBindings rootBindings = new UiRetainedBindings();

    public NativeHudTitleState() {
        this(System::nanoTime);
    }

    public NativeHudTitleState(final LongSupplier clock) {
        this.clock = clock;
    }

    public String title() {
        return this.title;
    }

    public String subtitle() {
        return this.subtitle;
    }

    public UiRetainedBindings rootBindings() {
        return this.rootBindings;
    }

    public NativeHudInputs update(final SetTitlePacket_TitleType type, final String content, final int fadeIn, final int stay, final int fadeOut,
                                  final ResourcePackStorage packs, final int context) {
        final boolean start;
        switch (type) {
            case Title, TitleTextObject -> {
                // A new title takes the configured timing and starts a fresh display period.
                this.title = content;
                this.subtitle = this.staged;
                this.staged = "";
                this.activeTiming = this.configuredTiming;
                // Example: the default timing is 10 + 70 + 20 = 100 ticks, so the period ends
                // 5,000,000,000 ns after now.
                this.periodEnd = this.clock.getAsLong() + (long) this.activeTiming.ticks() * NANOS_PER_TICK;
                this.period = true;
                this.factory = true;
                // Fresh bindings per title, so retained UI bindings do not carry over from one
                // title to the next.
                this.factoryBindings = new UiRetainedBindings();
                start = true;
            }
            case Subtitle, SubtitleTextObject -> {
                // Outside a visible title period the subtitle is staged for the next title.
                if (!this.inPeriod()) {
                    this.staged = content;
                    return null;
                }
                this.subtitle = content;
                if (!this.factory) {
                    return null;
                }
                start = false;
            }
            case Times -> {
                // Negative values keep the previous timing and each value is capped at 72000
                // ticks; a running title keeps its active timing.
                this.configuredTiming = this.configuredTiming.update(fadeIn, stay, fadeOut);
                return null;
            }
            case Clear -> {
                // Clearing the factory makes resolution fail below, which sends a clear if a
                // native title was shown.
                this.factory = false;
                start = false;
            }
            case Reset -> {
                // Only the configured timing resets; the text and any running title stay.
                this.configuredTiming = Timing.DEFAULT;
                return null;
            }
            default -> {
                return null;
            }
        }
        final JsonObject parameters = NativeHudInputs.title(this.title, this.subtitle, this.activeTiming.fadeIn,
                this.activeTiming.stay, this.activeTiming.fadeOut, this.factoryBindings);
        // An empty title never resolves, so a Title packet with empty text clears a shown native
        // title.
        final var resolved = this.factory && !this.title.isEmpty()
                ? new HudTitleUi(this.title, this.subtitle, this.activeTiming.fadeIn,
                this.activeTiming.stay, this.activeTiming.fadeOut, this.factoryBindings).resolve(packs.getJsonUiProgram())
                : null;
        if (resolved == null) {
            // Clear a previously shown native title once it no longer resolves.
            if (!this.nativeTitle) {
                return null;
            }
            this.nativeTitle = false;
            return NativeHudInputs.clear(context, NativeHudInputs.Kind.TITLE);
        }
        this.nativeTitle = true;
        // A new title restarts the presentation; subtitle and clear updates keep it.
        return new NativeHudInputs(context, NativeHudInputs.Kind.TITLE, parameters.toString(), start, this.activeTiming.ticks());
    }

    private boolean inPeriod() {
        // Comparing the difference rather than the two values keeps expiry correct if the clock
        // value wraps around.
        if (this.period && this.clock.getAsLong() - this.periodEnd >= 0) {
            this.period = false;
            this.factory = false;
            this.nativeTitle = false;
        }
        return this.period;
    }

    private record Timing(int fadeIn, int stay, int fadeOut) {
        private static final Timing DEFAULT = new Timing(10, 70, 20);

        private Timing update(final int fadeIn, final int stay, final int fadeOut) {
            return new Timing(fadeIn < 0 ? this.fadeIn : Math.min(fadeIn, 72000),
                    stay < 0 ? this.stay : Math.min(stay, 72000),
                    fadeOut < 0 ? this.fadeOut : Math.min(fadeOut, 72000));
        }

        private int ticks() {
            return this.fadeIn + this.stay + this.fadeOut;
        }
    }
}
