/*
 * Gives each area of work, named scan, scan log, SNMP, local agent and several task kinds, its own
 * reentrant lock, all held by one lazily created shared instance. Each get method first makes a
 * non-blocking attempt; if that fails it logs that it is waiting, then retries with a 30-minute
 * timeout, logging a possible-deadlock warning with both stack traces after each timeout. It
 * returns only once the lock is held, and the matching free method unlocks only when the calling
 * thread holds it. Callers must pair every get with a free on the same thread, because the locks
 * are reentrant and count nested holds.
 */
package components.core.manager;

import components.base.locking.OReentrantLock;
import components.base.log.LogManager;
import components.base.utils.TraceUtils;
import components.core.handler.LogHandler;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Callers reach it only through getInstance, so every thread contends on the same lock objects.
 */
public class LockManager {

	
	/**
	 * Private so that the instance created in getInstance is the only one and every lock field is
	 * shared process-wide.
	 */
	private LockManager() {
		
	}

	/**
	 * Gates the info-level copy of every waiting, locking and releasing message, while the
	 * fine-level copy is always written; it starts true and no method here assigns it.
	 */
	private boolean logLocking = true;
	
	
	
	private static LockManager instance;
	/**
	 * Timeout in minutes for each retry while waiting on a busy lock; a thread blocked for 75
	 * minutes logs two warnings, at 30 and 60, before it gets the lock.
	 */
	private static final int waitLog = 30;
	
	/**
	 * Synchronized so that two threads calling this first at the same moment cannot each create an
	 * instance with its own separate locks.
	 */
	public static synchronized LockManager getInstance() {
		if (instance==null)
			instance = new LockManager();
		
		return instance;
	}
	
	/**
	 * Besides the usual lock calls, these locks supply getCallerFunction and getHolderStackTrace,
	 * whose text is put into the log messages below.
	 */
	protected final OReentrantLock scanLock = new OReentrantLock();
	protected final OReentrantLock scanLogLock = new OReentrantLock();
	protected final OReentrantLock snmpLock = new OReentrantLock();
	protected final OReentrantLock localAgentLock = new OReentrantLock();
	protected final OReentrantLock trackTaskLock = new OReentrantLock();
	protected final OReentrantLock notificationTaskLock = new OReentrantLock();
	protected final OReentrantLock upstreamTaskLock = new OReentrantLock();
	protected final OReentrantLock downstreamTaskLock = new OReentrantLock();
	protected final OReentrantLock syncDataTaskLock = new OReentrantLock();
	protected final OReentrantLock orderRunTaskLock = new OReentrantLock();
	protected final OReentrantLock counterTaskLock = new OReentrantLock();
	/**
	 * The only plain ReentrantLock here; its get method never waits and has no free method in this
	 * class.
	 */
	protected final ReentrantLock shutDownLock = new ReentrantLock();
	
	/**
	 * Makes one non-blocking tryLock attempt, ignores the boolean it returns and then logs, so it
	 * never blocks the caller; isShutDownLock is the way to see whether the lock is held.
	 */
	public void getShutDownLock() throws InterruptedException {
			shutDownLock.tryLock();

			LogManager.logger.getLog().info("Locking ShutDown");
	}
	/**
	 * True while any thread holds shutDownLock, not just the caller; the answer can change as soon
	 * as it is returned.
	 */
	public boolean isShutDownLock()	{
		return shutDownLock.isLocked();
	}
	
	/**
	 * Blocks until this thread holds localAgentLock; a thread that already holds it succeeds at
	 * once on the first tryLock and its hold count rises by one.
	 */
	public void getLocalAgentLock() throws InterruptedException {
		 
		// The fast path: if the lock is free or already ours, the waiting message and the timed
		// loop are skipped and only the locking message is logged.
		if (!localAgentLock.tryLock()) {
	
			LogHandler.getHandler(LogManager.logger).logLocking.fine("Waiting for localAgentLock at: "+localAgentLock.getCallerFunction());

			if (logLocking)
				LogHandler.getHandler(LogManager.logger).logLocking.info("Waiting for localAgentLock at: "+localAgentLock.getCallerFunction());
		
			
			// Each timed tryLock gives up after waitLog minutes and only logs, so the loop ends
			// only when the lock is acquired; an interrupt throws InterruptedException out of the
			// method with the lock not held and no locking message written.
			while (!localAgentLock.tryLock(waitLog,TimeUnit.MINUTES))
				LogHandler.getHandler(LogManager.logger).logLocking.warning("possible deadlock: can't get localAgentLock for "+waitLog+" Minutes "+TraceUtils.getMethodName(1)+" currentTrace: "+TraceUtils.getStackTrace()+" holdertrace: "+localAgentLock.getHolderStackTrace());

		}
		// Reached only after the lock is held, on either the fast or the slow path, so this
		// message always means success.
		LogHandler.getHandler(LogManager.logger).logLocking.fine("Locking localAgentLock at: "+localAgentLock.getCallerFunction());

		if (logLocking)
			LogHandler.getHandler(LogManager.logger).logLocking.info("Locking localAgentLock at: "+localAgentLock.getCallerFunction());

	}
	

	/**
	 * Each call drops one hold, so a thread that called getLocalAgentLock twice must call this
	 * twice before other threads can get the lock.
	 */
	public void freeLocalAgentLock() {
		// The check means a call from a thread that does not hold the lock does nothing, instead
		// of unlock throwing IllegalMonitorStateException.
		if ((localAgentLock.isHeldByCurrentThread())) {

			LogHandler.getHandler(LogManager.logger).logLocking.fine("Releasing localAgentLock at: "+localAgentLock.getCallerFunction());
			if (logLocking)
				LogHandler.getHandler(LogManager.logger).logLocking.info("Releasing localAgentLock at: "+localAgentLock.getCallerFunction());

			// Unlocks after logging, so the releasing message is written while the lock is still
			// held.
			localAgentLock.unlock();}
	}
	
	/**
	 * Same wait-and-warn acquisition as getLocalAgentLock, with the info-level locking message
	 * written before the fine-level one.
	 */
	public void getScanLock() throws InterruptedException  {
		
	
		if (!scanLock.tryLock())  {
			LogHandler.getHandler(LogManager.logger).logLocking.fine("Waiting for scanLock at: "+scanLock.getCallerFunction());
			if (logLocking)
				LogHandler.getHandler(LogManager.logger).logLocking.info("Waiting for scanLock at: "+scanLock.getCallerFunction());

			
			// While this thread waits, it holds none of the locks that are passed to it, but any
			// lock it already took stays held for the whole wait.
			while (!scanLock.tryLock(waitLog,TimeUnit.MINUTES))
				LogHandler.getHandler(LogManager.logger).logLocking.warning("possible deadlock: can't get scanLock for "+waitLog+" Minutes "+TraceUtils.getMethodName(1)+" currentTrace: "+TraceUtils.getStackTrace()+" holdertrace: "+scanLock.getHolderStackTrace());
			
		}

			if (logLocking)
				LogHandler.getHandler(LogManager.logger).logLocking.info("Locking scanLock at: "+scanLock.getCallerFunction());

			
		LogHandler.getHandler(LogManager.logger).logLocking.fine("Locking scanLock at: "+scanLock.getCallerFunction());
		
	}
	
	/**
	 * A single non-blocking attempt with no logging; on true the caller holds scanLock and must
	 * release it with freeScanLock, on false nothing changes.
	 */
	public boolean tryScanLock() {
		return scanLock.tryLock();
	}
	
	/**
	 * Releases one hold of scanLock; the releasing message is logged, including for holds taken
	 * through tryScanLock.
	 */
	public void freeScanLock(){
		
		// Ignored when the current thread is not the holder, so calling it on a path where the
		// lock was never taken does no harm.
		if ((scanLock.isHeldByCurrentThread())) {
			LogHandler.getHandler(LogManager.logger).logLocking.fine("Releasing scanLock at: "+scanLock.getCallerFunction());

			if (logLocking)
				LogHandler.getHandler(LogManager.logger).logLocking.info("Releasing scanLock at: "+scanLock.getCallerFunction());

			scanLock.unlock();
		
	}
	
	}

	/**
	 * Reports whether any thread holds scanLock; for a thread that must act on the result,
	 * tryScanLock checks and takes it in one step.
	 */
	public boolean isScanLocked() {
		return scanLock.isLocked();
	}


	
	/**
	 * Acquires scanLogLock independently of scanLock; nothing here orders the two, so callers that
	 * need both choose the order themselves.
	 */
	public void getScanLogLock() throws InterruptedException {
	
		if (!scanLogLock.tryLock())  {
			LogHandler.getHandler(LogManager.logger).logLocking.fine("Waiting for scanLogLock at: "+scanLogLock.getCallerFunction());

			if (logLocking)
				LogHandler.getHandler(LogManager.logger).logLocking.info("Waiting for scanLogLock at: "+scanLogLock.getCallerFunction());

			
			
			// The warning includes the holder's stack trace beside the waiting thread's, which
			// shows which code is keeping the lock.
			while (!scanLogLock.tryLock(waitLog,TimeUnit.MINUTES))
				LogHandler.getHandler(LogManager.logger).logLocking.warning("possible deadlock: can't get scanLogLock for "+waitLog+" Minutes "+TraceUtils.getMethodName(1)+" currentTrace: "+TraceUtils.getStackTrace()+" holdertrace: "+scanLogLock.getHolderStackTrace());

		}
		if (logLocking)
			LogHandler.getHandler(LogManager.logger).logLocking.info("Locking scanLogLock at: "+scanLogLock.getCallerFunction());

		LogHandler.getHandler(LogManager.logger).logLocking.fine("Locking scanLogLock at: "+scanLogLock.getCallerFunction());

}
	

	
	/**
	 * Releases one hold of scanLogLock and only from its holding thread; other threads' calls are
	 * silent no-ops.
	 */
	public void freeScanLogLock() {
		if (scanLogLock.isHeldByCurrentThread() ) {
			LogHandler.getHandler(LogManager.logger).logLocking.fine("Releasing scanLogLock at: "+scanLogLock.getCallerFunction());

			if (logLocking)
				LogHandler.getHandler(LogManager.logger).logLocking.info("Releasing scanLogLock at: "+scanLogLock.getCallerFunction());

			scanLogLock.unlock();}
	}
	
	
	
	
	/**
	 * Blocks until snmpLock is held, logging the waiting message once and then a warning after
	 * every 30 minutes spent waiting.
	 */
	public void getSnmpLock() throws InterruptedException {
		
		
		if (!snmpLock.tryLock()) 	{
			LogHandler.getHandler(LogManager.logger).logLocking.fine("Waiting for snmpLock at: "+snmpLock.getCallerFunction());

			if (logLocking)
				LogHandler.getHandler(LogManager.logger).logLocking.info("Waiting for snmpLock at: "+snmpLock.getCallerFunction());

			
			// An InterruptedException here leaves snmpLock not held, so a caller that calls
			// freeSnmpLock afterwards simply hits the no-op branch.
			while (!snmpLock.tryLock(waitLog,TimeUnit.MINUTES))
				LogHandler.getHandler(LogManager.logger).logLocking.warning("possible deadlock: can't get snmpLock for "+waitLog+" Minutes "+TraceUtils.getMethodName(1)+" currentTrace: "+TraceUtils.getStackTrace()+" holdertrace: "+snmpLock.getHolderStackTrace());

		}
		LogHandler.getHandler(LogManager.logger).logLocking.fine("Locking snmpLock at: "+snmpLock.getCallerFunction());

		if (logLocking)
			LogHandler.getHandler(LogManager.logger).logLocking.info("Locking snmpLock at: "+snmpLock.getCallerFunction());

	}

	/**
	 * Unlocks one hold of snmpLock after writing the releasing messages; a thread without the lock
	 * gets no message and no exception.
	 */
	public void freeSnmpLock()  {
		if (snmpLock.isHeldByCurrentThread())
		{
			LogHandler.getHandler(LogManager.logger).logLocking.fine("Releasing snmpLock at: "+snmpLock.getCallerFunction());
			
			if (logLocking)
				LogHandler.getHandler(LogManager.logger).logLocking.info("Releasing snmpLock at: "+snmpLock.getCallerFunction());

			snmpLock.unlock();
		}
	}
	
	

	
	
	/**
	 * Blocks until trackTaskLock is held; reentrant calls from the holder return at once after the
	 * locking message.
	 */
	public void getTrackTaskLock() throws InterruptedException {
		
			
		if (!trackTaskLock.tryLock()) 	{
			LogHandler.getHandler(LogManager.logger).logLocking.fine("Waiting for trackTaskLock at: "+trackTaskLock.getCallerFunction());

			if (logLocking)
				LogHandler.getHandler(LogManager.logger).logLocking.info("Waiting for trackTaskLock at: "+trackTaskLock.getCallerFunction());

			
			// The timeout only spaces out the warnings; waiting continues with no upper limit.
			while (!trackTaskLock.tryLock(waitLog,TimeUnit.MINUTES))
				LogHandler.getHandler(LogManager.logger).logLocking.warning("possible deadlock: can't get trackTaskLock for "+waitLog+" Minutes "+TraceUtils.getMethodName(1)+" currentTrace: "+TraceUtils.getStackTrace()+" holdertrace: "+trackTaskLock.getHolderStackTrace());

		}
		LogHandler.getHandler(LogManager.logger).logLocking.fine("Locking trackTaskLock at: "+trackTaskLock.getCallerFunction());

		if (logLocking)
			LogHandler.getHandler(LogManager.logger).logLocking.info("Locking trackTaskLock at: "+trackTaskLock.getCallerFunction());

	}
	
	

	/**
	 * Releases one hold of trackTaskLock when the caller owns it, otherwise returns without
	 * logging.
	 */
	public void freeTrackTaskLock()	{
		if (trackTaskLock.isHeldByCurrentThread())
		{	
			LogHandler.getHandler(LogManager.logger).logLocking.fine("Releasing trackTaskLock at: "+trackTaskLock.getCallerFunction());
			if (logLocking)
				LogHandler.getHandler(LogManager.logger).logLocking.info("Releasing trackTaskLock at: "+trackTaskLock.getCallerFunction());

			trackTaskLock.unlock();
		}}
	

	/**
	 * Takes notificationTaskLock with the same fast attempt, waiting message and repeated
	 * 30-minute warnings as the other task locks.
	 */
	public void getNotificationTaskLock() throws InterruptedException {
			
		if (!notificationTaskLock.tryLock()) 	{
			LogHandler.getHandler(LogManager.logger).logLocking.fine("Waiting for notificationTaskLock at: "+notificationTaskLock.getCallerFunction());

			if (logLocking)
				LogHandler.getHandler(LogManager.logger).logLocking.info("Waiting for notificationTaskLock at: "+notificationTaskLock.getCallerFunction());

			
			// Each warning adds the calling method name from TraceUtils and the full current stack
			// trace, so one long wait can write a large log entry every 30 minutes.
			while (!notificationTaskLock.tryLock(waitLog,TimeUnit.MINUTES))
				LogHandler.getHandler(LogManager.logger).logLocking.warning("possible deadlock: can't get notificationTaskLock for "+waitLog+" Minutes "+TraceUtils.getMethodName(1)+" currentTrace: "+TraceUtils.getStackTrace()+" holdertrace: "+notificationTaskLock.getHolderStackTrace());
		}
		LogHandler.getHandler(LogManager.logger).logLocking.fine("Locking notificationTaskLock at: "+notificationTaskLock.getCallerFunction());
		if (logLocking)
			LogHandler.getHandler(LogManager.logger).logLocking.info("Locking notificationTaskLock at: "+notificationTaskLock.getCallerFunction());

	}
	

	/**
	 * Drops one hold of notificationTaskLock if the current thread owns it; nested acquisitions
	 * need one call each.
	 */
	public void freeNotificationTaskLock()	{
		
		if (notificationTaskLock.isHeldByCurrentThread())
		{
			LogHandler.getHandler(LogManager.logger).logLocking.fine("Releasing notificationTaskLock at: "+notificationTaskLock.getCallerFunction());
			if (logLocking)
				LogHandler.getHandler(LogManager.logger).logLocking.info("Releasing notificationTaskLock at: "+notificationTaskLock.getCallerFunction());

			notificationTaskLock.unlock();
		}}

	
	/**
	 * Blocks until upstreamTaskLock is held; isUpstreamTaskLocked lets other code see that a
	 * thread holds it without taking it.
	 */
	public void getUpstreamTaskLock() throws InterruptedException {
		
			
		if (!upstreamTaskLock.tryLock()) 	{
			LogHandler.getHandler(LogManager.logger).logLocking.fine("Waiting for upstreamTaskLock at: "+upstreamTaskLock.getCallerFunction());

			if (logLocking)
				LogHandler.getHandler(LogManager.logger).logLocking.info("Waiting for upstreamTaskLock at: "+upstreamTaskLock.getCallerFunction());	
			
			// Only a successful timed attempt leaves the loop, so the locking message below is
			// always written with the lock held.
			while (!upstreamTaskLock.tryLock(waitLog,TimeUnit.MINUTES))
				LogHandler.getHandler(LogManager.logger).logLocking.warning("possible deadlock: can't get upstreamTaskLock for "+waitLog+" Minutes "+TraceUtils.getMethodName(1)+" currentTrace: "+TraceUtils.getStackTrace()+" holdertrace: "+upstreamTaskLock.getHolderStackTrace());
			}
		
		LogHandler.getHandler(LogManager.logger).logLocking.fine("Locking upstreamTaskLock at: "+upstreamTaskLock.getCallerFunction());
	if (logLocking)
		LogHandler.getHandler(LogManager.logger).logLocking.info("Locking upstreamTaskLock at: "+upstreamTaskLock.getCallerFunction());
	}
	
	

	/**
	 * Unlocks one hold of upstreamTaskLock from its owner; calls from other threads do nothing.
	 */
	public void freeUpstreamTaskLock()	{
		if (upstreamTaskLock.isHeldByCurrentThread())
		{
			LogHandler.getHandler(LogManager.logger).logLocking.fine("Releasing upstreamTaskLock at: "+upstreamTaskLock.getCallerFunction());
			if (logLocking)
				LogHandler.getHandler(LogManager.logger).logLocking.info("Releasing upstreamTaskLock at: "+upstreamTaskLock.getCallerFunction());

			upstreamTaskLock.unlock();
		}}
		

	/**
	 * True while any thread, including the caller, holds upstreamTaskLock; it never blocks and
	 * never acquires.
	 */
	public boolean isUpstreamTaskLocked() {
		
		return upstreamTaskLock.isLocked();}


	
	/**
	 * Same acquisition sequence applied to downstreamTaskLock, which is separate from
	 * upstreamTaskLock, so one thread can hold both.
	 */
	public void getDownstreamTaskLock() throws InterruptedException {
				
		if (!downstreamTaskLock.tryLock()) 	{
			LogHandler.getHandler(LogManager.logger).logLocking.fine("Waiting for downstreamTaskLock at: "+downstreamTaskLock.getCallerFunction());

			if (logLocking)
				LogHandler.getHandler(LogManager.logger).logLocking.info("Waiting for downstreamTaskLock at: "+downstreamTaskLock.getCallerFunction());
			

			// Retries every waitLog minutes, logging the possible-deadlock warning with both stack
			// traces each time until the lock is free.
			while (!downstreamTaskLock.tryLock(waitLog,TimeUnit.MINUTES))
				LogHandler.getHandler(LogManager.logger).logLocking.warning("possible deadlock: can't get downstreamTaskLock for "+waitLog+" Minutes "+TraceUtils.getMethodName(1)+" currentTrace: "+TraceUtils.getStackTrace()+" holdertrace: "+downstreamTaskLock.getHolderStackTrace());
		}
		LogHandler.getHandler(LogManager.logger).logLocking.fine("Locking downstreamTaskLock at: "+downstreamTaskLock.getCallerFunction());
		if (logLocking)
			LogHandler.getHandler(LogManager.logger).logLocking.info("Locking downstreamTaskLock at: "+downstreamTaskLock.getCallerFunction());
	}
	
	/**
	 * Releases one hold of downstreamTaskLock, logging first, and only when the current thread
	 * owns it.
	 */
	public void freeDownstreamTaskLock()	{	
		if (downstreamTaskLock.isHeldByCurrentThread())
		{
			LogHandler.getHandler(LogManager.logger).logLocking.fine("Releasing downstreamTaskLock at: "+downstreamTaskLock.getCallerFunction());
			if (logLocking)
				LogHandler.getHandler(LogManager.logger).logLocking.info("Releasing downstreamTaskLock at: "+downstreamTaskLock.getCallerFunction());

			downstreamTaskLock.unlock();
		}}

	/**
	 * Snapshot of whether downstreamTaskLock is held by any thread at this moment.
	 */
	public boolean isDownstreamTaskLocked() {
		
		return downstreamTaskLock.isLocked();}


	
	/**
	 * Blocks until syncDataTaskLock is held, with no way to give up apart from interruption.
	 */
	public void getSyncDataTaskLock () throws InterruptedException {
					
		if (!syncDataTaskLock.tryLock()) 	{
			LogHandler.getHandler(LogManager.logger).logLocking.fine("Waiting for syncDataTaskLock at: "+syncDataTaskLock.getCallerFunction());

			if (logLocking)
				LogHandler.getHandler(LogManager.logger).logLocking.info("Waiting for syncDataTaskLock at: "+syncDataTaskLock.getCallerFunction());

			// After a 30-minute timeout the warning is logged and the wait begins again for
			// another 30 minutes.
			while (!syncDataTaskLock.tryLock(waitLog,TimeUnit.MINUTES))
				LogHandler.getHandler(LogManager.logger).logLocking.warning("possible deadlock: can't get syncDataTaskLock for "+waitLog+" Minutes "+TraceUtils.getMethodName(1)+" currentTrace: "+TraceUtils.getStackTrace()+" holdertrace: "+syncDataTaskLock.getHolderStackTrace());

		}
		LogHandler.getHandler(LogManager.logger).logLocking.fine("Locking syncDataTaskLock at: "+syncDataTaskLock.getCallerFunction());
		if (logLocking)
			LogHandler.getHandler(LogManager.logger).logLocking.info("Locking syncDataTaskLock at: "+syncDataTaskLock.getCallerFunction());
	}
	
	/**
	 * Unlocks one hold of syncDataTaskLock when owned by the caller, otherwise does nothing.
	 */
	public void freeSyncDataTaskLock()	{	
		if (syncDataTaskLock.isHeldByCurrentThread())
		{
			LogHandler.getHandler(LogManager.logger).logLocking.fine("Releasing syncDataTaskLock at: "+syncDataTaskLock.getCallerFunction());
			if (logLocking)
				LogHandler.getHandler(LogManager.logger).logLocking.info("Releasing syncDataTaskLock at: "+syncDataTaskLock.getCallerFunction());

			syncDataTaskLock.unlock();
		}}


	
	
	//order run
	
	public void getOrderRunTaskLock() throws InterruptedException {
		
		
		// A free lock, or one this thread already holds, is taken here without ever entering the
		// timed loop.
		if (!orderRunTaskLock.tryLock()) 	{
			LogHandler.getHandler(LogManager.logger).logLocking.fine("Waiting for orderRunTaskLock at: "+orderRunTaskLock.getCallerFunction());

			if (logLocking)
				LogHandler.getHandler(LogManager.logger).logLocking.info("Waiting for orderRunTaskLock at: "+orderRunTaskLock.getCallerFunction());

			
			// Interruption while waiting ends the method with InterruptedException before any
			// locking message is logged.
			while (!orderRunTaskLock.tryLock(waitLog,TimeUnit.MINUTES))
				LogHandler.getHandler(LogManager.logger).logLocking.warning("possible deadlock: can't get orderRunTaskLock for "+waitLog+" Minutes "+TraceUtils.getMethodName(1)+" currentTrace: "+TraceUtils.getStackTrace()+" holdertrace: "+orderRunTaskLock.getHolderStackTrace());

		}
		LogHandler.getHandler(LogManager.logger).logLocking.fine("Locking orderRunTaskLock at: "+orderRunTaskLock.getCallerFunction());

		if (logLocking)
			LogHandler.getHandler(LogManager.logger).logLocking.info("Locking orderRunTaskLock at: "+orderRunTaskLock.getCallerFunction());

	}
	
	
	
	
	/**
	 * Releases one hold of orderRunTaskLock from its owner, writing the fine-level and, with
	 * logLocking, info-level releasing messages first.
	 */
	public void freeOrderRunTaskLock()	{	
		if (orderRunTaskLock.isHeldByCurrentThread()) {
			LogHandler.getHandler(LogManager.logger).logLocking.fine("Releasing orderRunTaskLock at: "+orderRunTaskLock.getCallerFunction());

			if (logLocking)
				LogHandler.getHandler(LogManager.logger).logLocking.info("Releasing orderRunTaskLock at: "+orderRunTaskLock.getCallerFunction());

			orderRunTaskLock.unlock();
	}}

	/**
	 * True whenever some thread holds orderRunTaskLock; the value may already be stale when the
	 * caller uses it.
	 */
	public boolean isOrderRunTaskLocked() {
		return orderRunTaskLock.isLocked();
	}
	
	/**
	 * Blocks until counterTaskLock is held, following the same fast-attempt, wait and warning
	 * steps as the other get methods.
	 */
	public void getCounterTaskLock() throws InterruptedException {
		
			
		if (!counterTaskLock.tryLock())  {
			LogHandler.getHandler(LogManager.logger).logLocking.fine("Waiting for counterTaskLock at: "+counterTaskLock.getCallerFunction());

			if (logLocking)
				LogHandler.getHandler(LogManager.logger).logLocking.info("Waiting for counterTaskLock at: "+counterTaskLock.getCallerFunction());

			
			// Each pass waits at most waitLog minutes, so warnings appear at 30, 60, 90 minutes
			// and so on while the lock stays busy.
			while (!counterTaskLock.tryLock(waitLog,TimeUnit.MINUTES))
				LogHandler.getHandler(LogManager.logger).logLocking.warning("possible deadlock: can't get counterTaskLock for "+waitLog+" Minutes "+TraceUtils.getMethodName(1)+" currentTrace: "+TraceUtils.getStackTrace()+" holdertrace: "+counterTaskLock.getHolderStackTrace());

		}
		LogHandler.getHandler(LogManager.logger).logLocking.fine("Locking counterTaskLock at: "+counterTaskLock.getCallerFunction());

		if (logLocking)
			LogHandler.getHandler(LogManager.logger).logLocking.info("Locking counterTaskLock at: "+counterTaskLock.getCallerFunction());

	}
	
	/**
	 * Reports whether any thread holds counterTaskLock without trying to acquire it.
	 */
	public boolean isCounterTaskLocked() {
		return counterTaskLock.isLocked();
	}
	
	/**
	 * Drops one hold of counterTaskLock if the current thread owns it; a thread that does not own
	 * it gets no log and no exception.
	 */
	public void freeCounterTaskLock()	{	
		if (counterTaskLock.isHeldByCurrentThread()) {
			LogHandler.getHandler(LogManager.logger).logLocking.fine("Releasing counterTaskLock at: "+counterTaskLock.getCallerFunction());

			if (logLocking)
				LogHandler.getHandler(LogManager.logger).logLocking.info("Releasing counterTaskLock at: "+counterTaskLock.getCallerFunction());

			counterTaskLock.unlock();
	}}

}
