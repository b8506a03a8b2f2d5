/*
 * Exit dialog kept on the dialog stack as a BackHandler. It pushes itself onto the stack, then, if
 * the promo is ready, opens a PromoView banner with an exit button that finishes the activity and
 * a dismiss button that removes the prompt. If the promo is not ready the activity finishes at
 * once. A second back press within 1000 ms of opening exits, and a later one only dismisses.
 */
package app.core;

import android.graphics.Color;
import android.util.Log;

import app.overlay.LayoutRect;
import app.overlay.LevelMenu;
import app.overlay.MenuButton;

public class ExitPrompt implements BaseGameActivity.BackHandler {
    private int size;
    private long createdAt;
    private AdControl.PromoAd.PromoView promoView;

    public ExitPrompt() {
        Log.d("ActivityASD", "ExitAPP");
        size = Math.min(BaseGameActivity.getScreenWidth(), BaseGameActivity.getScreenHeight());

        createdAt = System.currentTimeMillis();
        BaseGameActivity.getDialogStack().add(this);


        if (BaseGameActivity.getAdControl().promo.isReady()) {
            promoView = BaseGameActivity.getAdControl().promo.newBanner();
        } else {
            BaseGameActivity.getInstance().finish();
            return;
        }
        new ExitButton();
        new DismissButton();
    }

    /**
     * Both buttons share their first three layout values. The exit button's last value is size / 3
     * less than the dismiss button's, the same amount as the first value.
     */
    class ExitButton extends MenuButton {
        public ExitButton() {
            super(new LayoutRect(
                    size / 3,
                    size / 6,
                    (2 * (size / 6) + (BaseGameActivity.getScreenHeight() / 2)),
                    (BaseGameActivity.getScreenWidth() / 2) - (size / 3)),
                    MenuDrawableIds.exitButton,
                    MenuDrawableIds.exitButtonFrame,
                    BaseGameActivity.getInstance().getString(MenuStringIds.exitButton),
                    null, Color.WHITE, BaseGameActivity.getInstance(), LevelMenu.selectedColor, LevelMenu.unselectedColor);
            promoView.layout.addView(this.view, this.params);
        }


        @Override
        public void onTap() {
            BaseGameActivity.getInstance().finish();
        }
    }

    class DismissButton extends MenuButton {
        public DismissButton() {
            super(new LayoutRect(size / 3,
                    size / 6,
                    (2 * (size / 6) + (BaseGameActivity.getScreenHeight() / 2)),
                    (BaseGameActivity.getScreenWidth() / 2)),
                    MenuDrawableIds.exitButton,
                    MenuDrawableIds.exitButtonFrame,
                    BaseGameActivity.getInstance().getString(MenuStringIds.dismissButton),
                    null, Color.WHITE, BaseGameActivity.getInstance(), LevelMenu.selectedColor, LevelMenu.unselectedColor);
            promoView.layout.addView(this.view, this.params);
        }

        @Override
        public void onTap() {
            remove();
        }
    }

    @Override
    public void handleBack() {

        // Example: a back press 600 ms after creation finishes the activity, while one at 1500 ms
        // only removes the prompt.
        if (System.currentTimeMillis() - createdAt < 1000) {
            BaseGameActivity.getInstance().finish();
        } else {
            remove();
        }
    }

    @Override
    public void remove() {
        if (promoView != null) {
            promoView.removeFromParent();
        }
        if (BaseGameActivity.getDialogStack() != null) {
            BaseGameActivity.getDialogStack().remove(this);
        }
    }
}
