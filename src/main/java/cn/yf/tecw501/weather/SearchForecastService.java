/*
 * Fetches a weather forecast on a timer and on demand, then forwards the result to a sync channel,
 * a broadcast and a database. onCreate starts a Timer whose first run is five minutes later, plus
 * two background looper threads and a main-thread handler. onStartCommand stores city and temp in
 * static fields and runs a fetch on a fresh thread. searchforcast parses the forecast. On success
 * it posts the list to the send handler and the city and country to the store handler. On failure
 * it broadcasts a stop with get_weather false, syncs a placeholder record and shows a toast on the
 * main looper.
 */
package cn.yf.tecw501.weather;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import cn.yf.tecw501.Config;
import cn.yf.tecw501.DefaultSyncManager;
import cn.yf.tecw501.R;
import cn.yf.tecw501.data.DefaultProjo;
import cn.yf.tecw501.data.Projo;
import cn.yf.tecw501.data.ProjoType;

import java.io.IOException;
import java.sql.Date;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.Timer;
import java.util.TimerTask;

public class SearchForecastService extends Service {
    /**
     * city and temp are static and shared by the timer thread, the start-command threads and the
     * store handler; until onStartCommand supplies them, a timer fetch passes null to the parser.
     */
    private static String city = null;
    private static String temp = null;
    /**
     * 120 * 60 * 1000 = 7,200,000 ms, so the timer repeats every two hours; the product fits in an
     * int before widening to long.
     */
    private static long TIMER_SPACE = (120 * 60 * 1000);
    private Timer mTimer = null;
        
    private Worker senddata;
    private Worker storedata;
    private WorkHandler sendHandler;
    private WorkHandler storeHandler;
    private UIHandler  uiHandler;
    private MyTimerTask searchforcastask;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void searchforcast() throws IOException {
        Log.i("SearchForcastService", "on searchforcast");
        
        Context ct = getApplicationContext();
        // The parser's URL is set statically from a string resource before any parser is
        // constructed, so every fetch picks up the current resource value.
        ParseWeatherInforFromYahoo.setWeatherUrl(ct.getString(R.string.weather_url));
        // The startget broadcast marks the start of a fetch; the matching stopget broadcast is
        // sent either by gotoWeatherInfoBrower on success or by sendBroadcastGettingError on
        // failure.
        Intent it = new Intent("cn.ingenic.syncweather.startget");
        ct.sendBroadcast(it);

        ParseWeatherInforFromYahoo parse = new ParseWeatherInforFromYahoo(city, temp);
        ArrayList<WeatherInfo> info = parse.parseForecastInfo();
        // A null list from parseForecastInfo is the only failure signal here; an IOException
        // instead propagates to the caller's catch and sends neither broadcast.
        if (info != null) {
            // Two separate messages go to two handlers on different threads, so sending to the
            // watch and saving to the database run independently with no ordering between them.
            Message msg = new Message();
            msg.what = WorkHandler.MSG_SEND_DATA;
            Bundle bl = new Bundle();
            bl.putParcelableArrayList("list", info);                  
            msg.setData(bl);
            sendHandler.sendMessage(msg);

            Message msgg = new Message();
            msgg.what = WorkHandler.MSG_SAVE_DATA; 
            Bundle bll = new Bundle();
            // The city and country come from the parser's result, not from the raw request; temp
            // is not bundled and is read from the static field when the message is handled.
            bll.putString("city", parse.getCity());
            bll.putString("country", parse.getCountry());
            msgg.setData(bll);
            storeHandler.sendMessage(msgg);            
        }
        else {
            sendBroadcastGettingError();
            uiHandler.sendEmptyMessage(UIHandler.MSG_GET_WEATHER_DATA_FAIL);
        }

    }
    
    private void sendBroadcastGettingError() {
        Context ct = getApplicationContext();
        Intent it = new Intent("cn.ingenic.syncweather.stopget");
        it.putExtra("get_weather",false);
        ct.sendBroadcast(it);
        
        // Every column of the placeholder record holds the literal string "null", so the receiver
        // gets a record of the same shape as a real forecast row.
        ArrayList<Projo> list = new ArrayList<Projo>();
        Projo projo = new DefaultProjo(
                EnumSet.allOf(WeatherColumn.class), ProjoType.DATA);
        projo.put(WeatherColumn.cur_city, "null");
        projo.put(WeatherColumn.cur_temp_unit,"null");
        projo.put(WeatherColumn.date, "null");
        projo.put(WeatherColumn.cur_time, "null");
        projo.put(WeatherColumn.cur_temperature, "null");
        projo.put(WeatherColumn.cur_weather_str, "null");
        projo.put(WeatherColumn.cur_weather_code, "null");
        projo.put(WeatherColumn.max_temperature, "null");
        projo.put(WeatherColumn.min_temperature, "null");
        projo.put(WeatherColumn.weather_str,"null");
        projo.put(WeatherColumn.weather_code,"null");
        list.add(projo);
        DefaultSyncManager sync = DefaultSyncManager.getDefault();
        // Uses the same "WEATHER" config as send_to_watch, so failure and success records go to
        // the same sync target.
        Config config = new Config("WEATHER");
        sync.request(config,list);
    }
        
    @Override
    public void onCreate() {
        super.onCreate();
        mTimer = new Timer();
        // java.sql.Date extends java.util.Date and serves only as the first run time, five minutes
        // after creation.
        Date d1 = new Date(System.currentTimeMillis() + 5 * 60 * 1000);
        searchforcastask = new MyTimerTask();
        // Timer.schedule with a period repeats with fixed delay on the Timer's own thread, which
        // is why searchforcast never runs on the main thread here.
        mTimer.schedule(searchforcastask, d1, TIMER_SPACE);

        // Each Worker constructor blocks until its looper exists, so getLooper never returns null
        // when the handlers are built.
        senddata  = new Worker("send data");
        sendHandler = new WorkHandler(senddata.getLooper());  
        storedata  = new Worker("store data");
        storeHandler = new WorkHandler(storedata.getLooper());
        // Bound to the main looper so the failure toast is shown on the UI thread even though
        // searchforcast runs on background threads.
        uiHandler  = new UIHandler(Looper.getMainLooper());
        Log.i("SearchForcastService", "on Create");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if(mTimer != null){
            mTimer.cancel();
            mTimer = null;
        }
        // Looper.quit drops any queued send or store messages that have not been handled yet.
        senddata.quit();
        storedata.quit();
        Log.i("SearchForcastService", "on Destroy");
    }


    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i("SearchForcastService", "on onStartCommand");
        // With a null intent nothing is fetched, and only the timer keeps working.
        if (intent == null ) {
            return super.onStartCommand(intent, flags, startId);
        }
        // Both extras must be present; an intent with only one of them triggers no immediate fetch
        // and leaves the stored values unchanged.
        if (intent.hasExtra("city") && intent.hasExtra("temp")) {
           city = intent.getStringExtra("city");
           temp = intent.getStringExtra("temp");
           // A new thread per start command keeps the network fetch off the main thread, so
           // several fetches can overlap if starts arrive quickly.
           new Thread() {
                   public void run() {
                       try {
                           Log.i("SearchForcastService", "onStartCommand thread id: " + this.getId());
                           searchforcast();
                       }
                       catch(IOException e){
                           e.printStackTrace();
                       }
                   }
           }.start();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    /**
     * On success the list is wrapped in a Bundle under "wlist" with get_weather true, mirroring
     * the false flag sent on failure.
     */
    private void gotoWeatherInfoBrower(ArrayList<WeatherInfo> wlist){
            Context ct = getApplicationContext();
            Intent it = new Intent("cn.ingenic.syncweather.stopget");
            Bundle bl = new Bundle();
            bl.putParcelableArrayList("list", wlist);
            it.putExtra("wlist", bl);
            it.putExtra("get_weather", true);
            ct.sendBroadcast(it);
    }
    
    public void send_to_watch(ArrayList<WeatherInfo> wlist)
    {        
        Log.i("SearchForcastService", "send_to_watch thread id: " + Thread.currentThread().getId());
        // A null list does nothing: no broadcast and no sync.
        if(wlist != null){
            gotoWeatherInfoBrower(wlist);
    
            ArrayList<Projo> list = new ArrayList<Projo>();
            
            int size = wlist.size();
            // Builds one record per forecast entry with the same eleven columns as the failure
            // placeholder, e.g. three entries give three records in one request.
            for(int i = 0; i < size; i++) {
                WeatherInfo w = wlist.get(i);
                Projo projo = new DefaultProjo(
                    EnumSet.allOf(WeatherColumn.class), ProjoType.DATA);
                projo.put(WeatherColumn.cur_city, w.cur_city);
                projo.put(WeatherColumn.cur_temp_unit,w.cur_temp_unit);
                projo.put(WeatherColumn.date, w.date);
                projo.put(WeatherColumn.cur_time, w.cur_time);
                projo.put(WeatherColumn.cur_temperature, w.cur_temperature);
                projo.put(WeatherColumn.cur_weather_str, w.cur_weather_str);
                projo.put(WeatherColumn.cur_weather_code, w.cur_weather_code);
                projo.put(WeatherColumn.max_temperature, w.max_temperature);
                projo.put(WeatherColumn.min_temperature, w.min_temperature);
                projo.put(WeatherColumn.weather_str,w.weather_str);
                projo.put(WeatherColumn.weather_code,w.weather_code);
                list.add(projo);
            }
            // An empty list still sends the success broadcast but skips the sync request.
            if(list.size() > 0) {
                Log.i("SearchForcastService", "send weather info to watch");
                DefaultSyncManager sync = DefaultSyncManager.getDefault();
                Config config = new Config("WEATHER");
                sync.request(config,list);
            }
       }
    }

    public void store_to_database(String p_city, String p_temp, String p_country)
    {
        Log.i("SearchForcastService", "store_to_database thread id: " + Thread.currentThread().getId());
        Syncweather.update_insert_database(p_city ,p_temp, p_country); 
    }    

    /**
     * Runs on the Timer thread; an IOException is only printed, so the next scheduled run still
     * happens.
     */
    class MyTimerTask extends TimerTask {
        public void run() {
            try {
                Log.i("SearchForcastService", "MyTimerTask thread id: " + Thread.currentThread().getId());
                searchforcast();
            }
            catch(IOException e){
                e.printStackTrace();
            }
        }
    }

    class UIHandler extends Handler {
        public UIHandler(Looper looper) {
            super( looper);
        }
        public static final int MSG_GET_WEATHER_DATA_FAIL =3;
        @Override
        public void handleMessage(Message msg) {
 
            switch ( msg.what ) {
            case MSG_GET_WEATHER_DATA_FAIL: 
                // Uses the enclosing service's application context, since a Toast needs a context.
                Toast.makeText(getApplicationContext(), R.string.weather_search_failed, Toast.LENGTH_SHORT).show();
                break;
            default: 
                 break;               
            }
        }
    }

    /**
     * sendHandler and storeHandler share this class; which case runs depends only on the message
     * code that searchforcast posts to each.
     */
    private class WorkHandler extends Handler {
         public WorkHandler(Looper looper) {
             super( looper);
         }
    
         public static final int MSG_SEND_DATA = 1;
         public static final int MSG_SAVE_DATA = 2;

         @Override
         public void handleMessage(Message msg) {
             Bundle bl = msg.getData();
            switch ( msg.what ) {
                case MSG_SEND_DATA:
                    ArrayList<WeatherInfo>  wlist = bl.getParcelableArrayList("list");
                    send_to_watch(wlist);
                    break;
               case MSG_SAVE_DATA: 
                    // temp is read from the static field when the message is handled, so a newer
                    // onStartCommand may already have replaced the value that was used for the
                    // fetch.
                    store_to_database(bl.getString("city"),temp,bl.getString("country"));
                    break;
               default: 
                    break;
            }
         }
    }
    
    // Runs a Looper on its own low-priority thread; the constructor waits until the Looper is ready.
    private class Worker implements Runnable{
        /**
         * mLock guards the handoff of mLooper from the worker thread to the constructing thread.
         */
        private final Object mLock = new Object();
        private Looper mLooper;
        Worker(String name){
            Thread t = new Thread(null, this, name);
            t.setPriority(Thread.MIN_PRIORITY);
            t.start();
            synchronized(mLock){
                // The loop guards against spurious wakeups; an interrupt is printed and waiting
                // resumes until mLooper is set.
                while(mLooper == null){
                    try{
                        mLock.wait();
                    }
                    catch(InterruptedException ex){
                        ex.printStackTrace();
                    }
                }
            }
        }
        public Looper getLooper(){
            return mLooper;
        }           
    
        public void run() {
            // The looper is published and waiters are notified under the lock, but Looper.loop
            // runs outside it, so the constructor can reacquire the lock and return.
            synchronized(mLock){
                Looper.prepare();
                mLooper = Looper.myLooper();
                mLock.notifyAll();
            }
            Looper.loop();
        }
        /**
         * Stops the loop, which ends the thread's run method.
         */
        public void quit(){
            mLooper.quit();
        }
    }
}
