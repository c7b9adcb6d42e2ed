/*
 * Tests both directions of music sync. Player broadcasts about playback and metadata become
 * musicsync records with cmd -1. cmd values from the watch become media-button broadcasts aimed at
 * one player package, a player launch, or steps of music volume.
 */
package cn.yf.tecw501.musicsync;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.view.KeyEvent;

import cn.yf.tecw501.data.DefaultProjo;
import cn.yf.tecw501.data.Projo;
import cn.yf.tecw501.watch.WatchStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static cn.yf.tecw501.SyncTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MusicSyncTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void playerBroadcastReachesTheWatch() throws Exception {
		WatchStandIn watch = connectWatch();
		app.sendBroadcast(new Intent("com.android.music.playstatechanged").putExtra("playstate", true)
				.putExtra("artist", "Artist").putExtra("album", "Album").putExtra("track", "Track"));
		app.sendBroadcast(new Intent("com.android.music.metachanged").putExtra("playing", true));
		app.sendBroadcast(new Intent("com.android.music.playstatechanged").putExtra("playing", true));
		waitFor("three music records", () -> watch.records("musicsync").size() == 3);
		List<Projo> sent = watch.records("musicsync");
		// All three broadcasts produce a record with cmd -1, whatever their extras; only the first
		// carries the artist, album and track extras that are checked.
		assertEquals(Arrays.asList(-1, -1, -1), Arrays.asList(sent.get(0).get(MusicColumn.cmd),
				sent.get(1).get(MusicColumn.cmd), sent.get(2).get(MusicColumn.cmd)));
		assertEquals("Artist", sent.get(0).get(MusicColumn.artist));
		assertEquals("Album", sent.get(0).get(MusicColumn.albumTitle));
		assertEquals("Track", sent.get(0).get(MusicColumn.trackTitle));
	}

	private void launcher(String pkg) {
		// Registers pkg.Main under MAIN and LAUNCHER, so the package manager reports the player as
		// launchable.
		ComponentName main = new ComponentName(pkg, pkg + ".Main");
		IntentFilter f = new IntentFilter(Intent.ACTION_MAIN);
		f.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, f);
	}

	private static Projo cmd(Integer cmd) {
		DefaultProjo p = new DefaultProjo();
		// A null cmd is allowed and is put into the record as null.
		p.put("cmd", cmd);
		return p;
	}

	/** The media-button broadcasts sent so far, as "package keycode". */
	private List<String> keys() {
		List<String> keys = new ArrayList<String>();
		for (Intent i : shadowOf(app).getBroadcastIntents()) {
			if (Intent.ACTION_MEDIA_BUTTON.equals(i.getAction())) {
				KeyEvent e = i.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
				// Gives entries such as "com.miui.player 87"; the key event extra supplies the
				// code.
				keys.add(i.getPackage() + " " + e.getKeyCode());
			}
		}
		return keys;
	}

	@Test
	public void watchCommandsRunOnThePhone() throws Exception {
		String google = "com.google.android.music", miui = "com.miui.player";
		launcher(google);
		launcher(miui);
		AudioManager am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		// Music volume starts at 5, so the later up and down commands show as 6 and then 5.
		am.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
		WatchStandIn watch = connectWatch();

		// With no music playing and no player saved, cmd -1 sends two key 126 broadcasts to the
		// Google player and starts its activity.
		watch.send("musicsync", cmd(-1));
		waitFor("play keys", () -> keys().size() == 2);
		assertEquals(google, shadowOf(app).getNextStartedActivity().getComponent().getPackageName());

		// Now miui is the saved player and music is active: -2, -3 and -4 each send two broadcasts
		// to it, with keys 127, 87 and 88 in that order.
		app.getSharedPreferences("remote_music_propties", Context.MODE_PRIVATE).edit()
				.putString("packagename", miui).commit();
		shadowOf(am).setIsMusicActive(true);
		watch.send("musicsync", cmd(-2));
		watch.send("musicsync", cmd(-3));
		watch.send("musicsync", cmd(-4));
		watch.send("musicsync", cmd(-13));
		// -13 raises the music volume by one step and -14 lowers it by one.
		waitFor("volume up", () -> am.getStreamVolume(AudioManager.STREAM_MUSIC) == 6);
		watch.send("musicsync", cmd(-14));
		waitFor("volume down", () -> am.getStreamVolume(AudioManager.STREAM_MUSIC) == 5);
		// The null cmd adds no key broadcast and starts no activity.
		watch.send("musicsync", cmd(null));
		shadowOf(am).setIsMusicActive(false);
		settle();
		// 126, 127, 87 and 88 are KeyEvent's media play, pause, next and previous codes, and every
		// command sends its key twice.
		assertEquals(Arrays.asList(google + " 126", google + " 126", miui + " 127", miui + " 127",
				miui + " 87", miui + " 87", miui + " 88", miui + " 88"), keys());
		assertNull(shadowOf(app).getNextStartedActivity());
	}
}
