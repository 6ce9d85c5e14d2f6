package components.core.error;

import components.base.error.ErrorHandler;
import components.base.exceptions.LoggedException;
import components.base.log.LogManager;
import components.core.device.NetworkDevice;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Logs exceptions of the agent, naming the device they concern
 */
public class AgentErrorHandler {

    private static Logger agentLog() {
        return LogManager.logger != null ? LogManager.logger.getLog() : null;
    }

    public static void handleException(Exception e) {
        ErrorHandler.handleException(agentLog(), e, true);
    }

    public static void handleException(Exception e, NetworkDevice device) {
        handleException(agentLog(), e, device, true);
    }

    public static void handleException(Logger log, Exception e) {
        ErrorHandler.handleException(log, e, true);
    }

    public static void handleException(Logger log, Exception e, boolean withStackTrace) {
        ErrorHandler.handleException(log, e, withStackTrace);
    }

    public static void handleException(Logger log, Exception e, NetworkDevice device, boolean withStackTrace) {
        if (log == null || device == null) {
            ErrorHandler.handleException(log, e, withStackTrace);
            return;
        }
        String entry = device.getDeviceLogEntry() + " ";
        if (e instanceof LoggedException)
            log.warning(entry + e.getMessage());
        else if (withStackTrace)
            log.log(Level.SEVERE, entry + e.getClass().getName() + ": " + e.getMessage(), e);
        else
            log.severe(entry + e.getClass().getName() + ": " + e.getMessage());
    }
}
