/*
 * Background service that keeps the stored transit card list in step with card-opened and
 * card-deleted broadcasts. For each broadcast it reloads the list from the private file, seeding
 * that file from assets on first use. It then flips the open flag of the card whose aid came in
 * the cardaid extra, may make that card the default on the EseCard, and saves the list back. The
 * list and mCardOpenedCount are rebuilt on every event, so the file, not memory, carries state
 * between broadcasts.
 */
package com.lenovo.traffic;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.util.Log;

import com.lenovo.lps.reaper.sdk.AnalyticsTracker;
import com.lenovo.traffic.ese.EseCard;
import com.lenovo.utils.TrafficUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

public class TrafficCardService extends Service{
    private static String TAG = "TrafficCardService";
    /**
     * Each map holds one TrafficCardItem under several keys; this class reads it only through
     * TrafficCardUtils.CARD_NAME.
     */
    private ArrayList<HashMap<String, TrafficCardItem>> mTrafficCardItems = new ArrayList<HashMap<String, TrafficCardItem>>();
    /**
     * Recounted from zero on each setDefaultCardAndOpenStatus call.
     */
    int mCardOpenedCount = 0;//Ready for find the open card count

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; the service works only through its receiver.
        return null;
    }

    @Override
    public void onCreate() {
        Log.i(TAG, "TrafficCardService onCreate");
        super.onCreate();
        registerReceiver();
    }
    @Override
    public void onDestroy() {
        unregisterReceiver(mReceiver);
    }
    private void registerReceiver() {
         IntentFilter intentFilter = new IntentFilter();
         intentFilter.addAction("com.lenovo.wallet.trafficcard.opened");
         intentFilter.addAction("com.lenovo.wallet.trafficcard.deleted");
         // Only apps holding the app's signature permission may report card events
         registerReceiver(mReceiver, intentFilter, "com.lenovo.traffic.permission.CARD_EVENTS", null);
     }
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String aid = intent.getStringExtra("cardaid");
            // Order matters: the load replaces the in-memory list with the saved one, the change
            // is applied to it, then the whole list is written back. Without the load, a stale or
            // empty list would be saved.
            if (action.equals("com.lenovo.wallet.trafficcard.opened")) {
                loadTrafficCardData();
                setDefaultCardAndOpenStatus(aid);
                TrafficCardUtils.savaTrafficCardData(mTrafficCardItems, TrafficCardService.this);
                AnalyticsTracker.getInstance().trackEvent("CardState", "Open");
                TrafficCardUtils.addPoint(context,"CardState-Open");
            }else if(action.equals("com.lenovo.wallet.trafficcard.deleted")){
                loadTrafficCardData();
                setTrafficCardOpenStatus(aid);
                TrafficCardUtils.savaTrafficCardData(mTrafficCardItems, TrafficCardService.this);
                AnalyticsTracker.getInstance().trackEvent("CardState", "Delete");
                TrafficCardUtils.addPoint(context,"CardState-Delete");
            }

        }
    };
    /**
     * Load the card list json from the saved file, or from assets if no file has been saved yet
     */
    public void loadTrafficCardData(){
        String trafficCardList = null;
        // Once the file exists it is always preferred, so the asset copy only seeds the first run.
        if(TrafficCardUtils.isFileExist(TrafficCardUtils.CARD_lIST_FILENAME, getApplicationContext().getFilesDir().getAbsolutePath())) {
            try {
                trafficCardList = TrafficCardUtils.readFile(TrafficCardUtils.CARD_lIST_FILENAME, this);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }else{
            trafficCardList = TrafficCardUtils.getFromAssets(TrafficCardUtils.CARD_lIST_PATH, this);
            try {
                // Writes the asset JSON unchanged, so later loads and saves work on the private
                // copy.
                TrafficCardUtils.writeFile(TrafficCardUtils.CARD_lIST_FILENAME, trafficCardList, this, Context.MODE_PRIVATE);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Clears and refills mTrafficCardItems; if the text is null or malformed the list can end
        // up empty.
        TrafficCardUtils.changeJsonToArray(trafficCardList, mTrafficCardItems, this);
    }
    /**
     * Mark the card with the given aid as open, and make it the default card when no other card is open
     * @param aid
     */
    public void setDefaultCardAndOpenStatus(String aid){
        if(mTrafficCardItems==null || aid==null){
            return ;
        }
        TrafficCardItem itemInfo;
        int count = mTrafficCardItems.size();
        int open_index=-1;
        // Counts cards already open before this call. The matched card is set open only after its
        // own check, so it adds to the count only if it was already open.
        mCardOpenedCount = 0;
        for(int i = 0; i<count; i++){
            if(mTrafficCardItems.get(i)!=null){
                itemInfo = mTrafficCardItems.get(i).get(TrafficCardUtils.CARD_NAME);
                if(itemInfo!=null){
                    if(itemInfo.ismCardIsOpen()){
                        mCardOpenedCount++;
                    }
                    if(aid.equals(itemInfo.getmCardAid())){
                        // With a duplicate aid, every match is set open and open_index keeps the
                        // last one.
                        open_index = i;
                        itemInfo.setmCardIsOpen(true);
                    }
                }
            }
        }

        // Example: cards A and B are both closed and the aid is B's. The count stays 0 and
        // open_index is 1, so B becomes the default. If A were open the count would be 1 and no
        // default would be set.
        if(mCardOpenedCount==0 && open_index>=0){
            TrafficCardItem openInfo = mTrafficCardItems.get(open_index).get(TrafficCardUtils.CARD_NAME);
            openInfo.setmCardIsDefault(true);
            //setDefaultTrafficCard
            EseCard mEseCard = TrafficUtils.getEseCard();
            if (mEseCard != null) {
                try {
                    mEseCard.setDefaultTrafficCard(openInfo.getmCardAid());
                } catch (Exception e) {
                    // A failure here is printed and the in-memory default flag stays set.
                    e.printStackTrace();
                }
            }
        }

    }
    /**
     * Set the trafficcard which opened to close state by aid
     * @param aid
     */
    public void setTrafficCardOpenStatus(String aid){
        if(mTrafficCardItems==null){
            return ;
        }
        int count = mTrafficCardItems.size();
        for(int i = 0; i<count; i++){
            if(mTrafficCardItems.get(i)!=null){
                TrafficCardItem itemInfo;
                itemInfo = mTrafficCardItems.get(i).get(TrafficCardUtils.CARD_NAME);
                // Stops at the first card with this aid, so later duplicates stay open; the
                // default flag is left unchanged.
                if(itemInfo!=null && aid.equals(itemInfo.getmCardAid())){
                    itemInfo.setmCardIsOpen(false);
                    return ;
                }
            }
        }
    }
}
