/*
 * Holds the settings for one data store, readable and writable as XML through JAXB and as JSON
 * through Jackson. Unknown JSON properties are ignored. Derived engine name and embedded flag are
 * written out as extra JSON properties. The last compact and defrag dates are kept apart from the
 * XML form. They are stored as Java-serialised Date files under path and each is read lazily once,
 * with a flag marking it as loaded. buildGuiClone makes a JSON copy with the password masked.
 */
package components.common.store;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import components.base.branding.Branding;
import components.base.error.ErrorHandler;
import components.base.utils.FileUtils;
import components.base.utils.PathUtils;
import components.base.utils.StringUtils;
import components.common.mapper.JSONMapper;
import components.common.mapper.JSONStreamException;

import java.io.EOFException;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Date;
import java.util.Locale;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

@XmlRootElement 
@JsonIgnoreProperties(ignoreUnknown = true)
public class DataStoreConfig {

	/**
	 * Stores the engine's integer value. DbEngineTypes.get maps it back for the name, the embedded
	 * flag and DataStore's subclass lookup.
	 */
	public int dbEngineType = DbEngineTypes.DerbyEmbedded.getValue();
	public String path = "";
	public String hostName = "";
	public String userName = "sa";
	public String password = "";
	public String catalog = Branding.agentSchemaName;
	public String port = "";
	public String serviceName = "";
	public String locale = Locale.getDefault().toString();
	public String ddlPath = "";
	public String logPath = "";
	public boolean secureConnection = false;
	public boolean trustServerCertificate = false;
	
	/**
	 * Loaded-flag pairs make each file read happen once per object, even when the file is missing
	 * or unreadable.
	 */
	@XmlTransient
	private  Date lastDbCompact = null;
	@XmlTransient
	private  boolean lastDbCompactLoaded = false;
	@XmlTransient
	private  Date lastDbDefrag = null;
	@XmlTransient
	private  boolean lastDbDefragLoaded = false;
	
	/**
	 * Written as an extra JSON property. Since unknown properties are ignored, reading it back
	 * does not fail for lack of a setter.
	 */
	@JsonProperty
	public synchronized String getDbEngineName() {
		return DbEngineTypes.get(dbEngineType).getDisplayName();
	};
	@JsonProperty
	public synchronized  boolean isEmbedded() {
		return DbEngineTypes.get(dbEngineType).isEmbedded();
	};
	/**
	 * Compares only engine, location, credentials, catalog, port, service and TLS flags; locale,
	 * ddlPath, logPath and the dates do not count. This object's string fields must be non-null.
	 */
	public boolean equals(Object other) {		
		if (!(other instanceof DataStoreConfig))
			return false;
		boolean result = true;
		DataStoreConfig cmp = (DataStoreConfig)other;
		result &= this.dbEngineType==cmp.dbEngineType;
		result &= this.path.equals(cmp.path);
		result &= this.hostName.equals(cmp.hostName);
		result &= this.userName.equals(cmp.userName);
		result &= this.password.equals(cmp.password);
		result &= this.catalog.equals(cmp.catalog);
		result &= this.port.equals(cmp.port);
		result &= this.serviceName.equals(cmp.serviceName);
		result &= this.secureConnection == cmp.secureConnection;
		result &= this.trustServerCertificate == cmp.trustServerCertificate;
		return result;
	}	
	
	public void updateLastDbCompact(Date dbCompact) {
		try {
			// The directory is created first so the file can be written into a new store path.
			// Failures go to ErrorHandler and are not passed to the caller.
			if(!FileUtils.exists(path))
				PathUtils.createDirectory(path);
			try (FileOutputStream fo = new FileOutputStream(path + "/lastCompact.obj");
					ObjectOutputStream out = new ObjectOutputStream(fo)) {
				out.writeObject(dbCompact);
			}
		} catch (Exception e) {
			ErrorHandler.handleException(e);	
		}
	}

	public void updateLastDbDefrag(Date dbDefrag) {
		try {
			if(!FileUtils.exists(path))
				PathUtils.createDirectory(path);
			try (FileOutputStream fo = new FileOutputStream(path + "/lastDefrag.obj");
					ObjectOutputStream out = new ObjectOutputStream(fo)) {
				out.writeObject(dbDefrag);
			}
		} catch (Exception e) {
			ErrorHandler.handleException(e);	
		}	
	}

	public Date getLastDbCompact() {		
		if (this.lastDbCompactLoaded==false) {
			try {
				// A missing file leaves null. An empty file makes the stream constructor throw
				// EOFException, which is ignored and also leaves null.
				if (FileUtils.exists(path + "/lastCompact.obj")) {
					try (FileInputStream fo = new FileInputStream(path + "/lastCompact.obj");
							ObjectInputStream in = new ObjectInputStream(fo)) {
						this.lastDbCompact = (Date) in.readObject();
					} catch (EOFException e) {	}
				}
			} catch (Exception e) {
				ErrorHandler.handleException(e);				
			}
			// Set even after a failed read, so the file is not read again and the cached value
			// stays as it was.
			this.lastDbCompactLoaded = true;
		}
		return lastDbCompact;
	}

	public Date getLastDbDefrag() {
		if (this.lastDbDefragLoaded==false) {
			try {
				if (FileUtils.exists(path + "/lastDefrag.obj")) {
					try (FileInputStream fo = new FileInputStream(path + "/lastDefrag.obj");
							ObjectInputStream in = new ObjectInputStream(fo)) {
						this.lastDbDefrag = (Date) in.readObject();
					} catch (EOFException e) {}
				}
			} catch (Exception e) {
				ErrorHandler.handleException(e);				
			}

			this.lastDbDefragLoaded = true;
		}
		return this.lastDbDefrag;
	}

	public DataStoreConfig buildGuiClone() throws JSONStreamException, IOException {
		String json = JSONMapper.toJSON(this);
		// The copy passes through JSON, so it carries only the state Jackson writes and reads.
		DataStoreConfig obj = JSONMapper.fromJSON(json, DataStoreConfig.class);
		// Only a non-empty password is replaced by the fixed mask, so an empty one stays empty in
		// the copy.
		if (!StringUtils.isNullOrEmpty(obj.password))
			obj.password = "############";
		return obj;
	}
}
