// Stand-in for the Molang runtime's value type (org.redlance.mocha.runtime.value.Value); hands on to the served Molang evaluator team.unnamed:mocha.
package org.redlance.mocha.runtime.value;

/**
 * A Molang result: a number, a string or another value of the served evaluator, read as number,
 * boolean or string.
 */
public final class Value {
    private final team.unnamed.mocha.runtime.value.Value value;

    private Value(final team.unnamed.mocha.runtime.value.Value value) {
        this.value = value;
    }

    /**
     * A null result (a script with no return) reads as zero.
     */
    public static Value of(final team.unnamed.mocha.runtime.value.Value value) {
        return new Value(value == null ? team.unnamed.mocha.runtime.value.Value.nil() : value);
    }

    public team.unnamed.mocha.runtime.value.Value value() {
        return this.value;
    }

    public float getAsNumber() {
        return (float) this.value.getAsNumber();
    }

    public boolean getAsBoolean() {
        return this.value.getAsBoolean();
    }

    public String getAsString() {
        return this.value.getAsString();
    }

    public boolean isString() {
        return this.value.isString();
    }

    @Override
    public String toString() {
        return String.valueOf(this.value);
    }
}
