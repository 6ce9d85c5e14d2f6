/*
 * Runs one SNMP refresh of a single NetworkDevice on its own thread. It first finds an SNMP
 * setting the device answers to, optionally validates the device, and then pulls each enabled
 * group of data into the device object in a fixed order: type, encoding, descriptions, covers,
 * counters, toners, console, alerts, trays and management writes. Every step shares the device
 * fields, the open SnmpRequest session and v1config, and later steps reuse the session opened by
 * the reachability probe. A timeout in most steps ends the run and marks the device unreachable,
 * while other SnmpExceptions are logged, often with a trackingWarningFlags bit set, and the next
 * step still runs. On every exit the finally block counts down the latch, closes the session and,
 * in save mode 3, persists what was fetched.
 */
package components.core.snmp;

import components.base.error.ErrorHandler;
import components.base.log.LogManager;
import components.base.utils.StringUtils;
import components.core.configuration.SnmpSetting;
import components.core.device.NetworkDevice;
import components.core.device.Toner;
import components.core.device.enums.DeviceStatus;
import components.core.device.enums.DeviceTypes;
import components.core.device.enums.PrinterStatus;
import components.core.device.enums.TrackingWarningFlags;
import components.core.device.icon.DeviceIcon;
import components.core.device.list.DeviceAlertList;
import components.core.error.AgentErrorHandler;
import components.core.handler.LogHandler;
import components.core.locale.ThreadLocalizer;
import components.core.manager.AgentManager;
import components.core.manager.ConfigManager;
import components.core.snmp.injector.SnmpDataInjector;
import components.snmp.SnmpException;
import components.snmp.SnmpRequest;
import components.snmp.SnmpVersionEnum;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeoutException;
import java.util.logging.Logger;

import javax.xml.stream.XMLStreamException;

/**
 * One worker per device per job. The CountDownLatch passed in is counted down exactly once per
 * run, in the finally block, whichever path run takes, including early returns.
 */
class SnmpDeviceUpdateWorker extends Thread {
	/**
	 * Uses the normal thread priority. The logger is taken from snmpCore once, at construction.
	 */
	SnmpDeviceUpdateWorker(final SnmpCore snmpCore, final NetworkDevice device, final CountDownLatch countDown, final int jobId, final String locale) {
		this.device = device;
		this.snmpCore = snmpCore;
		this.countDown = countDown;
		this.jobId = jobId;
		this.locale = locale;
		this.threadPrio = Thread.NORM_PRIORITY;

		this.snmpLog = snmpCore.getSnmpLog();
	}

	/**
	 * Same as the other constructor, but the given priority is applied to the running thread at
	 * the start of run, not here.
	 */
	SnmpDeviceUpdateWorker(final SnmpCore snmpCore, final NetworkDevice device, final CountDownLatch countDown, final int jobId, String locale, final int threadPrio) {
		this.device = device;
		this.snmpCore = snmpCore;
		this.countDown = countDown;
		this.jobId = jobId;
		this.locale = locale;
		this.threadPrio = threadPrio;

		this.snmpLog = snmpCore.getSnmpLog();
	}

	public Logger snmpLog = null;
	public NetworkDevice device;
	private SnmpCore snmpCore;
	private String locale;
	public int jobId;
	public CountDownLatch countDown;
	/**
	 * The session in use. Each probe, reconnect or write request replaces it, the previous session
	 * is closed before the swap, and the last one is closed in finally.
	 */
	public SnmpRequest request = null;

	private int threadPrio = Thread.NORM_PRIORITY;

	@Override
	public void run() {
		// Set per thread so that localized texts read later through ThreadLocalizer, such as
		// knownPrinterFound, use this job's locale.
		ThreadLocalizer.setLocaleString(locale);
		boolean configAssigned = false;
		SnmpSetting v1config = null;
		String lastFunction = "";
		// The IP in the thread name lets log lines and thread dumps be tied to a device.
		Thread.currentThread().setName("SNMP Device Updater: " + this.device.ipAddress);
		Thread.currentThread().setPriority(this.threadPrio);
		try {
			// An unlicensed printer or scanner is skipped. Returning from inside try still runs
			// finally, so the latch is counted down and save mode 3 persistence still happens.
			if (device.useLicense && device.hasLicense == false && (device.isPrinter() || device.isScanner())) {
				snmpLog.info(String.format("Skipped SNMP JobId: %d Update Device: %s. No License!!!", jobId, device.getDeviceLogEntry()));
				return;
			}

			snmpLog.fine(String.format("SNMP JobId: %d Update Device: %s", jobId, device.getDeviceLogEntry()));

			// Resolve automatic assigned SnmpConfig id
			if (device.snmpConfigId.equals(String.valueOf(-1))) {
				// An id of -1 means no setting is fixed yet. Each configured setting is probed in
				// list order, the first one that answers wins, and its id is written to the device
				// so later runs take the else branch.
				for (SnmpSetting config : AgentManager.getInstance().getConfigHandler(ConfigManager.getCurrentConfig().getAgentId()).getSnmpConfig().snmpSettings) {
					// Closing the previous probe's session before opening the next keeps at most
					// one session open per worker.
					if (request != null) {
						request.closeSession();
					}
					request = snmpCore.getNewRequest(device, config);
					// The third argument is true for every setting except the combined V2c_V1
					// version.
					if (snmpCore.checkDeviceIsReachable(device, request, request.getConfig().getVersion() != SnmpVersionEnum.V2c_V1.getValue(), jobId)) {
						configAssigned = true;
						device.snmpConfigId = ((SnmpSetting) request.getConfig()).getSnmpConfigId();
						break;
					}
				}
				if (configAssigned == false) {
					// Second pass, only over V2c_V1 settings, with a copy forced to V1. The stored
					// setting stays unchanged, and v1config stays non-null on success so later
					// reconnects and the write request also use V1.
					for (SnmpSetting config : AgentManager.getInstance().getConfigHandler(ConfigManager.getCurrentConfig().getAgentId()).getSnmpConfig().snmpSettings) {
						// No response so far: retry V2c/V1 settings with explicit SNMP V1
						if (config.getVersion() == SnmpVersionEnum.V2c_V1.getValue()) {
							v1config = new SnmpSetting(config);
							v1config.setVersion(SnmpVersionEnum.V1.getValue());
							if (request != null) {
								request.closeSession();
							}
							request = snmpCore.getNewRequest(device, v1config);
							if (snmpCore.checkDeviceIsReachable(device, request, true, jobId)) {
								configAssigned = true;
								device.snmpConfigId = ((SnmpSetting) request.getConfig()).getSnmpConfigId();
								break;
							}
							// Cleared so that a copy which got no answer is not reused by the
							// reconnect or write steps.
							v1config = null;
						}
					}
				}
				// No setting answered. The run returns without touching isReachable and without
				// fetching anything.
				if (configAssigned == false) {
					return;
				}
			} else {
				// With a fixed setting, only that one is probed. The V1 fallback is tried only
				// when it is a V2c_V1 setting; any other version gives up at once.
				request = snmpCore.getNewRequest(device);
				if (snmpCore.checkDeviceIsReachable(device, request, request.getConfig().getVersion() != SnmpVersionEnum.V2c_V1.getValue(), jobId) == false) {
					if (request.getConfig().getVersion() == SnmpVersionEnum.V2c_V1.getValue()) {
						v1config = new SnmpSetting((SnmpSetting) request.getConfig());
						v1config.setVersion(SnmpVersionEnum.V1.getValue());
						if (request != null) {
							request.closeSession();
						}
						request = snmpCore.getNewRequest(device, v1config);
						if (snmpCore.checkDeviceIsReachable(device, request, true, jobId) == false) {
							return;
						}
					} else
						return;
				}
			}

			// Applied after the probe, so reachability is checked with the setting's normal
			// timeout and only the data fetches use the phase-2 value.
			if (((SnmpSetting) request.getConfig()).isUsePhase2Timeout()) {
				request.setTimeout(((SnmpSetting) request.getConfig()).getSnmpPhase2Timeout());
			}

			// validateMac always validates. The check below validates only when a MAC is already
			// known, and either check returning false ends the run.
			if (device.updateOptions.validateMac) {
				if (snmpCore.validateDevice(device, request) == false) {
					return;
				}
			}

			if (device.updateOptions.validateMacExists && !StringUtils.isNullOrEmpty(device.macAddress)) {
				if (snmpCore.validateDevice(device, request) == false) {
					return;
				}
			}

			// Type and index are detected when the option asks for it, or when the stored identity
			// is weak: the manufacturer is LINUX or empty, the model is empty, or the model is
			// "mfp". Otherwise the stored type is kept.
			if (device.updateOptions.type) {
				snmpCore.getDeviceTypeAndIndex(device, request);
			}
			else if (StringUtils.isEqualTextCI(device.manufacturer, "LINUX")) {
				//Force DeviceTypeIndex detection on LINUX Devices
				snmpCore.getDeviceTypeAndIndex(device, request);
			} else if (StringUtils.isNullOrEmpty(device.manufacturer)) {
				snmpCore.getDeviceTypeAndIndex(device, request);
			} else if (StringUtils.isNullOrEmpty(device.model)) {
				snmpCore.getDeviceTypeAndIndex(device, request);
			} else if (device.model.equalsIgnoreCase("mfp")) {
				snmpCore.getDeviceTypeAndIndex(device, request);
			}

			// This device type gets only counters and status and then returns. It skips the
			// descriptions, the whole default path, the isReachable=true line and the icon fetch.
			if (device.deviceType == DeviceTypes.KyoLocalAgent.getValue()) {
				try {
					if (device.updateOptions.counters && (device.isPrinter() || device.isScanner())) {
						snmpCore.getKyoLocalAgentCounterData(device, request);
					}
				} catch (SnmpException e) {
					// The pattern used by most steps: a timeout is rethrown so the outer catch
					// ends the run and marks the device unreachable, while any other SNMP error is
					// logged and only this step is lost.
					if ((e.getCause() instanceof TimeoutException)) {
						throw e;
					} else {
						AgentErrorHandler.handleException(LogHandler.getHandler(LogManager.logger).logSnmp, e, device, true);
					}

				}

				try {
					if (device.updateOptions.status && (device.isPrinter() || device.isScanner())) {
						snmpCore.getKyoLocalAgentStatus(device, request);
					}
				} catch (SnmpException e) {
					if ((e.getCause() instanceof TimeoutException)) {
						throw e;
					} else {
						AgentErrorHandler.handleException(LogHandler.getHandler(LogManager.logger).logSnmp, e, device, true);
					}
				}
				return;

			}

			try {
				if (device.isPrinter() || device.isScanner()) {
					// Encoding is read before the description steps for every printer or scanner,
					// whatever the update options say.
					snmpCore.getPrintDeviceEncoding(device, request);
				}
			} catch (SnmpException e) {
				if ((e.getCause() instanceof TimeoutException)) {
					throw e;
				} else {
					AgentErrorHandler.handleException(LogHandler.getHandler(LogManager.logger).logSnmp, e, device, true);
				}
			}

			try {
				// Skipped while the device type is still Unknown, for example when type detection
				// found nothing.
				if (device.updateOptions.description && device.deviceType != DeviceTypes.Unknown.getValue()) {
					snmpCore.getDeviceInformations(device, request);
				}
			} catch (SnmpException e) {
				if ((e.getCause() instanceof TimeoutException)) {
					throw e;
				} else {
					AgentErrorHandler.handleException(LogHandler.getHandler(LogManager.logger).logSnmp, e, device, true);
				}
			}

			try {
				if (device.updateOptions.printerDescription && (device.isPrinter() || device.isScanner())) {
					// A device with no deviceId is looked up by MAC among the known devices. If a
					// match exists, its custom manufacturer, model and name plus its snmpConfigId
					// are copied over, a known-printer message is logged, and the run returns
					// before any data fetch.
					if (StringUtils.isNullOrEmpty(device.deviceId)) {
						try {
							NetworkDevice oldDevice = AgentManager.getInstance().getDeviceHandler(ConfigManager.getCurrentConfig().getAgentId()).getDeviceByMac(device.macAddress);
							if (oldDevice != null) {
								if (!StringUtils.isNullOrEmpty(oldDevice.cmanufacturer)) {
									device.manufacturer = oldDevice.cmanufacturer;
									device.cmanufacturer = oldDevice.cmanufacturer;
								}
								if (!StringUtils.isNullOrEmpty(oldDevice.cmodel)) {
									device.model = oldDevice.cmodel;
									device.cmodel = oldDevice.cmodel;
								}
								if (!StringUtils.isNullOrEmpty(oldDevice.name)) {
									device.name = oldDevice.name;
								}
								// The old IP is preferred only in the log message;
								// device.ipAddress itself is not changed.
								String ipAddress = device.ipAddress;
								if (!StringUtils.isNullOrEmpty(oldDevice.ipAddress)) {
									ipAddress = oldDevice.ipAddress;
								}
								device.snmpConfigId = oldDevice.snmpConfigId;
								if (LogHandler.getHandler(LogManager.logger).logScan != null) {
									LogHandler.getHandler(LogManager.logger).logScan.info(String.format(ThreadLocalizer.getRestLocalizer().knownPrinterFound, device.name, ipAddress,
											device.manufacturer, device.model));
								} else {
									snmpLog.info(String.format(ThreadLocalizer.getRestLocalizer().knownPrinterFound, device.name, ipAddress, device.manufacturer, device.model));
								}
								return;
							}
						} catch (Exception e) {
							// A failed lookup is logged and the code falls through to the normal
							// printer description fetch.
							AgentErrorHandler.handleException(LogHandler.getHandler(LogManager.logger).logSnmp, e, device, true);
						}
					}
					snmpCore.getPrintDeviceInformations(device, request);
				}
			} catch (SnmpException e) {
				if ((e.getCause() instanceof TimeoutException)) {
					throw e;
				} else {
					AgentErrorHandler.handleException(LogHandler.getHandler(LogManager.logger).logSnmp, e, device, true);
				}
			}

			// check if Datainjector is enabled
			boolean runDefaultUpdater = true;
			// The injector path runs only when emulatorIp is set, equals this device's IP,
			// initInjector succeeds and the injector is enabled. It fetches status and toners and
			// then lets runUnitTest decide whether the default steps still run.
			if (StringUtils.isNullOrEmpty(SnmpDataInjector.emulatorIp) == false) {
				if (device.ipAddress.equals(SnmpDataInjector.emulatorIp)) {
					if (SnmpDataInjector.initInjector(snmpCore)) {
						SnmpDataInjector injector = new SnmpDataInjector();
						if (SnmpDataInjector.injectorEnabled) {
							try {
								if (device.updateOptions.status && (device.isPrinter() || device.isScanner())) {
									snmpCore.getDeviceStatus(device, request);
								}
							} catch (SnmpException e) {
								if ((e.getCause() instanceof TimeoutException)) {
									throw e;
								} else {
									AgentErrorHandler.handleException(LogHandler.getHandler(LogManager.logger).logSnmp, e, device, true);
									device.trackingWarningFlags |= TrackingWarningFlags.Status.getValue();
								}
							}

							try {
								if (device.updateOptions.toners && (device.isPrinter() || device.isScanner())) {
									snmpCore.getDeviceToners(device, request);
								}
							} catch (SnmpException e) {
								if ((e.getCause() instanceof TimeoutException)) {
									throw e;
								} else {
									AgentErrorHandler.handleException(LogHandler.getHandler(LogManager.logger).logSnmp, e, device, true);
									device.trackingWarningFlags |= TrackingWarningFlags.Toners.getValue();
								}
							}
							// If runUnitTest returns true, the device is marked reachable and the
							// run returns, skipping the default steps and the icon fetch. If it
							// returns false, the default path fetches status and toners a second
							// time.
							runDefaultUpdater = !injector.runUnitTest(device);
							if (!runDefaultUpdater) {
								device.isReachable = true;
								return;
							}
						}
					}
				}
			}

			if (runDefaultUpdater) {
				try {
					if (device.updateOptions.covers && (device.isPrinter() || device.isScanner())) {
						snmpCore.getDeviceCovers(device, request);
					}
				} catch (SnmpException e) {
					// Unlike most steps, a cover timeout only logs a warning and the run goes on.
					// The client version step below behaves the same way.
					if ((e.getCause() instanceof TimeoutException)) {
						snmpLog.warning(String.format("Timeout during Snmp cover update request for Device: %s", device.getDeviceLogEntry()));
					} else {
						AgentErrorHandler.handleException(LogHandler.getHandler(LogManager.logger).logSnmp, e, device, true);
						device.trackingWarningFlags |= TrackingWarningFlags.Covers.getValue();
					}
				}

				try {
					if (device.updateOptions.coverStatus && (device.isPrinter() || device.isScanner())) {
						// Covers are fetched again first when none are known and the tracking
						// config allows it, so the status request has covers to fill.
						if (device.printDevice.covers.size() == 0 && ConfigManager.getCurrentConfig().getTrackingConfig().isRefetchMissingCovers()) {
							snmpCore.getDeviceCovers(device, request);
						}
						snmpCore.getDeviceCoversStatus(device, request);

					}
				} catch (SnmpException e) {
					if ((e.getCause() instanceof TimeoutException)) {
						snmpLog.warning(String.format("Timeout during Snmp coverStatus update request for Device: %s", device.getDeviceLogEntry()));
					} else {
						AgentErrorHandler.handleException(LogHandler.getHandler(LogManager.logger).logSnmp, e, device, true);
						device.trackingWarningFlags |= TrackingWarningFlags.CoverStates.getValue();
					}
				}

				try {
					if (device.updateOptions.counters && (device.isPrinter() || device.isScanner())) {
						snmpCore.getDevicePrintCounters(device, request, false);
					}
				} catch (SnmpException e) {
					if ((e.getCause() instanceof TimeoutException)) {
						throw e;
					} else {
						AgentErrorHandler.handleException(LogHandler.getHandler(LogManager.logger).logSnmp, e, device, true);
						device.trackingWarningFlags |= TrackingWarningFlags.Counters.getValue();
					}
				}

				try {
					if (device.updateOptions.toners && (device.isPrinter() || device.isScanner())) {
						snmpCore.getDeviceToners(device, request);
					}
				} catch (SnmpException e) {
					if ((e.getCause() instanceof TimeoutException)) {
						throw e;
					} else {
						AgentErrorHandler.handleException(LogHandler.getHandler(LogManager.logger).logSnmp, e, device, true);
						device.trackingWarningFlags |= TrackingWarningFlags.Toners.getValue();
					}
				}

				try {
					if (device.updateOptions.console && (device.isPrinter() || device.isScanner())) {
						snmpCore.getDeviceConsole(device, request);
					}
				} catch (SnmpException e) {
					if ((e.getCause() instanceof TimeoutException)) {
						throw e;
					} else {
						AgentErrorHandler.handleException(LogHandler.getHandler(LogManager.logger).logSnmp, e, device, true);
						device.trackingWarningFlags |= TrackingWarningFlags.Console.getValue();
					}
				}

				try {
					// With the alerts option off and alert tracking disabled in config, any stored
					// alerts are cleared by merging in a new empty DeviceAlertList.
					if (device.updateOptions.alerts) {
						if (device.isPrinter() || device.isScanner()) {
							snmpCore.getDeviceAlerts(device, request);
						}
					} else if (ConfigManager.getCurrentConfig().getTrackingConfig().isTrackAlerts() == false) {
						if ((device.isPrinter() || device.isScanner()) && device.printDevice.alerts.size() > 0) {
							snmpLog.warning("Tracking of Alerts is disabled for Device: " + device.deviceId + ". Cleaning all existing allerts");
							DeviceAlertList fetchAlerts = new DeviceAlertList(device);
							device.printDevice.alerts.updateAlerts(fetchAlerts, ConfigManager.getCurrentConfig().getAgentId(), request, false, null, snmpCore.getSnmpLog());
						}
					}
				} catch (SnmpException e) {
					if ((e.getCause() instanceof TimeoutException)) {
						throw e;
					} else {
						AgentErrorHandler.handleException(LogHandler.getHandler(LogManager.logger).logSnmp, e, device, true);
						device.trackingWarningFlags |= TrackingWarningFlags.Alerts.getValue();
					}
				}

				try {
					if (device.updateOptions.tonerLevels && (device.isPrinter() || device.isScanner())) {
						// Toners are refetched, when the config allows, if none are known or fewer
						// colored toners exist than process plus spot colors. For example, 4
						// process and 1 spot colors expect 5, so 3 colored toners found triggers a
						// refetch.
						if ((device.printDevice.toners.size() == 0 || device.printDevice.toners.getByTypeSet(Toner.coloredTonerSet).size() < device.printDevice.numberOfProcessColors + device.printDevice.numberOfSpotColors)
								&& ConfigManager.getCurrentConfig().getTrackingConfig().isRefetchMissingSupplies()) {
							snmpCore.getDeviceToners(device, request);
						}
						snmpCore.getDeviceTonersLevels(device, request);
					}
				} catch (SnmpException e) {
					if ((e.getCause() instanceof TimeoutException)) {
						throw e;
					} else {
						AgentErrorHandler.handleException(LogHandler.getHandler(LogManager.logger).logSnmp, e, device, true);
						device.trackingWarningFlags |= TrackingWarningFlags.TonerLevels.getValue();
					}
				}

				try {
					if (device.updateOptions.status && (device.isPrinter() || device.isScanner())) {
						snmpCore.getDeviceStatus(device, request);
					}
				} catch (SnmpException e) {
					if ((e.getCause() instanceof TimeoutException)) {
						throw e;
					} else {
						AgentErrorHandler.handleException(LogHandler.getHandler(LogManager.logger).logSnmp, e, device, true);
						device.trackingWarningFlags |= TrackingWarningFlags.Status.getValue();
					}
				}

				try {
					// When status is requested without full toner levels, levels are read only for
					// the toners that getInconsistent returns. Failures here set no warning flag.
					if (device.updateOptions.status && device.updateOptions.tonerLevels == false && (device.isPrinter() || device.isScanner())) {
						snmpCore.getDeviceTonersLevels(device, request, device.printDevice.toners.getInconsistent());
					}
				} catch (SnmpException e) {
					if ((e.getCause() instanceof TimeoutException)) {
						throw e;
					} else {
						AgentErrorHandler.handleException(LogHandler.getHandler(LogManager.logger).logSnmp, e, device, true);
					}
				}

				try {
					if (device.updateOptions.inputTrays && (device.isPrinter() || device.isScanner())) {
						snmpCore.getDeviceInputTrays(device, request);
					}
				} catch (SnmpException e) {
					if ((e.getCause() instanceof TimeoutException)) {
						throw e;
					} else {
						// A NOT_ESTABLISHED error closes the session and opens a new one with
						// v1config, so the following steps get a fresh session instead of the
						// broken one.
						if (e.getMessage().equals(SnmpRequest.NOT_ESTABLISHED)) {
							request.closeSession();
							request = snmpCore.getNewRequest(device, v1config);
							AgentErrorHandler.handleException(LogHandler.getHandler(LogManager.logger).logSnmp, e, device, true);
							device.trackingWarningFlags |= TrackingWarningFlags.InputTrays.getValue();
						} else {
							AgentErrorHandler.handleException(LogHandler.getHandler(LogManager.logger).logSnmp, e, device, true);
							device.trackingWarningFlags |= TrackingWarningFlags.InputTrays.getValue();
						}
					}
				}

				try {
					if (device.updateOptions.inputtrayLevels && (device.isPrinter() || device.isScanner())) {
						// Input trays are listed again first when none are known and the config
						// allows refetching trays. The output tray step below follows the same
						// rule.
						if (device.printDevice.inputTrays.size() == 0 && ConfigManager.getCurrentConfig().getTrackingConfig().isRefetchMissingTrays()) {
							snmpCore.getDeviceInputTrays(device, request);
						}
						snmpCore.getDeviceInputTraysLevels(device, request);
					}
				} catch (SnmpException e) {
					if ((e.getCause() instanceof TimeoutException)) {
						throw e;
					} else {
						if (e.getMessage().equals(SnmpRequest.NOT_ESTABLISHED)) {
							request.closeSession();
							request = snmpCore.getNewRequest(device, v1config);
							AgentErrorHandler.handleException(LogHandler.getHandler(LogManager.logger).logSnmp, e, device, true);
							device.trackingWarningFlags |= TrackingWarningFlags.InputTrayLevels.getValue();
						} else {
							AgentErrorHandler.handleException(LogHandler.getHandler(LogManager.logger).logSnmp, e, device, true);
							device.trackingWarningFlags |= TrackingWarningFlags.InputTrayLevels.getValue();
						}
					}
				}

				try {
					if (device.updateOptions.outputTrays && (device.isPrinter() || device.isScanner())) {
						snmpCore.getDeviceOutputTrays(device, request);
					}
				} catch (SnmpException e) {
					if ((e.getCause() instanceof TimeoutException)) {
						throw e;
					} else {
						if (e.getMessage().equals(SnmpRequest.NOT_ESTABLISHED)) {
							request.closeSession();
							request = snmpCore.getNewRequest(device, v1config);
							AgentErrorHandler.handleException(LogHandler.getHandler(LogManager.logger).logSnmp, e, device, true);
							device.trackingWarningFlags |= TrackingWarningFlags.OutputTrays.getValue();
						} else {
							AgentErrorHandler.handleException(LogHandler.getHandler(LogManager.logger).logSnmp, e, device, true);
							device.trackingWarningFlags |= TrackingWarningFlags.OutputTrays.getValue();
						}
					}
				}

				try {
					if (device.updateOptions.outputtrayLevels && (device.isPrinter() || device.isScanner())) {
						if (device.printDevice.outputTrays.size() == 0 && ConfigManager.getCurrentConfig().getTrackingConfig().isRefetchMissingTrays()) {
							snmpCore.getDeviceOutputTrays(device, request);
						}
						snmpCore.getDeviceOutputTraysLevels(device, request);
					}
				} catch (SnmpException e) {
					if ((e.getCause() instanceof TimeoutException)) {
						throw e;
					} else {
						if (e.getMessage().equals(SnmpRequest.NOT_ESTABLISHED)) {
							request.closeSession();
							request = snmpCore.getNewRequest(device, v1config);
							AgentErrorHandler.handleException(LogHandler.getHandler(LogManager.logger).logSnmp, e, device, true);
							device.trackingWarningFlags |= TrackingWarningFlags.OutputTrayLevels.getValue();
						} else {
							AgentErrorHandler.handleException(LogHandler.getHandler(LogManager.logger).logSnmp, e, device, true);
							device.trackingWarningFlags |= TrackingWarningFlags.OutputTrayLevels.getValue();
						}
					}
				}

				try {
					if (device.updateOptions.client && (device.isPrinter() || device.isScanner())) {
						snmpCore.getSequiMeVersion(device, request);
					}
				} catch (SnmpException e) {
					if ((e.getCause() instanceof TimeoutException)) {
						snmpLog.warning(String.format("Timeout during Snmp client update request for Device: %s", device.getDeviceLogEntry()));
					} else {
						AgentErrorHandler.handleException(LogHandler.getHandler(LogManager.logger).logSnmp, e, device, true);
					}
				}
				try {
					// Writing needs a write request, so the read session is closed and replaced,
					// using the V1 copy when a V1 fallback was used. The write session is the one
					// closed in finally.
					if (device.updateOptions.setManagement && (device.isPrinter() || device.isScanner())) {
						if (request != null) {
							request.closeSession();
						}
						if (v1config != null) {
							request = snmpCore.getNewWriteRequest(device, v1config);
						} else {
							request = snmpCore.getNewWriteRequest(device);
						}
						snmpCore.setManagementData(device, request);
					}
				} catch (SnmpException e) {
					if ((e.getCause() instanceof TimeoutException)) {
						throw e;
					} else {
						AgentErrorHandler.handleException(LogHandler.getHandler(LogManager.logger).logSnmp, e, device, true);
					}
				}
			}
			// Reached only when the default path ran through without a rethrown timeout or another
			// exception.
			device.isReachable = true;

			// Icons are fetched unless disabled in the SNMP config. The printerDescription and
			// "neither description nor status" cases pass true only if an earlier IPP icon fetch
			// has not failed, while description alone uses the three-argument form.
			if (AgentManager.getInstance().getConfigHandler(ConfigManager.getCurrentConfig().getAgentId()).getSnmpConfig().isDisableDeviceIconFetch() == false) {
				if (device.updateOptions.printerDescription) {
					DeviceIcon.getDeviceIcon(device, (device.ippIconFailed ? false : true));
				} else {
					if (device.updateOptions.description) {
						DeviceIcon.getDeviceIcon(device, true, true);
					} else if (!device.updateOptions.status) {
						DeviceIcon.getDeviceIcon(device, (device.ippIconFailed ? false : true));
					}
				}
			}
		} catch (LoggedUnknownHostException e) {
			device.isReachable = false;
			return;
		} catch (UnknownHostException e) {
			snmpLog.severe(String.format("Hostname %s of device: %s is unknown", device.hostName, device.getDeviceLogEntry()));
			device.isReachable = false;
		} catch (SnmpException e) {
			// A timeout that escaped a step ends the run here. A printer or scanner also gets
			// offline device and printer status, so stale values are not kept.
			if ((e.getCause() instanceof TimeoutException)) {
				snmpLog.warning(String.format("SNMP JobId: %d Device: %s Timeout during Snmp Requests.", jobId, device.getDeviceLogEntry()));
				device.isReachable = false;
				if (device.isPrinter() || device.isScanner()) {
					device.printDevice.deviceStatus = DeviceStatus.offline.getValue();
					device.printDevice.printerStatus = PrinterStatus.offline.getValue();
				}
			} else if ((e.getCause() instanceof MacValidateException)) {
				// MAC validation failures arrive wrapped in an SnmpException. A real mismatch is
				// logged as severe and any other validation problem as a warning.
				MacValidateException me = ((MacValidateException) e.getCause());
				if (me.isValidationFailed()) {
					snmpLog.severe(e.getMessage());
				} else {
					snmpLog.warning(e.getMessage());
				}
			} else {
				snmpLog.severe(String.format("Snmp Error during function: %s for Device: %s", lastFunction, device.getDeviceLogEntry()));
				AgentErrorHandler.handleException(LogHandler.getHandler(LogManager.logger).logSnmp, e, true);
			}
		} catch (XMLStreamException | IOException e) {
			snmpLog.severe(String.format("Unable to load DeviceDefinition for Device: %s", device.getDeviceLogEntry()));
			AgentErrorHandler.handleException(e);
		} catch (InterruptedException e) {
			snmpLog.severe(String.format("Staled Snmp Thread JobId: %d interrupted for Device: %s", jobId, device.getDeviceLogEntry()));
			AgentErrorHandler.handleException(LogHandler.getHandler(LogManager.logger).logSnmp, e, device, true);
		} catch (Exception e) {
			AgentErrorHandler.handleException(LogHandler.getHandler(LogManager.logger).logSnmp, e, device, true);
		} finally {
			// The latch is counted down first, so anything waiting on it can resume while this
			// worker is still closing its session and persisting.
			countDown.countDown();
			if (request != null) {
				try {
					// Errors while closing are logged here so they cannot stop the logging and
					// persistence below.
					request.closeSession();
				} catch (Exception e) {
					ErrorHandler.handleException(LogHandler.getHandler(LogManager.logger).logSnmp, e);
				}
			}
			snmpLog.fine(String.format("End SNMP Update Device: %s", device.getDeviceLogEntry()));
			// The job-finished message is logged once the shared count has reached zero.
			if (countDown.getCount() == 0) {
				snmpLog.fine(String.format("SNMP Update Job with JobId: %d finished", jobId));
			}

			try {
				// Save mode 3 persists after every run, including runs that skipped the device for
				// lack of a license, found it unreachable or failed.
				if (AgentManager.getInstance().getConfigHandler(ConfigManager.getCurrentConfig().getAgentId()).getSystemConfig().getFetchedDataSaveMode() == 3) {
					// Trays are persisted if any of the four tray options was requested. The
					// non-short-circuit | gives the same result as || here.
					boolean persistTrays = (device.updateOptions.inputtrayLevels | device.updateOptions.outputtrayLevels | device.updateOptions.inputTrays | device.updateOptions.outputTrays);
					// When type detection was requested and the device is not deleted, the full
					// device record is stored before the fetched data.
					if (device.updateOptions.type && device.deleted == false) {
						AgentManager.getInstance().getStoreHandler(ConfigManager.getCurrentConfig().getAgentId()).persistDeviceFull(device);
						AgentManager.getInstance().getDeviceHandler(ConfigManager.getCurrentConfig().getAgentId()).persistFetchedDeviceData(device, true, true, persistTrays,
								device.updateOptions.coverStatus, device.updateOptions.alerts, device.updateOptions.console, device.updateOptions.status);
					} else {
						AgentManager.getInstance().getDeviceHandler(ConfigManager.getCurrentConfig().getAgentId()).persistFetchedDeviceData(device, true, true, persistTrays,
								device.updateOptions.coverStatus, device.updateOptions.alerts, device.updateOptions.console, device.updateOptions.status);
					}
				}
			} catch (Exception e) {
				// Persistence errors are logged against the device and do not escape the finally
				// block.
				AgentErrorHandler.handleException(e, device);
			}
		}
	}

}
