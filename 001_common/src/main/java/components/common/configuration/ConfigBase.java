/*
 * Abstract base for configuration objects that adds a check for whether one needs syncing.
 */
package components.common.configuration;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import components.base.config.Config;
import components.common.objectchanges.ObjectChangesList;

import java.io.Serializable;
import java.sql.Timestamp;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@JsonIgnoreProperties(ignoreUnknown=true)
public abstract class ConfigBase extends Config implements Serializable {

	private static final long serialVersionUID = 1L;

	public ConfigBase() {
		super();
	}

	/**
	 * Checks run in order: a forced sync or no earlier sync gives true, and no own timestamp gives
	 * false. A timestamp newer than syncDateTime gives true. Otherwise the change list is asked
	 * under the simple class name, e.g. "ProxyConfig".
	 */
	public boolean needsSync(boolean forcedFullSync, ObjectChangesList changeList, Timestamp syncDateTime) throws InterruptedException {
		if(forcedFullSync){
			return true;
		}
		if(syncDateTime==null){ //never synced before!
			return true;
		}
		if(recordTimestamp==null){
			//assume it has been synced
			return false;
		}
		if(recordTimestamp.compareTo(syncDateTime)>0){
			return true;
		}
		return changeList.hasChange(null, this.getClass().getSimpleName());
	}

}
