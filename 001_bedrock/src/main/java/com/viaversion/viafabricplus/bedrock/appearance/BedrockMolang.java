/*
 * Evaluates Molang with the mocha interpreter against a Scope that binds query/q, variable/v,
 * context/c, math and any resource bindings. A caller sets the context and the per-frame queries
 * (queries also resets the completeness flag), may adjust anim_time or single queries, then
 * evaluates parsed Programs with value. hasCompleteQueries then tells whether any expression read
 * a query the frame lacked. Variables persist across frames in one binding, copy forks the whole
 * state, and value(Object) converts Java values to Molang values.
 */
package com.viaversion.viafabricplus.bedrock.appearance;

import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import net.draberia.viabedrock.api.model.MolangVariables;

import team.unnamed.mocha.parser.MolangParser;
import team.unnamed.mocha.parser.ast.AccessExpression;
import team.unnamed.mocha.parser.ast.ArrayAccessExpression;
import team.unnamed.mocha.parser.ast.BinaryExpression;
import team.unnamed.mocha.parser.ast.CallExpression;
import team.unnamed.mocha.parser.ast.ExecutionScopeExpression;
import team.unnamed.mocha.parser.ast.Expression;
import team.unnamed.mocha.parser.ast.TernaryConditionalExpression;
import team.unnamed.mocha.parser.ast.UnaryExpression;
import team.unnamed.mocha.runtime.ExpressionInterpreter;
import team.unnamed.mocha.runtime.Scope;
import team.unnamed.mocha.runtime.value.ArrayValue;
import team.unnamed.mocha.runtime.value.Function;
import team.unnamed.mocha.runtime.value.MutableObjectBinding;
import team.unnamed.mocha.runtime.value.NumberValue;
import team.unnamed.mocha.runtime.value.ObjectProperty;
import team.unnamed.mocha.runtime.value.ObjectValue;
import team.unnamed.mocha.runtime.value.StringValue;
import team.unnamed.mocha.runtime.value.Value;

/**
 * One Molang state: the frame's queries and context, the bindings of the resources, and variables
 * that live across frames. Names are looked up without regard to case.
 */
final class BedrockMolang {
    /**
     * Built once and shared by every state's scope.
     */
    private static final MutableObjectBinding MATH = math();
    private final Scope scope = Scope.create();
    private final MutableObjectBinding variables = new MutableObjectBinding();
    private final Map<String, Value> bindings = new HashMap<>();
    /**
     * Replaced by a new map on each queries call; animTime and query write into the current one.
     */
    private Map<String, Object> queries = new HashMap<>();
    private Map<String, Object> context = Map.of();
    /**
     * Starts true, so a state whose queries were never set reports complete until an unknown query
     * is read.
     */
    private boolean complete = true;

    BedrockMolang() {
        final ObjectValue query = new ObjectValue() {
            @Override
            public ObjectProperty getProperty(final String name) {
                // The name is lower-cased here and keys are lower-cased on the way in, so
                // q.Anim_Time and query.anim_time read the same entry.
                final Object value = BedrockMolang.this.queries.get(name.toLowerCase(Locale.ROOT));
                if (value == null) {
                    // An unknown query reads as 0, but the frame no longer counts as complete.
                    BedrockMolang.this.complete = false;
                    return null;
                }
                return ObjectProperty.property(value(value), true);
            }
        };
        final ObjectValue contextValue = new ObjectValue() {
            @Override
            public ObjectProperty getProperty(final String name) {
                final Object value = BedrockMolang.this.context.get(name.toLowerCase(Locale.ROOT));
                // Unlike a missing query, a missing context entry leaves the frame complete.
                return value == null ? null : ObjectProperty.property(value(value), true);
            }
        };
        this.bind(query, "query", "q");
        this.bind(this.variables, "variable", "v");
        this.bind(contextValue, "context", "c");
        this.bind(MATH, "math");
    }

    private void bind(final Value value, final String... names) {
        for (final String name : names) {
            // Every alias gets the same Value, so a write through v reaches the same binding as
            // one through variable.
            this.scope.set(name, value);
        }
    }

    /**
     * Binds a top-level name such as geometry, texture, material or array.
     */
    void binding(final String name, final Object value) {
        final Value bound = value(value);
        // Kept in a map as well as the scope so that copy can rebind the names in the new state.
        this.bindings.put(name, bound);
        this.scope.set(name, bound);
    }

    void context(final Map<String, Object> context) {
        this.context = lower(context);
    }

    /**
     * Sets the frame's queries; anim_time, life_time and delta_time are added unless the frame
     * brings its own. Starts a new frame for hasCompleteQueries.
     */
    void queries(final Map<String, Object> queries, final float lifeTime, final float animTime, final float deltaTime) {
        final Map<String, Object> frame = new HashMap<>();
        // The defaults go in first so that an entry of the same name in the caller's map overrides
        // them.
        frame.put("life_time", lifeTime);
        frame.put("anim_time", animTime);
        frame.put("delta_time", deltaTime);
        frame.putAll(lower(queries));
        // A fresh map each frame means values set by query or animTime never carry into the next
        // frame.
        this.queries = frame;
        this.complete = true;
    }

    /**
     * Sets anim_time for the animation evaluated next.
     */
    void animTime(final float time) {
        // Writes into the current frame's map, so the value holds until the next queries call.
        this.queries.put("anim_time", time);
    }

    /**
     * Sets one query of the current frame.
     */
    void query(final String name, final Object value) {
        this.queries.put(name.toLowerCase(Locale.ROOT), value);
    }

    /**
     * A state with the same variables and bindings that goes on independently.
     */
    BedrockMolang copy() {
        final BedrockMolang copy = new BedrockMolang();
        // Variables are set into the copy's own binding, so assigning a top-level variable in one
        // state does not change the other.
        copy.variables.setAllFrom(this.variables);
        this.bindings.forEach((name, value) -> copy.bind(value, name));
        copy.bindings.putAll(this.bindings);
        // Queries are copied because animTime and query mutate the map. The context map is shared
        // because it is only ever replaced.
        copy.queries = new HashMap<>(this.queries);
        copy.context = this.context;
        return copy;
    }

    void variables(final Map<String, Float> values) {
        values.forEach((name, value) -> this.variables.set(variableName(name), NumberValue.of(value)));
    }

    void variables(final MolangVariables values) {
        for (final MolangVariables.Member member : values.members()) {
            this.variables.set(variableName(member.name()), value(member.value()));
        }
    }

    private static String variableName(final String name) {
        final String lower = name.toLowerCase(Locale.ROOT);
        // Strips one 'variable.' or 'v.' prefix, so 'Variable.Speed' and 'v.speed' both become
        // 'speed'.
        return lower.startsWith("variable.") ? lower.substring(9) : lower.startsWith("v.") ? lower.substring(2) : lower;
    }

    private static Value value(final MolangVariables.Value value) {
        return switch (value) {
            case MolangVariables.Scalar scalar -> NumberValue.of(scalar.value());
            // Nested members become structs recursively, with lower-cased member names.
            case MolangVariables.Members members -> {
                final MutableObjectBinding struct = new MutableObjectBinding();
                for (final MolangVariables.Member member : members.members()) {
                    struct.set(member.name().toLowerCase(Locale.ROOT), value(member.value()));
                }
                yield struct;
            }
        };
    }

    /**
     * @return false once an expression read a query the frame does not provide
     */
    boolean hasCompleteQueries() {
        return this.complete;
    }

    org.redlance.mocha.runtime.value.Value value(final Program program) throws IOException {
        // A constant skips the interpreter entirely and cannot change the completeness flag.
        if (program.constant != null) {
            return org.redlance.mocha.runtime.value.Value.of(program.constant);
        }
        // Temporary variables live for one evaluation only.
        final MutableObjectBinding temp = new MutableObjectBinding();
        // The binding stays in the scope after the call, and the next evaluation replaces it with
        // a new empty one.
        this.bind(temp, "temp", "t");
        try {
            final ExpressionInterpreter<Void> interpreter = new ExpressionInterpreter<>(null, this.scope);
            Value result = Value.nil();
            // Statements run in order, and the result is the last statement's value. A return ends
            // the script early with the returned value, so 'v.a = 1; return v.a * 2; v.a = 5'
            // gives 2 and never runs the last assignment.
            for (final Expression expression : program.expressions) {
                result = expression.visit(interpreter);
                final Value returned = interpreter.popReturnValue();
                if (returned != null) {
                    result = returned;
                    break;
                }
            }
            return org.redlance.mocha.runtime.value.Value.of(result);
        } catch (final RuntimeException invalid) {
            throw new IOException("Could not evaluate Molang", invalid);
        }
    }

    private static Map<String, Object> lower(final Map<String, ?> values) {
        final Map<String, Object> lower = new HashMap<>();
        values.forEach((name, value) -> lower.put(name.toLowerCase(Locale.ROOT), value));
        return lower;
    }

    /**
     * Java values as Molang values: numbers, booleans as 1 or 0, strings, string arrays, maps as
     * structs, colours as r/g/b/a structs and queries as functions.
     */
    @SuppressWarnings("unchecked")
    static Value value(final Object value) {
        return switch (value) {
            case null -> Value.nil();
            case Value molang -> molang;
            case Number number -> NumberValue.of(number.doubleValue());
            case Boolean bool -> NumberValue.of(bool ? 1 : 0);
            case String string -> StringValue.of(string);
            case String[] strings -> {
                final Value[] values = new Value[strings.length];
                for (int index = 0; index < strings.length; index++) {
                    values[index] = StringValue.of(strings[index]);
                }
                yield ArrayValue.of(values);
            }
            // A colour becomes a struct with r, g, b and a fields by going through the Map case
            // below.
            case BedrockMolangColor color -> value(Map.of("r", color.r(), "g", color.g(), "b", color.b(), "a", color.a()));
            // A query becomes a callable function. Each argument is evaluated and converted by
            // java, so strings and float numbers reach the query, and its result is converted back
            // with value.
            case BedrockActorAnimation.Query query -> (Function<Object>) (context, arguments) -> {
                final List<Object> values = new ArrayList<>(arguments.length());
                for (int index = 0; index < arguments.length(); index++) {
                    values.add(java(arguments.next().eval()));
                }
                return value(query.evaluate(values));
            };
            case Map<?, ?> map -> {
                // Struct keys are lower-cased once and looked-up names are lower-cased too. A
                // missing key reads as no property.
                final Map<String, Object> entries = lower((Map<String, ?>) map);
                yield (ObjectValue) name -> {
                    final Object entry = entries.get(name.toLowerCase(Locale.ROOT));
                    return entry == null ? null : ObjectProperty.property(value(entry), true);
                };
            }
            default -> throw new IllegalArgumentException("Unsupported Molang value " + value.getClass().getName());
        };
    }

    private static Object java(final Value value) {
        if (value instanceof final StringValue string) return string.value();
        // Numbers are narrowed to float for queries; other values pass through unchanged as Molang
        // values.
        if (value instanceof final NumberValue number) return (float) number.value();
        return value;
    }

    private static MutableObjectBinding math() {
        final MutableObjectBinding math = new MutableObjectBinding();
        // Angles are in degrees, as Molang defines them.
        math.set("pi", NumberValue.of(Math.PI));
        math.setFunction("abs", Math::abs);
        // Inverse functions return degrees, so acos(0) gives 90.
        math.setFunction("acos", value -> Math.toDegrees(Math.acos(value)));
        math.setFunction("asin", value -> Math.toDegrees(Math.asin(value)));
        math.setFunction("atan", value -> Math.toDegrees(Math.atan(value)));
        math.setFunction("atan2", (y, x) -> Math.toDegrees(Math.atan2(y, x)));
        math.setFunction("ceil", Math::ceil);
        math.setFunction("clamp", (value, min, max) -> Math.max(min, Math.min(max, value)));
        // cos and sin take degrees, so cos(60) gives 0.5.
        math.setFunction("cos", value -> Math.cos(Math.toRadians(value)));
        math.setFunction("sin", value -> Math.sin(Math.toRadians(value)));
        math.setFunction("exp", Math::exp);
        math.setFunction("floor", Math::floor);
        math.setFunction("ln", Math::log);
        math.setFunction("sqrt", Math::sqrt);
        // Math.round rounds halves up, so round(2.5) gives 3 and round(-2.5) gives -2.
        math.setFunction("round", value -> (double) Math.round(value));
        // Truncates toward zero: -1.7 gives -1 and 1.7 gives 1.
        math.setFunction("trunc", value -> value < 0 ? Math.ceil(value) : Math.floor(value));
        math.setFunction("pow", Math::pow);
        math.setFunction("max", Math::max);
        math.setFunction("min", Math::min);
        // The Java remainder keeps the dividend's sign, so mod(-7, 3) gives -1.
        math.setFunction("mod", (value, divisor) -> value % divisor);
        math.setFunction("lerp", (start, end, amount) -> start + (end - start) * amount);
        // Interpolates along the shorter arc. From 350 to 10 the difference is wrapped to 20
        // instead of -340, so an amount of 0.5 gives 360.
        math.setFunction("lerprotate", (start, end, amount) -> start + minAngle(end - start) * amount);
        math.setFunction("min_angle", BedrockMolang::minAngle);
        math.setFunction("hermite_blend", value -> 3 * value * value - 2 * value * value * value);
        // Uniform in [low, high) when high is above low.
        math.setFunction("random", (low, high) -> low + ThreadLocalRandom.current().nextDouble() * (high - low));
        // Rounding the draw makes high reachable. With 1 and 3 the results are 1, 2 or 3, and each
        // end is half as likely as 2.
        math.setFunction("random_integer", (low, high) -> (double) Math.round(low + ThreadLocalRandom.current().nextDouble() * (high - low)));
        math.setFunction("die_roll", (count, low, high) -> {
            double sum = 0;
            // The count is truncated to an int, so a count of 0 or below sums nothing and gives 0.
            for (int roll = 0; roll < (int) count; roll++) sum += low + ThreadLocalRandom.current().nextDouble() * (high - low);
            return sum;
        });
        math.setFunction("die_roll_integer", (count, low, high) -> {
            double sum = 0;
            for (int roll = 0; roll < (int) count; roll++) sum += Math.round(low + ThreadLocalRandom.current().nextDouble() * (high - low));
            return sum;
        });
        math.block();
        return math;
    }

    /**
     * Wraps an angle into [-180, 180).
     */
    private static double minAngle(final double angle) {
        // Adding 360 after the first modulo handles negative angles. 190 gives ((370 % 360) + 360)
        // % 360 = 10, minus 180 is -170; 180 gives -180.
        final double wrapped = ((angle + 180) % 360 + 360) % 360;
        return wrapped - 180;
    }

    /**
     * Parsed Molang: a constant or a list of statements.
     */
    static final class Program {
        /**
         * Exactly one of constant and expressions is set, and value checks constant first.
         */
        private final Value constant;
        private final List<Expression> expressions;

        private Program(final Value constant, final List<Expression> expressions) {
            this.constant = constant;
            this.expressions = expressions;
        }

        /**
         * Numbers and booleans are constants; a blank string gives the fallback.
         */
        static Program parse(final JsonPrimitive source, final float fallback) throws IOException {
            // Numbers and booleans skip parsing; true becomes the constant 1.
            if (source.isNumber()) return new Program(NumberValue.of(source.getAsDouble()), null);
            if (source.isBoolean()) return new Program(NumberValue.of(source.getAsBoolean() ? 1 : 0), null);
            final String text = source.getAsString();
            // A blank string becomes the fallback constant, so an empty field evaluates to the
            // caller's default.
            if (text.isBlank()) return new Program(NumberValue.of(fallback), null);
            try {
                // Every parsed statement is hoisted before it is stored, so evaluation only sees
                // the corrected operator placement.
                return new Program(null, MolangParser.parseAll(text).stream().map(Program::hoist).toList());
            } catch (final IOException | RuntimeException invalid) {
                throw new IOException("Invalid Molang: " + text, invalid);
            }
        }

        /**
         * The parser binds a leading '-' or '!' to the function of a call ("-math.cos(x)" becomes
         * a call of "-math.cos"); the operator is moved onto the call, as Molang reads it.
         */
        private static Expression hoist(final Expression expression) {
            return switch (expression) {
                case CallExpression call -> {
                    // Arguments are hoisted too, so a nested call such as math.abs(-math.sin(x))
                    // is corrected at every level.
                    final List<Expression> arguments = new ArrayList<>(call.arguments().stream().map(Program::hoist).toList());
                    // For '-math.cos(x)' the call's function is Unary(-, math.cos). It becomes
                    // Unary(-, Call(math.cos, x)), so the negation applies to the call's result.
                    yield call.function() instanceof final UnaryExpression unary
                            ? new UnaryExpression(unary.op(), hoist(new CallExpression(unary.expression(), arguments)))
                            : new CallExpression(hoist(call.function()), arguments);
                }
                case UnaryExpression unary -> new UnaryExpression(unary.op(), hoist(unary.expression()));
                case BinaryExpression binary -> new BinaryExpression(binary.op(), hoist(binary.left()), hoist(binary.right()));
                case TernaryConditionalExpression ternary -> new TernaryConditionalExpression(hoist(ternary.condition()),
                        hoist(ternary.trueExpression()), hoist(ternary.falseExpression()));
                case AccessExpression access -> new AccessExpression(hoist(access.object()), access.property());
                case ArrayAccessExpression array -> new ArrayAccessExpression(hoist(array.array()), hoist(array.index()));
                case ExecutionScopeExpression scope -> new ExecutionScopeExpression(new ArrayList<>(scope.expressions().stream().map(Program::hoist).toList()));
                default -> expression;
            };
        }

        /**
         * Runs the expressions in order as one script.
         */
        static Program script(final List<String> expressions) throws IOException {
            final StringBuilder source = new StringBuilder();
            for (final String expression : expressions) {
                // Each statement ends with exactly one semicolon: ['v.a = 1', 'v.b = 2;'] becomes
                // 'v.a = 1;v.b = 2;'.
                source.append(expression.strip());
                if (!expression.strip().endsWith(";")) source.append(';');
            }
            // Only an empty list gives the nil constant. Any other list contains at least one ';',
            // so it is never blank and the 0 fallback is not used.
            return source.isEmpty() ? new Program(Value.nil(), null) : parse(new JsonPrimitive(source.toString()), 0.0F);
        }
    }
}
