/*
 * Checks for, downloads, validates and installs agent updates, and fetches license keys and the
 * license lock state from an update server. The server calls post an UpdateRequest, built by the
 * license handler or passed in, with the configured login over an HTTPS connection. They read a
 * Base64-encoded UpdateRequest back where the server sends one, set a localized resultMessage, and
 * close the connection in a finally block. A downloaded archive, or one found on disk, goes
 * through checkUpdate, which for the "agent" type unpacks and validates it in checkAgentUpdate.
 * The resulting UpdateInfo then drives a backend stop or an update run. Messages returned to the
 * caller use the thread's localizer, while log lines use fixed English text or the English
 * localizer.
 */
package components.pelsavel.update;

import components.base.branding.Branding;
import components.base.error.ErrorHandler;
import components.base.log.LogManager;
import components.base.net.HTTPSConnection;
import components.base.utils.FileUtils;
import components.base.utils.PathUtils;
import components.base.utils.PlatformUtils;
import components.base.utils.RuntimeUtils;
import components.base.utils.StringUtils;
import components.base.utils.ZipUtils;
import components.base.version.UpdateRequest;
import components.core.configuration.UpdateConfig;
import components.core.handler.LogHandler;
import components.core.locale.ThreadLocalizer;
import components.core.update.BaseSystemUpdater;
import components.core.update.UpdateInfo;
import components.core.update.UpdateProductTypes;
import components.pelsavel.backend.AgentBackendService;
import components.pelsavel.interfaces.IAgentHandlers;

import java.io.File;
import java.io.FileInputStream;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

/**
 * Declares no fields, so each method works only from its arguments, the agent handlers and what
 * the base updater provides.
 */
public class SystemUpdater extends BaseSystemUpdater {
	
	public SystemUpdater() {
		super();
	}
	
	@Override
	public UpdateInfo checkUpdate(String tempPath, String archive, Date supportUntil, String updateType) throws Exception {
		// Only the "agent" type is handled here; every other type falls through to the base
		// implementation unchanged.
		switch (updateType) {
			case "agent": return checkAgentUpdate(tempPath, archive, supportUntil);
		}
		return super.checkUpdate(tempPath, archive, supportUntil, updateType);
	}
	
	/**
	 * Gives a pending Java runtime update priority over an agent update. The agent server is asked
	 * only when the runtime check throws, returns null, or reports no update. An exception from
	 * the runtime check is swallowed, while one from the agent check reaches the caller.
	 */
	public UpdateRequest checkForUpdatePackage(IAgentHandlers agentData, boolean auto) throws Exception {
		UpdateRequest uResponse = null;
		try {
			// Check for Java Update
			uResponse = this.checkForJREUpdate(agentData, auto);
		} catch (Exception ex) {
			
		}
		
		// A thrown runtime check and a null answer end up alike here, because the catch leaves
		// uResponse null.
		if (uResponse != null) {
			if (!uResponse.updateAvailable) {
				// No Java Update available - Check for Agent Update
				uResponse = this.checkForAgentUpdate(agentData, auto);
			}
		} else {
			// Java Update check failed - Check for Agent Update
			uResponse = this.checkForAgentUpdate(agentData, auto);				
		}
		return uResponse;
	}
	
	/**
	 * Unpacks the archive into a new temp directory and rejects it unless it has lib/version.nfo,
	 * updater.jar, and a lib/brand.nfo with a non-empty agent name and short name. It must also
	 * name this product and brand, and it may not be older than the running agent. The running
	 * package's release date must not lie after supportUntil. On success the info points at the
	 * unpacked directory.
	 */
	public UpdateInfo checkAgentUpdate(String tempPath, String archive, Date supportUntil) throws Exception {
		UpdateInfo info;
		// Set before each throw and again in the catch, so the finally block deletes the unpacked
		// directory on every failure path, while an accepted package stays on disk for the install
		// step.
		boolean failed = false;
		
		String exportDir = Files.createTempDirectory(Paths.get(tempPath), "agentUpdate").toAbsolutePath().toString();
		ZipUtils.unzipArchive(archive, exportDir, false);
		// The archive is deleted right after unpacking, before any check, so a rejected package is
		// gone as well and must be fetched again.
		PathUtils.delete(archive, false);
		
		try {
			Properties version = null;
			Properties brand = null;
					
			if (FileUtils.exists(exportDir + "/lib/version.nfo")) {
				version = new Properties();
				try (FileInputStream in = new FileInputStream(exportDir + "/lib/version.nfo")) {
					version.load(in);
				}
			} else {
				failed = true;
				throwInvalidUpdatePackage();
			}
			
			if (FileUtils.exists(exportDir + "/lib/brand.nfo")) {
				brand = new Properties();
				try (FileInputStream in = new FileInputStream(exportDir + "/lib/brand.nfo")) {
					brand.load(in);
				}
				if (
					StringUtils.isNullOrEmpty(brand.getProperty("agent.name")) ||
					StringUtils.isNullOrEmpty(brand.getProperty("agent.shortname"))
				) {
					failed = true;
					throwInvalidUpdatePackage();
				}
			} else {
				failed = true;
				throwInvalidUpdatePackage();
			}
			
			if (!FileUtils.exists(exportDir + "/updater.jar")) {
				failed = true;
				throwInvalidUpdatePackage();
			}
			
			if (!version.getProperty("version.product").equalsIgnoreCase("pelsavel")) {
				failed = true;
				throw new Exception(ThreadLocalizer.getRestLocalizer().updateWrongProduct);
			}
			
			// Both comparisons ignore case; the brand must equal the specification title of the
			// running pelsavel.service package.
			if (!brand.getProperty("brand").equalsIgnoreCase(RuntimeUtils.getInstance().getPackage("pelsavel.service").specificationTitle)) {
				failed = true;
				throw new Exception(ThreadLocalizer.getRestLocalizer().updateWrongBrand);
			}

			Date releaseDate = null;			
			
			// A missing or unparsable specification version leaves releaseDate null, which skips
			// the support check below instead of rejecting the update.
			try {
				if (!StringUtils.isNullOrEmpty(RuntimeUtils.getInstance().getPackage("pelsavel.service").specificationVersion))
					releaseDate = new SimpleDateFormat("dd.MM.yyyy").parse(RuntimeUtils.getInstance().getPackage("pelsavel.service").specificationVersion);
			} catch (Exception e) { }
			
			// The date compared is the running package's own release date, read as dd.MM.yyyy, not
			// anything from the update package; a null supportUntil disables the check.
			if (supportUntil != null && releaseDate != null && releaseDate.after(supportUntil)) {
				failed = true;
				throw new Exception(ThreadLocalizer.getRestLocalizer().noUpdateSupport);
			}			
			
			// Compares the dotted versions part by part from the left, over as many parts as the
			// running version has. The first lower part rejects the update as a downgrade, the
			// first higher part accepts it, and equal parts move on. For example, 2.4.0 against a
			// running 2.3.9 breaks at the second part, 2.3.1 against 2.3.2 throws at the third,
			// and an equal version passes the whole loop. A non-numeric part makes parseInt throw,
			// which also ends in the cleanup below.
			String[] uversions = version.getProperty("version.agent").split("\\.");
			String[] aversions = RuntimeUtils.getInstance().getPackage("pelsavel.service").implementationVersion.split("\\.");
			for (int i = 0; i < aversions.length; i++) {
				if (Integer.parseInt(uversions[i]) < Integer.parseInt(aversions[i])) {
					failed = true;
					throw new Exception(ThreadLocalizer.getRestLocalizer().downgradeNotAllowed);
				} else if (Integer.parseInt(uversions[i]) > Integer.parseInt(aversions[i])) {
					break;
				}
			}		
			
			// Version and build come from the update's version.nfo; updatePath is the unpacked
			// directory, which survives because failed is still false.
			info = new UpdateInfo();
			info.updatePath = exportDir;
			info.updateVersion = version.getProperty("version.agent");
			info.updateBuild = version.getProperty("version.agentbuildno");
			info.updateType = "agent";
		} catch (Exception e) {
			failed = true;
			throw e;
		} finally {
			if (failed) PathUtils.delete(exportDir, true);
		}
				
		return info;
	}	
	
	/**
	 * Asks the checkVersion endpoint whether a newer agent exists and returns the decoded answer
	 * with a localized resultMessage. Only a 200 response whose success flag is set is returned. A
	 * 200 without success, a 500 or any other status becomes an exception whose message carries
	 * the server's text or the status code.
	 */
	public UpdateRequest checkForAgentUpdate(IAgentHandlers agentData, boolean auto) throws Exception {
		UpdateConfig uConfig = agentData.getConfigHandler().getUpdateConfig();
		HTTPSConnection http = this.getHTTPSConnection(agentData.getConfigHandler().getNetworkConfig());
		UpdateRequest uRequest = agentData.getLicenseHandler().buildUpdateRequest(UpdateProductTypes.pelsaVelUpdate.getValue());			
		
		// Passes the caller's auto flag to the server inside the request.
		uRequest.autoRequest = auto;			
		
		http.sendUpdateRequest(uConfig.getPelsaVelUpdateUrl() + "/checkVersion", uRequest.productId, uConfig.getUpdateLogin(), uConfig.getUpdatePasswd(), uRequest);	
		
		try {
 			if (http.getResponse() == HttpURLConnection.HTTP_OK) {
				StringWriter base64String = new StringWriter();
				FileUtils.rewrite(http.getResponseStream(), base64String);
				UpdateRequest uResponse = UpdateRequest.fromBase64(base64String.toString());
				if (uResponse.success) {
					
					if (uResponse.updateAvailable) {
						// Both branches return the response and differ only in the message
						// template, agentUpdateAvailable or agentUpdateAvailableNoSupport, each
						// filled with version plus build and the release date.
						if (uResponse.updateUseable) {
							uResponse.resultMessage = String.format(
								ThreadLocalizer.getRestLocalizer().agentUpdateAvailable, 
								uResponse.updateVersion + " Build: " + uResponse.updateBuildno, 
								new SimpleDateFormat("dd.MM.yyyy").format(uResponse.updateReleaseDate)
							);
							LogHandler.getHandler(LogManager.logger).getLog().info(
								String.format("A new Agent Update to Version: %s from %s is available.", 
								uResponse.updateVersion + " Build: " + uResponse.updateBuildno, 
								new SimpleDateFormat("dd.MM.yyyy").format(uResponse.updateReleaseDate)));
						} else {
							uResponse.resultMessage = String.format(
								ThreadLocalizer.getRestLocalizer().agentUpdateAvailableNoSupport, 
								uResponse.updateVersion + " Build: " + uResponse.updateBuildno, 
								new SimpleDateFormat("dd.MM.yyyy").format(uResponse.updateReleaseDate));
							// Logs through the English localizer, so the log text does not follow
							// the caller's locale.
							LogHandler.getHandler(LogManager.logger).getLog().info(
								String.format(ThreadLocalizer.getRestLocalizer("EN").agentUpdateAvailableNoSupport, 
								uResponse.updateVersion + " Build: " + uResponse.updateBuildno, 
								new SimpleDateFormat("dd.MM.yyyy").format(uResponse.updateReleaseDate)));
						}
						
					} else {
						uResponse.resultMessage = String.format(
							ThreadLocalizer.getRestLocalizer().noAgentUpdateAvailable, "");
						LogHandler.getHandler(LogManager.logger).getLog().info(
							String.format(ThreadLocalizer.getRestLocalizer("EN").noAgentUpdateAvailable, ""));
					}
					return uResponse;
				} else {
					throw new Exception(String.format(ThreadLocalizer.getRestLocalizer().updateServerError500, uResponse.resultMessage));
				}			
 			} else if (http.getResponse() == HttpURLConnection.HTTP_INTERNAL_ERROR) {
				StringWriter base64String = new StringWriter();
				FileUtils.rewrite(http.getResponseStream(), base64String);
				UpdateRequest errorResponse = UpdateRequest.fromBase64(base64String.toString());
				throw new Exception(String.format(ThreadLocalizer.getRestLocalizer().updateServerError500, errorResponse.resultMessage));
 			} else {
				// Any other status is reported by its numeric code.
				throw new Exception(String.format(ThreadLocalizer.getRestLocalizer().updateServerError, http.getResponse()));
 			}
		} finally {
			// Close errors are swallowed so they cannot replace the returned value or an exception
			// already on its way out.
			try {
				http.close();
			} catch (Exception e) { }
		}
	}
	
	/**
	 * Asks the key server for new extension and support keys under the agentKeyUpdate product
	 * type. When either list is non-empty, the response is marked available and useable, and its
	 * message names each key and then adds the import hint. Otherwise the message says no keys are
	 * available. Status handling matches checkForAgentUpdate.
	 */
	public UpdateRequest checkForKeyUpdate(IAgentHandlers agentData, boolean auto) throws Exception {
		UpdateConfig uConfig = agentData.getConfigHandler().getUpdateConfig();
		HTTPSConnection http = this.getHTTPSConnection(agentData.getConfigHandler().getNetworkConfig());
		UpdateRequest uRequest = agentData.getLicenseHandler().buildUpdateRequest(UpdateProductTypes.agentKeyUpdate.getValue());
				
		uRequest.autoRequest = auto;
						
		http.sendUpdateRequest(uConfig.getKeyUpdateUrl() + "/getKeyUpdate", uRequest.productId, uConfig.getUpdateLogin(), uConfig.getUpdatePasswd(), uRequest);	
		
		try {
 			if (http.getResponse() == HttpURLConnection.HTTP_OK) {
				StringWriter base64String = new StringWriter();
				FileUtils.rewrite(http.getResponseStream(), base64String);
									
				UpdateRequest uResponse = UpdateRequest.fromBase64(base64String.toString());
				
				if (uResponse.success) {
					// Starts from an empty message so the loops below append to a known value
					// rather than to the text the server sent.
					uResponse.resultMessage = "";
					if ((uResponse.newProductExtKeys.size() > 0) || (uResponse.newSupportKeys.size() > 0)) {
						uResponse.updateUseable = true;
						uResponse.updateAvailable = true;
						for (String key : uResponse.newProductExtKeys) {
							uResponse.resultMessage += String.format(ThreadLocalizer.getRestLocalizer().extensionKeysFound, key);
							LogHandler.getHandler(LogManager.logger).getLog().info(String.format(ThreadLocalizer.getRestLocalizer("EN").extensionKeysFound, key));
						}
						
						for (String key : uResponse.newSupportKeys) {
							uResponse.resultMessage += String.format(ThreadLocalizer.getRestLocalizer().supportKeysFound, key);						
							LogHandler.getHandler(LogManager.logger).getLog().info(String.format(ThreadLocalizer.getRestLocalizer("EN").supportKeysFound, key));						
						}
						uResponse.resultMessage += ThreadLocalizer.getRestLocalizer().importKeys;
					} else {
						uResponse.resultMessage = ThreadLocalizer.getRestLocalizer().noKeysAvailable;
						LogHandler.getHandler(LogManager.logger).getLog().info(ThreadLocalizer.getRestLocalizer("EN").noKeysAvailable);					
					}	
					return uResponse;
				} else {
					throw new Exception(String.format(ThreadLocalizer.getRestLocalizer().updateServerError500, uResponse.resultMessage));
				}			
 			} else if (http.getResponse() == HttpURLConnection.HTTP_INTERNAL_ERROR) {
				StringWriter base64String = new StringWriter();
				FileUtils.rewrite(http.getResponseStream(), base64String);
				UpdateRequest errorResponse = UpdateRequest.fromBase64(base64String.toString());
				throw new Exception(String.format(ThreadLocalizer.getRestLocalizer().updateServerError500, errorResponse.resultMessage));
 			} else {
				throw new Exception(String.format(ThreadLocalizer.getRestLocalizer().updateServerError, http.getResponse()));
 			}
		} finally {
			try {
				http.close();
			} catch (Exception e) { }
		}
	}
	
	/**
	 * Polls the license state and makes the stored locked flag match it: 9000 locks, 200 unlocks,
	 * and any other status throws. The flag is written, saved to the config path and the licenses
	 * reprocessed only when it actually changes, so repeated polls in an unchanged state touch
	 * nothing. No response body is read.
	 */
	public void checkKeyState(IAgentHandlers agentData) throws Exception {
		LogHandler.getHandler(LogManager.logger).getLog().info("Checking License state");
		UpdateConfig uConfig = agentData.getConfigHandler().getUpdateConfig();
		HTTPSConnection http = this.getHTTPSConnection(agentData.getConfigHandler().getNetworkConfig());
		UpdateRequest uRequest = agentData.getLicenseHandler().buildUpdateRequest(UpdateProductTypes.agentKeyUpdate.getValue());
				
		uRequest.autoRequest = true;

		http.sendUpdateRequest(uConfig.getKeyUpdateUrl() + "/getKeyState", uRequest.productId, uConfig.getUpdateLogin(), uConfig.getUpdatePasswd(), uRequest);	
		
		try {
			int response = http.getResponse();
			// 9000 is the server's status code for a locked license
			if (response == 9000) {
				LogHandler.getHandler(LogManager.logger).getLog().warning("License is locked!!!. Disabling all active licenses");
				if (!agentData.getLicenseHandler().getAgentLicenses().isLicenseLocked()) {
					agentData.getLicenseHandler().getAgentLicenses().setLicenseLocked(true);
					agentData.getLicenseHandler().getAgentLicenses().save(agentData.getConfigHandler().getConfigPath(), true, true, false);
					
					//Reload licenses
					agentData.getLicenseHandler().processLicenses();
				}
			} else if (response == HttpURLConnection.HTTP_OK) {
				if (agentData.getLicenseHandler().getAgentLicenses().isLicenseLocked()) {
					LogHandler.getHandler(LogManager.logger).getLog().info("License is unlocked!!!. Enabling all active licenses");					
					agentData.getLicenseHandler().getAgentLicenses().setLicenseLocked(false);
					agentData.getLicenseHandler().getAgentLicenses().save(agentData.getConfigHandler().getConfigPath(), true, true, false);
					
					//Reload licenses
					agentData.getLicenseHandler().processLicenses();					
				}
			} else {
				throw new Exception(String.format(ThreadLocalizer.getRestLocalizer().updateServerError, http.getResponse()));
			}
		} finally {
			try {
				http.close();
			} catch (Exception e) { }
		}
	}
	
	/**
	 * Downloads the package named in an earlier check response, validates it through checkUpdate,
	 * and on success starts a thread that stops the backend server with the unpacked update's
	 * path, version and build. The method returns as soon as that thread is started, and the stop
	 * follows at least one second later.
	 */
	public void getAgentUpdate(IAgentHandlers agentData, UpdateRequest uRequest) throws Exception {
		UpdateConfig uConfig = agentData.getConfigHandler().getUpdateConfig();
		HTTPSConnection http = this.getHTTPSConnection(agentData.getConfigHandler().getNetworkConfig());
		
		LogHandler.getHandler(LogManager.logger).getLog().info(String.format("Downloading Agent Update Version: %s dated %s from %s.", 
			uRequest.updateVersion + " Build: " + uRequest.updateBuildno, 
			new SimpleDateFormat("dd.MM.yyyy").format(uRequest.updateReleaseDate),
			uConfig.getPelsaVelUpdateUrl()
		));
						
		http.sendUpdateRequest(uConfig.getPelsaVelUpdateUrl() + "/getVersion", uRequest.productId, uConfig.getUpdateLogin(), uConfig.getUpdatePasswd(), uRequest);	
		
		try {
 			if (http.getResponse() == HttpURLConnection.HTTP_OK) {
 				// The Success header decides between a package body and a Base64 error body.
 				String success = http.getHeaderField("Success");
				if (success.equals("true")) {
					String temp = agentData.getConfigHandler().getSystemConfig().getTempPath();
					
		 			// Written under the configured temp path with the file name from the request;
		 			// checkAgentUpdate deletes this file after unpacking.
		 			FileUtils.rewrite(http.getResponseStream(), temp + "/" + uRequest.updateFileName);
					
					UpdateInfo update = this.checkUpdate(temp, temp + "/" + uRequest.updateFileName, agentData.getLicenseHandler().getSupportUntil(), "agent");
					// If checkUpdate returns null, the method leaves the try and returns without
					// stopping anything.
					if (update != null) {
						Thread thread = new Thread("Shutdown") {
							@Override
							public void run() {
								try {			
									Thread.sleep(1000);
									AgentBackendService.getInstance().stopServer(update.updatePath, update.updateVersion, update.updateBuild, "agent");
								} catch (Exception e) {
									// Errors are only passed to the shared handler, because
									// nothing waits for this thread.
									ErrorHandler.handleException(e);
								}
							}
						};
						thread.start();
						return;
					}
				} else {
 					StringWriter base64String = new StringWriter();
 					FileUtils.rewrite(http.getResponseStream(), base64String);
					UpdateRequest uResponse = UpdateRequest.fromBase64(base64String.toString());
					throw new Exception(String.format(ThreadLocalizer.getRestLocalizer().updateServerError500, uResponse.resultMessage));
				}
 			} else {
				throw new Exception(String.format(ThreadLocalizer.getRestLocalizer().updateServerError, http.getResponse()));
 			}
		} finally {
			try {
				http.close();
			} catch (Exception e) { }
		}
	}	
	
	/**
	 * Installs an update archive already on disk. The first file in path that matches
	 * updatePattern is validated, passed to runUpdate with the unpacked path, the service is
	 * stopped, and the process exits. With no match nothing happens. Directories and the license
	 * handler are set up first, since checkUpdate is given the temp path and the support date
	 * taken from them.
	 */
	public void runHomeAgentUpdate(IAgentHandlers agentData, String path, String updatePattern) throws Exception {
		// When several files match, only files[0] is used, so the order returned by getFiles
		// decides which one.
		File[] files = FileUtils.getFiles(path, updatePattern);
		if (files.length > 0) {
			LogManager.logger.getLog().info(Branding.agentShortName + " Agent installing found home update");
			agentData.getConfigHandler().getSystemConfig().initDirectories();
			
			String temp = agentData.getConfigHandler().getSystemConfig().getTempPath();
			
			agentData.initLicenseHandler();

			UpdateInfo update = this.checkUpdate(temp, files[0].getAbsolutePath(), agentData.getLicenseHandler().getSupportUntil(), "agent");
			// Exceptions from checkUpdate above reach the caller, while those from runUpdate or
			// the service stop are only handled and logged, and the process keeps running.
			try {
				LogManager.logger.getLog().info(Branding.agentShortName + " Agent update to Version: "
						+ update.updateVersion + " Build: " + update.updateBuild + " requested.");
				// Paths.get("") resolves to the current working directory, which is passed to both
				// runUpdate and stopService.
				this.runUpdate(Paths.get("").toAbsolutePath().toString(), update.updatePath);
				PlatformUtils.stopService(Paths.get("").toAbsolutePath().toString(), Branding.agentNixServiceName);
				System.out.println(Branding.agentShortName + " Agent has finally stopped.");
				// Reached only after runUpdate and stopService both return without error.
				System.exit(0);
			} catch (Exception e) {
				ErrorHandler.handleException(e);
			}
		}
	}
	
	/**
	 * Adds the keys from an earlier key check response to the license handler, extension keys
	 * first, then support keys, and sets a success message. With both lists empty it does nothing
	 * and leaves resultMessage unchanged.
	 */
	public void getKeyUpdate(IAgentHandlers agentData, UpdateRequest uRequest) throws Exception {
		if ((uRequest.newProductExtKeys.size() > 0) || (uRequest.newSupportKeys.size() > 0)) {
			for (String key : uRequest.newProductExtKeys) {
				agentData.getLicenseHandler().addLicenseKey(key);
			}
			for (String key : uRequest.newSupportKeys) {
				agentData.getLicenseHandler().addLicenseKey(key);
			}
			uRequest.resultMessage = ThreadLocalizer.getRestLocalizer().keyUpdateSuccess;						
			LogHandler.getHandler(LogManager.logger).getLog().info(uRequest.resultMessage);					
		}
	}	
}
