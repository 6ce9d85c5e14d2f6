package components.core.history;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import components.base.mapper.TimestampAdapter;

import java.io.Serializable;
import java.sql.Timestamp;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * A supply level reading with the counters at its time, as in the level history exports and test data files.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@XmlRootElement
public class TonerLevelHistory implements Serializable {
    private static final long serialVersionUID = 1L;

    public int tonerLevelId;
    public String deviceId;
    public String tonerId;
    public int tonerIndex;
    public int tonerColor;
    public String tonerDescription;
    public String tonerSerialNo;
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
}
