package components.core.contacts;

import components.common.contacts.Contact;

import java.util.ArrayList;
import java.util.List;

/**
 * A named group of notification recipients; the ticket recipients get ticket mails for the group's devices
 */
public class RecipientGroup {

    public String groupId;
    public String groupName;
    public List<Contact> recipientsTicket = new ArrayList<>();

    public List<Contact> getRecipientsTicket() {
        return recipientsTicket;
    }
}
