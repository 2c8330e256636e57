package com.jieli.ota.uts;

public final class R {
    private R() {
    }
}
