/*
 * Keeps a registry of ads keyed by id and forwards the activity's lifecycle calls and back presses
 * to each ad. A throwable from one ad is reported and the loop moves on to the next. showAd walks
 * adPriority, a list of ids, and shows the first loaded ad on the UI thread unless lastShowTime is
 * less than showDelayMs old. AdSettings fills adPriority and the promoted app from a settings file
 * on pool threads and then starts PromoAd loading its image. PromoAd builds a full-screen
 * PromoView around that image, and tapping it opens the store page. adPriority and promo are
 * written on pool threads and read from the UI thread.
 */
package app.core;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.EmbossMaskFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import app.download.BitmapLoader;
import app.download.FileDownloader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class AdControl {
    private final String tag = "AD Control";

    /**
     * Static, so every AdControl shares it. Lookups use the Integer values from adPriority, so
     * keys must be Integer objects for showAd to find them. The forwarding methods visit ads in
     * HashMap order, not priority order.
     */
    public static HashMap adsById = new HashMap();
    /**
     * Ad ids in the order showAd tries them. AdSettings replaces the list, first with defaults and
     * then with the ids read from the settings file.
     */
    private List adPriority = new ArrayList();
    /**
     * Wall-clock ms of the last show that returned without throwing. It starts at 0, so the first
     * showAd is never delayed. BaseGameActivity.showFeedbackPrompt also sets it to hold ads back.
     */
    public long lastShowTime;

     private String[] promoIds = new String[]{};

    /**
     * 1000 * 60 = 60000 ms must pass after lastShowTime before showAd goes on.
     */
    private int showDelayMs = 1000 * 60;
    public PromoAd promo=new PromoAd();



    /**
     * The first ad that returns true consumes the press, and the activity then skips its own back
     * handling. A throwing ad is reported and the next one is tried. A result of false means no ad
     * took the press.
     */
    public boolean handleBackPress() {

        Iterator myIterator = adsById.values().iterator();

        while (true) {


            if (!myIterator.hasNext())
                return false;

            Ad localAD = (Ad) myIterator.next();
            try {
                Log.d(tag, "onBackPressed " + localAD.name);

                if (localAD.onBackPressed())
                    return true;
            } catch (Throwable throwable) {
                BaseGameActivity.getErrorHandler().printError(throwable, tag);
            }
        }
    }

    /**
     * Creating AdSettings posts settings loading to the pool, and that work continues after this
     * method returns. Each ad then gets onCreate in its own try, so one failure does not skip the
     * rest.
     */
    public void onCreate() {

        AdSettings adSettings = new AdSettings();
        Iterator locIterator = adsById.values().iterator();
        while (true) {
            if (!locIterator.hasNext())
                return;

            Ad localAD = (Ad) locIterator.next();
            try {
                Log.d(tag, "onCreate " + localAD.name);
                localAD.onCreate();
            } catch (Throwable throwable) {
                BaseGameActivity.getErrorHandler().printError(throwable, tag);
            }
        }
    }

    /**
     * Same per-ad forwarding as onCreate: each ad's throwable is reported and the remaining ads
     * still get the call.
     */
    public void onDestroy() {
        Iterator localIterator = adsById.values().iterator();

        while (true) {

            if (!localIterator.hasNext())
                return;

            Ad localAD = (Ad) localIterator.next();
            try {
                Log.d(tag, "onDestroy " + localAD.name);
                localAD.onDestroy();
            } catch (Throwable throwable) {
                BaseGameActivity.getErrorHandler().printError(throwable, tag);
            }
        }
    }

    /**
     * Called from the activity's onPause after its thread pool and timer have been stopped.
     */
    public void onPause() {
        Iterator iterator = adsById.values().iterator();
        while (true) {
            if (!iterator.hasNext()) {
                return;
            }
            Ad localAD = (Ad) iterator.next();
            try {
                Log.d(tag, "onPause " + localAD.name);
                localAD.onPause();
            } catch (Throwable throwable) {
                BaseGameActivity.getErrorHandler().printError(throwable, tag);
            }
        }
    }

    /**
     * Called last in the activity's onResume, after the new timer starts and the menu or popup is
     * shown.
     */
    public void onResume() {
        Iterator localIterator = adsById.values().iterator();
        while (true) {
            if (!localIterator.hasNext()) {
                return;
            }
            Ad localAD = (Ad) localIterator.next();
            try {
                Log.d(tag, "onResume " + localAD.name);
                localAD.onResume();
            } catch (Throwable throwable) {
                BaseGameActivity.getErrorHandler().printError(throwable, tag);
            }
        }
    }

    /**
     * Called before the activity's super.onStart.
     */
    public void onStart() {
        Iterator localIterator = adsById.values().iterator();
        while (true) {
            if (!localIterator.hasNext()) {
                return;
            }
            Ad localAD = (Ad) localIterator.next();
            try {
                Log.d(tag, "onStart " + localAD.name);
                localAD.onStart();
            } catch (Throwable throwable) {
                BaseGameActivity.getErrorHandler().printError(throwable, tag);
            }
        }
    }

    /**
     * Called before the activity's super.onStop.
     */
    public void onStop() {
        Iterator localIterator = adsById.values().iterator();
        while (true) {
            if (!localIterator.hasNext()) {
                return;
            }
            Ad localAD = (Ad) localIterator.next();
            try {
                Log.d(tag, "onStop " + localAD.name);
                localAD.onStop();
            } catch (Throwable throwable) {
                BaseGameActivity.getErrorHandler().printError(throwable, tag);
            }
        }
    }
    /**
     * Returns true as soon as a show is scheduled on the UI thread, not when it succeeds. Example:
     * 45000 ms after lastShowTime it returns false at once; at 61000 ms ids are tried in
     * adPriority order and the first ad that exists and is loaded is chosen. Returns false if none
     * qualifies.
     */
    public boolean showAd() {
        Log.d(tag, "showAD");
        if (System.currentTimeMillis() - lastShowTime < showDelayMs) {
            Log.d(tag, "AD delay time.");
            return false;
        }
        for (int i = 0; i < adPriority.size(); i++) {
            final Ad ad = (Ad) adsById.get(adPriority.get(i));
            if (ad != null && ad.isLoaded()) {
                BaseGameActivity.getInstance().runOnUiThread(new Runnable() {

                    public void run() {
                        // Stays false if show() throws, so both a refused show and a failed one
                        // fall back to the main menu.
                        boolean shown = false;
                        try {
                            Log.d(tag, "show ads:" + ad.name);
                            shown = ad.show();
                            BaseGameActivity.getErrorHandler().logEvent(tag, ad.name);
                            // Reached whenever show() returns without throwing, even with false,
                            // so the delay restarts in that case too.
                            lastShowTime = System.currentTimeMillis();
                        } catch (Exception |Error error) {
                            BaseGameActivity.getErrorHandler().reportError(error);
                        }
                        if (!shown) {
                            BaseGameActivity.getInstance().showMainMenu();
                        }
                    }
                });
                return true;
            }
        }
        return false;
    }


    /**
     * Each line of the settings file has the form prefix[type]value. The constructor's pool task
     * parses the lines readable at once, then hands onLoaded to FileDownloader.downloadFileThen.
     */
    class AdSettings {
        final String logTag = "SETTINGS";
        final String fileName = "ad_settings.txt";
        String pending = null;
        /**
         * Defaults are set first, so if readSettings finds no lines the defaults stay, and a
         * non-empty result replaces them. Promo loading starts only here, after appToPromote has
         * had its chance to be set from an exit line.
         */
        private Runnable onLoaded = new Runnable() {
            @Override
            public void run() {
                resetPriorities();
                readSettings();

                promo.startLoading();

            }
        };

        public AdSettings() {
            super();

            Log.d("SETTINGS", "new AdSettings");

            // Runs off the UI thread. The first readSettings applies whatever lines are already
            // readable before downloadFileThen is called.
            BaseGameActivity.postToPool(new Runnable() {
                public void run() {
                    readSettings();
                    FileDownloader.downloadFileThen(fileName, onLoaded);


                }
            });
        }


        /**
         * Example with package my.game: "[interstitial]7" has an empty prefix and adds 7;
         * "=my.game[exit]other.app" matches and sets appToPromote to other.app;
         * "=other.game[interstitial]3" is skipped. A prefix of length 0 or 1 applies to every
         * package.
         */
        private void readSettings() {
            Log.d(logTag, "start read settings file");
            Integer adID;
            try {

                ArrayList lines = FileDownloader.readLines(fileName, BaseGameActivity.getInstance());

                // No lines means adPriority keeps its current contents, which are the defaults
                // when called from onLoaded.
                if (lines == null || lines.isEmpty())
                    return;

                // Cleared only once there are lines, so interstitial ids then replace the list in
                // file order. If no line is an interstitial entry, the list ends up empty.
                adPriority.clear();
                for (int i = 0; i < lines.size(); i++) {
                    String line = (String) lines.get(i);
                    try {


                        // A line without "[" or "]", or with a non-numeric id, throws and is
                        // skipped by the inner catch. The remaining lines are still read.
                        String packageName = line.substring(0, line.indexOf("["));
                        String packageId = "=";
                        // Skips a prefix longer than one character unless it is "=" followed by
                        // this app's package name, compared ignoring case.
                        if (packageName.length() > 1 && (!packageName.substring(1).equalsIgnoreCase(BaseGameActivity.getInstance().getPackageName()) ||
                                !packageName.substring(0, 1).equalsIgnoreCase(packageId))) {
                            continue;
                        }
                        // Types other than interstitial and exit are ignored. A later exit line
                        // overwrites an earlier one.
                        switch (line.substring(line.indexOf("[") + 1, line.indexOf("]"))) {
                            case "interstitial":
                                adID = Integer.parseInt(line.substring(line.indexOf("]") + 1));//read ad id from line
                                adPriority.add(adID);//then add it to list of valid ad ids
                                break;
                            case "exit":
                             promo.appToPromote= line.substring(line.indexOf("]") + 1) ;
                                break;

                        }

                    } catch (Throwable throwable) {
                        throwable.printStackTrace();
                    }
                }
                Log.d(logTag, "end read settings file." + "adPriority=" + adPriority.toString() + "   myAD.appToPromoute=" + promo.appToPromote);

            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }

            return;
        }


        /**
         * Default id order, used until the settings file supplies its own.
         */
        private void resetPriorities() {
            Log.d(logTag, "set defoults ADPriority");
            adPriority.clear();
            adPriority.add(Integer.valueOf(7));
            adPriority.add(Integer.valueOf(0));
            adPriority.add(Integer.valueOf(3));
            adPriority.add(Integer.valueOf(8));
            adPriority.add(Integer.valueOf(13));
            return;
        }
    }

    /**
     * appToPromote comes from the exit settings line, and imageLoader fills image on the pool.
     * isReady must be true before newBanner is called, since PromoView draws on image.
     */
    public class PromoAd {
        String appToPromote = null;
        Bitmap image = null;
        int size;
        int imageSize;
        int showCount = 5;
        int backgroundColor = Color.parseColor("#99000000");
        int textColor = Color.WHITE;

        private Runnable imageLoader = new Runnable() {
            public void run() {
                if (appToPromote == null) {
                    Log.e(tag, "no app to promoute :(");
                    return;
                }

                size = Math.min(BaseGameActivity.getScreenWidth(), BaseGameActivity.getScreenHeight());
                // Example: on a 1080x1920 screen size is 1080, 2/3 of that is 720, capped to 512.
                // On 600x1024 it is 400.
                imageSize = Math.min(size *2/3, 512);
               
                // The jpg is loaded, then loaded again after FileDownloader.downloadFile. The
                // first bitmap is kept if the second load gives null, and the png is the last
                // fallback.
                image = BitmapLoader.loadBitmap(BaseGameActivity.getInstance(), appToPromote + ".jpg", imageSize, imageSize);
                FileDownloader.downloadFile(appToPromote + ".jpg");
                Bitmap loadedImage = BitmapLoader.loadBitmap(BaseGameActivity.getInstance(), appToPromote + ".jpg", imageSize, imageSize);
                if (loadedImage != null) {
                    image = loadedImage;
                }
                if (image == null) {
                    image = BitmapLoader.loadBitmap(BaseGameActivity.getInstance(), appToPromote + ".png", imageSize, imageSize);
                }
                Log.e(tag, "appToPromoute=" + appToPromote + "  image=" + image);
            }
        };


        public PromoView newBanner() {
            return new PromoView();
        }

        /**
         * Both the package and its bitmap are needed. ExitPrompt finishes the activity instead of
         * building a banner when this is false.
         */
        public boolean isReady() {
            if (appToPromote == null || image == null) {

                Log.e(tag, "appToPromoute=" + appToPromote + "   image=" + image);
                return false;
            }
            return true;

        }

        void startLoading() {
            BaseGameActivity.postToPool(imageLoader);
        }

        public PromoAd() {
            AdControl.this.promo = this;
        }

        /**
         * Full-screen overlay attached to the window's content view when constructed. The promo
         * image sits centered, and a tap anywhere on the layout opens the store page.
         */
        public class PromoView {
            public FrameLayout layout;
            /**
             * Resolved when the PromoView is created. If it is null the layout is never attached,
             * and removeFromParent does nothing.
             */
            View parentView = BaseGameActivity.getInstance().getWindow().getDecorView().findViewById(android.R.id.content);

            public PromoView() {
                layout = new FrameLayout(BaseGameActivity.getInstance());
                if (parentView != null) {
                    ((ViewGroup) parentView).addView(layout);
                } else {
                    Log.e(tag, "parent==null");
                }
                layout.setBackgroundColor(backgroundColor);

                addPromoImage();

                layout.setOnClickListener(new View.OnClickListener() {

                    public void onClick(View view) {
                        openMarket();
                    }
                });
            }

            /**
             * Draws directly into the shared image bitmap, which Canvas requires to be mutable, so
             * the labels remain in it. Each label is drawn twice at one spot: a blurred gray pass
             * as a shadow, then a sharp colored pass over it.
             */
            private void addPromoImage() {
                ImageView imageView = new ImageView(BaseGameActivity.getInstance());
                EmbossMaskFilter embossFilter = new EmbossMaskFilter(new float[]{0.5f, 0.8f, 1f}, 0.8f, 3f, 1f);
                BlurMaskFilter blurFilter = new BlurMaskFilter(5.0f, BlurMaskFilter.Blur.NORMAL);

                Canvas canvas = new Canvas(image);
                Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

                paint.setTextSize(40f);
                Rect textBounds = new Rect();
                paint.getTextBounds("ad", 0, "ad".length(), textBounds);
                // The "ad" label is inset from the left by its own width. Its baseline sits one
                // text height above the bottom edge.
                int adX = textBounds.width();
                int adY = image.getHeight() - textBounds.height();

                paint.setColor(Color.GRAY);
                paint.setMaskFilter(blurFilter);
                canvas.drawText("ad", (adX), adY, paint);
                paint.setColor(Color.BLUE);
                paint.setMaskFilter(null);
                canvas.drawText("ad", (adX), adY, paint);


                paint.getTextBounds("Try new game", 0, "Try new game".length(), textBounds);
                // Centered using the image height: for a 512 px image and a 240 px wide title,
                // titleX is (512 - 240) / 2 = 136. A titleY of one text height puts the baseline
                // just below the top.
                int titleX = (image.getHeight() - textBounds.width()) / 2;
                int titleY = textBounds.height();
                paint.setColor(Color.GRAY);
                paint.setMaskFilter(blurFilter);


                canvas.drawText("Try new game", (titleX), titleY, paint);
                paint.setColor(Color.GREEN);
                paint.setMaskFilter(null);


                canvas.drawText("Try new game", (titleX), titleY, paint);



                imageView.setImageBitmap(image);

                // A square view is centered on screen through margins. With a 1920 px tall screen
                // and imageSize 512, topMargin is (1920 - 512) / 2 = 704.
                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(imageSize,imageSize);
                layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
                layoutParams.topMargin = (BaseGameActivity.getScreenHeight() - imageSize) / 2;
                layoutParams.leftMargin = (BaseGameActivity.getScreenWidth() - imageSize) / 2;
                layout.addView(imageView, layoutParams);

            }

            /**
             * Opens the store page for appToPromote, and NO_HISTORY keeps that activity off the
             * back stack once left. Any failure, such as no app handling market URIs, is reported
             * instead of thrown.
             */
            public void openMarket() {

                try {
                    String packageName = appToPromote;
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                            Intent.FLAG_ACTIVITY_MULTIPLE_TASK);

                    BaseGameActivity.getErrorHandler().logEvent(tag, "My Ad click. " + appToPromote);
                    BaseGameActivity.getInstance().startActivity(intent);

                } catch (Exception |Error error) {
                    BaseGameActivity.getErrorHandler().reportError(error);
                }

            }

            /**
             * Removal is posted to parentView's queue, so it runs on the UI thread whichever
             * thread calls this.
             */
            public void removeFromParent() {

                if (parentView != null)
                    parentView.post(new Runnable() {
                        public void run() {
                            ((ViewGroup) parentView).removeView(layout);
                        }
                    });
            }
        }
    }
}
