package com.zaldalix.fmod;

public final class R {

    private R() {
    }
}
