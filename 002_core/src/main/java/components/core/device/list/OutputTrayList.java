package components.core.device.list;

import components.core.device.OutputTray;

import java.util.ArrayList;

/**
 * Output trays of one device.
 */
public class OutputTrayList extends ArrayList<OutputTray> {
    private static final long serialVersionUID = 1L;

    public OutputTray getByIndex(int trayIndex) {
        for (OutputTray t : this) {
            if (t.trayIndex == trayIndex) {
                return t;
            }
        }
        return null;
    }
}
