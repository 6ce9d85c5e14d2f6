package components.base.utils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A value per thread id (or per given id), whose values of ended threads can be removed with
 * cleanUp(); a listener hears of each added and removed value.
 */
public class CleanableThreadLocal<T> {

	public interface RemoveListener<T> {
		void threadVarRemoved(T object, String threadName, long threadId, int remaining);

		void threadVarAdded(T object, String threadName, long threadId, int remaining);
	}

	private final Map<Long, T> values = new ConcurrentHashMap<Long, T>();
	private final Map<Long, String> names = new ConcurrentHashMap<Long, String>();
	private final RemoveListener<T> listener;
	private final Class<T> type;

	public CleanableThreadLocal(RemoveListener<T> listener, Class<T> type) {
		this.listener = listener;
		this.type = type;
	}

	public CleanableThreadLocal(Class<T> type) {
		this(null, type);
	}

	public void set(T value) {
		set(value, Thread.currentThread().getId());
	}

	public void set(T value, long threadId) {
		values.put(threadId, type.cast(value));
		names.put(threadId, Thread.currentThread().getName());
		if (listener != null)
			listener.threadVarAdded(value, Thread.currentThread().getName(), threadId, values.size());
	}

	public T get() {
		return get(Thread.currentThread().getId());
	}

	public T get(long threadId) {
		return values.get(threadId);
	}

	public Iterable<T> getValues() {
		return new ArrayList<T>(values.values());
	}

	public int remaining() {
		return values.size();
	}

	public void clear() {
		values.clear();
		names.clear();
	}

	/**
	 * Removes the values of the threads that have ended.
	 */
	public void cleanUp() {
		Set<Long> alive = new HashSet<Long>();
		for (Thread t : Thread.getAllStackTraces().keySet())
			alive.add(t.getId());
		List<Long> ended = new ArrayList<Long>(values.keySet());
		ended.removeAll(alive);
		for (Long id : ended) {
			T value = values.remove(id);
			String name = names.remove(id);
			if (listener != null && value != null)
				listener.threadVarRemoved(value, name, id, values.size());
		}
	}
}
