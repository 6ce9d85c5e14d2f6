package components.core.device;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

/**
 * Order threshold of supplies (NotificationConfig); devices refer to it by {@link NetworkDevice#tonerThresholdId}.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class TonerThresholdValue implements Serializable {
    private static final long serialVersionUID = 1L;

    public String thresholdId;
    public String thresholdName;
    /** order when the supply level (percent) is at or below */
    public int orderLevel = 10;
    /** order when the supply is estimated to be empty within these days */
    public int orderDays = 0;
}
