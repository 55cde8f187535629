package dw.design.ModernArchitectureIdeas.helper

import android.app.Activity
import android.view.ViewGroup
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.unity3d.ads.UnityAds

// Puts a banner into layout and loads an ad into it when show is true.
fun initAdmobBanner(activity: Activity, layout: ViewGroup, show: Boolean) {
    if (!show) return
    val adView = AdView(activity)
    layout.addView(adView)
    adView.loadAd(AdRequest.Builder().build())
}

fun showInterstitialUnity(activity: Activity) {
    UnityAds.show(activity, "video")
}
