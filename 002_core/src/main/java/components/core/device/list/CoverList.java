package components.core.device.list;

import components.core.device.Cover;

import java.util.ArrayList;

/**
 * Covers of one device.
 */
public class CoverList extends ArrayList<Cover> {
    private static final long serialVersionUID = 1L;

    public Cover getByIndex(int coverIndex) {
        for (Cover c : this) {
            if (c.coverIndex == coverIndex) {
                return c;
            }
        }
        return null;
    }
}
