package com.taltetor.kumpulansholawatterbaik2017;

/**
 * How tracks are played: streamed from where they are.
 */
public enum PlayerType {
    STREAM
}
