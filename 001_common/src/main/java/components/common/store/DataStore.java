/*
 * Abstract base for one database store. getNewInstance creates the engine-specific subclass by
 * reflection and gives it the config, named SQL statements, DDL and the saved maintenance dates.
 * The store keeps a single shared connection, the engine's SQL helper strings and capability
 * flags. Subclasses open, check, back up and maintain the database. Shared code here builds select
 * statements from named templates, runs single statements with a commit, and decides from the
 * saved dates whether compaction or defragmentation is due.
 */
package components.common.store;

import components.base.log.LogManager;
import components.base.utils.RuntimeUtils;
import components.base.utils.StringUtils;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public abstract class DataStore {

	protected StoreStatements statements;
	protected StoreDDL storeDDL;
	
	public DataStoreConfig storeConfig;
	public DbEngineTypes dbEngineType;
	
	public Connection connection = null;
	public String embeddedPath = "";
	/**
	 * Static and shared by all stores, indexed by dbEngineType.getValue(), so each engine's driver
	 * class is loaded once per JVM. Engine values must stay below the array length of 5.
	 */
	public static boolean[] driverInitialized = {false,false,false,false,false};
	public boolean dbChecked=false;
	public boolean schemaChecked=false;
	public boolean supportsCompact=false;
	public boolean supportsDefrag=false;
	public boolean schemaUpdated=false;
	public boolean supportsBackup = false;
	public boolean supportsThreading=false;
	/**
	 * Passed to storeDDL.getUpdateDDL to choose which schema updates apply.
	 */
	public int dbVersion = 1;
	public int dbFixLevel = 0;
	public int cachedRows = 500;
	public int cacheSize = 5000;
	public int defrag_limit = 40;	
	public boolean write_delay = false;	
	public int write_delay_time = 0;
	public int nio_size = 256;
	public int fetch_size = 1000;
	public String tcm = "MVCC";
	public Timestamp dbTimestamp;
	public Date lastDbCompact;
	public Date lastDbDefrag;
	public int compactDbAfterDays=180;
	public int defragDbAfterDays=90;
	
	/**
	 * Format templates in which %s stands for the column expression to wrap.
	 */
	public String lowerCaseFunc = "lcase(%s)";
	public String upperCaseFunc = "ucase(%s)";
	public String trueString = "'true'";
	public String falseString = "'false'";
	public String trueValue = "true";
	public String falseValue = "false";
	public String hourFunc = "hour(%s)";
	public String timestampFormat = "yyyy-MM-dd HH:mm:ss.SSSS";
	public String dateFormat = "yyyy-MM-dd";
	/**
	 * The fixed digits mark the first and last instant of a second, and the two datestamp patterns
	 * below mark those of a day.
	 */
	public String timestampFormatEnd = "yyyy-MM-dd HH:mm:ss.9999";
	public String timestampFormatStart = "yyyy-MM-dd HH:mm:ss.0000";
	public String datestampFormatStart = "yyyy-MM-dd 00:00:00.000";
	public String datestampFormatEnd = "yyyy-MM-dd 23:59:59.999";
	public String dbDriverVersion = "";
	public String dbDriverName = "";
	public String id;	
	/**
	 * Static and indexed like driverInitialized. getConnection appends a non-empty entry to the
	 * reported driver version.
	 */
	public static String[] dbDriverJDK = {"","","","",""};
	public boolean isDriverInitialized() {
		return driverInitialized[dbEngineType.getValue()];
	}
	public void setDriverInitialized() {
		driverInitialized[dbEngineType.getValue()]=true;
	}
	public abstract String getProtocolString();
	public abstract boolean checkSchema() throws SQLException;
	public abstract void createDatabase() throws SQLException;
	public abstract void backupDatabase(String backupPath, boolean compressed, boolean blocking) throws SQLException;
	public abstract void backupDatabase(String backupPath, String backupFile, String basePath, String subPath) throws Exception;
	public abstract void checkDatabase() throws SQLException;
	public abstract void compactDb() throws SQLException;
	public abstract void shutdownDb() throws SQLException;
	public abstract void checkpointDb(boolean defrag) throws SQLException;
	public abstract void setupDb() throws SQLException;
	public abstract Connection getNewConnection() throws SQLException;


	public abstract Object getIdManager();
	public abstract void setIdManager(Object idManager);	
	public abstract void changePassword(String username, String password) throws Exception;
	
	public void closeConnection() throws SQLException {
		if (connection!=null && !connection.isClosed()) {
			connection.close();
		}
		// The field is cleared in every case, so getConnection returns null until a subclass sets
		// a new connection.
		connection = null;
	}	
	public void setDefaultSchema() throws SQLException {
		try {
			// Uses the upper-cased catalog as schema. Any exception, including one from a null
			// connection, reaches callers as SQLException.
			connection.setSchema(storeConfig.catalog.toUpperCase());
		} catch (Exception e) {
			throw new SQLException(e);
		}
	}
	
	public boolean dbNeedsCompact() {
		boolean result = false;
		// Without compaction support this returns false and leaves the date alone.
		if (supportsCompact) {
			if (lastDbCompact==null) {
				// With no recorded date, the first call stores now and reports false, so the first
				// compaction becomes due compactDbAfterDays later.
				lastDbCompact = new Date();
				storeConfig.updateLastDbCompact(lastDbCompact);
			} else {
				Calendar cal1 = Calendar.getInstance();
				Calendar cal2 = Calendar.getInstance();
				cal1.setTime(lastDbCompact);
				// Example: last compact on day 0 with 180 days gives day 180, and true is returned
				// only once now is after that point.
				cal1.add(Calendar.DAY_OF_YEAR, compactDbAfterDays);
				if (cal2.after(cal1)) 
					result=true;					
			}
		}
		return result;
	}

	/**
	 * Works like dbNeedsCompact, using lastDbDefrag, defragDbAfterDays and the separately
	 * persisted defrag date.
	 */
	public boolean dbNeedsDefrag() {
		boolean result = false;
		if (supportsDefrag) {
			if (lastDbDefrag==null) {
				lastDbDefrag = new Date();
				storeConfig.updateLastDbDefrag(lastDbDefrag);				
			} else {
				Calendar cal1 = Calendar.getInstance();
				Calendar cal2 = Calendar.getInstance();
				cal1.setTime(lastDbDefrag);
				cal1.add(Calendar.DAY_OF_YEAR, defragDbAfterDays);
				if (cal2.after(cal1)) 
					result=true;					
			}
		}
		return result;
	}

	public boolean checkDb() {
		// Only success is cached. A failure leaves dbChecked false, so the next call tries
		// getConnection again.
		boolean result = this.dbChecked;
		if (!dbChecked)
			try {				
				getConnection();
				dbChecked=true;
				result = true;
			} catch (Exception e) {
			}
		return result;
	}
	
	
	public void initDriver() throws SQLException {
	    try {
	    	if (!isDriverInitialized()) {
	    		// Loading the driver class by name makes it available to JDBC. The flag is set
	    		// only after loading succeeds, so a failed load is retried next time.
	    		Class.forName(dbEngineType.getDriverName());
	    		setDriverInitialized();
	    	}
	    } catch (ClassNotFoundException e) {
	    	throw new SQLException("Unable to initiate driver for Db Engine",e);
		} catch (Exception e) {
			throw new SQLException(e);
		}      
	}
	
	public String getSQLStatement(String name) {
		return statements.getStatement(name);
	} 
	public String[] getDDLStatements() {
		return storeDDL.getSchemaDDL();
	}
	public String[] getUpdateDDLStatements() {
		return storeDDL.getUpdateDDL(this.dbVersion);
	}	

	/*
	 * Helper function to prepare a select statement
	 * Will put in the conditions and resultset-limiters.
	 */
	public String prepareSelectStatement(String name,String filter, String order, int limit, int offset) {
		//this prepares the select statement for queries.
		String usedSelect = getSQLStatement(name + "_Select");
		// Template names are the given name plus a suffix, and offset and limit templates are
		// shared by all names. The filter is appended in parentheses after the _Where text.
		String usedWhere = getSQLStatement(name + "_Where");
		String usedFilter = StringUtils.isNullOrEmpty(filter) ? "" : usedWhere + " (" + filter + ")";
		String usedOrder = StringUtils.isNullOrEmpty(order) ? getSQLStatement(name + "_Order") : "order by " + order;
		// Offset 0 selects the top-limit template with no offset clause. Any other offset pairs
		// the offset template with the next-limit template.
		String usedOffset = (offset == 0) ? "" : getSQLStatement("selectOffset");
		String usedLimit = (offset == 0) ? getSQLStatement("selectTopLimit") : getSQLStatement("selectNextLimit");
		// A limit of 0 means no limit. Formatting an empty template yields an empty string.
		if (limit == 0)
			usedLimit = "";
		usedLimit = String.format(usedLimit, limit);
		usedOffset = String.format(usedOffset, offset);
		// Example: name "Task", filter "a=1", no order, limit 10, offset 0 gives {filter} =
		// Task_Where text + " (a=1)", {order} = the Task_Order text, {offset} empty, and {limit} =
		// selectTopLimit formatted with 10.
		return usedSelect.replace("{filter}", usedFilter).replace("{order}", usedOrder).replace("{offset}", usedOffset).replace("{limit}", usedLimit);
	}
	public void clearStoreTable(String tableName) throws Exception {
		LogManager.logger.getLog().fine("Clearing Datatable: " + tableName);
		// Embedded HSQLDB uses its TRUNCATE form that also commits. Other engines delete all rows
		// with a plain DELETE.
		if (this.dbEngineType == DbEngineTypes.HSQLEmbedded)
			this.execStatement("TRUNCATE TABLE " + tableName + " AND COMMIT NO CHECK");
		else
			this.execStatement("DELETE FROM " + tableName);
		LogManager.logger.getLog().fine("Datatable: " + tableName + " cleared.");	
	}
	public void execStatement(String sql) throws Exception {
		try (Statement stmt = this.connection.createStatement()) {
			//Replace the schema name placeholder
			stmt.execute( sql.replace("${schemaname}", storeConfig.catalog));
			// With auto-commit off, each statement is committed right away as its own transaction.
			// connection must be open before this is called.
			if (!this.connection.getAutoCommit())
				this.connection.commit();
		}
	}
	public static DataStore getNewInstance(DataStoreConfig storeConfig, String id) throws SQLException {
		try {
			// The class name is this class's full name plus the engine name, so DerbyEmbedded
			// loads DataStoreDerbyEmbedded from the same package. No connection is opened here.
			DataStore store = (DataStore)Class.forName(DataStore.class.getName() + DbEngineTypes.get(storeConfig.dbEngineType).name()).newInstance();
			store.id = id;
			store.storeConfig = storeConfig;
			store.dbEngineType = DbEngineTypes.get(storeConfig.dbEngineType);
			store.statements = new StoreStatements(storeConfig);
			store.statements.loadStatements();
			store.storeDDL = new StoreDDL(storeConfig);
			store.lastDbCompact = storeConfig.getLastDbCompact();
			store.lastDbDefrag = storeConfig.getLastDbDefrag();
			return store;
		}  catch (InstantiationException | IllegalAccessException | ClassNotFoundException e) {
			e.printStackTrace();
			throw new SQLException("Unable to initiate DataStore for Database Engine: " + DbEngineTypes.get(storeConfig.dbEngineType).name(),e);
		} 
	}
	
	public Connection getConnection() throws SQLException {
		// Returns the current connection, possibly null, and never opens one. Metadata errors are
		// ignored.
		if (this.connection != null) {
			try {
				DatabaseMetaData d = this.connection.getMetaData();
				if (d != null) {
					// Driver details are re-read and registered with RuntimeUtils only when name
					// or version differ from the last values seen.
					if (!dbDriverName.equals(d.getDriverName()) || !dbDriverVersion.equals(d.getDriverVersion())) {
						this.dbDriverVersion=d.getDriverVersion();
						this.dbDriverName=d.getDriverName();
						// Engines other than embedded HSQLDB get the "JDK-8" tag, which is
						// appended to the version passed to RuntimeUtils.
						if (this.dbEngineType!=DbEngineTypes.HSQLEmbedded) 
							dbDriverJDK[this.dbEngineType.getValue()]="JDK-8";
						RuntimeUtils.getInstance().addDBDriverPackage(this.dbDriverName, this.dbDriverVersion + (!StringUtils.isNullOrEmptyOrZero(dbDriverJDK[this.dbEngineType.getValue()])?" "+dbDriverJDK[this.dbEngineType.getValue()]:""));
					}
				}
			} catch (SQLException e) {
			}
		}
		return this.connection;
	}
	public List<String> getDbSchemas() throws SQLException {
		// The base returns null, so callers must allow for a null list.
		return null;
	}
	public void dropDbSchema(String schemaName) throws Exception {
	}

}
