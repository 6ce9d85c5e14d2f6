package components.common.notifications;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Date;
import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

/**
 * Sends notification and ticket mails (HTML body file plus optional attachment) over SMTP
 */
public class MailSender {
	private final Session session;
	private final String sender;

	/**
	 * @param security 0 = none, 1 = SSL/TLS, 2 = STARTTLS
	 */
	public MailSender(String host, int port, String user, String password, int security, String sender) {
		Properties props = new Properties();
		props.put("mail.smtp.host", host);
		props.put("mail.smtp.port", String.valueOf(port));
		props.put("mail.smtp.connectiontimeout", "30000");
		props.put("mail.smtp.timeout", "60000");
		if (security == 1) props.put("mail.smtp.ssl.enable", "true");
		if (security == 2) props.put("mail.smtp.starttls.enable", "true");
		Authenticator auth = null;
		if (user != null && !user.isEmpty()) {
			props.put("mail.smtp.auth", "true");
			auth = new Authenticator() {
				@Override
				protected PasswordAuthentication getPasswordAuthentication() {
					return new PasswordAuthentication(user, password);
				}
			};
		}
		session = Session.getInstance(props, auth);
		this.sender = sender;
	}

	/**
	 * @param recipients comma or semicolon separated addresses
	 * @param bodyFile HTML file used as mail body
	 * @param attachment file to attach, or null
	 */
	public void send(String recipients, String subject, String bodyFile, String attachment, String attachmentName) throws MessagingException, IOException {
		MimeMessage msg = new MimeMessage(session);
		msg.setFrom(new InternetAddress(sender));
		msg.setRecipients(Message.RecipientType.TO, InternetAddress.parse(recipients.replace(';', ',')));
		msg.setSubject(subject, "UTF-8");
		msg.setSentDate(new Date());
		MimeMultipart content = new MimeMultipart();
		MimeBodyPart body = new MimeBodyPart();
		body.setContent(new String(Files.readAllBytes(Paths.get(bodyFile)), StandardCharsets.UTF_8), "text/html; charset=UTF-8");
		content.addBodyPart(body);
		if (attachment != null && new File(attachment).isFile()) {
			MimeBodyPart file = new MimeBodyPart();
			file.attachFile(attachment);
			if (attachmentName != null && !attachmentName.isEmpty()) file.setFileName(attachmentName);
			content.addBodyPart(file);
		}
		msg.setContent(content);
		Transport.send(msg);
	}
}
