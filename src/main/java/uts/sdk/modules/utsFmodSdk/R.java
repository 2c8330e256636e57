package uts.sdk.modules.utsFmodSdk;

public final class R {
    private R() {
    }
}
