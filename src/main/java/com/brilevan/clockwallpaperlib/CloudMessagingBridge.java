/*
 * Fetches a notification config from a remote JSON file on a recurring cycle and, when the
 * config's date is today and this app's package is listed in it, posts a notification that opens a
 * configured link. Create stores the instance in a static field and schedules the first tick 3
 * seconds later on a static Handler; every later step reaches the instance through that field, so
 * Create must run first. A tick with network fetches and parses the JSON, which overwrites the
 * text, link and date fields and the package-match flag, then posts a done message that decides on
 * the notification and schedules the next tick 20 hours later. Without network, or on a failed
 * request, the next tick comes in an hour; ReleaseAll ends the loop.
 */
package com.brilevan.clockwallpaperlib;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.NotificationCompat;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.brilevan.recommendedappslib.RecommendedAppsProvider;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint("HandlerLeak")
public class CloudMessagingBridge {
    /**
     * Shared by Get_Day_for_Push both to parse sDate and to cut the time of day off the current
     * date; the pattern keeps only year, month and day.
     */
    @SuppressLint("SimpleDateFormat")
    private static final SimpleDateFormat SDF = new SimpleDateFormat("yyyy-MM-dd");
    /**
     * The instance that the static handler and Get_Day_for_Push work through; null until Create
     * runs, and replaced by each later Create.
     */
    @SuppressLint("StaticFieldLeak")
    private static     CloudMessagingBridge CMB;
    /**
     * Last date parsed from sDate; if a later parse fails it keeps its previous value, which
     * Get_Day_for_Push still compares.
     */
    private        Date             myDate   = new Date();
    private final static long             TICK_DELAY_1HR   = 1000L * 60L * 60L;              //1HR in ms
    /**
     * 1000 * 60 * 60 * 20 = 72,000,000 ms. This is the wait after every fetch that got a response.
     */
    private final static long             TICK_DELAY_20HR  = TICK_DELAY_1HR * 20L;           //20HR in ms
    /**
     * Handler message codes: NETWORK starts a connectivity check and fetch, JSONDONE follows a
     * fully parsed response.
     */
    private static final int                  MSG_ADDRESS_NETWORK  = 1;
    private static final int                  MSG_ADDRESS_JSONDONE = 2;
    /**
     * True when the last fully parsed response listed this app's package among its apk entries;
     * reset to false before each scan.
     */
    private static boolean bPCKG_Match = false;
    private        Context mCtx = null;
    private        RequestQueue              mQueue =null;
    /**
     * Notification defaults, used until a response supplies a non-empty value; a later empty value
     * keeps the last server value rather than restoring the default.
     */
    private        String sURL_ID = "market://details?id=com.brilevan.alienplasmatunnels";
    private        String sContentTitleText = "Hypnoplasma Live Wallpapaper";
    private        String sContentText = "Dive into world of colorful space tunnel";
    private        String sSubText = "Tap to explore new vision";
    private        String sDate = "2019-06-02";

    /**
     * Drops pending ticks and cancels a request still in flight, which stops the cycle.
     */
    public void ReleaseAll(){
        mHandler.removeMessages(MSG_ADDRESS_NETWORK);
        mHandler.removeMessages(MSG_ADDRESS_JSONDONE);
        if (mQueue != null) mQueue.cancelAll(request -> true);
    }
    /**
     * Returns false when the connectivity service is unavailable, when there is no active network,
     * or when that network is not connected.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager conMgr = (ConnectivityManager) mCtx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = null;
        if (conMgr != null) {
            netInfo = conMgr.getActiveNetworkInfo();
        }
        return (netInfo != null && netInfo.isConnected());
    }
    /**
     * Stores the context used for system services and the request queue, and publishes this
     * instance through CMB before the first tick is queued, because the handler reads CMB.
     */
    public void Create(Context mContext){
        mCtx=mContext;
        CMB=this;
        mHandler.sendEmptyMessageDelayed(MSG_ADDRESS_NETWORK,3000L);        //Wait for 3 seconds before 1st check
    }
    /**
     * True only when sDate names the current day. Formatting now as yyyy-MM-dd and parsing it back
     * gives today at midnight, which equals the parsed sDate only on the same calendar day. A
     * parse failure yields false.
     */
    private static boolean Get_Day_for_Push(){
        boolean bResult=true;
        Date CurrentDate = new Date();
        String sCurrentDate;
        try {
            CMB.myDate = SDF.parse(CMB.sDate);
            sCurrentDate=SDF.format(CurrentDate);
            CurrentDate = SDF.parse(sCurrentDate);
        } catch (Exception e) {
            bResult=false;
        }
        if(!CMB.myDate.equals(CurrentDate))bResult=false;
        return(bResult);
    }
    /**
     * Each handled message leads to the next tick, either directly or through the request
     * callbacks, so the cycle keeps running until ReleaseAll removes the pending messages.
     */
    private static  final  Handler mHandler=new Handler(){
        @Override
        public void handleMessage(Message msg){
            switch(msg.what){
                case MSG_ADDRESS_NETWORK:{
                    if(CMB.isNetworkAvailable()){
                        // The queue is built on the first tick that finds a connection.
                        if (CMB.mQueue == null) CMB.mQueue= Volley.newRequestQueue(CMB.mCtx);
                        CMB.JsonParser();
                    }else{
                        sendEmptyMessageDelayed(MSG_ADDRESS_NETWORK,TICK_DELAY_1HR);    //repeat every hour
                    }
                }break;
                case MSG_ADDRESS_JSONDONE :{
                    // Example: the response date is today and apk5 equals this package, so
                    // Push_Activate runs; a date on any other day skips it. Either way, the next
                    // fetch comes 20 hours later.
                    if(CloudMessagingBridge.Get_Day_for_Push()){
                        if(CloudMessagingBridge.bPCKG_Match)CMB.Push_Activate();
                    }
                    sendEmptyMessageDelayed(MSG_ADDRESS_NETWORK,TICK_DELAY_20HR);
                }break;
                default:{
                    super.handleMessage(msg);
                }
            }
        }
    };
    /**
     * Reads the first element of "push7art". Each non-empty string overrides its field. getString
     * throws on a missing key, which aborts the rest, but fields already assigned stay changed.
     * A failed request or response schedules the next tick.
     */
    private void JsonParser(){
        // Compared against the apk1 to apk29 entries below to decide whether the push targets this
        // app.
        final String PCKGNAME= mCtx.getPackageName();
        String url=RecommendedAppsProvider.getServerUrl()+"apps.json";
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null,
                response -> {
                    try {
                      JSONArray jsonArray = response.getJSONArray("push7art");
                      JSONObject obj = jsonArray.getJSONObject(0);
                        String sTemp=obj.getString("date");
                        if(!sTemp.equals(""))sDate=sTemp; //update the variable if not empty
                        sTemp=obj.getString("url");
                        if(!sTemp.equals(""))sURL_ID=sTemp; //update the variable if not empty
                        sTemp=obj.getString("txt1");
                        if(!sTemp.equals(""))sContentTitleText=sTemp; //update the variable if not empty
                        sTemp=obj.getString("txt2");
                        if(!sTemp.equals(""))sContentText=sTemp; //update the variable if not empty
                        sTemp=obj.getString("txt3");
                        if(!sTemp.equals(""))sSubText=sTemp;    //update the variable if not empty
                        // Reset before the scan so that a package dropped from the list stops
                        // matching.
                        bPCKG_Match=false;
                        // Stops at the first match, so keys after it need not exist. Before a
                        // match, a missing apkN key throws and takes the 20-hour path without
                        // JSONDONE. Example: a match at apk3 never reads apk4 to apk29.
                        for (int iX = 1; iX <= 29; iX++) {
                            sTemp = obj.getString("apk" + iX);
                            if (!sTemp.equals("")) {
                                if(sTemp.equals(PCKGNAME)){
                                    bPCKG_Match=true;
                                    break;
                                }
                            }
                        }
                        // Only reached when every key parsed. Malformed JSON waits for the next
                        // fetch as a completed one does; a failed request retries in an hour.
                        mHandler.sendEmptyMessage(MSG_ADDRESS_JSONDONE);
                    }catch (Exception ignored){
                        mHandler.sendEmptyMessageDelayed(MSG_ADDRESS_NETWORK,TICK_DELAY_20HR);
                    }
                },
                error -> mHandler.sendEmptyMessageDelayed(MSG_ADDRESS_NETWORK,TICK_DELAY_1HR)
        );
        // mQueue is non-null here because the handler builds it before calling this method.
        mQueue.add(request);
    }

    /**
     * Builds a notification from the current text fields; tapping it opens sURL_ID through
     * ACTION_VIEW in a new task.
     */
    private void Push_Activate() {
        if(!PushNotificationsExtender.isEnabled(mCtx))return;    //the user turned notifications off
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setData(Uri.parse(sURL_ID));
        // With request code 0 and FLAG_ONE_SHOT, the pending intent can be sent only once.
        PendingIntent penIntent  = PendingIntent.getActivity(mCtx, 0, intent, PendingIntent.FLAG_ONE_SHOT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager mNotifyMgr = (NotificationManager) mCtx
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            // The id of the channel.
            final String channelID = "brilevan_channel";
            // The user-visible name of the channel.
            final CharSequence name = "wallpapers.example";
            final int importance = NotificationManager.IMPORTANCE_HIGH;
            // The channel is registered again on each push under the same id before the
            // notification is posted to it.
            final NotificationChannel mChannel = new NotificationChannel(channelID, name, importance);
            mChannel.setLightColor(Color.BLUE);
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            mNotifyMgr.createNotificationChannel(mChannel);
            // Create notification builder with the channel
            final NotificationCompat.Builder notification = new NotificationCompat.Builder(mCtx, channelID)
                    .setChannelId(channelID);
            notification.setContentTitle(sContentTitleText)
                    .setContentText(sContentText)
                    .setSubText(sSubText)
                    .setSmallIcon(R.drawable.icon_push_warning)
                    .setBadgeIconType(NotificationCompat.BADGE_ICON_SMALL)
                    .setLargeIcon(BitmapFactory.decodeResource(mCtx.getResources(), R.drawable.icon_push_logo))
                    .setContentIntent(penIntent)
                    .setPriority(4)
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                    .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                    .setColor(Color.BLUE)
                    .setColorized(true)
                    .setOngoing(true)
                    .setAutoCancel(true);
            // The fixed id 101 means a new push replaces one that is still shown.
            mNotifyMgr.notify(101,notification.build());
        } else {
            // Before API level 26 there are no channels, and this title also appends sDate after a
            // space.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(mCtx)
                    .setContentTitle(sContentTitleText+" "+sDate)
                    .setContentText(sContentText)
                    .setSubText(sSubText)
                    .setSmallIcon(R.drawable.icon_push_warning)
                    .setLargeIcon(BitmapFactory.decodeResource(mCtx.getResources(), R.drawable.icon_push_logo))
                    .setContentIntent(penIntent)
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                    .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                    .setColor(Color.BLUE)
                    .setColorized(true)
                    .setOngoing(true)
                    .setAutoCancel(true);
            final NotificationManager mNotifyMgr = (NotificationManager) mCtx.getSystemService(Context.NOTIFICATION_SERVICE);
            mNotifyMgr.notify(101,builder.build());
        }
    }
}
