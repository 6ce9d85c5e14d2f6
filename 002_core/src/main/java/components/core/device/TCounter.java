package components.core.device;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import components.base.mapper.TimestampAdapter;

import java.io.Serializable;
import java.sql.Timestamp;

import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * Extended (vendor) counters tc1..tc50 of a device; -99999 marks an unknown value.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class TCounter implements Serializable {
    private static final long serialVersionUID = 1L;

    public int counterId;
    public String deviceId;
    @XmlJavaTypeAdapter(TimestampAdapter.class)
    public Timestamp counterDate;
    @XmlJavaTypeAdapter(TimestampAdapter.class)
    public Timestamp recordTimestamp;

    public long tc1 = -99999, tc2 = -99999, tc3 = -99999, tc4 = -99999, tc5 = -99999, tc6 = -99999, tc7 = -99999, tc8 = -99999, tc9 = -99999, tc10 = -99999;
    public long tc11 = -99999, tc12 = -99999, tc13 = -99999, tc14 = -99999, tc15 = -99999, tc16 = -99999, tc17 = -99999, tc18 = -99999, tc19 = -99999, tc20 = -99999;
    public long tc21 = -99999, tc22 = -99999, tc23 = -99999, tc24 = -99999, tc25 = -99999, tc26 = -99999, tc27 = -99999, tc28 = -99999, tc29 = -99999, tc30 = -99999;
    public long tc31 = -99999, tc32 = -99999, tc33 = -99999, tc34 = -99999, tc35 = -99999, tc36 = -99999, tc37 = -99999, tc38 = -99999, tc39 = -99999, tc40 = -99999;
    public long tc41 = -99999, tc42 = -99999, tc43 = -99999, tc44 = -99999, tc45 = -99999, tc46 = -99999, tc47 = -99999, tc48 = -99999, tc49 = -99999, tc50 = -99999;
}
