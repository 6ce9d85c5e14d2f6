package components.core.pelsavel;

import java.util.UUID;

/**
 * A message between agent and master. A package sent with waitForAck stays in the sender's queue (and is resent)
 * until a package of the other side names it in ackPackageId.
 */
public class PelsaVelPackage {

    public String packageId;
    public String ackPackageId;
    public boolean waitForAck = false;

    protected PelsaVelPackage() {
    }

    public PelsaVelPackage(boolean waitForAck) {
        this.packageId = UUID.randomUUID().toString();
        this.waitForAck = waitForAck;
    }

    public PelsaVelPackage(String packageId) {
        this.packageId = packageId;
    }
}
