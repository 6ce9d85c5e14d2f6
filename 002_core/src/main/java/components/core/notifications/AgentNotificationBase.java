package components.core.notifications;

import components.common.tplRenderer.HTMLDoc;
import components.common.tplRenderer.HTMLTable;
import components.common.tplRenderer.RenderType;
import components.core.contacts.RecipientGroup;
import components.core.device.NetworkDevice;
import components.core.manager.AgentManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.stream.XMLStreamException;

/**
 * A notification mail of an agent: built from the templates (&lt;templatePath&gt;/&lt;name&gt;[_&lt;group&gt;].html,
 * tableLines/, bodyTables/; the subject is the template's title) into a body file and an optional attachment
 */
public abstract class AgentNotificationBase {

    private static final Pattern TITLE = Pattern.compile("(?is)<title>(.*?)</title>");

    protected final String agentId;
    public int notificationType;
    protected String prefix = "";
    protected RenderType renderType = RenderType.csv;
    protected String subjectTpl = "";
    public String subject;
    public String bodyFile;
    public String attachment1;
    public String attachment1Name;
    public String recipientGroupId;
    private final String exportTime = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());

    protected AgentNotificationBase(String agentId) {
        this.agentId = agentId;
    }

    public abstract void build(RecipientGroup group, List<NetworkDevice> groupDevices) throws Exception;

    /**
     * Marks what the sent notification reported, so it is not reported again
     */
    public abstract void setSend(List<NetworkDevice> groupDevices, String id) throws Exception;

    /**
     * The group's own template if there is one, else the default one
     */
    private String templateFile(String folder, String template, String groupName, String extension) {
        String dir = AgentManager.getInstance().getConfigHandler(agentId).getSystemConfig().getTemplatePath() + folder + "/";
        File groupFile = new File(dir + template + "_" + groupName + extension);
        return groupFile.isFile() ? groupFile.getPath() : dir + template + extension;
    }

    protected HTMLDoc loadDocTemplate(String template, String groupName) throws java.io.IOException {
        String text = new String(Files.readAllBytes(Paths.get(templateFile("", template, groupName, ".html"))), StandardCharsets.UTF_8);
        Matcher m = TITLE.matcher(text);
        subjectTpl = m.find() ? m.group(1).trim() : template;
        return new HTMLDoc(text);
    }

    protected HTMLDoc loadTableLineTemplate(String template, String groupName) throws java.io.IOException {
        return HTMLDoc.loadTemplate(templateFile("/tableLines", template, groupName, ".html"));
    }

    protected HTMLTable loadBodyTableTemplate(String template, String groupName) throws XMLStreamException, java.io.IOException {
        return HTMLTable.loadDefinition(templateFile("/bodyTables", template, groupName, ".xml"));
    }

    private static String clean(String s) {
        return s == null ? "" : s.replaceAll("[^a-zA-Z0-9.-]", "_");
    }

    private String extension() {
        return renderType == RenderType.excel ? ".xlsx" : ".csv";
    }

    public String getExportName() {
        return prefix + exportTime;
    }

    public String getExportName(NetworkDevice device, String groupName) {
        return prefix + clean(groupName) + "_" + clean(device.name) + "_" + exportTime;
    }

    public String getExportName(String id, String groupName) {
        return prefix + clean(groupName) + "_" + clean(id) + "_" + exportTime;
    }

    public String getExportFileName() {
        return getExportName() + extension();
    }

    public String getExportFileName(String id, String groupName) {
        return getExportName(id, groupName) + extension();
    }
}
