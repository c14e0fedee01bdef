package com.github.telsavex.shakedetector.library;

public final class R {
    private R() {
    }
}
