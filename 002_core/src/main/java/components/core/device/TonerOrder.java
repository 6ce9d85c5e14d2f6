package components.core.device;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import components.base.mapper.TimestampAdapter;

import java.io.Serializable;
import java.sql.Timestamp;

import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * Order of a supply, built when a toner reaches its order threshold or by hand.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class TonerOrder implements Serializable {
    private static final long serialVersionUID = 1L;

    public String tonerOrderId;
    public String orderRunId;
    public String deviceId;
    public String tonerId;
    public String partId;
    public int tonerLevel = -99999;
    public long deviceLifecount = -99999;
    public boolean manualOrder = false;
    public boolean packOrder = false;
    public boolean orderCanceled = false;
    @XmlJavaTypeAdapter(TimestampAdapter.class)
    public Timestamp orderDate;
    @XmlJavaTypeAdapter(TimestampAdapter.class)
    public Timestamp recordTimestamp;
}
