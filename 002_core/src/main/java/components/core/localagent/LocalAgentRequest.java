package components.core.localagent;

import components.base.mapper.XMLMapper;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * One session with the local agent on a PC: GET http://&lt;pc&gt;:&lt;port&gt;/printers answers a PrinterList XML
 */
public class LocalAgentRequest {

    @XmlRootElement(name = "PrinterList")
    public static class PrinterList {
        @XmlElement(name = "printer")
        public List<PrinterDetailInfo> printers = new ArrayList<>();
    }

    private final String baseUrl;
    private final int timeout;
    private List<PrinterDetailInfo> printers;

    public LocalAgentRequest(String ipAddress, int port, int timeout) {
        this.baseUrl = "http://" + ipAddress + ":" + port;
        this.timeout = timeout;
    }

    /**
     * The printers the local agent reports; fetched once per session
     */
    public synchronized List<PrinterDetailInfo> getPrinters() throws Exception {
        if (printers == null) {
            HttpURLConnection con = (HttpURLConnection) new URL(baseUrl + "/printers").openConnection();
            con.setConnectTimeout(timeout);
            con.setReadTimeout(timeout);
            try {
                if (con.getResponseCode() != HttpURLConnection.HTTP_OK)
                    throw new Exception("Local agent at " + baseUrl + " answered " + con.getResponseCode());
                try (InputStream in = con.getInputStream()) {
                    printers = XMLMapper.fromXML(in, PrinterList.class).printers;
                }
            } finally {
                con.disconnect();
            }
        }
        return printers;
    }

    public synchronized void closeSession() {
        printers = null;
    }
}
