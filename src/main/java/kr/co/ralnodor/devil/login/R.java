package kr.co.ralnodor.devil.login;

public final class R {
    private R() {
    }
}
