package net.lorvetro.powerflow;

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

/**
 * Stand-in for the ad service. No ad network can be had here and none is rebuilt: the banner slot
 * is kept but no network ad ever loads into it, so the house ad shows in its place, and no
 * interstitial is ever found, so none is shown.
 */
public class AdManager {

    private FrameLayout bannerSlot;

    public AdManager(Activity activity) {
    }

    public void attachBanner(FrameLayout frame) {
        bannerSlot = frame;
    }

    public void bindFallback(ImageView houseAd) {
        houseAd.setVisibility(View.VISIBLE);
    }

    public void loadInterstitial() {
    }

    public void showInterstitial() {
    }
}
