package com.ralneto.ringtoneofflinetransformer;

/**
 * The kind of player behind AudioService. The screens send its ordinal as extra.PLAYER_TYPE, and
 * 0 is STREAM.
 */
public enum PlayerType {
    STREAM
}
