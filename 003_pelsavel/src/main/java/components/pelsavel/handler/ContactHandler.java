package components.pelsavel.handler;

import components.base.utils.StringUtils;
import components.common.backend.login.UserLogin;
import components.common.mapper.JSONMapper;
import components.core.contacts.Client;
import components.core.contacts.Customer;
import components.core.contacts.Location;
import components.core.contacts.LocationList;
import components.core.contacts.RecipientGroup;
import components.core.interfaces.IContactHandler;
import components.pelsavel.manager.AgentManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Contacts of the agent, kept in its config folder: the client (Client.xml, with the backend logins),
 * the customer (Customer.json), the locations (Locations.json) and the recipient groups (RecipientGroups.json)
 */
public class ContactHandler implements IContactHandler {

    /** contact and user id of the built-in client and its admin login */
    static final String CLIENT_ID = "11111111111111111111111111111111";

    private final String agentId;
    private Client client = new Client();
    private Customer customer = new Customer();
    private LocationList locations = new LocationList();
    private List<RecipientGroup> recipientGroups = new ArrayList<>();

    private ContactHandler(String agentId) {
        this.agentId = agentId;
    }

    /**
     * @param setupDefaults creates the client with its admin login when the agent has none yet
     */
    public static IContactHandler getNewInstance(String agentId, boolean setupDefaults) throws Exception {
        ContactHandler instance = new ContactHandler(agentId);
        String path = instance.configPath();
        if (!instance.client.load(path) && setupDefaults) {
            instance.client.contactId = CLIENT_ID;
            UserLogin admin = new UserLogin();
            admin.contactId = CLIENT_ID;
            admin.userId = CLIENT_ID;
            admin.userLogin = "admin";
            admin.userPassword = "admin";
            admin.manageConfig = true;
            admin.manageDevices = true;
            admin.manageUsers = true;
            admin.manageNotifications = true;
            admin.viewStatistics = true;
            admin.useServiceModule = true;
            admin.writeAccess = true;
            instance.client.logins.add(admin);
            instance.client.save(path);
        }
        if (new File(path + "/Customer.json").exists()) {
            instance.customer = JSONMapper.fromJSON(read(path + "/Customer.json"), Customer.class);
        }
        if (new File(path + "/Locations.json").exists()) {
            instance.locations = JSONMapper.fromJSON(read(path + "/Locations.json"), LocationList.class);
        }
        if (instance.locations.isEmpty() && setupDefaults) {
            // the first location is the agent's own (contactType 6), the one synced with the master
            Location agentLocation = new Location();
            agentLocation.contactId = StringUtils.getUUIDString();
            agentLocation.contactType = 6;
            instance.locations.add(agentLocation);
            instance.persistLocations();
        }
        if (new File(path + "/RecipientGroups.json").exists()) {
            instance.recipientGroups = Arrays.asList(JSONMapper.fromJSON(read(path + "/RecipientGroups.json"), RecipientGroup[].class));
        }
        return instance;
    }

    private String configPath() {
        return AgentManager.getInstance().getConfigHandler(agentId).getConfigPath();
    }

    private static String read(String file) throws Exception {
        return new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8);
    }

    private void write(String name, Object data) throws Exception {
        Files.write(Paths.get(configPath(), name), JSONMapper.toJSON(data).getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public synchronized Client getClient() {
        return client;
    }

    @Override
    public synchronized void importClient(Client client) throws Exception {
        client.save(configPath());
        this.client = client;
    }

    @Override
    public synchronized Customer getCustomer() {
        return customer;
    }

    @Override
    public synchronized void persistCustomer() throws Exception {
        write("Customer.json", customer);
    }

    @Override
    public synchronized LocationList getLocations() {
        return locations;
    }

    @Override
    public synchronized void persistLocations() throws Exception {
        locations.getReadLock();
        try {
            write("Locations.json", locations);
        } finally {
            locations.releaseReadLock();
        }
    }

    @Override
    public synchronized void deleteLocation(Location location) throws Exception {
        locations.getWriteLock();
        try {
            locations.remove(location);
        } finally {
            locations.releaseWriteLock();
        }
        persistLocations();
    }

    @Override
    public synchronized List<RecipientGroup> getRecipientGroups() {
        return recipientGroups;
    }
}
