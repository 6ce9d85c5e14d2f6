package components.core.update;

/**
 * Product types of update requests and answers of the update server
 */
public enum UpdateProductTypes {
    agentKeyUpdate(2),
    modelUpdate(3),
    pelsaVelUpdate(7),
    jreUpdate(98);

    private final int value;

    UpdateProductTypes(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
