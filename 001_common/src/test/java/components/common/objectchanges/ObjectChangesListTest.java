package components.common.objectchanges;

import static org.junit.jupiter.api.Assertions.*;

import components.base.mapper.XMLMapper;
import components.common.backup.BackupTargetConfig;

import java.io.ByteArrayInputStream;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class ObjectChangesListTest {

	@Test
	void recordsChangedAnnotatedProperties() throws Exception {
		BackupTargetConfig orig = new BackupTargetConfig();
		BackupTargetConfig changed = new BackupTargetConfig();
		changed.setBackupsToKeep(9);
		changed.setBackupUncPath("ftp://host/backups");
		changed.setRunHour(3); // not tracked

		ObjectChangesList list = ObjectChangesList.buildChangesList(null, orig, changed, "admin");
		Set<String> props = list.stream().map(c -> c.property).collect(Collectors.toSet());
		assertEquals(Set.of("backupsToKeep", "backupUncPath", "url"), props);
		assertTrue(list.hasChange(null, "BackupTargetConfig"));
		assertEquals("admin", list.getPropertyChange("backupsToKeep").userId);
	}

	@Test
	void syncPassesOverAddAndDeleteEntries() throws Exception {
		BackupTargetConfig orig = new BackupTargetConfig();
		orig.setBackupsToKeep(9);
		BackupTargetConfig changed = new BackupTargetConfig();
		ObjectChangesList origList = new ObjectChangesList();
		origList.add(new ObjectChange(null, "BackupTargetConfig", "add", null, "admin"));
		origList.addPropertyChange(null, "BackupTargetConfig", "backupsToKeep", "admin");
		assertTrue(ObjectChangesList.syncPropertyChanges(orig, origList, changed, new ObjectChangesList()));
		assertEquals(9, changed.getBackupsToKeep());
	}

	@Test
	void changesListSurvivesXml() throws Exception {
		ObjectChangesList list = new ObjectChangesList();
		list.addPropertyChange("dev1", "NetworkDevice", "name", "admin");
		ObjectChangesList read = XMLMapper.fromXML(new ByteArrayInputStream(XMLMapper.toXML(list)), ObjectChangesList.class);
		assertEquals(1, read.size());
		ObjectChange c = read.get(0);
		assertEquals("name", c.property);
		assertEquals(list.get(0).recordTimestamp, c.recordTimestamp);
	}
}
