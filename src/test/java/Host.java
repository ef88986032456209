import static org.junit.Assert.fail;

import org.microemu.app.Main;

/**
 * Starts the MIDlet in MicroEmulator's window, as the host does, and hands
 * input to the canvas through the entry points that the host calls.
 */
public final class Host
{
  public interface Condition
  {
    boolean holds();
  }

  public static Thread gameThread;

  public static void start()
  {
    Main.main(new String[] {"--rms", "memory", "--appclassloader", "system", "Midlet"});
    waitFor("the game thread", () -> Midlet.gameThread != null);
    gameThread = Midlet.gameThread;
  }

  /** Starts the program and skips its splash screens to the main menu. */
  public static void startToMenu()
  {
    start();
    waitFor("the framed splash screen", () -> SketchGame.dialogType == 3);
    soft(10);
    waitFor("the main menu", () -> SketchGame.screenState == 3);
  }

  /** The lines of the dialog shown, joined; null when none is. */
  public static String message()
  {
    String[] lines = SketchGame.messageLines;
    if (lines == null) {
      return null;
    }
    String text = lines[0];
    for (int i = 1; i < lines.length; i++) {
      text += " " + lines[i];
    }
    return text;
  }

  public static void waitFor(String what, Condition condition)
  {
    long end = System.currentTimeMillis() + 20000L;
    while (!condition.holds())
    {
      if (System.currentTimeMillis() > end) {
        fail("timed out waiting for " + what);
      }
      try {
        Thread.sleep(5L);
      } catch (InterruptedException e) { }
    }
  }

  /** Waits until the game thread has taken every event and sleeps. */
  public static void idle()
  {
    waitFor("the game thread to be idle", () -> !gameThread.isAlive()
        || SketchGame.eventQueue.isEmpty() && gameThread.getState() == Thread.State.TIMED_WAITING);
  }

  public static void press(int keyCode)
  {
    Midlet.canvas.keyPressed(keyCode);
    idle();
  }

  public static void release(int keyCode)
  {
    Midlet.canvas.keyReleased(keyCode);
    idle();
  }

  /** Presses and releases a key once the press is taken. */
  public static void key(int keyCode)
  {
    press(keyCode);
    release(keyCode);
  }

  /** Selects the soft key that holds an action, as the host does. */
  public static void soft(int action)
  {
    idle();
    for (int i = 0; i < 2; i++) {
      if (SketchGame.softKeyActions[i] == action) {
        Midlet.canvas.commandAction(SketchGame.softKeys[i], Midlet.canvas);
        idle();
        return;
      }
    }
    fail("no soft key for action " + action);
  }
}
