package components.base.utils;

public class TraceUtils {

	/**
	 * The method depth frames above the caller (0: the caller itself, 1: its caller ...).
	 */
	public static String getMethodName(int depth) {
		StackTraceElement[] trace = Thread.currentThread().getStackTrace();
		// 0: getStackTrace, 1: this method, 2: the caller
		int idx = depth + 2;
		return idx < trace.length ? trace[idx].toString() : "";
	}

	/**
	 * Stack trace of the current thread from the caller on.
	 */
	public static String getStackTrace() {
		StackTraceElement[] trace = Thread.currentThread().getStackTrace();
		StackTraceElement[] fromCaller = new StackTraceElement[Math.max(0, trace.length - 2)];
		System.arraycopy(trace, 2, fromCaller, 0, fromCaller.length);
		return getStackTrace(fromCaller);
	}

	public static String getStackTrace(StackTraceElement[] trace) {
		StringBuilder sb = new StringBuilder();
		for (StackTraceElement e : trace)
			sb.append("\n\tat ").append(e);
		return sb.toString();
	}
}
