package components.core.device;

import java.io.Serializable;

/**
 * Output tray of a printer (Printer-MIB prtOutputTable).
 */
public class OutputTray implements Serializable {
    private static final long serialVersionUID = 1L;

    public String trayId;
    public String deviceId;
    public int trayIndex;
    public String trayDesc;
    public String trayName;
    public int trayMaxLevel = -2;
    public int trayLevel = -2;
    public int trayStatus;
}
