package components.core.device;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import components.common.net.IPRange;
import components.common.net.IPv4Range;

import java.io.Serializable;

/**
 * IPv4 address range to scan, of the network config or of a device group.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonAutoDetect(fieldVisibility = Visibility.PUBLIC_ONLY, getterVisibility = Visibility.NONE, isGetterVisibility = Visibility.NONE, setterVisibility = Visibility.NONE)
public class IpRange implements Serializable {
    private static final long serialVersionUID = 1L;

    public String rangeId;
    public String groupId;
    public String fromIp;
    public String toIp;

    public IpRange() {
    }

    public IpRange(String fromIp, String toIp) {
        this.fromIp = fromIp;
        this.toIp = toIp;
    }

    public IPRange getRange() {
        return new IPv4Range(fromIp, toIp);
    }

    public boolean sameRange(IpRange r) {
        return fromIp != null && toIp != null && fromIp.equals(r.fromIp) && toIp.equals(r.toIp);
    }
}
