package components.core.contacts;

import components.common.contacts.Contact;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * A site where devices stand; contactType 6 marks the location of an agent
 */
@XmlRootElement
public class Location extends Contact {
}
