package components.core.device.list;

import components.core.device.PrintCounter;
import components.core.device.enums.CounterTypes;

import java.util.ArrayList;

/**
 * Counter readings of one device.
 */
public class PrintCounterList extends ArrayList<PrintCounter> {
    private static final long serialVersionUID = 1L;

    private static boolean newer(PrintCounter c, PrintCounter max) {
        if (max == null) return true;
        if (c.counterDate != null && max.counterDate != null && c.counterDate.compareTo(max.counterDate) != 0) {
            return c.counterDate.after(max.counterDate);
        }
        return c.lifeCount > max.lifeCount || (c.lifeCount == max.lifeCount && c.counterId > max.counterId);
    }

    /** the latest reading */
    public PrintCounter getMaxCounter() {
        PrintCounter max = null;
        for (PrintCounter c : this) {
            if (newer(c, max)) max = c;
        }
        return max;
    }

    /** the latest reading of the given type */
    public PrintCounter getMaxCounter(CounterTypes type) {
        PrintCounter max = null;
        for (PrintCounter c : this) {
            if (c.counterType == type.getValue() && newer(c, max)) max = c;
        }
        return max;
    }

    /**
     * Adds a new reading; an unchanged reading only moves the check date of the latest one.
     * @return true if the reading was added
     */
    public boolean addMaxCounter(PrintCounter counter) {
        PrintCounter max = getMaxCounter(CounterTypes.get(counter.counterType));
        if (max != null && max.sameValues(counter)) {
            max.counterCheckDate = counter.counterCheckDate;
            return false;
        }
        add(counter);
        return true;
    }
}
