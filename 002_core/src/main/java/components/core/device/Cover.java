package components.core.device;

import java.io.Serializable;

/**
 * Cover or door of a printer (Printer-MIB prtCoverTable).
 */
public class Cover implements Serializable {
    private static final long serialVersionUID = 1L;

    public String coverId;
    public String deviceId;
    public int coverIndex;
    public String coverDesc;
    /** prtCoverStatus: 1 other, 3 doorOpen, 4 doorClosed, 5 interlockOpen, 6 interlockClosed */
    public int coverStatus = 1;
}
