package components.core.device.tickets;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import components.base.mapper.TimestampAdapter;

import java.io.Serializable;
import java.sql.Timestamp;

import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * Record of a service ticket sent for a device alert (levels and group as in the alert, see AlertServerityLevels,
 * AlertTrainingLevels and AlertGroups).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Ticket implements Serializable {
    private static final long serialVersionUID = 1L;

    public String ticketId;
    public String deviceId;
    public int alertCode;
    public int ticketServerityLevel;
    public int ticketTrainingLevel;
    public int ticketAlertGroup;
    public String ticketDescription;
    public boolean manualTicket = false;
    @XmlJavaTypeAdapter(TimestampAdapter.class)
    public Timestamp ticketDate;
    @XmlJavaTypeAdapter(TimestampAdapter.class)
    public Timestamp recordTimestamp;
}
