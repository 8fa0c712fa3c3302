/*
 * Exits from the main menu and checks the whole shutdown. The more-games screen comes first, and a
 * second fire ends the game loop. screenState then drops to -1, MicroEmulator's current MIDlet
 * changes, and one record is left in the "KAPSLE" store.
 */
import static org.junit.Assert.*;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {
    @Test
    public void exitShowsMoreGamesThenSavesEndsTheLoopAndDestroysTheMidlet() throws Exception {
        Phone.startToMenu();
        Phone.press(Phone.DOWN, Phone.FIRE, Phone.FIRE);
        // Kept before the exit so its replacement can be detected.
        MIDlet game = GameCanvas2.midlet;
        assertSame(game, MIDletBridge.getCurrentMIDlet());
        Phone.press(Phone.UP, Phone.FIRE);
        assertEquals("more games first", Phone.index("moreGamesIndex"), Phone.screen());
        assertTrue(GameCanvas2.gameRunning);
        Phone.pressLast(Phone.FIRE);
        Phone.waitFor("the loop to end", () -> !GameCanvas2.gameThread.isAlive());
        assertFalse(GameCanvas2.gameRunning);
        assertEquals(-1, GameCanvas2.screenState);
        assertNotSame("destroyed: the emulator's launcher took its place", game, MIDletBridge.getCurrentMIDlet());
        javax.microedition.rms.RecordStore store = javax.microedition.rms.RecordStore.openRecordStore("KAPSLE", false);
        assertEquals("saved", 1, store.getNumRecords());
        store.closeRecordStore();
    }
}
