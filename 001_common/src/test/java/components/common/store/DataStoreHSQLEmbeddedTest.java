package components.common.store;

import static org.junit.jupiter.api.Assertions.*;

import components.base.log.ILogHandler;
import components.base.log.LogManager;
import components.common.mapper.StoreMapper;

import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.ResultSet;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DataStoreHSQLEmbeddedTest {

	@TempDir
	Path dir;

	public static class Link {
		public int a = 1;
		public int b = 2;
	}

	/** opens the store the way AgentStore.openDatabase does; true if the schema had to be created */
	private boolean open(DataStore store) throws Exception {
		store.initDriver();
		store.getConnection();
		store.connection.setAutoCommit(true);
		boolean create = !store.checkSchema();
		if (create)
			for (String sql : store.getDDLStatements())
				store.execStatement(sql);
		store.setDefaultSchema();
		return create;
	}

	@Test
	void opensDatabaseAndRunsNamedStatement() throws Exception {
		LogManager.logger = (ILogHandler) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { ILogHandler.class }, (p, m, a) -> m.getReturnType() == Logger.class ? Logger.getLogger("test") : null);
		Path ddl = Files.createDirectory(dir.resolve("ddl"));
		Files.writeString(ddl.resolve("schema.sql"), "-- test schema\nCREATE SCHEMA ${schemaname};\nSET SCHEMA ${schemaname};\n"
				+ "CREATE TABLE dbinfo (dbVersion INTEGER NOT NULL,\n  dbFixLevel INTEGER NOT NULL);\nINSERT INTO dbinfo VALUES (1, 13);\n");
		Files.writeString(ddl.resolve("statements.properties"), "dbinfo_Select=SELECT dbVersion, dbFixLevel FROM dbinfo\n");
		DataStoreConfig config = new DataStoreConfig();
		config.dbEngineType = DbEngineTypes.HSQLEmbedded.getValue();
		config.path = dir.toString();
		config.ddlPath = ddl.toString();
		config.catalog = "agent";

		DataStore store = DataStore.getNewInstance(config, "test");
		assertTrue(store instanceof DataStoreHSQLEmbedded);
		assertTrue(open(store));
		try (ResultSet rs = store.connection.createStatement().executeQuery(store.getSQLStatement("dbinfo_Select"))) {
			assertTrue(rs.next());
			assertEquals(13, rs.getInt("dbFixLevel"));
		}
		store.connection.createStatement().execute("CREATE TABLE links (a INTEGER NOT NULL, b INTEGER NOT NULL, PRIMARY KEY (a, b))");
		Link link = new Link();
		StoreMapper.persist(store.connection, "links", new String[] { "a", "b" }, link);
		StoreMapper.persist(store.connection, "links", new String[] { "a", "b" }, link);
		try (ResultSet rs = store.connection.createStatement().executeQuery("SELECT COUNT(*) FROM links")) {
			assertTrue(rs.next());
			assertEquals(1, rs.getInt(1), "a row of key columns only is written once");
		}
		store.closeConnection();

		DataStore reopened = DataStore.getNewInstance(config, "test");
		assertFalse(open(reopened), "an existing schema is found, not created again");
		reopened.closeConnection();
	}
}
