package components.base.mapper;

import java.sql.Timestamp;

import javax.xml.bind.annotation.adapters.XmlAdapter;

/**
 * java.sql.Timestamp in its JDBC form "yyyy-mm-dd hh:mm:ss.fffffffff".
 */
public class TimestampAdapter extends XmlAdapter<String, Timestamp> {

	@Override
	public String marshal(Timestamp v) {
		return v == null ? null : v.toString();
	}

	@Override
	public Timestamp unmarshal(String v) {
		return v == null ? null : Timestamp.valueOf(v.trim());
	}
}
