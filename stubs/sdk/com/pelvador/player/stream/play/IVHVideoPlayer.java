package com.pelvador.player.stream.play;

/**
 * Stand-in for the maker's video render type (a closed SDK, a renderer): nothing is drawn.
 */
public interface IVHVideoPlayer {
}
