/*
 * Boots the game MIDlet and persists its progress. The constructor loads the bitmap font and
 * sounds, builds the GameCanvas, restores any saved state into it, starts it and makes it the
 * current screen. destroyApp writes the state back before releasing resources. saveGame and
 * loadGame share one static RecordStore handle named "sitanel". Each opens the store, looks for a
 * record exactly 202 bytes long, and closes the store again in a finally block.
 */
import com.nokia.mid.ui.DeviceControl;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class Sitanel extends MIDlet {
    public Display display;
    public GameCanvas game;

    private static RecordStore recordStore = null;

    public Sitanel() {
        BitmapFontLoader.load(this, "", true);
        SoundManager.loadSounds();

        this.display = Display.getDisplay(this);
        this.game = new GameCanvas(this);
        // Must come after the GameCanvas is built, because loadGame deserializes straight into
        // this.game.
        loadGame();
        this.game.startGame();
        this.display.setCurrent(this.game);
    }

    public final void startApp() throws MIDletStateChangeException {
        // The platform calls startApp on first start and on every resume, so the display backlight
        // is set to level 100 each time.
        DeviceControl.setLights(0, 100);
    }

    public final void pauseApp() {
    }

    public final void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        // Saving comes first, so the canvas is serialized before its state field is overwritten
        // and its resources are unloaded.
        saveGame(this.game);
        GameCanvas.state = 100;
        BitmapFontLoader.unload(true);
        SoundManager.stopSounds();
        this.notifyDestroyed();
    }

    public static final void openStore() {
        try {
            // Creates the store when it does not exist. A failure is only printed, and callers
            // then test the field for null.
            Sitanel.recordStore = RecordStore.openRecordStore("sitanel", true);
        } catch (RecordStoreException e) {
            e.printStackTrace();
        }
    }

    public static final void closeStore() {
        if (Sitanel.recordStore == null) {
            return;
        }
        try {
            Sitanel.recordStore.closeRecordStore();
        } catch (RecordStoreException e) {
            e.printStackTrace();
        }
    }

    public static final void saveGame(GameCanvas game) {
        Sitanel.openStore();
        if (Sitanel.recordStore == null) {
            return;
        }
        RecordEnumeration enumeration = null;

        try {
            byte[] data = game.serializeState();
            // A null filter and a null comparator enumerate every record, in an order that RMS
            // leaves unspecified.
            enumeration = Sitanel.recordStore.enumerateRecords(null, null, false);
            int recordId;
            // Overwrite the existing 202-byte save record, or add one if none exists
            do {
                if (!enumeration.hasNextElement()) {
                    Sitanel.recordStore.addRecord(data, 0, data.length);
                    // The finally block still runs on this return, so the enumeration is destroyed
                    // and the store is closed.
                    return;
                }
                recordId = enumeration.nextRecordId();
            } while (Sitanel.recordStore.getRecordSize(recordId) != 202);

            Sitanel.recordStore.setRecord(recordId, data, 0, data.length);
        } catch (RecordStoreException e) {
            e.printStackTrace();
        } finally {
            if (enumeration != null) {
                enumeration.destroy();
            }
            Sitanel.closeStore();
        }
    }

    public final void loadGame() {
        Sitanel.openStore();
        if (Sitanel.recordStore == null) {
            return;
        }
        // Only records of exactly this size count as saves, and this one buffer is reused for
        // every match.
        byte[] data = new byte[202];
        RecordEnumeration enumeration = null;

        try {
            enumeration = Sitanel.recordStore.enumerateRecords(null, null, false);

            while (enumeration.hasNextElement()) {
                int recordId = enumeration.nextRecordId();
                if (Sitanel.recordStore.getRecordSize(recordId) == data.length) {
                    Sitanel.recordStore.getRecord(recordId, data, 0);
                    // If several 202-byte records exist, each one is applied in turn and the last
                    // one enumerated wins.
                    this.game.deserializeState(data);
                }
            }
        } catch (RecordStoreException e) {
            e.printStackTrace();
        } finally {
            if (enumeration != null) {
                enumeration.destroy();
            }
            Sitanel.closeStore();
        }

    }
}
