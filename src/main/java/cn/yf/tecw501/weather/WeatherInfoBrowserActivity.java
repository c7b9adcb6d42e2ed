/*
 * Shows a weather list for one city: the first entry fills the current-conditions header and each
 * later entry becomes a forecast row. The list comes from the launch intent's "wlist" bundle on
 * each start, or from a stop-get broadcast that ends a search. The refresh button starts
 * SearchForecastService with the first entry's city and unit. View changes go through UIHandler:
 * message 1 shows the wait state, 2 hides it, and 3 and 4 redraw. The receiver is registered only
 * between onResume and onPause, so broadcasts sent while paused are not seen.
 */
package cn.yf.tecw501.weather;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

public class WeatherInfoBrowserActivity extends Activity implements View.OnClickListener{

	/**
	 * Static, so the list is shared by every instance of this activity and outlives a recreated
	 * one. Index 0 is the current conditions and the rest are forecast days.
	 */
	private static ArrayList<WeatherInfo> mInfo = null;
	/**
	 * The no-argument Handler binds to the looper of the thread that builds the activity, the main
	 * thread, so messages sent from the receiver run where views may be touched.
	 */
	private Handler uiHandler = new UIHandler();
	private ImageButton setting_button;
	private LinearLayout linear_weathers;
	private ProgressBar mProgress;
	private ImageButton mRefresh_button;
	private Dialog mDialog;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.weatherinfo_activity);

		mProgress = (ProgressBar)findViewById(R.id.mProgress);
		mRefresh_button = (ImageButton) findViewById(R.id.refresh);
		mRefresh_button.setOnClickListener(this);
		setting_button = (ImageButton) findViewById(R.id.setting);
		setting_button.setOnClickListener(this);
		city_name = (TextView) findViewById(R.id.city_name);
		cur_time = (TextView) findViewById(R.id.cur_time);
		cur_temp = (TextView) findViewById(R.id.cur_temp);
		cur_weather = (TextView) findViewById(R.id.cur_weather);
		cur_wind = (TextView) findViewById(R.id.cur_wind);
		linear_weathers = (LinearLayout) findViewById(R.id.weathers);
	}
	
	private TextView city_name;
	private TextView cur_time;
	private TextView cur_temp;
	private TextView cur_weather;
	private TextView cur_wind;

	/**
	 * Reached through handler messages 3 and 4. With a null or empty list it only logs and shows a
	 * toast, and the views keep whatever they showed before.
	 */
	public void displayWeatherInfo() {
		if(mInfo == null || mInfo.size() == 0) {
			Log.e("WeatherInfoBroswerActivity","don't have weather info");
			Toast.makeText(this,R.string.no_result,Toast.LENGTH_LONG).show();
			return ;
		}
		String degree;
		WeatherInfo info = mInfo.get(0);
		// Any unit other than exactly "c", including "C", is shown with the Fahrenheit suffix.
		if(info.cur_temp_unit.equals("c"))
			degree = getString(R.string.degree_c);
		else 
			degree = getString(R.string.degree_f);
		// The date is split on single spaces and words 2 and 1 are shown as "w2/w1" before the
		// time, so "a b c d" gives "c/b"; a date with fewer than three words throws.
		String []date = info.date.split(" ");
		cur_time.setText(date[2] + "/" +date[1] + " " + info.cur_time);
		cur_time.setShadowLayer(2, 2, 1, Color.BLACK);
		city_name.setText(info.cur_city);
		cur_temp.setText(info.cur_temperature + degree);
		cur_temp.setShadowLayer(2, 2, 1, Color.BLACK);
		cur_weather.setText(info.cur_weather_str);
		cur_weather.setShadowLayer(2, 2, 1, Color.BLACK);
		
		// Old rows are removed first so that repeated redraws do not stack duplicate forecast
		// rows.
		ForecastAdapter adapter = new ForecastAdapter(this,mInfo,degree);
		linear_weathers.removeAllViews();
		adapter.bind(linear_weathers);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pairs with the registration in onResume; the receiver must be registered before it can
		// be unregistered here.
		unregisterReceiver(broadcastreceiver);
		Log.i("WeatherInfoBroswerActivity","onPause");
	}

	@Override
	protected void onResume() {
		super.onResume();
		IntentFilter it = new IntentFilter("cn.ingenic.syncweather.startget");
		it.addAction("cn.ingenic.syncweather.stopget");
		registerReceiver(broadcastreceiver,it);
		// Message 3 draws whatever mInfo holds, including the list onStart loaded from the intent.
		uiHandler.sendEmptyMessage(3);
		Log.i("WeatherInfoBroswerActivity","onResume");
	}
	
	BroadcastReceiver broadcastreceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Log.i("WeatherInfoBroswerActivity","action: " + action);
			// A search has started. Message 1 shows the spinner and wait dialog, and message 2 is
			// queued a minute later as a timeout so the wait state closes even if no stop-get
			// broadcast arrives.
			if(action.equals("cn.ingenic.syncweather.startget")) {
				Message msg = new Message();
				msg.what = 1;
				msg.arg1 = R.string.please_wait;
				uiHandler.sendMessage(msg);
				uiHandler.sendEmptyMessageDelayed(2,60*1000);
			}
			else if(action.equals("cn.ingenic.syncweather.stopget")) {
				boolean get_result = intent.getBooleanExtra("get_weather",false);
				// The pending timeout is cancelled and the wait state closed at once, whatever the
				// result. On failure the list already shown stays unchanged.
				uiHandler.removeMessages(2);
				Message msg = new Message();
				msg.what = 2;
				uiHandler.sendMessage(msg);
				if(get_result == false) {
					Log.e("WeatherInfoBroswerActivity","get weather infor error");
				}
				else {
					Toast.makeText(WeatherInfoBrowserActivity.this,R.string.search_complete,Toast.LENGTH_LONG).show();
					refreshDisplay(intent);					
				}
			}
		}
	};
	/**
	 * Runs on the main thread from the receiver. The redraw is queued as message 4 and happens
	 * only after the list has been swapped.
	 */
	protected void refreshDisplay(Intent intent) {
		if(mInfo != null && mInfo.size() > 0)
			mInfo.clear();
		// The list is replaced wholesale by a copy of the "list" entry of the "wlist" bundle, which
		// the launch intent keeps from now on, so that a restart shows it again.
		mInfo = new ArrayList<WeatherInfo>(intent.getBundleExtra("wlist").<WeatherInfo>getParcelableArrayList("list"));
		getIntent().putExtra("wlist", intent.getBundleExtra("wlist"));
		uiHandler.sendEmptyMessage(4);
	}
	/**
	 * On each start the list is reloaded from the launch intent if it carries "wlist". Message 2
	 * resets the spinner and refresh button. Since onStart runs before onResume, this reset is
	 * queued ahead of onResume's redraw.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		Intent it = getIntent();
		if(it.hasExtra("wlist")) {
			// mInfo is a copy, so clearing it leaves the intent's list for the next start.
			if(mInfo != null&& mInfo.size()>0)
				mInfo.clear();
			mInfo = new ArrayList<WeatherInfo>(it.getBundleExtra("wlist").<WeatherInfo>getParcelableArrayList("list"));
		}
		uiHandler.sendEmptyMessage(2);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}
	
	/**
	 * A worker thread reads the first entry's city and unit and passes them to the service as the
	 * "city" and "temp" extras. With no list, refresh does nothing.
	 */
	private void start_search() {
		new Thread(){
			public void run(){
				if(mInfo == null || mInfo.size() <= 0)
					return ;
				String cur_city = mInfo.get(0).cur_city;
				String cur_temp_unit = mInfo.get(0).cur_temp_unit;
				Intent it = new Intent(WeatherInfoBrowserActivity.this,SearchForecastService.class);
				it.putExtra("city",cur_city);
				it.putExtra("temp",cur_temp_unit);
				startService(it);
			}
		}.start();
	}

	/**
	 * The settings button only closes this screen.
	 */
	public void onClick(View v) {
		int id = v.getId();
		switch(id) {
		case R.id.refresh:
			start_search();
			break;
		case R.id.setting:
			finish();
			break;
		}
	}
	
	/**
	 * Not a list adapter. bind inflates one weather_detail row for each entry from index 1 on and
	 * appends it to the given group, so a one-entry list adds no rows.
	 */
	private class ForecastAdapter {
		private Context mContext;
		private ArrayList<WeatherInfo> wInfo;
		private String degrees;
		private LayoutInflater mInflater;
		
		public ForecastAdapter(Context ct, ArrayList<WeatherInfo> list,String degrees){
			this.degrees = degrees;
			mContext=ct;
			wInfo=list;
			mInflater=(LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		public void bind(ViewGroup pView){
			for(int i = 1;i < wInfo.size();i++){
				WeatherInfo info = wInfo.get(i);
				// Inflating without a parent drops the root layout parameters from the XML, so
				// addView gives the row the group's default parameters.
				View v = mInflater.inflate(R.layout.weather_detail,null);
				pView.addView(v);
				
				TextView date = (TextView)v.findViewById(R.id.date);
				// A row shows only the first space-separated word of the date.
				date.setText(info.date.split(" ")[0]);
				
				TextView str_weather = (TextView)v.findViewById(R.id.weather_str);
				str_weather.setText(info.weather_str);
				
				TextView str_max_temp = (TextView)v.findViewById(R.id.max_temperature);
				TextView str_min_temp = (TextView)v.findViewById(R.id.min_temperature);

				ImageView img = (ImageView)v.findViewById(R.id.weather_img);
				str_max_temp.setText(info.max_temperature + degrees);
				str_min_temp.setText(info.min_temperature + degrees);
				
				int id = findImage(info.weather_code);
				img.setImageResource(id);
			}
		}

 	}
	/**
	 * The code is parsed as a decimal integer, so a null or non-numeric code throws. The code 3200
	 * and any code outside 0 to 47 map to not_available.
	 */
	private int findImage(String code) {
		int int_code = Integer.valueOf(code);
		int id = 0;
		switch(int_code) {
		case 0://.“龙卷风”
			id = R.drawable.dragon;
			break;
		case 1://；（台）风
			id = R.drawable.storm;
			break;
		case 2://；飓风
			id = R.drawable.hurricane;
			break;
		case 3://；猛烈的暴风雨
			id = R.drawable.severe_thunderstorms;
			break;
		case 4://；暴风雨
			id = R.drawable.thunderstorms;
			break;
		case 5://；雨夹雪
			id = R.drawable.rain_snow_mixed;
			break;
		case 6://；雨或进冻雨混合
			id = R.drawable.rain_sleet_mixed;
			break;
		case 7://；雪或进冻雨混合
			id = R.drawable.snowy_sleet_mixed;
			break;
		case 8://；冻雨饿毛毛雨
			id = R.drawable.freezing_drizzle;
			break;
		case 9://；（毛）毛雨
			id = R.drawable.drizzle;
			break;
		case 10://；冻雨
			id = R.drawable.freezing_rain;
			break;
		case 11://；（阵）雨
			id = R.drawable.shower;
			break;
		case 12://；雨,雨（确定的）
			id = R.drawable.rain;
			break;
		case 13://；雪花（阵雪）
			id = R.drawable.snow_flurry;
			break;
		case 14://；些微阵雪
			id = R.drawable.light_snow_showers;
			break;
		case 15://.吹雪
			id = R.drawable.blowing_snow;
			break;
		case 16://；雪
			id = R.drawable.snow;
			break;
		case 17://；冰雹
			id = R.drawable.hail;
			break;
		case 18://；雨夹雪
			id = R.drawable.sleet;
			break;
		case 19://；进行中的尘卷风
			id = R.drawable.dust;
			break;
		case 20://；雾；起雾；密雾
			id = R.drawable.foggy;
			break;
		case 21://；[炼]霾
			id = R.drawable.haze;
			break;
		case 22://烟
			id = R.drawable.smoky;
			break;
		case 23://“被风驱动的”
			id = R.drawable.blustery;
			break;
		case 24://；有风的；吹强风
			id = R.drawable.windy;
			break;
		case 25://；冷的；寒冷的
			id = R.drawable.cold;
			break;
		case 26://；阴天
			id = R.drawable.cloudy;
			break;
		case 27://；（大都）多云（夜间）
			id = R.drawable.mostly_cloudy;
			break;
		case 28://；（大都）多云（日间）
			id = R.drawable.mostly_cloudy_day;
			break;
		case 29://；局部有云（夜间）
			id = R.drawable.partly_cloudy;
			break;
		case 30://；局部有云（日间）
			id = R.drawable.partly_cloudy_day;
			break;
		case 31://；晴（夜间）
			id = R.drawable.clear;
			break;
		case 32://；阳光充足的；晴朗的
			id = R.drawable.sunny;
			break;
		case 33://；晴（夜间）
			id = R.drawable.fair_night;
			break;
		case 34://；晴（日间）
			id = R.drawable.fair_day;
			break;
		case 35://；冰雹和雨
			id = R.drawable.hail_rain;
			break;
		case 36://；热的；酷热的
			id = R.drawable.hot;
			break;
		case 37://；局部有雷雨
			id = R.drawable.isolated_thunderstorms;
			break;
		case 38://；偶有雷雨
			id = R.drawable.scattered_thunderstorms;
			break;
		case 39://；偶有阵雨或雪珠
			id = R.drawable.scattered_showers_day;
			break;
		case 40://零星的阵雨或雪珠
			id = R.drawable.scattered_showers;
			break;
		case 41://零星的阵雪
			id = R.drawable.scattered_snow_showers_day;
			break;
		case 42://；小雪
			id = R.drawable.fine_snow;
			break;
		case 43://大雪
			id = R.drawable.huge_snow;
			break;
		case 44://局部有云（日夜）;部分有云
			id = 2130837691;
			break;
		case 45://；偶有雷雨或阵雨
			id = R.drawable.scattered_thunder_day;
			break;
		case 46://；偶有阵雨或雪珠
			id = R.drawable.scattered_showers_night;
			break;
		case 47://局部有雷雨
			id = 2130837694;
			break;
		case 3200://不可获得
		default:
			id = R.drawable.not_available;
			break;
		}
		
		return id;
	}
	
	/**
	 * Visibility is changed only when it differs. Message 1 builds the dialog once and reuses it
	 * until message 2 dismisses it and drops the reference, so the next wait builds a fresh dialog
	 * with its own text.
	 */
	class UIHandler extends Handler {
		public void handleMessage(Message msg) {
			switch(msg.what) {
			case 1:
				if(mRefresh_button.getVisibility() != View.GONE)
					mRefresh_button.setVisibility(View.GONE);
				if(mProgress.getVisibility() != View.VISIBLE)
					mProgress.setVisibility(View.VISIBLE);
				// arg1 carries a string resource id, not text.
				String text = getResources().getString(msg.arg1);  
				if (mDialog == null) {  
					mDialog = Syncweather.createWorkingDialog(WeatherInfoBrowserActivity.this,text);  
				}  
				mDialog.show();
				break;
			case 2:
				if(mProgress.getVisibility() != View.GONE)
					mProgress.setVisibility(View.GONE);
				if(mRefresh_button.getVisibility() != View.VISIBLE)
					mRefresh_button.setVisibility(View.VISIBLE);
				if(mDialog != null) {  
					mDialog.dismiss();
					mDialog = null;                     
				}
				break;
			case 3:
				displayWeatherInfo();
				break;
			case 4:
				displayWeatherInfo();
				break;
			}
		}
	}
}
