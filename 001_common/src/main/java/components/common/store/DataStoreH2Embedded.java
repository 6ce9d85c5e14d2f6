/*
 * Runs an embedded H2 database file in HSQLDB compatibility mode and issues its maintenance SQL
 * over the inherited shared connection: shutdown, compact, checkpoint, backup, integrity check,
 * table truncation and password change. createDatabase opens that connection without IFEXISTS, so
 * H2 may create the file, while getConnection and getNewConnection refuse to create one. compactDb
 * runs SHUTDOWN COMPACT on a two-thread pool. A watchdog in the same pool polls the growing script
 * file and cancels the compact past a size cap, and the caller blocks for up to 24 hours.
 */
package components.common.store;

import components.base.log.LogManager;
import components.base.utils.PathUtils;
import components.base.utils.ZipUtils;

import java.io.File;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Data store backed by an embedded H2 database file.
 */
public class DataStoreH2Embedded extends DataStore {

    private Object idManager;

    private boolean fixDone = false;

    /**
     * Booleans are stored and read as the literal strings "true" and "false". embeddedPath puts
     * the database in an "h2" subdirectory of storeConfig.path.
     */
    DataStoreH2Embedded() {
        super();
        trueValue = "true";
        falseValue = "false";
        trueString = "true";
        falseString = "false";
        supportsThreading = true;
        embeddedPath = "/h2";
    }

    @Override
    public void createDatabase() throws SQLException {
        try {
            // Without IFEXISTS, H2 creates the database file if it is absent. schemaChecked is
            // reset so the next checkSchema call queries again.
            connection = DriverManager.getConnection(getProtocolString() + ";MODE=HSQLDB;", storeConfig.userName,
                    storeConfig.password);
            schemaChecked = false;
        } catch (SQLException e) {
            throw new SQLException(e);
        }
    }

    @Override
    public String getProtocolString() {
        if (!fixDone) {
            fixDone = true;
        }
        // For path "/data" this yields
        // "jdbc:h2:file:/data/h2/db;DEFAULT_TABLE_TYPE=cached;QUERY_STATISTICS=FALSE;MAX_MEMORY_ROWS=<cachedRows>;WRITE_DELAY=<write_delay_time>;IGNORECASE=TRUE",
        // and callers append more settings after a semicolon.
        StringBuilder sb = new StringBuilder("jdbc:h2:file:");
        sb.append(storeConfig.path + embeddedPath);
        sb.append("/db");
        sb.append(";DEFAULT_TABLE_TYPE=cached");
        sb.append(";QUERY_STATISTICS=FALSE");
        sb.append(";MAX_MEMORY_ROWS=" + cachedRows);
        sb.append(";WRITE_DELAY=" + write_delay_time);
        sb.append(";IGNORECASE=TRUE");
        return sb.toString();
    }

    @Override
    public Connection getConnection() throws SQLException {

        // Opened on first use and then reused from the shared field. IFEXISTS=TRUE makes the call
        // fail rather than create an empty database.
        if (connection == null) {
            try {
                connection = DriverManager.getConnection(getProtocolString() + ";IFEXISTS=TRUE;MODE=HSQLDB",
                        storeConfig.userName, storeConfig.password);
            } catch (SQLException e) {
                throw new SQLException(e);
            }
        }
        return connection;
    }

    @Override
    public Connection getNewConnection() throws SQLException {
        // Unlike getConnection, each call opens a separate connection that is not stored, so the
        // caller must close it.
        Connection connection = null;
        try {
            connection = DriverManager.getConnection(getProtocolString() + ";IFEXISTS=TRUE;MODE=HSQLDB",
                    storeConfig.userName, storeConfig.password);
        } catch (SQLException e) {
            throw new SQLException(e);
        }

        return connection;
    }

    @Override
    public void compactDb() throws SQLException {
        String sql = "SHUTDOWN COMPACT;";

        runCompact rp = new runCompact(this, sql);
        // DB Compact Threaded
        Future<Boolean> thread = rp.startCompact();

        try {
            // A watchdog cancel reaches this get as a CancellationException, and a compact that
            // runs past 24 hours ends with a TimeoutException.
            thread.get(24, TimeUnit.HOURS);
        } catch (CancellationException e) {
            // The 20 GB in the message matches runCompact.maxSize, 20480 MB.
            throw new SQLException("Agent: " + id + " -> Database compact abborted. Scriptsize exceeded: " + 20 + "GB. Possible Datafile loop detected.");
        } catch (InterruptedException | ExecutionException | TimeoutException e) {
            throw new SQLException(e);
        } finally {
            // Runs on every outcome and interrupts the watchdog, which may still be sleeping
            // between polls.
            rp.threadExecutor.shutdownNow();
        }

    }

    @Override
    public void shutdownDb() throws SQLException {
        String sql = "SHUTDOWN;";
        // Uses the shared connection, so createDatabase or getConnection must have opened it
        // first.
        try (Statement stmt = connection.createStatement()) {
            stmt.execute(sql);
        }
    }

    @Override
    public void clearStoreTable(String tableName) throws Exception {
        LogManager.logger.getLog().fine("Clearing Datatable: " + tableName);
        try {
            // Referential integrity is switched off so foreign keys cannot block TRUNCATE. The
            // finally block switches it back on even when the truncate throws.
            execStatement("ALTER TABLE " + tableName + " SET REFERENTIAL_INTEGRITY FALSE");
            execStatement("TRUNCATE TABLE " + tableName);
        } finally {
            execStatement("ALTER TABLE " + tableName + " SET REFERENTIAL_INTEGRITY TRUE");
        }
        LogManager.logger.getLog().fine("Datatable: " + tableName + " cleared.");
    }

    @Override
    public boolean checkSchema() throws SQLException {

        try {
            // The result is cached, so after one match later calls return true without querying.
            if (!schemaChecked) {

                // The catalog is matched case-insensitively with LIKE, so a % or _ in the name
                // acts as a wildcard.
                String sql = "SELECT * FROM INFORMATION_SCHEMA.SCHEMATA where UPPER(CAST(schema_name as varchar(255))) like UPPER('" + storeConfig.catalog + "')";
                try (Statement stmt = connection.createStatement()) {
                    if (stmt.executeQuery(sql).next()) {
                        schemaChecked = true;
                    }
                }
            }
        } catch (SQLException e) {
            // For error code 40000 the exception is swallowed and the current schemaChecked value
            // is returned, which is false unless a match was found earlier.
            if (e.getErrorCode() == 40000) {
                // error code 40000 is ignored
            } else {
                throw new SQLException(e);
            }
        }

        return schemaChecked;
    }

    @Override
    public void setupDb() throws SQLException {
    }

    @Override
    public Object getIdManager() {
        return idManager;
    }

    @Override
    public void setIdManager(Object idManager) {
        this.idManager = idManager;
    }

    @Override
    public void backupDatabase(String backupPath, boolean compressed, boolean blocking) throws SQLException {

        // For backupPath "/b" with compressed false this becomes "BACKUP DATABASE TO '/b' AS
        // FILES".
        String sql = String.format("BACKUP DATABASE TO \'%s\'", backupPath);
        if (!compressed) {
            sql += " AS FILES";
        }
        try (Statement stmt = connection.createStatement()) {
            stmt.execute(sql);
        }
    }

    @Override
    public void checkDatabase() throws SQLException {
        String sqlcheck = "PERFORM CHECK ALL TABLE INDEX AND FIX";
        try (Statement stmt = connection.createStatement()) {
            stmt.execute(sqlcheck);
        }
    }

    @Override
    public void checkpointDb(boolean defrag) throws SQLException {

        String sql = "CHECKPOINT";

        if (defrag) {
            // With defrag the statement becomes "CHECKPOINT DEFRAG".
            sql += " DEFRAG";
        }
        try (Statement stmt = connection.createStatement()) {
            stmt.execute(sql);
        }

    }

    @Override
    public void backupDatabase(String backupPath, String backupFile, String basePath, String subPath) throws Exception {

        // The trailing slash makes the target a directory. For backupPath "/b", basePath "x" and
        // subPath "y" the target is "/b/x/y/".
        String sql = String.format("BACKUP DATABASE TO \'%s\' NOT BLOCKING AS FILES",
                Paths.get(backupPath, basePath, subPath).toString() + "/");
        // Only backupPath/basePath is created here, before the backup writes into its subPath.
        PathUtils.createDirectory(Paths.get(backupPath, basePath).toString());
        try (Statement stmt = connection.createStatement()) {
            stmt.execute(sql);
        }

        // The tree is zipped into backupPath/backupFile before it is deleted recursively.
        // Reversing these two steps would lose the backup.
        ZipUtils.zipDir(Paths.get(backupPath, backupFile).toString(), backupPath, basePath);
        PathUtils.delete(Paths.get(backupPath, basePath).toString(), true);

    }

    @Override
    public void changePassword(String username, String password) throws Exception {
        // quote characters are doubled so the values cannot end their literals
        String sql = "ALTER USER \"" + String.valueOf(username).replace("\"", "\"\"") + "\" SET PASSWORD '"
                + String.valueOf(password).replace("'", "''") + "'";
        execStatement(sql);
    }

    /**
     * Runs the compact SQL as a Callable. Its two-thread pool holds the compact and the watchdog.
     * scriptSize and maxSizeExceeded are written by the watchdog.
     */
    public class runCompact implements Callable<Boolean> {
        ExecutorService threadExecutor = Executors.newFixedThreadPool(2);
        DataStoreH2Embedded store;
        String sql;
        watchCompact watcher;
        Future<Boolean> watcherThread;
        Statement stmt;
        long scriptSize = 0;
        /**
         * The value is in megabytes, because the watchdog divides the file length by 1048576.
         */
        final int maxSize = 20480; // 20 GB
        boolean maxSizeExceeded = false;

        public runCompact(DataStoreH2Embedded store, String sql) {
            this.store = store;
            this.sql = sql;
        }

        public Future<Boolean> startCompact() {
            // The compact is submitted first so that its Future can be handed to the watchdog.
            Future<Boolean> runCompact = threadExecutor.submit(this); // Start the Database Compact
            watcher = new watchCompact(store, runCompact);
            watcherThread = threadExecutor.submit(watcher); // run watchdog thread

            return runCompact;
        }

        /**
         * Watches a running compact and cancels it once the new script file grows past maxSize.
         */
        public class watchCompact implements Callable<Boolean> {

            DataStoreH2Embedded store;
            Future<Boolean> runCompact;

            public watchCompact(DataStoreH2Embedded store, Future<Boolean> runCompact) {
                this.store = store;
                this.runCompact = runCompact;
            }

            @Override
            public Boolean call() throws Exception {
                Thread.currentThread().setName("DB Compact Watchdog thread: " + id);
                // run watchdog process
                boolean done = false;
                File scriptFile;
                // The first 10-second wait gives the compact time to start writing its script
                // file.
                Thread.sleep(10000);

                // With embeddedPath "/h2" and path "/data" this resolves to
                // /data/h2/db.script.new.
                scriptFile = Paths.get(store.storeConfig.path, store.embeddedPath, "db.script.new").toFile();

                // The loop ends when the compact finishes or is cancelled, or when the script file
                // is missing while the compact is still running.
                while (!runCompact.isDone() && !runCompact.isCancelled() && !done) {
                    if (scriptFile.exists()) {
                        // Check the New Script file Size to abort long running import
                        scriptSize = (scriptFile.length() / 1048576);
                        System.out.println("Agent: " + id + " -> Compact Scriptsize (MB): " + scriptSize);

                        if (scriptSize > maxSize) {
                            // file is too big cancel this job. possible database file import loop
                            maxSizeExceeded = true;
                            // cancel(true) interrupts the compact thread, and compactDb's get then
                            // throws CancellationException.
                            runCompact.cancel(true);
                        }
                        // Polls every 10 seconds while the script file exists.
                        Thread.sleep(10000);
                    } else {
                        if (runCompact.isDone()) {
                            System.out.println("Agent: " + id + " -> Db Compact is done. Leaving compact watch loop.");
                        } else {
                            System.out.println("Agent: " + id + " -> Script file not found or is gone. Leaving compact watch loop.");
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
            // Uses the outer store's shared connection, not a new one.
            Statement stmt = connection.createStatement();

            // The three settings go to the database in a single execute call, ahead of the compact
            // statement.
            String sqlC = "SET FILES WRITE DELAY 5;";
            sqlC += "SET FILES CACHE ROWS 5000;";
            sqlC += "SET FILES CACHE SIZE 20000;";
            stmt.execute(sqlC);

            boolean res = stmt.execute(sql);
            // Stops the pool once the compact statement returns, which interrupts the watchdog.
            threadExecutor.shutdownNow();
            return res;
        }

    }

}
