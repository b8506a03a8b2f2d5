package app.core;

import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import app.dorverex.princess_dragon_cave.GameHost;
import app.download.Prefs;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class LoginClientTest {
  @Test
  public void theMenuNameFieldChecksNamesWithTheNameServer() throws Exception {
    try (StandIns servers = new StandIns("{\"Bob\": \"42\"}")) {
      GameHost host = GameHost.start();
      host.runUntil("menu", 200, () -> host.activity.ui != null);
      EditText input = host.activity.ui.input;
      String tooShort = host.activity.getString(MenuStringIds.nameTooShortError);
      String taken = host.activity.getString(MenuStringIds.nameTakenError);

      input.setText("ab");
      host.runUntil("too short", 100, () -> input.getError() != null && tooShort.equals(input.getError().toString()));

      input.setText("Bob");
      host.runUntil("taken", 100, () -> input.getError() != null && taken.equals(input.getError().toString()));
      assertNull(Prefs.getString("login", host.activity));

      // The "!" does not survive: both the saved login and the field read "Alice".
      input.setText("Alice!");
      host.runUntil("saved", 100, () -> "Alice".equals(Prefs.getString("login", host.activity)));
      assertEquals("Alice", input.getText().toString());
    }
  }
}
