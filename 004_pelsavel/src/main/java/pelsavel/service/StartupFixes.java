/*
 * Upgrades the stored system configuration at startup in numbered version steps. init records each
 * of the four configuration versions in static fields, and fixSystemConfig compares those recorded
 * values rather than the live ones. init must therefore run first, or every field stays 0 and
 * every step applies.
 */
package pelsavel.service;

import components.base.error.ErrorHandler;
import components.pelsavel.interfaces.IConfigHandler;

import java.io.IOException;

import javax.xml.stream.XMLStreamException;

public class StartupFixes {
	
	public static int systemConfigVersion;
	public static int networkConfigVersion;
	public static int syncConfigVersion;
	public static int snmpConfigVersion;
	
	
	
	public static void init(IConfigHandler _configHandler) {
		StartupFixes.systemConfigVersion = _configHandler.getSystemConfig().getVersion();
		StartupFixes.networkConfigVersion = _configHandler.getNetworkConfig().getVersion();
		StartupFixes.syncConfigVersion = _configHandler.getSyncConfig().getVersion();
		StartupFixes.snmpConfigVersion = _configHandler.getSnmpConfig().getVersion();
	}
	
	public static void fixSystemConfig(IConfigHandler _configHandler) throws XMLStreamException, IOException {
		try {
			// Each step has its own try, so a failure goes to ErrorHandler and the next step still
			// runs. A version-3 config passes both checks and ends at 5.
			if (StartupFixes.systemConfigVersion < 4) {
				_configHandler.getSystemConfig().setVersion(4);
				// Only an exact value of 1095 is changed; any other value is kept.
				if (_configHandler.getSystemConfig().getHistoryDays() == 1095) {
					_configHandler.getSystemConfig().setHistoryDays(1825);
				}
				_configHandler.getSystemConfig().save(_configHandler.getSystemConfig().getConfigPath(), true, false);
			}
		} catch(Exception e) {
			ErrorHandler.handleException(e);
		}
		
		try {
			if (StartupFixes.systemConfigVersion < 5) {
				_configHandler.getSystemConfig().setVersion(5);
				_configHandler.getSystemConfig().setMaxLoadingThreads(0);
				_configHandler.getSystemConfig().setFetchedDataSaveMode(2);
				_configHandler.getSystemConfig().save(_configHandler.getSystemConfig().getConfigPath(), true, false);
			}

		} catch(Exception e) {
			ErrorHandler.handleException(e);
		}
		
	}

}
