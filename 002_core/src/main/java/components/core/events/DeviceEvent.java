package components.core.events;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import components.base.mapper.TimestampAdapter;

import java.io.Serializable;
import java.sql.Timestamp;

import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * Event of a device (see {@link components.common.events.FleetEventTypes} and FleetEventLevel), synced to the master.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DeviceEvent implements Serializable {
    private static final long serialVersionUID = 1L;

    public String eventId;
    public String agentId;
    public String deviceId;
    public int eventLevel;
    public int eventType;
    public String eventText;
    @XmlJavaTypeAdapter(TimestampAdapter.class)
    public Timestamp eventDate;
    @XmlJavaTypeAdapter(TimestampAdapter.class)
    public Timestamp recordTimestamp;

    protected DeviceEvent() {
    }

    public DeviceEvent(String agentId) {
        this.agentId = agentId;
        this.eventDate = new Timestamp(System.currentTimeMillis());
        this.recordTimestamp = eventDate;
    }
}
