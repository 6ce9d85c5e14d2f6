package components.core.localagent;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * A printer attached to a PC (USB) as the SimpleClicks local agent reports it
 */
@XmlRootElement
public class PrinterDetailInfo {

    public static class SupplyInfo {
        public int index;
        public String description;
        public String serialNo;
        public int color;
        public int level = -99999;
        public int maxLevel = -99999;
    }

    public String printerName;
    public String manufacturer;
    public String model;
    public String serialNo;
    public boolean online;
    public long lifeCount = -99999;
    public long monoCount = -99999;
    public long colorCount = -99999;
    public List<SupplyInfo> supplies = new ArrayList<>();
}
