package com.pelvador.player;

/**
 * Stand-in for the maker's player constants (a closed SDK): only the states that the stand-in
 * players move through.
 */
public class Constants {
    public enum State {
        IDLE, START, PAUSE, STOP, END
    }
}
