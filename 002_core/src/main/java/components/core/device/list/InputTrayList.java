package components.core.device.list;

import components.core.device.InputTray;

import java.util.ArrayList;

/**
 * Input trays of one device.
 */
public class InputTrayList extends ArrayList<InputTray> {
    private static final long serialVersionUID = 1L;

    public InputTray getByIndex(int trayIndex) {
        for (InputTray t : this) {
            if (t.trayIndex == trayIndex) {
                return t;
            }
        }
        return null;
    }

    /** at least one tray is empty */
    public boolean hasEmptyTray() {
        for (InputTray t : this) {
            if (t.trayPercentLevel == 0) {
                return true;
            }
        }
        return false;
    }
}
