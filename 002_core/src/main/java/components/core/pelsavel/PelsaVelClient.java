/*
 * Holds one agent's identity, version, host, location and sync times, plus its
 * PelsaVelClientConfig; Jackson maps it to JSON and JAXB maps it to XML. Several read-only
 * properties are worked out on each call from the public fields and are not stored: location
 * fields, a sort key, sync colors and config completeness. Config sync compares a client's six
 * config sections with a last-sync timestamp and copies each section whose needsSync reports true,
 * either into a PelsaVelSyncData or into this object. getSyncLock and releaseSyncLock form a pair
 * around syncLock and must be called in that order.
 */
package components.core.pelsavel;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import components.base.locking.OReentrantLock;
import components.base.locking.ReadWriteLockObject;
import components.base.mapper.DateAdapter;
import components.base.mapper.TimestampAdapter;
import components.base.utils.StringUtils;
import components.base.utils.TraceUtils;
import components.common.mapper.JSONMapper;
import components.core.contacts.Location;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * ignoreUnknown lets deserialization skip properties that only getters write, such as locationNo,
 * which have no field to receive them on read, so the round trip in buildClone does not fail on
 * them.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@XmlRootElement(name = "PelsaVelClient")
public class PelsaVelClient extends ReadWriteLockObject implements Serializable {
  private static final long serialVersionUID = 1L;

  /**
   * Taken by getSyncLock and freed by releaseSyncLock; left out of XML output.
   */
  @XmlTransient
  public final OReentrantLock       syncLock               = new OReentrantLock();
  /**
   * When true, getConfigData returns null, so callers that read config through the getter see
   * none; the field itself and the config-check methods still use configData directly.
   */
  @XmlTransient
  public boolean                    hideConfigData         = false;

  public String                     masterAgentId;
  public String                     agentId;
  public String                     agentName              = "";
  public int                        agentType              = 0;
  public int                        managedDevices;
  public int                        unmanagedDevices;
  
  public String                     agentVersion;
  public String                     agentBuild;
  public String                     agentGUIVersion;
  @XmlJavaTypeAdapter(value = DateAdapter.class)
  public Date                       agentBuildDate;
  public int                        agentDbFixLevel;
  public int                        agentDbVersion;
  public String                     agentOs                = "";
  public String                     agentBrand             = "";
  public String                     agentBrandName         = "";
  public String                     agentIP                = "";
  public String                     agentHostname          = "";
  public String                     agentJREVersion        = "";
  public String                     agentSysArch           = "";
  public int                        agentDiskSpace         = 0;
  public int                        agentDiskFreeSpace     = 0;
  public String                     locationId             = "";

  /**
   * Field initializers run before this body, so configData is replaced by a second fresh
   * PelsaVelClientConfig and location already holds a new Location.
   */
  public PelsaVelClient(String masterAgentId, String agentId) {
    this.masterAgentId = masterAgentId;
    this.agentId = agentId;
    this.configData = new PelsaVelClientConfig();
  }

  /**
   * Copies the object by a JSON round trip: the copy gets new nested objects and its own new
   * syncLock, and keeps only what JSONMapper writes and reads back.
   */
  public PelsaVelClient buildClone() throws Exception {
    String json = JSONMapper.toJSON(this);
    return JSONMapper.fromJSON(json, PelsaVelClient.class);
  }

  /**
   * Replaces the whole config with a new instance, so sections that addConfigData assigned earlier
   * are no longer referenced from here.
   */
  public void resetConfigData() {
    this.configData = new PelsaVelClientConfig();
  }

  /**
   * Left for the JSON and XML mappers to create instances; initializers still give location,
   * configData and syncLock new objects, while masterAgentId and agentId stay null until the
   * mapper fills them.
   */
  private PelsaVelClient() {}

  /**
   * Starts non-null, but deserialization or direct assignment can set it to null, which is why the
   * location getters below check for null.
   */
  public Location                   location               = new Location();
  @XmlJavaTypeAdapter(value = TimestampAdapter.class)
  public Timestamp                  recordTimestamp;
  @XmlJavaTypeAdapter(value = TimestampAdapter.class)
  public Timestamp                  upSyncTimestamp;
  @XmlJavaTypeAdapter(value = TimestampAdapter.class)
  public Timestamp                  downSyncTimestamp;
  @XmlJavaTypeAdapter(value = TimestampAdapter.class)
  public Timestamp                  serverSyncTime;
  @XmlJavaTypeAdapter(value = TimestampAdapter.class)
  public Timestamp                  agentAddedTimestamp;
  @XmlJavaTypeAdapter(value = TimestampAdapter.class)
  public Timestamp                  lastFullSync;
  public boolean                    cleanFirst             = false;

  @XmlTransient
  public PelsaVelClientConfig      configData             = new PelsaVelClientConfig();

  /**
   * Returns "" only when location itself is null; a present location with no number returns its
   * own value, which may be null; the next four getters follow the same rule.
   */
  @JsonProperty
  public String getLocationNo() {
    if(this.location == null) {
      return "";
    }
    return this.location.contactNo;
  }

  @JsonProperty
  public String getLocationCompany() {
    if(this.location == null) {
      return "";
    }
    return this.location.company;
  }

  @JsonProperty
  public String getLocationStreet() {
    if(this.location == null) {
      return "";
    }
    return this.location.street;
  }

  @JsonProperty
  public String getLocationCity() {
    if(this.location == null) {
      return "";
    }
    return this.location.city;
  }

  @JsonProperty
  public String getLocationPostalCode() {
    if(this.location == null) {
      return "";
    }
    return this.location.postalCode;
  }

  /**
   * Builds a key from postal code, then city, then street, each padded by StringUtils to a fixed
   * width of 10, 100 and 100 characters, so postal code decides the order first; XmlTransient
   * keeps it out of XML.
   */
  @XmlTransient
  public String getLocationSort() {
    if(this.location == null) {
      return "";
    }
    return StringUtils.padLeft(this.location.postalCode, "0", 10) + StringUtils.padRight(this.location.city, 100) + StringUtils.padRight(this.location.street, 100);
  }

  /**
   * Rates how old the last upload sync is, using cutoffs 1 day and 4 hours before now: null or at
   * least 1 day old gives orange, between 4 hours and 1 day gives yellow, anything newer gives
   * green. Example: a sync 6 hours ago is after the 1-day and 2-day cutoffs but not after the
   * 4-hour one, so the result is yellow.
   */
  @XmlElement
  public String getSyncStatusUp() {
    int warnHours = 4;
    String warnLevel1 = "yellow";
    String warnLevel2 = "orange";
    Calendar cal = Calendar.getInstance();
    cal.setTime(new Date());
    cal.add(Calendar.DAY_OF_YEAR, -1);
    Calendar cal2 = Calendar.getInstance();
    cal2.setTime(new Date());
    cal2.add(Calendar.DAY_OF_YEAR, -2);
    Calendar cal3 = Calendar.getInstance();
    cal3.setTime(new Date());
    cal3.add(Calendar.HOUR, -warnHours);
    // Because warnHours is 4, this raises the 1-day level from yellow to orange; with warnHours at
    // 0 that level would stay yellow and the 4-hour check below would be skipped.
    if(warnHours > 0) {
      warnLevel1 = "orange";
    }

    if(this.upSyncTimestamp == null) {
      return "orange";
    } else if(upSyncTimestamp.compareTo(cal.getTime()) <= 0) {
      return warnLevel1;
    } else if(upSyncTimestamp.compareTo(cal2.getTime()) <= 0) {
      return warnLevel2;
    } else if((warnHours > 0) && (upSyncTimestamp.compareTo(cal3.getTime()) <= 0)) {
      return "yellow";
    }
    return "green";
  }

  /**
   * Turns the color into a rank where a larger number means a staler sync: red 100, orange 80,
   * yellow 70, green 10, and any other string 0. This gives a number to compare.
   */
  public int getSyncStatusUpCompare() {
    int result = 0;
    switch(getSyncStatusUp()) {
      case "red":
        result = 100;
        break;
      case "orange":
        result = 80;
        break;
      case "yellow":
        result = 70;
        break;
      case "green":
        result = 10;
        break;
    }
    return result;
  }

  /**
   * Same ranking, applied to getSyncStatusDown.
   */
  public int getSyncStatusDownCompare() {
    int result = 0;
    switch(getSyncStatusDown()) {
      case "red":
        result = 100;
        break;
      case "orange":
        result = 80;
        break;
      case "yellow":
        result = 70;
        break;
      case "green":
        result = 10;
        break;
    }
    return result;
  }

  /**
   * Same cutoffs and colors as getSyncStatusUp, applied to downSyncTimestamp. Each method reads
   * the clock on its own, so a value close to a cutoff can rate differently from one call to the
   * next.
   */
  @XmlElement
  public String getSyncStatusDown() {
    int warnHours = 4;
    String warnLevel1 = "yellow";
    String warnLevel2 = "orange";
    Calendar cal = Calendar.getInstance();
    cal.setTime(new Date());
    cal.add(Calendar.DAY_OF_YEAR, -1);
    Calendar cal2 = Calendar.getInstance();
    cal2.setTime(new Date());
    cal2.add(Calendar.DAY_OF_YEAR, -2);
    Calendar cal3 = Calendar.getInstance();
    cal3.setTime(new Date());
    cal3.add(Calendar.HOUR, -warnHours);
    if(warnHours > 0) {
      warnLevel1 = "orange";
    }

    if(this.downSyncTimestamp == null) {
      return "orange";
    } else if(downSyncTimestamp.compareTo(cal.getTime()) <= 0) {
      return warnLevel1;
    } else if(downSyncTimestamp.compareTo(cal2.getTime()) <= 0) {
      return warnLevel2;
    } else if((warnHours > 0) && (downSyncTimestamp.compareTo(cal3.getTime()) <= 0)) {
      return "yellow";
    }
    return "green";
  }

  /**
   * Blocks until syncLock is held, retrying tryLock in 10-minute slices. Each failed slice logs a
   * possible-deadlock warning with the stack traces of this thread and of the holder. It never
   * gives up, so only an interrupt (InterruptedException) ends the wait without the lock.
   * JsonIgnore keeps Jackson from treating it as a property.
   */
  @JsonIgnore
  public void getSyncLock(Logger log) throws InterruptedException {
    log.finest("request synclock " + this.getClass().getSimpleName() + getLogId() + " " + TraceUtils.getMethodName(1));
    while (!syncLock.tryLock(10, TimeUnit.MINUTES)) {
      log.warning("Agent: " + this.agentId + " possible deadlock: can't get synclock for 10 Minute " + this.getClass().getSimpleName() + getLogId() + " " + TraceUtils.getMethodName(1) + " currentTrace: " + TraceUtils.getStackTrace() + " holdertrace: " + syncLock.getHolderStackTrace());
    }
    log.finest("got synclock " + this.getClass().getSimpleName() + getLogId() + " " + TraceUtils.getMethodName(1));
  }

  /**
   * Any exception thrown by unlock is caught and dropped, and in that case the finest log line is
   * skipped too.
   */
  @JsonIgnore
  public void releaseSyncLock(Logger log) {
    try {
      syncLock.unlock();
      log.finest("release synclock " + this.getClass().getSimpleName() + getLogId() + " " + TraceUtils.getMethodName(1));
    } catch(Exception e) {
    }
  }

  /**
   * Copies from client into syncData each config section that is non-null and whose needsSync
   * reports true for force, lastSync and the filtered changed items. Sections are assigned by
   * reference. The method returns this, not syncData; the filled syncData is the real output.
   */
  public PelsaVelClient addConfigData(PelsaVelClient client, PelsaVelSyncData syncData, boolean force, Timestamp lastSync) throws Exception {
    // Must run first, because each needsSync call below receives syncData's changedItems, narrowed
    // by getByTimestamp to lastSync; if client has none, syncData keeps the changedItems it
    // already had.
    if(client.configData.changedItems != null) syncData.configData.changedItems = client.configData.changedItems.getByTimestamp(lastSync);
    if((client.configData.networkConfig != null) && (client.configData.networkConfig.needsSync(force, syncData.configData.changedItems, lastSync))) {
      syncData.configData.networkConfig = client.configData.networkConfig;
    }
    if((client.configData.trackingConfig != null) && (client.configData.trackingConfig.needsSync(force, syncData.configData.changedItems, lastSync))) {
      syncData.configData.trackingConfig = client.configData.trackingConfig;
    }
    if((client.configData.snmpConfig != null) && (client.configData.snmpConfig.needsSync(force, syncData.configData.changedItems, lastSync))) {
      syncData.configData.snmpConfig = client.configData.snmpConfig;
    }
    if((client.configData.backupConfig != null) && (client.configData.backupConfig.needsSync(force, syncData.configData.changedItems, lastSync))) {
      syncData.configData.backupConfig = client.configData.backupConfig;
    }
    if((client.configData.updateConfig != null) && (client.configData.updateConfig.needsSync(force, syncData.configData.changedItems, lastSync))) {
      syncData.configData.updateConfig = client.configData.updateConfig;
    }
    if((client.configData.syncConfig != null) && (client.configData.syncConfig.needsSync(force, syncData.configData.changedItems, lastSync))) {
      syncData.configData.syncConfig = client.configData.syncConfig;
    }
    return this;
  }

  /**
   * Same selection as the four-argument overload, but the changed items and the chosen sections go
   * into this object's configData, so the caller ends up with a client holding only the sections
   * selected for lastSync.
   */
  public PelsaVelClient addConfigData(PelsaVelClient client, boolean force, Timestamp lastSync) throws Exception {
    if(client.configData.changedItems != null) this.configData.changedItems = client.configData.changedItems.getByTimestamp(lastSync);
    if((client.configData.networkConfig != null) && (client.configData.networkConfig.needsSync(force, this.configData.changedItems, lastSync))) {
      this.configData.networkConfig = client.configData.networkConfig;
    }
    if((client.configData.trackingConfig != null) && (client.configData.trackingConfig.needsSync(force, this.configData.changedItems, lastSync))) {
      this.configData.trackingConfig = client.configData.trackingConfig;
    }
    if((client.configData.snmpConfig != null) && (client.configData.snmpConfig.needsSync(force, this.configData.changedItems, lastSync))) {
      this.configData.snmpConfig = client.configData.snmpConfig;
    }
    if((client.configData.backupConfig != null) && (client.configData.backupConfig.needsSync(force, this.configData.changedItems, lastSync))) {
      this.configData.backupConfig = client.configData.backupConfig;
    }
    if((client.configData.updateConfig != null) && (client.configData.updateConfig.needsSync(force, this.configData.changedItems, lastSync))) {
      this.configData.updateConfig = client.configData.updateConfig;
    }
    if((client.configData.syncConfig != null) && (client.configData.syncConfig.needsSync(force, this.configData.changedItems, lastSync))) {
      this.configData.syncConfig = client.configData.syncConfig;
    }
    return this;
  }

  /**
   * Public getter that Jackson uses. Returning null here hides the config from output without
   * clearing the field.
   */
  public PelsaVelClientConfig getConfigData() {
    if(this.hideConfigData) {
      return null;
    }
    return configData;
  }

  public void setConfigData(PelsaVelClientConfig configData) {
    this.configData = configData;
  }

  /**
   * Returns false at once for a numeric agentBuild below 1226; otherwise it is true only when all
   * six sections are non-null. A non-numeric agentBuild makes parseInt throw
   * NumberFormatException. Example: build "1300" with snmpConfig null gives false. It reads
   * configData directly, so hideConfigData has no effect here.
   */
  @JsonProperty
  public boolean allowOpenSubView() {
    if((!StringUtils.isNullOrEmpty(this.agentBuild)) && (Integer.parseInt(this.agentBuild) < 1226)) return false;
    boolean thinConfigMissing = false;
    if(this.configData.networkConfig == null) {
      thinConfigMissing = true;
    }
    if(this.configData.trackingConfig == null) {
      thinConfigMissing = true;
    }
    if(this.configData.snmpConfig == null) {
      thinConfigMissing = true;
    }
    if(this.configData.backupConfig == null) {
      thinConfigMissing = true;
    }
    if(this.configData.updateConfig == null) {
      thinConfigMissing = true;
    }
    if(this.configData.syncConfig == null) {
      thinConfigMissing = true;
    }
    return !thinConfigMissing;
  }

  /**
   * The inverse of allowOpenSubView for builds 1226 and later or an empty build. For an older
   * build both methods return false; for example, build "1200" returns false before any section is
   * checked.
   */
  public boolean hasMissingConfigData() {
    if((!StringUtils.isNullOrEmpty(this.agentBuild)) && (Integer.parseInt(this.agentBuild) < 1226)) return false;
    boolean thinConfigMissing = false;
    if(this.configData.networkConfig == null) {
      thinConfigMissing = true;
    }
    if(this.configData.trackingConfig == null) {
      thinConfigMissing = true;
    }
    if(this.configData.snmpConfig == null) {
      thinConfigMissing = true;
    }
    if(this.configData.backupConfig == null) {
      thinConfigMissing = true;
    }
    if(this.configData.updateConfig == null) {
      thinConfigMissing = true;
    }
    if(this.configData.syncConfig == null) {
      thinConfigMissing = true;
    }
    return thinConfigMissing;
  }

}
