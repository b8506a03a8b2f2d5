/*
 * Base activity that keeps the game's shared state in static fields, so other classes reach it
 * through static getters: current level, screen size, thread pool, dialog stack, updatables, error
 * reporter and ad control. onCreate builds the root layout, loads saved level ids, installs the
 * crash handler and adds the subclass's game view. onResume starts a fresh GameTimerThread and
 * shows either the main menu or a pause popup, while onPause stops the pool and the timer. Back
 * presses go first to ads, then to the topmost BackHandler, then to the main menu. Subclasses
 * supply the menu, ticks, view and level data.
 */
package app.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import game.Level;
import app.download.BitmapLoader;
import app.download.Prefs;
import app.overlay.EmbossedTextView;
import app.overlay.LevelMenu;
import app.overlay.PopupOverlay;
import app.render.MeshView;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

public abstract class BaseGameActivity extends Activity {
    /**
     * Read by the timer thread on every tick to choose between map and game ticks. Null means no
     * level.
     */
    public static Level currentScreen;
    /**
     * Set in onCreate. Most static helpers use it, so they need onCreate to have run.
     */
    private static Activity activity;
    private static MeshView gameView;
    private static SoundManager soundManager;
    private static int screenWidth;
    private static int screenHeight;
    private static FrameLayout rootLayout;
    private static GameTimerThread mainTimerThread;
    private static ExecutorService threadPool;
    /**
     * Each item is cast to AnimatedFrame and stepped on the UI thread once per timer tick.
     */
    private static final ArrayList updatables = new ArrayList();
    private static LoginClient loginClient;
    private static int levelId;
    protected static EmbossedTextView scoreText;
    private static int selectedLevelId;
    private static ErrorReporter errorReporter;
    // The default handler in place before the game's own (on Android, the one that ends the process).
    private static final Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();
    /**
     * BackHandler overlays, newest last. A non-empty stack blocks game ticks while a level is
     * active, and its top item receives back presses.
     */
    private static final ArrayList dialogStack = new ArrayList();
    public LevelMenu ui;
    private static AdControl adControl;

    /**
     * Each construction replaces the static AdControl, so the newest activity instance owns the ad
     * state.
     */
    public BaseGameActivity() {
        System.out.println("MainActivity ActivityAbstract");
        adControl = new AdControl();
    }

    /**
     * Stored in prefs at once so onCreate restores it. refreshScore sums the scores of levels
     * below this id.
     */
    public static void setLevelId(int levelId_in) {
        levelId = levelId_in;
        Prefs.putInt("levelId", activity, levelId_in);
    }

    public static void setSelectedLevelId(int levelId) {
        // Memory and prefs keep only the last digit, so a restart restores the same value: 23
        // keeps and stores 3.
        BaseGameActivity.selectedLevelId = levelId % 10;
        Prefs.putInt("selectedLevelId", activity, BaseGameActivity.selectedLevelId);
    }

    private void stopThreadPool() {
        threadPool.shutdownNow();
    }


    /**
     * Posted to the UI thread because it sets a view's text. Example: with levelId 3 the text is
     * the scorePrefix string followed by level_0 + level_1 + level_2 from prefs.
     */
    @SuppressWarnings("static-access")
    public static void refreshScore() {
        // Does nothing until a subclass has set scoreText.
        if (scoreText == null) return;
        activity.runOnUiThread(new Runnable() {
            public void run() {

                int levelSum = 0;
                for (int i = 0; i < getLevelId(); i++) {
                    levelSum += Prefs.getInt(("level_" + i), getActivity());
                }
                String string = getActivity().getString(MenuStringIds.scorePrefix);
                string += levelSum;
                scoreText.setText(string);

            }
        });

    }

    static Activity getActivity() {
        return activity;
    }

    private void installCrashHandler() {
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            public void uncaughtException(Thread thread, Throwable ex) {
                // Uncaught exceptions from every thread go to the reporter, then to the previous
                // default handler, so a crash still ends the app.
                getErrorHandler().reportError(ex);
                if (previousHandler != null) previousHandler.uncaughtException(thread, ex);
            }
        });

    }
  



    /**
     * Counts calls until feedback is stored. The count read before incrementing must reach 10, so
     * the dialog is posted on the eleventh call, which stores 11. Building the dialog stores
     * feedback as true, which stops later counting whatever button is pressed. lastShowTime is
     * reset so showAd waits a full delay.
     */
    @SuppressWarnings("static-access")
    public static void showFeedbackPrompt() {
        boolean feedbackReceived = Prefs.getBoolean("feedback", activity);
        int count_threshold=10;

        if (feedbackReceived == false) {
            int count = Prefs.getInt("feedback_count", activity);
            Prefs.putInt("feedback_count", activity, (count + 1));

            if (count >= count_threshold) {

                adControl.lastShowTime=System.currentTimeMillis();
                activity.runOnUiThread(new Runnable() {

                    public void run() {
                        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setMessage(getActivity().getResources()
                                        .getString(MenuStringIds.rateMessage)).setCancelable(true)
                                .setIcon(MenuDrawableIds.ratePromptIcon)
                                .setTitle(MenuStringIds.rateTitle)
                                .setPositiveButton(
                                        getActivity().getResources().getString(
                                                MenuStringIds.rateButton),
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(final DialogInterface dialog, final int id) {
                                                try {

                                                    String packageName = getActivity().getPackageName();
                                                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
                                                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                                                            Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                                                    Prefs.putBoolean("feedback", getActivity(), true);
                                                    getErrorHandler().logEvent("Feedback", "yes");
                                                    getActivity().startActivity(intent);

                                                } catch (Exception |Error error) {
                                                    getErrorHandler().reportError(error);
                                                }
                                            }
                                        }).setNegativeButton(
                                        getActivity().getResources().getString(
                                                MenuStringIds.rateLater),
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(final DialogInterface dialog, final int id) {
                                                getErrorHandler().logEvent("Feedback", "no");
                                            }
                                        });
                        final Dialog alert = builder.create();
                        Prefs.putBoolean("feedback", getActivity(), true);
                        getErrorHandler().logEvent("Feedback", "ask");
                        alert.show();
                    }
                });

            }
        }
    }

    /**
     * Walks from the top down because remove() may take the handler out of dialogStack, as
     * ExitPrompt's does; going backward keeps the remaining indices valid. A handler that throws
     * is reported and the rest are still tried.
     */
    public static void dismissDialogs() {
        for (int i = dialogStack.size() - 1; i >= 0; i--) {
            try {
                BackHandler items = (BackHandler) dialogStack.get(i);
                items.remove();
            } catch (Exception error) {
                getErrorHandler().reportError(error);
            }

        }
    }

    /**
     * Returns the live list itself, so callers add and remove handlers on it directly.
     */
    public static ArrayList getDialogStack() {
        return dialogStack;
    }

    /**
     * Null until the first onCreate has set activity.
     */
    public static BaseGameActivity getInstance() {
        return (BaseGameActivity) activity;


    }

    public static AdControl getAdControl() {
        return adControl;
    }

    public static ArrayList getUpdatables() {
        return updatables;
    }

    public static MeshView getGameView() {
        return gameView;
    }

    public static Level getCurrentScreen() {
        return currentScreen;
    }

    public static FrameLayout getRootLayout() {
        return rootLayout;
    }

    public static int getLevelId() {

        return levelId;
    }

    public static ErrorReporter getErrorHandler() {

        return errorReporter;
    }

    public static GameTimerThread getTimerThread() {
        return mainTimerThread;
    }

    public static LoginClient getLoginClient() {
        return loginClient;
    }

    public static int getScreenHeight() {
        return screenHeight;
    }

    /**
     * Also called from onConfigurationChanged, so the width and height follow rotation.
     */
    private void measureScreen() {
        Point screenSize = BitmapLoader.getScreenSize(this);
        screenWidth = screenSize.x;
        screenHeight = screenSize.y;
    }

    public static int getScreenWidth() {
        return screenWidth;
    }

    public static int getSelectedLevelId() {
        return selectedLevelId;
    }

    public static SoundManager getSoundManager() {
        return soundManager;
    }

    /**
     * Creates a pool of 10 threads on first use, and again after onPause has shut it down. If
     * execute is rejected the pool is replaced, but that runnable is not submitted again.
     */
    public static void postToPool(Runnable runnable) {
        if (threadPool == null || threadPool.isShutdown()) {
            threadPool = Executors.newFixedThreadPool(10);
        }
        try {
            threadPool.execute(runnable);
        } catch (RejectedExecutionException e2) {
            threadPool.shutdownNow();
            threadPool = Executors.newFixedThreadPool(10);
        }

    }

    /**
     * An intent without data is ignored. Otherwise the "result" extra is logged as an AD event.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode,
                                    final Intent data) {
        if (data == null) {
            return;
        }

        final String result = data.getStringExtra("result");


        errorReporter.logEvent("AD", result);
        Log.d("AD", result);
    }


    /**
     * An ad that consumes the press wins. Otherwise the topmost dialog handles it, and with no
     * dialogs the main menu is shown. Failures are reported, not thrown.
     */
    @Override
    public void onBackPressed() {
        if (getAdControl().handleBackPress()) {
        } else {
            try {
                if (dialogStack.isEmpty()) {
                    showMainMenu();
                } else {
                    ((BackHandler) dialogStack.get((dialogStack.size() - 1))).handleBack();
                }
            } catch (Throwable error) {
                errorReporter.reportError(error);
            }
        }

    }
    /**
     * Screen size is re-measured and all overlays are dismissed before the popup or menu is
     * rebuilt. A running level gets the pause popup and anything else gets the main menu.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        measureScreen();
        dismissDialogs();
        if (isLevelRunning()) {
            new PopupOverlay(this);
        } else {
            showMainMenu();
        }
        super.onConfigurationChanged(newConfig);
    }

    /**
     * activity is set before the Prefs reads, and before adControl.onCreate posts work that calls
     * getInstance. The game view goes in at index 0, so views added later to rootLayout sit above
     * it.
     */
    @SuppressWarnings("static-access")
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(rootLayout = new FrameLayout(this));
        activity = this;

        selectedLevelId = Prefs.getInt("selectedLevelId", activity);
        levelId = Prefs.getInt("levelId", activity);
        errorReporter = new ErrorReporter();
        // The handler calls getErrorHandler, so the reporter is created first.
        installCrashHandler();

        loginClient = new LoginClient();
        soundManager = new SoundManager();
        measureScreen();
        gameView = createGameView();
        rootLayout.addView(gameView, 0);
        adControl.onCreate();
    }

    @Override
    protected void onDestroy() {
        adControl.onDestroy();
        super.onDestroy();
    }

    /**
     * shutdownNow interrupts running pool tasks, and postToPool makes a new pool on its next call.
     * Interrupting the timer ends its loop.
     */
    @SuppressWarnings("static-access")
    @Override
    public void onPause() {
        super.onPause();
        Log.d("Activity", "pause");
        stopThreadPool();
        mainTimerThread.interrupt();
        getGameView().onPause();
        adControl.onPause();
    }

    /**
     * A new timer replaces any old one. The old timer is interrupted here and again by
     * GameTimerThread's constructor.
     */
    @SuppressWarnings("static-access")
    @Override
    public void onResume() {
        super.onResume();
        Log.d("Activity", "resume");
        if (mainTimerThread != null) {

            mainTimerThread.interrupt();

        }
        mainTimerThread = new GameTimerThread();
        mainTimerThread.start();
        getGameView().onResume();
        // The popup is shown only when a current screen exists, is active and has not finished. In
        // every other case the main menu shows.
        if (currentScreen == null || currentScreen.isActive() == false || currentScreen.finished == true) {
            showMainMenu();
        } else {
            new PopupOverlay(this);
        }
        adControl.onResume();
    }

    @Override
    protected void onStart() {
        adControl.onStart();
        super.onStart();
    }

    @Override
    protected void onStop() {
        adControl.onStop();
        super.onStop();
    }

    public abstract void showMainMenu();
    /**
     * onGameTick and onMapTick are called from GameTimerThread, not from the UI thread.
     */
    public abstract void onGameTick();
    public abstract void onMapTick();
    public abstract void onLevelPicked(int level);

    protected abstract MeshView createGameView();

    protected abstract boolean isLevelRunning();

    public abstract int getLevelCount();

    /**
     * Overlay on the dialog stack: handleBack answers a back press while it is on top, and remove
     * detaches it (ExitPrompt's also takes it off the stack).
     */
    public interface BackHandler {
        void handleBack();

        void remove();
    }
}
