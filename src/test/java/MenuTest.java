/*
 * Checks cursor movement in the main menu and opening the options group from one shared program
 * run. The first test ends back on the main menu, and exitAsksAndNoStaysInTheMenu assumes it
 * starts there.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class MenuTest
{
  @BeforeClass
  public static void start()
  {
    Host.startToMenu();
  }

  /**
   * The label of the item under the cursor, reached through its menuItems entry.
   */
  private static String selectedRow()
  {
    return SketchGame.getLabel(SketchGame.menuItems[SketchGame.menuData[SketchGame.selectedIndex][0]]);
  }

  @Test
  public void keysMoveWithinTheGroupAndSelectOpensTheOptions()
  {
    Host.key(-3);
    assertEquals("New sketch", selectedRow());
    // At the first row, key -1 leaves the cursor where it is, and key -4 jumps to the last row.
    Host.key(-1);
    assertEquals("New sketch", selectedRow());
    Host.key(-2);
    assertEquals("Load sketch", selectedRow());
    Host.key(-4);
    assertEquals("Exit", selectedRow());
    // At the last row, key -2 does not wrap around.
    Host.key(-2);
    assertEquals("Exit", selectedRow());
    Host.key(-3);
    Host.key(-2);
    Host.key(-2);
    assertEquals("Options", selectedRow());

    // Action 3 opens the options group, whose rows have type 25. Sound starts off, so its label is
    // "off".
    Host.soft(3);
    assertEquals(25, SketchGame.menuItemType(SketchGame.selectedIndex));
    assertEquals("Sound", selectedRow());
    assertEquals("off", SketchGame.getLabel(SketchGame.soundEnabled ? 37 : 38));

    Host.soft(2);
    assertEquals(98, SketchGame.menuItemType(SketchGame.selectedIndex));
    assertEquals("Options", selectedRow());
  }

  @Test
  public void exitAsksAndNoStaysInTheMenu()
  {
    Host.soft(4);
    assertEquals("Quit the program?", Host.message());
    Host.soft(7);
    assertNull(SketchGame.messageLines);
    assertEquals(3, SketchGame.screenState);
    assertTrue(Host.gameThread.isAlive());
  }
}
