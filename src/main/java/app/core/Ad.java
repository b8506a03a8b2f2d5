package app.core;

/**
 * One ad kept in AdControl.adsById. AdControl passes the activity lifecycle to it, asks it first
 * about back, and calls show() once isLoaded() is true.
 */
public abstract class Ad {
    public String name;

    public abstract void onCreate();

    public abstract void onStart();

    public abstract void onResume();

    public abstract void onPause();

    public abstract void onStop();

    public abstract void onDestroy();

    /**
     * Returns true when the ad consumed the back press.
     */
    public abstract boolean onBackPressed();

    public abstract boolean isLoaded();

    /**
     * Returns false when nothing was shown; AdControl then shows the main menu.
     */
    public abstract boolean show();
}
