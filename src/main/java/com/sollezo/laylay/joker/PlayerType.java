/*
 * Single-constant enum, so every playback uses STREAM.
 */
package com.sollezo.laylay.joker;

/**
 * How AudioService plays a track. STREAM must stay first: the PLAYER_TYPE extra is sent as 0.
 */
public enum PlayerType {
    STREAM
}
