package components.core.contacts;

import components.base.mapper.XMLMapper;
import components.common.contacts.Contact;

import java.io.File;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * The client (dealer) the agent belongs to, with its backend logins; exported as Client.xml in config sets
 */
@XmlRootElement
public class Client extends Contact {

    public UserLoginList logins = new UserLoginList();

    private static String file(String path) {
        return path + "/Client.xml";
    }

    public boolean load(String path) throws Exception {
        if (!new File(file(path)).exists())
            return false;
        XMLMapper.updateFromXMLFile(file(path), this);
        return true;
    }

    public void save(String path) throws Exception {
        XMLMapper.toXMLFile(this, file(path));
    }
}
