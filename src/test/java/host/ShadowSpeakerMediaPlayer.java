package host;

import android.media.MediaPlayer;
import android.media.PlaybackParams;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Robolectric's media player with the playback parameters (speed, pitch) the speakers' player
 * keeps; Robolectric's own shadow leaves them to the native player, which has no host build.
 */
@Implements(MediaPlayer.class)
public class ShadowSpeakerMediaPlayer extends ShadowMediaPlayer {
    PlaybackParams params = new PlaybackParams().setSpeed(1f).setPitch(1f);

    @Implementation
    protected PlaybackParams getPlaybackParams() {
        return params;
    }

    @Implementation
    protected void setPlaybackParams(PlaybackParams params) {
        this.params = params;
    }
}
