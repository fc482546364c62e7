package kr.co.ralnodor.devil.core.debug;

/**
 * Unchecked error raised by the framework when a project's JSON asks for something it cannot
 * apply (for example a color rule with an unknown value).
 */
public class DevilException extends RuntimeException {

    public DevilException(String message) {
        super(message);
    }
}
