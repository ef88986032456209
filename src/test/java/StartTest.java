/*
 * Starts the MIDlet and samples dialogType on each poll while screenState is 2, checking that
 * dialog types -2 and 3 were both seen before the main menu. It then counts the main menu's
 * visible rows.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.LinkedHashSet;
import java.util.Set;

import org.junit.Test;

public class StartTest
{
  @Test
  public void startGoesThroughTheSplashScreensToTheMainMenu()
  {
    Host.start();
    Set<Integer> splashes = new LinkedHashSet<Integer>();
    Host.waitFor("the main menu", () -> {
      if (SketchGame.screenState == 2) {
        splashes.add(SketchGame.dialogType);
      }
      return SketchGame.screenState == 3;
    });
    assertTrue(splashes.toString(), splashes.contains(-2) && splashes.contains(3));
    assertEquals(98, SketchGame.menuItemType(SketchGame.selectedIndex));
    int rows = 0;
    for (int row = 0; row < SketchGame.menuData.length; row++) {
      // A main-menu row is a menuData entry whose type column is 98 and whose item is not hidden.
      if (SketchGame.menuData[row][1] == 98 && !SketchGame.isHiddenItem(SketchGame.menuData[row][0])) {
        rows++;
      }
    }
    assertEquals(6, rows);
  }
}
