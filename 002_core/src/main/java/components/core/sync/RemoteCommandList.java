package components.core.sync;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Remote commands waiting to be run
 */
public class RemoteCommandList extends ArrayList<RemoteCommand> {
    private static final long serialVersionUID = 1L;

    /**
     * The commands in run order: highest command priority first (restart last), then oldest first
     */
    public synchronized List<RemoteCommand> sortByPrio() {
        List<RemoteCommand> sorted = new ArrayList<>(this);
        sorted.sort(Comparator.comparingInt((RemoteCommand c) -> -c.remoteCmd.prio)
                .thenComparing(c -> c.recordTimestamp, Comparator.nullsLast(Comparator.naturalOrder())));
        return sorted;
    }
}
