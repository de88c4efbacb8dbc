/*
 * Parses a JSON UI size or offset into signed terms, each a factor on one reference extent, and
 * resolves them later against the extents that layout supplies. parse turns a number into one
 * pixel term and a string into a term list. interpolate blends two lists for animations, and uses
 * lets a caller see which extents a dimension needs before resolving it.
 */
package com.viaversion.viafabricplus.bedrock.screen.ui;

import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One axis of a JSON UI size or offset: a sum of terms such as {@code "100% - 10px"}, {@code "50%c"},
 * {@code "fill"} or {@code "default"}. An empty sum is zero.
 */
public record NativeUiDimension(List<Term> terms) {
    /**
     * Group 1 is the sign, group 2 the whole word, group 3 the number and group 4 the unit;
     * listing "%cm" before "%c" keeps a whole "%cm" as one unit.
     */
    private static final Pattern TERM = Pattern.compile(
        "\\s*([+-])?\\s*(fill|default|(\\d+(?:\\.\\d*)?|\\.\\d+)\\s*(px|%cm|%c|%sm|%x|%y|%)?)\\s*");

    public NativeUiDimension {
        terms = List.copyOf(terms);
    }

    /**
     * Numbers are pixels; strings are parsed as a sum of terms. A missing or null value gives null.
     */
    public static NativeUiDimension parse(final JsonElement value) {
        if (value == null || value.isJsonNull()) return null;
        if (!value.isJsonPrimitive()) throw new IllegalArgumentException("Invalid native UI dimension");
        if (value.getAsJsonPrimitive().isNumber()) {
            final float number = value.getAsFloat();
            if (!Float.isFinite(number)) throw new IllegalArgumentException("Non-finite native UI dimension");
            return new NativeUiDimension(List.of(new Term(number, Unit.PIXEL)));
        }
        // Lower-casing lets "FILL" or "50PX" parse; an empty string skips the loop and gives a
        // dimension that resolves to 0.
        final String text = value.getAsString().toLowerCase(Locale.ROOT);
        final List<Term> terms = new ArrayList<>();
        final Matcher matcher = TERM.matcher(text);
        int position = 0;
        while (position < text.length()) {
            // Every term after the first needs its sign, so "10 20" is rejected.
            if (!matcher.find(position) || matcher.start() != position || !terms.isEmpty() && matcher.group(1) == null) {
                throw new IllegalArgumentException("Invalid native UI dimension: " + text);
            }
            final float sign = "-".equals(matcher.group(1)) ? -1.0F : 1.0F;
            final String word = matcher.group(2);
            // A sign applies to fill and default too, so "-fill" is a FILL term of -1.
            if (word.equals("fill")) terms.add(new Term(sign, Unit.FILL));
            else if (word.equals("default")) terms.add(new Term(sign, Unit.DEFAULT));
            else {
                final float number = sign * Float.parseFloat(matcher.group(3));
                final String unit = matcher.group(4) == null ? "px" : matcher.group(4);
                terms.add(switch (unit) {
                    // Percentages are stored as fractions, so "50%" becomes 0.5 of the parent
                    // extent; %sm and %cm map to the same units as % and %c.
                    case "%", "%sm" -> new Term(number / 100.0F, Unit.PARENT);
                    case "%c", "%cm" -> new Term(number / 100.0F, Unit.CONTENT);
                    case "%x" -> new Term(number / 100.0F, Unit.WIDTH);
                    case "%y" -> new Term(number / 100.0F, Unit.HEIGHT);
                    default -> new Term(number, Unit.PIXEL);
                });
            }
            position = matcher.end();
        }
        return new NativeUiDimension(terms);
    }

    /**
     * Blends two sums term by term, so "0%" to "100%" at 0.5 gives "50%".
     */
    public NativeUiDimension interpolate(final NativeUiDimension to, final float factor) {
        final List<Term> result = new ArrayList<>();
        for (final Term term : this.terms) result.add(new Term(term.value * (1.0F - factor), term.unit));
        for (final Term term : to.terms) result.add(new Term(term.value * factor, term.unit));
        // The result keeps every term of both sides, so blending again makes the list longer
        // instead of merging equal units.
        return new NativeUiDimension(result);
    }

    public boolean uses(final Unit unit) {
        return this.terms.stream().anyMatch(term -> term.unit == unit);
    }

    /**
     * @param other the node's own extent on the other axis, for %x and %y
     * @param natural the extent "default" stands for
     */
    public float resolve(final float parent, final float content, final float fill, final float other, final float natural) {
        float result = 0.0F;
        for (final Term term : this.terms) {
            // Example: "100% - 10px" is 1.0 PARENT plus -10 PIXEL, which resolves to 190 against a
            // parent of 200.
            result += term.value * switch (term.unit) {
                case PIXEL -> 1.0F;
                case PARENT -> parent;
                case CONTENT -> content;
                case WIDTH, HEIGHT -> other;
                case FILL -> fill;
                case DEFAULT -> natural;
            };
        }
        return result;
    }

    public enum Unit {
        PIXEL,
        PARENT,
        CONTENT,
        WIDTH,
        HEIGHT,
        FILL,
        DEFAULT
    }

    public record Term(float value, Unit unit) {
    }
}
