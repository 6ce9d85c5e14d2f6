package components.core.interfaces;

public enum CommandEnum {

    UpdateDevice(10),
    UpdateDeviceFull(10),
    AcceptIncLevels(10),
    ChangeSupply(10),
    ResetSupplyOrder(10),
    OrderSupply(10),
    ModelUpdate(9),
    KeyUpdate(8),
    AgentUpdate(99),
    ResetSupplyChange(10),
    DoDeviceWalk(10),
    SendLogFiles(10),
    ReasignParts(9),
    SyncNow(2),
    Syncfull(2),
    RestartService(1),
    CancelSupplyOrder(10),
    RunNetworkSearch(10);

    public int prio;

    CommandEnum(int prio) {
        this.prio = prio;
    }
}
