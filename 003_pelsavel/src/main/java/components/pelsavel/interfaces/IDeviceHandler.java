/*
 * Extends the core device handler with operations on device groups built from contact locations,
 * on supply part lists and on toner orders and changes for a NetworkDevice. Only the interface is
 * shown here, so each method is described by its signature alone.
 */
package components.pelsavel.interfaces;

import components.core.contacts.Location;
import components.core.contacts.LocationList;
import components.core.device.DeviceGroup;
import components.core.device.NetworkDevice;
import components.core.device.Toner;
import components.core.device.TonerOrder;
import components.core.device.definition.DeviceDefinition;
import components.core.device.list.GroupList;
import components.core.device.list.SupplyPartList;
import components.core.netscan.ScanSettings;

import java.io.InputStream;
import java.util.List;
import java.util.logging.Logger;

/**
 * Interface to thin agent device operations manager
 */
public interface IDeviceHandler extends components.core.interfaces.IDeviceHandler {

	/**
	 * The longer overload also takes a folderPath; both return the created DeviceGroup.
	 */
	public DeviceGroup createGroupFromLocation(Location location, String folderPath,
			String contactPath, String name) throws Exception;

	public DeviceGroup createGroupFromLocation(Location location, String name, String contactPath)
			throws Exception;

	/**
	 * Takes a whole LocationList and returns nothing, unlike the single-location overloads.
	 */
	public void createGroupsFromLocations(LocationList locations) throws Exception;

	public void deleteGroup(DeviceGroup deviceGroup, String reason) throws Exception;

	/**
	 * The includeDevices flag decides whether the returned GroupList is requested with its
	 * devices.
	 */
	GroupList getDeviceGroups(String folderPath, boolean includeDevices) throws Exception;

	GroupList getDeviceGroupsWithCounter() throws Exception;

	public void loadDeviceGroups() throws Exception;

	void assignDeviceGroup(NetworkDevice device, ScanSettings settings, boolean forceFind) throws Exception;

	/**
	 * Produces a SupplyPartList from a stream split by rowsSeparator; that type is what
	 * importSuppliesList and importNeededSupplyParts accept, so the two calls can be chained.
	 */
	SupplyPartList loadSuppliesList(InputStream inputStream, String rowsSeparator)
			throws Exception;

	void importSuppliesList(SupplyPartList suppliesList, boolean fullImport) throws Exception;

	/**
	 * Unlike importSuppliesList, this variant receives a Logger from the caller.
	 */
	void importNeededSupplyParts(SupplyPartList importedSuppliesList, boolean fullImport, Logger logger)throws Exception;

	void resetSuppliesList() throws Exception;

	void clearSuppliesList() throws Exception;

	void cleanUnusedParts() throws Exception;

	void reassignParts() throws Exception;

	void removeDuplicateSupplies() throws Exception;

	/**
	 * Overload limited to one device; the no-argument form takes no device scope.
	 */
	void removeDuplicateSupplies(NetworkDevice device) throws Exception;

	void checkForTonerOrder(NetworkDevice device, DeviceDefinition devDef) throws Exception;

	/**
	 * Receives the full list of existing orders rather than a DeviceDefinition.
	 */
	void checkForTonerPackOrder(NetworkDevice device, List<TonerOrder> allOrders) throws Exception;

	void checkForTonerChange(NetworkDevice device, DeviceDefinition devDef) throws Exception;

	void checkForTonerChangeRequest(NetworkDevice device) throws Exception;

	void buildInitialTonerChanges(NetworkDevice device) throws Exception;

	void buildTonerChange(NetworkDevice device, Toner toner, boolean pack, DeviceDefinition devDef)
			throws Exception;

	/**
	 * Out of the toner build methods, this is the only one that returns a value; the pack and
	 * schedule flags are passed through by the caller.
	 */
	TonerOrder buildTonerOrder(NetworkDevice device, Toner toner, boolean pack, boolean schedule,
			DeviceDefinition devDef) throws Exception;

	void buildTonerChangeRequest(NetworkDevice device, Toner toner) throws Exception;
	

}
