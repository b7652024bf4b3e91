/*
 * Starts MediaPlayerActivity directly with a playlist of three files under external storage and
 * the index of the second entry, then drives its buttons. Pause and play swap their visibility and
 * follow LibVLC's playing state, and next and previous move through the list, wrapping at both
 * ends.
 */
package com.almevio.sva201;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.videolan.libvlc.LibVLC;

public class MediaPlayerActivityTest extends AppRun
{
	@Test
	public void playsTheChosenItemAndMovesThroughThePlaylist() throws Exception
	{
		// Marks external storage as mounted so the Movies folder can be created and written.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ArrayList<MediaPlayer.Playback> playlist = new ArrayList<MediaPlayer.Playback>();
		for (String title : new String[] {"Morning", "Noon", "Evening"})
		{
			File clip = new File(Environment.getExternalStorageDirectory(), "Movies/" + title + ".mp4");
			clip.getParentFile().mkdirs();
			try (FileOutputStream out = new FileOutputStream(clip))
			{
				out.write(new byte[4096]);
			}
			playlist.add(new MediaPlayer.Playback(title, "file://" + clip.getAbsolutePath()));
		}
		// nothing in the app starts the player: it is started as the host starts an activity
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MediaPlayerActivity.class)
				.putParcelableArrayListExtra(MediaPlayerActivity.MEDIA_PLAYER_ACTIVITY_PLAYLIST, playlist)
				.putExtra(MediaPlayerActivity.MEDIA_PLAYER_ACTIVITY_PLAYLIST_INDEX, 1);
		// setup() takes the activity through create, start and resume to visible, as a launch
		// would.
		MediaPlayerActivity player = Robolectric.buildActivity(MediaPlayerActivity.class, intent).setup().get();
		TextView title = (TextView) player.findViewById(R.id.playerTitleTextView);
		View pause = player.findViewById(R.id.pauseButton);
		View play = player.findViewById(R.id.playButton);
		// Index 1 picks "Noon", and playback has begun once the pause button shows.
		waitUntil(() -> title.getText().toString().equals("Noon") && pause.getVisibility() == View.VISIBLE);
		assertEquals(View.INVISIBLE, play.getVisibility());
		LibVLC vlc = LibVLC.getInstance();

		tap(pause);
		waitUntil(() -> play.getVisibility() == View.VISIBLE);
		assertFalse(vlc.isPlaying());
		tap(play);
		waitUntil(vlc::isPlaying);
		assertEquals("Noon", title.getText().toString());

		tap(player.findViewById(R.id.nextButton));
		waitUntil(() -> title.getText().toString().equals("Evening"));
		tap(player.findViewById(R.id.nextButton));
		// Next from the last entry, Evening at index 2, wraps to Morning at index 0.
		waitUntil(() -> title.getText().toString().equals("Morning"));
		tap(player.findViewById(R.id.previousButton));
		// Previous from Morning wraps back to Evening, with the pause button showing again.
		waitUntil(() -> title.getText().toString().equals("Evening") && pause.getVisibility() == View.VISIBLE);
	}
}
