/*
 * Checks drawing on one shared program run: pen moves by key and stylus, runs of steps, edge and
 * capacity limits, undo, replay and the sketch menu. Each test opens a fresh sketch through
 * newSketch, which first returns to the main menu. Drawing is checked by reading black pixels from
 * SketchGame.backBuffer, and held keys are observed by polling while the game thread repeats them.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class SketchTest
{
  /**
   * The pen's start in a new sketch, 11 and 28 beyond SketchGame.midX and midY.
   */
  static int startX, startY;

  @BeforeClass
  public static void start()
  {
    Host.startToMenu();
  }

  /** Opens a new sketch from the main menu, going back there first. */
  static void newSketch()
  {
    Host.mainMenu();
    Host.key(-3);
    Host.soft(3);
    assertEquals(4, SketchGame.screenState);
    startX = 11 + SketchGame.midX;
    startY = 28 + SketchGame.midY;
  }

  static void hold(int keyCode, Host.Condition until)
  {
    // Key repeat happens on the game thread, so this polls with the key down and releases only
    // once the condition holds.
    Host.press(keyCode);
    Host.waitFor("the held key's result", until);
    Host.release(keyCode);
  }

  static boolean inked(int x, int y)
  {
    int[] rgb = new int[1];
    SketchGame.backBuffer.getRGB(rgb, 0, 1, x, y, 1, 1);
    // Only black counts as ink; the alpha byte is masked off.
    return (rgb[0] & 0xFFFFFF) == 0;
  }

  static void ticks(int count)
  {
    long t = SketchGame.lastFrameTime;
    // Waits until lastFrameTime has moved on by 50 ms for each count, so 4 means 200 ms.
    Host.waitFor("ticks", () -> SketchGame.lastFrameTime >= t + 50L * count);
  }

  @Test
  public void keysDrawRunsOfUpToThirtyTwoSteps()
  {
    newSketch();
    assertEquals(startX, SketchGame.penX);
    assertEquals(startY, SketchGame.penY);
    assertEquals(0, SketchGame.strokeLength);
    assertFalse(inked(startX + 10, startY));

    Host.key(54);
    assertEquals(startX + 1, SketchGame.penX);
    // One tap of key 54 gives one pending step in direction 4, which is not stored yet.
    assertEquals(4, SketchGame.pendingDirection);
    assertEquals(1, SketchGame.pendingSteps);
    hold(54, () -> SketchGame.strokeLength == 1 && SketchGame.pendingSteps >= 5);
    // the first 32 steps are one run, the rest a new one
    assertEquals((byte) (4 << 5 | 31), SketchGame.strokeData[0]);
    assertEquals(startX + 32 + SketchGame.pendingSteps, SketchGame.penX);
    assertTrue(inked(startX + 10, startY));

    // A new direction stores the pending run and starts one of one step, so strokeLength becomes
    // 2.
    Host.key(56);
    assertEquals(2, SketchGame.strokeLength);
    assertEquals(6, SketchGame.pendingDirection);
    assertEquals(startY + 1, SketchGame.penY);
    assertTrue(inked(SketchGame.penX, SketchGame.penY));
  }

  @Test
  public void thePenStaysInTheDrawingAreaAndAFullSketchStops()
  {
    newSketch();
    // Holding key 52 moves left until penX reaches 11. Four more ticks with the key down leave it
    // there.
    hold(52, () -> SketchGame.penX == 11);
    Host.press(52);
    ticks(4);
    Host.release(52);
    assertEquals(11, SketchGame.penX);

    // a new run finds no room beside the pending one, which is still stored
    SketchGame.strokeLength = SketchGame.strokeData.length - 1;
    Host.press(56);
    Host.waitFor("the message", () -> SketchGame.messageLines != null);
    assertEquals(startY, SketchGame.penY);
    Host.soft(0);
    Host.release(56);

    // flushStroke stores the pending run in the last free slot, which fills strokeData exactly.
    SketchGame.flushStroke();
    assertEquals(SketchGame.strokeData.length, SketchGame.strokeLength);
    SketchGame.strokeLength = SketchGame.strokeData.length;
    Host.press(56);
    Host.waitFor("the message", () -> SketchGame.messageLines != null);
    assertEquals("The sketch is full.", Host.message());
    assertEquals(startY, SketchGame.penY);
    Host.soft(0);
    Host.release(56);
  }

  @Test
  public void theStylusDrawsToWhereItPresses()
  {
    newSketch();
    int x = startX + 30, y = startY - 12;
    Midlet.canvas.pointerPressed(x, y);
    Host.idle();
    Midlet.canvas.pointerReleased(x, y);
    Host.idle();
    assertTrue(Math.abs(SketchGame.penX - x) <= 2 && Math.abs(SketchGame.penY - y) <= 2);
    assertTrue(inked(startX + 15, startY - 6));

    // A press at (3,3) is outside the drawing area and must change neither the pen nor the runs.
    int penX = SketchGame.penX, runs = SketchGame.strokeLength, steps = SketchGame.pendingSteps;
    Midlet.canvas.pointerPressed(3, 3);
    Host.idle();
    Midlet.canvas.pointerReleased(3, 3);
    Host.idle();
    assertEquals(penX, SketchGame.penX);
    assertEquals(runs, SketchGame.strokeLength);
    assertEquals(steps, SketchGame.pendingSteps);
  }

  @Test
  public void clearUndoesThePendingRunThenStoredRuns()
  {
    newSketch();
    Host.key(54);
    Host.key(54);
    Host.key(54);
    // The rightward run of 3 is stored when the down steps start, and those two down steps stay
    // pending.
    Host.key(56);
    Host.key(56);
    // The first -8 drops only the pending run, so the pen goes back to where that run began.
    Host.key(-8);
    assertEquals(0, SketchGame.pendingSteps);
    assertEquals(1, SketchGame.strokeLength);
    assertEquals(startX + 3, SketchGame.penX);
    assertEquals(startY, SketchGame.penY);
    assertFalse(inked(startX + 3, startY + 2));
    Host.key(-8);
    assertEquals(0, SketchGame.strokeLength);
    assertEquals(startX, SketchGame.penX);
    assertFalse(inked(startX + 2, startY));
  }

  @Test
  public void replayDrawsTheRunsAgain()
  {
    newSketch();
    hold(54, () -> SketchGame.pendingSteps >= 24);
    // Key 50 stores the rightward run of at least 24 steps, so the replay has something to draw.
    Host.key(50);
    int endX = SketchGame.penX, endY = SketchGame.penY;

    Host.soft(13);
    assertNotNull(SketchGame.sketchView);
    assertEquals(10, SketchGame.softKeyActions[0]);
    int speed = SketchGame.replaySpeed;
    // During replay, key -4 raises replaySpeed by one and key -3 lowers it.
    Host.key(-4);
    assertEquals(speed + 1, SketchGame.replaySpeed);
    Host.key(-3);
    assertEquals(speed, SketchGame.replaySpeed);
    Host.waitFor("the end of the replay", () -> SketchGame.sketchView == null);
    Host.idle();
    assertEquals(endX, SketchGame.penX);
    assertEquals(endY, SketchGame.penY);
    assertTrue(inked(startX + 20, startY));
    assertEquals(5, SketchGame.softKeyActions[0]);
    assertEquals(13, SketchGame.softKeyActions[1]);

    // A second replay clears the picture first, and action 10 then ends it at once with the full
    // drawing and the pen at its end.
    Host.soft(13);
    assertFalse(inked(startX + 20, startY));
    Host.soft(10);
    assertNull(SketchGame.sketchView);
    assertTrue(inked(startX + 20, startY));
    assertEquals(endX, SketchGame.penX);
  }

  @Test
  public void theSketchMenuContinuesAndAsksBeforeDiscarding()
  {
    newSketch();
    // Key 53 opens the sketch menu, whose items have type 99, and action 3 on its first row
    // returns to drawing.
    Host.key(53);
    assertEquals(99, SketchGame.menuItemType(SketchGame.selectedIndex));
    // an empty sketch has no Save, New or Replay
    assertTrue(SketchGame.isHiddenItem(21) && SketchGame.isHiddenItem(22) && SketchGame.isHiddenItem(29));
    Host.soft(3);
    assertEquals(4, SketchGame.screenState);

    Host.key(54);
    Host.key(54);
    // Key -5 opens the same menu; after two steps the sketch is no longer empty, so the items are
    // shown.
    Host.key(-5);
    assertFalse(SketchGame.isHiddenItem(21) || SketchGame.isHiddenItem(22) || SketchGame.isHiddenItem(29));
    Host.soft(3);
    assertEquals(4, SketchGame.screenState);
    assertEquals(startX + 2, SketchGame.penX);
    assertTrue(inked(startX + 1, startY));

    Host.soft(5);
    // Key -4 moves to the last row, whose confirmation action 7 declines, leaving the menu open.
    Host.key(-4);
    Host.soft(3);
    assertEquals("Discard this sketch and go to the main menu?", Host.message());
    Host.soft(7);
    assertEquals(99, SketchGame.menuItemType(SketchGame.selectedIndex));
    Host.row(21);
    Host.soft(3);
    assertEquals("Discard this sketch and start a new one?", Host.message());
    // Action 6 accepts, which empties the runs and puts the pen back at the start.
    Host.soft(6);
    assertEquals(4, SketchGame.screenState);
    assertEquals(0, SketchGame.strokeLength);
    assertEquals(0, SketchGame.pendingSteps);
    assertEquals(startX, SketchGame.penX);
  }
}
