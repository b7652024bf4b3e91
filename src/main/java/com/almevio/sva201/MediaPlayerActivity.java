/*
 * A player screen that reads a parceled playlist and a start index from its intent extras and
 * hands them to the shared MediaPlayer. It connects the player to a MediaPlayerController in both
 * directions: controller button presses become player calls, and player state events switch the
 * controller's play and pause button. Playback restarts on every resume and stops when the
 * activity stops.
 */
package com.almevio.sva201;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

public class MediaPlayerActivity extends Activity implements MediaPlayer.MediaPlayerHandler, MediaPlayerController.MediaPlayerControllerHandler {

	private static final String TAG = "MediaPlayerActivity";
	
	public final static String MEDIA_PLAYER_ACTIVITY_PLAYLIST = "MediaPlayerActivity.PLAYLIST";
	public final static String MEDIA_PLAYER_ACTIVITY_PLAYLIST_INDEX = "MediaPlayerActivity.PLAYLIST_INDEX";

	private MediaPlayer mediaPlayer;
	private MediaPlayerController mediaPlayerController;

	private TextView titleTextView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_media_player);

		// initUi runs first because mediaPlayerPlayOn writes to titleTextView.
		initUi();
		initMediaPlayer();
		initMediaPlayerController();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Replays the current playlist entry from the start, stopping any loaded media first,
		// rather than resuming a pause.
		mediaPlayer.start();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		mediaPlayer.stop();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The MediaPlayer singleton outlives this activity; destroy only removes its view, posts a
		// stop and unregisters its event handler.
		mediaPlayer.destroy();
	}

	private void initUi() {
		titleTextView = (TextView) findViewById(R.id.playerTitleTextView);
	}

	private void initMediaPlayer() {
		ViewGroup playerLayout = (ViewGroup) findViewById(R.id.playerLayout);
		mediaPlayer = MediaPlayer.getInstance();
		mediaPlayer.setParentView(playerLayout, this);
		mediaPlayer.setMediaPlayerHandler(this);
		preparePlaylist();
	}

	private void preparePlaylist() {
		Bundle bundle = getIntent().getExtras();
		List<MediaPlayer.Playback> mediaPlaylist = bundle.getParcelableArrayList(MEDIA_PLAYER_ACTIVITY_PLAYLIST);
		// A missing index key yields Bundle's default of 0; a missing list passes null, and
		// setPlaylist then logs that there is no playlist, so start does nothing.
		int mediaPlaylistIndex = bundle.getInt(MEDIA_PLAYER_ACTIVITY_PLAYLIST_INDEX);
		mediaPlayer.setPlaylist(mediaPlaylist, mediaPlaylistIndex);
	}
	
	private void initMediaPlayerController() {
		ViewGroup controllerLayout = (ViewGroup) findViewById(R.id.controllerLayout);
		mediaPlayerController = new MediaPlayerController(this);
		mediaPlayerController.setParentView(controllerLayout);
		mediaPlayerController.setMediaPlayerControllerHandler(this);
	}
	
	@Override
	public void mediaPlayerPlayOn(MediaPlayer.Playback currentPlayback) {
    	titleTextView.setText(currentPlayback.title);
	}

	@Override
	public void mediaPlayerSizeChange(int width, int height) {
	}
	
	@Override
	public void mediaPlayerPlaying() {
		// Triggered by libVLC's video output event, not by its playing event.
		mediaPlayerController.switchPlayAndPauseButton(true);
	}
	
	@Override
	public void mediaPlayerPaused() {
		mediaPlayerController.switchPlayAndPauseButton(false);	
	}

	@Override
	public void mediaPlayerStopped() {
		mediaPlayerController.switchPlayAndPauseButton(false);
	}

	@Override
	public void mediaPlayerEndReached() {
		mediaPlayerController.switchPlayAndPauseButton(false);
	}

	@Override
	public void mediaPlayerEncounteredError() {
	}

	@Override
	public void previous() {
    	mediaPlayer.previous();
	}

	@Override
	public void pause() {
    	mediaPlayer.pause();
	}

	@Override
	public void play() {
    	mediaPlayer.play();
	}
	
	@Override
	public void next() {
    	mediaPlayer.next();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            Log.d(TAG, "Rotate to landscape.");
            mediaPlayerController.hide();
            titleTextView.setVisibility(View.GONE);
        }
        else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            Log.d(TAG, "Rotate to portrait.");
            mediaPlayerController.show();
            titleTextView.setVisibility(View.VISIBLE);
        }
        // Recomputes the video layout for the new orientation on the UI thread.
        mediaPlayer.postChangeSurfaceSize();
	}
	
}
