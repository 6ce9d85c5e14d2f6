package components.core.pelsavel;

import components.base.mapper.TimestampAdapter;
import components.core.device.Toner;

import java.sql.Timestamp;
import java.util.ArrayList;

import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * Order and change state of the toners of a synced device, which the device data itself does not carry
 */
public class PelsaVelTonerList extends ArrayList<PelsaVelTonerList.TonerExtraData> {
    private static final long serialVersionUID = 1L;

    public static class TonerExtraData {
        public String tonerId;
        public String deviceId;
        public String partId;
        public boolean isTonerOrdered;
        public boolean isOrderCanceled;
        @XmlJavaTypeAdapter(TimestampAdapter.class)
        public Timestamp lastOrderDate;
        @XmlJavaTypeAdapter(TimestampAdapter.class)
        public Timestamp lastChangeDate;
        public long possibleChangeLifecount;
        public int inconsistentCount;
    }

    public TonerExtraData createTonerExtraData(Toner toner) {
        TonerExtraData data = new TonerExtraData();
        data.tonerId = toner.tonerId;
        data.deviceId = toner.deviceId;
        data.partId = toner.partId;
        data.isTonerOrdered = toner.isTonerOrdered;
        data.isOrderCanceled = toner.isOrderCanceled;
        data.lastOrderDate = toner.lastOrderDate;
        data.lastChangeDate = toner.lastChangeDate;
        data.possibleChangeLifecount = toner.possibleChangeLifecount;
        data.inconsistentCount = toner.inconsistentCount;
        return data;
    }
}
