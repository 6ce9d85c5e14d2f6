package components.pelsavel.handler;

import components.base.log.LogManager;
import components.common.configuration.DatabaseConfig;
import components.common.mapper.StoreMapper;
import components.common.objectchanges.ObjectChange;
import components.common.objectchanges.ObjectChangesList;
import components.common.store.DataStore;
import components.common.store.StoreIdManager;
import components.core.device.DeviceGroup;
import components.core.device.NetworkDevice;
import components.core.device.SupplyPart;
import components.core.device.Toner;
import components.core.device.list.DeviceList;
import components.core.device.list.TonerLevelList;
import components.core.device.TonerLevel;
import components.pelsavel.interfaces.IStoreHandler;
import components.pelsavel.manager.AgentManager;
import components.pelsavel.store.AgentStore;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.logging.Logger;

/**
 * Database access of one agent (one connection, used by one thread).
 */
public class StoreHandler implements IStoreHandler {

	private final AgentStore store;
	private StoreHandler(AgentStore store) {
		this.store = store;
	}

	/** opens the agent's store of the selected engine; compacts or defrags it when asked for or due */
	public static IStoreHandler getNewInstance(String agentId, StoreIdManager idManager, DatabaseConfig databaseConfig) throws Exception {
		if (databaseConfig == null) {
			databaseConfig = AgentManager.getInstance().getConfigHandler(agentId).getDatabaseConfig();
		}
		AgentStore store = new AgentStore(databaseConfig.getStoreConfig(), agentId);
		store.openDatabase(idManager);
		DataStore ds = store.getDataStore();
		if (ds.supportsCompact && (databaseConfig.isCompactOnStart() || ds.dbNeedsCompact())) {
			LogManager.logger.getLog().info("Agent: " + agentId + " -> compacting database");
			ds.compactDb();
			ds.lastDbCompact = new Date();
			ds.storeConfig.updateLastDbCompact(ds.lastDbCompact);
			store.closeDatabase();
			store.openDatabase(idManager);
		} else if (ds.supportsDefrag && (databaseConfig.isDefragOnStart() || ds.dbNeedsDefrag())) {
			LogManager.logger.getLog().info("Agent: " + agentId + " -> defragmenting database");
			ds.checkpointDb(true);
			ds.lastDbDefrag = new Date();
			ds.storeConfig.updateLastDbDefrag(ds.lastDbDefrag);
		}
		return new StoreHandler(store);
	}

	/**
	 * Copies the rows of all tables (statement copyTables) from one store into another. Unless append is set the
	 * target tables are emptied first.
	 */
	public static void copyStore(AgentStore src, AgentStore dst, boolean append, Logger log) throws Exception {
		if (log == null)
			log = LogManager.logger.getLog();
		DataStore from = src.getDataStore();
		DataStore to = dst.getDataStore();
		String[] tables = from.getSQLStatement("copyTables").split(",");
		if (!append)
			for (int i = tables.length - 1; i >= 0; i--)
				to.clearStoreTable(tables[i]);
		for (String table : tables) {
			List<String> cols = new ArrayList<>(List.of(StoreMapper.columns(to.getConnection(), table)));
			cols.retainAll(List.of(StoreMapper.columns(from.getConnection(), table)));
			String sql = "INSERT INTO " + table + " (" + String.join(",", cols) + ") VALUES (" + "?,".repeat(cols.size() - 1) + "?)";
			int rows = 0;
			try (ResultSet rs = src.getResultSet("SELECT " + String.join(",", cols) + " FROM " + table, false);
					PreparedStatement ps = to.getConnection().prepareStatement(sql)) {
				ResultSetMetaData md = rs.getMetaData();
				while (rs.next()) {
					for (int i = 1; i <= md.getColumnCount(); i++)
						ps.setObject(i, rs.getObject(i));
					ps.addBatch();
					if (++rows % 1000 == 0)
						ps.executeBatch();
				}
				if (rows % 1000 != 0)
					ps.executeBatch();
				rs.getStatement().close();
			}
			log.info("Agent: " + dst.agentId + " -> copied " + rows + " rows of table " + table);
		}
		reloadIds(dst);
	}

	private static void reloadIds(AgentStore store) throws Exception {
		if (store.getIdManager() != null) {
			store.getIdManager().loaded = false;
			store.getIdManager().loadStoreIds(store, null);
		}
	}

	@Override
	public AgentStore getStore() {
		return store;
	}

	@Override
	public void close() throws Exception {
		store.closeDatabase();
	}

	@Override
	public void refreshStoreIds() throws Exception {
		reloadIds(store);
	}

	@Override
	public void persistObjectChanges(ObjectChangesList changes) throws Exception {
		changes.getReadLock();
		try {
			for (ObjectChange c : changes) {
				if (c.changeId == 0)
					c.changeId = store.getIdManager().getObjectChangeId();
				store.persist("objectchanges", c);
			}
		} finally {
			changes.releaseReadLock();
		}
	}

	@Override
	public void clearObjectChanges(String objectId) throws Exception {
		store.delete("objectchanges", "objectId = ?", objectId);
	}

	@Override
	public void fillObjectChanges(ObjectChangesList changes, String filter, String order, int limit, int offset) throws Exception {
		List<ObjectChange> list = new ArrayList<>();
		store.load("objectchanges", filter, order, limit, offset, ObjectChange.class, list::add);
		changes.getWriteLock();
		try {
			changes.addAll(list);
		} finally {
			changes.releaseWriteLock();
		}
	}

	@Override
	public void fillIncTonerLevels(TonerLevelList levels, String filter, String order, int limit, int offset) throws Exception {
		store.load("inctonerlevels", filter, order, limit, offset, TonerLevel.class, levels::add);
	}

	@Override
	public void fillAlerts(NetworkDevice device, String filter, String order, int limit, int offset) throws Exception {
		store.fillAlerts(device, filter, order, limit, offset);
	}

	@Override
	public void fillPrintCounters(NetworkDevice device, String filter, String order, int limit, int offset) throws Exception {
		store.fillPrintCounters(device, filter, order, limit, offset);
	}

	@Override
	public void fillTonerLevels(NetworkDevice device, Toner toner, String filter, String order, int limit, int offset) throws Exception {
		store.fillTonerLevels(toner, filter, order, limit, offset);
	}

	@Override
	public void fillTonerOrders(NetworkDevice device, Toner toner, String filter, String order, int limit, int offset) throws Exception {
		store.fillTonerOrders(toner, filter, order, limit, offset);
	}

	@Override
	public void fillTonerChanges(NetworkDevice device, Toner toner, String filter, String order, int limit, int offset) throws Exception {
		store.fillTonerChanges(toner, filter, order, limit, offset);
	}

	@Override
	public void persistDeviceFull(NetworkDevice device) throws Exception {
		device.getWriteLock(null);
		try {
			store.persistDeviceFull(device);
		} finally {
			device.releaseWriteLock(null);
		}
	}

	@Override
	public void persistDevicesFull(DeviceList devices) throws Exception {
		devices.getReadLock();
		try {
			for (NetworkDevice d : devices)
				persistDeviceFull(d);
		} finally {
			devices.releaseReadLock();
		}
	}

	@Override
	public void persistCounters(NetworkDevice device) throws Exception {
		store.persistCounters(device);
	}

	@Override
	public void persistTonerLevels(NetworkDevice device) throws Exception {
		store.persistTonerLevels(device);
	}

	@Override
	public void persistLastTonerLevels(NetworkDevice device) throws Exception {
		store.persistLastTonerLevels(device);
	}

	@Override
	public void persistAlerts(NetworkDevice device, boolean force) throws Exception {
		store.persistAlerts(device, force);
	}

	@Override
	public void persistInputTrays(NetworkDevice device) throws Exception {
		store.persistInputTrays(device);
	}

	@Override
	public void persistDeviceGroup(DeviceGroup group) throws Exception {
		store.persistDeviceGroup(group);
	}

	@Override
	public void persistSupplyPart(SupplyPart part) throws Exception {
		store.persistSupplyPart(part);
	}

	@Override
	public void deletePart(SupplyPart part) throws Exception {
		store.deletePart(part);
	}

	@Override
	public void loadTCounters(DeviceList devices) throws Exception {
		store.loadTCounters(devices);
	}

	@Override
	public void loadTonerReachCalculationBase(DeviceList devices, int lastChanges) throws Exception {
		store.loadTonerReachCalculationBase(devices, lastChanges);
	}
}
