package components.pelsavel.store;

import components.base.exceptions.SchemaUpdateException;
import components.base.log.LogManager;
import components.common.mapper.StoreMapper;
import components.common.objectchanges.ObjectChangesList;
import components.common.store.DataStore;
import components.common.store.DataStoreConfig;
import components.common.store.StoreDDL;
import components.core.device.Cover;
import components.core.device.DeviceAlert;
import components.core.device.DeviceGroup;
import components.core.device.InputTray;
import components.core.device.IpRange;
import components.core.device.NetworkDevice;
import components.core.device.OutputTray;
import components.core.device.PrintCounter;
import components.core.device.PrintDevice;
import components.core.device.SupplyPart;
import components.core.device.TCounter;
import components.core.device.Toner;
import components.core.device.TonerChange;
import components.core.device.TonerLevel;
import components.core.device.TonerOrder;
import components.core.device.list.DeviceList;
import components.core.device.list.GroupList;
import components.core.device.list.SupplyPartList;

import java.io.File;
import java.lang.reflect.Constructor;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Consumer;

/**
 * The database of one agent: opens (creates, updates) the store and reads and writes its rows.
 */
public class AgentStore {

	public String agentId;
	/** false while devices are loaded from a database below fix level 13: the toners keep their stored parts */
	public boolean assignParts = true;
	/** collects the object changes of a running load or sync, null otherwise */
	public ObjectChangesList changelist;

	private final DataStoreConfig storeConfig;
	private DataStore dataStore;
	private AgentStoreIdManager ids;

	public AgentStore(DataStoreConfig storeConfig, String agentId) {
		this.storeConfig = storeConfig;
		this.agentId = agentId;
	}

	/**
	 * Connects to the database, creates the schema when it is missing and runs the schema updates above its version.
	 * A given id manager (AgentStoreIdManager) is seeded from the stored ids.
	 */
	public void openDatabase(Object idManager) throws Exception {
		dataStore = DataStore.getNewInstance(storeConfig, agentId);
		dataStore.initDriver();
		try {
			dataStore.getConnection();
		} catch (SQLException e) {
			dataStore.createDatabase();
		}
		dataStore.connection.setAutoCommit(true);
		if (!dataStore.checkSchema()) {
			LogManager.logger.getLog().info("Agent: " + agentId + " -> creating database schema " + storeConfig.catalog);
			for (String sql : dataStore.getDDLStatements())
				dataStore.execStatement(sql);
			dataStore.schemaChecked = true;
		}
		dataStore.setDefaultSchema();
		readDbInfo();
		String[] updates = dataStore.getUpdateDDLStatements();
		if (updates.length > 0) {
			LogManager.logger.getLog().info("Agent: " + agentId + " -> updating database schema from version " + dataStore.dbVersion);
			try {
				for (String sql : updates)
					dataStore.execStatement(sql);
			} catch (Exception e) {
				throw new SchemaUpdateException("Unable to update the database schema of Agent: " + agentId, e);
			}
			dataStore.schemaUpdated = true;
			readDbInfo();
		}
		dataStore.setupDb();
		dataStore.dbChecked = true;
		dataStore.setIdManager(idManager);
		if (idManager instanceof AgentStoreIdManager) {
			ids = (AgentStoreIdManager) idManager;
			ids.loadStoreIds(this, null);
		}
	}

	private void readDbInfo() throws Exception {
		try (ResultSet rs = getResultSet(dataStore.getSQLStatement("dbinfo_Select"), false)) {
			if (rs.next()) {
				dataStore.dbVersion = rs.getInt("dbVersion");
				dataStore.dbFixLevel = rs.getInt("dbFixLevel");
				dataStore.dbTimestamp = rs.getTimestamp("dbTimestamp");
			}
			rs.getStatement().close();
		}
	}

	public void closeDatabase() throws SQLException {
		if (dataStore != null)
			dataStore.closeConnection();
	}

	public DataStore getDataStore() {
		return dataStore;
	}

	public int getVersion() {
		return dataStore.dbVersion;
	}

	public int getFixLevel() {
		return dataStore.dbFixLevel;
	}

	public void setFixLevel(int fixLevel) throws Exception {
		execStatement(String.format(dataStore.getSQLStatement("dbinfo_FixLevel"), fixLevel));
		dataStore.dbFixLevel = fixLevel;
	}

	/** runs the statements of a SQL script file; false if there is no such file */
	public boolean runScript(String file) throws Exception {
		if (!new File(file).isFile())
			return false;
		LogManager.logger.getLog().info("Agent: " + agentId + " -> running SQL script: " + file);
		for (String sql : StoreDDL.readStatements(file))
			execStatement(sql);
		return true;
	}

	public void execStatement(String sql) throws Exception {
		dataStore.execStatement(sql);
	}

	/** a result set of the query; its statement is closed by the caller (rs.getStatement().close()) */
	public ResultSet getResultSet(String sql, boolean updatable) throws SQLException {
		Statement stmt = dataStore.getConnection().createStatement(ResultSet.TYPE_FORWARD_ONLY,
				updatable ? ResultSet.CONCUR_UPDATABLE : ResultSet.CONCUR_READ_ONLY);
		stmt.setFetchSize(dataStore.fetch_size);
		try {
			return stmt.executeQuery(sql.replace("${schemaname}", storeConfig.catalog));
		} catch (SQLException e) {
			stmt.close();
			throw e;
		}
	}

	/** like getResultSet, tried up to the given times with a second between the tries */
	public ResultSet getResultSet(String sql, boolean updatable, int tries) throws Exception {
		for (int i = 1;; i++) {
			try {
				return getResultSet(sql, updatable);
			} catch (SQLException e) {
				if (i >= tries)
					throw e;
				Thread.sleep(1000);
			}
		}
	}

	/** reads the rows of a table (named selects &lt;table&gt;_Select/_Where/_Order) into new objects of the type */
	public <T> void load(String table, String filter, String order, int limit, int offset, Class<T> type, Consumer<T> sink) throws Exception {
		Constructor<T> ctor = type.getDeclaredConstructor();
		ctor.setAccessible(true);
		try (ResultSet rs = getResultSet(dataStore.prepareSelectStatement(table, filter, order, limit, offset), false)) {
			while (rs.next()) {
				T obj = ctor.newInstance();
				StoreMapper.fill(rs, obj);
				sink.accept(obj);
			}
			rs.getStatement().close();
		}
	}

	/** writes one row of a table from the fields of the sources, keyed by &lt;table&gt;_Key */
	public void persist(String table, Object... sources) throws Exception {
		StoreMapper.persist(dataStore.getConnection(), table, dataStore.getSQLStatement(table + "_Key").toLowerCase().split(","), sources);
	}

	/** deletes the rows of a table that match the condition (with ? parameters) */
	public int delete(String table, String where, Object... params) throws Exception {
		return StoreMapper.execute(dataStore.getConnection(), "DELETE FROM " + table + " WHERE " + where, Arrays.asList(params));
	}

	public AgentStoreIdManager getIdManager() {
		return ids;
	}

	/** deletes the rows of a child table of the parent whose keys are not in the list */
	private void deleteOthers(String table, String parentColumn, String parentId, List<?> rows, Function<Object, Object> key) throws Exception {
		List<Object> params = new ArrayList<>();
		params.add(parentId);
		StringBuilder where = new StringBuilder(parentColumn + " = ?");
		if (!rows.isEmpty()) {
			where.append(" AND ").append(dataStore.getSQLStatement(table + "_Key")).append(" NOT IN (");
			for (Object row : rows) {
				where.append(params.size() > 1 ? ",?" : "?");
				params.add(key.apply(row));
			}
			where.append(")");
		}
		delete(table, where.toString(), params.toArray());
	}

	private static String and(String filter, String condition) {
		return filter == null || filter.trim().isEmpty() ? condition : "(" + filter + ") AND " + condition;
	}

	private static String quote(String value) {
		return "'" + (value == null ? "" : value.replace("'", "''")) + "'";
	}

	// ---- devices

	/** loads the devices that are not deleted with their supplies, current levels and counters, current alerts and trays */
	public void loadDevices(DeviceList devices) throws Exception {
		Map<String, NetworkDevice> byId = new HashMap<>();
		Map<String, Toner> toners = new HashMap<>();
		try (ResultSet rs = getResultSet(dataStore.prepareSelectStatement("devices", "deleted = " + dataStore.falseString, null, 0, 0), false)) {
			while (rs.next()) {
				NetworkDevice d = new NetworkDevice(agentId);
				PrintDevice p = new PrintDevice();
				StoreMapper.fill(rs, d, p);
				d.agentId = agentId;
				if (d.isPrinter() || d.isScanner()) {
					d.printDevice = p;
					d.initPrintDevice();
				}
				byId.put(d.deviceId, d);
			}
			rs.getStatement().close();
		}
		load("toners", null, null, 0, 0, Toner.class, t -> {
			NetworkDevice d = byId.get(t.deviceId);
			if (d != null && d.printDevice != null) {
				d.printDevice.toners.add(t);
				toners.put(t.tonerId, t);
			}
		});
		load("tonerlevels", "tonerLevelId IN (SELECT MAX(tonerLevelId) FROM tonerlevels GROUP BY tonerId)", null, 0, 0, TonerLevel.class, l -> {
			if (toners.containsKey(l.tonerId))
				toners.get(l.tonerId).tonerLevels.add(l);
		});
		load("inctonerlevels", null, null, 0, 0, TonerLevel.class, l -> {
			if (toners.containsKey(l.tonerId))
				toners.get(l.tonerId).incLevels.add(l);
		});
		load("counters", "counterId IN (SELECT MAX(counterId) FROM counters GROUP BY deviceId, counterType)", null, 0, 0, PrintCounter.class,
				c -> print(byId, c.deviceId, p -> p.counters.add(c)));
		load("alerts", "clearedTime IS NULL", null, 0, 0, DeviceAlert.class, a -> print(byId, a.deviceId, p -> p.alerts.add(a)));
		load("inputtrays", null, null, 0, 0, InputTray.class, t -> print(byId, t.deviceId, p -> p.inputTrays.add(t)));
		load("outputtrays", null, null, 0, 0, OutputTray.class, t -> print(byId, t.deviceId, p -> p.outputTrays.add(t)));
		load("covers", null, null, 0, 0, Cover.class, c -> print(byId, c.deviceId, p -> p.covers.add(c)));
		devices.getWriteLock();
		try {
			for (NetworkDevice d : byId.values()) {
				d.setParent(d);
				if (assignParts && d.printDevice != null)
					for (Toner t : d.printDevice.toners)
						d.reassignPart(t);
				devices.add(d);
			}
		} finally {
			devices.releaseWriteLock();
		}
	}

	private static void print(Map<String, NetworkDevice> devices, String deviceId, Consumer<PrintDevice> action) {
		NetworkDevice d = devices.get(deviceId);
		if (d != null && d.printDevice != null)
			action.accept(d.printDevice);
	}

	/** writes the device with all its print data */
	public void persistDeviceFull(NetworkDevice device) throws Exception {
		if (device.deviceId == null)
			device.deviceId = ids.getDeviceId();
		if (device.deviceAdded == null)
			device.deviceAdded = new Timestamp(System.currentTimeMillis());
		persist("devices", device, device.printDevice);
		PrintDevice p = device.printDevice;
		if (p == null)
			return;
		for (Toner t : p.toners) {
			if (t.tonerId == null)
				t.tonerId = ids.getTonerId();
			t.deviceId = device.deviceId;
			t.agentId = agentId;
			persist("toners", t);
		}
		deleteOthers("toners", "deviceId", device.deviceId, p.toners, t -> ((Toner) t).tonerId);
		persistTonerLevels(device);
		persistCounters(device);
		persistAlerts(device, true);
		persistInputTrays(device);
		for (OutputTray t : p.outputTrays) {
			if (t.trayId == null)
				t.trayId = ids.getOutputTrayId();
			t.deviceId = device.deviceId;
			persist("outputtrays", t);
		}
		deleteOthers("outputtrays", "deviceId", device.deviceId, p.outputTrays, t -> ((OutputTray) t).trayId);
		for (Cover c : p.covers) {
			if (c.coverId == null)
				c.coverId = ids.getCoverId();
			c.deviceId = device.deviceId;
			persist("covers", c);
		}
		deleteOthers("covers", "deviceId", device.deviceId, p.covers, c -> ((Cover) c).coverId);
	}

	/** new levels get an id and are added, the current level of each toner is updated; held back levels are kept as they are */
	public void persistTonerLevels(NetworkDevice device) throws Exception {
		for (Toner t : device.printDevice.toners) {
			for (TonerLevel l : t.tonerLevels) {
				if (l.tonerLevelId == 0)
					persistLevel("tonerlevels", device, t, l);
			}
			persistLastTonerLevel(device, t);
			for (TonerLevel l : t.incLevels)
				persistLevel("inctonerlevels", device, t, l);
			deleteOthers("inctonerlevels", "tonerId", t.tonerId, t.incLevels, l -> ((TonerLevel) l).tonerLevelId);
		}
	}

	public void persistLastTonerLevels(NetworkDevice device) throws Exception {
		for (Toner t : device.printDevice.toners)
			persistLastTonerLevel(device, t);
	}

	private void persistLastTonerLevel(NetworkDevice device, Toner t) throws Exception {
		TonerLevel max = t.tonerLevels.getMaxLevel();
		if (max != null)
			persistLevel("tonerlevels", device, t, max);
	}

	private void persistLevel(String table, NetworkDevice device, Toner t, TonerLevel l) throws Exception {
		if (l.tonerLevelId == 0)
			l.tonerLevelId = ids.getTonerLevelId();
		l.deviceId = device.deviceId;
		l.tonerId = t.tonerId;
		persist(table, l);
	}

	/** new counter readings get an id and are added, the current reading of each type is updated */
	public void persistCounters(NetworkDevice device) throws Exception {
		List<PrintCounter> rows = new ArrayList<>();
		for (PrintCounter c : device.printDevice.counters)
			if (c.counterId == 0)
				rows.add(c);
		PrintCounter max = device.printDevice.counters.getMaxCounter();
		if (max != null && !rows.contains(max))
			rows.add(max);
		for (PrintCounter c : rows) {
			if (c.counterId == 0)
				c.counterId = ids.getCounterId();
			c.deviceId = device.deviceId;
			persist("counters", c);
		}
	}

	/**
	 * Adds the new current alerts and marks the stored alerts the device no longer has as cleared;
	 * with force the known current alerts are written again.
	 */
	public void persistAlerts(NetworkDevice device, boolean force) throws Exception {
		List<Object> current = new ArrayList<>();
		current.add(device.deviceId);
		StringBuilder where = new StringBuilder("deviceId = ? AND clearedTime IS NULL");
		for (DeviceAlert a : device.printDevice.alerts) {
			boolean added = a.alertId == 0;
			if (added)
				a.alertId = ids.getAlertId();
			a.deviceId = device.deviceId;
			if (added || force)
				persist("alerts", a);
			where.append(current.size() == 1 ? " AND alertId NOT IN (?" : ",?");
			current.add(a.alertId);
		}
		if (current.size() > 1)
			where.append(")");
		StoreMapper.execute(dataStore.getConnection(), "UPDATE alerts SET clearedTime = CURRENT_TIMESTAMP WHERE " + where, current);
	}

	public void persistInputTrays(NetworkDevice device) throws Exception {
		for (InputTray t : device.printDevice.inputTrays) {
			if (t.trayId == null)
				t.trayId = ids.getInputTrayId();
			t.deviceId = device.deviceId;
			persist("inputtrays", t);
		}
		deleteOthers("inputtrays", "deviceId", device.deviceId, device.printDevice.inputTrays, t -> ((InputTray) t).trayId);
	}

	// ---- history of one device or toner (sync, reports)

	public void fillAlerts(NetworkDevice device, String filter, String order, int limit, int offset) throws Exception {
		load("alerts", and(filter, "deviceId = " + quote(device.deviceId)), order, limit, offset, DeviceAlert.class, device.printDevice.alerts::add);
		device.setParent(device);
	}

	public void fillPrintCounters(NetworkDevice device, String filter, String order, int limit, int offset) throws Exception {
		load("counters", and(filter, "deviceId = " + quote(device.deviceId)), order, limit, offset, PrintCounter.class, device.printDevice.counters::add);
	}

	public void fillTonerLevels(Toner toner, String filter, String order, int limit, int offset) throws Exception {
		load("tonerlevels", and(filter, "tonerId = " + quote(toner.tonerId)), order, limit, offset, TonerLevel.class, toner.tonerLevels::add);
	}

	public void fillTonerOrders(Toner toner, String filter, String order, int limit, int offset) throws Exception {
		load("tonerorders", and(filter, "tonerId = " + quote(toner.tonerId)), order, limit, offset, TonerOrder.class, toner.tonerOrders::add);
	}

	public void fillTonerChanges(Toner toner, String filter, String order, int limit, int offset) throws Exception {
		load("tonerchanges", and(filter, "tonerId = " + quote(toner.tonerId)), order, limit, offset, TonerChange.class, toner.tonerChanges::add);
	}

	/** the last toner changes of every toner, the base of the reach estimation */
	public void loadTonerReachCalculationBase(DeviceList devices, int lastChanges) throws Exception {
		devices.getReadLock();
		try {
			for (NetworkDevice d : devices) {
				if (d.printDevice == null)
					continue;
				for (Toner t : d.printDevice.toners) {
					t.tonerChanges.clear();
					fillTonerChanges(t, null, "tonerChangeId DESC", lastChanges, 0);
				}
			}
		} finally {
			devices.releaseReadLock();
		}
	}

	/** the last extended counter reading (tc1..tc50) of every device */
	public void loadTCounters(DeviceList devices) throws Exception {
		Map<String, TCounter> last = new HashMap<>();
		load("tcounters", "counterId IN (SELECT MAX(counterId) FROM tcounters GROUP BY deviceId)", null, 0, 0, TCounter.class,
				c -> last.put(c.deviceId, c));
		devices.getReadLock();
		try {
			for (NetworkDevice d : devices)
				if (d.printDevice != null && last.containsKey(d.deviceId))
					d.printDevice.tCounter = last.get(d.deviceId);
		} finally {
			devices.releaseReadLock();
		}
	}

	// ---- groups and parts

	public void loadDeviceGroups(GroupList groups) throws Exception {
		Map<String, DeviceGroup> byId = new HashMap<>();
		load("devicegroups", null, null, 0, 0, DeviceGroup.class, g -> byId.put(g.groupId, g));
		load("ipranges", null, null, 0, 0, IpRange.class, r -> {
			if (byId.containsKey(r.groupId))
				byId.get(r.groupId).ipRanges.add(r);
		});
		groups.getWriteLock();
		try {
			groups.addAll(byId.values());
		} finally {
			groups.releaseWriteLock();
		}
	}

	public void persistDeviceGroup(DeviceGroup group) throws Exception {
		if (group.groupId == null)
			group.groupId = ids.getDeviceGroupId();
		persist("devicegroups", group);
		for (IpRange r : group.ipRanges) {
			if (r.rangeId == null || r.rangeId.isEmpty())
				r.rangeId = ids.getRangeId();
			r.groupId = group.groupId;
			persist("ipranges", r);
		}
		deleteOthers("ipranges", "groupId", group.groupId, group.ipRanges, r -> ((IpRange) r).rangeId);
	}

	public void loadSupplyParts(SupplyPartList parts) throws Exception {
		List<SupplyPart> list = new ArrayList<>();
		load("supplyparts", null, null, 0, 0, SupplyPart.class, list::add);
		parts.getWriteLock();
		try {
			parts.addAll(list);
		} finally {
			parts.releaseWriteLock();
		}
	}

	public void persistSupplyPart(SupplyPart part) throws Exception {
		if (part.partId == null)
			part.partId = ids.getPartId();
		persist("supplyparts", part);
	}

	public void deletePart(SupplyPart part) throws Exception {
		delete("supplyparts", "partId = ?", part.partId);
	}
}
