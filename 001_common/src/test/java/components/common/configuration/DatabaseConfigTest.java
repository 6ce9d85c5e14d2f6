package components.common.configuration;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DatabaseConfigTest {

	@TempDir
	Path dir;

	private DatabaseConfig newConfig() {
		return new DatabaseConfig("agent", "db", "ddl", "log");
	}

	@Test
	void savedConfigLoadsBack() throws Exception {
		String path = dir.toString();
		DatabaseConfig config = newConfig();
		assertFalse(config.load(path), "no file yet: ConfigHandler saves the defaults");
		config.setCompactOnStart(true);
		config.getStoreConfig().password = "secret";
		config.save(path, true, false);
		assertFalse(Files.readString(dir.resolve("databaseConfig.xml")).contains("secret"), "password stored encoded");
		assertEquals("secret", config.getStoreConfig().password, "saving leaves the password readable");

		DatabaseConfig loaded = new DatabaseConfig("other", "x", "y", "z");
		assertTrue(loaded.load(path));
		assertTrue(loaded.isCompactOnStart());
		assertEquals(config.getStoreConfigs().size(), loaded.getStoreConfigs().size());
		assertEquals(config.getStoreConfig(), loaded.getStoreConfig());
		assertEquals(config.getRecordTimestamp(), loaded.getRecordTimestamp());
	}

	@Test
	void brokenConfigFallsBackToBak() throws Exception {
		String path = dir.toString();
		DatabaseConfig config = newConfig();
		config.setCompactOnStop(true);
		config.save(path, true, false);
		config.setCompactOnStop(false);
		config.save(path, true, true);
		Files.writeString(dir.resolve("databaseConfig.xml"), "<databaseConfig><broken");

		DatabaseConfig loaded = newConfig();
		assertThrows(Exception.class, () -> loaded.load(path));
		assertTrue(loaded.loadBak(path));
		assertTrue(loaded.isCompactOnStop(), "the .bak holds the config before the last save");
	}
}
