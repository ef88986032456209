/*
 * Checks saving, overwriting, loading and deleting sketches, name sorting and clashes, multi-tap
 * letter entry and the save list's size limit, on one shared program run. Most tests begin with
 * clearSketches and records written by Host.store, so each starts from a known set. saveList
 * builds the same two-step sketch each time and opens the save list (screen state 9).
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

public class StoreTest
{
  /**
   * Direction in the top three bits and steps minus one below, so RIGHT|9 is ten steps right.
   */
  static final byte RIGHT = (byte) (4 << 5), DOWN = (byte) (6 << 5);

  @BeforeClass
  public static void start()
  {
    Host.startToMenu();
  }

  /** A new sketch with two steps to the right, then the save list. */
  static void saveList()
  {
    Host.mainMenu();
    // Item 18 opens a new sketch; two taps of key 54 make one pending run of two steps, stored as
    // RIGHT|1.
    Host.row(18);
    Host.soft(3);
    Host.key(54);
    Host.key(54);
    Host.soft(5);
    Host.row(22);
    Host.soft(3);
    assertEquals(9, SketchGame.screenState);
  }

  static byte[] strokes(String name) throws Exception
  {
    byte[] record = Host.record(name);
    // Skips the length byte and the name, leaving only the stroke bytes.
    return Arrays.copyOfRange(record, 1 + record[0], record.length);
  }

  @Test
  public void saveStoresTheTypedNameThenOverwritesIt() throws Exception
  {
    Host.clearSketches();
    Host.store("B", new byte[] {RIGHT});
    saveList();
    // After the stored names comes a proposed name with id -1, not yet stored, and it is
    // preselected.
    assertArrayEquals(new String[] {"B", "  11 "}, SketchGame.recordNames);
    assertEquals(-1, SketchGame.recordIds[1]);
    assertEquals(1, SketchGame.selectedRecord);

    Host.soft(12);
    assertEquals("  11 ", SketchGame.editedName);
    // Key 50 then key 35 append "A#"; action 8 saves under the edited name.
    Host.key(50);
    Host.key(35);
    Host.soft(8);
    assertEquals("Sketch \"  11 A#\" saved.", Host.message());
    Host.soft(0);
    assertEquals(4, SketchGame.screenState);
    assertEquals(Arrays.asList("  11 A#", "B"), Host.names());
    assertArrayEquals(new byte[] {RIGHT | 1}, strokes("  11 A#"));

    Host.key(56);
    Host.soft(5);
    Host.row(22);
    Host.soft(3);
    // The save list preselects the name the sketch was saved under, so saving again overwrites it,
    // and the record gains the DOWN run.
    assertEquals("  11 A#", SketchGame.recordNames[SketchGame.selectedRecord]);
    Host.soft(12);
    assertEquals("  11 A#", SketchGame.editedName);
    Host.soft(8);
    Host.soft(0);
    assertEquals(Arrays.asList("  11 A#", "B"), Host.names());
    assertArrayEquals(new byte[] {RIGHT | 1, DOWN}, strokes("  11 A#"));
  }

  @Test
  public void loadReplaysTheSelectedSketch() throws Exception
  {
    Host.clearSketches();
    Host.store("Nine", new byte[] {RIGHT | 9, DOWN | 4});
    Host.mainMenu();
    Host.row(24);
    Host.soft(3);
    assertEquals(8, SketchGame.screenState);
    assertArrayEquals(new String[] {"Nine"}, SketchGame.recordNames);
    Host.soft(9);
    assertEquals(4, SketchGame.screenState);
    assertEquals(2, SketchGame.strokeLength);
    Host.waitFor("the end of the replay", () -> SketchGame.sketchView == null);
    // RIGHT|9 and DOWN|4 move the pen 10 right and 5 down from the start.
    assertEquals(11 + SketchGame.midX + 10, SketchGame.penX);
    assertEquals(28 + SketchGame.midY + 5, SketchGame.penY);

    Host.key(54);
    Host.soft(5);
    Host.row(24);
    Host.soft(3);
    assertEquals("Discard this sketch and load another one?", Host.message());
    // Declining this confirmation leaves the program in the main menu.
    Host.soft(7);
    assertEquals(3, SketchGame.screenState);
  }

  @Test
  public void deletingTheLastSketchLeavesTheLoadList() throws Exception
  {
    Host.clearSketches();
    Host.store("A", new byte[] {RIGHT});
    Host.store("B", new byte[] {DOWN});
    Host.mainMenu();
    Host.row(24);
    Host.soft(3);
    Host.key(-8);
    assertEquals("Delete the selected sketch?", Host.message());
    Host.soft(6);
    assertEquals("Sketch \"A\" deleted.", Host.message());
    Host.soft(0);
    assertArrayEquals(new String[] {"B"}, SketchGame.recordNames);
    assertEquals(Arrays.asList("B"), Host.names());

    // Deleting the last sketch leaves the load list for the main menu, where row 24 then reports
    // that nothing is stored.
    Host.key(-8);
    Host.soft(6);
    Host.soft(0);
    assertEquals(3, SketchGame.screenState);
    assertTrue(Host.names().isEmpty());
    Host.soft(3);
    assertEquals("There are no stored sketches.", Host.message());
    Host.soft(0);
  }

  @Test
  public void namesSortWithoutCaseAndMayNotClash() throws Exception
  {
    Host.clearSketches();
    Host.store("beta", new byte[] {RIGHT});
    Host.store("Alpha", new byte[] {RIGHT});
    Host.store("  11 b", new byte[] {RIGHT});
    Host.store("Gamma", new byte[] {RIGHT});
    saveList();
    // Stored names sort ignoring case, and the proposed name stays last.
    assertArrayEquals(new String[] {"  11 b", "Alpha", "beta", "Gamma", "  11 "}, SketchGame.recordNames);

    Host.soft(12);
    // Two taps of key 50 give "B", so "  11 B" clashes with "  11 b" when case is ignored; action
    // 1 then cancels editing.
    Host.key(50);
    Host.key(50);
    Host.soft(8);
    assertEquals("That name is already in use.", Host.message());
    Host.soft(0);
    assertEquals(4, Host.names().size());
    Host.soft(1);
    assertNull(SketchGame.editedName);
  }

  @Test
  public void multiTapStepsThroughAKeyAndTakesTheLetterAfterASecond()
  {
    saveList();
    Host.soft(12);
    String name = SketchGame.editedName;
    for (int i = 0; i < 4; i++) {
      Host.key(50);
    }
    // The fourth tap of key 50 reaches '2', and a fifth wraps letterIndex back to 0.
    assertEquals('2', SketchGame.keyLetters[SketchGame.letterKey].charAt(SketchGame.letterIndex));
    Host.key(50);
    assertEquals(0, SketchGame.letterIndex);
    // A different key takes the pending 'A' and starts key 3. After a pause letterKey goes below 0
    // and 'D' is taken.
    Host.key(51);
    assertEquals(name + "A", SketchGame.editedName);
    assertEquals(3, SketchGame.letterKey);
    Host.waitFor("the letter to be taken", () -> SketchGame.letterKey < 0);
    assertEquals(name + "AD", SketchGame.editedName);
    Host.soft(1);
  }

  @Test
  public void theSaveListHoldsElevenRowsAtMost() throws Exception
  {
    Host.clearSketches();
    for (char c = 'A'; c <= 'K'; c++) {
      Host.store("" + c, new byte[] {RIGHT});
    }
    saveList();
    // Eleven stored names fill the list, so no proposed-name row is added.
    assertEquals(11, SketchGame.recordNames.length);
    assertEquals("K", SketchGame.recordNames[10]);

    Host.key(-8);
    Host.soft(6);
    Host.soft(0);
    assertEquals(11, SketchGame.recordNames.length);
    // After one delete there is room again, and the proposed name with id -1 takes the last row.
    assertEquals(-1, SketchGame.recordIds[10]);
  }
}
