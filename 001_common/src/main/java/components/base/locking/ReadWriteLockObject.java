package components.base.locking;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.xml.bind.annotation.XmlTransient;

/**
 * Object guarded by a read/write lock that its users take around their accesses.
 */
@XmlTransient
public class ReadWriteLockObject implements Serializable {

	private static final long serialVersionUID = 1L;

	private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

	public void getWriteLock() throws InterruptedException {
		lock.writeLock().lockInterruptibly();
	}

	public void releaseWriteLock() {
		lock.writeLock().unlock();
	}

	/**
	 * Identifies this instance in lock log lines.
	 */
	@JsonIgnore
	public String getLogId() {
		return "@" + Integer.toHexString(System.identityHashCode(this));
	}
}
