package kr.co.ralnodor.devil;

/**
 * Values shared by every WildCard build. dp1 is one sketch unit in pixels; -1 until the first
 * constructLayer computes it.
 */
public class WildCardStatic {
    public static int dp1 = -1;
}
