/*
 * Drives the game from tests the way its host would. It launches MicroEmulator with the MIDlet,
 * keeps the game thread, and calls key and soft-key entry points on Midlet.canvas from the test
 * thread. After each input, idle() waits until the game thread has drained SketchGame.eventQueue
 * and gone back to sleep, so the next assertion sees the result. Navigation helpers are built from
 * soft() and key(). The record helpers read and write the "sketches" and "settings" stores
 * directly in the program's byte layout. start() must run before anything that uses gameThread or
 * Midlet.canvas.
 */
import static org.junit.Assert.fail;

import java.util.Collections;
import java.util.Vector;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Main;

/**
 * Starts the MIDlet in MicroEmulator's window, as the host does, and hands
 * input to the canvas through the entry points that the host calls.
 */
public final class Host
{
  /**
   * A state to poll for; waitFor calls it repeatedly from the test thread while the game thread
   * runs.
   */
  public interface Condition
  {
    boolean holds();
  }

  /**
   * The game thread of the current run, so tests can see when it ends; restart replaces it.
   */
  public static Thread gameThread;

  public static void start(String... options)
  {
    // Caller options come first and the fixed ones after, so the MIDlet class name "Midlet" is
    // always the last argument.
    String[] args = new String[options.length + 5];
    System.arraycopy(options, 0, args, 0, options.length);
    System.arraycopy(new String[] {"--rms", "memory", "--appclassloader", "system", "Midlet"}, 0,
        args, options.length, 5);
    Main.main(args);
    // Main.main returns before the MIDlet has necessarily started its thread, so this waits until
    // the thread exists.
    waitFor("the game thread", () -> Midlet.gameThread != null);
    gameThread = Midlet.gameThread;
  }

  /** Starts the program again after it ended, as the launcher's Start does. */
  public static void restart()
  {
    ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
    // The old thread's reference may still be set for a moment, so this waits for a different,
    // non-null thread.
    waitFor("a new game thread", () -> Midlet.gameThread != null && Midlet.gameThread != gameThread);
    gameThread = Midlet.gameThread;
    skipToMenu();
  }

  /** Starts the program and skips its splash screens to the main menu. */
  public static void startToMenu(String... options)
  {
    start(options);
    skipToMenu();
  }

  /**
   * Picking action 10 on the framed splash leads to the main menu (screen state 3) instead of
   * waiting for it.
   */
  private static void skipToMenu()
  {
    waitFor("the framed splash screen", () -> SketchGame.screenState == 2 && SketchGame.dialogType == 3);
    soft(10);
    waitFor("the main menu", () -> SketchGame.screenState == 3);
  }

  /** Goes back to the main menu from the sketch, a list or a menu. */
  public static void mainMenu()
  {
    // The steps run in this order so that one call can climb several levels. From a list (states 8
    // or 9) or the sketch (state 4), a step can land on a menu that a later step leaves.
    if (SketchGame.screenState == 8 || SketchGame.screenState == 9) {
      soft(2);
    }
    // Action 5 on the sketch opens its own menu, whose items have type 99 and are handled below.
    if (SketchGame.screenState == 4) {
      soft(5);
    }
    int type = SketchGame.menuItemType(SketchGame.selectedIndex);
    if (type == 25 || type == 26) {
      soft(2);
    }
    // Key -4 moves to the sketch menu's last row, and action 3 picks it. When that brings up a
    // confirmation, action 6 accepts it.
    if (SketchGame.menuItemType(SketchGame.selectedIndex) == 99) {
      key(-4);
      soft(3);
      if (SketchGame.messageLines != null) {
        soft(6);
      }
    }
    waitFor("the main menu", () -> SketchGame.menuItemType(SketchGame.selectedIndex) == 98);
  }

  /** Selects the row of a menu item by moving the cursor to it. */
  public static void row(int item)
  {
    // Key -3 puts the cursor on the first row, and key -2 then steps down until column 0 of
    // menuData holds the item.
    key(-3);
    while (SketchGame.menuData[SketchGame.selectedIndex][0] != item) {
      int before = SketchGame.selectedIndex;
      key(-2);
      // If the cursor did not move, the last row was reached without finding the item.
      if (SketchGame.selectedIndex == before) {
        fail("no row " + item);
      }
    }
  }

  /** The records of the stored sketches. */
  private static Vector<byte[]> records() throws Exception
  {
    Vector<byte[]> records = new Vector<byte[]>();
    RecordStore store = RecordStore.openRecordStore("sketches", true);
    // No filter or comparator, so the order is the store's own; names() sorts for that reason.
    RecordEnumeration enumeration = store.enumerateRecords(null, null, false);
    while (enumeration.hasNextElement()) {
      records.addElement(enumeration.nextRecord());
    }
    store.closeRecordStore();
    return records;
  }

  /** The names of the stored sketches, sorted. */
  public static Vector<String> names() throws Exception
  {
    Vector<String> names = new Vector<String>();
    for (byte[] record : records()) {
      // Byte 0 is the name length, so the record {4,'M','i','n','e',1} gives "Mine".
      names.addElement(new String(record, 1, record[0]));
    }
    Collections.sort(names);
    return names;
  }

  /** The record of a stored sketch, or null. */
  public static byte[] record(String name) throws Exception
  {
    for (byte[] record : records()) {
      if (new String(record, 1, record[0]).equals(name)) {
        return record;
      }
    }
    return null;
  }

  /** The bytes of the "settings" record. */
  public static byte[] settings() throws Exception
  {
    // Opened without creating it, so this throws when the program has not stored its settings yet.
    RecordStore store = RecordStore.openRecordStore("settings", false);
    byte[] record = store.getRecord(1);
    store.closeRecordStore();
    return record;
  }

  /** Deletes every stored sketch. */
  public static void clearSketches()
  {
    try {
      // The failure when no "sketches" store exists is ignored, so this also works on a fresh
      // start.
      RecordStore.deleteRecordStore("sketches");
    } catch (Exception e) { }
  }

  /** Stores a sketch as the program does: name length, name, stroke bytes. */
  public static void store(String name, byte[] strokes) throws Exception
  {
    // Layout: one length byte, the name, then the strokes. For "B" with {RIGHT} that gives
    // {1,'B',RIGHT}.
    byte[] record = new byte[1 + name.length() + strokes.length];
    record[0] = (byte) name.length();
    System.arraycopy(name.getBytes(), 0, record, 1, name.length());
    System.arraycopy(strokes, 0, record, 1 + name.length(), strokes.length);
    RecordStore store = RecordStore.openRecordStore("sketches", true);
    store.addRecord(record, 0, record.length);
    store.closeRecordStore();
  }

  /** The lines of the dialog shown, joined; null when none is. */
  public static String message()
  {
    String[] lines = SketchGame.messageLines;
    if (lines == null) {
      return null;
    }
    // Lines are joined with single spaces, so {"Quit the","program?"} reads "Quit the program?".
    String text = lines[0];
    for (int i = 1; i < lines.length; i++) {
      text += " " + lines[i];
    }
    return text;
  }

  public static void waitFor(String what, Condition condition)
  {
    // Polls every 5 ms for up to 20 s; fail throws, which ends the wait and the test.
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
    // Both parts are needed. An empty queue alone may mean an event is still being handled;
    // TIMED_WAITING shows the thread is sleeping between frames.
    waitFor("the game thread to be idle", () -> !gameThread.isAlive()
        || SketchGame.eventQueue.isEmpty() && gameThread.getState() == Thread.State.TIMED_WAITING);
  }

  public static void press(int keyCode)
  {
    // Runs on the test thread; the canvas hands the event to the game thread, which is why idle()
    // follows.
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
    // Waits first so softKeyActions reflects the current screen, then picks whichever of the two
    // soft keys holds the action.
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
