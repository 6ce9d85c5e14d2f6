package components.common.store;

import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Base of the record id generators of a store; guards the id counters with a write lock.
 */
public class StoreIdManager {
	private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
	/** true once the counters were seeded from the database */
	public boolean loaded = false;

	public void getWriteLock() throws InterruptedException {
		lock.writeLock().lockInterruptibly();
	}

	public void releaseWriteLock() {
		lock.writeLock().unlock();
	}
}
