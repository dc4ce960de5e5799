package io.miraria.ext.proc.vnc;

import com.shinyhut.vernacular.client.VernacularClient;
import com.shinyhut.vernacular.utils.KeySyms;

import javafx.scene.input.KeyEvent;

/**
 * Sends JavaFX key events to the VNC server as X keysyms. Special keys (arrows, function keys,
 * modifiers, Enter, Backspace, ...) go as press and release; text goes through the typed
 * characters, so the local keyboard layout applies. While Ctrl, Alt or Meta is held no character
 * is typed, so letter and digit keys are then sent as their own keysyms.
 */
public class VncKeyHandler {

    private final VernacularClient client;

    public VncKeyHandler(VernacularClient client) {
        this.client = client;
    }

    public void handle(KeyEvent event) {
        // While a modifier is held the typed character is skipped, and the key is sent by its code
        // below.
        var shortcutHeld = event.isControlDown() || event.isAltDown() || event.isMetaDown();
        if (event.getEventType() == KeyEvent.KEY_TYPED) {
            var text = event.getCharacter();
            // Typed events without a character send nothing.
            if (shortcutHeld || text == null || text.equals(KeyEvent.CHAR_UNDEFINED)) {
                return;
            }
            // Control characters (Enter, Tab, Backspace, Delete) were already sent as keys.
            text.codePoints().filter(cp -> cp >= 0x20 && cp != 0x7f).forEach(cp -> client.type(keysym(cp)));
            event.consume();
            return;
        }

        var pressed = event.getEventType() == KeyEvent.KEY_PRESSED;
        if (!pressed && event.getEventType() != KeyEvent.KEY_RELEASED) {
            return;
        }

        // JavaFX key codes use the same numbers as the AWT ones that the keysym table is keyed by.
        var code = event.getCode();
        // Keys that have an entry in the keysym table go as press or release whatever modifiers
        // are held.
        var special = KeySyms.forKeyCode(code.getCode());
        if (special.isPresent()) {
            client.updateKey(special.get(), pressed);
            event.consume();
            return;
        }

        // Other keys are left to their typed event. Only letters and digits are sent here.
        if (shortcutHeld && (code.isLetterKey() || code.isDigitKey())) {
            // KeyCode names letters in upper case, and the lower-case keysym is sent: Ctrl+C sends
            // 0x63 while Control is down.
            client.updateKey(keysym(Character.toLowerCase(code.getChar().charAt(0))), pressed);
            event.consume();
        }
    }

    /** Latin-1 characters are their own keysym; others use the Unicode keysym range. */
    private static int keysym(int codePoint) {
        // Example: é (0xE9) stays 0xE9, and € (U+20AC) becomes 0x010020AC.
        return codePoint < 0x100 ? codePoint : 0x01000000 | codePoint;
    }
}
