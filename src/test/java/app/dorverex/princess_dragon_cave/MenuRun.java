package app.dorverex.princess_dragon_cave;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import app.core.BaseGameActivity;
import app.overlay.SettingsDialog;
import app.render.MeshRenderer;

/** Starts the game to its main menu and acts on the menu's views as a finger does. */
final class MenuRun {
  private MenuRun() {}

  /** The game's "settings" preferences, to set before a start what earlier runs would have stored. */
  static SharedPreferences prefs() {
    return RuntimeEnvironment.getApplication().getSharedPreferences("settings", Context.MODE_PRIVATE);
  }

  /** Starts MainActivity and waits for the main menu over the map, laid out. */
  static GameHost start() {
    BaseGameActivity.currentScreen = null; // a level left by an earlier test in this JVM would be resumed
    GameHost host = GameHost.start();
    host.runUntil("meshes loaded", 600, MeshRenderer::isLoaded);
    host.runUntil("menu", 200, () -> host.activity.ui != null);
    host.frame();
    return host;
  }

  /**
   * A tap at the centre of the view, given to the window (so whatever lies on top there gets it, also
   * views beside the root layout); then one frame.
   */
  static void tap(GameHost host, View view) {
    float[] at = centre(view);
    View window = host.activity.getWindow().getDecorView();
    long t = SystemClock.uptimeMillis();
    window.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, at[0], at[1], 0));
    window.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, at[0], at[1], 0));
    host.frame();
  }

  /** The view's centre in window coordinates (the root layout fills the window from its top left). */
  static float[] centre(View view) {
    int[] at = new int[2];
    view.getLocationInWindow(at);
    return new float[] {at[0] + view.getWidth() / 2f, at[1] + view.getHeight() / 2f};
  }

  /** The first view under the group whose text is the given one. */
  static TextView text(View view, String text) {
    if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return (TextView) view;
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        TextView found = text(((ViewGroup) view).getChildAt(i), text);
        if (found != null) return found;
      }
    }
    return null;
  }

  /** The top entry of the dialog stack. */
  static Object top() {
    return BaseGameActivity.getDialogStack().get(BaseGameActivity.getDialogStack().size() - 1);
  }

  /** The rows of an open settings dialog: music, master volume, difficulty. */
  static ViewGroup rows(SettingsDialog dialog) {
    ViewGroup content = (ViewGroup) dialog.root.getChildAt(0);
    return (ViewGroup) ((ViewGroup) content.getChildAt(1)).getChildAt(0);
  }
}
