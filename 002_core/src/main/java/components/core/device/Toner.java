package components.core.device;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import components.base.mapper.TimestampAdapter;
import components.common.enums.TonerColors;
import components.core.device.enums.SupplyTypes;
import components.core.device.enums.TrackingWarningFlags;
import components.core.device.list.TonerLevelList;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * A supply of a printer (Printer-MIB prtMarkerSuppliesTable) with its level history.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonAutoDetect(fieldVisibility = Visibility.PUBLIC_ONLY, getterVisibility = Visibility.NONE, isGetterVisibility = Visibility.NONE, setterVisibility = Visibility.NONE)
public class Toner implements Serializable {
    private static final long serialVersionUID = 1L;

    /** supply types that carry a colorant (counted against the process and spot colors) */
    public static final Set<Integer> coloredTonerSet = Collections.unmodifiableSet(new HashSet<Integer>(Arrays.asList(
            SupplyTypes.toner.getValue(), SupplyTypes.ink.getValue(), SupplyTypes.inkCartridge.getValue(),
            SupplyTypes.inkRibbon.getValue(), SupplyTypes.solidWax.getValue(), SupplyTypes.ribbonWax.getValue(),
            SupplyTypes.tonerCartridge.getValue())));

    public String tonerId;
    public String agentId;
    public String deviceId;
    public String partId;
    public int tonerIndex;
    public int tonerType = SupplyTypes.unknown.getValue();
    public int colorIndex = 0;
    public int tonerColor = TonerColors.unset.getValue();
    public String tonerDescription;
    public String tonerSerialNo;
    public int tonerMaxLevel = -99999;

    public boolean isTonerOrdered = false;
    public boolean isOrderCanceled = false;
    @XmlJavaTypeAdapter(TimestampAdapter.class)
    public Timestamp lastOrderDate;
    @XmlJavaTypeAdapter(TimestampAdapter.class)
    public Timestamp lastChangeDate;
    /** life count at which a level increase was held back as a possible supply change, -99999 = none */
    public long possibleChangeLifecount = -99999;
    /** inconsistent level readings in a row */
    public int inconsistentCount = 0;
    @XmlJavaTypeAdapter(TimestampAdapter.class)
    public Timestamp recordTimestamp;

    public SupplyPart part;
    public TonerLevelList tonerLevels = new TonerLevelList(this);
    /** readings held back as inconsistent, waiting to be accepted (inctonerlevels) */
    public TonerLevelList incLevels = new TonerLevelList(this);
    public List<TonerOrder> tonerOrders = new ArrayList<TonerOrder>();
    public List<TonerChange> tonerChanges = new ArrayList<TonerChange>();

    protected transient NetworkDevice parent;

    public Toner() {
    }

    public Toner(NetworkDevice parent) {
        setParent(parent);
    }

    void setParent(NetworkDevice device) {
        parent = device;
        if (device != null) {
            agentId = device.agentId;
            deviceId = device.deviceId;
        }
        if (tonerLevels == null) tonerLevels = new TonerLevelList(this);
        if (incLevels == null) incLevels = new TonerLevelList(this);
        tonerLevels.setParent(this);
        incLevels.setParent(this);
    }

    public NetworkDevice getParent() {
        return parent;
    }

    public SupplyPart getPart() {
        return part;
    }

    public void updateTimestamp() {
        recordTimestamp = new Timestamp(System.currentTimeMillis());
    }

    public String tonerColorName() {
        return TonerColors.get(tonerColor).getDisplayValue();
    }

    public String tonerColorDesc() {
        return tonerColorName() + " - " + tonerDescription;
    }

    /** current life count of the device, -99999 if unknown */
    public long currentLifecount() {
        if (parent != null && parent.printDevice != null && parent.printDevice.counters.getMaxCounter() != null) {
            return parent.printDevice.counters.getMaxCounter().lifeCount;
        }
        return -99999;
    }

    /**
     * ResetSupplyOrder (reset=true) forgets the last order so a new one can be built;
     * CancelSupplyOrder (reset=false) marks it as canceled.
     */
    public void clearLastOrder(boolean reset) {
        if (reset) {
            isTonerOrdered = false;
            isOrderCanceled = false;
            lastOrderDate = null;
        } else {
            isOrderCanceled = true;
        }
        updateTimestamp();
    }

    public void clearLastChange() {
        lastChangeDate = null;
        possibleChangeLifecount = -99999;
        updateTimestamp();
    }

    /**
     * Holds an invalid or inconsistent reading back: the last valid level stays the current one and is only
     * confirmed, the reading goes to the inconsistent levels.
     */
    public void setDownIncLevel(NetworkDevice device, TonerLevel level, TonerLevel maxLevel) {
        inconsistentCount++;
        if (maxLevel != null) {
            level.originId = maxLevel.tonerLevelId;
            maxLevel.tonerLevelCheckDate = level.tonerLevelCheckDate;
        }
        incLevels.add(level);
        device.trackingWarningFlags |= TrackingWarningFlags.TonerLevelsInconsistent.getValue();
    }
}
