package components.core.device.enums;

/**
 * Printer-MIB prtMarkerSuppliesType
 */
public enum SupplyTypes {

    other(1), unknown(2), toner(3), wasteToner(4), ink(5), inkCartridge(6), inkRibbon(7), wasteInk(8), opc(9), developer(10),
    fuserOil(11), solidWax(12), ribbonWax(13), wasteWax(14), fuser(15), coronaWire(16), fuserOilWick(17), cleanerUnit(18),
    fuserCleaningPad(19), transferUnit(20), tonerCartridge(21), fuserOiler(22), water(23), wasteWater(24), glueWaterAdditive(25),
    wastePaper(26), bindingSupply(27), bandingSupply(28), stitchingWire(29), shrinkWrap(30), paperWrap(31), staples(32),
    inserts(33), covers(34);

    private final int value;

    SupplyTypes(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
