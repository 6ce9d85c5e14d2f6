/*
 * Holds the settings for fetching updates: one URL per update channel, a login, a password and an
 * interval. The values start at built-in defaults and can be replaced through setters or by
 * deserialization. Every getter and setter is synchronized on the instance, so threads reading and
 * changing the settings use the same monitor and see each other's writes. The class extends
 * ConfigBase and can be bound as an XML root element or read from JSON.
 */
package components.common.configuration;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * JAXB can marshal this class as a document root, and Jackson ignores unknown JSON keys instead of
 * failing on them, so input with extra fields still loads.
 */
@XmlRootElement
@JsonIgnoreProperties(ignoreUnknown=true)
public class UpdateTestMode extends ConfigBase
{

  private static final long serialVersionUID = 1L;

  /**
   * Reports a fixed configuration version of 0.
   */
  protected int currentVersion()
  {
    return 0;
  }

  /**
   * Each URL field starts with a default that stays in effect until a setter or deserialization
   * replaces it; the setters accept null without checking.
   */
  private String agentUpdateUrl = "https://update.vendor.example/update/agent";
  private String pelsaVelUpdateUrl = "https://update.vendor.example/update/pelsavel";
  private String serverUpdateUrl = "https://update.vendor.example/update/server";
  private String modelUpdateUrl = "https://update.vendor.example/update/model";
  private String keyUpdateUrl = "https://update.vendor.example/update/key";
  private String jreUpdateUrl = "https://update.vendor.example/update/jre";
  private String updateLogin = "update";
  private String updatePasswd = "UPDATE_PASSWORD";
  /**
   * The interval starts at 500, and its setter takes any int, zero or negative included, without
   * checking.
   */
  private int updateIntervall = 500;

  /**
   * Locking every accessor on the same monitor as the setters means a value written on one thread
   * is visible to a later getter call on another.
   */
  public synchronized String getAgentUpdateUrl()
  {
    return agentUpdateUrl;
  }

  public synchronized String getPelsaVelUpdateUrl()
  {
    return pelsaVelUpdateUrl;
  }

  public synchronized String getServerUpdateUrl()
  {
    return serverUpdateUrl;
  }

  public synchronized String getModelUpdateUrl()
  {
    return modelUpdateUrl;
  }

  public synchronized String getKeyUpdateUrl()
  {
    return keyUpdateUrl;
  }

  public synchronized String getJREUpdateUrl()
  {
    return jreUpdateUrl;
  }

  public synchronized String getUpdateLogin()
  {
    return updateLogin;
  }

  public synchronized String getUpdatePasswd()
  {
    return updatePasswd;
  }

  public synchronized void setAgentUpdateUrl(String agentUpdateUrl)
  {
    this.agentUpdateUrl = agentUpdateUrl;
  }

  public synchronized void setPelsaVelUpdateUrl(String pelsaVelUpdateUrl)
  {
    this.pelsaVelUpdateUrl = pelsaVelUpdateUrl;
  }

  public synchronized void setServerUpdateUrl(String serverUpdateUrl)
  {
    this.serverUpdateUrl = serverUpdateUrl;
  }

  public synchronized void setModelUpdateUrl(String modelUpdateUrl)
  {
    this.modelUpdateUrl = modelUpdateUrl;
  }

  public synchronized void setKeyUpdateUrl(String keyUpdateUrl)
  {
    this.keyUpdateUrl = keyUpdateUrl;
  }

  public synchronized void setJREUpdateUrl(String jreUpdateUrl)
  {
    this.jreUpdateUrl = jreUpdateUrl;
  }
  
  public synchronized int getUpdateIntervall()
  {
    return updateIntervall;
  }
  
  public synchronized void setUpdateIntervall(int updateIntervall)
  {
    this.updateIntervall = updateIntervall;
  }  

  public synchronized void setUpdateLogin(String updateLogin)
  {
    this.updateLogin = updateLogin;
  }

  public synchronized void setUpdatePasswd(String updatePasswd)
  {
    this.updatePasswd = updatePasswd;
  }

  @Override
  public String toString()
  {
    // Prints each URL on its own line and puts the login on the closing line; the interval is not
    // included in the output.
    return "UpdateTestMode [\n" +
        "agentUpdateUrl=" + agentUpdateUrl + ", \n" +
        "pelsaVelUpdateUrl=" + pelsaVelUpdateUrl + ", \n" +
        "serverUpdateUrl=" + serverUpdateUrl + ", \n" +
        "modelUpdateUrl=" + modelUpdateUrl + ", \n" +
        "keyUpdateUrl=" + keyUpdateUrl + ", \n" +
        "jreUpdateUrl=" + jreUpdateUrl + ", \n" +
        "updateLogin=" + updateLogin + ", " +
        "updatePasswd=" + updatePasswd + "\n]";
  }

  public void encodePasswords()
  {
  }

  public void decodePasswords(String path)
  {
  }

}
