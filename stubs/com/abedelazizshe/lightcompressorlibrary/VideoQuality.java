/*
 * Stand-in for LightCompressor (com.abedelazizshe.lightcompressorlibrary), which no registry here
 * serves. VideoCompressor re-encodes the video track with the platform's MediaCodec.
 */
package com.abedelazizshe.lightcompressorlibrary;

/** Target bitrate of the compressed video as a share of the source bitrate. */
public enum VideoQuality {
    HIGH(0.4f);

    final float bitrateFactor;

    VideoQuality(float bitrateFactor) {
        this.bitrateFactor = bitrateFactor;
    }
}
