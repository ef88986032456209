/*
 * Runs a drawing toy on a MIDP canvas. The user steers a pen with the keys or the stylus, stores
 * each sketch as a record, loads it later and watches it being replayed. A single game thread runs
 * run(): it waits until the first paint has created the buffers, loads labels, settings and music,
 * and then enters eventLoop. eventLoop drains a queue that the key, pointer and command callbacks
 * fill, and calls tick about every 50 ms. Each screen is a state entered through setState, and
 * updateState and paint dispatch to that state's update and paint methods. Modal dialogs
 * (askYesNo, showError) run a nested eventLoop that returns once setResult stores an answer, and
 * nearly all state lives in static fields shared by the UI thread and the game thread.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Game canvas of the sketch editor: splash dialogs, menu, drawing, replay
 * and the list of stored sketches.
 */
public final class SketchGame extends BaseCanvas implements Runnable,
                                                     CommandListener {

/* ************************************************************************** */

/**
 * game states
 */

final private static int STATE_INTRO    = 1;
/**
 * The state values double as indexes into screenCommandMasks, which has 12 entries, so a new state
 * must stay below 12 or updateSoftKeys will fail for it.
 */
final private static int STATE_DIALOG   = 2;
final private static int STATE_MENU     = 3;
final private static int STATE_SKETCH   = 4;
final private static int STATE_MSG_INFO = 6; // show info
final private static int STATE_MSG_HELP = 7; // show help
final private static int STATE_LOAD     = 8;
final private static int STATE_SAVE     = 9;
final private static int STATE_ABOUT    = 10;

/**
 * event queue entries
 */

final private static int EVENT_KEY_DOWN     = 0;
/**
 * postEvent empties the queue before adding a key-up, so any presses still waiting when a key is
 * released are dropped.
 */
final private static int EVENT_KEY_UP       = 1;
/**
 * Carries a soft key action index taken from softKeyActions instead of a key code; processEvent
 * passes it to handleKey.
 */
final private static int EVENT_PROPOSED_KEY = 2;

/**
 * pointerAction and keyAction are 1 while pressed and 2 after release; extendStroke limits drawing
 * to the pointer only while pointerAction is 1, and updateSketch syncs lastPenX/lastPenY once both
 * are 2.
 */
public static int
  pointerAction, keyAction,
  pointerX, pointerY,
  synthKey; // key code emulation for pointer input

// key '0'..'9' to drawing direction
public static final byte[] digitCodes = {
  -1, 0, 1, 2, 3,
  -1, 4, 5, 6, 7,
};

/**
 * screenState 0 means no state has been entered yet, and paint returns before drawing anything.
 * heldKey is -1 when no key is held, 0..7 for a drawing direction, 8 for undo, or a raw key code
 * while a name is edited (see mapKey).
 */
public static int
  screenState     = 0,
  prevScreenState = 0,

  canvasWidth, canvasHeight,
  centerX, centerY,

  heldKey;

/**
 * Set by onKeyDown; tick measures how long the key has been held from here to choose repeatCount.
 */
public static long
  keyPressTime;

/**
 * The target of every per-state paint method; paint points it at frontGraphics before dispatching.
 */
public static Graphics
  drawGraphics;

/**
 * stateStartTime is reset whenever the state changes or an update reports a change. elapsedTime is
 * computed from it in updateState and drives the blinking cursors (visible during the first 500 ms
 * of each second) and the one-second letter commit in the name editor.
 */
public static long
  stateStartTime,
  elapsedTime;

/**
 * Holds the parts of a screen that change rarely, such as the frame, the menu list, the sketch
 * lines and the record list. run() polls until paint has created it.
 */
public static Image
  backBuffer = null;
public static Graphics
  backGraphics = null;
/**
 * Composed on every paint (back buffer, then cursor, wheels and dialog box) and then copied to the
 * screen as a whole.
 */
public static Image
  frontBuffer = null;
public static Graphics
  frontGraphics = null;

/**
 * The frame takes 11 px at the left and right and 28 px at the top and bottom, so content starts
 * at (11, 28). Example: a 176x208 canvas gives 154x152 of content with midX 77 and midY 76, so the
 * pen starts at (88, 104).
 */
public static int
  contentWidth, // inside the frame
  contentHeight,
  midX, midY;

/**
 * FNT_NORMAL sets the scrolling info and help text and FNT_DIALOG sets the dialog boxes; both
 * screens step lines by the font height minus 8.
 */
public static final Font
  FNT_NORMAL = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM),
  FNT_DIALOG = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);

/**
 * playMusic does nothing unless soundEnabled is true; the menu's Sound item toggles it. Both flags
 * are stored as bytes 0 and 1 of the settings record.
 */
public static boolean
  soundEnabled = false, musicEnabled = true;
/**
 * Stored as byte 2 of the settings record; loadSettings and resetAllData set it back to 0.
 */
public static byte
  savedOption  = 0;
/**
 * The flag values last written to the record store; saveSettings(false) compares against them and
 * skips the write when nothing changed.
 */
public static boolean
  savedSoundEnabled = false, savedMusicEnabled = true;

/**
 * Steps per tick that the replay renderer draws; left and right during a replay keep it within
 * 1..10.
 */
public static int
  replaySpeed = 3;

/**
 * 34 (x, y) pairs, read at phase*2 and phase*2+1, that place the 2x2 dot inside the wheel image;
 * the table must hold 68 bytes because turnWheels keeps each phase in 0..33.
 */
public static byte[]
  wheelDotOffsets = new byte[] {
  9, 3, 10, 3, 11, 3, 12, 4, 13, 5, 14, 5, 14, 6, 15, 7, 15, 8,
  15, 10, 15, 11, 14, 12, 14, 13, 13, 13, 12, 14, 11, 15, 10, 15,
  9, 15, 8, 15, 7, 15, 6, 14, 5, 13, 4, 13, 4, 12, 3, 11, 3, 10,
  3, 8, 3, 7, 4, 6, 4, 5, 5, 5, 6, 4, 7, 3, 8, 3,
};

/**
 * Wheel phases in 0..33 advanced by turnWheels; drawWheels shows wheelTurnY on the left wheel and
 * wheelTurnX on the right.
 */
public static int
  wheelTurnX, wheelTurnY;

/**
 * Set by the constructor so that the static methods can repaint, swap commands and call
 * getGameAction.
 */
public static Canvas
  canvasInstance;

public static Random
  random = new Random(System.currentTimeMillis());

/**
 * Each entry is an int[2] of {event id, key}. The UI callbacks add entries and the game thread
 * removes them, and every access locks the vector itself.
 */
public static Vector
  eventQueue = new Vector();

/**
 * -1 while an eventLoop runs; setResult stores a non-negative answer, which ends the innermost
 * running loop.
 */
public static int
  result;

/**
 * Time of the last tick; showNotify refreshes it so that the one-second key-release rule in
 * eventLoop does not fire after the canvas comes back.
 */
public static long
  lastFrameTime;

/**
 * switching is true while setState rebuilds a screen; paint and requestRepaint then draw nothing
 * unless a dialog box is open, so a half-built screen is never shown.
 */
public static boolean
  switching = false,
  painting;

/**
 * How many steps the held key performs in this update: onKeyDown sets 1 for the press itself, and
 * tick sets 0, 1, 2 or 5 depending on how long the key has been held.
 */
public static int
  repeatCount;

/**
 * True during tick, so that requestRepaint does nothing and paint keeps the previous frame until
 * the update finishes.
 */
public static boolean
  updating;

/**
 * Filled by loadLabels from labelSource; getLabel returns "" for an index that is negative or out
 * of range.
 */
public static String[]
  labels;

/**
 * Read by index all over the class, for example 39 for the info text, 40 and 41 around the build
 * time, 42 to 60 for the dialog texts and names, and 62 as the row prefix of the list. It holds
 * exactly the 63 entries that loadLabels copies.
 */
public static String[]
  labelSource = {"OK", "", "Cancel", "Back",
    "Main menu", "Exit", "Select", "Menu", "Yes", "No",
    "", "Save", "Load", "", "Skip", "Edit",
    "", "Replay", "", "New sketch", "New", "Continue sketch",
    "Continue", "Info", "New sketch", "New", "Save sketch",
    "Save", "Help", "Load sketch", "Load", "Options",
    "Sound", "Replay sketch", "Replay", "Reset all data", "Reset", "on",
    "off",
    "Sketch is a drawing toy: the pen draws a line wherever you steer it. Draw with the number keys or the arrows, or press the stylus where the line should go. Give your sketches a name and store them, load them again later and watch them being drawn once more, stroke by stroke. Ten sample sketches, the digits, come with it.",
    "Keys 1-4 and 6-9 or the arrows draw in eight directions; hold a key to draw faster. 5 or fire opens the menu. The clear key undoes the last stroke. The stylus draws to where it presses.\nReplay draws the sketch again; left and right make it slower or faster.\nIn the lists, Save stores the sketch, Load opens the selected one and the clear key deletes it. Names are typed with the number keys: press a key again for its next letter.\n\nBuilt:",
    "\n\nHave fun!",
    "Quit the program?",
    "Discard this sketch and start a new one?",
    "Delete the selected sketch?",
    "Discard this sketch and go to the main menu?",
    "Discard this sketch and load another one?",
    "Sketch \"", "\" saved.", "Sketch \"",
    "\" deleted.", "The sketch could not be saved.",
    "There are no stored sketches.",
    "That name is already in use.",
    "Delete all sketches and settings?",
    "All data has been reset.",
    "The sketch is full.",
    "Please wait...", "(", " ", "  11 ", "Exit", ""};

/**
 * Indexes into imageFiles and imageCache; imageFiles holds 12 names, and index 10 has no constant.
 */
public static int
  IMG_IF        = 0,
  IMG_CY        = 1,
  IMG_CMCC      = 2,
  IMG_CURSOR    = 3,
  IMG_NOISE     = 4,
  IMG_TITLE     = 5,
  IMG_FRAME     = 6,
  IMG_WHEEL     = 7,
  IMG_CLOCK     = 8,
  IMG_COPYRIGHT = 9,
  IMG_SINA      = 11,
  IMG_COUNT     = 12;

/**
 * wrapText with a width of 0 splits only at '\n', giving one file name per line.
 */
public static final
String[] imageFiles = wrapText("if.png\ncy.png\nCMCC.png\n" +
    "cursor.png\nnoise.png\ntitle.png\n" +
    "frame.png\nwheel.png\nclock.png\n" +
    "copyright.png\nhelp.png\nSINA.png", null, 0, null);

/**
 * Filled lazily by getImage; clearImageCache drops every entry, so each image is reloaded on its
 * next use.
 */
public static Image[]
  imageCache;

/**
 * Built by buildScreenLabel; the update methods advance its animation each tick, with 4 steps in
 * the menu and 2 in the text and list screens.
 */
public static VectorTextRenderer
  screenLabel = null;

// label index of each menu item, and a shorter variant for narrow screens
public static final int[] menuIndexes = {
  0, 1, 3, 6, 5, 7, 8, 9, 10, 12, 13, 17, 15, 16, 18, -5,
  4, 61, 19, 21, 23, 24, 26, 28, 29, 31, 31, 32, -1, 33, 35, 34,
};
/**
 * Uses the same layout as menuIndexes: entry i is the labels index for menu item or soft key
 * action i. setCommandMask always takes soft key labels from this table, and initMenuScreen
 * switches the menu to it when a long label does not fit. Negative entries give "" through
 * getLabel.
 */
public static final int[] altMenuIndexes = {
  0, 2, 3, 6, 5, 7, 8, 9, 11, 12, 14, 17, 15, 17, 18, -5,
  4, 61, 20, 22, 23, 25, 27, 28, 30, 31, 31, 32, -1, 34, 36, 34,
};

// menu rows: { item, group }
public static final byte[][]
  emptyMenuData = new byte[][] {};
/**
 * The row order is the on-screen order, and selectedIndex is a row index. A row whose item id
 * equals some row's group number opens that group when selected (for example item 26 opens the
 * rows of group 26). Groups 98 and 99 have no opening row.
 */
public static final byte[][]
  menuData = new byte[][] {
  {18, 98}, {24, 98}, {25, 98}, {23, 98}, {20, 98}, {17, 98},
  {19, 99}, {22, 99}, {24, 99}, {29, 99}, {21, 99}, {26, 99}, {16, 99},
  {27, 25}, {30, 25},
  {27, 26},
};

/**
 * An index into menuData rows, not a position in the visible list; hidden rows are skipped around
 * it.
 */
public static int
  selectedIndex;

/**
 * Makes paintMenu rebuild the list in the back buffer; when false, the last list is reused.
 */
public static boolean
  needsRedraw;

/**
 * Animated inside the list clip by moveMenuCursor on every menu update.
 */
public static VectorTextRenderer
  menuBox;

/**
 * listX, listY, listWidth and listHeight are set by layoutList. scrollOffset is the pixel offset
 * of the menu list, kept by paintMenu so that the selected row stays visible.
 */
public static int
  listX, listY, listWidth, listHeight,
  scrollOffset = 0;

/**
 * Either menuIndexes or altMenuIndexes, chosen by initMenuScreen from label widths.
 */
public static int[]
  menuItems;

// pen steps of the eight drawing directions
public static final byte[]
  stepX = new byte[] { -1,  0, +1, -1, +1, -1,  0, +1 },
  stepY = new byte[] { -1, -1, -1,  0,  0, +1, +1, +1 };

/**
 * penX and penY give the current pen position in canvas pixels. lastPenX and lastPenY give the
 * point from which pointerPressed plans a stylus path; they are updated when a stroke ends or the
 * sketch is redrawn.
 */
public static int
  penX, penY, lastPenX, lastPenY;

/**
 * One byte per run, with the direction in bits 5..7 and steps-1 in bits 0..4, so one run holds
 * 1..32 steps. Example: 10 steps right (direction 4) is 4<<5 | 9 = 137, stored as the byte -119.
 * startNewSketch allocates 1000 bytes.
 */
public static byte[]
  strokeData;

/**
 * strokeLength counts the bytes of strokeData in use. pendingDirection and pendingSteps describe
 * the run still growing, which is not yet in strokeData (-1 and 0 when there is none).
 */
public static int
  strokeLength,
  pendingDirection,
  pendingSteps;

/**
 * True after any change since the last save or load; the menu uses it to hide Save and to ask
 * before the sketch is discarded.
 */
public static boolean
  sketchDirty;

/**
 * Record store id of the loaded or last saved sketch, -1 while unsaved; the save list preselects
 * it, and later saves to that row overwrite it.
 */
public static int
  recordId = -1;

/**
 * Non-null while a replay runs; updateSketch then advances it instead of drawing, and the soft
 * keys show Skip.
 */
public static VectorTextRenderer
  sketchView = null;

/**
 * Set during redrawStroke so that paint skips its drawing while the back buffer is being rebuilt.
 */
public static boolean
  busy = false;

/**
 * The wrapped lines of the info or help text, or null while showMessage is building them.
 */
public static String[]
  textLines = null;

/**
 * scrollPos is the text's pixel offset and may be negative to push short text down. textTop and
 * textHeight give the visible band, minScrollPos is the lower limit, and textTotalHeight is lines
 * times pitch.
 */
public static int
  scrollPos, textTop, textHeight, minScrollPos, textTotalHeight;

/**
 * showMessage always sets it, so the text sits below the screen label and the label is animated
 * while scrolling.
 */
public static boolean
  longText;

/**
 * Non-null while a dialog box is shown. handleKey then routes every action to setResult, and
 * updateState only checks the timeout.
 */
public static String[]
  messageLines = null;
/**
 * Filled by wrapText with the widest line and the total height, then reduced by 8 per line in
 * setMessage to match the drawn pitch.
 */
public static short[]
  messageSize = new short[2];

/**
 * Absolute time at which a type-1 dialog closes itself, or -1 for a dialog without a timeout.
 */
public static long
  messageExpiry;

/**
 * messageType is the soft key mask of the open dialog. lastCommandMask caches the mask last
 * applied, so setCommandMask rebuilds the commands only on change; its initial -1 forces the first
 * build.
 */
public static int
  messageType,
  lastCommandMask = -1;

/**
 * Index 0 is the left soft key and index 1 the right one, rebuilt by setCommandMask.
 */
public static Command[]
  softKeys;

/**
 * The action index each soft key posts when chosen, or -1 when the key has no action.
 */
public static int[]
  softKeyActions = new int[2];

// soft key command mask of each state
public static final int[] screenCommandMasks = {
  0, 16, 1040, 0, 0, 4, 4, 4, 516, 0, 0, 192,
};

/**
 * Current splash step from -2 to 3; updateDialog moves it forward by one, and -2 also blanks both
 * soft keys in setCommandMask.
 */
public static int
  dialogType;

/**
 * Counts updates without animation; after more than 14 of them the splash step ends.
 */
public static long
  dialogTimer;

/**
 * Glyph renderers of the animated splash step: dialogBox writes the line below the frame and
 * digitBox draws the digit inside it.
 */
public static VectorTextRenderer
  digitBox, dialogBox;

/**
 * The default size is 120x110; dialogX and dialogY center the frame, together with the space under
 * it, on the canvas.
 */
public static int
  dialogDefaultWidth, dialogDefaultHeight,
  dialogX, dialogY,
  dialogWidth, dialogHeight;

/**
 * digitChosen ensures only one random digit is drawn after the first glyph; dialogDone makes
 * updateDialog advance to the next splash step.
 */
public static boolean
  digitChosen,
  dialogDone;

/**
 * Updates since the digit renderer last drew; it must exceed 10 before the random digit appears.
 */
public static long
  frameCount = 0L;

/**
 * How many characters a name may have: the number of "@" widths that fit in the content, but never
 * more than 15, which also keeps the one-byte name length in a record small.
 */
public static int
  maxNameLength;

/**
 * Runs parallel to recordIds; both are sorted by name, and the save screen may end them with the
 * new-entry row.
 */
public static String[]
  recordNames;

/**
 * Record store ids; -1 marks the new-entry row that appendNewEntry adds on the save screen.
 */
public static int[]
  recordIds;

/**
 * selectedRecord is the row index in the list; listScrollOffset is the list's pixel offset, kept
 * by paintList.
 */
public static int
  selectedRecord,
  listScrollOffset;

/**
 * null while the list is browsed; on the save screen it holds the name being typed, without the
 * letter still being chosen.
 */
public static String
  editedName;

/**
 * Letters per key group for multi-tap entry: groups 0..9 follow the digit keys, and 10 and 11 the
 * two other keys mapped in updateNameEditor.
 */
public static String[]
  keyLetters;

/**
 * letterKey is the key group being cycled, or -1 when none is; letterIndex is the position within
 * that group's letters. recordListHeight is the height of the list band below y 60.
 */
public static int
  letterKey,
  letterIndex,
  recordListHeight;

/**
 * Makes paintList redraw the rows into the back buffer; setState and resetInput set it.
 */
public static boolean
  listDirty;

/**
 * Set by paintList to the selected row's position, where the name editor box is drawn.
 */
public static int
  editX = 0, editY = 0;

/**
 * Indexes into musicNames and musicData; musicCount also covers the fifth tune, which has no
 * constant.
 */
public static int
  introMusic    = 0,
  menuMusic     = 1,
  questionMusic = 2,
  infoMusic     = 3,
  musicCount    = 5;

/**
 * Each name gets ".mid" appended and is loaded by loadMusic.
 */
public static final String[]
  musicNames = wrapText("intro\nmenu\nquestion\ninfo\npaint", null, 0, null);

/**
 * Raw bytes of each tune, or null when its resource could not be read; playMusic then plays
 * nothing.
 */
public static byte[][]
  musicData;

/**
 * The index last requested through playMusic, or -1 after releaseMusic; restartMusic replays it.
 */
public static int
  currentMusic = -1;

/**
 * The only player; releaseMusic closes it whichever index it is given.
 */
public static Player
  musicPlayer;

/**
 * Writes the about text step by step; updateAbout ends the game when it finishes.
 */
public static VectorTextRenderer
  aboutBox;

/* ************************************************************************** */

public static final void printLine(String s) { System.out.println(s); }

/* ************************************************************************** */

/**
 * SketchGame Constructor
 */
public SketchGame() {
  // Must come first so that the static helpers reaching canvasInstance work from the first
  // callback on.
  canvasInstance = this;
  messageLines = null;
  setCommandListener(this);
  heldKey = -1;
  // Empty slots until setCommandMask creates the two commands.
  softKeys = new Command[2];
}

/* ************************************************************************** */

/**
 * Creates the buffers
 */
public final void createBuffers() {
  // Runs from the first paint, when the canvas size is known; run() waits for backBuffer before
  // anything draws.
  canvasWidth = getWidth(); canvasHeight = getHeight();
  centerX     = canvasWidth >> 1; centerY = canvasHeight >> 1;

  // create back buffer
  backBuffer   = Image.createImage(canvasWidth, canvasHeight);
  // The back buffer's Graphics is kept for good; the per-state init methods draw into it outside
  // paint.
  backGraphics = backBuffer.getGraphics();

  frontBuffer   = Image.createImage(canvasWidth, canvasHeight);
  frontGraphics = frontBuffer.getGraphics();

  // Example: a 240x320 canvas leaves 218x264 of content, so midX is 109 and midY 132.
  contentWidth  = canvasWidth  - 22;
  contentHeight = canvasHeight - 56;

  midX = contentWidth  >> 1;
  midY = contentHeight >> 1;
}

/* ************************************************************************** */

/**
 * Implements the "Runnable" interface.
 */
public final void run() {

  // The first repaint makes the UI thread call paint, which creates the buffers; this thread polls
  // every 25 ms until they exist.
  requestRepaint();
  // wait for the first paint to create the buffers
  while (backBuffer == null) { sleepMs(25L); }
  // The intro state paints the clock image while labels, settings and music load.
  setState(STATE_INTRO);

  // load resources
  loadLabels();
  // The glyph font must load before wrapText or any renderer measures text with a null font.
  VectorTextRenderer.loadFont();

  // check and recreate settings
  if (!loadSettings()) { saveSettings(true); }

  // Music is loaded before the splash starts, so the intro tune can play on its animated step.
  loadMusic();

  // Entering STATE_DIALOG starts the splash sequence at dialogType -2; it ends in the menu.
  setState(STATE_DIALOG);

  // run event loop
  eventLoop();

  // stop game
  stopMusic();

  // Writes settings only if the sound flags differ from what was last stored.
  saveSettings(false);

  // Reached once eventLoop returns, which happens when gameThread is cleared by the Exit key on
  // the splash or by the end of the about text.
  Midlet.instance.notifyDestroyed();

}

/* ************************************************************************** */

/**
 * Runs the common event/timer loop until a result is set.
 */
public static final int eventLoop() {

  // A nested call (showDialogAndWait) shares this static. The inner loop resets it to -1 before
  // returning, so the outer loop keeps running after the dialog closes.
  result = -1;
  // Starting the frame clock now keeps the first tick from seeing a gap of over a second and
  // dropping a held key.
  lastFrameTime = System.currentTimeMillis();
  // Drops input queued before the loop starts, for example the key press that opened a dialog.
  clearEvents();

  // poll the event queue and run a game tick every 50 ms
  while (Midlet.gameThread != null && result < 0) {
    // Exceptions from one event or tick are swallowed so the loop keeps running.
    try {
      // Sleeps only when the queue is empty, so a burst of events, such as a stylus path of many
      // steps, is worked off without delay.
      if (!processEvent()) {
        sleepMs(25L);
      }
      long eventTime;
      // Ticks at most every 50 ms, however many events arrive.
      if ((eventTime = System.currentTimeMillis()) >= lastFrameTime + 50L) {
        // A gap of over a second, such as time spent in a nested dialog, counts as a release, so a
        // key-up lost in between cannot keep the pen moving.
        if (eventTime >= lastFrameTime + 1000L) {
          heldKey = -1;
        }
        tick();
        lastFrameTime = eventTime;
      }
    }
    catch (Exception e) { }
  }

  // Takes the answer and resets result, so the enclosing loop, if any, continues.
  int finalResult = result;
  result = -1;

  return finalResult;

}

/* ************************************************************************** */

/**
 * Processes the next event in the queue.
 */
public static final boolean processEvent() {
  // The head is removed under the lock but handled outside it, so handlers may post or clear
  // events without blocking on the queue.
  int[] event;
  synchronized (eventQueue) {
    // Returning false tells eventLoop to sleep.
    if (eventQueue.size() == 0) { return false; }
    event = (int[]) eventQueue.elementAt(0);
    eventQueue.removeElementAt(0);
  }
  // Key events go through onKeyDown and onKeyUp; soft key actions go straight to handleKey.
  switch (event[0]) {
    case EVENT_KEY_DOWN: { onKeyDown(event[1]); break; }
    case EVENT_KEY_UP:   { onKeyUp(event[1]); break; }
    case EVENT_PROPOSED_KEY: { handleKey(event[1]); break; }
    default: break;
  }
  return true;
}

/* ************************************************************************** */

/**
 * Clears the event queue.
 */
public static final void clearEvents() {
  // Also forgets the held key, so no repeat continues after the queue is emptied.
  synchronized (eventQueue) { eventQueue.removeAllElements(); }
  heldKey = -1;
}

/* ************************************************************************** */

/**
 * Posts an event to the event queue; a key release drops all pending events.
 */
public static final void postEvent(int eventId, int eventKey) {
  // All three event kinds come from the UI thread while the game thread removes them, hence the
  // lock.
  synchronized (eventQueue) {
    // A release wipes the pending presses, so keys queued while the game thread was busy do not
    // replay after the key comes up.
    if (eventId == EVENT_KEY_UP) { eventQueue.removeAllElements(); }
    eventQueue.addElement(new int[]{eventId, eventKey});
  }
}

/* ************************************************************************** */

/**
 * Called when the user presses a key.
 */
public final void keyPressed(int keyCode) { keyAction = 1;
  // Only queues the press; all handling happens on the game thread.
  postEvent(EVENT_KEY_DOWN, keyCode);
}

/* ************************************************************************** */

/**
 * Called when the user releases a key.
 */
public final void keyReleased(int keyCode) { keyAction = 2;
  postEvent(EVENT_KEY_UP, keyCode);
  // Clears the hold at once, so a tick that runs before the key-up event is taken stops repeating.
  heldKey = -1; repeatCount = 0;
}

/* ************************************************************************** */

/**
 * Called when the user presses the pointer. While sketching, the way from
 * the last pen position to the pointer is sent as a chain of direction keys.
 */
public final void pointerPressed(int x, int y) { pointerAction = 1;
  // Splits the move from (lastPenX, lastPenY) to the pointer into one synthesized key press per
  // pixel along the longer axis. Sixteen cases cover the signs of dx and dy and whether |dx| is
  // larger than, equal to or smaller than |dy|. Within a case, a diagonal key replaces the
  // straight one whenever the scaled short-axis offset grows at that step. Example: from (100,100)
  // to (104,102), dx 4 and dy 2 give the keys 6, 9, 6, 9 and the pen ends at (104,102). A press on
  // lastPen itself matches no case and sends nothing.
  pointerX = x; pointerY = y;
  // Outside the sketch screen a press only records its position.
  if (screenState == STATE_SKETCH) {
    // Straight right: one '6' (mapped to direction 4) per pixel.
    if (y == lastPenY && x > lastPenX) {
      for (int i = lastPenX; i < x; i++) {
        synthKey = Canvas.KEY_NUM6;
        keyPressed(synthKey);
      }
      return;
    }
    // Shallow down-right: the loop walks x, and y advances by one whenever floor((k+1)*dy/dx)
    // exceeds floor(k*dy/dx).
    if (x > lastPenX && y > lastPenY && x - lastPenX > y - lastPenY) {
      for (int i = lastPenX; i < x; i++) {
        // Compares the integer short-axis offsets after and before this step; a difference means
        // this step must be diagonal ('9', direction 7).
        if ((i - lastPenX + 1) * (y - lastPenY) / (x - lastPenX) != (i - lastPenX) * (y - lastPenY) / (x - lastPenX)) {
          synthKey = Canvas.KEY_NUM9;
        } else {
          synthKey = Canvas.KEY_NUM6;
        }
        keyPressed(synthKey);
      }
      return;
    }
    // Exact 45-degree down-right: every step is diagonal.
    if (x > lastPenX && y > lastPenY && x - lastPenX == y - lastPenY) {
      for (int i = lastPenX; i < x; i++) {
        synthKey = Canvas.KEY_NUM9;
        keyPressed(synthKey);
      }
      return;
    }
    // Steep down-right: the loop walks y and inserts a '9' whenever the scaled x offset grows,
    // otherwise '8' goes straight down.
    if (x > lastPenX && y > lastPenY && x - lastPenX < y - lastPenY) {
      for (int j = lastPenY; j < y; j++) {
        if ((j - lastPenY + 1) * (x - lastPenX) / (y - lastPenY) != (j - lastPenY) * (x - lastPenX) / (y - lastPenY)) {
          synthKey = Canvas.KEY_NUM9;
        } else {
          synthKey = Canvas.KEY_NUM8;
        }
        keyPressed(synthKey);
      }
      return;
    }
    // Straight down with the '8' key.
    if (x == lastPenX && y > lastPenY) {
      for (int j = lastPenY; j < y; j++) {
        synthKey = Canvas.KEY_NUM8;
        keyPressed(synthKey);
      }
      return;
    }
    // Steep down-left: walks y, choosing '7' when the scaled x offset grows and '8' otherwise.
    if (x < lastPenX & y > lastPenY & lastPenX - x < y - lastPenY) {
      for (int j = lastPenY; j < y; j++) {
        if ((j - lastPenY + 1) * (lastPenX - x) / (y - lastPenY) != (j - lastPenY) * (lastPenX - x) / (y - lastPenY)) {
          synthKey = Canvas.KEY_NUM7;
        } else {
          synthKey = Canvas.KEY_NUM8;
        }
        keyPressed(synthKey);
      }
      return;
    }
    // Exact 45-degree down-left with '7'.
    if (x < lastPenX && y > lastPenY && lastPenX - x == y - lastPenY) {
      for (int j = lastPenY; j < y; j++) {
        synthKey = Canvas.KEY_NUM7;
        keyPressed(synthKey);
      }
      return;
    }
    // Shallow down-left: walks x leftward, with '7' for a y step and '4' otherwise.
    if (x < lastPenX && y > lastPenY && lastPenX - x > y - lastPenY) {
      for (int i = lastPenX; i > x; i--) {
        if ((lastPenX - i + 1) * (y - lastPenY) / (lastPenX - x) != (lastPenX - i) * (y - lastPenY) / (lastPenX - x)) {
          synthKey = Canvas.KEY_NUM7;
        } else {
          synthKey = Canvas.KEY_NUM4;
        }
        keyPressed(synthKey);
      }
      return;
    }
    // Straight left with '4'.
    if (x < lastPenX && y == lastPenY) {
      for (int i = lastPenX; i > x; i--) {
        synthKey = Canvas.KEY_NUM4;
        keyPressed(synthKey);
      }
      return;
    }
    // Shallow up-left: walks x leftward, with '1' for a y step and '4' otherwise.
    if (x < lastPenX && y < lastPenY && lastPenX - x > lastPenY - y) {
      for (int i = lastPenX; i > x; i--) {
        if ((lastPenX - i + 1) * (lastPenY - y) / (lastPenX - x) != (lastPenX - i) * (lastPenY - y) / (lastPenX - x)) {
          synthKey = Canvas.KEY_NUM1;
        } else {
          synthKey = Canvas.KEY_NUM4;
        }
        keyPressed(synthKey);
      }
      return;
    }
    // Exact 45-degree up-left with '1'.
    if (x < lastPenX && y < lastPenY && lastPenX - x == lastPenY - y) {
      for (int i = lastPenX; i > x; i--) {
        synthKey = Canvas.KEY_NUM1;
        keyPressed(synthKey);
      }
      return;
    }
    // Steep up-left: walks y upward, with '1' for an x step and '2' otherwise.
    if (x < lastPenX && y < lastPenY && lastPenX - x < lastPenY - y) {
      for (int j = lastPenY; j > y; j--) {
        if ((lastPenY - j + 1) * (lastPenX - x) / (lastPenY - y) != (lastPenY - j) * (lastPenX - x) / (lastPenY - y)) {
          synthKey = Canvas.KEY_NUM1;
        } else {
          synthKey = Canvas.KEY_NUM2;
        }
        keyPressed(synthKey);
      }
      return;
    }
    // Straight up with '2'.
    if (x == lastPenX && y < lastPenY) {
      for (int j = lastPenY; j > y; j--) {
        synthKey = Canvas.KEY_NUM2;
        keyPressed(synthKey);
      }
      return;
    }
    // Steep up-right: walks y upward, with '3' for an x step and '2' otherwise.
    if (x > lastPenX && y < lastPenY && x - lastPenX < lastPenY - y) {
      for (int j = lastPenY; j > y; j--) {
        if ((lastPenY - j + 1) * (x - lastPenX) / (lastPenY - y) != (lastPenY - j) * (x - lastPenX) / (lastPenY - y)) {
          synthKey = Canvas.KEY_NUM3;
        } else {
          synthKey = Canvas.KEY_NUM2;
        }
        keyPressed(synthKey);
      }
      return;
    }
    // Exact 45-degree up-right with '3'.
    if (x > lastPenX && y < lastPenY && x - lastPenX == lastPenY - y) {
      for (int i = lastPenX; i < x; i++) {
        synthKey = Canvas.KEY_NUM3;
        keyPressed(synthKey);
      }
      return;
    }
    // Shallow up-right: walks x, with '3' for a y step and '6' otherwise.
    if (x > lastPenX && y < lastPenY && x - lastPenX > lastPenY - y) {
      for (int i = lastPenX; i < x; i++) {
        if ((i - lastPenX + 1) * (lastPenY - y) / (x - lastPenX) != (i - lastPenX) * (lastPenY - y) / (x - lastPenX)) {
          synthKey = Canvas.KEY_NUM3;
        } else {
          synthKey = Canvas.KEY_NUM6;
        }
        keyPressed(synthKey);
      }
      return;
    }
  }
}

/* ************************************************************************** */

/**
 * Called when the user releases the pointer.
 */
public final void pointerReleased(int x, int y) { pointerAction = 2;
  // Ends the synthesized hold with a key-up for the last key sent. Because posting a key-up
  // empties the queue, path steps not yet processed when the stylus lifts are discarded.
  if (screenState == STATE_SKETCH) {
    keyReleased(synthKey);
  }
}

/* ************************************************************************** */

/**
 * Called when the canvas becomes visible again.
 */
public final void showNotify() { clearEvents(); heldKey = -1;
  // restartMusic replays the index that resetInput kept when the canvas was hidden.
  repeatCount = 0; restartMusic();

  // reset timeouts
  lastFrameTime = System.currentTimeMillis();
}

/**
 * stopMusic sets currentMusic to -1, so the index is saved and restored around it for showNotify
 * to replay.
 */
public static final void resetInput() { int music = currentMusic;
  stopMusic(); currentMusic = music; // showNotify plays it again
  // Input from before the canvas was hidden must not act once it returns.
  clearEvents(); heldKey = -1;
  repeatCount = 0;

  needsRedraw = true; // menu
  listDirty   = true; // list
}

/* ************************************************************************** */

/**
 * Called when the canvas is hidden.
 */
public final void hideNotify() { resetInput(); }

/* ************************************************************************** */

/**
 * Handles a soft key or fire action.
 */
public static final boolean handleKey(int key) {
  // A negative action is a soft key without an action, which is ignored.
  if (key < 0) { return false; }
  // While a dialog is open, any soft key answers it; askYesNo then checks for action 6 and timed
  // dialogs for any result.
  if (messageLines != null) { setResult(key); return true; }
  int state;
  // Only one branch matches, because the state is read once before the handlers may change it.
  if ((state = screenState) == STATE_MENU) { onMenuAction(key); }
  if (state == STATE_SKETCH ) { onSketchAction(key); }
  // Any soft key on the info or help text returns to the menu.
  if (state == STATE_MSG_HELP ||
    state == STATE_MSG_INFO ) { setState(STATE_MENU); }
  if (state == STATE_SAVE   ||
    state == STATE_LOAD     ) { onNameKey(key); }
  if (state == STATE_DIALOG ) { onDialogKey(key); }
  return true;
}

/* ************************************************************************** */

/**
 * Redirects the game flow.
 *
 * @param  newState The new state
 */
public static final void setState(int newState) {
  // Suppresses painting until the new screen is fully set up in the back buffer.
  switching = true;
  // The timer restarts so that the blink phases and timeouts count from the new screen.
  prevScreenState = screenState; screenState = newState; resetStateTimer();
  // Each entry method draws its static parts into the back buffer before the first paint of the
  // state.
  if (screenState == STATE_DIALOG   ) { showDialogScreen(-2); }
  if (screenState == STATE_MENU     ) { initMenuScreen(); }
  if (screenState == STATE_LOAD   ||
      screenState == STATE_SAVE     ) { loadRecordList(); }
  if (screenState == STATE_MSG_INFO ) { showMessage(getLabel(39)); }
  if (screenState == STATE_MSG_HELP ) {
    String buildTime;
    String str;
    // The help text shows the application's Build-Time property on its own line when the
    // descriptor provides one.
    if ((buildTime = Midlet.instance.getAppProperty("Build-Time")) != null && buildTime.length() > 0) {
      str = "\n" + buildTime;
    } else { str = ""; }
    showMessage(getLabel(40) + str + getLabel(41)); }
  if (screenState == STATE_ABOUT    ) { showAbout(); }
  // The menu music starts only when the menu is entered from another state, so moving between menu
  // groups does not restart it; leaving the menu stops all music.
  if (screenState == STATE_MENU ) {
    if (prevScreenState != STATE_MENU) { playMusic(menuMusic); }
  } else { stopMusic(); }
  // Keys pressed for the previous screen are dropped, and the soft keys are rebuilt after the
  // screen's own setup so they match the new state.
  clearEvents(); updateSoftKeys();
  switching = false;
  // The second repaint runs after listDirty is set, so the list screens draw their rows at once.
  requestRepaint(); listDirty = true; requestRepaint();
}

/* ************************************************************************** */

/**
 * Paints the current screen through the front buffer.
 * @param g The Graphics object for painting.
 */
public final void paint(Graphics g) {

  // Clears any translation on the platform's Graphics, so the buffers are copied at (0,0).
  g.translate(-g.getTranslateX(), -g.getTranslateY());

  // create buffers on first paint
  if (backBuffer == null) {
    // On the first call the buffers do not exist yet; they are created here on the UI thread,
    // sized to the canvas.
    g.setColor(0xFFFFFF);
    g.fillRect(0, 0, 1, 1);
    createBuffers();
  }

  // All state painting goes to the front buffer, which is then copied to the screen in one draw.
  drawGraphics = frontGraphics;

  // Before run() enters the first state, only the buffers are created.
  if (screenState == 0) { return; }

  painting = true;

  // Drawing is skipped during a tick, a redraw or a state switch (unless a dialog is open); the
  // front buffer then still holds the previous frame, which is copied unchanged.
  if (!updating && !busy && (!switching || messageLines != null)) {
    try { resetClip(drawGraphics);
    if (screenState == STATE_INTRO    ) { paintIntro();  }
    if (screenState == STATE_DIALOG   ) { paintDialog(); }
    if (screenState == STATE_MENU     ) { paintMenu();   }
    if (screenState == STATE_SKETCH   ) { paintSketch(); }
    if (screenState == STATE_MSG_HELP ||
      screenState == STATE_MSG_INFO   ) { paintMessage(); }
    if (screenState == STATE_SAVE   ||
      screenState == STATE_LOAD       ) { paintList(); }
    if (screenState == STATE_ABOUT    ) { paintAbout(); }
    // display dialogs above all
    paintMessageBox();
    } catch (Exception e) { }
  }

  // transfer front buffer to screen
  g.drawImage(frontBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);

  painting = false;

}

/* ************************************************************************** */

/**
 * Maps a key code to a drawing direction (0..7), 8 for undo, or the raw
 * key code while a name is edited.
 */
public static final byte mapKey(int key) {
  // Name editing only happens on the save screen while editedName is set; the raw key codes are
  // then kept for the multi-tap groups.
  boolean editing = screenState == STATE_SAVE && editedName != null;
  if (key >= Canvas.KEY_NUM0 && key <= Canvas.KEY_NUM9) {
    if (editing) { return (byte) key; }
    // Through digitCodes, '0' and '5' map to -1, which lets onKeyDown treat '5' as fire; the other
    // digits give the eight directions.
    return digitCodes[key - Canvas.KEY_NUM0];
  }
  // In the sketch this key is undo (8); elsewhere it falls through to the game action check.
  if (key == -7 && screenState == STATE_SKETCH) {
    if (editing) { return (byte) key; }
    return 8;
  }
  // This key code means 8 on every screen: undo in the sketch and delete in the record list.
  if (key == -8) { return 8; }
  // The pound key counts only while editing; otherwise it returns -1 without a game action check.
  if (key == Canvas.KEY_POUND) {
    if (editing) { return (byte) key; }
  } else {
    // Arrow game actions map onto the same direction codes as the digits 2, 4, 6 and 8.
    switch (canvasInstance.getGameAction(key)) {
      case Canvas.UP   : return 1;
      case Canvas.LEFT : return 3;
      case Canvas.RIGHT: return 4;
      case Canvas.DOWN : return 6;
      default: break;
    }
  }
  return -1;
}

/* ************************************************************************** */

/**
 * Handles a key press event.
 */
public static final void onKeyDown(int keyCode) {
  // heldKey stays set until release, and tick reads it to repeat the action.
  heldKey = mapKey(keyCode);
  // Only keys without a mapping can act as fire, so while editing, '5' stays a letter key (mapKey
  // returns its raw code).
  if (heldKey < 0 && (canvasInstance.getGameAction(keyCode) == Canvas.FIRE ||
        keyCode == Canvas.KEY_NUM5)) {
    // fire triggers the left soft key
    if (softKeyActions[0] >= 0) { handleKey(softKeyActions[0]); }
    return;
  }
  keyPressTime = System.currentTimeMillis();
  // The press itself performs one step at once; tick adds repeats only after 300 ms.
  repeatCount = 1;
  // A change restarts the state timer, which keeps the cursor visible right after a step and
  // delays the one-second letter commit.
  if (updateState()) {
    resetStateTimer();
  }
  requestRepaint();
}

/* ************************************************************************** */

/**
 * Updates the current screen.
 *
 * @return true when something changed.
 */
public static final boolean updateState() {
  // While a dialog is open the screen underneath is frozen; only the dialog's timeout is checked.
  if (messageLines != null) {
    return checkMessageTimeout();
  }
  // Computed before dispatch, so the paint and update code of the state see the time since its
  // last change.
  elapsedTime = System.currentTimeMillis() - stateStartTime;
  switch (screenState) {
    case STATE_DIALOG:
      return updateDialog();
    case STATE_MENU:
      return moveMenuCursor();
    case STATE_SKETCH:
      return updateSketch();
    case STATE_MSG_INFO:
    case STATE_MSG_HELP:
      return scrollMessage(true);
    case STATE_LOAD:
    case STATE_SAVE:
      return updateNameEditor();
    case STATE_ABOUT:
      return updateAbout();
    default:
      return false;
  }
}

/* ************************************************************************** */

/**
 * game tick and repainting; a held key repeats faster the longer it is held
 */
public static final void tick() {

  // Blocks requestRepaint and paint while state changes, so no frame mixes old and new state.
  updating = true;

  repeatCount = 0;
  if (heldKey >= 0) {
    // Text screens repeat from the first tick; other screens wait 300 ms, then do 1 step per tick,
    // 2 after 800 ms and 5 after 1500 ms. Example: a key held for 2 s in the sketch moves the pen
    // 5 px every 50 ms.
    repeatCount = (screenState == STATE_MSG_INFO ||
               screenState == STATE_MSG_HELP) ? 1 : 0;
    if (System.currentTimeMillis() - keyPressTime > 300L) { repeatCount = 1; }
    if (System.currentTimeMillis() - keyPressTime > 800L) { repeatCount = 2; }
    if (System.currentTimeMillis() - keyPressTime > 1500L) { repeatCount = 5; }
  }

  // The update runs even with no key held, which drives replays, splash animation, auto-scroll and
  // timeouts.
  if (updateState()) { resetStateTimer(); }

  updating = false;

  // A single repaint per tick, after the update is complete.
  requestRepaint();

}

/* ************************************************************************** */

/**
 * Handles a key release event.
 */
public static final void onKeyUp(int keyCode) {
  // A release stops the repeat and any per-tick action of the key.
  heldKey = -1; repeatCount = 0;
}

/* ************************************************************************** */

/**
 * Repaints the entire canvas at once.
 */
public static final void requestRepaint() {
  // Does nothing during a tick or a state switch unless a dialog is open; paint would skip its
  // drawing then anyway.
  if (updating || !(!switching || messageLines != null)) { return; }
  // serviceRepaints blocks until the pending paint has run, so the game thread does not change the
  // buffers while they are being painted.
  canvasInstance.repaint();
  canvasInstance.serviceRepaints();
}

/* ************************************************************************** */

public static final void sleepMs(long ms) {
  // Yields first so that the UI thread gets a chance to run even for short sleeps.
  Thread.yield();
  try {
    Thread.sleep(ms);
  } catch (Exception e) { }
}

/* ************************************************************************** */

public static final void loadLabels() { try {
  // Copies exactly 63 entries, the size of labelSource; any failure is printed and leaves labels
  // partly filled.
  labels = new String[63];
  for (int i = 0; i < 63; i++) { labels[i] = labelSource[i]; }
} catch (Exception e) { printLine(e.getMessage()); } }

/* ************************************************************************** */

public static final byte[] readResource(String name) {
  // Reads a resource byte by byte; a missing resource makes the read fail, and null is returned.
  byte[] bytes = null;
  InputStream stream = null;
  try {
    stream = Midlet.instance.getClass().getResourceAsStream(name);
    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    int ch;
    while ((ch = stream.read()) >= 0) { buffer.write(ch); }
    bytes = buffer.toByteArray();
  } catch (Exception e) { }
  // Closing is attempted even after a failure; the error from a null stream is swallowed.
  try { stream.close(); } catch (Exception e) { }
  return bytes;
}

/**
 * An out-of-range or negative index, or labels still null, yields "" instead of an exception; the
 * menu tables rely on this for their negative entries.
 */
public static final String getLabel(int key) {
  try {
    return labels[key];
  } catch (Exception e) { }
  return "";
}

/* ************************************************************************** */

/**
 * Draws the region (x2, y2, w, h) of an image at an anchored position.
 */
public static final void drawAnchored(Graphics g, Image src, int x1, int y1,
    int x2, int y2, int w, int h, int anchor) {
  // Moves (x1, y1) from the anchor point to the top-left corner of the w x h box, as Graphics
  // anchors do.
  if ((anchor & Graphics.HCENTER) != 0) x1 -= w/2 ; else
  if ((anchor & Graphics.RIGHT  ) != 0) x1 -= w ;
  if ((anchor & Graphics.VCENTER) != 0) y1 -= h/2 ; else
  if ((anchor & Graphics.BOTTOM ) != 0) y1 -= h ;
  // The clip is intersected with the caller's clip and the whole image is drawn shifted by (x2,
  // y2), so only that region shows; the clip is then reset to the full canvas, which is why
  // drawFrameBorder sets its clip again before each call.
  g.clipRect(x1, y1, w, h); g.drawImage(src, x1 - x2, y1 - y2, Graphics.TOP | Graphics.LEFT); resetClip(g);
}

/* ************************************************************************** */

public static final Image getImage(int index) {
  // Images load on first use; a failed load leaves null, which callers such as dialog step 1 test
  // for.
  if (imageCache == null) { imageCache = new Image[IMG_COUNT]; }
  if (imageCache[index] == null && imageFiles[index].length() != 0) {
    try {
      imageCache[index] = Image.createImage("/" + imageFiles[index]);
    } catch (Exception e) {
      System.out.println("Error while loading \"" + imageFiles[index] + "\"");
    }
  }
  return imageCache[index];
}

public static final void clearImageCache() {
  // Every image reloads on its next use.
  imageCache = null;
}

/* ************************************************************************** */

/**
 * Draws the screen frame, the title and the drawing area into the back buffer.
 */
public static final void drawFrame() {
  // Border first, then the title centered in the 28-px top band, then the tiled drawing area;
  // together they wipe the previous screen.
  drawFrameBorder(backGraphics, 0, 0, canvasWidth, canvasHeight);
  backGraphics.drawImage(getImage(IMG_TITLE), centerX, 13, Graphics.VCENTER | Graphics.HCENTER);
  drawSketchBackground();
}

public static final void drawSketchBackground() {
  // Filling only the content leaves the frame intact, so redrawStroke can clear the drawing
  // without redrawing the border.
  tileFill(backGraphics, 11, 28, contentWidth, contentHeight);
}

public static final void tileFill(Graphics g,
    int x, int y, int w, int h) {
  // Tiles are laid on a 32-px grid aligned to multiples of 32 (x & ~0x1f), so separate fills line
  // up. Example: x = 11 starts at 0, and the clip hides the part left of 11.
  Image tile = getImage(IMG_NOISE);
  g.setClip(x, y, w, h);
  int x2 = x + w, y2 = y + h;
  for (int x1 = x & ~0x1f; x1 < x2; x1 += 32) {
  for (int y1 = y & ~0x1f; y1 < y2; y1 += 32) {
    g.drawImage(tile, x1, y1, Graphics.TOP | Graphics.LEFT);
  }}
  resetClip(g);
}

/**
 * Draws a frame from the edges and corners of the frame image.
 */
public static final void drawFrameBorder(Graphics g,
    int x1, int y1, int w, int h) {
  // The frame image is cut into 11-px side columns, 28-px top and bottom bands and a middle of sx
  // by sy that is repeated along the edges.
  Image imgFrame = getImage(IMG_FRAME);
  System.out.println("IMG_FRAME=" + IMG_FRAME);
  int x2 = x1 + w, y2 = y1 + h;
  int sx = imgFrame.getWidth() - 22,
      sy = imgFrame.getHeight() - 56;
  // cx and cy are the source offsets of the right column and the bottom band inside the image.
  int cx = 11 + sx,
      cy = 28 + sy;
  // Top and bottom edges repeat every sx pixels, clipped to the span between the corners; 500 only
  // serves as a tall enough clip.
  for (int x = x1 + 11; x < x2 - 11; x += sx) {
    g.setClip(x1 + 11, 0, w - 22, 500);
    drawAnchored(g, imgFrame, x, y1, 11, 0, sx, 28, Graphics.TOP | Graphics.LEFT);
    g.setClip(x1 + 11, 0, w - 22, 500);
    drawAnchored(g, imgFrame, x, y2, 11, cy, sx, 28, Graphics.BOTTOM | Graphics.LEFT);
  }
  // Left and right edges repeat every sy pixels, clipped between the top and bottom bands.
  for (int y = y1 + 28; y < y2 - 28; y += sy) {
    g.setClip(0, y1 + 28, 500, h - 56);
    drawAnchored(g, imgFrame, x1, y, 0, 28, 11, sy, Graphics.TOP | Graphics.LEFT);
    g.setClip(0, y1 + 28, 500, h - 56);
    drawAnchored(g, imgFrame, x2, y, cx, 28, 11, sy, Graphics.TOP | Graphics.RIGHT);
  }
  // The corners are drawn last, with no clip limit, so they cover the ends of the edges.
  drawAnchored(g, imgFrame, x1, y1,  0,  0, 11, 28, Graphics.TOP | Graphics.LEFT);
  drawAnchored(g, imgFrame, x2, y1, cx,  0, 11, 28, Graphics.TOP | Graphics.RIGHT);
  drawAnchored(g, imgFrame, x1, y2,  0, cy, 11, 28, Graphics.BOTTOM | Graphics.LEFT);
  drawAnchored(g, imgFrame, x2, y2, cx, cy, 11, 28, Graphics.BOTTOM | Graphics.RIGHT);
}

/* ************************************************************************** */

public static final int lowestBitIndex(int mask) {
  // Returns the index of the lowest set bit, or -1 for 0. Example: 192 gives 6.
  for (int i = 0; i < 32; i++) {
    if ((mask & 1 << i) != 0) { return i; }
  }
  return -1;
}

/* ************************************************************************** */

final private static String WORD_DELIMITERS = "";

/**
 * Splits a text into lines; a width of 0 only splits at line breaks.
 * When sizes is given it receives the widest line and the total height.
 */
public static final String[] wrapText(String text, Font font, int width, short[] sizes) {
  // With a width of 0, lineWidth stays 0, so lines break only at '\n'. A null font measures with
  // the glyph font and uses a 21-px line height. Example: "if.png\ncy.png" yields two names.
  String[] lines = null;
  Vector items = new Vector();
  char[] buffer = text.toCharArray();
  int count = 0, i = 0, widest = 0;
  while (i < buffer.length) {
    int start = i;
    int lineWidth = 0;
    int breakAt = -1, delimiterAt = -1;
    // Scans forward until the line gets too wide, remembering the last space as a break point; a
    // newline ends the line at once and the end of text ends it there.
    while (lineWidth <= width) {
      if (width > 0) {
        lineWidth += font != null ? font.charWidth(buffer[i]) : VectorTextRenderer.charWidth(buffer[i]);
      }
      if (buffer[i] == ' ') { breakAt = i; }
      else if (WORD_DELIMITERS.indexOf(buffer[i]) >= 0) { delimiterAt = i; }
      else if (buffer[i] == '\n') { breakAt = i; break; }
      if (lineWidth > width) { break; }
      if (++i >= buffer.length) { breakAt = i; break; }
    }
    // Cuts at the last space, which is dropped; otherwise after the last delimiter
    // (WORD_DELIMITERS is empty, so this never applies); otherwise before the character that
    // overflowed.
    int len = ((breakAt >= 0) ? breakAt : (delimiterAt >= 0) ? delimiterAt + 1 : i) - start;
    String line = len != 0 ? String.valueOf(buffer, start, len) : "";
    items.addElement(line);
    if (width > 0) { widest = Math.max(widest, font != null ? font.stringWidth(line) : VectorTextRenderer.stringWidth(line)); }
    // Continues after the cut and skips the break character itself.
    i = start + len; ++count; if (breakAt >= 0) { ++i; }
    // With a real font, leading spaces of the next line are skipped.
    if (font != null) { for (; i < buffer.length && buffer[i] == ' '; ++i) { } }
  }
  if (count > 0) {
    lines = new String[count];
    for (int k = 0; k < count; k++) {
      lines[k] = (String) items.elementAt(k);
    }
  }
  if (sizes != null) {
    // Height is lines times the full font height; setMessage subtracts 8 per line afterwards to
    // match the drawn pitch.
    sizes[0] = (short) widest; sizes[1] = (short) (lines.length *
      (font != null ? font.getHeight() : 21));
  }
  return lines; }

/* ************************************************************************** */

public static final void resetClip(Graphics g) {
  // Most drawing helpers end with this, so later code can assume an unclipped canvas.
  g.setClip(0, 0, canvasWidth, canvasHeight);
}

/* ************************************************************************** */

public static final boolean loadSettings() {
  // Any failure to read three bytes from the store counts as invalid settings.
  boolean valid = true;
  RecordStore recordStore = null;
  savedOption = 0;

  try { recordStore = RecordStore.openRecordStore("settings", false);
    // Reads the record just below the next id, the newest one; saveSettings recreates the store
    // with a single record, so that is the one written last.
    byte[] bytes = recordStore.getRecord(recordStore.getNextRecordID() - 1);
    soundEnabled = bytes[0] != 0; musicEnabled = bytes[1] != 0;
    savedOption = bytes[2];
  } catch (Exception e) { valid = false; }
  closeStore(recordStore);
  // The values read become the baseline that saveSettings(false) compares against.
  savedSoundEnabled = soundEnabled; savedMusicEnabled = musicEnabled;
  // Invalid or missing settings wipe all data and reinstall the sample sketches.
  if (!valid) { resetAllData(); }
  if (!valid) { return false; }
  return true;
}

/* ************************************************************************** */

public static final void deleteStore(String recordStoreName) {
  // A store that does not exist is ignored.
  try { RecordStore.deleteRecordStore(recordStoreName); } catch (Exception e) {
  }
}

/* ************************************************************************** */

/**
 * Saves game settings if they changed or when forced.
 *
 * @param  retain save even when nothing changed
 */
public static final void saveSettings(boolean retain) {

  // Without the retain flag, nothing is written unless a sound flag changed since the last write.
  if (!retain && savedSoundEnabled == soundEnabled && savedMusicEnabled == musicEnabled) { return; }

  // The store is deleted first so that it always holds exactly one record, the one loadSettings
  // reads back.
  deleteStore("settings");

  RecordStore recordStore = null;
  try { byte[] bytes = new byte[3];
    bytes[0] = (byte) (soundEnabled ? 1 : 0);
    bytes[1] = (byte) (musicEnabled ? 1 : 0);
    bytes[2] = savedOption;
    recordStore = RecordStore.openRecordStore("settings", true);
    recordStore.addRecord(bytes, 0, bytes.length);
    // The baseline moves only after a successful write, so a failed save is tried again next time.
    savedSoundEnabled = soundEnabled; savedMusicEnabled = musicEnabled;
  } catch (Exception e) { }

  closeStore(recordStore);
}

/* ************************************************************************** */

/**
 * Resets the state timer.
 */
public static final void resetStateTimer() {
  // Called on state changes and after any update that changed something.
  stateStartTime = System.currentTimeMillis();
}

/* ************************************************************************** */

/**
 * Closes a given record store.
 */
public static final void closeStore(RecordStore recordStore) {
  // Also takes null; the resulting exception is swallowed, so callers can pass a store whose
  // opening failed.
  try { recordStore.closeRecordStore(); } catch (Exception e) { }
}

/* ************************************************************************** */

/**
 * Draws the glyph label of the current screen in the upper left corner.
 */
public static final void buildScreenLabel() {
  // The label is glyph 12+icon, followed by glyph 2+icon only when the content is taller than 100
  // px and that glyph's width fits the remaining space. The icon depends on the state, and in the
  // menu on the group of the selected row.
  int icon = 0;
  if (screenState == STATE_MENU) {
    byte type;
    if ((type = menuItemType(selectedIndex)) == 98) { icon = 0; }
    if (type == 25 || type == 26) { icon = 3; }
    if (type == 99) { icon = 5; }
  } else if (screenState == STATE_MSG_INFO) {
    icon = 4;
  } else if (screenState == STATE_MSG_HELP) {
    icon = 6;
  } else if (screenState == STATE_SAVE) {
    icon = 2;
  } else if (screenState == STATE_LOAD) {
    icon = 1;
  }
  String text = new StringBuffer().append((char) (12 + icon)).toString();
  if (contentHeight > 100) {
    int space = contentWidth - 8 - VectorTextRenderer.charWidth((char) (12 + icon)) - 2;
    if (VectorTextRenderer.glyphBounds(2 + icon)[0] < space) {
      text = text + (char) (2 + icon);
    }
  }
  // The label is drawn once in gray, then a renderer for the same text is created one pixel up and
  // left; the update methods animate it each tick.
  backGraphics.setColor(0x909090);
  VectorTextRenderer.drawString(backGraphics, text, 19, 35, Graphics.TOP | Graphics.LEFT, false);
  screenLabel = new VectorTextRenderer(text, 18, 34, 0);
}

/* ************************************************************************** */

public static final void initMenuScreen() {

  drawFrame();

  // Lays out the list as if it were very tall, so labels are measured against the narrowest width
  // the list can get.
  layoutList(9999);
  menuItems = menuIndexes;
  // If any label from item 18 on is too wide for that width, all menu rows switch to the shorter
  // labels.
  for (int i = 18; i < menuIndexes.length; i++) {
    if (VectorTextRenderer.stringWidth(getLabel(menuIndexes[i])) > listWidth - 8) { menuItems = altMenuIndexes; break; }
  }

  buildScreenLabel();
  // The menu box renderer is animated over the list by moveMenuCursor.
  menuBox = new VectorTextRenderer(true);

  needsRedraw = true;

}

/* ************************************************************************** */

public static final boolean isHiddenItem(int itemIndex) {
  // Save (item 22) needs unsaved changes; Save, New (21) and Replay (29) also need at least one
  // step; items 28 and 31 are never shown. Example: a fresh, empty sketch shows none of 21, 22 or
  // 29.
  if (!sketchDirty && itemIndex == 22) { return true; }
  if (!hasStroke() &&
      (itemIndex == 22 ||
       itemIndex == 21 ||
       itemIndex == 29)) { return true; }
  if (itemIndex == 28) { return true; }
  if (itemIndex == 31) { return true; }
  return false;
}

/* ************************************************************************** */

/**
 * Determines geometry and layout of a menu list.
 *
 * @param  totalHeight
 */
public static final void layoutList(int totalHeight) {

  // Small screens (content under 100 px) whose list would not fit use the full content height and
  // leave 30 px free at the side; otherwise the list sits 32 px below the top of the content,
  // under the screen label.
  if (totalHeight > contentHeight - 32 && contentHeight < 100) {
    // small screens: leave room for the scroll bar
    listWidth  = contentWidth - 30;
    listHeight = contentHeight;
  } else {
    listWidth  = contentWidth;
    listHeight = contentHeight - 32;
  }
  // The list is aligned to the right and bottom edges of the content.
  listX = 11 + contentWidth - listWidth;
  listY = 28 + contentHeight - listHeight;
}

/* ************************************************************************** */

/**
 * Renders the menu state.
 */
public final void paintMenu() {

  // The list is rebuilt only when needsRedraw is set; otherwise the back buffer is reused as is.
  if (needsRedraw) { needsRedraw = false;
  byte type = menuItemType(selectedIndex);
  int minVisibleItem = -1, maxLogicalItem = -1, maxVisibleItems = 0, itemOffsetY = 0;
  // The first pass finds the visible rows of the current group: the first and last row, their
  // count, and the pixel offset of the selected row at 21 px per row.
  for (int row = 0; row < menuData.length; row++) {
    if (!isHiddenItem(menuData[row][0]) && menuData[row][1] == type) {
      if (minVisibleItem < 0) { minVisibleItem = row; }
      if (row == selectedIndex) { itemOffsetY = maxVisibleItems * 21; }
      maxLogicalItem = row;
      maxVisibleItems++; } }
  int realLength;
  layoutList(realLength = maxVisibleItems * 21);
  // Clamps the scroll so the selected row is fully visible. Example: listHeight 120 with the
  // seventh visible row selected gives an offset of 126, so a scroll of 0 becomes 126 - 99 = 27.
  scrollOffset = Math.min(scrollOffset, itemOffsetY);
  scrollOffset = Math.max(scrollOffset, itemOffsetY - (listHeight - 21));
  int textX = listX + listWidth - 7;
  int itemY = listY - scrollOffset;
  // A list shorter than the area is aligned to its bottom.
  if (realLength < listHeight) { itemY = listY + listHeight - realLength; }
  tileFill(backGraphics, listX, listY, listWidth, listHeight);
  backGraphics.setClip(listX, listY, listWidth, listHeight);
  for (int row = minVisibleItem; row <= maxLogicalItem; row++) {
    byte item;
    if (!isHiddenItem(item = menuData[row][0])) {
      // Rows below the content end the loop, and rows above y 7 are skipped.
      if (itemY > 28 + contentHeight) { break; }
      if (itemY > 7) {
        String line = getLabel(menuItems[item]);
        // The Sound row shows its current state as "on" or "off".
        if (item == 27) { line = line + " " + getLabel(soundEnabled ? 37 : 38); }
        if (item == 28) { line = line + " " + getLabel(musicEnabled ? 37 : 38); }
        backGraphics.setColor(0x909090);
        // Labels are right-aligned at textX in gray; the selected row is drawn again in black on
        // top.
        backGraphics.drawString(line, textX, itemY, Graphics.TOP | Graphics.RIGHT);
        if (row == selectedIndex) { backGraphics.setColor(0); backGraphics.drawString(line, textX, itemY, Graphics.TOP | Graphics.RIGHT); } }
      itemY += 21; } }
  resetClip(backGraphics);
  drawScrollBar(backGraphics, listX + listWidth, listY, listHeight, scrollOffset, maxVisibleItems * 21); }

  // The animated wheels are drawn on the front buffer, above the copied back buffer, every frame.
  drawGraphics.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);

  paintWheels();
}

/* ************************************************************************** */

public static final byte menuItemType(int menuItemIndex) {
  // Out-of-range rows, including -1 and menuData.length, return -1, which moveMenuCursor uses to
  // stop at the ends.
  if (menuItemIndex >= 0 && menuItemIndex < menuData.length) { return menuData[menuItemIndex][1]; }
  return -1;
}

/* ************************************************************************** */

/**
 * Selects the item that opens the group of the current item.
 *
 * @param  execute
 * @return true    if such an item exists.
 */
public static final boolean selectFirstOfType(boolean execute) {
  // Finds the row whose item id equals the current row's group, that is, the row that opened this
  // group. Example: on {27,26} it finds {26,99} and goes back to it. With execute false it only
  // tests whether such a row exists.
  for (byte i = 0; i < menuData.length; i++) { if (menuData[i][0] == menuData[selectedIndex][1]) {
    if (execute) { selectedIndex = i; setState(STATE_MENU); }
    return true;
  }} return false;
}

/**
 * Selects the first item from a given group if one exists.
 *
 * @param  menuItemType
 * @param  execute
 * @return true    if one item could be selected.
 */
public static final boolean selectByType(int menuItemType, boolean execute) {
  // Selects the first row of the group and rebuilds the menu. Example: 98 selects row 0.
  for (byte i = 0; i < menuData.length; i++) { if (menuData[i][1] == menuItemType) {
    if (execute) { selectedIndex = i; setState(STATE_MENU); }
    return true;
  }} return false;
}

/* ************************************************************************** */

/**
 * Moves the menu cursor within the current menu group; left and right jump
 * to the first and last item.
 *
 * @return true if the cursor has been moved.
 */
public static final boolean moveMenuCursor() {
  // Every menu update also advances the screen label and the menu box animations by 4 steps.
  screenLabel.draw(backGraphics, 4);
  backGraphics.setClip(listX, listY, listWidth, listHeight);
  menuBox.draw(backGraphics, 4);
  resetClip(backGraphics);
  boolean moved = false;
  // Left and right become up and down with 20 repeats, which reaches the first or last visible row
  // because the walk stops at the group's edge.
  if (heldKey == 3) { heldKey = 1; repeatCount = 20; }
  else if (heldKey == 4) { heldKey = 6; repeatCount = 20; }
  // Each repeat moves one visible row, passing over hidden rows, and stops at the edge of the
  // group.
  for (int i = 0; i < repeatCount; i++) { int row = selectedIndex;
    while (row < menuData.length) {
      if (heldKey == 1) { row--; } else {
        if (heldKey != 6) { break; }
        row++;
      }
      if (menuItemType(row) != menuItemType(selectedIndex)) { break; }
      if (!isHiddenItem(menuData[row][0])) {
        selectedIndex = row; needsRedraw = true; moved = true;
        break;
      }
    } }
  return moved;
}

/* ************************************************************************** */

/**
 * Handles a menu-driven user action.
 */
public static final void onMenuAction(int key) {
  // Select (action 3): an item that opens a group shows that group; any other item's id is run as
  // an action through a recursive call.
  if (key == 3 && !selectByType(menuData[selectedIndex][0], true)) {
    onMenuAction(menuData[selectedIndex][0]); }
  // Back (action 2): in the top group it asks to quit; elsewhere it returns to the row that opened
  // the group, or, when there is none, continues the sketch (item 19).
  if (key == 2) {
    if (menuItemType(selectedIndex) == 98) { onMenuAction(4); }
    else if (!selectFirstOfType(true)) { onMenuAction(19); } }
  // Item 19 continues the current sketch: it is redrawn without a replay.
  if (key == 19) { redrawStroke(); setState(STATE_SKETCH); }
  // askYesNo runs a nested event loop inside this call; a yes shows the about screen, whose end
  // stops the game thread.
  if ((key == 4 || key == 17) && askYesNo(getLabel(42))) { setState(STATE_ABOUT); }
  // Item 16 returns to the top group, asking first when unsaved strokes would be left behind.
  if (key == 16) {
    if (sketchDirty && hasStroke()) {
      if (askYesNo(getLabel(45))) { selectByType(98, true); }
    } else { selectByType(98, true); } }
  if (key == 18) { startNewSketch(-1); setState(STATE_SKETCH); }
  if (key == 20) { setState(STATE_MSG_INFO); }
  if (key == 23) { setState(STATE_MSG_HELP); }
  // Load with no stored sketch shows a notice; a confirmation is asked only when leaving unsaved
  // strokes from group 99.
  if (key == 24) {
    if (recordCount() == 0) { showError(getLabel(52)); }
    else if (menuItemType(selectedIndex) == 99) {
      if (sketchDirty && hasStroke()) {
        if (askYesNo(getLabel(46))) { setState(STATE_LOAD); }
      } else { setState(STATE_LOAD); } }
    else { setState(STATE_LOAD); } }
  if (key == 22) { setState(STATE_SAVE); }
  // Item 29 replays the current sketch from the start.
  if (key == 29) { renderSketch(); setState(STATE_SKETCH); }
  // Item 21 starts a new sketch, asking first when there are unsaved changes.
  if (key == 21) {
    if (sketchDirty) {
      if (askYesNo(getLabel(43))) { startNewSketch(-1); setState(STATE_SKETCH); }
    } else { startNewSketch(-1); setState(STATE_SKETCH); } }
  // Reset shows the wait text as an open dialog while the stores are rebuilt, then the done notice
  // replaces it.
  if (key == 30 && askYesNo(getLabel(54))) {
    setMessage(getLabel(57), 0);
    resetAllData();
    showError(getLabel(55)); }
  // The sound toggle starts or stops the menu music at once and stores the new flag, because
  // saveSettings(false) sees the change.
  if (key == 27) { soundEnabled = !soundEnabled;
    needsRedraw = true; if (soundEnabled) { playMusic(menuMusic); } else { stopMusic(); } saveSettings(false); }
}

/* ************************************************************************** */

public static final void startNewSketch(int nRecordID) {
  // Marks keys and pointer as released, so extendStroke does not limit steps to an old pointer
  // position.
  keyAction = pointerAction = 2;
  recordId = -1;
  // A sketch always starts at the center of the content, and replays and redraws start from the
  // same point.
  lastPenX = penX = 11 + midX;
  lastPenY = penY = 28 + midY;
  // A fresh 1000-byte buffer; loadSketch copies into it, so it must exist first.
  strokeData = new byte[1000];
  strokeLength = 0;
  pendingDirection = -1;
  pendingSteps = 0;
  sketchDirty = false;
  sketchView = null;
  // A negative id loads nothing and leaves the sketch empty.
  loadSketch(nRecordID);
  // A loaded sketch starts as a replay; for a new one, redrawStroke ends that replay at once.
  renderSketch(); if (nRecordID < 0) { redrawStroke(); }
}

/* ************************************************************************** */

/**
 * Redraws the screen and starts replaying the sketch.
 */
public static final void renderSketch() {
  // The frame redraw clears the drawing, so the replay starts on an empty area.
  drawFrame();
  // Flushing moves the pending run into strokeData, so the replay covers every step.
  flushStroke();
  sketchView = new VectorTextRenderer(false);
  sketchView.setVectorData(strokeData, strokeLength, 11 + midX, 28 + midY, 0);
  // With sketchView set, the soft keys switch to Skip.
  updateSoftKeys();
}

/* ************************************************************************** */

/**
 * Loads the strokes of a sketch; a record starts with the length of the name
 * followed by the name.
 *
 * @param  recordID record to load, negative for none
 */
public static final boolean loadSketch(int recordID) { boolean success = false;
  // A record is [name length][name bytes][stroke bytes]. Example: a two-letter name gives bytes[0]
  // = 2, and the strokes start at index 3.
  if (recordID >= 0) {
    RecordStore recordStore = null;
    try {
      recordStore = RecordStore.openRecordStore("sketches", false);
      byte[] bytes = recordStore.getRecord(recordID);
      int startRawData = bytes[0] + 1;
      // At most 1000 stroke bytes are taken, the size of strokeData.
      strokeLength = Math.min(bytes.length - startRawData, 1000);
      System.arraycopy(bytes, startRawData, strokeData, 0, strokeLength);
      sketchDirty = false;
      recordId    = recordID;
      success = true;
    } catch (Exception e) { }
    closeStore(recordStore); messageLines = null;
  }
  return success;
}

/* ************************************************************************** */

/**
 * Saves the sketch as a RecordStore record.
 *
 * @param  name     The name of the new or updated sketch.
 * @param  recordID The record to overwrite, negative for a new one.
 */
public static final boolean saveSketch(String name, int recordID) {
  boolean saved = false;
  // The pending run is flushed first so that it is saved as well.
  flushStroke(); RecordStore recordStore = null;
  try {
    recordStore = RecordStore.openRecordStore("sketches", true);
    byte[] nameBytes = name.getBytes();
    byte[] record    = new byte[1 + nameBytes.length + strokeLength];
    // The name length fits one byte; names from the editor have at most 15 characters.
    record[0] = (byte) nameBytes.length;
    System.arraycopy(nameBytes, 0, record, 1, nameBytes.length);
    System.arraycopy(strokeData, 0, record, 1 + nameBytes.length, strokeLength);
    // A known id overwrites its record; otherwise a new record is added and its id kept, so later
    // saves overwrite it.
    if (recordID >= 0) {
      recordStore.setRecord(recordID, record, 0, record.length);
    } else {
      recordID = recordStore.addRecord(record, 0, record.length);
    } sketchDirty = false;
    recordId    = recordID;
    saved = true;
  } catch (Exception aException) {
    System.out.println(aException.getMessage());
  } closeStore(recordStore); messageLines = null;
  return saved;
}

/* ************************************************************************** */

/**
 * Paints the sketch mode GUI.
 */
public static final void paintSketch() {

  // The strokes live in the back buffer; only the cursor and wheels are drawn on top.
  drawGraphics.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);

  // blinking cursor, steady while replaying
  if (sketchView != null || elapsedTime % 1000L < 500L) {
    drawGraphics.drawImage(getImage(IMG_CURSOR), penX, penY, Graphics.VCENTER | Graphics.HCENTER);
  }

  paintWheels();

}

/**
 * Stores the pending run as one byte: direction in bits 5..7, steps - 1 below.
 */
public static final void flushStroke() {
  // The run is stored only while strokeData has room; in every case the pending run is cleared
  // afterwards.
  if (strokeLength < strokeData.length && pendingDirection >= 0) {
    // Example: direction 4 with 10 steps becomes 4<<5 | 9 = 137.
    byte value = (byte) (pendingDirection << 5 | pendingSteps - 1);
    strokeData[strokeLength++] = value;
  } pendingSteps = 0;
  pendingDirection = -1;
}

/* ************************************************************************** */

/**
 * Moves the pen one step in the held direction if it stays inside the drawing
 * area and has not yet reached the pointer.
 *
 * @return false when the step is not possible.
 */
public static final boolean extendStroke() {
  // a step that starts a new run needs room for it beside the pending one
  if ((heldKey != pendingDirection || pendingSteps == 32)
      && strokeLength + (pendingDirection < 0 ? 0 : 1) >= strokeData.length) { showError(getLabel(56));
    return false; }
  // The step goes to the neighbouring pixel in the held direction; heldKey is 0..7 here, as
  // updateSketch checks.
  int x = penX + stepX[heldKey],
      y = penY + stepY[heldKey];
  // The target must lie inside the content. While the stylus is down, the pointer must also be
  // inside the content, and the pen must not yet be within 2 px of it on both axes, so a path ends
  // close to the pointer. Keys alone skip the pointer checks.
  if (x >= 11 && x < 11 + contentWidth && y >= 28 && y < 28 + contentHeight
      && (pointerX >= 11 && pointerX < 11 + contentWidth && pointerY >= 28
        && pointerY < 28 + contentHeight || pointerAction != 1)
      && (pointerAction != 1 || penX < pointerX - 2 || penX > pointerX + 2
        || penY < pointerY - 2 || penY > pointerY + 2)) {
    turnWheels(stepX[heldKey], stepY[heldKey]);
    // A new run starts when the direction changes or the run already has 32 steps, the most that 5
    // bits can count.
    if (heldKey != pendingDirection || pendingSteps == 32) { flushStroke(); }
    pendingDirection = heldKey;
    pendingSteps++;
    penX = x;
    penY = y;
    // Any step marks the sketch as changed, which shows Save in the menu.
    sketchDirty = true;
    return true;
  }
  return false; }

/* ************************************************************************** */

/**
 * Determines if the current sketch contains strokes.
 */
public static final boolean hasStroke() {
  // A pending run counts as a stroke even before it is flushed.
  if (strokeLength == 0 && pendingSteps == 0) { return false; }
  return true;
}

/* ************************************************************************** */

/**
 * Redraws the entire sketch.
 */
public static final void redrawStroke() {
  // busy stops paint from copying a half-redrawn back buffer.
  busy = true;
  drawSketchBackground();
  penX = 11 + midX; penY = 28 + midY;
  backGraphics.setColor(0);
  backGraphics.drawLine(penX, penY, penX, penY);
  // Redraws each run as one line from the center; the extra pass at i == strokeLength draws the
  // pending run, if there is one.
  for (int i = 0; i <= strokeLength; i++) {
    int direction = i < strokeLength ? strokeData[i] >> 5 & 7 : pendingDirection;
    int steps = i < strokeLength ? (strokeData[i] & 0x1f) + 1 : pendingSteps;
    if (direction < 0) { break; }
    int prevX = penX;
    int prevY = penY;
    penX += stepX[direction] * steps;
    penY += stepY[direction] * steps;
    backGraphics.drawLine(prevX, prevY, penX, penY); }
  // A later stylus path starts from where the sketch ends.
  lastPenX = penX;
  lastPenY = penY;
  // Clearing sketchView ends any replay, which is how Skip works.
  sketchView = null;
  busy = false;
  updateSoftKeys();
}

/* ************************************************************************** */

/**
 * Draws or undoes steps, or advances the replay; left and right change the
 * replay speed.
 *
 * @return boolean When some changes have occurred.
 */
public static final boolean updateSketch() { boolean changed = false;
  // In drawing mode each repeat either adds a step or undoes a run.
  if (sketchView == null) { boolean dirty = false;
    for (int i = 0; i < repeatCount; i++) {
      if (heldKey >= 0 && heldKey <= 7) {
        // Each successful step plots a single pixel next to the previous one, so the line grows
        // pixel by pixel.
        if (extendStroke()) {
          backGraphics.setColor(0);
          backGraphics.drawLine(penX, penY, penX, penY);
          changed = true; updateSoftKeys();
      } }

      else if (heldKey == 8) {
        // undo the pending run first, then stored runs
        pendingDirection = -1;
        // Undo drops the whole pending run first, then one stored run per repeat; holding the key
        // removes several runs.
        if (pendingSteps > 0) { pendingSteps = 0; sketchDirty = true;
          changed = true; dirty = true;
        } else if (strokeLength > 0) { strokeLength--; sketchDirty = true;
          changed = true; dirty = true;
      } }
    }
    // The area is redrawn once after all undo steps of this update, not once per step.
    if (dirty) {
      redrawStroke();
    }

    // Once both stylus and keys are released, the next stylus path starts from the current pen
    // position.
    if (pointerAction == 2 && keyAction == 2) { lastPenX = penX; lastPenY = penY; }
    return changed;
  }
  // In replay mode the renderer draws replaySpeed steps into the back buffer, and the cursor
  // follows its position; once draw reports false, the replay is over and drawing resumes from its
  // end.
  boolean alive = sketchView.draw(backGraphics, replaySpeed);
  penX = sketchView.curX; penY = sketchView.curY;
  if (!alive) { sketchView = null; updateSoftKeys(); lastPenX = penX; lastPenY = penY; }
  // Left and right adjust the replay speed by one per update while held, within 1..10.
  if (heldKey == 3 && replaySpeed > 1) {
    replaySpeed--;
  }
  if (heldKey == 4 && replaySpeed < 10) {
    replaySpeed++;
  }
  return changed; }

/* ************************************************************************** */

/**
 * Handles a soft key while in sketch mode.
 */
public static final void onSketchAction(int key) {
  // Action 5 (Menu) opens group 99; action 10 (Skip) ends the replay with the full drawing; action
  // 13 (Replay) starts a replay.
  if (key == 5) { selectByType(99, true); }
  if (key == 10) {
    resetStateTimer(); redrawStroke(); }
  if (key == 13) { renderSketch(); }
}

/* ************************************************************************** */

/**
 * Displays a scrollable text.
 */
public static final void showMessage(String text) {

  // Always the long layout: the text band starts at y 60, below the screen label, and is 32 px
  // shorter than the content.
  longText = true;

  textTop    = longText ? 60 : 28;
  textHeight = longText ? contentHeight - 32 : contentHeight;

  textLines = null;
  // The wait dialog stays open while the text is wrapped and is closed right after.
  setMessage(getLabel(57), 0);
  textLines = wrapText(text, FNT_NORMAL, contentWidth - 4, null);
  // Lines are spaced at the font height minus 8, as in paintMessage and scrollMessage.
  int h = FNT_NORMAL.getHeight() - 8;
  textTotalHeight = textLines.length * h;

  messageLines = null;
  // Short text is centered by a negative offset. Example: a 200-px band with 120 px of text gives
  // -40, which pushes the text down 40 px.
  if (textTotalHeight <= textHeight) {
    // vertically center non-overflowing text
    scrollPos = minScrollPos = (-textHeight + textTotalHeight) / 2;
  } else { scrollPos = minScrollPos = screenState == STATE_MSG_HELP
      ? -textHeight / 2 : 0; }

  // The frame is redrawn after wrapping, so the back buffer holds the frame and label that
  // paintMessage copies under the text.
  drawFrame();
  if (longText) { buildScreenLabel(); }

}

/* ************************************************************************** */

/**
 * Paints the scrollable text.
 */
public static final void paintMessage() {
  // Nothing is drawn while showMessage has not finished wrapping.
  if (textLines == null) { return; }

  // Lines are centered on the content, and y moves up as scrollPos grows.
  int x = 11 + midX - 1,
      y = textTop - scrollPos - 4;

  Graphics g;
  (g = drawGraphics).drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
  if (g != null) { g.setColor(0x9F0704);
    g.setFont(FNT_NORMAL);
    g.setClip(11, textTop, contentWidth, textHeight);
    int h = FNT_NORMAL.getHeight() - 8;
    // Only lines that reach into the visible band are drawn, and the loop stops below it.
    for (int i = 0; i < textLines.length && y < textTop + textHeight; y += h, i++) {
      if (y > textTop - h) {
        g.drawString(textLines[i], x, y, Graphics.TOP | Graphics.HCENTER);
      }
    }
    resetClip(g);
    drawScrollBar(g, 11 + contentWidth, textTop,
      textHeight, scrollPos, textTotalHeight);
  } paintWheels();
}

/* ************************************************************************** */

/**
 * Scrolls the text; the help text scrolls by itself.
 */
public static final boolean scrollMessage(boolean withPulse) {

  // While in text mode, each update advances the screen label animation by 2 steps.
  if (longText && withPulse) { screenLabel.draw(backGraphics, 2); }

  // Text that fits never scrolls.
  if (textTotalHeight > textHeight) {
    int prevPos = scrollPos;
    // Up and down scroll 2 px per repeat; left and right jump to the start and the end, and the
    // clamp below fixes the end value.
    if (heldKey == 1) { scrollPos -= 2 * repeatCount; }
    if (heldKey == 6) { scrollPos += 2 * repeatCount; }
    if (heldKey == 3) { scrollPos = minScrollPos; }
    if (heldKey == 4) { scrollPos = 1000000; }
    // With no key held, the help text scrolls by one pixel per update.
    if (heldKey < 0 && screenState == STATE_MSG_HELP) { ++scrollPos; } // auto-scroll
    int h = FNT_NORMAL.getHeight() - 8;
    // The offset stays between minScrollPos and the point where the last line reaches the bottom
    // of the band.
    scrollPos = Math.max(minScrollPos, Math.min(scrollPos, textLines.length * h - textHeight));
    int scrolled;
    // A forward scroll under 2 px counts as 2, so the one-pixel auto-scroll still turns the wheel
    // by one.
    if ((scrolled = scrollPos - prevPos) > 0 && scrolled < 2) { scrolled = 2; }
    turnWheels(0, scrolled / 2);

    if (scrollPos != prevPos) { return true; }
    return false;

  } return false;

}

/* ************************************************************************** */

/**
 * Displays an error message.
 */
public static final void showError(String text) {
  // Mask 1 gives a single OK soft key; the dialog also closes after three seconds, and the nested
  // loop blocks until it does.
  showDialogAndWait(text, 1, infoMusic);
}

/* ************************************************************************** */

/**
 * Displays a question dialog and waits for an answer.
 *
 * @returns boolean yes or no
 */
public static final boolean askYesNo(String question) {
  // Mask 192 puts action 6 (label "Yes") on the left and action 7 ("No") on the right; only action
  // 6 counts as yes.
  if (showDialogAndWait(question, 192, questionMusic) == 6) { return true; }
  return false;
}

/* ************************************************************************** */

/**
 * Displays a dialog and waits for a response.
 *
 * @param  text
 * @param  dialogType soft key mask of the dialog
 * @param  music      music to play, negative for none
 *
 * @returns int response
 */
public static final int showDialogAndWait(String text, int dialogType, int music) {
  // A music index below 0 leaves the current music alone.
  if (music >= 0) { playMusic(music); }
  // Returns only when setResult ends the nested loop, while paint and tick go on running inside
  // it.
  setMessage(text, dialogType); return eventLoop();
}

/* ************************************************************************** */

/**
 * Activates a dialog box; type 1 closes itself after three seconds.
 *
 * @param  text The text to display
 * @param  type The soft key mask of the dialog box
 */
public static final void setMessage(String text, int type) {
  messageType = type;
  // The box width is 60% of the canvas but at least 90 px. Example: a 176-px canvas gives 105.
  int size = Math.max(canvasWidth * 60 / 100, 90);
  messageLines = wrapText(text, FNT_DIALOG, size, messageSize);
  // The height is reduced by 8 per line to match the line spacing used in paintMessageBox.
  messageSize[1] += messageLines.length * -8;
  messageExpiry = -1L;
  // Only type 1 gets an expiry; every other type waits for a soft key.
  messageExpiry = type == 1 ? System.currentTimeMillis() + 3000L : -1L;
  updateSoftKeys();
  requestRepaint();
}

/* ************************************************************************** */

/**
 * Paints the dialog box.
 */
public final void paintMessageBox() {

  if (messageLines == null) { return; }

  // The box adds 10 px to the text size and is centered on the canvas, over whatever the screen
  // painted.
  int W = messageSize[0] + 10,
      H = messageSize[1] + 10;
  int X = (canvasWidth  - W) / 2,
      Y = (canvasHeight - H) / 2;

  drawGraphics.setColor(0x920503);
  drawGraphics.drawRect(X, Y, W, H);
  drawGraphics.setColor(0xD5322D);
  drawGraphics.drawRect(X, Y, W-1, H-1);
  drawGraphics.setColor(0xA80E0C);
  drawGraphics.fillRect(X+1, Y+1, W-1, H-1);

  // The first line starts 1 px below the top edge of the box, and lines are centered on the canvas
  // center.
  int Y_top = Y + 5 - 4 + 0;
  drawGraphics.setFont(FNT_DIALOG);
  drawGraphics.setColor(0xFFFFFF);
  int h = FNT_DIALOG.getHeight() - 8;
  for (int i = 0; i < messageLines.length; i++) {
    drawGraphics.drawString(messageLines[i], centerX, Y_top, Graphics.TOP | Graphics.HCENTER);
    Y_top += h;
  }
}

/* ************************************************************************** */

/**
 * Closes the dialog and ends the running event loop.
 *
 * @param  theResult The result to return to the caller
 */
public static final void setResult(int theResult) {
  // A non-negative result ends the innermost eventLoop; the dialog and any queued keys are
  // dropped.
  result = theResult;
  messageLines = null;
  requestRepaint();
  updateSoftKeys();
  clearEvents();
}

/**
 * Called by the game loop to handle the expiration of a timed dialog.
 */
public static final boolean checkMessageTimeout() {
  // Untimed dialogs report no change, so the state timer keeps running under them.
  if (messageExpiry == -1L) { return false; }
  // After expiry the dialog is answered with 0; until then it reports a change on every check.
  if (System.currentTimeMillis() > messageExpiry) {
    setResult(0);
  } return true;
}

/* ************************************************************************** */

/**
 * Chooses the soft keys of the current state.
 */
public static final void updateSoftKeys() { int mask;
  // An open dialog uses its own mask; the sketch screen depends on replay and content; the menu
  // shows Exit in the top group and Back elsewhere; the save screen depends on editing; all other
  // states use screenCommandMasks.
  if (messageLines != null) {
    mask = messageType;
  } else if (screenState == STATE_SKETCH) {
    // 1024 gives Skip on the left; 8224 gives Menu on the left and Replay on the right; 32 gives
    // only Menu.
    if (sketchView != null) { mask = 1024; } else
    if (hasStroke()) { mask = 8224; } else { mask = 32; }
  } else if (screenState == STATE_MENU) {
    // 24 gives Select and Exit; 12 gives Select and Back.
    if (menuItemType(selectedIndex) == 98) { mask = 24; } else { mask = 12; }
  } else if (screenState == STATE_SAVE) {
    // 4100 gives Edit and Back while browsing; 2 gives only Cancel for an empty name; 258 gives
    // Save and Cancel.
    if (editedName == null) { mask = 4100;
    } else if (editedName.length() <= 0 && letterKey < 0) {
      mask = 2; } else { mask = 258; }
  } else {
    mask = screenCommandMasks[screenState];
  }
  setCommandMask(mask);
}

/**
 * Rebuilds the two soft key commands from a command mask.
 */
public static final void setCommandMask(int newCmds) {
  // Rebuilding only on change avoids replacing the commands on every update.
  if (newCmds == lastCommandMask) { return; } lastCommandMask = newCmds;
  // The two masks split the action bits between the keys: the left key takes its lowest set bit
  // among 0, 3, 5, 6, 8..12, and the right key among 1, 2, 4, 7, 13..15. Example: 258 gives left 8
  // (Save) and right 1 (Cancel).
  for (int i = 0; i < 2; i++) { int cmdsMask = i == 0 ? 8041 : 57494;
    softKeyActions[i] = lowestBitIndex(lastCommandMask & cmdsMask);
    canvasInstance.removeCommand(softKeys[i]); }
  // Outside the sketch the right command is added before the left one; in the sketch the order is
  // left then right.
  if (screenState != STATE_SKETCH) {
    for (int i = 1; i >= 0; i--) {
      // The command label comes from altMenuIndexes at the action index; a key without an action
      // gets a blank label.
      String label = softKeyActions[i] >= 0 ? getLabel(altMenuIndexes[softKeyActions[i]]) : " ";
      softKeys[i] = new Command(label, Command.SCREEN, 1);
      canvasInstance.addCommand(softKeys[i]);
  } } else {
    for (int i = 0; i < 2; i++) {
      String label = softKeyActions[i] >= 0 ? getLabel(altMenuIndexes[softKeyActions[i]]) : " ";
      softKeys[i] = new Command(label, Command.SCREEN, 1);
      canvasInstance.addCommand(softKeys[i]);
  } } if (dialogType == -2) {
    // blank soft keys on the first splash screen
    canvasInstance.removeCommand(softKeys[0]);
    canvasInstance.removeCommand(softKeys[1]);
    canvasInstance.addCommand(softKeys[1] = new Command(" ", Command.SCREEN, 1));
    canvasInstance.addCommand(softKeys[0] = new Command(" ", Command.SCREEN, 1));
  }
}

/**
 * Turns the chosen command back into its action and queues it, so it is handled on the game
 * thread.
 */
public final void commandAction(Command cmd, Displayable scr) {
  for (int i = 0; i < 2; i++) { if (cmd == softKeys[i]) {
    postEvent(EVENT_PROPOSED_KEY, softKeyActions[i]); return; } }
}

/* ************************************************************************** */

/**
 * Prepares the next splash screen; the sequence ends in the menu.
 *
 * @param  type The splash screen to show
 */
public static final void showDialogScreen(int type) {
  // Each step clears the animation state and then either shows one centered image or sets up
  // renderers; updateDialog moves to the next step after 15 updates without animation.
  dialogType = type;
  dialogTimer = 0L;
  dialogBox = null;
  digitBox = null;
  dialogDone = false;
  dialogDefaultWidth = 120;
  dialogDefaultHeight = 110;
  int[] glyphSize = VectorTextRenderer.glyphBounds(1);
  // tooTall is set when the frame, the glyph line under it and 10 px of margin do not fit the
  // canvas height.
  boolean tooTall = dialogDefaultHeight + glyphSize[1] + 10 > canvasHeight;

  resetClip(backGraphics);
  // Every step starts on a white back buffer.
  backGraphics.setColor(0xFFFFFF); backGraphics.fillRect(0, 0, canvasWidth, canvasHeight);

  if (dialogType == -2) {
    backGraphics.drawImage(getImage(IMG_CMCC), centerX, centerY, Graphics.VCENTER | Graphics.HCENTER);
    return;
  }

  if (dialogType == -1) {
    backGraphics.drawImage(getImage(IMG_SINA), centerX, centerY, Graphics.VCENTER | Graphics.HCENTER);
    return;
  }

  if (dialogType == 0) {
    backGraphics.drawImage(getImage(IMG_IF), centerX, centerY, Graphics.VCENTER | Graphics.HCENTER);
    return;
  }

  if (dialogType == 1) {
    // A missing image skips straight to the next step.
    if (getImage(IMG_CY) == null) { showDialogScreen(2); return; }
    backGraphics.drawImage(getImage(IMG_CY), centerX, centerY, Graphics.VCENTER | Graphics.HCENTER);
    return;
  }

  if (dialogType == 2) {
    // The splash images are dropped from the cache here, since the later screens do not use them.
    clearImageCache();
    // When the animated frame fits the screen, this step is skipped and the animation follows at
    // once.
    if (!tooTall) { showDialogScreen(3); return; }
    if (getImage(IMG_COPYRIGHT) != null) {
      backGraphics.drawImage(getImage(IMG_COPYRIGHT), centerX, centerY, Graphics.VCENTER | Graphics.HCENTER);
      return; }
    // The renderer is drawn in full at once (10000 steps), so nothing remains to animate.
    dialogBox = new VectorTextRenderer("", (canvasWidth - VectorTextRenderer.stringWidth("")) / 2,
        centerY - glyphSize[1] / 2 + 3, 0);
    dialogBox.drawSteps(backGraphics, 10000, false);
    return;
  }

  // animated digits
  if (dialogType == 3) {
    dialogBox = null;
    digitChosen = false;
    dialogWidth = dialogDefaultWidth;
    dialogHeight = dialogDefaultHeight;
    dialogX = (canvasWidth - dialogWidth) / 2;
    // Centers the frame together with the space under it: 10 px when the screen is tight,
    // otherwise the glyph height.
    dialogY = (canvasHeight - (dialogHeight + (tooTall ? 10 : glyphSize[1]))) / 2;

    String str = tooTall ? "" : "";
    // Resetting the cache forces the splash's soft keys (Skip and Exit) to be rebuilt even if the
    // mask matches.
    lastCommandMask = 0;
    setCommandMask(screenCommandMasks[STATE_DIALOG]);

    // The frame is drawn at the dialog position with the same fill and border helpers as the full
    // screen.
    tileFill(backGraphics, dialogX + 11, dialogY + 28, dialogWidth - 22, dialogHeight - 56);
    drawFrameBorder(backGraphics, dialogX, dialogY, dialogWidth, dialogHeight);
    backGraphics.drawImage(getImage(IMG_TITLE), centerX - 1, dialogY + 13, Graphics.VCENTER | Graphics.HCENTER);
    int width = VectorTextRenderer.rawStringWidth(str);

    dialogBox = new VectorTextRenderer(str, (canvasWidth - width) / 2 - 1,
        dialogY + dialogHeight + 6, 0);

    digitBox = new VectorTextRenderer("", dialogX + dialogDefaultWidth/2 + 1,
      dialogY + dialogDefaultHeight / 2 + 8, 0);

    // The intro tune is the only music playMusic lets through during the splash.
    playMusic(introMusic);
    return; }

  // After step 3 the splash ends: the intro tune is released and the menu opens on its top group.
  releaseMusic(introMusic);
  selectByType(98, true);
}

/* ************************************************************************** */

public final void paintDialog() {

  // Only the animated step draws wheels, at the corners of its small frame.
  drawGraphics.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
  if (dialogType == 3) {
    drawWheels(drawGraphics, dialogX, dialogY, dialogWidth, dialogHeight);
  }

}

/**
 * Animates the splash screen and moves on after some idle ticks.
 *
 * @return always true
 */
public static final boolean updateDialog() {

  // Runs on every tick and every key press during the splash; the return value is always true, so
  // each call restarts the state timer.
  boolean active = false;
  dialogTimer++;
  frameCount++;
  if (dialogBox != null) {
    // dialogBox is written 3 steps per update and dropped once it is done.
    if (dialogBox.drawSteps(backGraphics, 3, false)) { active = true; } else { dialogBox = null; }
  }
  if (digitBox != null) {
    // While digitBox is still drawing, frameCount is reset, so the pause counts from its last
    // step.
    if (digitBox.drawSteps(backGraphics, 4, true)) { active = true; frameCount = 0L; }
    else if (!digitChosen) {
      // after a pause, draw one random digit glyph into the frame
      if (frameCount > 10L) { digitChosen = true;
        tileFill(backGraphics, dialogX + 11, dialogY + 28,
          dialogWidth - 22, dialogHeight - 56);
        // Masking with 0xffff makes the random value non-negative, so the modulo picks one of the
        // glyphs in the run starting at 21, the same glyphs that resetAllData stores as samples.
        char chr = (char) (21 + (random.nextInt() & 0xffff) % VectorTextRenderer.countGlyphRun(21));
        int innerHeight = dialogDefaultHeight - 56;
        int y = dialogY + 28 + innerHeight / 2;
        digitBox = new VectorTextRenderer(new StringBuffer().append(chr).toString(),
          dialogX + dialogDefaultWidth/2, y, 0);
    } } else { digitBox = null; } }

  // Any animation restarts the idle count; more than 14 idle updates end the step.
  if (active) {
    dialogTimer = 0L;
  } else if (dialogTimer > 14L) { dialogDone = true;
  }

  if (dialogDone) { showDialogScreen(dialogType + 1); }

  return true; }

/* ************************************************************************** */

/**
 * Handles a soft key in a splash screen.
 */
public static final void onDialogKey(int key) {

  // Soft keys act only on the animated step: Skip (10) ends it, and Exit (4) clears the game
  // thread, which ends eventLoop so that run() shuts the game down.
  if (dialogType > 2) {
    if (key == 10) { dialogDone = true; }
    if (key != 4) { return; }
    Midlet.gameThread = null;
  }

}

/* ************************************************************************** */

public final void paintIntro() {

  // Drawn straight to the front buffer, since no back buffer content exists yet for this state.
  drawGraphics.setColor(0xFFFFFF);
  drawGraphics.fillRect(0, 0, canvasWidth, canvasHeight);
  drawGraphics.drawImage(getImage(IMG_CLOCK), centerX, centerY, Graphics.VCENTER | Graphics.HCENTER);

}

/* ************************************************************************** */

/**
 * Turns the two wheels shown in the lower corners.
 */
public static final void turnWheels(int deltaX, int deltaY) {
  // 2228224 is 34 * 65536, so adding it keeps the sum positive without changing the result mod 34,
  // and negative deltas wrap. Example: phase 0 with delta -1 becomes 33.
  wheelTurnX = (wheelTurnX + 2228224 + deltaX) % 34;
  wheelTurnY = (wheelTurnY + 2228224 + deltaY) % 34;
}

public static final void paintWheels() {
  // Wheels sit in the lower corners of the full canvas frame.
  drawWheels(drawGraphics, 0, 0, canvasWidth, canvasHeight);
}

public static final void drawWheels(Graphics g, int x, int y,
    int panelWidth, int panelHeight) {

  Image imgWheel = getImage(IMG_WHEEL);
  // The wheels are centered vertically in the bottom 28-px band and inset 4 px from the side
  // edges.
  int wheelY = y + panelHeight - 28 + (28 - imgWheel.getHeight()) / 2 + 1;
  for (int side = 0; side < 2; side++) {
    int wheelX = x + (side == 0 ? 3 : panelWidth - 3 - imgWheel.getWidth()) + 1;
    int phase = side == 0 ? wheelTurnY : wheelTurnX;
    g.drawImage(imgWheel, wheelX, wheelY, Graphics.TOP | Graphics.LEFT);
    g.setColor(0x404040);
    // A 2x2 dot at the offset pair for the current phase shows how far the wheel has turned.
    g.fillRect(wheelX + wheelDotOffsets[phase * 2],
               wheelY + wheelDotOffsets[phase * 2 + 1], 2, 2);
  }

}

/* ************************************************************************** */

/**
 * Reads the names of all stored sketches.
 */
public static final void loadRecordList() {
  // Names are limited to as many "@" widths as fit, at most 15.
  maxNameLength = Math.min(15, (contentWidth - 7) / VectorTextRenderer.stringWidth("@"));
  recordListHeight = contentHeight - 32;
  editedName = null;
  selectedRecord = 0;
  recordNames = null;
  recordIds = null;
  RecordStore recordStore = null;
  Vector ids = new Vector();
  Vector names = new Vector();
  try {
    recordStore = RecordStore.openRecordStore("sketches", false);
    // Ids come in store order; sortRecords puts the rows in name order afterwards.
    RecordEnumeration enumeration = recordStore.enumerateRecords(null, null, false);
    for (int i = 0; i < enumeration.numRecords(); i++) {
      int nextRecordId = enumeration.nextRecordId();
      byte[] record = recordStore.getRecord(nextRecordId);
      ids.addElement(new Integer(nextRecordId));
      // The name is read from the record header: its length byte, then that many bytes.
      names.addElement(new String(record, 1, record[0]));
    }
    enumeration.destroy();
  } catch (Exception e) { }
  closeStore(recordStore);
  messageLines = null;
  recordIds = new int[ids.size()];
  recordNames = new String[names.size()];
  for (int i = 0; i < ids.size(); i++) {
    recordIds[i] = ((Integer) ids.elementAt(i)).intValue();
    recordNames[i] = (String) names.elementAt(i);
  }
  sortRecords();
  // On the save screen the new-entry row is added and selected, unless a stored row matching
  // recordId is found below.
  if (appendNewEntry()) {
    selectedRecord = recordIds.length - 1;
  }
  if (screenState == STATE_SAVE) {
    // preselect the sketch being edited
    for (int i = 0; i < recordIds.length; i++) {
      if (recordId >= 0 && recordIds[i] == recordId) {
        selectedRecord = i;
      }
    }
  }
  // Multi-tap groups: each line lists the characters one key cycles through, in order.
  keyLetters = wrapText(" 0\n.,?!-1\nABC2\nDEF3\nGHI4\nJKL5\nMNO6\nPQRS7\nTUV8\nWXYZ9\n-\n#", null, 0, null);
  letterKey = -1;
  letterIndex = 0;
  listDirty = true;
  drawFrame();
  buildScreenLabel();
}

/**
 * Adds the entry for a new sketch to the save list if there is room.
 */
public static final boolean appendNewEntry() {
  int length;
  // Adds the row only on the save screen, with fewer than 11 rows, and when the last row is not
  // already the new entry, so the list never exceeds 11 rows.
  if (screenState == STATE_SAVE && recordIds != null && recordIds.length < 11
      && ((length = recordIds.length) == 0 || recordIds[length - 1] != -1)) {
    int[] oldIds = recordIds;
    recordIds = new int[length + 1];
    System.arraycopy(oldIds, 0, recordIds, 0, length);
    String[] oldNames = recordNames;
    recordNames = new String[length + 1];
    System.arraycopy(oldNames, 0, recordNames, 0, length);
    recordIds[length] = -1;
    // The new row has id -1; saving it adds a record, while stored rows are overwritten.
    recordNames[length] = getLabel(60);
    return true;
  }
  return false;
}

/**
 * Sorts the stored sketches by name, ignoring case.
 */
public static final void sortRecords() {
  // A selection sort on upper-cased names; the inner loop stops at an id of -1, so a new-entry row
  // stays at the end.
  for (int i = 0; i < recordNames.length - 1; i++) {
    int min = i;
    for (int j = i + 1; j < recordNames.length && recordIds[j] >= 0; j++) {
      if (recordNames[min].toUpperCase().compareTo(recordNames[j].toUpperCase()) > 0) {
        min = j;
      }
    }
    if (min != i) {
      int id = recordIds[i];
      recordIds[i] = recordIds[min];
      recordIds[min] = id;
      String name = recordNames[i];
      recordNames[i] = recordNames[min];
      recordNames[min] = name;
    }
  }
}

/**
 * Deletes all data and stores the built-in sample sketches.
 */
public static final void resetAllData() {
  // Both stores are wiped first; each sample is then rebuilt from one glyph of the run starting at
  // 21.
  deleteStore("settings");
  deleteStore("sketches");
  int count;
  if ((count = VectorTextRenderer.countGlyphRun(21)) == 0) {
    return;
  }
  RecordStore recordStore = null;
  try {
    recordStore = RecordStore.openRecordStore("sketches", true);
    for (int i = 0; i < count; i++) {
      byte[] glyph = VectorTextRenderer.getGlyph(21 + i);
      // Numbers below 10 get an extra space, so " 9" sorts before "10" (a space sorts before '1').
      String name = getLabel(59) + " " + (i < 9 ? " " : "") + (i + 1);
      byte[] nameBytes = name.getBytes();
      byte[] record = new byte[1 + nameBytes.length + glyph.length];
      record[0] = (byte) nameBytes.length;
      System.arraycopy(nameBytes, 0, record, 1, nameBytes.length);
      System.arraycopy(glyph, 0, record, 1 + nameBytes.length, glyph.length);
      int length = record.length;
      // convert glyph steps to stroke bytes, dropping empty ones
      for (int j = nameBytes.length + 1; j < length; j++) {
        record[j] |= 0x80;
        boolean draw = (record[j] & 0x80) != 0;
        int steps = record[j] & 0xf;
        int direction = (record[j] & 0x70) >> 4;
        if (draw && steps != 0) {
          record[j] = (byte) (direction << 5 | steps - 1);
        } else {
          System.arraycopy(record, j + 1, record, j, length - j - 1);
          length--;
          j--;
        }
      }
      // Only the bytes left after removals are stored.
      recordStore.addRecord(record, 0, length);
    }
  } catch (Exception e) { }
  closeStore(recordStore);
  savedOption = 0;
  // Settings are rewritten at once so that the next loadSettings finds a valid record.
  saveSettings(true);
}

public static final int recordCount() {
  // 0 when the store does not exist or cannot be opened.
  int count = 0;
  RecordStore recordStore = null;
  try {
    count = (recordStore = RecordStore.openRecordStore("sketches", false)).getNumRecords();
  } catch (Exception e) { }
  closeStore(recordStore);
  messageLines = null;
  return count;
}

/* ************************************************************************** */

/**
 * Paints the sketch list and the name editor.
 */
public final void paintList() {
  // The rows are redrawn into the back buffer only when listDirty is set.
  if (listDirty) {
    listDirty = false;
    tileFill(backGraphics, 11, 60, contentWidth, recordListHeight);
    int selectedY = selectedRecord * 21;
    // When the list ends above the bottom of its band, the offset is pulled back so the last row
    // sits at the bottom, but never below 0.
    if (recordNames.length * 21 - listScrollOffset < recordListHeight - 1) {
      listScrollOffset = recordNames.length * 21 - recordListHeight;
      listScrollOffset = Math.max(listScrollOffset, 0);
    }
    // Clamps the offset so the selected row's 21 px are fully inside the band.
    listScrollOffset = Math.min(listScrollOffset, selectedY);
    listScrollOffset = Math.max(listScrollOffset, selectedY + 21 - recordListHeight + 1);
    int y = 60 - listScrollOffset;
    if (recordNames != null) {
      backGraphics.setClip(11, 60, contentWidth, recordListHeight);
      int i = 0;
      while (i < recordNames.length) {
        // Rows start being drawn from y 39, and the loop stops once a row begins below the band.
        if (y >= 39) {
          if (y >= 60 + recordListHeight) {
            break;
          }
          backGraphics.setColor(0x909090);
          // Rows are drawn in gray at x 13; the selected row is drawn again in black one pixel to
          // the left, and its position is kept for the edit box.
          backGraphics.drawString(getLabel(62) + recordNames[i], 13, y, Graphics.TOP | Graphics.LEFT);
          if (i == selectedRecord) {
            backGraphics.setColor(0);
            backGraphics.drawString(getLabel(62) + recordNames[i], 12, y, Graphics.TOP | Graphics.LEFT);
            backGraphics.setColor(0);
            editX = 13;
            editY = y;
          }
        }
        i++;
        y += 21;
      }
      resetClip(backGraphics);
    }
    if (recordNames != null && recordNames.length > 1) {
      drawScrollBar(backGraphics, 11 + contentWidth, 60, recordListHeight, listScrollOffset, recordNames.length * 21);
    }
  }
  drawGraphics.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
  // The edit box is drawn on the front buffer at every paint, so the typed name and caret update
  // without a list redraw.
  if (editedName != null) {
    drawGraphics.setColor(0xFFFFFF);
    drawGraphics.fillRect(editX - 2, editY - 1, contentWidth - 4, 22);
    drawGraphics.setColor(0x808080);
    drawGraphics.drawRect(editX - 2, editY - 1, contentWidth - 4, 22);
    drawGraphics.setColor(0x0000FF);
    if (editedName == null) {
      editedName = "11";
      recordNames[10] = getLabel(60);
    }
    drawGraphics.drawString(editedName, editX + 1, editY + 15 - 11 - 2, Graphics.TOP | Graphics.LEFT);
    drawGraphics.setColor(0);
    // The letter still being chosen appears inverted after the name; otherwise a caret blinks in
    // the first half of each second.
    if (letterKey >= 0) {
      // the letter still being chosen, inverted
      int x = editX + VectorTextRenderer.stringWidth(editedName);
      String letter = keyLetters[letterKey].substring(letterIndex, letterIndex + 1);
      drawGraphics.fillRect(x, editY, VectorTextRenderer.stringWidth(letter) + 1, 21);
      drawGraphics.setColor(0xFFFFFF);
      drawGraphics.drawString(letter, x, editY + 15 - 11 - 2, Graphics.TOP | Graphics.LEFT);
    } else if (elapsedTime % 1000L < 500L) {
      drawGraphics.fillRect(editX + VectorTextRenderer.stringWidth(editedName) + 1, editY, 2, 21);
    }
  }
  paintWheels();
}

/**
 * Appends the letter being chosen to the edited name.
 */
public static final void commitLetter() {
  // Does nothing when no letter is pending.
  if (letterKey >= 0) {
    editedName = editedName + keyLetters[letterKey].charAt(letterIndex);
    letterKey = -1;
  }
}

/**
 * Moves through the list, or enters letters multi-tap style while a name is
 * edited.
 */
public static final boolean updateNameEditor() {
  // The screen label animation advances 2 steps on each update of the list screens.
  screenLabel.draw(backGraphics, 2);
  if (recordNames == null) {
    return false;
  }
  boolean changed = false;
  // While browsing: up and down move by repeatCount, left and right jump to the first and last
  // row, and undo deletes a stored row after confirmation.
  if (editedName == null) {
    int prev = selectedRecord;
    if (heldKey == 1) {
      selectedRecord -= repeatCount;
    }
    if (heldKey == 6) {
      selectedRecord += repeatCount;
    }
    if (heldKey == 3) {
      selectedRecord = 0;
    }
    if (heldKey == 4) {
      selectedRecord = recordNames.length - 1;
    }
    if (heldKey == 8 && recordIds[selectedRecord] >= 0 && askYesNo(getLabel(44))) {
      deleteRecord();
      // After a delete, prev is set so the selection always counts as changed and the list
      // redraws.
      prev = -1;
    }
    // The selection is kept within the rows.
    selectedRecord = Math.max(0, Math.min(selectedRecord, recordNames.length - 1));
    turnWheels(0, selectedRecord - prev);
    listDirty = changed = prev != selectedRecord;
    // Any held key redraws the list and restarts the state timer.
    if (heldKey >= 0) {
      changed = true;
      listDirty = true;
    }
  } else if (repeatCount > 0) {
    int group = -1;
    if (heldKey >= Canvas.KEY_NUM0 && heldKey <= Canvas.KEY_NUM9) {
      group = heldKey - Canvas.KEY_NUM0;
    } else if (heldKey == -7 && screenState == STATE_SKETCH) {
      group = 10;
    } else if (heldKey == Canvas.KEY_POUND) {
      group = 11;
    }
    if (group >= 0) {
      // Pressing the same key again steps to its next letter, wrapping to the first. Example: '2'
      // three times gives A, B, C.
      if (group == letterKey) {
        letterIndex++;
        if (letterIndex >= keyLetters[group].length()) {
          letterIndex = 0;
        }
      } else if (editedName.length() < maxNameLength - (letterKey >= 0 ? 1 : 0)) {
        commitLetter();
        letterKey = group;
        letterIndex = 0;
        turnWheels(1, 0);
      }
      updateSoftKeys();
      changed = true;
    }
  } else if (elapsedTime > 1000L) {
    commitLetter();
  }
  if (changed) {
    updateSoftKeys();
    return true;
  }
  return false;
}

/**
 * Drops the pending letter first, then the last committed character; it returns false when there
 * is nothing to remove or no name is being edited.
 */
public static final boolean backspace() {
  if (editedName != null) {
    if (letterKey >= 0) {
      letterKey = -1;
      turnWheels(-1, 0);
      return true;
    }
    if (editedName.length() > 0) {
      editedName = editedName.substring(0, editedName.length() - 1);
      turnWheels(-1, 0);
      return true;
    }
  }
  return false;
}

/**
 * Deletes the selected sketch.
 */
public static final void deleteRecord() {
  // The record is removed from the store first; the arrays change only when that succeeds.
  RecordStore recordStore = null;
  boolean deleted = false;
  String name = null;
  try {
    (recordStore = RecordStore.openRecordStore("sketches", false)).deleteRecord(recordIds[selectedRecord]);
    name = recordNames[selectedRecord];
    deleted = true;
  } catch (Exception e) { }
  closeStore(recordStore);
  messageLines = null;
  if (deleted) {
    int length = recordNames.length - 1;
    String[] oldNames = recordNames;
    int[] oldIds = recordIds;
    recordIds = new int[length];
    recordNames = new String[length];
    // Both parallel arrays drop the selected row while keeping the order of the rest.
    System.arraycopy(oldNames, 0, recordNames, 0, selectedRecord);
    System.arraycopy(oldNames, selectedRecord + 1, recordNames, selectedRecord, length - selectedRecord);
    System.arraycopy(oldIds, 0, recordIds, 0, selectedRecord);
    System.arraycopy(oldIds, selectedRecord + 1, recordIds, selectedRecord, length - selectedRecord);
    // On the save screen this adds the new-entry row again if the delete removed it from view.
    appendNewEntry();
    // The held key is cleared before the list update, so the delete key is not handled a second
    // time.
    heldKey = -1;
    updateNameEditor();
    listDirty = true;
    showError(getLabel(49) + name + getLabel(50));
    // Leaves the list once no rows remain.
    if (recordNames == null || recordNames.length == 0) {
      setState(STATE_MENU);
    }
    listDirty = true;
  }
}

/**
 * Handles a soft key in the load and save lists.
 */
public static final void onNameKey(int key) {
  // Back (action 2) always returns to the menu.
  if (key == 2) { setState(STATE_MENU); return; }
  if (screenState == STATE_SAVE) {
    // Edit (12) starts from the selected row's name, or from the new-entry label for the new row.
    if (key == 12 && editedName == null) {
      editedName = recordIds[selectedRecord] >= 0 ?
        recordNames[selectedRecord] : getLabel(60);
      letterKey = -1; listDirty = true; }
    if (key == 14) { backspace(); }
    if (key == 1) { editedName = null; }
    // Save (8) commits the pending letter and compares the name, ignoring case, with the other
    // stored rows; on a clash the name stays in the editor.
    if (key == 8) {
      commitLetter();
      boolean clash = false;
      String upper = editedName.toUpperCase();
      for (int i = 0; i < recordNames.length; i++) {
        if (i != selectedRecord && recordIds[i] >= 0 && recordNames[i].toUpperCase().compareTo(upper) == 0) {
          clash = true; } }
      if (clash) { showError(getLabel(53)); } else {
        recordNames[selectedRecord] = editedName;
        // A stored row's id makes saveSketch overwrite it; the new row (-1) adds a record. After
        // success the sketch is redrawn and shown.
        if (saveSketch(editedName, recordIds[selectedRecord])) {
          editedName = null; listDirty = true;
          showError(getLabel(47) + recordNames[selectedRecord] + getLabel(48));
          redrawStroke();
          setState(STATE_SKETCH); }
        else { showError(getLabel(51)); }
        editedName = null; } }
    updateSoftKeys();
    return;
  }
  // Load (action 9) opens the selected record, which startNewSketch then replays.
  if (key == 9) { startNewSketch(recordIds[selectedRecord]); setState(STATE_SKETCH); }
}

/* ************************************************************************** */

/**
 * Draws a scrollbar left of x.
 *
 * @param  g
 * @param  x
 * @param  y
 * @param  height       visible height
 * @param  offset       scroll offset
 * @param  totalHeight  height of the whole content
 */
public static final void drawScrollBar(Graphics g, int x,
    int y, int height, int offset, int totalHeight) {

  // A bar is drawn only when the content is taller than the view.
  if (totalHeight < height) { return; }
  // The 2-px bar sits just left of x; translating lets the thumb be drawn in bar coordinates.
  g.setClip(x - 2, y, 2, height); g.translate(x - 2, y);
  g.setColor(0xA0A0A0); g.fillRect(0, 0, 2, height);
  g.setColor(0);
  // The thumb height is height*height/total + 1 and its position is offset*height/total, kept
  // inside the bar. Example: height 100, total 400 and offset 150 give a 26-px thumb at 37.
  int itemHeight = height * height / totalHeight + 1;
  g.fillRect(0, Math.min(Math.max(offset, 0) * height / totalHeight,
    height - itemHeight), 2, itemHeight);
  g.translate(-(x - 2), -y);
  resetClip(g);

}

/* ************************************************************************** */

public final void loadMusic() {

  // Tunes that fail to load stay null; playMusic checks for that before creating a player.
  try {
    musicData = new byte[musicCount][];
    for (int i = 0; i < musicCount; i++) {
      musicData[i] = readResource("" + musicNames[i] + ".mid");
    }
  } catch (Exception e) { }
  currentMusic = -1;

}

public static final void restartMusic() {
  // Replays the last requested tune; -1 plays nothing, because releaseMusic returns early for it.
  playMusic(currentMusic);
}

public static final void playMusic(int musicIndex) {
  // The menu tune plays the intro data but loops without end; currentMusic keeps the requested
  // index, so setState and restartMusic see the menu tune.
  if (soundEnabled) { int requested = musicIndex;
    if (musicIndex == menuMusic) { musicIndex = introMusic; }
    // only the intro music may play during the splash screens
    if (musicIndex != introMusic && (screenState
      == STATE_DIALOG || screenState == STATE_INTRO)) {
      return;
    }
    try {
      // The one player is closed before a new one is created.
      stopMusic();
      releaseMusic(musicIndex);
      if (musicData[musicIndex] != null) {
        if (currentMusic != musicIndex) {
          musicPlayer = Manager.createPlayer(new ByteArrayInputStream(musicData[musicIndex]), "audio/midi"); }
        if (requested == menuMusic) { musicPlayer.setLoopCount(-1); }
        musicPlayer.start();
      }
      // Stores the requested index, which for the menu is not the index of the data played.
      currentMusic = requested;
    } catch (Exception e) { }
  }
}

public static final void stopMusic() {

  // Releases the player if anything is playing and marks the music as stopped.
  releaseMusic(currentMusic);

}

public static final void releaseMusic(int musicIndex) {

  // A negative index means nothing is playing.
  if (musicIndex < 0) { return; }

  try {
    if (musicPlayer != null) {
      // The player is freed and closed whatever index was given, since only one exists.
      musicPlayer.deallocate(); musicPlayer.close();
    }
    musicPlayer = null;
    System.gc();
  } catch (Exception e) { }

  currentMusic = -1;

}

/* ************************************************************************** */

public static final void showAbout() {
  // The about text is written left of center on a fresh frame; quitting goes through this screen.
  drawFrame();
  String aboutTxt = getLabel(58);
  aboutBox = new VectorTextRenderer(true);
  aboutBox.setText(aboutTxt, centerX - 20, 28 + midY + 2, 0);
}

public final void paintAbout() {
  // The text itself is drawn into the back buffer by updateAbout.
  drawGraphics.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
  paintWheels();
}

/**
 * Writes the about text; the game ends when it is finished.
 */
public static final boolean updateAbout() {
  // Writes 8 steps per update; once nothing remains, the game thread is cleared, eventLoop ends
  // and run() shuts the game down.
  if (!aboutBox.drawSteps(backGraphics, 8, true)) { Midlet.gameThread = null; }
  return true;
}

/* ************************************************************************** */

}
