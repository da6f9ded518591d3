// Stand-in for the uni-app host's SDK (no registry serves it): the base class of a native module.
package io.dcloud.feature.uniapp.common;

import android.content.Intent;

import io.dcloud.feature.uniapp.UniSDKInstance;

public class UniModule {
    /** Set by the host; both give the host's Activity as their context. */
    public UniSDKInstance mUniSDKInstance;
    public UniSDKInstance mWXSDKInstance;

    /** The host hands its Activity's results on to every module. */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
