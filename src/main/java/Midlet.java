/*
 * Runs the SketchGame canvas as the MIDlet: the first start creates the canvas, shows it and runs
 * it on its own thread, while every start resets the frame clock and pausing clears input.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class Midlet
  extends MIDlet
{
  public static Midlet instance;
  public static SketchGame canvas;
  public static Display display;
  public static Thread gameThread;
  
  public Midlet()
  {
    instance = this;
  }
  
  public final void startApp()
    throws MIDletStateChangeException
  {
    if (gameThread == null)
    {
      canvas = new SketchGame();
      display = Display.getDisplay(this);
      display.setCurrent(canvas);
      gameThread = new Thread(canvas);
      gameThread.start();
    }
    SketchGame.lastFrameTime = System.currentTimeMillis();
  }
  
  public final void pauseApp()
  {
    SketchGame.resetInput();
  }
  
  public final void destroyApp(boolean unconditional)
    throws MIDletStateChangeException
  {
    // Clearing the reference lets a later startApp build a fresh canvas and thread.
    gameThread = null;
  }
}
