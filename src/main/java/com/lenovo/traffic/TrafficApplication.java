/*
 * Keeps a static reference to the running application, builds a main-looper handler and, 200 ms
 * after creation, runs TrafficUtils.EseCardInit on the main thread. It also starts analytics and
 * appends a marker to the point log. getApplication returns null until onCreate has run.
 */
package com.lenovo.traffic;

import android.app.Application;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.lenovo.lps.reaper.sdk.AnalyticsTracker;
import com.lenovo.utils.TrafficUtils;

public class TrafficApplication extends Application{
   private static final String TAG = "TrafficApplication";
    private static final int UP_UPDATE_NEED_RESTART = 1;
    private static TrafficApplication sTrafficApplication = null;
    private static Handler mUIHandler;

    private static UIHandlerCallback mUICallback = new UIHandlerCallback();

    @Override
    public void onCreate() {
        super.onCreate();
        sTrafficApplication = this;
        Log.i(TAG, "application onCreate");

        // Set the default handler
        mUIHandler = new Handler(getMainLooper(), mUICallback);

        // The runnable is an instance field set up at construction, so it exists here. The delay
        // lets onCreate return before the init runs.
        mUIHandler.postDelayed(mDelayedInitializer,200);

        AnalyticsTracker.getInstance().smartInitialize(this);

        TrafficCardUtils.addPoint(this,"TrafficApplication-onCreate");
    }

    private Runnable mDelayedInitializer = new Runnable(){
        public void run() {
            Log.i(TAG, "mDelayedInitializer,begin to run");
            TrafficUtils.EseCardInit(sTrafficApplication);
        }
    };

  private static class UIHandlerCallback implements Handler.Callback {
        public boolean handleMessage(Message msg) {
            // Returning false lets the handler fall through to its own handleMessage.
            return false;
        }
    }

    public static synchronized TrafficApplication getApplication() {
        return sTrafficApplication;
    }

}
