package common;

import android.graphics.Color;
import android.view.View;
import android.widget.FrameLayout;

import app.core.Ad;
import app.core.AdControl;
import app.core.BaseGameActivity;

/**
 * Plain stand-in for the ad network: no network call and no real ads. It registers one Ad with
 * AdControl under id 7 (first of the default priority list); that ad shows a plain full-screen view
 * which a tap or back closes, and then the main menu shows.
 */
public class Tracker {
    static final int AD_ID = 7;

    public Tracker(AdControl adControl, String appId, String appKey) {
        AdControl.adsById.put(AD_ID, new StandInAd());
    }

    static class StandInAd extends Ad {
        private boolean loaded;
        private View view;

        StandInAd() {
            name = "Tracker";
        }

        @Override
        public void onCreate() {
            loaded = true;
        }

        @Override
        public void onStart() {
        }

        @Override
        public void onResume() {
        }

        @Override
        public void onPause() {
        }

        @Override
        public void onStop() {
        }

        @Override
        public void onDestroy() {
        }

        @Override
        public boolean onBackPressed() {
            if (view == null) return false;
            close();
            return true;
        }

        @Override
        public boolean isLoaded() {
            return loaded;
        }

        @Override
        public boolean show() {
            view = new View(BaseGameActivity.getInstance());
            view.setBackgroundColor(Color.rgb(40, 40, 90));
            view.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    close();
                }
            });
            BaseGameActivity.getRootLayout().addView(view, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            return true;
        }

        private void close() {
            BaseGameActivity.getRootLayout().removeView(view);
            view = null;
            BaseGameActivity.getInstance().showMainMenu();
        }
    }
}
