package kr.co.ralnodor.devil.ads;

public final class R {
    private R() {}
}
