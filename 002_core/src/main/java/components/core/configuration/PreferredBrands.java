/*
 * Keeps one preferred brand per manufacturer and joins them into a semicolon-terminated string.
 * The constructor seeds the list with a single entry, and the password hooks do nothing.
 */
package components.core.configuration;

import components.common.configuration.ConfigBase;
import components.core.device.definition.ManufacturerBrands;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class PreferredBrands extends ConfigBase {
    private static final long serialVersionUID = 1L;

    @Override
    protected int currentVersion() {
        return 0;
    }

    public List<ManufacturerBrands> manufacturers = new ArrayList<ManufacturerBrands>();

    public PreferredBrands() {
        ManufacturerBrands m = new ManufacturerBrands("Konica Minolta", "DEVELOP");
        manufacturers.add(m);
    }    
    /**
     * Each brand is followed by ";", so a single entry X gives "X;" and an empty list gives "".
     */
    public String getPreferred(){
    	String preferred = "";
    	for (ManufacturerBrands m : this.manufacturers){
    		preferred += m.preferredBrand+";";
    	}
    	return preferred;
    }
    public void encodePasswords() {
    }
    public void decodePasswords(String path) {
    }
}
