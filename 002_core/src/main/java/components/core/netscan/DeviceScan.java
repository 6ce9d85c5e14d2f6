/*
 * Runs a network device discovery and updates known device lists. scan() loads the requested IP
 * ranges into the shared IPScanner, and executeScan takes the scan locks and logs start and end
 * around scanLoop. scanLoop starts the ping sweep, keeps taking batches of answering hosts and
 * hands each batch to an SNMP updater, then waits for the sweep, SNMP and, when enabled,
 * local-agent updates before moving printers and scanners into foundPrintDevices. saveScanResult
 * reads the two lists that scanLoop fills, so it belongs after a scan. scanDeviceList runs the
 * same updaters over a given list without pinging.
 */
package components.core.netscan;

import components.base.exceptions.LoggedException;
import components.base.log.LogManager;
import components.base.utils.StringUtils;
import components.core.device.IpRange;
import components.core.device.NetworkDevice;
import components.core.device.list.DeviceList;
import components.core.error.AgentErrorHandler;
import components.core.handler.LogHandler;
import components.core.localagent.LocalAgentCore;
import components.core.localagent.LocalAgentDeviceUpdater;
import components.core.locale.ThreadLocalizer;
import components.core.manager.AgentManager;
import components.core.manager.ConfigManager;
import components.core.manager.LockManager;
import components.core.manager.NetworkManager;
import components.core.snmp.SnmpCore;
import components.core.snmp.SnmpDeviceUpdater;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Scans for network devices in the local network
 */
public class DeviceScan{

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		// Drops the SNMP core reference once superclass finalization has run.
		snmpCore = null;
	}
	
	private SnmpCore snmpCore;
	private LocalAgentCore localAgentCore;
	/**
	 * Null until scanLoop first runs, then replaced by each scan; after a scan it holds only
	 * devices reporting printer or scanner, disjoint from foundDevices.
	 */
	public DeviceList foundPrintDevices;
	public DeviceList foundDevices;
	/**
	 * Reused across scans; scan() clears its ranges first, and its thread counts and poll interval
	 * feed the updater calls in scanLoop.
	 */
	public IPScanner ipScanner = new IPScanner();
	
	/**
	 * Manages the device list and triggers the ip and port scan
	 */
	public DeviceScan(SnmpCore snmpCore, LocalAgentCore localAgentCore){
		this.snmpCore = snmpCore;
		this.localAgentCore = localAgentCore;
	}
	
	/**
	 * Only the ranges from these settings are scanned, because earlier ranges are removed before
	 * the new ones are added.
	 */
	public ScanResult scan(ScanSettings scanSettings) throws Exception{
		
		//Clear Ranges
		ipScanner.clearRanges();;
					
		//Add new range
		for (IpRange range : scanSettings.ipRanges){
			ipScanner.addIPRange(range.getRange());
		}
		
		//Start Scan
		return executeScan(scanSettings);
	}
	
	private ScanResult executeScan(ScanSettings scanSettings) throws Exception{
	
		try{
			// A manual request while a scan is running gets zero counts and code -500; automatic
			// requests go on and wait for the scan lock instead. The finally block runs on this
			// early return too.
			if (NetworkManager.getInstance().isScanning() && scanSettings.auto == false)
				return new ScanResult(0,0,-500);
			
			//Init Log
			LockManager.getInstance().getScanLogLock();
			LogHandler.getHandler(LogManager.logger).initLogScan();
			// The SNMP core is pointed at the freshly initialised scan log before scanning, so
			// SNMP traffic during this scan is written there.
			snmpCore.setSnmpLog(LogHandler.getHandler(LogManager.logger).logScanSnmp);
			
			//Get Lock
			if (!LockManager.getInstance().tryScanLock()){
				// The wait message is logged only when the non-blocking attempt fails; getScanLock
				// then blocks until the running scan releases the lock.
				LogHandler.getHandler(LogManager.logger).logScan.info(ThreadLocalizer.getRestLocalizer().scanWait);
				LockManager.getInstance().getScanLock();
			}
			
			//Set Mode
			NetworkManager.getInstance().setScanning(true);


			//Output Start
			if (scanSettings.scanMode==ScanModes.group.getValue()) {
				// In group mode the start message names the group found by deviceGroupId through
				// the current agent's device handler; the same text goes to the scan log and the
				// general log.
				LogHandler.getHandler(LogManager.logger).logScan.info(String.format(ThreadLocalizer.getRestLocalizer().startSearchGroup, AgentManager.getInstance().getDeviceHandler(ConfigManager.getCurrentConfig().getAgentId()).getGroupById(scanSettings.deviceGroupId).groupName));
				LogManager.logger.getLog().info(String.format(ThreadLocalizer.getRestLocalizer().startSearchGroup, AgentManager.getInstance().getDeviceHandler(ConfigManager.getCurrentConfig().getAgentId()).getGroupById(scanSettings.deviceGroupId).groupName));
			} else {
				//All
				LogHandler.getHandler(LogManager.logger).logScan.info(ThreadLocalizer.getRestLocalizer().startSearch);
				LogManager.logger.getLog().info(ThreadLocalizer.getRestLocalizer().startSearch);
			}
			
			//Start Scan
			ScanResult scanResult = scanLoop(scanSettings);

			//Log
			LogHandler.getHandler(LogManager.logger).logScan.info(String.format(ThreadLocalizer.getRestLocalizer().endSearch, scanResult.printDevices, scanResult.otherDevices));
			LogManager.logger.getLog().info(String.format(ThreadLocalizer.getRestLocalizer().endSearch, scanResult.printDevices, scanResult.otherDevices));
			
			return scanResult;
		}finally{     	 
			//Free Lock
			LockManager.getInstance().freeScanLock();
			// Both locks are released on every exit from the try, whether the scan returns, is
			// rejected or throws.
			LockManager.getInstance().freeTrackTaskLock();	
		}
	}
	
	
	/**
	 * Writes both lists as one device list named "netscan_" plus the current timestamp for the
	 * current agent, and only when at least one device was found. Any failure is reported to the
	 * error handler and rethrown wrapped in LoggedException.
	 */
	public void saveScanResult() throws Exception{
		try {
			
			DeviceList combined = new DeviceList();
			combined.addAll(foundPrintDevices);
			combined.addAll(foundDevices);
			
			if (combined.count()>0)
				combined.saveDeviceList("netscan_"+ StringUtils.formatDateTimeLong(new Date()), ConfigManager.getCurrentConfig().getAgentId());
				
		} catch (Exception e) {
			AgentErrorHandler.handleException(e);
			throw new LoggedException(e);
		}
	}

	/**
	 * Fresh result lists are created here, so results from an earlier scan are discarded even if
	 * this scan fails.
	 */
	private ScanResult scanLoop(ScanSettings scanSettings) throws Exception
	{
		//Start Devicescan
		SnmpDeviceUpdater snmpUpdater = new SnmpDeviceUpdater(snmpCore);
		foundDevices = new DeviceList();
		foundPrintDevices = new DeviceList();
		List<Integer> snmpJobs = new ArrayList<Integer>();
		List<Integer> localAgentJobs = new ArrayList<Integer>();
		ipScanner.startIPScan(scanSettings);

		//Wait for Devices
		while (!ipScanner.isFinished() || ipScanner.foundDevices.count()>0){
			//Wait for more devices
			try {
				// Polls every loopTime ms until a host turns up or the sweep ends; IPScanner
				// raises loopTime for large ranges.
				while (ipScanner.foundDevices.size() == 0 && !ipScanner.isFinished())
					Thread.sleep(ipScanner.loopTime);
			} catch (InterruptedException e) {
				AgentErrorHandler.handleException(e);
				LockManager.getInstance().freeSnmpLock();
				throw new LoggedException(e);
			}

			//UpdateOptions
			try {
				//Get Devicelist and clear found devices
				List<NetworkDevice> alreadyFound = new ArrayList<NetworkDevice>(ipScanner.foundDevices);
				// Works on a snapshot and removes each snapshot entry from the scanner's list one
				// by one instead of clearing it, so hosts added by ping threads after the snapshot
				// stay there for the next pass.
				for (NetworkDevice n:alreadyFound){
					// Each device gets the tracking config's SNMP scan options and a pre-assigned
					// group looked up by its IP address before the SNMP update starts.
					n.updateOptions = ConfigManager.getCurrentConfig().getTrackingConfig().getSnmpScanOptions(n);
					n.preGroupId = AgentManager.getInstance().getDeviceHandler(ConfigManager.getCurrentConfig().getAgentId()).getDeviceGroups().getGroupIdByIP(n.ipAddress); 
					ipScanner.foundDevices.remove(n);
				}
				
				//Start SnmpUpdate
				snmpJobs.add(snmpUpdater.updateDevices(alreadyFound, null, "SNMP Device Network Scan", ipScanner.numberofSNMPThreads));
				// Each batch becomes a separate SNMP job using the scanner's SNMP thread count and
				// is recorded in foundDevices.
				foundDevices.addAll(alreadyFound);
				
			} catch (InterruptedException e) {
				// An interrupt while waiting or batching releases the SNMP lock before the
				// exception is rethrown.
				AgentErrorHandler.handleException(e);
				LockManager.getInstance().freeSnmpLock();
				throw new LoggedException(e);
			}
		}

		//Wait for ip scan
		try {
			// The sweep finishes first, then all SNMP jobs; the local-agent pass runs over every
			// found device only when the config enables it and the settings ask for it.
			ipScanner.waitFinished();

			//Wait for update
			snmpUpdater.waitFinished();
			
			//Wait for localagent
			if (ConfigManager.getCurrentConfig().getSnmpConfig().isLocalAgentEnabled() && scanSettings.scanLocalAgent){
				LocalAgentDeviceUpdater localAgentUpdater = new LocalAgentDeviceUpdater(localAgentCore);
				localAgentJobs.add(localAgentUpdater.updateDevices(foundDevices, null, "LocalAgent Device Network Scan", ipScanner.numberofThreads));
				localAgentUpdater.waitFinished();
			}
				
		} catch (InterruptedException e) {
			AgentErrorHandler.handleException(e);
			throw new LoggedException(e);
		}finally{
			//Make sure locks are freed
			LockManager.getInstance().freeSnmpLock();
			LockManager.getInstance().freeLocalAgentLock();
		}

		//Separate printers
		List <NetworkDevice> printDevices = new ArrayList<NetworkDevice>(foundDevices);
		// Iterates a copy so matching entries can be removed from foundDevices during the loop.
		for (NetworkDevice n : printDevices)
			if (n.isPrinter() || n.isScanner()){
				foundPrintDevices.add(n);
				foundDevices.remove(n);
			}
		
		// Code 0 marks a completed scan; for example 10 devices with 3 printers give printDevices
		// 3 and otherDevices 7.
		return new ScanResult(foundPrintDevices.count(), foundDevices.count(), 0);
	}
	
	/**
	 * Takes no scan lock and sets no scanning flag; extraString is appended to the start and end
	 * log messages.
	 */
	public ScanResult scanDeviceList(List<NetworkDevice> devices, String extraString) throws Exception{

		//Output Start
		snmpCore.getSnmpLog().info("Start updating Networkdevices" + extraString + " ....");
		LogManager.logger.getLog().info("Start updating Networkdevices" + extraString + " ....");

		//Start Scan
		ScanResult scanResult = scanDeviceListLoop(devices);

		//Log
		snmpCore.getSnmpLog().info(String.format("Finished updating Networkdevices" + extraString + ". Identified %d printing devices and %d other devices.", scanResult.printDevices, scanResult.otherDevices));
		LogManager.logger.getLog().info(String.format("Finished updating Networkdevices" + extraString + ". Identified %d printing devices and %d other devices.", scanResult.printDevices, scanResult.otherDevices));
		
		return scanResult;
	}
	
	/**
	 * The given devices are updated in place; dList wraps them only because the local-agent
	 * updater takes a DeviceList.
	 */
	private ScanResult scanDeviceListLoop(List<NetworkDevice> devices) throws Exception
	{
		//Start Devicescan
		SnmpDeviceUpdater snmpUpdater = new SnmpDeviceUpdater(snmpCore);
		List<Integer> localAgentJobs = new ArrayList<Integer>();
		DeviceList dList = new DeviceList();
		dList.addAll(devices);
		
		//Set options
		for (NetworkDevice n: devices){
			// Uses the options for new devices rather than the network-scan options, plus a
			// pre-assigned group looked up by IP address.
			n.updateOptions = ConfigManager.getCurrentConfig().getTrackingConfig().getNewDeviceOptions(n);
			n.preGroupId = AgentManager.getInstance().getDeviceHandler(ConfigManager.getCurrentConfig().getAgentId()).getDeviceGroups().getGroupIdByIP(n.ipAddress); 
		}


		//Update devices
		try {
			//Start SnmpUpdate
			snmpUpdater.updateDevices(devices, null, "SNMP Device List Scan", -1); 
			
			//Wait for Snmp
			snmpUpdater.waitFinished();
			
			//Wait for LocalAgent
			if (ConfigManager.getCurrentConfig().getSnmpConfig().isLocalAgentEnabled()){
				LocalAgentDeviceUpdater localAgentUpdater = new LocalAgentDeviceUpdater(localAgentCore);
				localAgentJobs.add(localAgentUpdater.updateDevices(dList, null, "LocalAgent Device List Scan", -1));
				localAgentUpdater.waitFinished();
			}
					
		} catch (InterruptedException e) {
			AgentErrorHandler.handleException(e);
			throw new LoggedException(e);
		}finally{
			//Make sure locks are freed
			LockManager.getInstance().freeLocalAgentLock();
			// Both locks are freed even if an update wait is interrupted.
			LockManager.getInstance().freeSnmpLock();
		}

		//Count printers
		int printCount = 0;
		for (NetworkDevice n : devices)
			if (n.isPrinter() || n.isScanner())
				printCount++;
		
		// Every device is counted once: for example 5 devices with 2 printers give a result of 2
		// printing and 3 other devices.
		return new ScanResult(printCount, devices.size()-printCount, 0);
	}
	
}
