/*
 * Declares the capture hooks through which each level of the actor class hierarchy adds its own
 * physics values to a shared PhysicalState.Builder, so one state gathers the fields of every layer
 * an actor has. Besides capture, some layers expose entry points that replay runs, and a
 * read-and-correct pair for one value.
 */
package com.viaversion.viafabricplus.bedrock.movement.replay;

/**
 * Capture hooks the game's actor classes implement, one layer per class in the actor hierarchy.
 */
public interface PhysicalStateAccess {

    interface Base {
        void captureBasePhysics(PhysicalState.Builder state);

        /**
         * Only the riding links: vehicle and passengers.
         */
        void captureRelationships(PhysicalState.Builder state);
    }

    interface Living {
        void captureLivingPhysics(PhysicalState.Builder state);
    }

    interface Age {
        void captureAgePhysics(PhysicalState.Builder state);
    }

    interface Horse {
        void captureHorsePhysics(PhysicalState.Builder state);
    }

    interface Player {
        void capturePlayerPhysics(PhysicalState.Builder state);

        /**
         * The physical part of the player's tick, run in place of the full tick during replay.
         */
        void replayPlayerTick();

        /**
         * The physical part of the inherited AI step, without inventory or pickup.
         */
        void replayPlayerAiStep();
    }

    interface Local {
        void captureLocalPhysics(PhysicalState.Builder state);
    }

    interface Boat {
        void captureBoatPhysics(PhysicalState.Builder state);

        float angularVelocity();

        void correctAngularVelocity(float value);
    }
}
