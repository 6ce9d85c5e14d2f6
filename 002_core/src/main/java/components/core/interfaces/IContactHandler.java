package components.core.interfaces;

import components.core.contacts.Client;
import components.core.contacts.Customer;
import components.core.contacts.Location;
import components.core.contacts.LocationList;
import components.core.contacts.RecipientGroup;

import java.util.List;

/**
 * Contacts of one agent: its client, customer and locations
 */
public interface IContactHandler {

    public abstract Client getClient();

    public abstract void importClient(Client client) throws Exception;

    public abstract Customer getCustomer();

    public abstract void persistCustomer() throws Exception;

    public abstract LocationList getLocations();

    public abstract void persistLocations() throws Exception;

    public abstract void deleteLocation(Location location) throws Exception;

    public abstract List<RecipientGroup> getRecipientGroups();
}
