package components.core.device;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import components.base.mapper.TimestampAdapter;
import components.core.device.enums.DeviceStatus;
import components.core.device.enums.PrinterStatus;
import components.core.device.list.CoverList;
import components.core.device.list.DeviceAlertList;
import components.core.device.list.InputTrayList;
import components.core.device.list.OutputTrayList;
import components.core.device.list.PrintCounterList;
import components.core.device.list.TonerList;

import java.io.Serializable;
import java.sql.Timestamp;

import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * Print data of a printer or scanner ({@link NetworkDevice#printDevice}).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonAutoDetect(fieldVisibility = Visibility.PUBLIC_ONLY, getterVisibility = Visibility.NONE, isGetterVisibility = Visibility.NONE, setterVisibility = Visibility.NONE)
public class PrintDevice implements Serializable {
    private static final long serialVersionUID = 1L;

    public String serialNo;
    public String description;
    public String firmware;
    /** version of the SequiMe client on the device */
    public String clientVersion;
    public int deviceIndex = 1;
    public int printerIndex = 1;
    public String encoding;
    public boolean isMFP = false;
    public boolean isColor = false;
    public int deviceStatus = DeviceStatus.unknown.getValue();
    public int printerStatus = PrinterStatus.unknown.getValue();
    public int numberOfProcessColors = 0;
    public int numberOfSpotColors = 0;

    public TonerList toners = new TonerList();
    public PrintCounterList counters = new PrintCounterList();
    public DeviceAlertList alerts = new DeviceAlertList();
    public InputTrayList inputTrays = new InputTrayList();
    public OutputTrayList outputTrays = new OutputTrayList();
    public CoverList covers = new CoverList();
    public DeviceConsole console = new DeviceConsole();
    /** last extended counter reading */
    public TCounter tCounter;

    @XmlJavaTypeAdapter(TimestampAdapter.class)
    public Timestamp lastStatusUpdate;
    @XmlJavaTypeAdapter(TimestampAdapter.class)
    public Timestamp lastCounterUpdate;
    @XmlJavaTypeAdapter(TimestampAdapter.class)
    public Timestamp lastAlertsUpdate;
    @XmlJavaTypeAdapter(TimestampAdapter.class)
    public Timestamp lastTonerLevelUpdate;
    @XmlJavaTypeAdapter(TimestampAdapter.class)
    public Timestamp lastInputTrayLevelUpdate;

    /** creates missing lists (e.g. after deserialisation) and links the children to the device */
    void initLists(NetworkDevice device) {
        if (toners == null) toners = new TonerList();
        if (counters == null) counters = new PrintCounterList();
        if (alerts == null) alerts = new DeviceAlertList();
        if (inputTrays == null) inputTrays = new InputTrayList();
        if (outputTrays == null) outputTrays = new OutputTrayList();
        if (covers == null) covers = new CoverList();
        if (console == null) console = new DeviceConsole();
        alerts.setParent(device);
        for (Toner t : toners) {
            t.setParent(device);
        }
    }
}
