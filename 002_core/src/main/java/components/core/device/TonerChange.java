package components.core.device;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import components.base.mapper.TimestampAdapter;

import java.io.Serializable;
import java.sql.Timestamp;

import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * Change of a supply: insert and change readings of the replaced supply.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class TonerChange implements Serializable {
    private static final long serialVersionUID = 1L;

    public int tonerChangeId;
    public String deviceId;
    public String tonerId;
    public String partId;
    public int tonerColor;
    public String tonerDescription;
    public String tonerSerialNo;
    public long insertLifecount = -99999;
    public long changeLifecount = -99999;
    public long tonerLifecount = -99999;
    public long totalMonoInsert = -99999;
    public long totalColorInsert = -99999;
    public long totalMonoChange = -99999;
    public long totalColorChange = -99999;
    public int insertLevel = -99999;
    public int changeLevel = -99999;
    @XmlJavaTypeAdapter(TimestampAdapter.class)
    public Timestamp insertDate;
    @XmlJavaTypeAdapter(TimestampAdapter.class)
    public Timestamp changeDate;
    @XmlJavaTypeAdapter(TimestampAdapter.class)
    public Timestamp recordTimestamp;
}
