/*
 * Starts the MIDlet and picks soft action 4 on the framed splash (dialog type 3), then checks that
 * the game thread ends, Midlet.gameThread is cleared and the emulator's launcher takes over.
 */
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest
{
  @Test
  public void exitOnTheFramedSplashEndsTheProgram()
  {
    Host.start();
    Host.waitFor("the framed splash screen", () -> SketchGame.dialogType == 3);
    Host.soft(4);
    Host.waitFor("the game thread to end", () -> !Host.gameThread.isAlive());
    assertNull(Midlet.gameThread);
    // the host's launcher comes back in place of the program
    Host.waitFor("the launcher", () -> MIDletBridge.getCurrentMIDlet() != Midlet.instance);
  }
}
