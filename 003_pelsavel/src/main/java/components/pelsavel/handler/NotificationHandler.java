package components.pelsavel.handler;

import components.base.log.LogManager;
import components.base.utils.PathUtils;
import components.common.contacts.Contact;
import components.common.notifications.MailSender;
import components.common.templates.FieldRenderer;
import components.common.tplRenderer.RenderType;
import components.core.configuration.SmtpConfig;
import components.core.contacts.RecipientGroup;
import components.core.device.InputTray;
import components.core.device.NetworkDevice;
import components.core.device.tickets.ManualTicket;
import components.core.interfaces.INotificationHandler;
import components.core.notifications.AgentNotificationBase;
import components.pelsavel.interfaces.IConfigHandler;
import components.pelsavel.interfaces.IDeviceHandler;
import components.pelsavel.manager.AgentManager;
import components.pelsavel.manager.TemplateManager;
import components.pelsavel.notifications.Ticket;
import components.pelsavel.notifications.TrayLevelNotification;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Notification mails of the agent: manual tickets and tray level notifications to the recipient groups,
 * supply order runs and the license contingent check
 */
public class NotificationHandler implements INotificationHandler {

    private final String agentId;

    private NotificationHandler(String agentId) {
        this.agentId = agentId;
    }

    public static INotificationHandler getNewInstance(String agentId) throws Exception {
        return new NotificationHandler(agentId);
    }

    private IConfigHandler config() {
        return AgentManager.getInstance().getConfigHandler(agentId);
    }

    /** the thin agent's SystemConfig.initDirectories leaves the notification folders out */
    private void createFolders() {
        PathUtils.createDirectory(config().getSystemConfig().getTicketPath());
        PathUtils.createDirectory(config().getSystemConfig().getAttachmentPath());
    }

    @Override
    public FieldRenderer loadRendererTemplate(String template, String groupName, RenderType renderType) throws Exception {
        return TemplateManager.loadRendererTemplate(config().getSystemConfig().getTemplatePath(), template, groupName, renderType);
    }

    /** mails the built notification to the ticket recipients of the group */
    private void send(AgentNotificationBase notification, RecipientGroup group) throws Exception {
        SmtpConfig smtp = config().getSmtpConfig();
        if (smtp == null) {
            throw new Exception("No SMTP configuration for Agent: " + agentId);
        }
        List<String> recipients = new ArrayList<>();
        for (Contact c : group.getRecipientsTicket()) {
            recipients.add(c.mail);
        }
        if (recipients.isEmpty()) {
            return;
        }
        new MailSender(smtp.getSmtpHost(), smtp.getSmtpPort(), smtp.getSmtpUser(), smtp.getSmtpPassword(),
                smtp.isUseSSL() ? 1 : 0, smtp.getSenderAddress())
                .send(String.join(",", recipients), notification.subject, notification.bodyFile,
                        notification.attachment1, notification.attachment1Name);
        LogManager.logger.getLog().info("Notification \"" + notification.subject + "\" sent to group " + group.groupName);
    }

    @Override
    public void sendManualTicket(ManualTicket ticket) throws Exception {
        NetworkDevice device = AgentManager.getInstance().getDeviceHandler(agentId).getDeviceById(ticket.deviceId);
        if (device == null) {
            throw new Exception("Unknown device: " + ticket.deviceId);
        }
        createFolders();
        for (RecipientGroup group : device.getManagerGroups()) {
            Ticket mail = new Ticket(agentId);
            mail.buildManualTicket(group, ticket);
            send(mail, group);
        }
    }

    /** one notification per recipient group and device with a low or empty input tray */
    @Override
    public void buildTrayLevelNotifications(boolean send) throws Exception {
        if (!config().getNotificationConfig().isDoTrayLevelNotification()) {
            return;
        }
        createFolders();
        for (NetworkDevice device : AgentManager.getInstance().getDeviceHandler(agentId).getManagedDevices()) {
            if (device.printDevice == null || !needsTrayNotification(device)) {
                continue;
            }
            List<NetworkDevice> devices = Collections.singletonList(device);
            for (RecipientGroup group : device.getManagerGroups()) {
                TrayLevelNotification notification = new TrayLevelNotification(agentId);
                notification.build(group, devices);
                if (send) {
                    send(notification, group);
                    notification.setSend(devices, group.groupId);
                }
            }
        }
    }

    private static boolean needsTrayNotification(NetworkDevice device) {
        for (InputTray t : device.printDevice.inputTrays) {
            if (t.needsLowLevelNotify() || t.needsEmptyLevelNotify()) {
                return true;
            }
        }
        return false;
    }

    /** checks all managed devices for supplies to order */
    @Override
    public void runTonerOrderRun(boolean manual) throws Exception {
        IDeviceHandler devices = AgentManager.getInstance().getDeviceHandler(agentId);
        for (NetworkDevice device : devices.getManagedDevices()) {
            if (device.printDevice != null && device.hasLicense) {
                devices.checkForTonerOrder(device, null);
            }
        }
        LogManager.logger.getLog().info((manual ? "Manual" : "Scheduled") + " supply order run finished for Agent: " + agentId);
    }

    /** warns about the managed devices that are left without a license because the contingent is used up */
    @Override
    public void checkGlobalContingents() throws Exception {
        int unlicensed = 0;
        for (NetworkDevice device : AgentManager.getInstance().getDeviceHandler(agentId).getManagedDevices()) {
            if (device.useLicense && !device.hasLicense && (device.isPrinter() || device.isScanner())) {
                unlicensed++;
            }
        }
        if (unlicensed > 0) {
            LogManager.logger.getLog().warning("License contingent exhausted: " + unlicensed + " managed devices without license");
        }
    }
}
