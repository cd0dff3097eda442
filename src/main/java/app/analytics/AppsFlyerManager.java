/*
 * Wraps the AppsFlyer SDK behind one lazily created shared instance. init2 stores the activity,
 * registers a listener that only writes conversion and attribution results to the debug log, then
 * initializes and starts the SDK. logEvent2 later sends events through the same SDK using the
 * stored activity, so init2 must run first.
 */
package app.analytics;

import android.app.Activity;
import android.util.Log;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;

import java.util.HashMap;
import java.util.Map;

public class AppsFlyerManager {

    private static AppsFlyerManager instance;
    private static String tag = "APPSFLYER";
    private Activity activity = null;
    /**
     * Creates the instance on the first call and returns that same object afterwards; nothing
     * locks around the null check.
     */
    public static AppsFlyerManager getInstance() {
        if (instance == null) {
            instance = new AppsFlyerManager();
        }
        return instance;
    }
    public void init2(final Activity activity) {
        this.activity = activity;
        AppsFlyerConversionListener conversionListener = new AppsFlyerConversionListener() {
            @Override
            public void onConversionDataSuccess(Map<String, Object> conversionData) {
                for (String attrName : conversionData.keySet())
                    Log.d("LOG_TAG", "attribute: " + attrName + " = " + conversionData.get(attrName));
            }

            @Override
            public void onConversionDataFail(String errorMessage) {
                Log.d("LOG_TAG", "error getting conversion data: " + errorMessage);
            }

            @Override
            public void onAppOpenAttribution(Map<String, String> attributionData) {

                for (String attrName : attributionData.keySet()) {
                    Log.d("LOG_TAG", "attribute: " + attrName + " = " + attributionData.get(attrName));
                }
            }

            @Override
            public void onAttributionFailure(String errorMessage) {
                Log.d("LOG_TAG", "error onAttributionFailure : " + errorMessage);
            }
        };

        AppsFlyerLib.getInstance().init("YOUR_APPSFLYER_DEV_KEY", conversionListener, activity.getApplicationContext());
        // Runs after init, which hands the SDK the key and the conversion listener before tracking
        // starts.
        AppsFlyerLib.getInstance().start(activity.getApplicationContext());
    }

    /*
    * 带参数的打点 key参数可传入空值（""）
    * */
    public void logEvent2(String eventName, String key, int eventValue) {

        // With an empty key, e.g. ("level_up", "", 5), eventVal=5 is logged but an empty value map
        // is sent; a null key passes the check and goes into the map as a null key.
        Log.i(tag, "eventName=" + eventName + " eventKey=" + key + " eventVal=" + eventValue);
        Map<String, Object> eventValues = new HashMap<String, Object>();
        if (!"".equals(key)) {
            //传入数字参数
            eventValues.put(key, eventValue);
        }

        // Reads the activity stored by init2; before init2 it is null and this throws
        // NullPointerException.
        AppsFlyerLib.getInstance().logEvent(activity.getApplicationContext(), eventName, eventValues);
    }
}
