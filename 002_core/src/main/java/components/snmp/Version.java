package components.snmp;

public class Version {

}
