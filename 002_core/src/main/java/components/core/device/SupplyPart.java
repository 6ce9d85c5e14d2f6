package components.core.device;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import components.base.mapper.TimestampAdapter;
import components.base.utils.StringUtils;

import java.io.Serializable;
import java.sql.Timestamp;

import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * Orderable supply part (article) of a device model, assigned to matching toners.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SupplyPart implements Serializable {
    private static final long serialVersionUID = 1L;

    public String partId;
    public String partNo;
    public String partDescription;
    public String manufacturer;
    public String model;
    public int tonerColor;
    public String tonerDescription;
    public int tonerMaxLevel = -99999;
    /** pages at 5% coverage */
    public int supplyPagesReach = 0;
    @XmlJavaTypeAdapter(TimestampAdapter.class)
    public Timestamp recordTimestamp;

    /** the part is made for this toner of this device (model, color and description; max level when known) */
    public boolean matches(NetworkDevice device, Toner toner) {
        return StringUtils.isEqualTextCI(manufacturer, device.manufacturer) && StringUtils.isEqualTextCI(model, device.model)
                && tonerColor == toner.tonerColor && StringUtils.isEqualTextCI(tonerDescription, toner.tonerDescription)
                && (tonerMaxLevel <= 0 || toner.tonerMaxLevel <= 0 || tonerMaxLevel == toner.tonerMaxLevel);
    }
}
