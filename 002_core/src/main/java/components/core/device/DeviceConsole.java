package components.core.device;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Operator console of a printer: the display lines and the lights (Printer-MIB prtConsoleDisplayBuffer / prtConsoleLight).
 */
public class DeviceConsole implements Serializable {
    private static final long serialVersionUID = 1L;

    public List<String> displayLines = new ArrayList<String>();
    public List<String> lights = new ArrayList<String>();
}
