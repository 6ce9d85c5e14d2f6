/*
 * Agent variant of the system configuration, bound to XML through JAXB and to JSON through
 * Jackson. Its initDirectories creates the directory tree the agent works in and reports whether
 * every directory could be created.
 */
package components.pelsavel.configuration;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import components.base.utils.PathUtils;
import components.common.configuration.ISystemConfig;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Unknown JSON properties are ignored on reading, and the XML type gets its own name instead of
 * the default one derived from the simple name SystemConfig that it shares with its parent.
 */
@XmlRootElement
@JsonIgnoreProperties(ignoreUnknown = true)
@XmlType(name="ThinSystemConfig")
public class SystemConfig extends components.core.configuration.SystemConfig implements ISystemConfig {
	private static final long serialVersionUID = 1L;

	/**
	 * No-argument constructor that JAXB and Jackson use to instantiate the class when reading it
	 * back; other code goes through the basePath constructor.
	 */
	private SystemConfig() {
		super();
	}

	public SystemConfig(String basePath) {
		super(basePath);
	}

	@Override
	public boolean initDirectories() {
		// The non-short-circuit &= makes every createDirectory call run even after one fails, and
		// ok ends false if any of them failed.
		boolean ok = true;
		ok &= PathUtils.createDirectory(getConfigPath());
		ok &= PathUtils.createDirectory(getCertPath());
		ok &= PathUtils.createDirectory(getDeviceDefinitionPath());
		ok &= PathUtils.createDirectory(getCtxCachePath());
		ok &= PathUtils.createDirectory(getLogFilesPath());
		// The auth log directory is created only when auth logging is enabled; likewise, the
		// device status directory at the end depends on writeDeviceStatus.
		if (isEnableAuthLog())
			ok &= PathUtils.createDirectory(getAuthLogFilesPath());
		ok &= PathUtils.createDirectory(getDdlPath());
		ok &= PathUtils.createDirectory(getDeviceListsPath());
		ok &= PathUtils.createDirectory(getPublicMibFilePath());	
		ok &= PathUtils.createDirectory(getTemplatePath());
		ok &= PathUtils.createDirectory(getMibWalkPath());
		ok &= PathUtils.createDirectory(getTempPath());
		ok &= PathUtils.createDirectory(getBackupPath());
		ok &= PathUtils.createDirectory(getTrackdataPath());
		ok &= PathUtils.createDirectory(getCustomTplPath());
		ok &= PathUtils.createDirectory(getGuiCachePath());
		ok &= PathUtils.createDirectory(getDeviceIconsPath());

		// These template subfolders come after their parent getCustomTplPath(), which is created
		// earlier in the sequence.
		ok &= PathUtils.createDirectory(getCustomTplPath() + "/csvFiles");
		ok &= PathUtils.createDirectory(getCustomTplPath() + "/tableLines");
		ok &= PathUtils.createDirectory(getCustomTplPath() + "/bodyTables");
		ok &= PathUtils.createDirectory(getCustomTplPath() + "/xlsLabels");
		ok &= PathUtils.createDirectory(getCustomTplPath() + "/xmlFiles");
		ok &= PathUtils.createDirectory(getCustomTplPath() + "/import");
		
		if (writeDeviceStatus)
			ok &= PathUtils.createDirectory(getDeviceStatusPath());

		
		return ok;
	}
}
