/*
 * Serves the network REST calls: GET /getScanLog hands back the log entries a running network scan
 * has gathered, and PUT handles /runNetworkScan, /sendTicketMail and /configInterface. Both
 * handlers follow one pattern. They set the request locale, build AgentRequestParams and dispatch
 * on the path info, collecting failures in an ErrorCollector. They then stream either the result
 * or the error list as JSON and release the agent's store handlers. The two sides share the
 * session attribute "ScanLog": the scan call creates and fills it, and the log call drains it.
 */
package components.pelsavel.backend.rest;

import components.base.error.ErrorCollector;
import components.base.error.ErrorInfo;
import components.base.log.LogEntry;
import components.base.log.LogEntryHandler;
import components.base.log.LogManager;
import components.base.utils.RuntimeUtils;
import components.base.utils.StringUtils;
import components.common.backend.JSONResult;
import components.common.backend.StreamUtils;
import components.common.backend.login.IBackendLogin;
import components.common.mapper.JSONMapper;
import components.common.mapper.JSONStreamException;
import components.core.backend.BackendLocalization;
import components.core.configuration.NetworkConfig;
import components.core.device.tickets.ManualTicket;
import components.core.locale.ThreadLocalizer;
import components.core.manager.ConfigManager;
import components.core.manager.NetworkManager;
import components.core.netscan.ScanResult;
import components.core.netscan.ScanSettings;
import components.pelsavel.backend.AgentRequestParams;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class NetworkJSON extends HttpServlet {

	public IBackendLogin agentLogin;

	public NetworkJSON(IBackendLogin backendLogin) {
		this.agentLogin = backendLogin;
	}
	
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		BackendLocalization.setupLocale(req.getLocale().getLanguage());
		
		// Resets the handling thread to normal priority, ignoring any failure so it never stops
		// the request.
		try { Thread.currentThread().setPriority(Thread.NORM_PRIORITY); } catch (Exception ex) {}
		
		String path = req.getPathInfo();
		ErrorCollector errorCollector = new ErrorCollector(LogManager.logger);
		JSONResult<?> result = null;
		AgentRequestParams params = null;

		// Excludes /getScanLog from request and parameter logging; every other path is logged when
		// the matching runtime flag is on.
		if (RuntimeUtils.getInstance().logRestRequests && !path.equals("/getScanLog"))
			LogManager.logger.getLog().info(req.toString());

		try {
			params = new AgentRequestParams(req);
			if (RuntimeUtils.getInstance().logRestParams && !path.equals("/getScanLog"))
				LogManager.logger.getLog().info(params.toString());
		} catch (Exception e) {
			// On a parameter failure the request is logged regardless of logRestRequests, and
			// params stays null so dispatch is skipped and only the error response is written.
			errorCollector.handleException(e);
			LogManager.logger.getLog().info(req.toString());
		}

		if (params != null) {
			switch (path) {
				case "/getScanLog":
					result = new JSONResult<LogEntry>(req, resp);
					// Reads the handler that PUT /runNetworkScan stores in the same session.
					LogEntryHandler logEntryHandler = (LogEntryHandler) req.getSession().getAttribute("ScanLog");		
					if (logEntryHandler != null) {
						result.success = true;
						result.message = "success";
						LogEntry log = null;
						// Drains entries until poll yields null, so each call returns only what
						// was queued since the previous call.
						while ((log=logEntryHandler.poll()) != null)
							result.addData(log);
					} else {
						// Without a scan log in the session, answers 302 to the same URI and
						// returns at once, writing no JSON and skipping the store-handler cleanup
						// at the end.
						resp.setStatus(HttpServletResponse.SC_MOVED_TEMPORARILY);
						resp.setHeader("Location", req.getRequestURI());
						return;
					}
					break;
				default:
					// Any other path is turned into an exception carrying the localized
					// invalidRestCall text with the path filled in, so it ends up in the error
					// response.
					try { throw new Exception(String.format(ThreadLocalizer.getRestLocalizer().invalidRestCall, path)); } catch (Exception ex) { errorCollector.handleException(ex, false); }
					break;
			}
		}
		
		// A collected error replaces the normal result. The response carries the last message, the
		// nested message of the last error and the full error list, and a failure to stream that
		// falls back to a plain HTTP 500 with the message.
		if (errorCollector.hasError()) {
			JSONResult<ErrorInfo> errResult = new JSONResult<ErrorInfo>(req, resp);
			errResult.success = false;
			errResult.message = errorCollector.lastMessage;
			errResult.nestedMessage = errorCollector.lastError.getNestedMessage();
			errResult.setData(errorCollector.getErrors());
			try {
				errResult.stream2Json();
			} catch (JSONStreamException ex) {
				errorCollector.handleException(ex);
				resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, errorCollector.lastMessage);
			}
		} else {
			try {
				result.success = true;
				result.message = "success";
				result.stream2Json();
			} catch (JSONStreamException ex) {
				errorCollector.handleException(ex);
				resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, errorCollector.lastMessage);
			}
		}
		
		// Releases the agent's store handlers after the response is written; any exception,
		// including the one raised when params is null, is swallowed.
		try { params.getAgentData().cleanupStoreHandlers(); } catch (Exception ex) {}
	}

	/**
	 * Handles the PUT calls, whose JSON body is read once into inString and then parsed per path
	 * into the matching type.
	 */
	protected void doPut(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		BackendLocalization.setupLocale(req.getLocale().getLanguage());

		try { Thread.currentThread().setPriority(Thread.NORM_PRIORITY); } catch (Exception ex) {}
		
		String path = req.getPathInfo();
		ErrorCollector errorCollector = new ErrorCollector(LogManager.logger);
		JSONResult<?> result = null;
		AgentRequestParams params = null;

		if (RuntimeUtils.getInstance().logRestRequests)
			LogManager.logger.getLog().info(req.toString());

		// Body and params are read in one try, so a failure in either leaves params null and skips
		// dispatch.
		String inString = "";
		try {
			inString = StreamUtils.getStringFromRequest(req);
			if (RuntimeUtils.getInstance().logRestParams)
				LogManager.logger.getLog().info(inString);
			
			params = new AgentRequestParams(req);
			if (RuntimeUtils.getInstance().logRestParams)
				LogManager.logger.getLog().info(params.toString());
		} catch (Exception e) {
			errorCollector.handleException(e);
		}

		if (params != null) {
			switch (path) {
				case "/runNetworkScan":
					// Creates the session's scan log on first use so later GET /getScanLog calls
					// find it.
					LogEntryHandler scanLog = (LogEntryHandler) req.getSession().getAttribute("ScanLog");
					
					if (scanLog == null) {
						scanLog = new LogEntryHandler();
						req.getSession().setAttribute("ScanLog", scanLog);
					}

					// A scan already in progress yields a result whose data is a ScanResult with
					// -500 as its third value and the localized allreadyScanning text.
					if (NetworkManager.getInstance().isScanning()) {
						try {
							result = new JSONResult<ScanResult>(req, resp);
							result.success = false;
							result.message = ThreadLocalizer.getRestLocalizer().allreadyScanning;
							result.addData(new ScanResult(0,0,-500,result.message));
						} catch (Exception ex) {
							errorCollector.handleException(ex);
						}
					} else {
						result = new JSONResult<ScanResult>(req, resp);
						// The scan log is attached as the "netscan" log handler and cleared, so it
						// holds only this scan's entries. It is detached at the end of the branch
						// even after a failure, because the try catches every exception.
						LogManager.logger.addLogHandler("netscan", scanLog);
						
						scanLog.clear();
						try {
							// Settings come from the body. firstTime is true only when the agent
							// manages no devices yet, and group handling is taken from the current
							// network config rather than from the request.
							ScanSettings settings = JSONMapper.fromJSON(inString, ScanSettings.class);
							settings.firstTime =
									params.getAgentData().getDeviceHandler().getManagedDevices().count() == 0;

							settings.scanGroupHandling =
									ConfigManager.getCurrentConfig().getNetworkConfig().getScanGroupHandling();

							// Re-checks right before scanning to narrow the gap since the first
							// check; scanForDevices returns the ScanResult that becomes the
							// response data.
							if (!NetworkManager.getInstance().isScanning()) {
								ScanResult scanResult = NetworkManager.getInstance().scanForDevices(settings);
								result.addData(scanResult);
							} else {
								result.success = false;
								result.message = ThreadLocalizer.getRestLocalizer().allreadyScanning;
								result.addData(new ScanResult(0,0,-500,result.message));
							}
						} catch (Exception ex) {
							errorCollector.handleException(ex);
						}
						LogManager.logger.removeLogHandler("netscan", scanLog);
					}
					break;
				// Parses the body as a ManualTicket and passes it to the notification handler; the
				// result carries no data.
				case "/sendTicketMail":
					try {
						result = new JSONResult<ScanResult>(req, resp);
						ManualTicket mt = JSONMapper.fromJSON(inString, ManualTicket.class);
						params.getAgentData().getNotificationHandler().sendManualTicket(mt);
					} catch (JSONStreamException ex) {
						errorCollector.handleException(ex);
					} catch (Exception ex) {
						errorCollector.handleException(ex);
					}
					break;
				case "/configInterface":
					try {
						result = new JSONResult<ScanResult>(req, resp);
						NetworkConfig networkConfig = JSONMapper.fromJSON(inString, NetworkConfig.class);
						// For a static setup, IP address, netmask, gateway and DNS server must
						// each be non-null and non-empty, while the DNS search domain is not
						// checked. For example, useDHCP false with gateway "" sets correctSet
						// false and throws invalidInterfaceParameteres, which becomes the error
						// response. With DHCP no field is checked.
						if (!networkConfig.isUseDHCP()) {
							boolean correctSet = true;
							if (StringUtils.isNullOrEmpty(networkConfig.getIpAddress())) correctSet = false;
							if (StringUtils.isNullOrEmpty(networkConfig.getNetMask())) correctSet = false;
							if (StringUtils.isNullOrEmpty(networkConfig.getGateway())) correctSet = false;
							if (StringUtils.isNullOrEmpty(networkConfig.getDnsServer())) correctSet = false;
							if (!correctSet) 
								throw new Exception(ThreadLocalizer.getRestLocalizer().invalidInterfaceParameteres);
						}
						// Hands all six values to setRPi on the agent's network config, including
						// the static fields when DHCP is on.
						params.getAgentData().getConfigHandler().getNetworkConfig().
							setRPi(
								networkConfig.isUseDHCP(),
								networkConfig.getIpAddress(),
								networkConfig.getNetMask(),
								networkConfig.getGateway(),
								networkConfig.getDnsServer(),
								networkConfig.getDnsSearch());
							
					} catch (JSONStreamException ex) {
						errorCollector.handleException(ex);
					} catch (Exception ex) {
						errorCollector.handleException(ex);
					}
					break;
				default:
					try { throw new Exception(String.format(ThreadLocalizer.getRestLocalizer().invalidRestCall, path)); } catch (Exception ex) { errorCollector.handleException(ex, false); }
					break;
			}
		}
		
		if (errorCollector.hasError()) {
			JSONResult<ErrorInfo> errResult = new JSONResult<ErrorInfo>(req, resp);
			errResult.success = false;
			errResult.message = errorCollector.lastMessage;
			errResult.nestedMessage = errorCollector.lastError.getNestedMessage();
			errResult.setData(errorCollector.getErrors());
			try {
				errResult.stream2Json();
			} catch (JSONStreamException ex) {
				errorCollector.handleException(ex);
				resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, errorCollector.lastMessage);
			}
		} else {
			try {
				result.success = true;
				result.message = "success";
				result.stream2Json();
			} catch (JSONStreamException ex) {
				errorCollector.handleException(ex);
				resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, errorCollector.lastMessage);
			}
		}

		try { params.getAgentData().cleanupStoreHandlers(); } catch (Exception ex) {}
	}
}
