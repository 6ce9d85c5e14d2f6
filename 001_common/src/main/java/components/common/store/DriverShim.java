package components.common.store;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * Wraps a JDBC driver loaded through its own class loader, so DriverManager accepts it.
 */
public class DriverShim implements Driver {
	private final Driver driver;

	public DriverShim(Driver d) {
		this.driver = d;
	}

	public boolean acceptsURL(String u) throws SQLException {
		return driver.acceptsURL(u);
	}

	public Connection connect(String u, Properties p) throws SQLException {
		return driver.connect(u, p);
	}

	public int getMajorVersion() {
		return driver.getMajorVersion();
	}

	public int getMinorVersion() {
		return driver.getMinorVersion();
	}

	public DriverPropertyInfo[] getPropertyInfo(String u, Properties p) throws SQLException {
		return driver.getPropertyInfo(u, p);
	}

	public boolean jdbcCompliant() {
		return driver.jdbcCompliant();
	}

	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		return driver.getParentLogger();
	}
}
