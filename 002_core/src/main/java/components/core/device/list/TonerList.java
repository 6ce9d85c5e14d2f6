package components.core.device.list;

import components.core.device.Toner;

import java.util.ArrayList;
import java.util.Set;

/**
 * Supplies of one device.
 */
public class TonerList extends ArrayList<Toner> {
    private static final long serialVersionUID = 1L;

    public Toner getById(String tonerId) {
        for (Toner t : this) {
            if (t.tonerId != null && t.tonerId.equals(tonerId)) {
                return t;
            }
        }
        return null;
    }

    public Toner getByIndex(int tonerIndex) {
        for (Toner t : this) {
            if (t.tonerIndex == tonerIndex) {
                return t;
            }
        }
        return null;
    }

    public Toner getByColor(int tonerColor) {
        for (Toner t : this) {
            if (t.tonerColor == tonerColor) {
                return t;
            }
        }
        return null;
    }

    public Toner getByColorAndDescription(int tonerColor, String description) {
        for (Toner t : this) {
            if (t.tonerColor == tonerColor && t.tonerDescription != null && t.tonerDescription.equalsIgnoreCase(description)) {
                return t;
            }
        }
        return null;
    }

    /** supplies whose type (prtMarkerSuppliesType) is in the set */
    public TonerList getByTypeSet(Set<Integer> types) {
        TonerList res = new TonerList();
        for (Toner t : this) {
            if (types.contains(t.tonerType)) {
                res.add(t);
            }
        }
        return res;
    }

    /** supplies whose last readings were held back as inconsistent */
    public TonerList getInconsistent() {
        TonerList res = new TonerList();
        for (Toner t : this) {
            if (t.inconsistentCount > 0) {
                res.add(t);
            }
        }
        return res;
    }
}
