package com.appyet.view.observablescrollview;

/** Direction of a finished touch scroll: UP when the content moved toward its end. */
public enum ScrollState {
    STOP, UP, DOWN
}
