package com.pelvador.player.stream.play;

/**
 * Stand-in for the maker's audio output type (a closed SDK, a device): nothing is played.
 */
public interface IVHAudioPlayer {
}
