/*
 * Builds and uploads the agent's backup archives. runBackup can dump the database into a
 * timestamped .tgz and pack the config directory. It uploads the archives and cleans their sources
 * only when at least one was produced, and always ends by pruning stored archives by name prefix.
 */
package components.pelsavel.backup;

import components.base.log.LogManager;
import components.common.backup.BackupUtil;
import components.core.configuration.BackupConfig;
import components.pelsavel.interfaces.IAgentHandlers;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class AgentBackup extends BackupUtil {

	public AgentBackup(BackupConfig backupConfig, String targetPath) {
		super(backupConfig, targetPath);
	}

	public void runBackup(IAgentHandlers cfgHandler) throws Exception {
		BackupConfig backupConfig = (BackupConfig)getTargetConfig();
		boolean doUploadArchive = false;
		LogManager.logger.getLog().info("Running Agent DataBackup");

		// The database step needs both the config flag and a data store that reports
		// supportsBackup.
		if (backupConfig.isBackupDatabase() && cfgHandler.getStoreHandler().getStore().getDataStore().supportsBackup) {	
			LogManager.logger.getLog().info("--> Running Agent Database Backup");
			
			// Name pattern agentDB_yyyyMMdd_HHmmss.tgz, written under getArchivePath() and then
			// registered with addArchive.
			String source = "agentDB_" + 
				new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) +
				".tgz";

			cfgHandler.getStoreHandler().getStore().getDataStore().
				backupDatabase(getArchivePath() + "/" + source, true, false);

			addArchive(source);
			LogManager.logger.getLog().info("--> Agent Database Backup generated");
			doUploadArchive = true;
		}

		if (backupConfig.isBackupConfig()) {
			LogManager.logger.getLog().info("--> Running Agent Config Backup");
			String source = "agentConfig_";
			buildArchive(source, cfgHandler.getConfigHandler().getSystemConfig().getConfigPath());
			LogManager.logger.getLog().info("--> Agent Config Backup generated");
			doUploadArchive = true;
		}
		
		if (doUploadArchive) {
			uploadArchives();
			LogManager.logger.getLog().info("--> Backup Archives uploaded");
			cleanArchiveSources();
		}

		// Pruning runs even when nothing was built this run, using the prefixes agentDB_ and
		// agentConfig.
		List<String> backupNames = new ArrayList<String>();
		backupNames.add("agentDB_");
		backupNames.add("agentConfig");
		cleanArchives(backupNames);
		
		LogManager.logger.getLog().info("Finished Agent DataBackup");
	}
}
