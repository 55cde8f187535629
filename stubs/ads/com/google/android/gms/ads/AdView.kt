// Stand-in for the AdMob SDK's banner, which is not served here: the members that the app calls,
// so that its code runs. It serves and shows no ads.
package com.google.android.gms.ads

import android.content.Context
import android.view.View

class AdView(context: Context) : View(context) {
    fun loadAd(request: AdRequest) {}
}

class AdRequest private constructor() {
    class Builder {
        fun build() = AdRequest()
    }
}
