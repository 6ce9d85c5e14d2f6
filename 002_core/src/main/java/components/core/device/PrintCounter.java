package components.core.device;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import components.base.mapper.TimestampAdapter;
import components.core.device.definition.DeviceDefinition;
import components.core.device.enums.CounterTypes;

import java.io.Serializable;
import java.sql.Timestamp;

import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * One page counter reading of a device; -99999 marks an unknown value.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PrintCounter implements Serializable {
    private static final long serialVersionUID = 1L;

    public int counterId;
    public String deviceId;
    public int counterType = CounterTypes.ReadOut.getValue();
    public long lifeCount = -99999;
    public long printerMono = -99999;
    public long printerColor = -99999;
    public long copierMono = -99999;
    public long copierColor = -99999;
    public long faxMono = -99999;
    public long totalMono = -99999;
    public long totalColor = -99999;
    @XmlJavaTypeAdapter(TimestampAdapter.class)
    public Timestamp counterDate;
    @XmlJavaTypeAdapter(TimestampAdapter.class)
    public Timestamp counterCheckDate;
    @XmlJavaTypeAdapter(TimestampAdapter.class)
    public Timestamp recordTimestamp;

    private static long add(long a, long b) {
        if (a < 0) return b;
        if (b < 0) return a;
        return a + b;
    }

    private static long diff(long start, long end) {
        if (start < 0 || end < 0) return -99999;
        return Math.max(0, end - start);
    }

    /** total mono and color pages from the single counters, or from the life count if the device has none */
    public void calculateTotals(DeviceDefinition deviceDefinition) {
        totalMono = add(add(printerMono, copierMono), faxMono);
        totalColor = add(printerColor, copierColor);
        if (totalMono < 0 && lifeCount >= 0) {
            totalMono = lifeCount - Math.max(0, totalColor);
        }
    }

    /** true if the readings are the same (only the check date differs) */
    public boolean sameValues(PrintCounter c) {
        return c.lifeCount == lifeCount && c.totalMono == totalMono && c.totalColor == totalColor
                && c.printerMono == printerMono && c.printerColor == printerColor && c.copierMono == copierMono
                && c.copierColor == copierColor && c.faxMono == faxMono;
    }

    /** pages printed between two readings, written into sum */
    public static PrintCounter buildCounterSum(PrintCounter start, PrintCounter end, PrintCounter sum) {
        if (sum == null) sum = new PrintCounter();
        if (start == null || end == null) return sum;
        sum.counterType = CounterTypes.Calculated.getValue();
        sum.lifeCount = diff(start.lifeCount, end.lifeCount);
        sum.printerMono = diff(start.printerMono, end.printerMono);
        sum.printerColor = diff(start.printerColor, end.printerColor);
        sum.copierMono = diff(start.copierMono, end.copierMono);
        sum.copierColor = diff(start.copierColor, end.copierColor);
        sum.faxMono = diff(start.faxMono, end.faxMono);
        sum.totalMono = diff(start.totalMono, end.totalMono);
        sum.totalColor = diff(start.totalColor, end.totalColor);
        sum.counterDate = start.counterDate;
        sum.counterCheckDate = end.counterCheckDate;
        sum.recordTimestamp = new Timestamp(System.currentTimeMillis());
        return sum;
    }
}
