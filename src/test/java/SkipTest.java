/*
 * Starts the MIDlet and picks action 10 on the framed splash, checking that the main menu (screen
 * state 3, item type 98) follows.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SkipTest
{
  @Test
  public void skipOnTheFramedSplashGoesOnToTheMenu()
  {
    Host.start();
    Host.waitFor("the framed splash screen", () -> SketchGame.dialogType == 3);
    Host.soft(10);
    Host.waitFor("the main menu", () -> SketchGame.screenState == 3);
    assertEquals(98, SketchGame.menuItemType(SketchGame.selectedIndex));
  }
}
