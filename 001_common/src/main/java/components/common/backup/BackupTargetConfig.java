/*
 * Holds a backup target: a URL string with login and password, an interval code, a run hour and
 * how many backups to keep. setBackupUncPath parses the string into a URL and rewrites an sftp
 * scheme to ftp, remembering this in isSSH. The URL getters undo that rewrite, so callers see sftp
 * and port 22. load reads XML into this object and then decodes the password. save encodes the
 * password, writes the file, then runs decodePasswords again even when writing fails.
 * getAutoBackupIntervalConfig turns the interval code and run hour into a scheduler configuration.
 */
package components.common.backup;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import components.base.log.LogManager;
import components.base.mapper.XMLMapper;
import components.base.utils.StringUtils;
import components.common.configuration.ConfigBase;
import components.common.objectchanges.ObjectPropertyChange;
import components.common.scheduler.IntervalUnitEnum;
import components.common.scheduler.TaskIntervalConfig;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Calendar;
import java.util.Date;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.stream.XMLStreamException;

@XmlRootElement
@JsonIgnoreProperties(ignoreUnknown=true)
public class BackupTargetConfig extends ConfigBase {

	/**
	 * Version number that save copies into version before writing.
	 */
	@Override
	protected int currentVersion(){
		return 0;
	}		

	@ObjectPropertyChange
	private String backupUncPath = "";
	@ObjectPropertyChange
	private String backupLogin = "";
	@ObjectPropertyChange
	private String backupPassword = "";
	/**
	 * Parsed form of backupUncPath, null when that string is null or empty. An sftp target is held
	 * with the ftp scheme because java.net.URL has no built-in sftp handler and would throw
	 * MalformedURLException.
	 */
	@ObjectPropertyChange
	private URL url;
	/**
	 * Numeric code resolved through BackupIntervalEnum.get when the schedule is built; the default
	 * is 1.
	 */
	@ObjectPropertyChange
	private int backupInterval = 1;
	@ObjectPropertyChange
	private int backupsToKeep = 5;

	/**
	 * Hour handed to setHour for every interval kind; the schedule fires at minute 30 of it, so
	 * the default 13 means 13:30.
	 */
	private int runHour = 13;

	private boolean isSSH = false;

    @XmlTransient
    public String getUNCPath(){
    	if(url==null){
    		return "";
    	}
    	return url.getPath();
    }

    @XmlTransient
    public String getUncProtocol(){
    	if(url==null){
    		return "";
    	}
    	if(url.getProtocol().toLowerCase().startsWith("ftp") && isSSH){
    		return "sftp";
    	}
    	return url.getProtocol();
    }

    @XmlTransient
    public String getUncHost(){
    	if(url==null){
    		return "";
    	}
    	return url.getHost();
    }

    @XmlTransient
    public int getUncPort(){
    	if(url==null){
    		return 0;
    	}
    	if(url.getProtocol().toLowerCase().startsWith("ftp") && isSSH && url.getPort()==-1){
    		return 22;//default ssh port
    	}
    	return url.getPort();
    }

	/**
	 * Reads catalog + "/" + xmlFile into this object. A missing file leaves the fields untouched
	 * and returns false, and a mapping error is logged and rethrown. NOFOLLOW_LINKS makes the
	 * existence check look at a symbolic link itself, not at its target.
	 */
	public synchronized boolean load(String catalog, String xmlFile) throws XMLStreamException, IOException {
		String fileName = catalog + "/" + xmlFile;
		Path configFile = Paths.get(fileName,"");
		boolean success = false;
		if (Files.exists(configFile, LinkOption.NOFOLLOW_LINKS)) {
			try {
				XMLMapper.updateFromXMLFile(fileName, this);
				// save writes the password encoded, so it is decoded right after reading.
				decodePasswords(catalog);
				success = true;
			} catch (Exception e) {
				LogManager.logger.getLog().severe("Failed to load Configfile: "+fileName);
				throw e;
			}
		}
		return success;
	}
	
	public synchronized void save(String catalog, boolean updateTimestamp, String xmlFile) throws XMLStreamException, IOException {
		// Encoding runs before the write so the file receives the encoded password.
		encodePasswords();
		version = currentVersion();
		String fileName = catalog + "/" + xmlFile;
		if(updateTimestamp) updateTimestamp(); //if item not dirty, don't update timestamp
		// inSerialize is true only while writing and is cleared in the finally block even if
		// writing throws.
		inSerialize = true;
		try {
			XMLMapper.toXMLFile(this, fileName);
		} finally {
			inSerialize = false;
			// Runs after every write attempt, failed ones too, to reverse the encodePasswords call
			// at the top.
			decodePasswords(catalog);
		}
	}

	public synchronized String getBackupUncPath() {
		return backupUncPath;
	}
	
	/**
	 * backupUncPath and isSSH are assigned before parsing, so if the URL constructor throws they
	 * hold the new values while url keeps the old one. A null or empty string clears url but
	 * leaves isSSH as it was.
	 */
	public synchronized void setBackupUncPath(String uncPath) throws MalformedURLException {
		backupUncPath = uncPath;
		if(StringUtils.isNullOrEmpty(uncPath)){
			url = null;
		}else{
			isSSH = uncPath.toLowerCase().startsWith("sftp://");
			if(isSSH){
				uncPath = uncPath.replaceAll("(?i)sftp://", "ftp://");
			}
			this.url = new URL(uncPath);
		}
	}

	public synchronized String getBackupLogin() {
		return backupLogin;
	}
	
	public synchronized void setBackupLogin(String backupLogin) {
		this.backupLogin = backupLogin;
	}

	public synchronized String getBackupPassword() {
		return backupPassword;
	}
	
	public synchronized void setBackupPassword(String backupPassword) {
		this.backupPassword = backupPassword;
	}

    /**
     * Null or empty passwords are left as they are.
     */
    public void encodePasswords(){
    	if(!StringUtils.isNullOrEmpty(backupPassword)){
    		backupPassword = encodePassword(backupPassword);
    	}
    }

    public void decodePasswords(String certPath){
    	if(!StringUtils.isNullOrEmpty(backupPassword)){
    		backupPassword = decodePassword(backupPassword);
    	}
    }

	public synchronized int getBackupInterval() {
		return backupInterval;
	}

	public synchronized void setBackupInterval(int backupInterval) {
		this.backupInterval = backupInterval;
	}

	public synchronized int getBackupsToKeep() {
		return backupsToKeep;
	}

	public synchronized void setBackupsToKeep(int backupsToKeep) {
		this.backupsToKeep = backupsToKeep;
	}

	public synchronized boolean isSSH() {
		return isSSH;
	}

	public synchronized void setSSH(boolean isSSH) {
		this.isSSH = isSSH;
	}

	/**
	 * Every kind gets interval 1 and runs at minute 30 of runHour, and Weekly adds a Friday run.
	 * Monthly sets firstRun to day 1 of the current month at the current time of day, so a call on
	 * the 17th at 09:12 gives the 1st at 09:12. A code that matches none of the three cases leaves
	 * the unit and days at TaskIntervalConfig's defaults.
	 */
	@XmlTransient
	public TaskIntervalConfig getAutoBackupIntervalConfig(){
		TaskIntervalConfig config = new TaskIntervalConfig();
		config.interval = 1;
		config.runMinute = 30;
		switch (BackupIntervalEnum.get(backupInterval)) {
			case Daily:
				config.intervalUnit = IntervalUnitEnum.Day.getValue();
				config.setDays(true);
				config.setHours(false);
				config.setHour(runHour,true);
				break;
			case Weekly:
				config.intervalUnit = IntervalUnitEnum.Week.getValue();
				config.setDays(false);
				config.setHours(false);
				config.setHour(runHour,true);
				config.runFriday = true;
				break;
			case Monthly:
				config.intervalUnit = IntervalUnitEnum.Month.getValue();
				config.setDays(false);
				config.setHours(false);
				config.setHour(runHour,true);
				Calendar cal = Calendar.getInstance();
				cal.setTime(new Date());
				cal.set(Calendar.DAY_OF_MONTH, 1);
				config.firstRun = cal.getTime();
		}
		return config;
	}

	/**
	 * Compares only the five stored settings; url, isSSH and runHour are not compared, so two
	 * targets that differ only in run hour are equal.
	 */
	@Override
	public boolean equals(Object obj) {
		BackupTargetConfig t = (BackupTargetConfig) obj;
		if (t.backupsToKeep != backupsToKeep)
			return false;
		if (t.backupInterval != backupInterval)
			return false;
		if (!t.backupLogin.equals(backupLogin))
			return false;
		if (!t.backupPassword.equals(backupPassword))
			return false;
		if (!t.backupUncPath.equals(backupUncPath))
			return false;
		return true;
	}

	@XmlTransient
	public synchronized int getRunHour() {
		return runHour;
	}

	public synchronized void setRunHour(int runHour) {
		this.runHour = runHour;
	}

}
