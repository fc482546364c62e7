package kr.co.ralnodor.devil.webrtc.signaling.model;

/**
 * A message delivered by the signaling channel to a Signaling listener.
 */
public class Event {
}
