package com.selsatia;

import android.os.Bundle;
import android.view.View;
import android.widget.MediaController;
import android.widget.ProgressBar;

/**
 * V5PlayerActivity with a media controller: a screen that plays one clip through V5PlayerActivity's
 * V5Player, and a tap on the video shows or hides the controller.
 */
public class ExoPlayerActivity extends V5PlayerActivity {

    // Null until createPlayer, so subclasses can tell whether playback was ever started.
    protected Player player;
    /**
     * Anchored to the video view by findSuperViews, which must run before createPlayer.
     */
    protected MediaController mediaController;

    /**
     * Looks up the player views once the subclass has set its content view. V5PlayerActivity
     * finds them only in onStart, which is too late for a subclass's onCreate.
     */
    protected void findSuperViews(Bundle savedInstanceState) {
        // Must be called after setContentView; these views are not found before onStart otherwise.
        mPlayingPb = (ProgressBar) findViewById(R.id.playing_pb);
        mediaController = new MediaController(this);
        mediaController.setAnchorView(findViewById(R.id.videoView));
    }

    protected void createPlayer(String url) {
        player = new Player();
        // Taps before this are ignored, since player is still null.
        mediaController.setMediaPlayer(player.getPlayerControl());
        startPlaying(url);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The controller has its own position bar and play button, so it replaces
        // V5PlayerActivity's seek row and tap-to-pause.
        showSeekControl(false);
        findViewById(R.id.videoView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (player == null)
                    return;
                if (mediaController.isShowing())
                    mediaController.hide();
                else
                    mediaController.show(0);
                onSurfaceClick(mediaController);
            }
        });
    }

    /**
     * Called after a tap on the video has shown or hidden the controller.
     */
    public void onSurfaceClick(MediaController controller) {
    }

    @Override
    protected void onDestroy() {
        // Hidden first so its window does not outlive the activity.
        if (mediaController != null)
            mediaController.hide();
        player_.stop();
        super.onDestroy();
    }

    /**
     * The clip as the media controller sees it. Times are in milliseconds, as V5Player counts them.
     */
    public class Player implements MediaController.MediaPlayerControl {

        public MediaController.MediaPlayerControl getPlayerControl() {
            return this;
        }

        // V5PlayerActivity.pause() toggles, and also sets the play/pause icon.
        @Override
        public void start() {
            // pause() toggles, so it is called only when the state differs; repeated start or
            // pause calls leave playback as it is.
            if (!player_.isPlaying())
                ExoPlayerActivity.this.pause();
        }

        @Override
        public void pause() {
            if (player_.isPlaying())
                ExoPlayerActivity.this.pause();
        }

        @Override
        public int getDuration() {
            // Milliseconds as a long cut to int; only clips under about 24.8 days fit.
            return (int) player_.getDuration();
        }

        @Override
        public int getCurrentPosition() {
            return (int) player_.getTime();
        }

        @Override
        public void seekTo(int pos) {
            player_.setTime(pos);
        }

        @Override
        public boolean isPlaying() {
            return player_.isPlaying();
        }

        @Override
        public int getBufferPercentage() {
            long duration = player_.getDuration();
            // E.g. 30000 ms buffered of 120000 gives 25.
            return duration > 0 ? (int) (player_.getBuffered() * 100 / duration) : 0;
        }

        @Override
        public boolean canPause() {
            return true;
        }

        @Override
        public boolean canSeekBackward() {
            return true;
        }

        @Override
        public boolean canSeekForward() {
            return true;
        }

        @Override
        public int getAudioSessionId() {
            // 0 means no audio session is given to the controller.
            return 0;
        }
    }
}
