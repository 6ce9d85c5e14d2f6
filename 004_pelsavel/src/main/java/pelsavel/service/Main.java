/*
 * Starts and stops a long-running network service process. main sends the call either to start or
 * to stop. start brings the service up and then blocks until its backend server ends. stop asks
 * that server to end and then exits the JVM. start runs a fixed sequence: a single-instance check
 * on a UDP port, argument parsing, configuration and logging, opening the database with failure
 * recording, then network, SNMP, backend, scheduler, message queue and trap receiver startup. The
 * static fields stopCalled, runningSocket and agentId are shared between start, stop, the shutdown
 * hook and the helper methods. When the backend server ends, start stops the scheduler, trap
 * receiver and host service, and may then launch an update or restart that the backend requested.
 */
package pelsavel.service;

import components.base.branding.Branding;
import components.base.error.ErrorHandler;
import components.base.exceptions.SchemaUpdateException;
import components.base.log.LogManager;
import components.base.utils.FileUtils;
import components.base.utils.PathUtils;
import components.base.utils.RuntimeUtils;
import components.base.utils.StringUtils;
import components.common.configuration.DatabaseConfig;
import components.common.configuration.UpdateTestMode;
import components.common.log.MyLogManager;
import components.common.rabbitmq.AmqConfig;
import components.common.scheduler.IntervalUnitEnum;
import components.common.scheduler.TaskIntervalConfig;
import components.common.store.DbEngineTypes;
import components.core.configuration.AgentConfig;
import components.core.contacts.Customer;
import components.core.device.alerts.AlertSetFixes;
import components.core.device.icon.DeviceIcon;
import components.core.error.AgentErrorHandler;
import components.core.handler.LogHandler;
import components.core.manager.NetworkManager;
import components.core.snmp.SnmpCore;
import components.core.update.BaseSystemUpdater;
import components.pelsavel.amq.AmqManager;
import components.pelsavel.backend.AgentBackendService;
import components.pelsavel.handler.AgentHandlers;
import components.pelsavel.handler.ConfigHandler;
import components.pelsavel.handler.DefinitionHandler;
import components.pelsavel.handler.StoreHandler;
import components.pelsavel.interfaces.IAgentHandlers;
import components.pelsavel.interfaces.IConfigHandler;
import components.pelsavel.interfaces.IStoreHandler;
import components.pelsavel.manager.AgentManager;
import components.pelsavel.manager.ConfigManager;
import components.pelsavel.manager.ScheduleManager;
import components.pelsavel.schedulers.tasks.GarbageCollector;
import components.pelsavel.store.AgentStore;
import components.pelsavel.store.FixLevel;
import components.pelsavel.update.SystemUpdater;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.lang.management.ManagementFactory;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.nio.charset.Charset;
import java.nio.file.Paths;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.logging.Level;

import javax.net.ssl.SSLSocketFactory;

public class Main {
    static {
        // Set in a static initializer so the IPv4 preference is in place before any socket is
        // created, including the single-instance UDP socket; the JDK networking classes read this
        // property when they first initialize.
        System.setProperty("java.net.preferIPv4Stack", "true");
        // Makes the JSSE TLS server side refuse renegotiations started by the client; it is set
        // here, before any TLS connection exists.
        System.setProperty("jdk.tls.rejectClientInitiatedRenegotiation", "true");
    }

    /**
     * Bound UDP socket that acts as the single-instance lock. It stays open for the life of the
     * process and is closed at the end of start's shutdown steps, which frees the port for a later
     * instance.
     */
    private static DatagramSocket runningSocket;
    /**
     * Agent identifier copied from the configuration during start; the log cleaner, the rescue
     * copy and the customer import read it, so those steps must run after it is set.
     */
    public static String agentId;
    /**
     * Set by stop. The shutdown hook returns at once when it is true, and start then skips its own
     * exit(0), leaving stop's exit to end the JVM.
     */
    public static boolean stopCalled = false;
    /**
     * Local UDP port whose bind result decides whether another instance is running.
     */
    private static final int checkPort = 25112;

    /**
     * A first argument of "stop" selects stop; any other first argument, or none, selects start,
     * and the whole array is passed on in both cases.
     */
    public static void main(String[] args) {

        if (args.length > 0) {
            if ("stop".equals(args[0])) {
                stop(args);
            } else {
                start(args);
            }
        } else {
            start(args);
        }
    }

    /**
     * Returns true when the port can't be bound. On success the new socket is kept in
     * runningSocket and holds the port. A later call in the same process finds the port held by
     * that socket and returns true, but runningSocket keeps its value because the assignment never
     * happens when the constructor throws; start relies on this to tell its own lock apart from
     * another process's.
     */
    public static boolean isRunning() {
        boolean result = false;
        try {
            runningSocket = new DatagramSocket(checkPort);
            runningSocket.setReuseAddress(false);
        } catch (SocketException e) {
            result = true;
        }
        return result;
    }

    /**
     * Stops a running service; a repeated call only logs and returns, because stopCalled is
     * checked first.
     */
    public static void stop(String[] args) {
        try {
            if (stopCalled) {
                LogManager.logger.getLog().info("Stopping of" + Branding.agentName + " allready requested...");
                return;
            }
            // Set before stopServer so the end of start, and the shutdown hook triggered by the
            // exit below, can see that stop owns the shutdown.
            stopCalled = true;
            LogManager.logger.getLog().info("Stopping " + Branding.agentName + "...");
            AgentBackendService.getInstance().stopServer();
            // stop and start synchronize on the same backend instance, so stop waits here while
            // start's thread holds the monitor during its shutdown steps, and the exit below comes
            // after those steps.
            synchronized (AgentBackendService.getInstance()) {
                LogManager.logger.getLog().info(Branding.agentName + " Stop finished");
            }
        } catch (Exception ex) {
            // Any failure while stopping ends the JVM with status 1 instead of 0.
            LogManager.logger.getLog().log(Level.SEVERE, "Error when stopping " + Branding.agentName + ": " + ex.getMessage(), ex);
            System.exit(1);
        }
        System.exit(0);
    }

    /**
     * Registers the service's packages with the RuntimeUtils singleton and returns it. When the
     * service package reports no implementation version, the version data is read from version.nfo
     * in the working directory instead. A missing or unreadable file throws, and start then
     * continues with RuntimeUtils.getInstance() without version data.
     */
    public static RuntimeUtils setupRTL() throws Exception {
        RuntimeUtils rtl = RuntimeUtils.getInstance();

        rtl.addPackage("pelsavel.service");
        rtl.addPackage("pelsavel.gui");
        rtl.addPackage("components.pelsavel");
        rtl.addPackage("components.snmp");
        rtl.addJavaPackage();

        if (StringUtils.isNullOrEmpty(rtl.getPackage("pelsavel.service").implementationVersion)) {
            // no package version available: read the versions from version.nfo
            Properties properties = new Properties();
            FileInputStream f = new FileInputStream("version.nfo");
            properties.load(f);

            // specificationVersion receives the release date string that start parses as
            // dd.MM.yyyy, and specificationVendor receives the build number that start logs.
            rtl.getPackage("pelsavel.service").implementationVersion = properties.getProperty("version.agent");
            rtl.getPackage("pelsavel.service").specificationVersion = properties.getProperty("release.date");
            rtl.getPackage("pelsavel.service").specificationVendor = properties.getProperty("version.agentbuildno");
            rtl.getPackage("pelsavel.service").specificationTitle = "examplesoft";
            rtl.getPackage("pelsavel.service").implementationTitle = "ExampleSoft PelsaVel";

            rtl.getPackage("pelsavel.gui").implementationVersion = properties.getProperty("version.gui");
            rtl.getPackage("pelsavel.gui").implementationTitle = "ExampleSoft PelsaVel GUI";

            rtl.getPackage("components.pelsavel").implementationVersion = properties.getProperty("version.components");
            rtl.getPackage("components.pelsavel").implementationTitle = "ExampleSoft PelsaVel Components";

            rtl.getPackage("components.snmp").implementationVersion = properties.getProperty("version.snmp");
            rtl.getPackage("components.snmp").implementationTitle = "ExampleSoft SNMP Components";

            f.close();
        }

        return rtl;
    }

    /**
     * Turns on update test mode when UpdateTestMode.load reports settings under the configuration
     * path. The update check schedule is then switched to a minute-based interval taken from the
     * test settings, with runMinute 0 and setDays and setHours enabled, and all five update URLs
     * are replaced with the test ones. When load returns false, the static field is set back to
     * null.
     */
    public static void initUpdateTest(IConfigHandler configHandler) {
        BaseSystemUpdater.updateTest = new UpdateTestMode();

        try {
            if (BaseSystemUpdater.updateTest.load(configHandler.getSystemConfig().getConfigPath())) {
                TaskIntervalConfig c = configHandler.getSystemConfig().getUpdateCheckIntervalConfig();
                c.intervalUnit = IntervalUnitEnum.Minute.getValue();
                c.setDays(true);
                c.setHours(true);
                c.interval = BaseSystemUpdater.updateTest.getUpdateIntervall();
                c.runMinute = 0;

                configHandler.getUpdateConfig().setAgentUpdateUrl(BaseSystemUpdater.updateTest.getAgentUpdateUrl());
                configHandler.getUpdateConfig().setPelsaVelUpdateUrl(BaseSystemUpdater.updateTest.getPelsaVelUpdateUrl());
                configHandler.getUpdateConfig().setModelUpdateUrl(BaseSystemUpdater.updateTest.getModelUpdateUrl());
                configHandler.getUpdateConfig().setKeyUpdateUrl(BaseSystemUpdater.updateTest.getKeyUpdateUrl());
                configHandler.getUpdateConfig().setJREUpdateUrl(BaseSystemUpdater.updateTest.getJREUpdateUrl());

                LogManager.logger.getLog().warning("!!!!!!!!!!!!!!!!!!! Entering Update testmode: " + BaseSystemUpdater.updateTest.getUpdateIntervall());
                LogManager.logger.getLog().warning(BaseSystemUpdater.updateTest.toString());
                LogManager.logger.getLog().warning("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
            } else {
                BaseSystemUpdater.updateTest = null;
            }
        } catch (Exception e) {
            // Errors here are reported but don't stop startup.
            ErrorHandler.handleException(e);
        }
    }

    /**
     * Lists the supported TLS cipher suites of the default SSL socket factory, sorted by name
     * through the TreeMap. Supported suites are put in first as false. The default suites are put
     * in afterwards as true and overwrite their entries, so a suite ends up marked when it appears
     * in the default list.
     */
    public static void logCiphers() {
        SSLSocketFactory ssf = (SSLSocketFactory) SSLSocketFactory.getDefault();
        TreeMap<String, Boolean> ciphers = new TreeMap<String, Boolean>();

        for (String cipher : ssf.getSupportedCipherSuites()) {
            ciphers.put(cipher, Boolean.FALSE);
        }
        for (String cipher : ssf.getDefaultCipherSuites()) {
            ciphers.put(cipher, Boolean.TRUE);
        }
        LogManager.logger.getLog().info("CipherSuites (* default):");
        for (Map.Entry<String, Boolean> cipher : ciphers.entrySet()) {
            // Each line is the marker padded to five columns followed by the suite name, e.g. "
            // *    " and then the name for a default suite, with a blank in place of the star
            // otherwise.
            LogManager.logger.getLog().info(
                    String.format("   %-5s%s", cipher.getValue() ? '*' : ' ',
                            cipher.getKey()));
        }
    }

    /**
     * Brings the service up in a fixed order, with later steps using objects that earlier steps
     * created, and then blocks until the backend server stops. Failures in the essential steps end
     * the JVM with status 1; finding another instance without -skipPortCheck ends it with status
     * 2.
     */
    public static void start(String[] args) {
        // Runs first so the system properties and the shutdown hook are in place before any logger
        // or socket is created here.
        init();

        // releaseDate stays null, and is logged as null, when version.nfo can't be read or its
        // date doesn't parse.
        RuntimeUtils rtl = null;
        Date releaseDate = null;
        boolean skipPortCheck = false;
        String baseDataPath = "";
        boolean foundRunningInstance = false;
        String forcePort = "";
        String forceSPort = "";

        try {
            rtl = setupRTL();
            if (!StringUtils.isNullOrEmpty(rtl.getPackage("pelsavel.service").specificationVersion)) {
                releaseDate = new SimpleDateFormat("dd.MM.yyyy").parse(rtl.getPackage("pelsavel.service").specificationVersion);
            }

            System.out.println(rtl.printJVMParams());
        } catch (Exception e) {
            // no version info (version.nfo): go on with the runtime without it
            rtl = RuntimeUtils.getInstance();
        }

        // Arguments are matched exactly and in any order; unknown ones are ignored. The three
        // prefix options keep the text after the prefix, so "-forcePort=8080" yields "8080", and a
        // repeated option keeps its last value.
        for (String p : args) {
            if (p.equals("-nologin")) {
                rtl.nologin = true;
                AgentBackendService.getInstance().backendLogin.setNoLogin(true);
            }

            if (p.equals("-branding")) {
                rtl.branding = true;
                AgentBackendService.getInstance().backendLogin.setAllowBranding(true);
            }

            if (p.equals("-compact")) {
                rtl.compactDbs = true;
            }

            if (p.equals("-defrag")) {
                rtl.defragDbs = true;
            }

            if (p.equals("-ciphers")) {
                rtl.logCiphers = true;
            }

            if (p.equals("-skipDefinitionCheck")) {
                rtl.skipDefinitionCheck = true;
            }

            if (p.equals("-skipPortCheck")) {
                skipPortCheck = true;
            }

            if (p.startsWith("-baseDataPath=")) {
                baseDataPath = p.replace("-baseDataPath=", "");
            }
            if (p.startsWith("-forceSPort=")) {
                forceSPort = p.replace("-forceSPort=", "");
            }
            if (p.startsWith("-forcePort=")) {
                forcePort = p.replace("-forcePort=", "");
            }
        }

        // Waits for another instance to release the port with up to five 60-second sleeps, about
        // five minutes. isRunning is tried before each sleep and once more after the fifth. The
        // first call that binds sets runningSocket and ends the loop. An interrupt during a sleep
        // is ignored and still uses up one try.
        int tryCount = 5;
        while (isRunning() && tryCount > 0) {
            System.out.println("An other instance is still Running!! Waiting 60 secs for exit of other instance.");
            tryCount--;

            try {
                Thread.sleep(60000);
            } catch (InterruptedException e) {
            }
        }
        // isRunning is true here either because this process already holds the port or because
        // another process still does. runningSocket is non-null only in the first case, so the
        // exit is taken only when no bind ever succeeded. With -skipPortCheck startup continues,
        // and a warning is logged once logging is configured.
        if (isRunning() && runningSocket == null) {
            if (!skipPortCheck) {
                System.out.println("An other instance is still Running!!! Exiting with error 2.");
                System.exit(2);
            } else {
                foundRunningInstance = true;
            }
        }

        System.out.println(rtl.printCmdLine());

        System.out.println("Default Charset=" + Charset.defaultCharset());
        System.out.println("file.encoding=" + System.getProperty("file.encoding"));
        System.out.println("Default Charset=" + Charset.defaultCharset());
        System.out.println("Default Charset in Use=" + getDefaultCharSet());

        if (!StringUtils.isNullOrEmpty(baseDataPath)) {
            System.out.println("\n!!! Using baseDataPath=" + baseDataPath);
        }

        // Both stay null if loading fails, but every failure path in the configuration block below
        // exits, so later code can use them.
        IConfigHandler configHandler = null;
        IAgentHandlers agentData = null;

        try {
            // Configuration loading has two nested handlers. The outer catch prints to standard
            // output, since its failures can happen before the configured logger replaces the
            // default. The inner catch reports through the logger.
            configHandler = ConfigHandler.getNewInstance(baseDataPath, null);
            ConfigManager.setCurrentConfig(configHandler);

            try {
                // From here the configured log handler replaces the default logger, and
                // ErrorHandler reports to the same one.
                LogManager.logger = new LogHandler(configHandler.getSystemConfig());
                ErrorHandler.logger = LogManager.logger;

                // The agent's handler set is registered with AgentManager under the
                // configuration's agent ID and linked to the configuration before init and
                // loadConfig run.
                AgentManager.initInstance(false, false, true);
                agentData = AgentManager.getInstance().addAgent(new AgentHandlers(configHandler.getAgentId()));
                agentData.setConfigHandler(configHandler);

                configHandler.init();

                configHandler.getTrackingConfig().getStatusIntervalConfig().interval = 20;
                configHandler.loadConfig();

                // Command-line ports override the loaded network settings. A non-numeric value
                // makes parseInt throw NumberFormatException, which reaches the inner catch and
                // exits with status 1. -forceSPort also switches the secure port on.
                if (!StringUtils.isNullOrEmpty(forcePort)) {
                    configHandler.getNetworkConfig().setServerPort(Integer.parseInt(forcePort));
                }
                if (!StringUtils.isNullOrEmpty(forceSPort)) {
                    configHandler.getNetworkConfig().setSecureServerPort(Integer.parseInt(forceSPort));
                    configHandler.getNetworkConfig().setSecureServerPortEnabled(true);
                }

                try {
                    // The startup attempt time is saved at once, in its own try, so it is recorded
                    // even when a later step exits, and a save error doesn't stop startup.
                    configHandler.getTasksRunned().updateStartupTryTime();
                    configHandler.getTasksRunned().save(configHandler.getSystemConfig().getConfigPath(), true, true);
                } catch (Exception ex) {
                    ErrorHandler.handleException(ex);
                }

                if (foundRunningInstance) {
                    LogManager.logger.getLog().warning("Found other running instance. Port: " + checkPort + " is in use.");
                }

                configHandler.cleanTemp();
                configHandler.restoreBrandingSet();

                DeviceIcon.setDeviceIconsPath(configHandler.getSystemConfig().getDeviceIconsPath());

                // An empty SNMP implementation defaults to "v1". A non-empty
                // RuntimeUtils.snmpImplementation that differs from the configured one replaces it
                // and is saved; when the two are equal nothing is written.
                if (StringUtils.isNullOrEmpty(configHandler.getSnmpConfig().getSnmpImplementation())) {
                    configHandler.getSnmpConfig().setSnmpImplementation("v1");
                }

                if (!StringUtils.isNullOrEmpty(RuntimeUtils.getInstance().snmpImplementation)
                        && !(configHandler.getSnmpConfig().getSnmpImplementation().equals(RuntimeUtils.getInstance().snmpImplementation))) {
                    configHandler.getSnmpConfig().setSnmpImplementation(RuntimeUtils.getInstance().snmpImplementation);
                    configHandler.getSnmpConfig().save(configHandler.getSystemConfig().getConfigPath(), true,
                            true);
                }

                agentId = configHandler.getAgentId();

                // Searches a platform-dependent folder for update packages that match the regex.
                // The three checks are separate ifs rather than else-ifs, so a runtime for which
                // more than one of isRaspberry, isUnix and isWindows is true runs the search once
                // for each match.
                if (rtl.isRaspberry()) {
                    new SystemUpdater().runHomeAgentUpdate(agentData, "/home/admin",
                            "SimpleClicks_PelsaVel_Update-.*\\.aup");
                }
                if (rtl.isUnix()) {
                    new SystemUpdater().runHomeAgentUpdate(agentData,
                            configHandler.getSystemConfig().getBaseDataPath(),
                            "SimpleClicks_PelsaVel_Update-.*\\.aup");
                }
                if (rtl.isWindows()) {
                    new SystemUpdater().runHomeAgentUpdate(agentData,
                            configHandler.getSystemConfig().getBaseDataPath(),
                            "SimpleClicks_PelsaVel_Update-.*\\.aup");
                }
                try {
                    // For the embedded HSQL engine, the data file's size picks a maintenance mode
                    // for this start. Integer division turns the size into whole MiB: above 2048
                    // compaction is requested, above 1024 defragmentation. For example, a 1536 MiB
                    // file sets defragDbs, while 1024.9 MiB truncates to 1024 and sets neither.
                    // These checks only turn flags on, so -compact and -defrag still apply, and
                    // errors while checking are ignored.
                    if (configHandler.getDatabaseConfig().getDbEngine() == DbEngineTypes.HSQLEmbedded.getValue()) {
                        File dbFile = new File(configHandler.getDatabaseConfig().getStoreConfig().path + "/hsql/db.data");
                        if (dbFile.exists()) {
                            if (((dbFile.length() / 1024 / 1024) > 2048)) {
                                rtl.compactDbs = true;
                            } else if (((dbFile.length() / 1024 / 1024) > 1024)) {
                                rtl.defragDbs = true;
                            }
                        }
                    }
                } catch (Exception e) {
                }
            } catch (Exception e) {
                // Any error in the configuration steps above is fatal and exits with status 1.
                ErrorHandler.handleException(e);
                LogManager.logger.getLog().severe(
                        "Unable to load " + Branding.agentName + " configuration. " + Branding.agentName + " will exit now!");
                System.exit(1);
            }

            try {
                // The startup adjustments run after the configuration is loaded; a failure only
                // logs a warning and startup goes on.
                StartupFixes.init(configHandler);
                StartupFixes.fixSystemConfig(configHandler);
            } catch (Exception e) {
                ErrorHandler.handleException(e);
                LogManager.logger.getLog().warning("Unable to implement " + Branding.agentName + " StartupFixes.");
            }

            // Runs after loadConfig so the test settings replace the loaded update schedule and
            // URLs.
            initUpdateTest(configHandler);
        } catch (Exception e) {
            System.out.println("Unable to load " + Branding.agentName + " configuration. " + Branding.agentName + " will exit now!");
            System.exit(1);
        }

        // initDirectories returning false is fatal.
        if (!configHandler.getSystemConfig().initDirectories()) {
            LogManager.logger.getLog().severe(
                    "Unable to init " + Branding.agentName + " filesystem. " + Branding.agentName + " will exit now!");
            System.exit(1);
        }

        try {
            configHandler.restoreCustomTpls();
        } catch (Exception e) {
            ErrorHandler.handleException(e);
            LogManager.logger.getLog().warning("Unable to restore " + Branding.agentName + " Custom Templates.");
        }

        try {
            // Runs the log file cleaner once at startup; a failure only logs a warning.
            new GarbageCollector(agentId).runCleaner("logFileCleaner");
        } catch (Exception e) {
            ErrorHandler.handleException(e);
            LogManager.logger.getLog().warning("Unable to clean " + Branding.agentName + " Log Files.");
        }

        try {
            // Version, OS, process and Java details go to the main and performance logs. Errors in
            // this block are ignored, so diagnostics can't stop startup.
            LogManager.logger.getLog().info("Starting " + Branding.agentName + " Version: " + rtl.getPackage("pelsavel.service").implementationVersion
                    + " Build: " + rtl.getPackage("pelsavel.service").specificationVendor + " Release Date: " + releaseDate);
            LogManager.logger.getLog().info(
                    "OS Name: " + rtl.osName + " Version: " + rtl.osVersion + " Arch: " + rtl.osArch);
            LogManager.logger.getLog().info("Process ID: " + ManagementFactory.getRuntimeMXBean().getName());
            LogManager.logger.getLog().info(
                    "Java Runtime: " + rtl.javaVendor + " Version: " + rtl.javaVersion + " Home: " + rtl.javaHome);
            LogManager.logger.getLog().info("JVM Net prefer IPV4: " + System.getProperty("java.net.preferIPv4Stack"));
            LogManager.logger.getLog().info(
                    "JVM TLS reject ClientInitiatedRenegotiation: " + System.getProperty("jdk.tls.rejectClientInitiatedRenegotiation"));

            LogManager.logger.getLogPerformance().info("Starting " + Branding.agentName + " Version: " + rtl.getPackage("pelsavel.service").implementationVersion
                    + " Build: " + rtl.getPackage("pelsavel.service").specificationVendor + " Release Date: " + releaseDate);
            LogManager.logger.getLogPerformance().info(
                    "Java Runtime: " + rtl.javaVendor + " Version: " + rtl.javaVersion + " Home: " + rtl.javaHome);

            RuntimeUtils.getInstance().logMemoryStats(LogManager.logger.getLogPerformance());

            if (rtl.logCiphers) {
                logCiphers();
            }

            // Compares three views of the default encoding: the file.encoding property, an
            // InputStreamReader's reported encoding and Charset.defaultCharset.
            String defaultCharacterEncoding = System.getProperty("file.encoding");
            LogManager.logger.getLog().info(
                    "JVM defaultCharacterEncoding by property: " + defaultCharacterEncoding + " defaultCharacterEncoding by code: " + getDefaultCharEncoding()
                            + " defaultCharacterEncoding by charSet: " + Charset.defaultCharset());
        } catch (Exception e) {
        }

        // The extra log channels start only after the main logger is configured; the auth log
        // opens only when the system configuration enables it.
        LogManager.logger.initLogStdErr();
        LogManager.logger.initLogSync();

        if (configHandler.getSystemConfig().isEnableAuthLog()) {
            LogManager.logger.initLogAuth();
        }

        try {
            // The network manager and the license handler are both set up before the host service
            // starts, and a failure in either is fatal.
            NetworkManager.initInstance();
        } catch (Exception e) {
            ErrorHandler.handleException(e);
            LogManager.logger.getLog().severe("Unable init Network Manager. " + Branding.agentName + " will exit now!");
            System.exit(1);
        }

        try {
            agentData.initLicenseHandler();
        } catch (Exception e) {
            ErrorHandler.handleException(e);
            LogManager.logger.getLog().severe("Unable init Agent Licenses. " + Branding.agentName + " will exit now!");
            System.exit(1);
        }

        NetworkManager.getInstance().startHostService();

        // When the previous run recorded a database failure and a rescue folder exists in the base
        // data path, the folder is copied into the live database. The failure fields are cleared
        // and saved before the copy starts. The finally block deletes the folder whether or not it
        // was used, so a rescue folder with no recorded failure is discarded.
        String rescuePath = configHandler.getSystemConfig().getBaseDataPath() + "/dbRescue";
        try {
            if (configHandler.getTasksRunned().isDbFail() && FileUtils.exists(rescuePath)) {
                try {
                    configHandler.getTasksRunned().setDbFail(false);
                    configHandler.getTasksRunned().setDbFailType(0);
                    configHandler.getTasksRunned().setDbFailError("");

                    configHandler.getTasksRunned().save(configHandler.getSystemConfig().getConfigPath(), true, true);
                } catch (Exception ex) {
                    ErrorHandler.handleException(ex);
                }
                loadRescueDb(configHandler, rescuePath);
            }
        } catch (Exception e) {
            ErrorHandler.handleException(e);
        } finally {
            try {
                if (FileUtils.exists(rescuePath)) {
                    PathUtils.delete(rescuePath, true);
                }
            } catch (IOException e) {
            }
        }

        try {
            // Compaction and defragmentation are enabled only around this first initStoreHandler
            // call and disabled right after it, so the reopens that follow the database scripts
            // below don't repeat them.
            if (rtl.compactDbs) {
                agentData.getConfigHandler().getDatabaseConfig().setCompactOnStart(true);
            }
            if (rtl.defragDbs) {
                agentData.getConfigHandler().getDatabaseConfig().setDefragOnStart(true);
            }
            IStoreHandler store = agentData.initStoreHandler();
            if (rtl.compactDbs) {
                agentData.getConfigHandler().getDatabaseConfig().setCompactOnStart(false);
            }
            if (rtl.defragDbs) {
                agentData.getConfigHandler().getDatabaseConfig().setDefragOnStart(false);
            }

            try {
                try {
                    // Copies the database version, and the timestamp when there is one, into the
                    // run record, logging the previous timestamp beside the current one. A null
                    // current timestamp leaves the stored one as it was. Errors here are ignored.
                    Timestamp dbTimestamp = store.getStore().getDataStore().dbTimestamp;
                    Timestamp lastDbTimestamp = configHandler.getTasksRunned().getDbTimestamp();

                    configHandler.getTasksRunned().setDbVersion(store.getStore().getDataStore().dbVersion);

                    if (dbTimestamp != null) {
                        if (lastDbTimestamp != null) {
                            LogManager.logger.getLog().info(
                                    String.format("Database Timestamp current: %s, last: %s", dbTimestamp, lastDbTimestamp));
                        } else {
                            LogManager.logger.getLog().info(String.format("Database Timestamp current: %s", dbTimestamp));
                        }

                        configHandler.getTasksRunned().setDbTimestamp(store.getStore().getDataStore().dbTimestamp);
                    }
                } catch (Exception e) {
                }
                try {
                    // When runScript returns true, the database is shut down and the store handler
                    // is replaced by a newly initialized one, which the following steps use. A
                    // failure logs an error and startup goes on with the current handler.
                    if (store.getStore().runScript(
                            configHandler.getDatabaseConfig().getStoreConfig().ddlPath + "/agentOnce.sql")) {
                        store.getStore().getDataStore().shutdownDb();
                        store.close();
                        store = agentData.initStoreHandler();
                    }
                } catch (Exception e) {
                    LogManager.logger.getLog().severe(
                            "Unable to run runOnce script on Database for Agent: " + agentId);
                }

                try {
                    // agentScript.sql isn't deleted afterwards, so it runs on every start while
                    // the file is present; agentOnce.sql is deleted below.
                    if (store.getStore().runScript(
                            configHandler.getDatabaseConfig().getStoreConfig().ddlPath + "/agentScript.sql")) {
                        store.getStore().getDataStore().shutdownDb();
                        store.close();
                        store = agentData.initStoreHandler();
                    }
                } catch (Exception e) {
                    LogManager.logger.getLog().severe(
                            "Unable to Run injected scripts on Database for Agent: " + agentId);
                }

                // This call comes after the once script's try-catch, so the script is deleted even
                // when running it failed, and it isn't tried again.
                clearScript(configHandler.getDatabaseConfig().getStoreConfig().ddlPath + "/agentOnce.sql");

                // databases below fix level 13 are loaded without part assignment
                if (store.getStore().getFixLevel() < 13) {
                    store.getStore().assignParts = false;
                }
                // Loads the agent's handlers from the store. assignParts is then set back to true,
                // so later work on the store uses part assignment again.
                agentData.initHandlers(true, true, null);
                store.getStore().assignParts = true;

                try {
                    // Errors while building alert locations are ignored.
                    AlertSetFixes.buildAlertLocations();
                } catch (Exception e) {
                }
            } catch (Exception e) {
                // A failure while loading from the store records failure type 4 in the run record
                // and exits. The dbFail flag set here is what the rescue check earlier in start
                // reads on the next start.
                LogManager.logger.getLog().severe("Unable to get Device Management data from Database instance. "
                        + Branding.agentName + " will exit now!");
                store = null;
                try {
                    configHandler.getTasksRunned().setDbFail(true);
                    configHandler.getTasksRunned().setDbFailType(4);
                    configHandler.getTasksRunned().setDbFailError(e.getMessage());

                    configHandler.getTasksRunned().save(configHandler.getSystemConfig().getConfigPath(), true, true);
                } catch (Exception ex) {
                    ErrorHandler.handleException(ex);
                }
                System.exit(1);
            }

            try {
                // The value returned by FixLevel.checkFixlevel is stored in the run record; a
                // failure records type 2 and exits.
                configHandler.getTasksRunned().setDbFixLevel(FixLevel.checkFixlevel(store));
            } catch (Exception e) {
                ErrorHandler.handleException(e);
                LogManager.logger.getLog()
                        .severe("Unable to Run Fixlevel on Database. " + Branding.agentName + " will exit now!");
                store = null;
                try {
                    configHandler.getTasksRunned().setDbFail(true);
                    configHandler.getTasksRunned().setDbFailType(2);
                    configHandler.getTasksRunned().setDbFailError(e.getMessage());

                    configHandler.getTasksRunned().save(configHandler.getSystemConfig().getConfigPath(), true, true);
                } catch (Exception ex) {
                    ErrorHandler.handleException(ex);
                }
                System.exit(1);
            }
        } catch (Exception e) {
            // Opening the store failed. The failure type starts at 0 and is then narrowed from the
            // exception, saved, and the JVM exits with status 1.
            LogManager.logger.getLog().severe("Unable to open/connect to " + Branding.agentName
                    + " Database instance. Please verify Database Settings!");
            ErrorHandler.handleException(e);
            LogManager.logger.getLog().severe(Branding.agentName + " will exit now!");
            try {
                configHandler.getTasksRunned().setDbFail(true);
                configHandler.getTasksRunned().setDbFailType(0);
                configHandler.getTasksRunned().setDbFailError(e.getMessage());

                // The failure type comes out as follows. A SchemaUpdateException gives 3. An
                // SQLException caused by another SQLException gives 9 when the cause's error code
                // is -451 and 1 otherwise. An SQLException caused by a ClassNotFoundException
                // gives 3. Anything else keeps 0.
                if (e instanceof SchemaUpdateException) {
                    configHandler.getTasksRunned().setDbFailType(3);
                } else if (e instanceof SQLException && e.getCause() != null) {
                    if (e.getCause() instanceof SQLException) {
                        SQLException e2 = (SQLException) e.getCause();
                        if (e2.getErrorCode() == -451) {
                            configHandler.getTasksRunned().setDbFailType(9);
                        } else {
                            configHandler.getTasksRunned().setDbFailType(1);
                        }
                    } else if (e.getCause() instanceof ClassNotFoundException) {
                        configHandler.getTasksRunned().setDbFailType(3);
                    }
                }

                configHandler.getTasksRunned().save(configHandler.getSystemConfig().getConfigPath(), true, true);
            } catch (Exception ex) {
                ErrorHandler.handleException(ex);
            }
            System.exit(1);
        }

        try {
            // Reaching this point means the store opened and loaded, so the failure fields are
            // cleared and saved.
            configHandler.getTasksRunned().setDbFail(false);
            configHandler.getTasksRunned().setDbFailType(0);
            configHandler.getTasksRunned().setDbFailError("");

            configHandler.getTasksRunned().save(configHandler.getSystemConfig().getConfigPath(), true, true);
        } catch (Exception ex) {
            ErrorHandler.handleException(ex);
        }

        // Definition files are validated unless -skipDefinitionCheck was given; errors only log a
        // warning.
        if (!rtl.skipDefinitionCheck) {
            try {
                LogManager.logger.getLog().info("Validating local Device Definitions files for corruptions");
                DefinitionHandler.validateDefinitionPath(configHandler.getSystemConfig().getDeviceDefinitionPath(),
                        true, true, LogManager.logger.getLog());
            } catch (Exception e) {
                ErrorHandler.handleException(e);
                LogManager.logger.getLog()
                        .warning("Error during validation of " + Branding.agentName + " Device Definitions.");
            }
        }

        try {
            LogManager.logger.getLog().info("Initializing Snmp4J Engine....");
            // SnmpCore receives Agent's instrumentation value before initInstance is called; any
            // failure exits with status 1.
            SnmpCore.instrumentation = Agent.instrumentation;
            SnmpCore.initInstance(true);
        } catch (Exception e) {
            LogManager.logger.getLog().severe(
                    "Unable to initialize SnmpEngine. " + Branding.agentName + " will exit now!");
            System.exit(1);
        }
        // When StringUtils.isNullOrEmptyOrZero accepts the client's contact number, the license
        // handler sets the dealer code.
        if (StringUtils.isNullOrEmptyOrZero(agentData.getContactHandler().getClient().contactNo)) {
            agentData.getLicenseHandler().setLicenseDealerCode();
        }

        try {
            // The backend server is initialized and started here, before the wait loop at the end
            // blocks on it; failure is fatal.
            AgentBackendService.getInstance().initServer();
            AgentBackendService.getInstance().startServer();
        } catch (Exception e) {
            ErrorHandler.handleException(e);
            LogManager.logger.getLog().severe("Unable to start " + Branding.agentName + " GUI Services. "
                    + Branding.agentName + " will exit now!");
            System.exit(1);
        }

        try {
            // The scheduler is created here but started only after the sidecar config set is
            // imported and the queue consumers are set up.
            ScheduleManager.initInstance();
        } catch (Exception e) {
            ErrorHandler.handleException(e);
            LogManager.logger.getLog()
                    .severe("Unable to init scheduler timers. " + Branding.agentName + " will exit now!");
            System.exit(1);
        }

        loadSidecarConfigset(configHandler);

        try {
            // A failure here isn't fatal; queue messages are then not handled.
            AmqManager.initInstance(agentId, new AmqConfig());
        } catch (Exception ex) {
            ErrorHandler.handleException(ex);
            LogManager.logger.getLog().warning("Unable to Initialze Rabbit MQ Consumers. Handling of Queue Messages is disabled!");
        }

        try {
            ScheduleManager.getInstance().start();
        } catch (Exception e) {
            ErrorHandler.handleException(e);
            LogManager.logger.getLog()
                    .severe("Unable to start scheduler timers. " + Branding.agentName + " will exit now!");
            System.exit(1);
        }

        try {
            // A trap receiver failure is logged and startup continues.
            NetworkManager.getInstance().startTrapReceiver();
        } catch (Exception e) {
            ErrorHandler.handleException(e);
            LogManager.logger.getLog().severe("Unable to start TrapReceiver. Receiving of status traps is disabled!");
        }

        try {
            // The successful startup time is recorded last, after the services above have started.
            configHandler.getTasksRunned().updateStartupTime();
            configHandler.getTasksRunned().save(configHandler.getSystemConfig().getConfigPath(), true, true);
        } catch (Exception ex) {
            ErrorHandler.handleException(ex);
        }

        LogManager.logger.getLog().info(Branding.agentName + " is \"up and ready!\"");

        // stop and the shutdown hook synchronize on this same backend instance after calling
        // stopServer, so they wait while this thread holds the monitor. joinServer is called again
        // after an interrupt for as long as isRunning stays true.
        synchronized (AgentBackendService.getInstance()) {
            while (AgentBackendService.getInstance().isRunning) {
                try {
                    AgentBackendService.getInstance().joinServer();
                } catch (InterruptedException e1) {
                    ErrorHandler.handleException(e1);
                }
            }

            try {
                // Once the server has ended, the scheduler is stopped and its tasks cleared, and
                // then the trap receiver and host service are stopped.
                ScheduleManager.getInstance().stop(false);
                ScheduleManager.getInstance().clearTasks();
            } catch (Exception e) {
                ErrorHandler.handleException(e);
            }

            NetworkManager.getInstance().stopTrapReceiver();
            NetworkManager.getInstance().stopHostService();
            LogManager.logger.getLog().info(Branding.agentName + " has stopped.");

            // An update runs only when runUpdate is non-empty and no restart was requested. When
            // restartService is true the restart runs instead, even with an update pending.
            // updateType selects the agent or JRE update, and any other value does nothing. Both
            // updates run from the working directory.
            if (!StringUtils.isNullOrEmpty(AgentBackendService.getInstance().runUpdate)
                    && !AgentBackendService.getInstance().restartService) {
                switch (AgentBackendService.getInstance().updateType) {
                    case "agent":
                        try {
                            LogManager.logger.getLog().info(Branding.agentName + " update to Version: "
                                    + AgentBackendService.getInstance().updateVersion + " Build: "
                                    + AgentBackendService.getInstance().updateBuild + " requested.");
                            new SystemUpdater().runUpdate(Paths.get("").toAbsolutePath().toString(),
                                    AgentBackendService.getInstance().runUpdate);
                        } catch (Exception e) {
                            ErrorHandler.handleException(e);
                        }
                        break;
                    case "jre":
                        try {
                            LogManager.logger.getLog().info("JRE update to Version: "
                                    + AgentBackendService.getInstance().updateVersion + " requested.");
                            new SystemUpdater().runJREUpdate(Paths.get("").toAbsolutePath().toString(),
                                    AgentBackendService.getInstance().runUpdate);
                        } catch (Exception e) {
                            ErrorHandler.handleException(e);
                        }
                        break;
                }

            } else if (AgentBackendService.getInstance().restartService) {
                try {
                    LogManager.logger.getLog().info(Branding.agentName + " Service restart requested.");
                    new SystemUpdater().runRestart(Paths.get("").toAbsolutePath().toString(), "restartservice");
                } catch (Exception e) {
                    ErrorHandler.handleException(e);
                }
            }
            try {
                // The stop time is saved before the logs close, so errors from the save can still
                // be logged.
                configHandler.getTasksRunned().updateStopTime();
                configHandler.getTasksRunned().save(configHandler.getSystemConfig().getConfigPath(), true, true);
            } catch (Exception ex) {
                ErrorHandler.handleException(ex);
            }
            LogManager.logger.closeAllLogs();

            // Closing the socket frees the single-instance port so a later instance can bind it.
            if (runningSocket != null) {
                runningSocket.close();
            }
            System.out.println(Branding.agentName + " has finally stopped.");
        }

        // After stop() has been called, stop's own exit ends the JVM. Otherwise start ends it here
        // with status 0, which runs the shutdown hook with stopCalled still false.
        if (!stopCalled) {
            System.exit(0);
        }
    }

    /**
     * Deletes the script file when it exists; the boolean result of delete is ignored.
     */
    private static void clearScript(String script) throws Exception {
        File file = new File(script);
        if (file.exists()) {
            file.delete();
        }
    }

    /**
     * An InputStreamReader built without a charset uses the platform default, and getEncoding
     * returns that charset's historical name; the byte is never read.
     */
    private static String getDefaultCharEncoding() {
        byte[] bArray = {0x77};
        InputStream is = new ByteArrayInputStream(bArray);

        InputStreamReader reader = new InputStreamReader(is);
        return reader.getEncoding();
    }

    /**
     * Sets process-wide system properties and registers the shutdown hook; start calls it before
     * it creates loggers or sockets.
     */
    public static void init() {
        System.setProperty("networkaddress.cache.ttl", "0");
        System.setProperty("networkaddress.cache.negative.ttl ", "0");
        // java.util.logging reads the manager class name when its LogManager first initializes, so
        // this must be set before any JUL logger is requested.
        System.setProperty("java.util.logging.manager", MyLogManager.class.getName());
        System.setProperty("jna.debug_load", "false");
        System.setProperty("jna.debug_load.jna", "false");
        System.setProperty("https.protocols", "TLSv1,TLSv1.1,TLSv1.2");
        System.setProperty("jdk.http.auth.tunneling.disabledSchemes", "");

        attachShutDownHook();
    }

    /**
     * The hook covers JVM shutdowns that don't go through stop, such as the exit(0) at the end of
     * start. It stops the backend server when it is started or running, then enters the backend
     * monitor, so it can't finish while start's thread holds that monitor. Exceptions inside the
     * hook are swallowed.
     */
    public static void attachShutDownHook() {
        Runtime.getRuntime().addShutdownHook(new Thread() {
            @Override
            public void run() {
                try {
                    if (stopCalled) {
                        return;
                    }

                    if (AgentBackendService.getInstance().isStarted() || AgentBackendService.getInstance().isRunning) {
                        LogManager.logger.getLog().info("Shutting down " + Branding.agentName + "...");
                        AgentBackendService.getInstance().stopServer();
                    }
                    synchronized (AgentBackendService.getInstance()) {
                        LogManager.logger.getLog().info(Branding.agentName + " ShutdownHook finished");
                    }
                } catch (Exception e) {
                }
            }
        });
    }

    private static void decodeTempLicense() {
        AgentConfig a = new AgentConfig();
        try {
            a.load("C:\\temp", true);
            a.save("C:\\temp", false, false, false);
        } catch (Exception e) {
            e.printStackTrace();
        }

        System.exit(0);
    }

    private static void encodeTempLicense() {
        AgentConfig a = new AgentConfig();
        try {
            a.load("C:\\temp", false);
            a.save("C:\\temp", true, true, false);
        } catch (Exception e) {
            e.printStackTrace();
        }

        System.exit(0);
    }

    /**
     * Replaces the live database with the contents of the rescue folder. The source configuration
     * reuses the live catalog but points at rescueDir. The live database folder is renamed with
     * ".rescued" appended, which keeps the old data and frees the original path. Only then is the
     * target opened at that path and filled by StoreHandler.copyStore. Both stores are closed and
     * the rescue folder is deleted at the end; an exception leaves deleting the folder to start's
     * finally block.
     */
    private static void loadRescueDb(IConfigHandler configHandler, String rescueDir) throws Exception {
        DatabaseConfig targetDbConfig = new DatabaseConfig(configHandler.getSystemConfig(), Branding.agentSchemaName);
        targetDbConfig.load(configHandler.getSystemConfig().getConfigPath());

        DatabaseConfig databaseConfig = new DatabaseConfig(targetDbConfig.getStoreConfig().catalog, rescueDir, configHandler.getSystemConfig().getDdlPath(), configHandler.getSystemConfig().getLogFilesPath());
        AgentStore sourceStore = new AgentStore(databaseConfig.getStoreConfig(), agentId);
        sourceStore.openDatabase(null);

        AgentStore targetStore = null;

        PathUtils.rename(targetDbConfig.getStoreConfig().path, targetDbConfig.getStoreConfig().path + ".rescued",
                true);

        targetStore = new AgentStore(targetDbConfig.getStoreConfig(), agentId);
        targetStore.openDatabase(null);
        StoreHandler.copyStore(sourceStore, targetStore, false, null);
        sourceStore.closeDatabase();
        targetStore.closeDatabase();
        PathUtils.delete(rescueDir, true);
    }

    /**
     * Imports a configset.scp file from the base data path through loadConfigExport, using the
     * temp path. A null or empty response counts as success and triggers the customer file import;
     * a non-empty response is logged as a warning and skips that import. Errors go to
     * AgentErrorHandler and don't stop startup.
     */
    private static void loadSidecarConfigset(IConfigHandler configHandler) {
        try {
            File configSet = new File(configHandler.getSystemConfig().getBaseDataPath() + "/configset.scp");

            if (configSet.exists()) {
                LogManager.logger.getLog().info("Found Configset sidecar file: " + configSet.getName());
                LogManager.logger.getLog().info("Importing Configset sidecar file: " + configSet.getName());

                String response = configHandler.loadConfigExport(configHandler.getSystemConfig().getTempPath(),
                        configSet.getAbsolutePath());

                if (!StringUtils.isNullOrEmpty(response)) {
                    LogManager.logger.getLog().warning("Configset sidecar import returns: " + response);
                } else {
                    LogManager.logger.getLog().info("Configset sidecar import successfully");
                    readCustomerIni(configHandler);
                }
            }
        } catch (Exception e) {
            AgentErrorHandler.handleException(e);
        }
    }

    /**
     * Reads COMPANY, EMAIL and CONTACT from customer.scu into the agent's customer record, stamps
     * it, persists it and then deletes the file, so it is applied once. Properties.getProperty
     * returns null for a missing key, so a missing key sets that field to null.
     */
    private static void readCustomerIni(IConfigHandler configHandler) {
        try {
            File cFile = new File(configHandler.getSystemConfig().getBaseDataPath() + "/customer.scu");

            if (cFile.exists()) {
                Properties p = new Properties();
                FileInputStream cInput = new FileInputStream(cFile);
                p.load(cInput);

                Customer cust = AgentManager.getInstance().getContactHandler(agentId).getCustomer();
                cust.company = p.getProperty("COMPANY");
                cust.mail = p.getProperty("EMAIL");
                cust.name1 = p.getProperty("CONTACT");
                cust.updateTimestamp();
                AgentManager.getInstance().getContactHandler(agentId).persistCustomer();
                cInput.close();

                FileUtils.delete(configHandler.getSystemConfig().getBaseDataPath() + "/customer.scu");
            }
        } catch (Exception e) {
            AgentErrorHandler.handleException(e);
        }
    }

    /**
     * The output-side counterpart: an OutputStreamWriter built without a charset reports the
     * platform default through getEncoding.
     */
    static private String getDefaultCharSet() {
        OutputStreamWriter writer = new OutputStreamWriter(new ByteArrayOutputStream());
        return writer.getEncoding();
    }


}
