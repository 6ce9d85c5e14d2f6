package components.core.interfaces;

import components.common.templates.FieldRenderer;
import components.common.tplRenderer.RenderType;
import components.core.device.tickets.ManualTicket;

/**
 * Notification mails of one agent: tickets, tray levels, supply orders
 */
public interface INotificationHandler {

    public abstract void sendManualTicket(ManualTicket ticket) throws Exception;

    public abstract void buildTrayLevelNotifications(boolean send) throws Exception;

    public abstract void runTonerOrderRun(boolean manual) throws Exception;

    public abstract void checkGlobalContingents() throws Exception;

    public abstract FieldRenderer loadRendererTemplate(String template, String groupName, RenderType renderType) throws Exception;
}
