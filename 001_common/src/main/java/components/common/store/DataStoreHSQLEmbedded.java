/*
 * Embedded HSQLDB back end for the DataStore base class, storing the database in files under the
 * configured store path. initDriver loads an HSQLDB driver jar that matches the running Java
 * version and registers it once. After that, getConnection or createDatabase open the shared
 * connection from the URL that getProtocolString builds. Maintenance methods (setupDb, checkpoint,
 * compact, backup, check) run HSQLDB statements on that shared connection. Compaction runs on a
 * two-thread pool, with a watchdog that cancels it when the growing script file gets too large.
 */
package components.common.store;

import components.base.log.LogManager;
import components.base.utils.PathUtils;
import components.base.utils.RuntimeUtils;
import components.base.utils.ZipUtils;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class DataStoreHSQLEmbedded extends DataStore {
	private Object idManager;
	private boolean fixDone = false;

	public void initDriver() throws SQLException {
		Driver d;
		try {
			if (!isDriverInitialized()) {
				URL[] urlList;
				URLClassLoader driverLoader;
				File driverJar = null;
				int subVersion = 0;

				// The jar is chosen from the version string as a float: below 52 uses the jre7
				// jars, 52 up to 54 the jre8 jars, and anything else the jre11 jars. Within a
				// group the candidates are tried newest first, and each existence check overrides
				// the one before it. subVersion records the third version number for the log line,
				// because the Driver interface only reports major and minor numbers.
				if (Float.parseFloat(RuntimeUtils.getInstance().javaMajorVersion) < 52) {
					dbDriverJDK[dbEngineType.getValue()] = "JDK-7";
					driverJar = new File("lib/hsqldb-jre7-2.6.1.jar");
					subVersion = 1;
					if (!driverJar.exists()) {
						driverJar = new File("lib/hsqldb-jre7-2.3.8.jar");
						subVersion = 8;
					}
				} else if (Float.parseFloat(RuntimeUtils.getInstance().javaMajorVersion) < 55) {
					dbDriverJDK[dbEngineType.getValue()] = "JDK-8";
					driverJar = new File("lib/hsqldb-jre8-2.7.4.jar");
					subVersion = 4;
					if (!driverJar.exists()) {
						driverJar = new File("lib/hsqldb-jre8-2.7.3.jar");
						subVersion = 3;
					}
					if (!driverJar.exists()) {
						driverJar = new File("lib/hsqldb-jre8-2.7.2.jar");
						subVersion = 2;
					}
					if (!driverJar.exists()) {
						driverJar = new File("lib/hsqldb-jre8-2.7.1.jar");
						subVersion = 1;
					}
				} else {
					dbDriverJDK[dbEngineType.getValue()] = "JDK-11";
					driverJar = new File("lib/hsqldb-jre11-2.7.4.jar");
					subVersion = 4;
					if (!driverJar.exists()) {
						driverJar = new File("lib/hsqldb-jre11-2.7.3.jar");
						subVersion = 3;
					}
					// When neither jre11 jar exists, this falls back to a jre8 jar and relabels
					// the JDK tag, so the log line matches what was actually loaded.
					if (!driverJar.exists()) {
						driverJar = new File("lib/hsqldb-jre8-2.7.3.jar");
						subVersion = 3;
						dbDriverJDK[dbEngineType.getValue()] = "JDK-8";
					}
				}
				if (driverJar.exists()) {
					urlList = new URL[] { driverJar.toURI().toURL() };
					// The jar is loaded through its own class loader, with the system loader as
					// parent. DriverManager only hands a driver to callers whose loader can see
					// the driver class, so the driver is registered wrapped in DriverShim rather
					// than directly.
					driverLoader = new URLClassLoader(urlList, ClassLoader.getSystemClassLoader());
					d = (Driver) Class.forName(dbEngineType.getDriverName(), true, driverLoader).newInstance();
					if (d != null) {
						LogManager.logger.getLog().info("HSQL Database Engine Driver Version: " + d.getMajorVersion()
								+ "." + d.getMinorVersion() + "." + subVersion + " "
								+ dbDriverJDK[dbEngineType.getValue()] + " loaded.");
						DriverManager.registerDriver(new DriverShim(d));
					}
				} else {
					// When no candidate jar exists, driverJar still points at the last path tried.
					// The driver class is then looked up on the normal classpath, and the log
					// shows ".x" because no patch number is known.
					d = (Driver) Class.forName(dbEngineType.getDriverName()).newInstance();
					if (d != null) {
						LogManager.logger.getLog().info("HSQL Database Engine Driver Version: " + d.getMajorVersion()
								+ "." + d.getMinorVersion() + ".x loaded.");
						DriverManager.registerDriver(new DriverShim(d));
					}
				}
				// This is reached only when loading succeeded, so a failed attempt is retried on
				// the next call. Any failure is rethrown as SQLException, and a missing class gets
				// its own message.
				setDriverInitialized();
			}
		} catch (ClassNotFoundException e) {
			throw new SQLException("Unable to initiate driver for Db Engine", e);
		} catch (Exception e) {
			throw new SQLException(e);
		}
	}

	DataStoreHSQLEmbedded() {
		// Set before any connection is opened, so HSQLDB leaves the JVM logging configuration
		// alone.
		System.setProperty("hsqldb.reconfig_logging", "false");
		trueValue = "true";
		falseValue = "false";
		supportsCompact = true;
		supportsDefrag = true;
		supportsBackup = true;
		supportsThreading = true;
		// getProtocolString appends embeddedPath to the store path, while fixBrandNames hard-codes
		// "/hsql". The two point at the same directory only while this value stays "/hsql".
		embeddedPath = "/hsql";
		defrag_limit = 40;
		this.write_delay = false;
	}

	public void createDatabase() throws SQLException {
		try {
			connection = DriverManager.getConnection(getProtocolString() + ";create=true", storeConfig.userName,
					storeConfig.password);
			// Cleared so that the next checkSchema call queries the newly created database instead
			// of returning a cached result.
			schemaChecked = false;

		} catch (SQLException e) {
			if (connection != null)
				connection.close();
			throw new SQLException(e);
		}
	}

	public String getProtocolString() {
		// On the first call only, database files named after each listed base name are renamed to
		// the "db" base name that the URL expects. This makes those files open as this store's
		// database.
		if (!fixDone) {
			fixBrandNames("simpleclicks");
			fixBrandNames("fleetadmin");
			fixBrandNames("sequicount");
			fixDone = true;
		}
		// Example: with path "/data", the URL starts "jdbc:hsqldb:file:/data/hsql/db;hsqldb.tx=",
		// followed by the tcm value and the remaining properties. Callers append their own
		// ";create=..." or ";ifexists=..." flag after it.
		StringBuilder sb = new StringBuilder("jdbc:hsqldb:file:");
		sb.append(storeConfig.path + embeddedPath);
		sb.append("/db");
		sb.append(";hsqldb.tx=" + tcm);
		sb.append(";hsqldb.log_data=true");
		sb.append(";hsqldb.default_table_type=cached");
		sb.append(";hsqldb.log_size=50");
		sb.append(";hsqldb.write_delay=" + write_delay);
		sb.append(";default_schema=true");
		sb.append(";shutdown=true");
		sb.append(";hsqldb.full_log_replay=false");
		sb.append(";hsqldb.cache_rows=" + cachedRows);
		sb.append(";hsqldb.cache_size=" + cacheSize);
		sb.append(";hsqldb.nio_max_size=256");
		sb.append(";hsqldb.nio_data_file=false");
		sb.append(";hsqldb.defrag_limit=" + defrag_limit);
		// SQL and application logging levels come from the JVM system properties of the same names
		// and default to "0".
		sb.append(";hsqldb.sqllog=" + System.getProperty("hsqldb.sqllog", "0"));
		sb.append(";hsqldb.applog=" + System.getProperty("hsqldb.applog", "0"));
		return sb.toString();
	}

	/**
	 * Each of the seven file kinds is renamed only when a file with the given base name exists. A
	 * failed rename is ignored, because the boolean result of renameTo is not checked.
	 */
	private void fixBrandNames(String brandName) {
		File f = new File(storeConfig.path + "/hsql/" + brandName + ".data");
		if (f.exists())
			f.renameTo(new File(storeConfig.path + "/hsql/db.data"));
		f = new File(storeConfig.path + "/hsql/" + brandName + ".log");
		if (f.exists())
			f.renameTo(new File(storeConfig.path + "/hsql/db.log"));
		f = new File(storeConfig.path + "/hsql/" + brandName + ".properties");
		if (f.exists())
			f.renameTo(new File(storeConfig.path + "/hsql/db.properties"));
		f = new File(storeConfig.path + "/hsql/" + brandName + ".backup");
		if (f.exists())
			f.renameTo(new File(storeConfig.path + "/hsql/db.backup"));
		f = new File(storeConfig.path + "/hsql/" + brandName + ".script");
		if (f.exists())
			f.renameTo(new File(storeConfig.path + "/hsql/db.script"));
		f = new File(storeConfig.path + "/hsql/" + brandName + ".tmp");
		if (f.exists())
			f.renameTo(new File(storeConfig.path + "/hsql/db.tmp"));
		f = new File(storeConfig.path + "/hsql/" + brandName + ".lck");
		if (f.exists())
			f.renameTo(new File(storeConfig.path + "/hsql/db.lck"));
	}

	/**
	 * The shared connection is opened lazily on first use, and later calls return the same object.
	 * The result of super.getConnection() is returned only on the call that opens it.
	 */
	public Connection getConnection() throws SQLException {
		if (connection == null)
			try {
				connection = DriverManager.getConnection(getProtocolString() + ";ifexists=false",
						storeConfig.userName, storeConfig.password);
				return super.getConnection();
			} catch (SQLException e) {
				if (connection != null)
					connection.close();
				throw new SQLException(e);
			}
		return connection;
	}

	/**
	 * Returns a separate connection that the caller owns and must close. The create=false flag
	 * keeps it from creating a database when none exists.
	 */
	public Connection getNewConnection() throws SQLException {
		Connection connection = null;
		try {
			connection = DriverManager.getConnection(getProtocolString() + ";create=false", storeConfig.userName,
					storeConfig.password);
			return connection;
		} catch (SQLException e) {
			throw new SQLException(e);
		}
	}

	@Override
	public void compactDb() throws SQLException {
		String sql = "SHUTDOWN COMPACT;";
		runCompact rp = new runCompact(this, sql);
		Future<Boolean> thread = rp.startCompact();
		try {
			// Waits at most 24 hours. A cancellation by the watchdog surfaces here as
			// CancellationException. The finally block stops both the compact task and the
			// watchdog whatever the outcome.
			thread.get(24, TimeUnit.HOURS);
		} catch (CancellationException e) {
			throw new SQLException("Agent: " + id
					+ " -> Database compact abborted. Scriptsize exceeded: 20GB. Possible Datafile loop detected.");
		} catch (InterruptedException | ExecutionException | TimeoutException e) {
			throw new SQLException(e);
		} finally {
			rp.threadExecutor.shutdownNow();
		}
	}

	@Override
	public void shutdownDb() throws SQLException {
		String sql = "SHUTDOWN;";
		try (Statement stmt = connection.createStatement()) {
			stmt.execute(sql);
		}
	}

	@Override
	public void checkpointDb(boolean defrag) throws SQLException {
		String sql = "CHECKPOINT";
		if (defrag)
			sql += " DEFRAG";
		try (Statement stmt = connection.createStatement()) {
			stmt.execute(sql);
		}
	}

	@Override
	public void clearStoreTable(String tableName) throws Exception {
		LogManager.logger.getLog().fine("Clearing Datatable: " + tableName);
		// HSQLDB's TRUNCATE ... AND COMMIT NO CHECK empties the table and commits without checking
		// references to it. The table name is inserted unquoted.
		execStatement("truncate table " + tableName + " AND COMMIT NO CHECK");
		LogManager.logger.getLog().fine("Datatable: " + tableName + " cleared.");
	}

	public boolean checkSchema() throws SQLException {
		try {
			if (!schemaChecked) {
				getConnection();
				// UPPER on both sides makes the match case-insensitive: catalog "main" matches
				// schema "MAIN". Because LIKE is used, "%" or "_" in the catalog act as wildcards.
				String sql = "SELECT * FROM INFORMATION_SCHEMA.SCHEMATA where UPPER(CAST(schema_name as varchar(255))) like UPPER('"
						+ storeConfig.catalog + "')";
				try (Statement stmt = connection.createStatement()) {
					if (stmt.executeQuery(sql).next())
						schemaChecked = true;
				}
			}
		} catch (SQLException e) {
			// An SQLException with error code 40000 is swallowed, and the method returns the flag
			// as it stands. Any other code is rethrown.
			if (e.getErrorCode() != 40000)
				throw new SQLException(e);
		}
		return schemaChecked;
	}

	@Override
	public List<String> getDbSchemas() throws SQLException {
		// Leaves out HSQLDB's built-in schemas, so only user schemas are listed. This needs the
		// shared connection to be open already.
		String sql = "SELECT * FROM INFORMATION_SCHEMA.SCHEMATA WHERE SCHEMA_NAME NOT IN ('INFORMATION_SCHEMA', 'PUBLIC', 'SYSTEM_LOBS')";
		ArrayList<String> result = new ArrayList<>();
		Statement stmt = connection.createStatement();
		ResultSet rs = stmt.executeQuery(sql);
		while (rs.next()) {
			result.add(rs.getString("SCHEMA_NAME"));
		}
		rs.close();
		stmt.close();
		return result;
	}

	@Override
	public void dropDbSchema(String schemaName) throws Exception {
		LogManager.logger.getLog().fine("Dropping schema: " + schemaName);
		execStatement(String.format("DROP SCHEMA IF EXISTS %s CASCADE;", schemaName));
		LogManager.logger.getLog().fine("Schema: " + schemaName + " dropped.");
	}

	@Override
	public void setupDb() throws SQLException {
		try {
			Statement stmt = connection.createStatement();
			// Repeats the settings from the connection URL as SQL statements, so the database
			// itself holds them.
			String sql = "SET FILES CACHE ROWS " + cachedRows + ";";
			stmt.execute(sql);
			sql = "SET FILES CACHE SIZE " + cacheSize + ";";
			stmt.execute(sql);
			sql = "SET FILES WRITE DELAY " + Boolean.toString(write_delay).toUpperCase() + ";";
			stmt.execute(sql);
			sql = "SET FILES DEFRAG " + defrag_limit + ";";
			stmt.execute(sql);
			sql = "SET FILES NIO SIZE " + nio_size + ";";
			stmt.execute(sql);
			sql = "SET FILES SPACE TRUE";
			stmt.execute(sql);
			sql = "SET DATABASE TRANSACTION CONTROL " + tcm + ";";
			stmt.execute(sql);
			try {
				sql = "CHECKPOINT";
				stmt.execute(sql);
			} catch (SQLException e) {
				if (e.getErrorCode() != -458)
					throw new SQLException(e);
				// Checkpoint failed with -458: compact the database and reconnect
				compactDb();
				closeConnection();
				getConnection();
				connection.setAutoCommit(true);
				setDefaultSchema();
			}
			stmt.close();
			connection.commit();
		} catch (SQLException e) {
			throw new SQLException(e);
		}
	}

	@Override
	public Object getIdManager() {
		return idManager;
	}

	@Override
	public void setIdManager(Object idManager) {
		this.idManager = idManager;
	}

// Create DB Backup
	@Override
	public void backupDatabase(String backupPath, boolean compressed, boolean blocking) throws SQLException {
		// The executed statement always uses BLOCKING. With compressed false, AS FILES makes
		// HSQLDB write the backup as separate files instead of a single archive.
		String sql = String.format("BACKUP DATABASE TO '%s' NOT BLOCKING", backupPath);
		sql = String.format("BACKUP DATABASE TO '%s' BLOCKING", backupPath);
		if (!compressed)
			sql += " AS FILES";
		try (Statement stmt = connection.createStatement()) {
			stmt.execute(sql);
		}
	}

// Check all table indexes and fix wrong ones
	@Override
	public void checkDatabase() throws SQLException {
		String sqlcheck = "PERFORM CHECK ALL TABLE INDEX AND FIX";
		try (Statement stmt = connection.createStatement()) {
			stmt.execute(sqlcheck);
		}
	}

	@Override
	public void backupDatabase(String backupPath, String backupFile, String basePath, String subPath) throws Exception {
		// Example: backupPath "/b", basePath "tmp", subPath "hsql" exports to
		// /b/tmp/hsql/db.script, which is then zipped into /b/<backupFile>.
		String sql = String.format("PERFORM EXPORT SCRIPT FOR DATABASE TO '%s'",
				Paths.get(backupPath, basePath, subPath).toString() + "/db.script");

		PathUtils.createDirectory(Paths.get(backupPath, basePath, subPath).toString());
		try (Statement stmt = connection.createStatement()) {
			stmt.execute(sql);
			ZipUtils.zipDir(Paths.get(backupPath, backupFile).toString(), backupPath, basePath);
		} finally {
			// The staging directory under backupPath/basePath is removed whether the export or the
			// zip succeeded or failed.
			PathUtils.delete(Paths.get(backupPath, basePath).toString(), true);
		}
	}

	@Override
	public void changePassword(String username, String password) throws Exception {
		// Escape quotes so the values cannot break out of the SQL literals
		String safeUser = username == null ? null : username.replace("\"", "\"\"");
		// A null username or password is concatenated as the text "null".
		String safePassword = password == null ? null : password.replace("'", "''");
		String sql = "ALTER USER \"" + safeUser + "\" SET PASSWORD '" + safePassword + "'";
		execStatement(sql);
	}

	public class runCompact implements Callable<Boolean> {
		/**
		 * There are two threads: one runs the compact statement and one runs the watchdog.
		 * scriptSize and maxSizeExceeded are written by the watchdog thread.
		 */
		ExecutorService threadExecutor = Executors.newFixedThreadPool(2);
		DataStoreHSQLEmbedded store;
		String sql;
		watchCompact watcher;
		Future<Boolean> watcherThread;
		Statement stmt;
		long scriptSize = 0;
		/**
		 * The limit is in megabytes (20480 MB, the 20 GB in compactDb's message).
		 */
		final int maxSize = 20480;
		boolean maxSizeExceeded = false;

		public runCompact(DataStoreHSQLEmbedded store, String sql) {
			this.store = store;
			this.sql = sql;
		}

		public Future<Boolean> startCompact() {
			// The compact task is submitted before the watchdog, so the watchdog receives the
			// compact's Future and can cancel it.
			Future<Boolean> runCompact = threadExecutor.submit(this);

			watcher = new watchCompact(store, runCompact);
			watcherThread = threadExecutor.submit(watcher);

			return runCompact;
		}

		// Watches the growing script file and cancels the compact once it exceeds maxSize MB
		public class watchCompact implements Callable<Boolean> {
			DataStoreHSQLEmbedded store;
			Future<Boolean> runCompact;

			public watchCompact(DataStoreHSQLEmbedded store, Future<Boolean> runCompact) {
				this.store = store;
				this.runCompact = runCompact;
			}

			@Override
			public Boolean call() throws Exception {
				Thread.currentThread().setName("DB Compact Watchdog thread: " + id);

				boolean done = false;
				// The first check waits 10 seconds, giving the compact time to create
				// db.script.new. Checks then repeat every 10 seconds while the file exists.
				Thread.sleep(10000);
				File scriptFile = Paths.get(store.storeConfig.path, store.embeddedPath, "db.script.new").toFile();

				while (!runCompact.isDone() && !runCompact.isCancelled() && !done) {
					if (scriptFile.exists()) {
						// The size uses integer megabytes, so the file must reach 20481 MB
						// (21,475,885,056 bytes) before the size exceeds maxSize. cancel(true)
						// interrupts the compact thread.
						scriptSize = (scriptFile.length() / (1024 * 1024));
						System.out.println("Agent: " + id + " -> Compact Scriptsize (MB): " + scriptSize);
						if (scriptSize > maxSize) {
							maxSizeExceeded = true;
							runCompact.cancel(true);
						}
						Thread.sleep(10000);
					} else {
						// Without the script file, the loop ends once the compact has finished. If
						// it has not finished, done stops the watch.
						if (runCompact.isDone()) {
							System.out.println(
									"Agent: " + id + " -> Db Compact is done. Leaving compact watch loop.");
						} else {
							System.out.println(
									"Agent: " + id + " -> Script file not found or is gone. Leaving compact watch loop.");
							done = true;
						}
					}
				}
				return true;
			}
		}

		@Override
		public Boolean call() throws Exception {
			Thread.currentThread().setName("DB Compact thread: " + id);
			// Uses the enclosing store's shared connection. The write delay is set to 5 before
			// SHUTDOWN COMPACT runs on the same statement.
			Statement stmt = connection.createStatement();
			String sqlC = "SET FILES WRITE DELAY " + 5 + ";";
			stmt.execute(sqlC);

			boolean res = stmt.execute(sql);
			// Stopping the pool here interrupts the watchdog as soon as the compact statement
			// returns.
			threadExecutor.shutdownNow();
			return res;
		}
	}

}
