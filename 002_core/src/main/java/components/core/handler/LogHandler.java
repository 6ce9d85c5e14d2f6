package components.core.handler;

import components.base.error.ErrorHandler;
import components.base.log.ILogHandler;
import components.base.utils.StringUtils;
import components.common.configuration.ISystemConfig;
import components.core.configuration.SystemConfig;

import java.io.IOException;
import java.util.Date;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

public class LogHandler extends components.common.log.LogHandler {

    protected SystemConfig config;
    protected Handler snmpHandler;
    protected Handler localAgentHandler;
    protected Handler pelsaVelHandler;
    protected Handler scanHandler;
    protected Handler trapHandler;
    protected Handler trayLevelHandler;
    protected Handler lockingHandler;
    protected Handler iconHandler;

    public Logger logSnmp;
    public Logger logLocalAgent;
    public Logger logPelsaVel;
    public Logger logScan;
    public Logger logScanSnmp;
    public Logger logTrap;
    public Logger logTrayLevels;
    public Logger logLocking;
    public Logger logIcon;

    @Override
    protected void finalize() {
        super.finalize();

        closeAllLogs();
    }

    public static LogHandler getHandler(ILogHandler handler) {
        return (LogHandler) handler;
    }

    public LogHandler(ISystemConfig config) {
        // Call super class
        super(config);

        this.config = (SystemConfig) config;

        logLocking = Logger.getLogger("locking");
        logLocking.setLevel(Level.INFO);

        logIcon = Logger.getLogger("deviceicon");
        logIcon.setLevel(Level.INFO);

        // Init the locking handler
        try {
            lockingHandler =
                    new FileHandler(
                            config.getLogFilesPath() + "/lockinglog", config.getMaxLogfileSize(), config.getMaxLogfiles(), true
                    );
            lockingHandler.setFormatter(new SimpleFormatter());
            logLocking.addHandler(lockingHandler);
        } catch (IOException | SecurityException e) {
            ErrorHandler.handleException(e);
        }

        // Init the device icon handler
        try {
            iconHandler =
                    new FileHandler(
                            config.getLogFilesPath() + "/deviceiconlog", config.getMaxLogfileSize(), 3, true
                    );
            iconHandler.setFormatter(new SimpleFormatter());
            logIcon.addHandler(iconHandler);
        } catch (IOException | SecurityException e) {
            ErrorHandler.handleException(e);
        }
    }

    public void initLogScan() {

        logScan = Logger.getLogger("netscan");
        logScan.setLevel(Level.parse(config.getLogLevelSNMP()));

        logScanSnmp = Logger.getLogger("netscanSnmp");
        logScanSnmp.setLevel(Level.parse(config.getLogLevelSNMP()));

        try {
            scanHandler =
                    new FileHandler(
                            config.getLogFilesPath() + "/scanlog_" + StringUtils.formatDateTimeLong(new Date()), true
                    );
            scanHandler.setFormatter(new SimpleFormatter());
            logScan.addHandler(scanHandler);
            logScanSnmp.addHandler(scanHandler);
        } catch (IOException | SecurityException e) {
            ErrorHandler.handleException(e);
        }
    }

    public void closeLogScan() {
        if (logScan == null) {
            return;
        }

        logScan.removeHandler(scanHandler);
        logScanSnmp.removeHandler(scanHandler);
        if (scanHandler != null) {
            scanHandler.flush();
            scanHandler.close();
        }

        logScan = null;
        logScanSnmp = null;
    }

    public void initLogSnmp() {
        // Get the logger to configure it
        logSnmp = Logger.getLogger("snmp");
        logSnmp.setLevel(Level.parse(config.getLogLevelSNMP()));

        // Initializing a file handler which writes to a given file
        try {
            snmpHandler =
                    new FileHandler(
                            config.getLogFilesPath() + "/snmplog", config.getMaxLogfileSize(), config.getMaxLogfiles(), true
                    );

            snmpHandler.setFormatter(new SimpleFormatter());

            // Registering the handler with the logger
            Logger.getLogger("snmp").addHandler(snmpHandler);
        } catch (IOException | SecurityException e) {
            ErrorHandler.handleException(e);
        }
    }

    public void closeLogSnmp() {
        if (logSnmp == null) {
            return;
        }

        logSnmp.removeHandler(snmpHandler);
        if (snmpHandler != null) {
            snmpHandler.flush();
            snmpHandler.close();
        }

        logSnmp = null;
    }


    public void initLogLocalAgent() {
        // Get the logger to configure it
        logLocalAgent = Logger.getLogger("localAgent");
        logLocalAgent.setLevel(Level.parse(config.getLogLevelSNMP()));

        // Initializing a file handler which writes to a given file
        try {
            localAgentHandler =
                    new FileHandler(
                            config.getLogFilesPath() + "/localAgentlog", config.getMaxLogfileSize(), config.getMaxLogfiles(), true
                    );

            localAgentHandler.setFormatter(new SimpleFormatter());

            // Registering the handler with the logger
            Logger.getLogger("localAgent").addHandler(localAgentHandler);
        } catch (IOException | SecurityException e) {
            ErrorHandler.handleException(e);
        }
    }

    public void closeLogLocalAgent() {
        if (logLocalAgent == null) {
            return;
        }

        logLocalAgent.removeHandler(localAgentHandler);
        localAgentHandler.flush();
        localAgentHandler.close();

        logLocalAgent = null;
    }

    public void initLogPelsaVel() {
        // Get the logger to configure it
        logPelsaVel = Logger.getLogger("pelsaVel");
        logPelsaVel.setLevel(Level.parse(config.getLogLevelSNMP()));

        // Initializing a file handler which writes to a given file
        try {
            pelsaVelHandler =
                    new FileHandler(
                            config.getLogFilesPath() + "/thinAgentlog", config.getMaxLogfileSize(), config.getMaxLogfiles(), true
                    );

            pelsaVelHandler.setFormatter(new SimpleFormatter());

            // Registering the handler with the logger
            Logger.getLogger("pelsaVel").addHandler(pelsaVelHandler);
        } catch (IOException | SecurityException e) {
            ErrorHandler.handleException(e);
        }
    }

    public void closeLogPelsaVel() {
        if (logPelsaVel == null) {
            return;
        }

        logPelsaVel.removeHandler(pelsaVelHandler);
        pelsaVelHandler.flush();
        pelsaVelHandler.close();

        logPelsaVel = null;
    }

    public void initLogTrap() {
        // Get the logger to configure it
        logTrap = Logger.getLogger("trapReceiver");
        logTrap.setLevel(Level.parse(config.getLogLevelSNMP()));

        // Initializing a file handler which writes to a given file
        try {
            trapHandler =
                    new FileHandler(
                            config.getLogFilesPath() + "/trapReceiverlog", config.getMaxLogfileSize(), config.getMaxLogfiles(), true
                    );

            trapHandler.setFormatter(new SimpleFormatter());

            // Registering the handler with the logger
            Logger.getLogger("trapReceiver").addHandler(trapHandler);
        } catch (IOException | SecurityException e) {
            ErrorHandler.handleException(e);
        }
    }

    public void closeLogTrap() {
        if (logTrap == null) {
            return;
        }

        logTrap.removeHandler(trapHandler);
        trapHandler.flush();
        trapHandler.close();

        logTrap = null;
    }

    public void initLogTrayLevels() {
        // Get the logger to configure it
        logTrayLevels = Logger.getLogger("traylevels");
        logTrayLevels.setLevel(Level.parse(config.getLogLevelScheduler()));

        try {
            trayLevelHandler =
                    new FileHandler(
                            config.getLogFilesPath() + "/traylevelslog", config.getMaxLogfileSize(),
                            config.getMaxLogfiles(), true
                    );

            trayLevelHandler.setFormatter(new SimpleFormatter());

            Logger.getLogger("traylevels").addHandler(trayLevelHandler);
        } catch (Exception e) {
            ErrorHandler.handleException(e);
        }
    }

    public void closeLogTrayLevels() {
        if (logTrayLevels == null) {
            return;
        }

        logTrayLevels.removeHandler(trayLevelHandler);
        trayLevelHandler.flush();
        trayLevelHandler.close();

        logTrayLevels = null;
    }

    @Override
    public void closeAllLogs() {
        super.closeAllLogs();

        closeLogScan();
        closeLogSnmp();
        closeLogLocalAgent();
        closeLogPelsaVel();
        closeLogTrap();
        closeLogTrayLevels();

        if (logIcon != null && iconHandler != null) {
            logIcon.removeHandler(iconHandler);
            iconHandler.flush();
            iconHandler.close();
        }

        if (logLocking != null && lockingHandler != null) {
            logLocking.removeHandler(lockingHandler);
            lockingHandler.flush();
            lockingHandler.close();
        }
    }

}
