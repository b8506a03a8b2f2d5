/*
 * Puts a single close button on the root layout and registers itself as a dialog on the shared
 * dialog stack. The constructor first creates and attaches the button. It then removes every
 * dialog already on the stack, from the top down, and pushes itself. Tapping the button calls
 * remove, which pops this overlay and detaches the button view. Back also removes the overlay and
 * then opens the main menu.
 */
package app.overlay;

import android.graphics.Color;

import app.core.BaseGameActivity;
import app.core.DrawableIds;
import app.core.StringIds;

public class PopupOverlay implements BaseGameActivity.BackHandler {
    private BaseGameActivity host;
    private PopupCloseButton closeButton;

    public PopupOverlay(BaseGameActivity host) {
        this.host = host;
        this.closeButton = new PopupCloseButton();
        // only one dialog may be shown at a time
        for(int i = BaseGameActivity.getDialogStack().size()-1; i>=0; i--) {
            ((BaseGameActivity.BackHandler) BaseGameActivity.getDialogStack().get(i)).remove();
        }
        BaseGameActivity.getDialogStack().add(this);
    }

    @Override
    public void handleBack() {
        remove();
        // Runs after remove, so the menu appears once the button is gone.
        host.showMainMenu();
    }

    @Override
    public void remove() {
        BaseGameActivity.getDialogStack().remove(this);
        closeButton.detachView();
    }

    private class PopupCloseButton extends MenuButton {
        public PopupCloseButton() {
            // On a 1600x1000 screen the unit is 140, giving arguments 420, 140, 340 and 590. The
            // last is (1600-420)/2, which centres a span three units wide.
            super(
                    new LayoutRect(
                            ((int)(0.14f* BaseGameActivity.getScreenHeight())*3),
                            (int)(0.14f* BaseGameActivity.getScreenHeight()),
                            (int)(0.34f* BaseGameActivity.getScreenHeight()),
                            (int)((BaseGameActivity.getScreenWidth()-(0.14f* BaseGameActivity.getScreenHeight())*3)/2)),
                    DrawableIds.popupButtonNormal, DrawableIds.popupButtonPressed,
                    host.getString(StringIds.popupButtonText),
                    null, Color.WHITE,
                    host,
                    LevelMenu.selectedColor, LevelMenu.unselectedColor
            );
            BaseGameActivity.getRootLayout().addView(view, params);
        }

        @Override
        public void onTap() {
            PopupOverlay.this.remove();
        }

        void detachView() {
            BaseGameActivity.getRootLayout().removeView(view);
        }
    }
}
