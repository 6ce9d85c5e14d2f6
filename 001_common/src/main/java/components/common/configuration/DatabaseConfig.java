/*
 * Keeps one DataStoreConfig per enabled DbEngineTypes value, plus dbEngine, the engine value
 * currently selected; getStoreConfig returns the entry whose dbEngineType matches it. Constructors
 * fill the list from system paths or explicit paths, and two of them copy connection details from
 * another config or a single store entry. buildStoreConfigs and updateLocalPaths bring an existing
 * list in line with the current engine set and system paths. Each lookup by engine value scans the
 * list and takes the first match.
 */
package components.common.configuration;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import components.common.mapper.JSONStreamException;
import components.common.store.DataStoreConfig;
import components.common.store.DbEngineTypes;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

@XmlRootElement
@JsonIgnoreProperties(ignoreUnknown=true)
public class DatabaseConfig extends ConfigBase {

	private static final long serialVersionUID = 1L;

	@Override
	protected int currentVersion(){
		return 0;
	}

	/**contains the id of the list over dbEngineTypes - not the id of the dbEngines list*/
	private int dbEngine;
	private boolean compactOnStart;
	private boolean defragOnStart;
	private boolean compactOnStop;
	/**
	 * One entry per enabled engine, keyed by dbEngineType.
	 */
	private List<DataStoreConfig> storeConfigs;

	/**
	 * Sets the defaults: HSQLEmbedded selected, all maintenance flags off and an empty list. Every
	 * public constructor calls it first, so their storeConfigs.size()==0 checks always pass.
	 */
	private DatabaseConfig() {
		super();
		dbEngine = DbEngineTypes.HSQLEmbedded.getValue();
		compactOnStart = false;	
		defragOnStart = false;	
		compactOnStop = false;	
		storeConfigs = new ArrayList<>();	
	}
	
	/**
	 * Only embedded engines get a path; the paths, catalog and connection flags come from
	 * systemConfig and the engine type.
	 */
	public DatabaseConfig(ISystemConfig systemConfig, String catalog) {
		this();
		if(storeConfigs.size()==0){
			for(DbEngineTypes engineType: DbEngineTypes.values()){
				if(engineType.isDisabled()==false){
					DataStoreConfig c = new DataStoreConfig();
					c.dbEngineType = engineType.getValue();
					if(engineType.isEmbedded()){
						c.path = systemConfig.getEmbeddedDbPath();
					}
					c.ddlPath = systemConfig.getDdlPath();
					c.logPath = systemConfig.getLogFilesPath();
					c.catalog = catalog;
					c.secureConnection = engineType.isSecureConnection();;
					c.trustServerCertificate = engineType.isTrustServerCertificate();;
					storeConfigs.add(c);
				}
			}
		}
	}

	/**
	 * Disabled engines are skipped, and each enabled entry's paths are compared with systemConfig.
	 * The config is saved once under getConfigPath, and only if at least one value was replaced.
	 */
	public void updateLocalPaths(ISystemConfig systemConfig) throws Exception{
		boolean store = false;
		for(DataStoreConfig c:storeConfigs){
			DbEngineTypes engineType = DbEngineTypes.get(c.dbEngineType);
			if(engineType.isDisabled()==true){
				continue;
			}
			if(engineType.isEmbedded()){
				if(c.path.equals(systemConfig.getEmbeddedDbPath())==false){
					c.path = systemConfig.getEmbeddedDbPath();
					store = true;
				}
			}
			if(c.ddlPath.equals(systemConfig.getDdlPath())==false){
				c.ddlPath = systemConfig.getDdlPath();
				store = true;
			}
			if(c.logPath.equals(systemConfig.getLogFilesPath())==false){
				c.logPath = systemConfig.getLogFilesPath();
				store = true;
			}
		}
		if(store){
			this.save(systemConfig.getConfigPath(),true,false);
		}
	}

	/**
	 * Same filling as the ISystemConfig constructor, but with the paths passed in.
	 */
	public DatabaseConfig(String catalog, String embeddedPath, String ddlPath, String logPath){
		this();
		if(storeConfigs.size()==0){
			for(DbEngineTypes engineType: DbEngineTypes.values()){
				if(engineType.isDisabled()==false){
					DataStoreConfig c = new DataStoreConfig();
					c.dbEngineType = engineType.getValue();
					if(engineType.isEmbedded()){
						c.path = embeddedPath;
					}
					c.ddlPath = ddlPath;
					c.logPath = logPath;
					c.catalog = catalog;
					c.secureConnection = engineType.isSecureConnection();;
					c.trustServerCertificate = engineType.isTrustServerCertificate();;
					storeConfigs.add(c);
				}
			}
		}
	}
	
	/**
	 * Host, password, service, user and port are copied from config's entry for the same engine
	 * value. An enabled engine with no such entry is left out, so the list can hold fewer entries
	 * than there are enabled engines. Security flags come from the engine type, not from config.
	 */
	public DatabaseConfig(String catalog, String embeddedPath, String ddlPath, String logPath, DatabaseConfig config) {
		this();
		if(storeConfigs.size()==0){
			for(DbEngineTypes engineType: DbEngineTypes.values()){
				if(engineType.isDisabled()==false){
					DataStoreConfig c = new DataStoreConfig();
					DataStoreConfig o = config.getConfigById(engineType.getValue()); 
					if(engineType.isDisabled() == false && o != null){
						c.dbEngineType = engineType.getValue();
						if(engineType.isEmbedded()){
							c.path = embeddedPath;
						}
						c.ddlPath = ddlPath;
						c.logPath = logPath;
						c.catalog = catalog;
						c.hostName = o.hostName;
						c.password = o.password;
						c.serviceName = o.serviceName;
						c.userName = o.userName;
						c.port = o.port;
						c.secureConnection = engineType.isSecureConnection();
						c.trustServerCertificate = engineType.isTrustServerCertificate();;
						storeConfigs.add(c);
					}
				}
			}
		}
		// If this engine has no entry here, getStoreConfig returns null.
		this.dbEngine=config.dbEngine; //also copy selected database type
	}

	/**
	 * Every enabled engine gets an entry, but only the one whose value equals config.dbEngineType
	 * receives its connection details; that engine also becomes the selected one.
	 */
	public DatabaseConfig(String catalog, String embeddedPath, String ddlPath, String logPath, DataStoreConfig config) {
		this();
		if(storeConfigs.size()==0){
			for(DbEngineTypes engineType: DbEngineTypes.values()){
				if(engineType.isDisabled()==false){
					DataStoreConfig c = new DataStoreConfig();
					c.dbEngineType = engineType.getValue();
					if(engineType.isEmbedded()){
						c.path = embeddedPath;
					}
					c.ddlPath = ddlPath;
					c.logPath = logPath;
					c.catalog = catalog;
					if(engineType.getValue()==config.dbEngineType){
						c.hostName = config.hostName;
						c.password = config.password;
						c.serviceName = config.serviceName;
						c.userName = config.userName;
						c.port = config.port;
					}
					c.secureConnection = engineType.isSecureConnection();
					c.trustServerCertificate = engineType.isTrustServerCertificate();;
					storeConfigs.add(c);
				}
			}
		}
		this.dbEngine=config.dbEngineType; //also copy selected database type
	}

	public synchronized int getDbEngine() {
		return dbEngine;
	}

	public synchronized void setDbEngine(int dbEngineType) {
		dbEngine=dbEngineType;
	}

	/**
	 * Returns null when no entry matches dbEngine.
	 */
	@XmlTransient
	public synchronized DataStoreConfig getStoreConfig(){
		DataStoreConfig res = null;
		for(DataStoreConfig c:storeConfigs){
			if(c.dbEngineType==dbEngine){
				res = c;
				break;
			}
		}
		return res;
	}

	public synchronized DataStoreConfig getConfigById(int dbEngine){
		DataStoreConfig res = null;
		for(DataStoreConfig c:storeConfigs){
			if(c.dbEngineType==dbEngine){
				res = c;
				break;
			}
		}
		return res;
	}

	/**
	 * Removes only the first matching entry; an unknown value does nothing.
	 */
	public synchronized void removeConfigById(int dbEngine){
		DataStoreConfig res = null;
		for(DataStoreConfig c:storeConfigs){
			if(c.dbEngineType==dbEngine){
				res = c;
				break;
			}
		}
		if(res!=null){
			storeConfigs.remove(res);
		}
	}

	/**
	 * Replaces the entry at the same index so list order is kept. When nothing matches, dsc is not
	 * added, and its own dbEngineType is not checked.
	 */
	public synchronized void setConfigById(int dbEngine, DataStoreConfig dsc){
		DataStoreConfig res = null;
		for(DataStoreConfig c:storeConfigs){
			if(c.dbEngineType==dbEngine){
				res = c;
				break;
			}
		}
		if(res!=null){
			int idx = storeConfigs.indexOf(res);
			storeConfigs.remove(idx);
			storeConfigs.add(idx, dsc);
		}
	}

	/**
	 * Returns the list object itself, not a copy.
	 */
	@JsonIgnore
	public synchronized List<DataStoreConfig> getStoreConfigs() {
		return storeConfigs;
	}

	@JsonIgnore
	public synchronized void setStoreConfigs(List<DataStoreConfig> storeConfigs) {
		this.storeConfigs = storeConfigs;
	}

	/**
	 * Builds a new list holding one buildGuiClone result per entry.
	 */
	@JsonIgnore
	public synchronized List<DataStoreConfig> getStoreConfigsGuiClone() throws JSONStreamException, IOException {
		List<DataStoreConfig> configs = new ArrayList<DataStoreConfig>();
		for(DataStoreConfig c:storeConfigs){
			configs.add(c.buildGuiClone());
		}
		return configs;
	}

	public synchronized boolean isCompactOnStart() {
		return compactOnStart;
	}

	public synchronized void setCompactOnStart(boolean compactOnStart) {
		this.compactOnStart = compactOnStart;
	}

	public synchronized boolean isDefragOnStart() {
		return defragOnStart;
	}

	public synchronized void setDefragOnStart(boolean defragOnStart) {
		this.defragOnStart = defragOnStart;
	}

	public synchronized boolean isCompactOnStop() {
		return compactOnStop;
	}

	public synchronized void setCompactOnStop(boolean compactOnStop) {
		this.compactOnStop = compactOnStop;
	}

	/**
	 * Adds an entry for each enabled engine that lacks one and removes entries of disabled
	 * engines. It returns true if either happened; for example, a newly enabled engine adds one
	 * entry and returns true.
	 */
	public synchronized boolean buildStoreConfigs(ISystemConfig systemConfig, String catalog){
		boolean changed = false;
		for(DbEngineTypes engineType: DbEngineTypes.values()){
			if(engineType.isDisabled()==false){
				if(getConfigById(engineType.getValue()) == null){
					DataStoreConfig c = new DataStoreConfig();
					c.dbEngineType = engineType.getValue();
					if(engineType.isEmbedded()){
						c.path = systemConfig.getEmbeddedDbPath();
					}
					c.ddlPath = systemConfig.getDdlPath();
					c.logPath = systemConfig.getLogFilesPath();
					c.catalog = catalog;
					c.secureConnection = engineType.isSecureConnection();;
					c.trustServerCertificate = engineType.isTrustServerCertificate();;
					storeConfigs.add(c);
					changed = true;
				}
			}else{
				if(getConfigById(engineType.getValue()) != null){
					removeConfigById(engineType.getValue());
					changed = true;
				}
			}
		}
		return changed;
	}

    /**
     * Unlike the other configs, there is no null or empty check, so every entry's password goes
     * through encodePassword.
     */
    public void encodePasswords(){
    	for(DataStoreConfig config: storeConfigs){
    		config.password = encodePassword(config.password);
    	}
    }

    /**
     * Every entry's password goes through decodePassword, again with no null or empty check.
     */
    public void decodePasswords(String certPath){
    	for(DataStoreConfig config: storeConfigs){
    		config.password = decodePassword(config.password);
    	}
    }
    
}
