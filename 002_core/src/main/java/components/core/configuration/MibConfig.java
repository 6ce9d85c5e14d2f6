/*
 * Holds the list of MIB module names to load and the name of the translator to use, with two
 * modules and one translator as defaults. The accessors are synchronized, and there is nothing to
 * encode.
 */
package components.core.configuration;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import components.common.configuration.ConfigBase;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@JsonIgnoreProperties(ignoreUnknown = true)
public class MibConfig extends ConfigBase {
    private static final long serialVersionUID = 1L;

    @Override
    protected int currentVersion() {
        return 0;
    }

    /**
     * Default modules; setMibFiles replaces the whole array rather than adding to it.
     */
    private String[] mibFiles = new String[] { "RFC1213-MIB", "Printer-MIB" };
    private String mibTranslator = "MIBTranslatorWebNMS";

    /**
     * The array is handed out and taken in by reference, not copied.
     */
    public synchronized String[] getMibFiles() {
        return mibFiles;
    }

    public synchronized void setMibFiles(String[] mibFiles) {
        this.mibFiles = mibFiles;
    }

    public synchronized String getMibTranslator() {
        return mibTranslator;
    }

    public synchronized void setMibTranslator(String mibTranslator) {
        this.mibTranslator = mibTranslator;
    }

    public void encodePasswords() {
    }

    public void decodePasswords(String path) {
    }
}
