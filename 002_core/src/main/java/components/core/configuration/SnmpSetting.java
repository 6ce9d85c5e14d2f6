/*
 * Extends SnmpConfiguration with an identifier, a name, a phase-two timeout with its on/off flag,
 * and a record timestamp. Every accessor and timestamp update synchronizes on the instance, so the
 * check-then-set in updateMaxTimestamp cannot interleave with the other synchronized methods.
 * Copies come from the copy constructor or clone, and buildChangesList compares an older copy
 * against this one.
 */
package components.core.configuration;

import components.base.mapper.TimestampAdapter;
import components.base.utils.BeanUtils;
import components.common.objectchanges.ObjectChangesList;
import components.common.objectchanges.ObjectPropertyChange;
import components.snmp.SnmpConfiguration;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.Date;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

@XmlRootElement
public class SnmpSetting extends SnmpConfiguration implements Serializable {

	private static final long serialVersionUID = 1L;

	private String snmpConfigId;

	public SnmpSetting() {

	}

	/**
	 * Field initializers run after super(baseConfig) but before this body, so the assignments
	 * below replace the defaults; recordTimestamp is not copied and stays null in the new object.
	 */
	public SnmpSetting(SnmpSetting baseConfig) {
		super(baseConfig);
		snmpConfigId = baseConfig.getSnmpConfigId();
		configName = baseConfig.getConfigName();
		snmpPhase2Timeout = baseConfig.getSnmpPhase2Timeout();
		usePhase2Timeout = baseConfig.isUsePhase2Timeout();
	}

	@ObjectPropertyChange
	private String configName = "";
	@ObjectPropertyChange
	private int snmpPhase2Timeout = 10000; // phase two send timeout
	@ObjectPropertyChange
	private boolean usePhase2Timeout = true;

	private Timestamp recordTimestamp;

	@XmlJavaTypeAdapter(TimestampAdapter.class)
	public synchronized Timestamp getRecordTimestamp() {
		return recordTimestamp;
	}

	public synchronized void setRecordTimestamp(Timestamp recordTimestamp) {
		this.recordTimestamp = recordTimestamp;
	}

	/**
	 * Stamps the current wall-clock time in milliseconds, replacing any earlier value even if that
	 * value was later.
	 */
	public synchronized void updateTimestamp() {
		recordTimestamp = new Timestamp(new Date().getTime());
	}


	/**
	 * Keeps the later of the two values: with recordTimestamp at 10:00, passing 09:00 leaves it
	 * unchanged while 11:00 replaces it; a null current value always takes the argument.
	 */
	public synchronized void updateMaxTimestamp(Timestamp timestamp) {
		if (recordTimestamp == null || recordTimestamp.before(timestamp)) {
			recordTimestamp = timestamp;
		}
	}

	public synchronized String getSnmpConfigId() {
		return snmpConfigId;
	}

	public synchronized void setSnmpConfigId(String snmpConfigId) {
		this.snmpConfigId = snmpConfigId;
	}

	public synchronized String getConfigName() {
		return configName;
	}

	public synchronized void setConfigName(String configName) {
		this.configName = configName;
	}

	public synchronized int getSnmpPhase2Timeout() {
		return snmpPhase2Timeout;
	}

	public synchronized void setSnmpPhase2Timeout(int snmpPhase2Timeout) {
		this.snmpPhase2Timeout = snmpPhase2Timeout;
	}

	public synchronized boolean isUsePhase2Timeout() {
		return usePhase2Timeout;
	}

	public synchronized void setUsePhase2Timeout(boolean usePhase2Timeout) {
		this.usePhase2Timeout = usePhase2Timeout;
	}


	/**
	 * Passes null as the first argument, origConfig as the before state and this as the after
	 * state, tagged with userId; reflection errors from the builder reach the caller.
	 */
	public ObjectChangesList buildChangesList(SnmpSetting origConfig, String userId)
			throws NoSuchFieldException, SecurityException, IllegalAccessException {
		return ObjectChangesList.buildChangesList(null, origConfig, this, userId);
	}

	@Override
	public SnmpSetting clone() {
		// Starts from a fresh default instance, so any field the copy does not reach keeps its
		// initializer value, for example an empty configName.
		SnmpSetting config = new SnmpSetting();

		try {
			BeanUtils.copyObject(this, config);

		} catch (IllegalAccessException | NoSuchFieldException e) {
			// copy failures are ignored; a partially filled copy is returned
		}
		return config;
	}

}
