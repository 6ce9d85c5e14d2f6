package components.base.config;

import components.base.cipher.Utils;
import components.base.mapper.TimestampAdapter;
import components.base.mapper.XMLMapper;
import components.base.utils.Base64;
import components.base.utils.FileUtils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Timestamp;

import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * Base of every configuration: stored as XML file "<path>/<className>.xml" (class name with a
 * lower case first letter), with a ".bak" copy of the previous file when asked for. A crypted
 * config file holds the XML AES encrypted, as Base64 text.
 */
@XmlTransient
public abstract class Config {

	private static final String configKey = "components.base.config.Config";

	protected int version;
	protected Timestamp recordTimestamp;
	protected transient boolean inSerialize;

	protected abstract int currentVersion();

	public abstract void encodePasswords();

	public abstract void decodePasswords(String path);

	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	@XmlJavaTypeAdapter(TimestampAdapter.class)
	public Timestamp getRecordTimestamp() {
		return recordTimestamp;
	}

	public void setRecordTimestamp(Timestamp recordTimestamp) {
		this.recordTimestamp = recordTimestamp;
	}

	public void updateTimestamp() {
		recordTimestamp = new Timestamp(System.currentTimeMillis());
	}

	public void updateMaxTimestamp(Timestamp timestamp) {
		if (timestamp != null && (recordTimestamp == null || recordTimestamp.before(timestamp)))
			recordTimestamp = timestamp;
	}

	protected String buildConfigFile() {
		String name = getClass().getSimpleName();
		return Character.toLowerCase(name.charAt(0)) + name.substring(1) + ".xml";
	}

	protected String buildConfigBakFile() {
		return buildConfigFile() + ".bak";
	}

	public String encodePassword(String password) {
		try {
			return Base64.encode(Utils.passwordEncrypt(configKey, password.getBytes(StandardCharsets.UTF_8)));
		} catch (Exception e) {
			throw new IllegalStateException("Unable to encode password: " + e.getMessage(), e);
		}
	}

	/**
	 * Decodes a password of encodePassword; a value that is no such code (plain text of an older
	 * config) is returned as it is.
	 */
	public String decodePassword(String password) {
		try {
			return new String(Utils.passwordDecrypt(configKey, Base64.decode(password)), StandardCharsets.UTF_8);
		} catch (Exception e) {
			return password;
		}
	}

	public synchronized boolean load(String path) throws Exception {
		return read(path, path + "/" + buildConfigFile(), false);
	}

	public synchronized boolean load(String path, boolean crypted) throws Exception {
		return read(path, path + "/" + buildConfigFile(), crypted);
	}

	public synchronized boolean loadBak(String path) throws Exception {
		return read(path, path + "/" + buildConfigBakFile(), false);
	}

	public synchronized void save(String path, boolean updateTimestamp, boolean writeBak) throws Exception {
		write(path, false, updateTimestamp, writeBak);
	}

	public synchronized void save(String path, boolean crypted, boolean updateTimestamp, boolean writeBak) throws Exception {
		write(path, crypted, updateTimestamp, writeBak);
	}

	private boolean read(String path, String fileName, boolean crypted) throws Exception {
		if (!new File(fileName).isFile())
			return false;
		if (crypted) {
			byte[] data = Base64.decode(new String(Files.readAllBytes(Paths.get(fileName)), StandardCharsets.US_ASCII));
			XMLMapper.updateFromXML(Utils.passwordDecrypt(configKey, data), this);
		} else {
			XMLMapper.updateFromXMLFile(fileName, this);
		}
		decodePasswords(path);
		return true;
	}

	private void write(String path, boolean crypted, boolean updateTimestamp, boolean writeBak) throws Exception {
		this.version = currentVersion();
		String fileName = path + "/" + buildConfigFile();
		if (updateTimestamp)
			updateTimestamp();
		inSerialize = true;
		if (writeBak && FileUtils.exists(fileName))
			FileUtils.copy(fileName, path + "/" + buildConfigBakFile(), true);
		encodePasswords();
		try {
			if (crypted) {
				byte[] data = Utils.passwordEncrypt(configKey, XMLMapper.toXML(this));
				Files.write(Paths.get(fileName), Base64.encode(data).getBytes(StandardCharsets.US_ASCII));
			} else {
				XMLMapper.toXMLFile(this, fileName);
			}
		} finally {
			decodePasswords(path);
			inSerialize = false;
		}
	}
}
