package components.core.contacts;

import components.common.contacts.Contact;

import java.sql.Timestamp;

/**
 * The customer whose printers the agent monitors, with its backend logins
 */
public class Customer extends Contact {

    public UserLoginList logins = new UserLoginList();
    public Timestamp recordTimestamp;

    public void updateTimestamp() {
        recordTimestamp = new Timestamp(System.currentTimeMillis());
    }
}
