/*
 * Stand-in for LightCompressor (com.abedelazizshe.lightcompressorlibrary), which no registry here
 * serves. VideoCompressor re-encodes the video track with the platform's MediaCodec.
 */
package com.abedelazizshe.lightcompressorlibrary;

/** Progress of one VideoCompressor.start, reported on the main thread. */
public interface CompressionListener {
    void onStart();

    void onSuccess();

    void onFailure(String failureMessage);

    /** percent runs from 0 to 100 over the video's duration. */
    void onProgress(float percent);

    void onCancelled();
}
