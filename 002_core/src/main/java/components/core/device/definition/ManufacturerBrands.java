package components.core.device.definition;

import java.io.Serializable;

/** A brand a manufacturer also sells its devices under, preferred as the shown manufacturer name. */
public class ManufacturerBrands implements Serializable {
    private static final long serialVersionUID = 1L;

    public String manufacturer;
    public String preferredBrand;

    public ManufacturerBrands() {
    }

    public ManufacturerBrands(String manufacturer, String preferredBrand) {
        this.manufacturer = manufacturer;
        this.preferredBrand = preferredBrand;
    }
}
