package components.core.interfaces;

import components.base.version.UpdateRequest;
import components.core.configuration.AgentConfig;

import java.util.Date;

/**
 * Licence state of one agent
 */
public interface ILicenseHandler {

    public abstract AgentConfig getAgentLicenses();

    public abstract void resetLicenses() throws Exception;

    public abstract void checkKeys() throws Exception;

    public abstract void processLicenses() throws Exception;

    public abstract void addLicenseKey(String key) throws Exception;

    public abstract void setLicenseDealerCode();

    public abstract UpdateRequest buildUpdateRequest(int productType) throws Exception;

    public abstract boolean hasLicense();

    public abstract boolean hasSupport();

    public abstract boolean isFlatEnabled();

    public abstract Date getLicenseUntil();

    public abstract Date getSupportUntil();
}
