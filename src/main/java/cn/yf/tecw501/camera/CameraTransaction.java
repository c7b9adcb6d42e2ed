/*
 * Runs when a CAMERA list arrives: it reads the request code, collects the size limit and starts
 * the camera service with both as extras.
 */
package cn.yf.tecw501.camera;

import android.content.Intent;
import android.util.Log;

import cn.yf.tecw501.Transaction;
import cn.yf.tecw501.data.Projo;

import java.util.ArrayList;

/**
 * Turns a request of the watch into a command of CameraWindowService. The first record's
 * watchRequestState is the requestId; a maxBound in any record goes along with it.
 */
public class CameraTransaction extends Transaction {

	@Override
	public void onStart(ArrayList<Projo> datas) {
		super.onStart(datas);
		// Only the first record is checked for the request code.
		Integer request = (Integer) datas.get(0).get(CameraColumn.watchRequestState);
		Log.i("CameraTransaction", "watch request: " + request);
		// Without a request code, no service is started.
		if (request == null) {
			return;
		}
		Intent i = new Intent(mContext, CameraWindowService.class);
		i.putExtra("requestId", request.intValue());
		// Every record is scanned, and a later maxBound overwrites an earlier one; bounds 640 then
		// 320 send 320.
		for (Projo p : datas) {
			Integer bound = (Integer) p.get(CameraColumn.maxBound);
			if (bound != null) {
				i.putExtra("maxBound", bound.intValue());
			}
		}
		mContext.startService(i);
	}
}
