package components.common.store;

import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.sql.SQLException;
import java.util.Properties;

/**
 * The named SQL statements of a store, read from &lt;ddlPath&gt;/statements.properties.
 */
public class StoreStatements {
	public static final String FILE_NAME = "statements.properties";

	private final DataStoreConfig storeConfig;
	private final Properties statements = new Properties();

	public StoreStatements(DataStoreConfig storeConfig) {
		this.storeConfig = storeConfig;
	}

	public void loadStatements() throws SQLException {
		String file = Paths.get(storeConfig.ddlPath, FILE_NAME).toString();
		try (Reader in = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
			statements.clear();
			statements.load(in);
		} catch (Exception e) {
			throw new SQLException("Unable to load SQL statements from: " + file, e);
		}
	}

	public String getStatement(String name) {
		String sql = statements.getProperty(name);
		if (sql == null)
			throw new IllegalArgumentException("Unknown SQL statement: " + name);
		return sql;
	}
}
