/*
 * Cycles the Bluetooth adapter off and back on, but only on devices whose chip-platform system
 * property is set and whose API level is 14 through 18. A lazily created singleton decides
 * eligibility once, in its constructor. resetBt performs at most one cycle per setResetFalse call,
 * registering a broadcast receiver whose state-change callbacks wake the waiting thread through
 * two lock objects.
 */
package cn.yf.tecw501.transport.ext;

import java.lang.reflect.Method;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.util.Log;

public class BluetoothReset {
	
	/**
	 * Created on the first getInstance call and reused after that; later Context arguments are
	 * ignored.
	 */
	private static BluetoothReset mBluetoothReset;
	
	
	/**
	 * resetBt waits on this after disabling the adapter; the receiver notifies it when the adapter
	 * reports off.
	 */
	private final Object mOffLock = new Object();

	/**
	 * resetBt waits on this after enabling the adapter; the receiver notifies it when the adapter
	 * reports on.
	 */
	private final Object mOnLock = new Object();

    /**
     * true while no reset is pending; setResetFalse() allows the next reset
     */
	private boolean mReseted  = true;
	
	/**
	 * Set only by the constructor; while it is false, resetBt returns false without touching the
	 * adapter.
	 */
	private static boolean  mShouldReset  = false; 
	
	/**
	 * receiver for Bluetooth information BroadcastReceiver
	 */
	private final BroadcastReceiver mBluetoothReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
				// Integer.MIN_VALUE is used when the extra is absent, so such a broadcast matches
				// neither branch and is only logged.
				int stateInt = intent.getIntExtra(
						BluetoothAdapter.EXTRA_STATE, Integer.MIN_VALUE);
				// States other than on and off log as numbers.
				String state1 = stateInt == BluetoothAdapter.STATE_ON ? "on" : (stateInt== BluetoothAdapter.STATE_OFF ? "off" : stateInt+"");
				log("bluetooth state:"+ state1);
				if (BluetoothAdapter.STATE_ON == stateInt) {
					synchronized (mOnLock) {
						// Wakes resetBt early instead of letting its wait run the full 10-second
						// timeout.
						mOnLock.notifyAll();
					}
				} else if (BluetoothAdapter.STATE_OFF == stateInt) {
					synchronized (mOffLock) {
						mOffLock.notifyAll();
					}
				} 
				
			}
		}
	};
	
	private BluetoothReset(Context context) {
		mShouldReset =   false;
	    try {
            // Any failure in this reflective lookup lands in the catch below and leaves
            // mShouldReset false.
            Class<?> systemProperties = Class
                    .forName("android.os.SystemProperties");
            Method get = systemProperties.getDeclaredMethod("get", String.class);
            String chipName = (String) get.invoke(systemProperties, "ro.mediatek.platform");

            int api = Build.VERSION.SDK_INT;
            log("ro.mediatek.platform ===" + chipName + ", API level is " + api);

           // MediaTek platforms on API 14..18 need a Bluetooth reset
           if (chipName != null && chipName.length() > 1 && api >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && api <= Build.VERSION_CODES.JELLY_BEAN_MR2 ) {
            	mShouldReset = true;
            }

        } catch (Exception e) {
            log("57-" + e);
        }
	}
	
	public static BluetoothReset getInstance(Context context) {
		if (mBluetoothReset == null)
			mBluetoothReset = new  BluetoothReset(context);
		
		return mBluetoothReset;
	}
	
	public void setResetFalse(){
		this.mReseted = false;
	}
	
	/**
	 * Returns true only after a cycle ran. It blocks the caller for up to about 21 seconds: 10 s
	 * off wait, 1 s pause, 10 s on wait and a 0.1 s settle.
	 */
	public boolean resetBt(Context mContext,BluetoothAdapter mBluetoothAdapter) {
		boolean reseted = false;
		 if (mShouldReset) {
			if(this.mReseted){
				log("already  reset bt[ or reboot just], so do nothing.");
			}else{
				// Marked before the cycle starts, so later calls skip until setResetFalse runs
				// again, even if this cycle times out.
				this.mReseted = true;
	            IntentFilter filter = new IntentFilter();
	            filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
	            // Registered before disable() so that the off broadcast reaches the receiver.
	            mContext.registerReceiver(mBluetoothReceiver, filter);
	            
	    		long uptime = System.currentTimeMillis();
	    		log("BT reset-----------start---");
	    		
	    		mBluetoothAdapter.disable();
	    		
	    		try {
	    			synchronized (mOffLock) {
	    				mOffLock.wait(10000);
	    			}
	    			
	    			Thread.sleep(1000);

	    			mBluetoothAdapter.enable();
	    			synchronized (mOnLock) {
	    				mOnLock.wait(10000);
	    			}
	    			Thread.sleep(100);
	    		} catch (InterruptedException e) {
	    			// An interrupt skips the remaining steps, but the code still unregisters the
	    			// receiver and returns true.
	    			log("BluetoothReset]-["+e.toString());
	    			
	    		}
	    		log("BT reset ---------over---,use " + (System.currentTimeMillis() - uptime) + " ms");
	    		
	    		mContext.unregisterReceiver(mBluetoothReceiver);
	    		reseted = true;
	    	}
           
        }
		
		return reseted;
	}
	
	private void log(String s) {
		Log.i("Sync", "[BluetoothReset] " + s);
	}
	
	
}
