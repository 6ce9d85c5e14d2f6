package components.core.device;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import components.base.mapper.TimestampAdapter;
import components.core.configuration.SnmpConfig;
import components.core.device.definition.DeviceDefinition;
import components.core.manager.AgentManager;

import java.io.Serializable;
import java.sql.Timestamp;

import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * One level reading of a supply.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class TonerLevel implements Serializable {
    private static final long serialVersionUID = 1L;

    public int tonerLevelId;
    /** id of the level this one was derived from on the other agent (sync) */
    public int originId;
    public String agentId;
    public String deviceId;
    public String tonerId;
    public String tonerSerialNo;
    /** raw prtMarkerSuppliesLevel; -1 other, -2 unknown, -3 some remaining, lower values vendor specific */
    public int tonerLevel = -99999;
    public int tonerMaxLevel = -99999;
    public int tonerPercentLevel = -99999;
    public long levelLifecount = -99999;
    public long levelMonocount = -99999;
    public long levelColorcount = -99999;
    @XmlJavaTypeAdapter(TimestampAdapter.class)
    public Timestamp tonerLevelDate;
    @XmlJavaTypeAdapter(TimestampAdapter.class)
    public Timestamp tonerLevelCheckDate;
    @XmlJavaTypeAdapter(TimestampAdapter.class)
    public Timestamp recordTimestamp;

    protected TonerLevel() {
    }

    public TonerLevel(String agentId) {
        this.agentId = agentId;
    }

    /**
     * Percent level from the raw level and the max level; negative raw levels map to the configured
     * SnmpConfig levelMinusN values.
     */
    public void calcTonerLevel(DeviceDefinition deviceDefinition, Toner toner) {
        if (tonerMaxLevel <= 0 && toner != null && toner.tonerMaxLevel > 0) {
            tonerMaxLevel = toner.tonerMaxLevel;
        }
        if (tonerLevel >= 0) {
            if (tonerMaxLevel > 0) {
                tonerPercentLevel = (int) Math.min(100, Math.round(tonerLevel * 100.0 / tonerMaxLevel));
            } else if (tonerMaxLevel == -2 && tonerLevel <= 100) {
                // unknown capacity: the device reports percent
                tonerPercentLevel = tonerLevel;
            } else {
                tonerPercentLevel = -99999;
            }
            return;
        }
        SnmpConfig cfg = AgentManager.getInstance().getConfigHandler(agentId).getSnmpConfig();
        switch (tonerLevel) {
            case -1: tonerPercentLevel = cfg.getLevelMinus1(); break;
            case -2: tonerPercentLevel = cfg.getLevelMinus2(); break;
            case -3: tonerPercentLevel = cfg.getLevelMinus3(); break;
            case -4: tonerPercentLevel = cfg.getLevelMinus4(); break;
            case -5: tonerPercentLevel = cfg.getLevelMinus5(); break;
            case -100: tonerPercentLevel = cfg.getLevelMinus100(); break;
            default: tonerPercentLevel = -99999;
        }
    }
}
