/*
 * A config object that carries only a version number: it reports requiredVersion, which is 1, as
 * its current version and exposes that value through actualVersion.
 */
package components.core.configuration;

import components.common.configuration.ConfigBase;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

@XmlRootElement
public class ConfigVersion extends ConfigBase {
    private static final long serialVersionUID = 1L;

    /**
     * XmlTransient keeps this static constant out of the XML.
     */
    @XmlTransient
    public static final int requiredVersion = 1;

    @Override
    protected int currentVersion() {
        return requiredVersion;
    }

    public int actualVersion() {
        return currentVersion();
    }

    public void encodePasswords() {
    }

    public void decodePasswords(String path) {
    }
}
