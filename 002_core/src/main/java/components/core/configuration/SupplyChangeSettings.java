/*
 * Moves the three supply change values between a standalone Config object and an SnmpConfig: the
 * one-argument constructor reads them out, and toSnmpConfig writes them back and then refreshes
 * the target's timestamp. All getters and setters synchronize on the instance.
 */
package components.core.configuration;

import components.base.config.Config;
import components.common.objectchanges.ObjectPropertyChange;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * SupplyChangeSettings holds only the supply change properties of an
 * SnmpConfig.
 */
@XmlRootElement
public class SupplyChangeSettings extends Config {

	/**
	 * Overwrites the 70, 50 and 30 field defaults with the source's current values.
	 */
	public SupplyChangeSettings(SnmpConfig snmpConfig) {
		supplyChangeCeiling = snmpConfig.getSupplyChangeCeiling();
		supplyChangeIncrease = snmpConfig.getSupplyChangeIncrease();
		supplyChangeMinLevel = snmpConfig.getSupplyChangeMinLevel();
	}

	public void toSnmpConfig(SnmpConfig snmpConfig) {
		snmpConfig.setSupplyChangeCeiling(supplyChangeCeiling);
		snmpConfig.setSupplyChangeIncrease(supplyChangeIncrease);
		snmpConfig.setSupplyChangeMinLevel(supplyChangeMinLevel);
		// Runs after all three setters, so the timestamp update follows the complete write-back.
		snmpConfig.updateTimestamp();
	}

	/**
	 * JAXB needs this no-argument constructor to create the object when unmarshalling; it keeps
	 * the field defaults.
	 */
	public SupplyChangeSettings() {
	}

	@Override
	protected int currentVersion() {
		return 1;
	}

	@ObjectPropertyChange
	private int supplyChangeCeiling = 70;
	@ObjectPropertyChange
	private int supplyChangeIncrease = 50;
	@ObjectPropertyChange
	private int supplyChangeMinLevel = 30;

	public synchronized int getSupplyChangeCeiling() {
		return supplyChangeCeiling;
	}

	public synchronized void setSupplyChangeCeiling(int supplyChangeCeiling) {
		this.supplyChangeCeiling = supplyChangeCeiling;
	}

	public synchronized int getSupplyChangeIncrease() {
		return supplyChangeIncrease;
	}

	public synchronized void setSupplyChangeIncrease(int supplyChangeIncrease) {
		this.supplyChangeIncrease = supplyChangeIncrease;
	}

	public synchronized int getSupplyChangeMinLevel() {
		return supplyChangeMinLevel;
	}

	public synchronized void setSupplyChangeMinLevel(int supplyChangeMinLevel) {
		this.supplyChangeMinLevel = supplyChangeMinLevel;
	}

	/**
	 * No password fields exist here, so both password hooks inherited from Config do nothing.
	 */
	@Override
	public void encodePasswords() {
	}

	@Override
	public void decodePasswords(String path) {
	}

}
