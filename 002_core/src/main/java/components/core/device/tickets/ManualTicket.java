package components.core.device.tickets;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Service ticket a user writes for a device in the GUI (PUT /sendTicketMail).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ManualTicket {

    public String ticketId;
    public String deviceId;
    public String subject;
    public String description;
    public String contactName;
    public String contactPhone;
    public String contactMail;
}
