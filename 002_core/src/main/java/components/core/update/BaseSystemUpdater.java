package components.core.update;

import components.base.branding.Branding;
import components.base.error.ErrorHandler;
import components.base.log.LogManager;
import components.base.net.HTTPSConnection;
import components.base.utils.FileUtils;
import components.base.utils.PathUtils;
import components.base.utils.RuntimeUtils;
import components.base.utils.ZipUtils;
import components.base.version.UpdateRequest;
import components.common.configuration.UpdateTestMode;
import components.core.backend.IBackendService;
import components.core.configuration.NetworkConfig;
import components.core.configuration.UpdateConfig;
import components.core.device.definition.DefinitionCache;
import components.core.interfaces.IAgentHandlers;
import components.core.locale.ThreadLocalizer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Date;
import java.util.Properties;

/**
 * Update checks and downloads against the maker's update server (JRE and device-model packages here, the agent
 * package in the product's subclass) and the start of the external updater once the service has stopped.
 * <p>
 * Requests are POSTs of a Base64 UpdateRequest to &lt;url&gt;/checkVersion and &lt;url&gt;/getVersion; the
 * server answers 200 with a Base64 UpdateRequest (or the file with header Success: true), 500 with an error
 * UpdateRequest. A JRE or model package is a zip with version.nfo (version.product = jre|model,
 * version.number, version.buildno) and jre/ + updater.jar, or deviceDefs/.
 */
public class BaseSystemUpdater {

    /**
     * Set when the UpdateTestMode file is present: the update URLs point to a test server
     */
    public static UpdateTestMode updateTest;

    public BaseSystemUpdater() {
    }

    public HTTPSConnection getHTTPSConnection(NetworkConfig networkConfig) throws Exception {
        HTTPSConnection http = new HTTPSConnection();
        http.setTimeout(30000);
        http.setReadTimeout(300);
        if (updateTest != null)
            http.setTrusted(null);
        return http;
    }

    protected void throwInvalidUpdatePackage() throws Exception {
        throw new Exception("Invalid update package");
    }

    private UpdateRequest readResponse(HTTPSConnection http) throws Exception {
        StringWriter base64String = new StringWriter();
        FileUtils.rewrite(http.getResponseStream(), base64String);
        return UpdateRequest.fromBase64(base64String.toString());
    }

    private UpdateRequest checkVersion(IAgentHandlers agentData, String url, UpdateProductTypes type, boolean auto) throws Exception {
        UpdateConfig uConfig = agentData.getConfigHandler().getUpdateConfig();
        HTTPSConnection http = getHTTPSConnection(agentData.getConfigHandler().getNetworkConfig());
        UpdateRequest uRequest = agentData.getLicenseHandler().buildUpdateRequest(type.getValue());
        uRequest.autoRequest = auto;
        if (type == UpdateProductTypes.jreUpdate)
            uRequest.updateVersion = RuntimeUtils.getInstance().javaVersion;
        http.sendUpdateRequest(url + "/checkVersion", uRequest.productId, uConfig.getUpdateLogin(), uConfig.getUpdatePasswd(), uRequest);
        try {
            if (http.getResponse() == HttpURLConnection.HTTP_OK) {
                UpdateRequest uResponse = readResponse(http);
                if (!uResponse.success)
                    throw new Exception(String.format(ThreadLocalizer.getRestLocalizer().updateServerError500, uResponse.resultMessage));
                LogManager.logger.getLog().info(type + (uResponse.updateAvailable ? " available: " + uResponse.updateVersion + " Build: " + uResponse.updateBuildno : ": no update available"));
                return uResponse;
            } else if (http.getResponse() == HttpURLConnection.HTTP_INTERNAL_ERROR) {
                throw new Exception(String.format(ThreadLocalizer.getRestLocalizer().updateServerError500, readResponse(http).resultMessage));
            }
            throw new Exception(String.format(ThreadLocalizer.getRestLocalizer().updateServerError, http.getResponse()));
        } finally {
            http.close();
        }
    }

    /**
     * Downloads the package of the answer uRequest to tempPath, checks and unpacks it
     */
    private UpdateInfo download(IAgentHandlers agentData, String url, UpdateRequest uRequest, String tempPath, String updateType) throws Exception {
        UpdateConfig uConfig = agentData.getConfigHandler().getUpdateConfig();
        HTTPSConnection http = getHTTPSConnection(agentData.getConfigHandler().getNetworkConfig());
        LogManager.logger.getLog().info("Downloading " + updateType + " update " + uRequest.updateVersion + " from " + url);
        http.sendUpdateRequest(url + "/getVersion", uRequest.productId, uConfig.getUpdateLogin(), uConfig.getUpdatePasswd(), uRequest);
        try {
            if (http.getResponse() != HttpURLConnection.HTTP_OK)
                throw new Exception(String.format(ThreadLocalizer.getRestLocalizer().updateServerError, http.getResponse()));
            if (!"true".equals(http.getHeaderField("Success")))
                throw new Exception(String.format(ThreadLocalizer.getRestLocalizer().updateServerError500, readResponse(http).resultMessage));
            String archive = tempPath + "/" + uRequest.updateFileName;
            FileUtils.rewrite(http.getResponseStream(), archive);
            return checkUpdate(tempPath, archive, agentData.getLicenseHandler().getSupportUntil(), updateType);
        } finally {
            http.close();
        }
    }

    /**
     * Unpacks a JRE or model package into a new folder below tempPath and checks it; the archive is deleted
     */
    public UpdateInfo checkUpdate(String tempPath, String archive, Date supportUntil, String updateType) throws Exception {
        if (!updateType.equals("jre") && !updateType.equals("model"))
            throwInvalidUpdatePackage();
        String exportDir = Files.createTempDirectory(Paths.get(tempPath), updateType + "Update").toAbsolutePath().toString();
        ZipUtils.unzipArchive(archive, exportDir, false);
        PathUtils.delete(archive, false);
        boolean failed = true;
        try {
            Properties version = new Properties();
            if (!FileUtils.exists(exportDir + "/version.nfo"))
                throwInvalidUpdatePackage();
            try (InputStream in = new FileInputStream(exportDir + "/version.nfo")) {
                version.load(in);
            }
            if (!updateType.equalsIgnoreCase(version.getProperty("version.product")))
                throw new Exception(ThreadLocalizer.getRestLocalizer().updateWrongProduct);
            if (updateType.equals("jre") && (!FileUtils.exists(exportDir + "/jre") || !FileUtils.exists(exportDir + "/updater.jar")))
                throwInvalidUpdatePackage();
            if (updateType.equals("model") && !FileUtils.exists(exportDir + "/deviceDefs"))
                throwInvalidUpdatePackage();
            UpdateInfo info = new UpdateInfo();
            info.updatePath = exportDir;
            info.updateVersion = version.getProperty("version.number");
            info.updateBuild = version.getProperty("version.buildno");
            info.updateType = updateType;
            failed = false;
            return info;
        } finally {
            if (failed)
                PathUtils.delete(exportDir, true);
        }
    }

    public UpdateRequest checkForJREUpdate(IAgentHandlers agentData, boolean auto) throws Exception {
        return checkVersion(agentData, agentData.getConfigHandler().getUpdateConfig().getJREUpdateUrl(), UpdateProductTypes.jreUpdate, auto);
    }

    public UpdateRequest checkForModelUpdate(IAgentHandlers agentData, boolean auto) throws Exception {
        return checkVersion(agentData, agentData.getConfigHandler().getUpdateConfig().getModelUpdateUrl(), UpdateProductTypes.modelUpdate, auto);
    }

    /**
     * Downloads the JRE package and stops the service; the JRE is replaced after the stop (runJREUpdate)
     */
    public void getJREUpdate(IAgentHandlers agentData, UpdateRequest uRequest, IBackendService backendService) throws Exception {
        UpdateInfo update = download(agentData, agentData.getConfigHandler().getUpdateConfig().getJREUpdateUrl(), uRequest,
                agentData.getConfigHandler().getSystemConfig().getTempPath(), "jre");
        Thread thread = new Thread("Shutdown") {
            @Override
            public void run() {
                try {
                    Thread.sleep(1000);
                    backendService.stopServer(update.updatePath, update.updateVersion, update.updateBuild, "jre");
                } catch (Exception e) {
                    ErrorHandler.handleException(e);
                }
            }
        };
        thread.start();
    }

    /**
     * Downloads the device-model package and installs its device definitions
     */
    public void getModelUpdate(IAgentHandlers agentData, UpdateRequest uRequest, String tempPath) throws Exception {
        UpdateInfo update = download(agentData, agentData.getConfigHandler().getUpdateConfig().getModelUpdateUrl(), uRequest, tempPath, "model");
        try {
            String target = agentData.getConfigHandler().getSystemConfig().getDeviceDefinitionPath();
            PathUtils.createDirectory(target);
            File[] files = new File(update.updatePath + "/deviceDefs").listFiles(File::isFile);
            if (files != null)
                for (File f : files)
                    FileUtils.copy(f.getAbsolutePath(), target + "/" + f.getName(), true);
            DefinitionCache.getInstance(agentData.getAgentId()).clearUpdateCache();
            LogManager.logger.getLog().info("Device model update " + update.updateVersion + " Build: " + update.updateBuild + " installed");
        } finally {
            PathUtils.delete(update.updatePath, true);
        }
    }

    private void launchUpdater(String installDir, String updatePath, String updateType) throws Exception {
        String java = RuntimeUtils.getInstance().javaHome + "/bin/java";
        new ProcessBuilder(java, "-jar", updatePath + "/updater.jar", updateType, updatePath, installDir)
                .directory(new File(installDir))
                .redirectErrorStream(true)
                .redirectOutput(new File(updatePath + "/updater.log"))
                .start();
        LogManager.logger.getLog().info(updateType + " updater started from " + updatePath);
    }

    /**
     * Starts the updater of an agent package; it replaces the installation after this process has ended
     */
    public void runUpdate(String installDir, String updatePath) throws Exception {
        launchUpdater(installDir, updatePath, "agent");
    }

    public void runJREUpdate(String installDir, String updatePath) throws Exception {
        launchUpdater(installDir, updatePath, "jre");
    }

    /**
     * Has the operating system restart the service once this process has ended
     */
    public void runRestart(String installDir, String reason) throws Exception {
        ProcessBuilder pb = RuntimeUtils.getInstance().isWindows()
                ? new ProcessBuilder("cmd", "/c", "sc stop " + Branding.agentNixServiceName + " && sc start " + Branding.agentNixServiceName)
                : new ProcessBuilder("systemctl", "restart", "--no-block", Branding.agentNixServiceName);
        pb.directory(new File(installDir)).redirectErrorStream(true).start();
        LogManager.logger.getLog().info("Service restart (" + reason + ") requested");
    }
}
