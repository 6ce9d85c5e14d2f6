package components.common.store;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * The schema DDL of a store: &lt;ddlPath&gt;/schema.sql creates the current schema, &lt;ddlPath&gt;/update_&lt;n&gt;.sql
 * lifts a database of version n-1 to version n. Statements end with ';' at the end of a line, '--' starts a comment line.
 */
public class StoreDDL {
	private final DataStoreConfig storeConfig;

	public StoreDDL(DataStoreConfig storeConfig) {
		this.storeConfig = storeConfig;
	}

	public String[] getSchemaDDL() {
		return readStatements(Paths.get(storeConfig.ddlPath, "schema.sql").toString());
	}

	/** statements of all update files above dbVersion, in version order */
	public String[] getUpdateDDL(int dbVersion) {
		List<String> result = new ArrayList<>();
		for (int v = dbVersion + 1; new File(storeConfig.ddlPath, "update_" + v + ".sql").exists(); v++) {
			for (String sql : readStatements(Paths.get(storeConfig.ddlPath, "update_" + v + ".sql").toString()))
				result.add(sql);
		}
		return result.toArray(new String[0]);
	}

	/** splits a SQL script file into its statements */
	public static String[] readStatements(String file) {
		List<String> result = new ArrayList<>();
		StringBuilder sb = new StringBuilder();
		try {
			for (String line : Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8)) {
				String l = line.trim();
				if (l.isEmpty() || l.startsWith("--"))
					continue;
				sb.append(l);
				if (l.endsWith(";")) {
					result.add(sb.substring(0, sb.length() - 1));
					sb.setLength(0);
				} else {
					sb.append(' ');
				}
			}
		} catch (IOException e) {
			throw new IllegalStateException("Unable to read SQL file: " + file, e);
		}
		if (sb.toString().trim().length() > 0)
			result.add(sb.toString().trim());
		return result.toArray(new String[0]);
	}
}
