package components.common.backup;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpException;

import components.base.log.LogManager;
import components.base.utils.ZipUtils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.stream.Stream;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;

/**
 * Builds backup archives in a local archive folder and uploads them to the backup target of a
 * BackupTargetConfig (file://, ftp:// or sftp:// URL), keeping the newest <code>backupsToKeep</code> archives per name prefix.
 */
public class BackupUtil {
	private final BackupTargetConfig targetConfig;
	private final String archivePath;
	private final List<String> archives = new ArrayList<String>();

	public BackupUtil(BackupTargetConfig targetConfig, String archivePath) {
		this.targetConfig = targetConfig;
		this.archivePath = archivePath;
	}

	public BackupTargetConfig getTargetConfig() {
		return targetConfig;
	}

	public String getArchivePath() {
		return archivePath;
	}

	/** Adds a file (name in the archive path) to the archives to upload. */
	public void addArchive(String name) {
		archives.add(name);
	}

	/** Zips srcDir into &lt;archivePath&gt;/&lt;prefix&gt;yyyyMMdd_HHmmss.zip and adds it to the archives. */
	public String buildArchive(String prefix, String srcDir) throws IOException {
		String name = prefix + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + ".zip";
		ZipUtils.zipDir(archivePath + "/" + name, srcDir);
		addArchive(name);
		return name;
	}

	/** Copies all archives to the backup target. */
	public void uploadArchives() throws Exception {
		String protocol = targetConfig.getUncProtocol().toLowerCase();
		if (protocol.equals("file")) {
			Path target = Paths.get(getFilePath());
			Files.createDirectories(target);
			for (String a : archives)
				Files.copy(Paths.get(archivePath, a), target.resolve(a), StandardCopyOption.REPLACE_EXISTING);
		} else if (protocol.equals("ftp")) {
			FTPClient ftp = connectFtp();
			try {
				for (String a : archives) {
					try (InputStream in = new FileInputStream(archivePath + "/" + a)) {
						if (!ftp.storeFile(a, in))
							throw new IOException("FTP upload of " + a + " failed: " + ftp.getReplyString());
					}
				}
			} finally {
				disconnect(ftp);
			}
		} else if (protocol.equals("sftp")) {
			ChannelSftp sftp = connectSftp();
			try {
				for (String a : archives)
					sftp.put(archivePath + "/" + a, a);
			} finally {
				disconnect(sftp);
			}
		} else {
			throw new IOException("Unsupported backup target: " + targetConfig.getBackupUncPath());
		}
		for (String a : archives)
			LogManager.logger.getLog().info("Backup archive " + a + " uploaded to " + protocol + "://" + targetConfig.getUncHost() + targetConfig.getUNCPath());
	}

	/** Deletes the local archive files. */
	public void cleanArchiveSources() throws IOException {
		for (String a : archives)
			Files.deleteIfExists(Paths.get(archivePath, a));
		archives.clear();
	}

	/** Deletes the oldest archives on the backup target so that backupsToKeep of each prefix remain. */
	public void cleanArchives(List<String> prefixes) throws Exception {
		int keep = targetConfig.getBackupsToKeep();
		if (keep <= 0)
			return;
		String protocol = targetConfig.getUncProtocol().toLowerCase();
		if (protocol.equals("file")) {
			Path target = Paths.get(getFilePath());
			if (!Files.isDirectory(target))
				return;
			List<String> names = new ArrayList<String>();
			try (Stream<Path> files = Files.list(target)) {
				files.filter(Files::isRegularFile).forEach(p -> names.add(p.getFileName().toString()));
			}
			for (String name : toDelete(names, prefixes, keep))
				Files.deleteIfExists(target.resolve(name));
		} else if (protocol.equals("ftp")) {
			FTPClient ftp = connectFtp();
			try {
				String[] listed = ftp.listNames();
				List<String> names = new ArrayList<String>();
				if (listed != null)
					for (String n : listed)
						names.add(n.substring(n.lastIndexOf('/') + 1));
				for (String name : toDelete(names, prefixes, keep))
					ftp.deleteFile(name);
			} finally {
				disconnect(ftp);
			}
		} else if (protocol.equals("sftp")) {
			ChannelSftp sftp = connectSftp();
			try {
				List<String> names = new ArrayList<String>();
				for (Object o : sftp.ls("."))
					if (!((ChannelSftp.LsEntry) o).getAttrs().isDir())
						names.add(((ChannelSftp.LsEntry) o).getFilename());
				for (String name : toDelete(names, prefixes, keep))
					sftp.rm(name);
			} finally {
				disconnect(sftp);
			}
		}
	}

	/** Names past the newest <code>keep</code> of each prefix (names end with a sortable timestamp). */
	private static List<String> toDelete(List<String> names, List<String> prefixes, int keep) {
		List<String> result = new ArrayList<String>();
		for (String prefix : prefixes) {
			List<String> matching = new ArrayList<String>();
			for (String n : names)
				if (n.startsWith(prefix))
					matching.add(n);
			Collections.sort(matching, Collections.reverseOrder());
			if (matching.size() > keep)
				result.addAll(matching.subList(keep, matching.size()));
		}
		for (String n : result)
			LogManager.logger.getLog().info("Removing old backup archive " + n);
		return result;
	}

	/** Local or UNC (file://host/share) folder of a file:// target. */
	private String getFilePath() {
		String path = targetConfig.getUNCPath();
		if (path.matches("^/+[A-Za-z]:.*"))
			return path.replaceFirst("^/+", "");
		if (!targetConfig.getUncHost().isEmpty())
			return "//" + targetConfig.getUncHost() + path;
		return path;
	}

	/** Folders of the target path; ftp:// paths count from the login folder, sftp:// paths from the root. */
	private String[] pathSegments() {
		List<String> segments = new ArrayList<String>();
		for (String s : targetConfig.getUNCPath().split("/"))
			if (!s.isEmpty())
				segments.add(s);
		return segments.toArray(new String[0]);
	}

	private FTPClient connectFtp() throws IOException {
		FTPClient ftp = new FTPClient();
		int port = targetConfig.getUncPort();
		ftp.connect(targetConfig.getUncHost(), port > 0 ? port : FTP.DEFAULT_PORT);
		if (!FTPReply.isPositiveCompletion(ftp.getReplyCode()) || !ftp.login(targetConfig.getBackupLogin(), targetConfig.getBackupPassword())) {
			String reply = ftp.getReplyString();
			disconnect(ftp);
			throw new IOException("FTP login to " + targetConfig.getUncHost() + " failed: " + reply);
		}
		ftp.enterLocalPassiveMode();
		ftp.setFileType(FTP.BINARY_FILE_TYPE);
		for (String s : pathSegments()) {
			if (!ftp.changeWorkingDirectory(s)) {
				ftp.makeDirectory(s);
				if (!ftp.changeWorkingDirectory(s)) {
					disconnect(ftp);
					throw new IOException("FTP folder " + targetConfig.getUNCPath() + " not available: " + ftp.getReplyString());
				}
			}
		}
		return ftp;
	}

	private static void disconnect(FTPClient ftp) {
		try {
			if (ftp.isConnected()) {
				ftp.logout();
				ftp.disconnect();
			}
		} catch (IOException e) {
			LogManager.logger.getLog().warning("FTP disconnect failed: " + e.getMessage());
		}
	}

	private ChannelSftp connectSftp() throws JSchException, SftpException {
		Session session = new JSch().getSession(targetConfig.getBackupLogin(), targetConfig.getUncHost(), targetConfig.getUncPort());
		session.setPassword(targetConfig.getBackupPassword());
		session.setConfig("StrictHostKeyChecking", "no");
		session.connect(30000);
		ChannelSftp sftp = (ChannelSftp) session.openChannel("sftp");
		sftp.connect(30000);
		sftp.cd("/");
		for (String s : pathSegments()) {
			try {
				sftp.cd(s);
			} catch (SftpException e) {
				sftp.mkdir(s);
				sftp.cd(s);
			}
		}
		return sftp;
	}

	private static void disconnect(ChannelSftp sftp) {
		try {
			Session session = sftp.getSession();
			sftp.disconnect();
			session.disconnect();
		} catch (JSchException e) {
			LogManager.logger.getLog().warning("SFTP disconnect failed: " + e.getMessage());
		}
	}
}
