/*
 * Builds a playback bar of previous, play, pause and next buttons from a layout and passes each
 * click to an optional handler. setParentView must run first: it inflates the bar, wires the
 * buttons and adds the bar to the parent. Until then rootView is null and show, hide and
 * switchPlayAndPauseButton do nothing. Play and pause share one slot, and only one of them is
 * visible at a time.
 */
package com.almevio.sva201;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

public class MediaPlayerController {
	private Context context;
	private View rootView;
	private Button pauseButton;
	private Button playButton;
	/**
	 * Receives button clicks; it may be null at any time, and each listener checks it before
	 * calling.
	 */
	private MediaPlayerControllerHandler mediaPlayerControllerHandler;

	public MediaPlayerController(Context ctx) {
		context = ctx;
	}

	public void setParentView(ViewGroup parentView) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// With a null root, the layout's own root layout attributes are not applied; addView then
		// gives the bar the parent's default layout params.
		rootView = inflater.inflate(R.layout.layout_media_player_controller, null);
		if (rootView != null) {
			initControllerView();
			parentView.addView(rootView);
		}
	}

	private void initControllerView() {
		// The four listener fields are already set when the object is constructed, so none
		// attached here is null; if the layout lacks one of these ids, findViewById returns null
		// and the following setOnClickListener call throws.
		Button previousButton = (Button) rootView.findViewById(R.id.previousButton);
		previousButton.setOnClickListener(previousButtonOnClickListener);
		pauseButton = (Button) rootView.findViewById(R.id.pauseButton);
		pauseButton.setOnClickListener(pauseButtonOnClickListener);
		playButton = (Button) rootView.findViewById(R.id.playButton);
		playButton.setOnClickListener(playButtonOnClickListener);
		Button nextButton = (Button) rootView.findViewById(R.id.nextButton);
		nextButton.setOnClickListener(nextButtonOnClickListener);
		switchPlayAndPauseButton(false);
	}
	
	/**
	 * true shows pause and hides play, false the reverse; INVISIBLE keeps each button's space, so
	 * the bar does not shift when they swap.
	 */
	public void switchPlayAndPauseButton(boolean isPlaying) {
		if (rootView != null){
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
				playButton.setVisibility(View.INVISIBLE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
				pauseButton.setVisibility(View.INVISIBLE);
			}			
		}
	}
	
	public void hide() {
		if (rootView != null){
			rootView.setVisibility(View.GONE);
		}
	}
	
	public void show() {
		if (rootView != null){
			rootView.setVisibility(View.VISIBLE);
		}
	}

	// player view button
	private View.OnClickListener previousButtonOnClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			if (mediaPlayerControllerHandler != null){
				mediaPlayerControllerHandler.previous();
			}
		}
	};

	private View.OnClickListener pauseButtonOnClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			if (mediaPlayerControllerHandler != null){
				mediaPlayerControllerHandler.pause();			
			}
		}
	};

	private View.OnClickListener playButtonOnClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			if (mediaPlayerControllerHandler != null){
				mediaPlayerControllerHandler.play();			
			}
		}
	};

	private View.OnClickListener nextButtonOnClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			if (mediaPlayerControllerHandler != null){
				mediaPlayerControllerHandler.next();
			}
		}
	};

	public void setMediaPlayerControllerHandler(MediaPlayerControllerHandler _mediaPlayerControllerHandler){
		mediaPlayerControllerHandler = _mediaPlayerControllerHandler;
	}

	public interface MediaPlayerControllerHandler {
		void previous();
		void play();
		void pause();
		void next();
	}
}
