/*
 * Reads and writes one animation command in wire order through TYPE, whose read and write must
 * keep the same field order: three strings, a little-endian int version, a string, then a
 * little-endian float.
 */
package net.draberia.viabedrock.protocol.model;

import com.viaversion.viaversion.api.type.Type;

import io.netty.buffer.ByteBuf;

import net.draberia.viabedrock.protocol.types.BedrockTypes;

/**
 * One AnimateEntity command without its targets: the animation, the state that follows it, the
 * Molang stop expression with its version, the controller and the blend-out time in seconds.
 */
public record ActorAnimationCommand(String animation, String nextState, String stopExpression, int stopExpressionVersion, String controller, float blendOutTime) {

    public static final Type<ActorAnimationCommand> TYPE = new Type<>(ActorAnimationCommand.class) {
        @Override
        public ActorAnimationCommand read(final ByteBuf buffer) {
            // Java evaluates constructor arguments left to right, so these reads consume the
            // buffer in field order: animation, next state, stop expression, version, controller,
            // then blend-out time.
            return new ActorAnimationCommand(BedrockTypes.STRING.read(buffer), BedrockTypes.STRING.read(buffer), BedrockTypes.STRING.read(buffer),
                    buffer.readIntLE(), BedrockTypes.STRING.read(buffer), buffer.readFloatLE());
        }

        @Override
        public void write(final ByteBuf buffer, final ActorAnimationCommand value) {
            // Mirrors read step for step; reordering any write would make a later read put bytes
            // into the wrong field.
            BedrockTypes.STRING.write(buffer, value.animation);
            BedrockTypes.STRING.write(buffer, value.nextState);
            BedrockTypes.STRING.write(buffer, value.stopExpression);
            buffer.writeIntLE(value.stopExpressionVersion);
            BedrockTypes.STRING.write(buffer, value.controller);
            buffer.writeFloatLE(value.blendOutTime);
        }
    };

}
