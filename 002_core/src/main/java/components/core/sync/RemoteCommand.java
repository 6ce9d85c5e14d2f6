/*
 * Plain JAXB data object for one remote command: remoteCmd names the CommandEnum action, the id
 * fields and the long, int and string values carry its data, and recordTimestamp is converted
 * through TimestampAdapter.
 */
package components.core.sync;

import components.base.mapper.TimestampAdapter;
import components.core.interfaces.CommandEnum;

import java.sql.Timestamp;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

@XmlRootElement
public class RemoteCommand {
  public String                   agentId;
  public String                   deviceId;
  public String                   tonerId;
  public long                     longValue;
  public int                      intValue;
  public String                   stringValue;
  public String                   sessionId;
  public CommandEnum              remoteCmd;
  @XmlJavaTypeAdapter(value = TimestampAdapter.class)
  public Timestamp                recordTimestamp;
}
