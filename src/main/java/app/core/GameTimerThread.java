/*
 * Game loop thread that repeats roughly every 30 ms. It runs a map tick while the current level is
 * inactive, and a game tick when there is no level or an active level with no dialogs. Each pass
 * also steps animations on the UI thread and requests a render. It stops when interrupted, or when
 * BaseGameActivity registers a different timer, so only the latest one keeps running.
 */
package app.core;

import android.util.Log;

import app.overlay.AnimatedFrame;

import java.util.concurrent.TimeUnit;

class GameTimerThread extends Thread {
    final String threadName = "gameControl/MyTimerThread";

    public GameTimerThread() {
        setName(threadName);
        setPriority(MAX_PRIORITY);
        // getTimerThread still returns the previous timer here, since onResume assigns the new one
        // only after construction.
        if (BaseGameActivity.getTimerThread() != null) {
            BaseGameActivity.getTimerThread().interrupt();
        }
    }

    @Override
    public void run() {
        Log.d("MyTimer", "started");


        while (!isInterrupted()) {
                // Catches a replacement even if its interrupt was missed. The current pass still
                // finishes before the loop test sees the flag.
                if (BaseGameActivity.getTimerThread() != null && BaseGameActivity.getTimerThread().getId() != getId()) {
                    this.interrupt();
                }
                long time = System.currentTimeMillis();

                if (BaseGameActivity.getCurrentScreen() != null) {
                    if (BaseGameActivity.getCurrentScreen().isActive() == false) {
                        //if not active
                        try {
                            BaseGameActivity.getInstance().onMapTick();
                        } catch (Exception |Error error) {
                            BaseGameActivity.getErrorHandler().printError(error, threadName);
                        }
                    }

                }
                // && binds tighter than ||. With no current screen the game ticks even while dialogs
                // are open. Otherwise it needs an active level and an empty stack.
                if (BaseGameActivity.getCurrentScreen() == null || BaseGameActivity.getCurrentScreen().isActive() == true && BaseGameActivity.getDialogStack().isEmpty()) {
                    //if there is no level
                    //or level is active and there is no overlay  on screen
                    try {
                        BaseGameActivity.getInstance().onGameTick();
                    } catch (Exception |Error error) {
                        BaseGameActivity.getErrorHandler().printError(error, threadName);
                    }
                }

                if (!BaseGameActivity.getUpdatables().isEmpty()) {
                    // The list is read again when the task runs, so items added in the meantime
                    // are stepped too.
                    BaseGameActivity.getInstance().runOnUiThread(new Runnable() {
                        public void run() {
                            try {
                                for (int i = 0; i < BaseGameActivity.getUpdatables().size(); i++) {
                                    ((AnimatedFrame) BaseGameActivity.getUpdatables().get(i)).animateStep();
                                }
                            } catch (Exception |Error error) {

                                BaseGameActivity.getErrorHandler().printError(error, threadName);

                            }
                        }
                    });

                }

                BaseGameActivity.getGameView().requestRender();

                // Sleep fills the rest of a 30 ms frame, clamped to 10..30 ms. 8 ms of work sleeps
                // 22 ms, 25 ms of work sleeps 10, and a negative elapsed time sleeps 30.
                time = System.currentTimeMillis() - time;
                int refreshDelay = 30;
                time = refreshDelay - (int) (time);
                if (time < 10) time = 10;
                if (time > refreshDelay) time = refreshDelay;
                try {
                    TimeUnit.MILLISECONDS.sleep((int) time);
                } catch (InterruptedException e) {
                    // sleep clears the interrupt flag when it throws, so the flag is set again to
                    // end the loop.
                    this.interrupt();
                    e.printStackTrace();
                }

        }
        super.run();
        Log.d("MyTimer", "end");
    }
}
