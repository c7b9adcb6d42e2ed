/*
 * When given exactly one weather record, starts SearchForecastService on a new thread with that
 * record's city and temperature unit as the "city" and "temp" extras. The list is then passed on
 * to the base onStart either way.
 */
package cn.yf.tecw501.weather;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import cn.yf.tecw501.Config;
import cn.yf.tecw501.Transaction;
import cn.yf.tecw501.data.Projo;

import java.util.ArrayList;

public class WeatherTransaction extends Transaction{

	
	private Context mContext;
	@Override
	public void setHandler(Handler handler) {
		super.setHandler(handler);
	}

	@Override
	public void onCreate(Config config, Context ct) {
		mContext = ct;
		super.onCreate(config, ct);
	}

	@Override
	public void onStart(final ArrayList<Projo> wlist) {
		// A list that is null, empty or longer than one only goes to the base class, and no search
		// starts.
		if(wlist!=null&&wlist.size()==1){
			final Projo projo = wlist.get(0);
			final String city = (String)projo.get(WeatherColumn.cur_city);
			final String temp = (String)projo.get(WeatherColumn.cur_temp_unit);

			new Thread(){
				public void run() {
					Intent it = new Intent(mContext,SearchForecastService.class);
					it.putExtra("city",city);
					it.putExtra("temp",temp);
					mContext.startService(it);
				}
			}.start();
		}
		super.onStart(wlist);
	}
	
	
}
