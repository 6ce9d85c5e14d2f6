/*
 * Builds a tray-level notification for a recipient group and records afterwards which trays were
 * reported. build uses only the first device in the list. It renders that device's input trays
 * into an in-memory table and embeds the table in an HTML body under the notification path. The
 * body's trayState reads "empty" if any tray is empty and "low" otherwise. setSend walks every
 * given device and flags each tray that needed a notice with a timestamp, then persists the trays.
 * Both methods hold the device write lock while reading or changing trays.
 */
package components.pelsavel.notifications;

import components.common.notifications.NotificationTypes;
import components.common.tplRenderer.HTMLDoc;
import components.common.tplRenderer.HTMLTable;
import components.core.contacts.RecipientGroup;
import components.core.device.InputTray;
import components.core.device.NetworkDevice;
import components.core.locale.ThreadLocalizer;
import components.core.notifications.AgentNotificationBase;
import components.pelsavel.manager.AgentManager;

import java.io.IOException;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;
import java.util.List;

public class TrayLevelNotification extends AgentNotificationBase {

	private final String tableTemplate = "TrayLevel";
	private final String bodyTemplate = "TrayLevel";
	
	public TrayLevelNotification(String agentId) {
		super(agentId);
		notificationType = NotificationTypes.trayLevelNotification.getValue();
		prefix = "TrayLevel_";
	}

	@Override
	public void build(RecipientGroup group, List<NetworkDevice> groupDevices) throws SQLException, IOException, Exception {
		// Unlike Ticket, group must be non-null here.
		String groupName = group.groupName.replaceAll("[^a-zA-Z0-9.-]", "_");
		HTMLDoc bodyFile = loadDocTemplate(bodyTemplate, groupName);
		HTMLTable tableFile = loadBodyTableTemplate(tableTemplate, groupName);
		// An empty device list makes get(0) throw.
		NetworkDevice d = groupDevices.get(0);
		String bodyName = AgentManager.getInstance().getConfigHandler(agentId).getSystemConfig().getNotificationPath() + "/" + getExportName(d, groupName) + ".html";
		// The table is written to memory; its text is read back with getString for the
		// trayLevelTable field.
		tableFile.setStringWriter(true);
		tableFile.open("");
		tableFile.renderTableStart("");
		tableFile.renderTableHeader();
		d.getWriteLock();
		try {
			bodyFile.fillFieldValues(d, null);
			bodyFile.fillFieldValues(d.printDevice, null);
			tableFile.fillFieldValues(d, null);
			tableFile.fillFieldValues(d.printDevice, null);
			for (InputTray t:d.printDevice.inputTrays) {
				// Fields sourced as InputTray are reset before each tray is filled, one row per
				// tray.
				tableFile.clearFieldValues("InputTray");
				tableFile.fillFieldValues(t, null);
				tableFile.renderTableLine();
			}
		} finally {
			// Everything after the loop sits in finally, so the lock is released and the body is
			// still written if a row fails; the exception then propagates.
			d.releaseWriteLock();
			tableFile.renderTableEnd();
			tableFile.close();
			bodyFile.open(bodyName);
			bodyFile.fillFieldValues(AgentManager.getInstance().getContactHandler(agentId).getCustomer(), "");
			bodyFile.fillFieldValues(group, null);
			if (d.printDevice.inputTrays.hasEmptyTray()) {
				bodyFile.setFieldValueBySourceName("trayState", ThreadLocalizer.getRestLocalizer().empty);
			} else {
				bodyFile.setFieldValueBySourceName("trayState", ThreadLocalizer.getRestLocalizer().low);
			}
			bodyFile.setFieldValueBySourceName("trayLevelTable", tableFile.getString());
			subject = bodyFile.parseTemplate(subjectTpl);
			bodyFile.setHtmlLinefeedsTpl();
			bodyFile.render();
			bodyFile.close();
		}
		recipientGroupId = group.groupId;
		this.bodyFile = bodyName;
	}

	@Override
	public void setSend(List<NetworkDevice> groupDevices, String id) throws SQLException, IOException, Exception {
		for (NetworkDevice d:groupDevices) {
			d.getWriteLock();
			try {
				for (InputTray t:d.printDevice.inputTrays) {
					// Low is tested first, so a tray needing both notices gets only the low flag
					// on this pass.
					if (t.needsLowLevelNotify()) {
						t.trayLowReported = true;
						t.trayLowReportedTime = new Timestamp(new Date().getTime());
					} else if (t.needsEmptyLevelNotify()) {
						t.trayEmptyReported = true;
						t.trayEmptyReportedTime = new Timestamp(new Date().getTime());
					}
				}
				// The flags are persisted while the write lock is still held.
				AgentManager.getInstance().getStoreHandler(agentId).persistInputTrays(d);
			} finally {
				d.releaseWriteLock();
			}
		}
	}
}
