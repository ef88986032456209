/*
 * Checks the stored settings, sound switching, reset, exit with a later start, and pause and
 * resume, all on one program run. Every test that switches the sound switches it back, so the next
 * test again starts with sound off and settings {0, 1, 0}.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class SettingsTest
{
  @BeforeClass
  public static void start()
  {
    Host.startToMenu();
  }

  /** Switches the sound from the main menu's options and returns. */
  static void switchSound()
  {
    // Opens options (item 25), picks item 27 to switch the sound, then uses action 2 to go back
    // up.
    Host.mainMenu();
    Host.row(25);
    Host.soft(3);
    Host.row(27);
    Host.soft(3);
    Host.soft(2);
  }

  static String[] samples()
  {
    String[] names = new String[10];
    for (int i = 0; i < 10; i++) {
      // Numbers are padded to four characters, so "   1" to "   9" and "  10" keep their numeric
      // order when sorted as strings.
      names[i] = (i < 9 ? "   " : "  ") + (i + 1);
    }
    Arrays.sort(names);
    return names;
  }

  @Test
  public void theFirstStartStoresTheSettingsAndTheSamples() throws Exception
  {
    // The first byte follows the sound setting; switching it on gives {1, 1, 0}.
    assertArrayEquals(new byte[] {0, 1, 0}, Host.settings());
    assertArrayEquals(samples(), Host.names().toArray());
  }

  @Test
  public void soundSwitchesTheMusicAndIsStored() throws Exception
  {
    switchSound();
    assertTrue(SketchGame.soundEnabled);
    assertArrayEquals(new byte[] {1, 1, 0}, Host.settings());
    assertNotNull(SketchGame.musicPlayer);

    switchSound();
    assertArrayEquals(new byte[] {0, 1, 0}, Host.settings());
    assertNull(SketchGame.musicPlayer);
  }

  @Test
  public void resetStoresTheSamplesAndKeepsTheSound() throws Exception
  {
    Host.store("Mine", new byte[] {1});
    // Sound is switched on first, so the final settings check shows that reset keeps it.
    switchSound();
    Host.row(25);
    Host.soft(3);
    Host.row(30);
    Host.soft(3);
    assertEquals("Delete all sketches and settings?", Host.message());
    Host.soft(6);
    assertEquals("All data has been reset.", Host.message());
    Host.soft(0);
    assertArrayEquals(samples(), Host.names().toArray());
    // the first sample is the glyph of the digit 0, as stroke bytes
    byte[] glyph = VectorTextRenderer.getGlyph(21);
    byte[] record = Host.record("   1");
    for (int i = 0; i < glyph.length; i++) {
      // A glyph byte holds the direction in bits 4 to 6 and the step count in its low four bits.
      // The stroke byte moves the direction to the top three bits and stores steps minus one, so
      // 0x23 becomes (2<<5)|2, which is 66. Offset 5 skips the length byte and the four-character
      // name.
      assertEquals((byte) ((glyph[i] >> 4 & 7) << 5 | (glyph[i] & 0xF) - 1), record[5 + i]);
    }
    assertArrayEquals(new byte[] {1, 1, 0}, Host.settings());
    switchSound();
  }

  @Test
  public void exitWritesTheAboutTextAndALaterStartReadsTheSettings() throws Exception
  {
    switchSound();
    Host.soft(4);
    assertEquals("Quit the program?", Host.message());
    // Confirming the quit shows screen state 10 before the thread ends.
    Host.soft(6);
    assertEquals(10, SketchGame.screenState);
    assertEquals("(", SketchGame.aboutBox.text);
    Host.waitFor("the game thread to end", () -> !Host.gameThread.isAlive());
    assertNull(Midlet.gameThread);
    Host.waitFor("the launcher", () -> MIDletBridge.getCurrentMIDlet() != Midlet.instance);

    // a new start begins with the statics of a fresh program
    SketchGame.soundEnabled = false;
    Host.restart();
    // soundEnabled was cleared before the restart, so it can only be true here because the new run
    // read the stored settings.
    assertTrue(SketchGame.soundEnabled);
    assertArrayEquals(new byte[] {1, 1, 0}, Host.settings());
    switchSound();
  }

  @Test
  public void pauseStopsTheMusicAndDropsInputThenResumeGoesOn() throws Exception
  {
    switchSound();
    assertNotNull(SketchGame.musicPlayer);
    SketchGame canvas = Midlet.canvas;
    // The key is held across the pause, so heldKey being -1 shows that the pause dropped it.
    Host.press(-2);
    MIDletBridge.getMIDletAccess(Midlet.instance).pauseApp();
    assertNull(SketchGame.musicPlayer);
    assertEquals(-1, SketchGame.heldKey);
    MIDletBridge.getMIDletAccess(Midlet.instance).startApp();
    // Resuming keeps the same canvas and thread and stays on the main menu, and the release below
    // balances the earlier press.
    assertSame(canvas, Midlet.canvas);
    assertTrue(Host.gameThread.isAlive());
    assertEquals(3, SketchGame.screenState);
    Host.release(-2);
    switchSound();
  }
}
