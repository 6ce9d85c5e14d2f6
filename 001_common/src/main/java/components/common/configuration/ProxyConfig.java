/*
 * Proxy settings: server, port, user, password and two flags, each marked for change tracking and
 * reached through synchronized accessors. The password goes through the inherited encode and
 * decode helpers, and both skip a null or empty value. proxyServer, proxyUser and proxyPassword
 * start as null.
 */
package components.common.configuration;

import components.base.utils.StringUtils;
import components.common.objectchanges.ObjectPropertyChange;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class ProxyConfig extends ConfigBase {

	private static final long serialVersionUID = 1L;

	/**
	 * Schema version 1, while BackupTargetConfig and DatabaseConfig return 0.
	 */
	@Override
	protected int currentVersion(){
		return 1;
	}

	@ObjectPropertyChange
	protected String proxyServer;
	/**
	 * Port stays 8080 until set.
	 */
	@ObjectPropertyChange
	protected int proxyPort = 8080;
	@ObjectPropertyChange
	protected String proxyUser;
	@ObjectPropertyChange
	protected String proxyPassword;
	@ObjectPropertyChange
	protected boolean proxyUseSSLTunnel = false;
	@ObjectPropertyChange
	protected boolean proxyUseDefault = false;

	public synchronized String getProxyServer() {
		return proxyServer;
	}

	public synchronized void setProxyServer(String proxyServer) {
		this.proxyServer = proxyServer;
	}

	public synchronized int getProxyPort() {
		return proxyPort;
	}

	public synchronized void setProxyPort(int proxyPort) {
		this.proxyPort = proxyPort;
	}

	public synchronized String getProxyUser() {
		return proxyUser;
	}

	public synchronized void setProxyUser(String proxyUser) {
		this.proxyUser = proxyUser;
	}

	public synchronized String getProxyPassword() {
		return proxyPassword;
	}

	public synchronized void setProxyPassword(String proxyPassword) {
		this.proxyPassword = proxyPassword;
	}

	public synchronized boolean isProxyUseSSLTunnel() {
		return proxyUseSSLTunnel;
	}

	public synchronized void setProxyUseSSLTunnel(boolean proxyUseSSLTunnel) {
		this.proxyUseSSLTunnel = proxyUseSSLTunnel;
	}

	public synchronized boolean isProxyUseDefault() {
		return proxyUseDefault;
	}

	public synchronized void setProxyUseDefault(boolean proxyUseDefault) {
		this.proxyUseDefault = proxyUseDefault;
	}

    /**
     * Skips null or empty, so an unset password stays null in memory and in output.
     */
    public void encodePasswords(){
    	if(!StringUtils.isNullOrEmpty(proxyPassword)){
    		proxyPassword = encodePassword(proxyPassword);
    	}
    }

    public void decodePasswords(String certPath){
    	if(!StringUtils.isNullOrEmpty(proxyPassword)){
    		proxyPassword = decodePassword(proxyPassword);
    	}
    }

}
