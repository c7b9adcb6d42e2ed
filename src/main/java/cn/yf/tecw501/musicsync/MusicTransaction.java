/*
 * Carries out music commands received through sync on this device. onCreate stores the context and
 * the AudioManager, and onStart later relies on both. onStart checks the first record and passes
 * it to DealWithMusicCommand. That method maps the record's cmd either to media-button broadcasts
 * sent to one player package or to a one-step change in music volume. The player package comes
 * from the "packagename" key in the "remote_music_propties" preferences and defaults to
 * com.google.android.music.
 */
package cn.yf.tecw501.musicsync;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;

import cn.yf.tecw501.Config;
import cn.yf.tecw501.Transaction;
import cn.yf.tecw501.data.Projo;

import java.util.ArrayList;

public class MusicTransaction extends Transaction {
    private static String TAG = "MusicTransaction";
    private Context mContext;
    private AudioManager mAudioManager;

    @Override
    public void onCreate(Config conf, Context ctx) {
        // Both fields must be set before onStart, because DealWithMusicCommand uses them without
        // checking for null.
        mContext = ctx;
        mAudioManager = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
    	super.onCreate(conf, ctx);
    }
    
    @Override
    public void setHandler(Handler h) {
        super.setHandler(h);
    }
    
    @Override
    public void onStart(ArrayList<Projo> datas) {
    	// Returns without calling super.onStart when the list is null or empty, the first record
    	// is null, or that record has no cmd. Only record 0 is ever read.
    	if(datas==null||datas.size()<=0||datas.get(0)==null||datas.get(0).get("cmd")==null)
    		return;
    	DealWithMusicCommand(datas);
    	android.util.Log.e("devlog","datas:"+datas.get(0).get("cmd"));
    	super.onStart(datas);
    }
    
    private void DealWithMusicCommand(ArrayList<Projo> datas)
	{
    	SharedPreferences sharedPreferences = mContext.getSharedPreferences("remote_music_propties",Context.MODE_PRIVATE);
  		String strPackage = sharedPreferences.getString("packagename", "com.google.android.music");
    	int cmd = ((Integer) datas.get(0).get("cmd")).intValue();
        Log.d(TAG, "44444retrive data cmd:" + cmd );
  		
        Intent keyIntent = new Intent("android.intent.action.MEDIA_BUTTON", null);
        // This is null when the package has no launchable activity, and then the player is not
        // started.
        Intent launchIntent = mContext.getPackageManager().getLaunchIntentForPackage(strPackage);

  		// Bring the player up first if nothing is playing yet
  		if ((launchIntent != null)
  				&& (!mAudioManager.isMusicActive()) )
			mContext.startActivity(launchIntent);		
  			
		// A cmd outside these six values does nothing more, but the player may already have been
		// launched above.
		switch (cmd) 
		{
		// Pause and play reuse one intent: the second putExtra replaces the down event with the up
		// event. These KeyEvents carry no event times.
		case -2://暂停
        	KeyEvent keydownEvent = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PAUSE);
        	keyIntent.putExtra(Intent.EXTRA_KEY_EVENT, keydownEvent);
			keyIntent.setPackage(strPackage);
        	mContext.sendBroadcast(keyIntent, null);
        	KeyEvent keyupEvent = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PAUSE);
        	keyIntent.putExtra(Intent.EXTRA_KEY_EVENT, keyupEvent);
			keyIntent.setPackage(strPackage);
        	mContext.sendBroadcast(keyIntent, null);
			break;	
		case -1://播放
        	keydownEvent = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY);
        	keyIntent.putExtra(Intent.EXTRA_KEY_EVENT, keydownEvent);
			keyIntent.setPackage(strPackage);
        	mContext.sendBroadcast(keyIntent, null);
        	keyupEvent = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY);
        	keyIntent.putExtra(Intent.EXTRA_KEY_EVENT, keyupEvent);
			keyIntent.setPackage(strPackage);
        	mContext.sendBroadcast(keyIntent, null); 
			break;
		case -3://下一首
			broadcastMediaKeyIntents(mContext, KeyEvent.KEYCODE_MEDIA_NEXT,strPackage);
			break;
		case -4://上一首
			broadcastMediaKeyIntents(mContext, KeyEvent.KEYCODE_MEDIA_PREVIOUS,strPackage);
			break;
		// -13 and -14 move the music stream one step up or down. The volume UI is shown, without
		// sound or vibration feedback.
		case -13://增大音量
			mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI|AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
			break;
        case -14://减小音量
			mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI|AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
        	break;
		}
	}
    
	/**
	 * Sends a down broadcast and then an up broadcast with the same uptime stamp, both limited to
	 * strPackage, so the pair acts as one press. Here cmd is an Android keycode, not a sync cmd
	 * value.
	 */
	public static void broadcastMediaKeyIntents(Context context, int cmd,String strPackage) {
		long eventtime = SystemClock.uptimeMillis();
			
		Intent downIntent = new Intent(Intent.ACTION_MEDIA_BUTTON, null);
		KeyEvent downEvent = new KeyEvent(eventtime, eventtime,
				KeyEvent.ACTION_DOWN, cmd, 0);
		downIntent.putExtra(Intent.EXTRA_KEY_EVENT, downEvent);
		downIntent.setPackage(strPackage);
		context.sendBroadcast(downIntent, null);

		Intent upIntent = new Intent(Intent.ACTION_MEDIA_BUTTON, null);
		KeyEvent upEvent = new KeyEvent(eventtime, eventtime, KeyEvent.ACTION_UP,
				cmd, 0);
		upIntent.putExtra(Intent.EXTRA_KEY_EVENT, upEvent);
		upIntent.setPackage(strPackage);
		context.sendBroadcast(upIntent, null);
		
	}
    
}
