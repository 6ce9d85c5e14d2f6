package components.base.locking;

import components.base.utils.TraceUtils;

import java.util.concurrent.locks.ReentrantLock;

/**
 * ReentrantLock that tells where it is taken and what its holder does, for the lock log.
 */
public class OReentrantLock extends ReentrantLock {

	private static final long serialVersionUID = 1L;

	/**
	 * The method that called the method which uses this lock.
	 */
	public String getCallerFunction() {
		StackTraceElement[] trace = Thread.currentThread().getStackTrace();
		// 0: getStackTrace, 1: this method, 2: the lock user, 3: its caller
		return trace.length > 3 ? trace[3].toString() : "";
	}

	public String getHolderStackTrace() {
		Thread owner = getOwner();
		if (owner == null)
			return "";
		return owner.getName() + ": " + TraceUtils.getStackTrace(owner.getStackTrace());
	}
}
