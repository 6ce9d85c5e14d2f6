package components.base.log;

public class LogManager {

	public static ILogHandler logger;
}
