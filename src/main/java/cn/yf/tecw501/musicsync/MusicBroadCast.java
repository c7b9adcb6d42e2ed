/*
 * Turns a music playback broadcast into a DATA record and sends it through the default sync
 * manager under the "musicsync" config. The boolean extras become the cmd codes listed in
 * MusicColumn, and the album, artist and track extras travel alongside as strings.
 */
package cn.yf.tecw501.musicsync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.yf.tecw501.Config;
import cn.yf.tecw501.DefaultSyncManager;
import cn.yf.tecw501.data.DefaultProjo;
import cn.yf.tecw501.data.Projo;
import cn.yf.tecw501.data.ProjoType;

import java.util.EnumSet;

public class MusicBroadCast extends BroadcastReceiver{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		// The record is built with every MusicColumn key, so all four fields are available to
		// fill.
		Projo projo = new DefaultProjo(EnumSet.allOf(MusicColumn.class), ProjoType.DATA);
		boolean playing = intent.getBooleanExtra("playing", false);
		// A playing value of true gives cmd -1 (play); false or a missing extra gives -2 (pause).
		projo.put(MusicColumn.cmd, playing ? -1 : -2);
		// For a playstatechanged action, a "playstate" extra overrides the cmd set above.
		if (intent.getAction().equals("com.android.music.playstatechanged"))
			projo.put(MusicColumn.cmd, intent.getBooleanExtra("playstate", playing) ? -1 : -2);
			
		//播放音乐的信息: 歌手,专辑名,歌曲名字
		projo.put(MusicColumn.albumTitle, intent.getStringExtra("album"));
		projo.put(MusicColumn.artist, intent.getStringExtra("artist"));
		projo.put(MusicColumn.trackTitle, intent.getStringExtra("track"));
		
		//通过SyncManager 传输出去
		DefaultSyncManager.getDefault().request(new Config("musicsync"), projo);
	}
}
