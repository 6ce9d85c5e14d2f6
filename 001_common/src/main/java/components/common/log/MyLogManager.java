package components.common.log;

/**
 * LogManager (set as java.util.logging.manager) whose reset() at JVM shutdown leaves the
 * loggers working, so the agent can log its stop; the agent closes the logs at its end with
 * resetFinally().
 */
public class MyLogManager extends java.util.logging.LogManager {

	@Override
	public void reset() {
	}

	public void resetFinally() {
		super.reset();
	}

	public static void resetLogging() {
		java.util.logging.LogManager manager = java.util.logging.LogManager.getLogManager();
		if (manager instanceof MyLogManager)
			((MyLogManager) manager).resetFinally();
		else
			manager.reset();
	}
}
