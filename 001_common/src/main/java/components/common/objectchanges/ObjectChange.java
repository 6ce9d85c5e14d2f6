package components.common.objectchanges;

import components.base.mapper.TimestampAdapter;

import java.sql.Timestamp;

import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * One recorded change ("change", "add", "delete") of an object or one of its properties.
 */
public class ObjectChange {
	public int changeId;
	public String objectId;
	public String objectId2;
	public String objectType;
	public String changeType;
	public String property;
	public String userId;
	@XmlJavaTypeAdapter(TimestampAdapter.class)
	public Timestamp recordTimestamp;

	public ObjectChange() {
	}

	public ObjectChange(String objectId, String objectType, String changeType, String property, String userId) {
		this(objectId, null, objectType, changeType, property, userId);
	}

	public ObjectChange(String objectId, String objectId2, String objectType, String changeType, String property,
			String userId) {
		this.objectId = objectId;
		this.objectId2 = objectId2;
		this.objectType = objectType;
		this.changeType = changeType;
		this.property = property;
		this.userId = userId;
		updateTimestamp();
	}

	public void updateTimestamp() {
		recordTimestamp = new Timestamp(System.currentTimeMillis());
	}

	public boolean needsSync(boolean force, Timestamp syncTime) {
		return force || syncTime == null || recordTimestamp == null || recordTimestamp.after(syncTime);
	}
}
