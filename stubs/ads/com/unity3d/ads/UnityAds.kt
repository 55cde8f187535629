// Stand-in for the Unity Ads SDK: the member that the app calls, so that its code runs.
// It serves and shows no ads.
package com.unity3d.ads

import android.app.Activity

object UnityAds {
    fun show(activity: Activity, placementId: String) {}
}
