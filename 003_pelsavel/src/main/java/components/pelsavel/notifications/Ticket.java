/*
 * Renders a manual ticket for one device into an HTML body file and a separate attachment file,
 * then stores their paths, the subject and the recipient group in fields inherited from the base
 * notification. buildManualTicket looks up the device by the ticket's deviceId and loads every
 * template under the sanitized group name. It parses a display, toner, manager and alert line
 * template once per row, and writes one attachment line per alert. The attachment is closed before
 * the ticket document is opened. The document then embeds each line template's parsed output, so
 * the row loops must run first.
 */
package components.pelsavel.notifications;

import components.base.utils.StringUtils;
import components.common.contacts.Contact;
import components.common.notifications.NotificationTypes;
import components.common.templates.FieldRenderer;
import components.common.tplRenderer.HTMLDoc;
import components.common.tplRenderer.IORenderer;
import components.common.tplRenderer.RenderType;
import components.core.contacts.RecipientGroup;
import components.core.device.DeviceAlert;
import components.core.device.NetworkDevice;
import components.core.device.PrintCounter;
import components.core.device.Toner;
import components.core.device.enums.CounterTypes;
import components.core.device.enums.DeviceContractTypes;
import components.core.device.tickets.ManualTicket;
import components.core.notifications.AgentNotificationBase;
import components.pelsavel.manager.AgentManager;

import java.io.IOException;
import java.sql.SQLException;
import java.util.List;

public class Ticket extends AgentNotificationBase {
	
	private final String csvTemplate = "Alert";
	
	public Ticket(String agentId) {
		super(agentId);
		prefix = "Alert_";
		notificationType = NotificationTypes.ticket.getValue();
		// The attachment format comes from the agent's alerts renderer setting and is passed to
		// loadRendererTemplate below.
		renderType = RenderType.get(AgentManager.getInstance().getConfigHandler(agentId).getNotificationConfig().getAlertsRenderer());
	}

	@Override
	public void build(RecipientGroup group, List<NetworkDevice> groupDevices)
			throws SQLException, IOException, Exception {
	}
	
	public void buildManualTicket(RecipientGroup group, ManualTicket manualTicket) throws SQLException, IOException, Exception {
		NetworkDevice device = AgentManager.getInstance().getDeviceHandler(agentId).getDeviceById(manualTicket.deviceId);
		// Only the device's first manager group supplies the manager rows; an empty manager-group
		// list makes get(0) throw IndexOutOfBoundsException.
		RecipientGroup managerGroup = device.getManagerGroups().get(0);
		String groupName = "";
		// A null group leaves groupName empty and, at the end, leaves recipientGroupId unset.
		if (group != null) {
			// Every character other than letters, digits, dot and hyphen becomes an underscore,
			// e.g. "Sales Team #2" becomes "Sales_Team__2".
			groupName = group.groupName.replaceAll("[^a-zA-Z0-9.-]", "_");
		}
		HTMLDoc ticketDoc = loadDocTemplate("Ticket", groupName);
		HTMLDoc managerLine = loadTableLineTemplate("ManagerLine", groupName);
		HTMLDoc tonerLine = loadTableLineTemplate("TonerLine", groupName);
		HTMLDoc displayLine = loadTableLineTemplate("DisplayLine", groupName);
		HTMLDoc alertLine = loadTableLineTemplate("AlertLine", groupName);
		FieldRenderer attachmentFile = AgentManager.getInstance().getNotificationHandler(agentId).loadRendererTemplate("Alert", groupName, renderType);
		attachmentFile.setReportName(getExportName());
		String attachmentName = "";
		// Both output paths join a configured directory with a name built from the ticket id and
		// group name; the body goes under the ticket path with an .html suffix.
		attachmentName = AgentManager.getInstance().getConfigHandler(agentId).getSystemConfig().getAttachmentPath() + "/" + getExportFileName(manualTicket.ticketId, groupName);
		String docName = "";
		docName = AgentManager.getInstance().getConfigHandler(agentId).getSystemConfig().getTicketPath() + "/" + getExportName(manualTicket.ticketId, groupName) + ".html";
		((IORenderer)attachmentFile).openOut(attachmentName);
		// The finally block closes the attachment output even when a row fails, and the exception
		// still propagates.
		try {
			int i = 1;
			// Rows are numbered from 1 through the "id" field, and the counter is reset before
			// each section.
			for (String d:device.printDevice.console.displayLines) {
				displayLine.clearFieldValues();
				displayLine.setFieldValueBySourceName("id", i);
				displayLine.setFieldValueBySourceName("displayLine", d);
				displayLine.parseTemplate();
				i++;
			}
			i = 1;
			for (Toner t:device.printDevice.toners) {
				tonerLine.clearFieldValues();
				tonerLine.fillFieldValues(t, null);
				tonerLine.setFieldValueBySourceName("id", i);
				tonerLine.fillFieldValues(t.tonerLevels.getMaxLevel(), null);
				// Fields sourced as SupplyPart are reset before being filled from this toner's
				// part.
				tonerLine.clearFieldValues("SupplyPart");
				tonerLine.fillFieldValues(t.getPart(), null);
				tonerLine.setFieldValueBySourceName("tonerColorDesc", t.tonerColorDesc());
				tonerLine.setFieldValueBySourceName("tonerColorName", t.tonerColorName());
				tonerLine.parseTemplate();			
				i++;
			}
			i = 1;
			for (Contact c:managerGroup.getRecipientsTicket()) {
				managerLine.clearFieldValues();
				managerLine.fillFieldValues(c, null);
				managerLine.setFieldValueBySourceName("id", i);
				managerLine.setFieldValueBySourceName("fqName", c.fqName());
				managerLine.setFieldValueBySourceName("fqName2", c.fqName2());
				managerLine.setFieldValueBySourceName("fqName3", c.fqName3());
				managerLine.parseTemplate();
				i++;
			}
			i = 1;
			// Each alert yields both an HTML row and one attachment line, and the attachment
			// fields are cleared and refilled with device, print device, alert, group, customer,
			// location contact and manager data.
			for (DeviceAlert a:device.printDevice.alerts) {
				alertLine.clearFieldValues();
				alertLine.setFieldValueBySourceName("id", i);
				alertLine.setFieldValueBySourceName("alertCode", a.alertCode);
				alertLine.setFieldValueBySourceName("alertCodeDesc", a.alertCodeDesc());
				alertLine.setFieldValueBySourceName("alertsubUnitDesc", a.getSubUnitDesc());
				alertLine.setFieldValueBySourceName("alertLevelDesc", a.alertLevelDesc());
				alertLine.setFieldValueBySourceName("alertDescription", a.alertDescription);
				alertLine.parseTemplate();
				attachmentFile.clearFieldValues();
				Contact contact = device.getContact();
				Contact manager = device.getManager();
				attachmentFile.fillFieldValues(device, null);
				attachmentFile.fillFieldValues(device.printDevice, null);
				attachmentFile.fillFieldValues(a, null);
				attachmentFile.fillFieldValues(device.getGroup(), null);
				attachmentFile.fillFieldValues(AgentManager.getInstance().getContactHandler(agentId).getCustomer(), "customer");
				attachmentFile.fillFieldValues(contact, "location");
				attachmentFile.fillFieldValues(manager, "manager");
				attachmentFile.setFieldValueBySourceName("manager", "fqName", manager.fqName());
				attachmentFile.setFieldValueBySourceName("manager", "fqName2", manager.fqName2());
				attachmentFile.setFieldValueBySourceName("manager", "fqName3", manager.fqName3());
				attachmentFile.setFieldValueBySourceName("", "contractTypeName", DeviceContractTypes.get(device.contractType).getDisplayValue());
				((IORenderer)attachmentFile).renderLine();
				i++;
			}
		} finally {
			((IORenderer)attachmentFile).closeOut();
		}
		ticketDoc.open(docName);
		try {
			ticketDoc.fillFieldValues(device, null);
			ticketDoc.fillFieldValues(device.printDevice, null);
			// The document's "counter" fields come from the ReadOut counter that getMaxCounter
			// returns.
			PrintCounter counter = device.printDevice.counters.getMaxCounter(CounterTypes.ReadOut);
			ticketDoc.fillFieldValues(counter, "counter");
			ticketDoc.fillFieldValues(manualTicket, "ticket");
			ticketDoc.fillFieldValues(AgentManager.getInstance().getContactHandler(agentId).getCustomer(), "");
			Contact contact = device.getContact();
			String phone = "";
			// A non-empty phone is appended in parentheses, e.g. address "Main St 1" with phone
			// "123" gives "Main St 1 (123)".
			if (!StringUtils.isNullOrEmpty(contact.phone)) {
				phone = " (" + contact.phone + ")";
			}
			ticketDoc.setFieldValueBySourceName("addressPart1", contact.getAddressPart1() + phone);
			ticketDoc.setFieldValueBySourceName("addressPart2", contact.getAddressPart2());
			ticketDoc.setFieldValueBySourceName("display", displayLine.getParsed());
			ticketDoc.setFieldValueBySourceName("toners", tonerLine.getParsed());
			ticketDoc.setFieldValueBySourceName("managers", managerLine.getParsed());
			ticketDoc.setFieldValueBySourceName("alerts", alertLine.getParsed());
			ticketDoc.setFieldValueBySourceName("", "contractTypeName", DeviceContractTypes.get(device.contractType).getDisplayValue());
			// The subject is parsed from subjectTpl with the same field values, so it must follow
			// every field assignment above.
			subject = ticketDoc.parseTemplate(subjectTpl);
			ticketDoc.parseTemplate();
			// Line feeds are converted for HTML before the parsed text is written to docName.
			ticketDoc.setHtmlLinefeeds();
			ticketDoc.renderParsed();
		} finally {
			ticketDoc.close();
		}
		if (group != null) {
			recipientGroupId = group.groupId;
		}
		// bodyFile, attachment1 and attachment1Name hand the generated files over to the base
		// class.
		bodyFile = docName;
		attachment1 = attachmentName;
		attachment1Name = getExportFileName();
	}

	@Override
	public void setSend(List<NetworkDevice> groupDevices, String id) throws SQLException, IOException, Exception {
	}

}
