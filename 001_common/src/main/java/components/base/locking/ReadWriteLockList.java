package components.base.locking;

import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.xml.bind.annotation.XmlTransient;

/**
 * ArrayList guarded by a read/write lock that its users take around their accesses.
 */
@XmlTransient
public class ReadWriteLockList<E> extends ArrayList<E> {

	private static final long serialVersionUID = 1L;

	private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

	public void getReadLock() throws InterruptedException {
		lock.readLock().lockInterruptibly();
	}

	public void releaseReadLock() {
		lock.readLock().unlock();
	}

	public void getWriteLock() throws InterruptedException {
		lock.writeLock().lockInterruptibly();
	}

	public void releaseWriteLock() {
		lock.writeLock().unlock();
	}
}
