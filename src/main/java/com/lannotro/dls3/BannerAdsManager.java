/*
 * Builds a full-screen overlay layout and hands it, with a 50-dp-high Facebook banner, to the
 * shared banner manager, then lets that manager complete its initialisation.
 */
package com.lannotro.dls3;

import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.lannotro.ftt.FTTBannerAdsManager;
import com.lannotro.ftt.FTTMainActivity;

public class BannerAdsManager extends FTTBannerAdsManager
{
    @Override
    public void Init(FTTMainActivity activity)
    {
        // Banners sit at the bottom of the screen, over the game's surface.
        LinearLayout adContainer = new LinearLayout(activity);
        adContainer.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        // Match-parent on both axes lets the bottom gravity push the banner to the lower screen
        // edge, and addContentView layers the container above the views already set.
        activity.addContentView(adContainer, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        Setup(activity, adContainer, new AdView(activity, activity.getString(R.string.facebook_banner_placement_id), AdSize.BANNER_HEIGHT_50));
        // Runs only after Setup has received the container and the banner view.
        CompleteInitialisation();
    }
}
