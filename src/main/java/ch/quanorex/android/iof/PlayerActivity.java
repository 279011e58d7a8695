/*
 * Plays an audio or video file described by the entry options passed in the intent. The options
 * are tagged text read with extractXmlTag. The "file" tag decides, by its extension, whether
 * playback starts at all, and "filelink", or else "link", gives the address the VideoView plays.
 * Playback starts right away in onCreate, with a MediaController attached for pause and seeking.
 */
package ch.quanorex.android.iof;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.MediaController;
import android.widget.VideoView;

import ch.quanorex.android.isdt.R;

import app.util.SwissCoordinateUtils;

/**
 * PlayerActivity (Audios/Videos)
 */
public class PlayerActivity extends Activity {
	// Private data
	String title = "";
	String entryOptions = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_player);

		getActionBar().setDisplayHomeAsUpEnabled(true);

		// Daten uebernehmen
		Intent intent = getIntent();
		title = intent.getStringExtra("ch.quanorex.android.iof.ENTRYTITLE");
		setTitle(title);
		entryOptions = intent.getStringExtra("ch.quanorex.android.iof.ENTRYOPTIONS");

		// Wenn File, entsprechend Player starten
		if (SwissCoordinateUtils.extractXmlTag(entryOptions, "file").equals("")==false) {
			// Audio/Video
			if (SwissCoordinateUtils.extractXmlTag(entryOptions, "file").endsWith(".mp3")==true || 
					SwissCoordinateUtils.extractXmlTag(entryOptions, "file").endsWith(".m4a")==true ||
							SwissCoordinateUtils.extractXmlTag(entryOptions, "file").endsWith(".mp4")==true ||
									SwissCoordinateUtils.extractXmlTag(entryOptions, "file").endsWith(".m4v")==true) {
				// VideoPlayer
				VideoView vidView = (VideoView)findViewById(R.id.videoView);
				// A VideoView also plays the audio extensions (.mp3, .m4a). The extension test is
				// case-sensitive, so "A.MP3" does not start playback.
				MediaController vidControl = new MediaController(this);
				vidControl.setAnchorView(vidView);
				vidControl.setMediaPlayer(vidView);
				// Link uebernehmen (Filelink...)
				Uri vidUri = null;
				// "filelink" takes priority. If both it and "link" are empty, Uri.parse gets an
				// empty string.
				if (SwissCoordinateUtils.extractXmlTag(entryOptions, "filelink").equals("")==false) {
					vidUri = Uri.parse(SwissCoordinateUtils.extractXmlTag(entryOptions, "filelink"));
				} else {
					vidUri = Uri.parse(SwissCoordinateUtils.extractXmlTag(entryOptions, "link"));
				}
				// Player Starten
				vidView.setMediaController(vidControl);
				vidView.setVideoURI(vidUri);
				// start() may be called before the media is prepared; the VideoView begins
				// playback once preparation completes.
				vidView.start();
			}
		}
	}

	// Options Menu und Action-Buttons
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_player, menu);
		return true;
	}
	// Action-Button behandeln
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
		    // Up only closes the player; other items go to the default handling.
		    case android.R.id.home:
				finish();
			    return true;
		}
	    return super.onOptionsItemSelected(item);
	}

	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
	@Override
	protected void onStart() {
		super.onStart();
	}
}
