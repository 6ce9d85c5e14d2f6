package components.core.device;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import components.base.mapper.TimestampAdapter;
import components.core.device.list.IpRangeList;

import java.io.Serializable;
import java.sql.Timestamp;

import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * Group (folder) of devices; devices found in its ip ranges join it.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DeviceGroup implements Serializable {
    private static final long serialVersionUID = 1L;

    public String groupId;
    public String parentId;
    public String groupName;
    public String folderPath;
    public String contactId;
    public IpRangeList ipRanges = new IpRangeList();
    @XmlJavaTypeAdapter(TimestampAdapter.class)
    public Timestamp recordTimestamp;

    public void updateTimestamp() {
        recordTimestamp = new Timestamp(System.currentTimeMillis());
    }
}
