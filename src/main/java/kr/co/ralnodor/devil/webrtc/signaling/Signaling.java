package kr.co.ralnodor.devil.webrtc.signaling;

import kr.co.ralnodor.devil.webrtc.signaling.model.Event;

/**
 * Base signaling interface.
 */
public interface Signaling {

    /**
     * Any event triggered as error.
     *
     * @param event - error event.
     */
    void onError(Event event);

    /**
     * Any exception which occurred.
     *
     * @param e - exception.
     */
    void onException(Exception e);

    /**
     * Triggered whenever an offer is received.
     *
     * @param event - offer event.
     */
    void onSdpOffer(Event event);

    /**
     * Triggered whenever an sdp answer is received.
     *
     * @param event - answer event.
     */
    void onSdpAnswer(Event event);

    /**
     * Triggered on ice candidate event.
     *
     * @param event - ice candidate event.
     */
    void onIceCandidate(Event event);
}
