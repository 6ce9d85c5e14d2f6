package components.common.log;

import components.base.log.ILogHandler;
import components.base.utils.PathUtils;
import components.common.configuration.ISystemConfig;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

/**
 * The agent's logs: java.util.logging loggers writing rotating files in the log folder of the
 * system config (agentlog, perflog, schedulerlog, synclog, authlog, stderrlog), the agent log also
 * to a syslog server when enabled.
 */
public class LogHandler implements ILogHandler {

	private static final String[] facilities = { "KERN", "USER", "MAIL", "DAEMON", "AUTH", "SYSLOG", "LPR", "NEWS",
			"UUCP", "CRON", "AUTHPRIV", "FTP", "NTP", "SECURITY", "CONSOLE", "CLOCK", "LOCAL0", "LOCAL1", "LOCAL2",
			"LOCAL3", "LOCAL4", "LOCAL5", "LOCAL6", "LOCAL7" };

	protected ISystemConfig sysConfig;

	protected Handler logHandler;
	protected Handler syslogHandler;
	protected Handler performanceHandler;
	protected Handler schedulerHandler;
	protected Handler syncHandler;
	protected Handler authHandler;
	protected PrintStream stdErr;

	protected Logger log;
	protected Logger logPerformance;
	protected Logger logScheduler;
	protected Logger logSync;
	protected Logger logAuth;

	public LogHandler(ISystemConfig config) {
		this.sysConfig = config;
		PathUtils.createDirectory(config.getLogFilesPath());

		log = Logger.getLogger("agent");
		log.setLevel(Level.parse(config.getLogLevel()));
		logHandler = addFileHandler(log, config.getLogFilesPath() + "/agentlog", config.getMaxLogfileSize(),
				config.getMaxLogfiles());
		if (config.isEnableSyslogTarget()) {
			try {
				syslogHandler = new SyslogHandler(config, config.getSyslogFacility());
				log.addHandler(syslogHandler);
			} catch (IOException e) {
				log.severe("Unable to init syslog target: " + e);
			}
		}

		logPerformance = Logger.getLogger("performance");
		logPerformance.setLevel(Level.parse(config.getLogLevelPerformance()));
		performanceHandler = addFileHandler(logPerformance, config.getLogFilesPath() + "/perflog",
				config.getMaxLogfileSize(), config.getMaxLogfiles());
	}

	protected Handler addFileHandler(Logger logger, String pattern, int limit, int count) {
		try {
			Handler handler = new FileHandler(pattern, limit, count, true);
			handler.setFormatter(new SimpleFormatter());
			logger.addHandler(handler);
			return handler;
		} catch (IOException | SecurityException e) {
			System.err.println("Unable to open log file " + pattern + ": " + e);
			return null;
		}
	}

	protected void closeHandler(Logger logger, Handler handler) {
		if (logger == null || handler == null)
			return;
		logger.removeHandler(handler);
		handler.flush();
		handler.close();
	}

	@Override
	protected void finalize() {
		closeAllLogs();
	}

	public Logger getLog() {
		return log;
	}

	public Logger getLogPerformance() {
		return logPerformance;
	}

	/** the scheduler log, silent while it is not opened (scheduler log level OFF) */
	public Logger getLogScheduler() {
		if (logScheduler == null) {
			logScheduler = Logger.getLogger("scheduler");
			logScheduler.setLevel(Level.OFF);
		}
		return logScheduler;
	}

	public Logger getLogSync() {
		return logSync;
	}

	/**
	 * Writes System.err (uncaught errors, library output) to stderrlog.
	 */
	public void initLogStdErr() {
		try {
			stdErr = new PrintStream(new FileOutputStream(sysConfig.getLogFilesPath() + "/stderrlog", true), true,
					StandardCharsets.UTF_8.name());
			System.setErr(stdErr);
		} catch (IOException e) {
			log.severe("Unable to redirect stderr: " + e);
		}
	}

	public void initLogSync() {
		logSync = Logger.getLogger("sync");
		logSync.setLevel(Level.parse(sysConfig.getLogLevelSync()));
		syncHandler = addFileHandler(logSync, sysConfig.getLogFilesPath() + "/synclog", sysConfig.getMaxSyncLogfileSize(),
				sysConfig.getMaxSyncLogfiles());
	}

	public void closeLogSync() {
		closeHandler(logSync, syncHandler);
		logSync = null;
	}

	public void initLogScheduler() {
		logScheduler = Logger.getLogger("scheduler");
		logScheduler.setLevel(Level.parse(sysConfig.getLogLevelScheduler()));
		schedulerHandler = addFileHandler(logScheduler, sysConfig.getLogFilesPath() + "/schedulerlog",
				sysConfig.getMaxLogfileSize(), sysConfig.getMaxLogfiles());
	}

	public void closeLogScheduler() {
		closeHandler(logScheduler, schedulerHandler);
		logScheduler = null;
	}

	/**
	 * Log of the backend logins, in the auth log folder, at the interface log level.
	 */
	public void initLogAuth() {
		logAuth = Logger.getLogger("auth");
		logAuth.setLevel(Level.parse(sysConfig.getLogLevelInterface()));
		PathUtils.createDirectory(sysConfig.getAuthLogFilesPath());
		authHandler = addFileHandler(logAuth, sysConfig.getAuthLogFilesPath() + "/authlog", sysConfig.getMaxLogfileSize(),
				sysConfig.getMaxLogfiles());
	}

	public void closeLogAuth() {
		closeHandler(logAuth, authHandler);
		logAuth = null;
	}

	public void addLogHandler(String loggerName, Handler handler) {
		Logger.getLogger(loggerName).addHandler(handler);
	}

	public void removeLogHandler(String loggerName, Handler handler) {
		Logger.getLogger(loggerName).removeHandler(handler);
	}

	public void closeAllLogs() {
		closeLogSync();
		closeLogScheduler();
		closeLogAuth();
		closeHandler(logPerformance, performanceHandler);
		closeHandler(log, syslogHandler);
		closeHandler(log, logHandler);
		performanceHandler = null;
		syslogHandler = null;
		logHandler = null;
		if (stdErr != null)
			stdErr.flush();
		MyLogManager.resetLogging();
	}

	/**
	 * Sends the records as RFC 3164 UDP messages to the syslog server of the system config,
	 * the text formatted with its syslog message format (SimpleFormatter arguments).
	 */
	protected static class SyslogHandler extends Handler {

		private final DatagramSocket socket = new DatagramSocket();
		private final InetAddress server;
		private final int port;
		private final int facility;
		private final String host;
		private final String format;

		public SyslogHandler(ISystemConfig config, String facilityName) throws IOException {
			server = InetAddress.getByName(config.getSyslogServer());
			port = config.getSyslogServerPort();
			facility = Math.max(0, java.util.Arrays.asList(facilities).indexOf(facilityName.toUpperCase()));
			String h = config.getSyslogMessageHost();
			host = h == null || h.isEmpty() ? InetAddress.getLocalHost().getHostName() : h;
			format = config.getSyslogMessageFormat();
			setFormatter(new Formatter() {
				@Override
				public String format(LogRecord r) {
					String thrown = r.getThrown() == null ? "" : r.getThrown().toString();
					return String.format(format, new Date(r.getMillis()), r.getSourceClassName(), r.getLoggerName(),
							r.getLevel().getLocalizedName(), formatMessage(r), thrown);
				}
			});
		}

		private int severity(Level level) {
			if (level.intValue() >= Level.SEVERE.intValue())
				return 3;
			if (level.intValue() >= Level.WARNING.intValue())
				return 4;
			if (level.intValue() >= Level.INFO.intValue())
				return 6;
			return 7;
		}

		@Override
		public void publish(LogRecord r) {
			if (!isLoggable(r))
				return;
			String msg = "<" + (facility * 8 + severity(r.getLevel())) + ">"
					+ new SimpleDateFormat("MMM dd HH:mm:ss", Locale.ENGLISH).format(new Date(r.getMillis())) + " " + host
					+ " " + r.getLoggerName() + ": " + getFormatter().format(r).trim();
			byte[] data = msg.getBytes(StandardCharsets.UTF_8);
			try {
				socket.send(new DatagramPacket(data, data.length, server, port));
			} catch (IOException e) {
				reportError("Unable to send syslog message", e, 0);
			}
		}

		@Override
		public void flush() {
		}

		@Override
		public void close() {
			socket.close();
		}
	}
}
