/*
 * Checks the info text (screen state 6) and the help text (screen state 7) on one run started with
 * a descriptor file. The info text is scrolled by keys. The help text must contain the Build-Time
 * value from that file and must scroll by itself.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

public class TextTest
{
  @BeforeClass
  public static void start() throws Exception
  {
    // the suite's descriptor, as the built jar's manifest carries it
    File jad = File.createTempFile("sketch", ".jad");
    jad.deleteOnExit();
    FileWriter writer = new FileWriter(jad);
    writer.write("Build-Time: 2026-01-02 03:04\n");
    writer.close();
    // --propertiesjad passes the temporary descriptor, so the program can read Build-Time from it.
    Host.startToMenu("--propertiesjad", jad.getPath());
  }

  @Test
  public void infoScrollsAndBackReturnsToTheMenu()
  {
    Host.mainMenu();
    Host.row(20);
    Host.soft(3);
    assertEquals(6, SketchGame.screenState);
    assertTrue(SketchGame.textLines[0].startsWith("Sketch is a drawing toy"));
    assertTrue(SketchGame.textTotalHeight > SketchGame.textHeight);
    int top = SketchGame.scrollPos;
    Host.key(-2);
    assertTrue(SketchGame.scrollPos > top);
    Host.key(-4);
    int end = SketchGame.scrollPos;
    // Each line advances by the font height minus 8, so the last position is all lines minus the
    // visible height. For example, 30 lines at height 18 advance 10 each: 300 - 200 = 100 when
    // textHeight is 200.
    assertEquals(SketchGame.textLines.length * (SketchGame.FNT_NORMAL.getHeight() - 8) - SketchGame.textHeight, end);
    Host.key(-1);
    assertTrue(SketchGame.scrollPos < end);
    Host.key(-3);
    assertEquals(top, SketchGame.scrollPos);

    // Action 2 returns to the main menu with the cursor still on the item that opened the text.
    Host.soft(2);
    assertEquals(3, SketchGame.screenState);
    assertEquals(20, SketchGame.menuData[SketchGame.selectedIndex][0]);
  }

  @Test
  public void helpShowsTheBuildTimeAndScrollsByItself()
  {
    Host.mainMenu();
    Host.row(23);
    Host.soft(3);
    assertEquals(7, SketchGame.screenState);
    assertTrue(SketchGame.textLines[0].startsWith("Keys 1-4 and 6-9"));
    assertTrue(Arrays.asList(SketchGame.textLines).contains("2026-01-02 03:04"));
    int position = SketchGame.scrollPos;
    // No key is pressed here, so scrollPos growing by more than 5 shows that the help scrolls by
    // itself.
    Host.waitFor("the help to scroll", () -> SketchGame.scrollPos > position + 5);

    Host.soft(2);
    assertEquals(3, SketchGame.screenState);
  }
}
