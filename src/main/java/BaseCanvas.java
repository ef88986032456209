/*
 * Gives the game's canvas a removeCommand that ignores null, so only a real command reaches
 * Canvas.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;

/**
 * Canvas of the game; where it meets its host.
 */
public abstract class BaseCanvas
  extends Canvas
{
  /**
   * A null command does nothing, as MIDP 2.0 says.
   */
  public void removeCommand(Command cmd)
  {
    if (cmd != null) {
      super.removeCommand(cmd);
    }
  }
}
