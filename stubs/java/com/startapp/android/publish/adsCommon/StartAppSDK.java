// Stand-in for the StartApp ads SDK set-up; no ad service is contacted.
package com.startapp.android.publish.adsCommon;

import android.content.Context;

public class StartAppSDK {
    public static void init(Context context, String appId, boolean returnAds) {
    }
}
