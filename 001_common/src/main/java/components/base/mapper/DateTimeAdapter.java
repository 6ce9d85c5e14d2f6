package components.base.mapper;

import java.text.SimpleDateFormat;
import java.util.Date;

import javax.xml.bind.annotation.adapters.XmlAdapter;

/**
 * Date and time, as "yyyy-MM-dd HH:mm:ss".
 */
public class DateTimeAdapter extends XmlAdapter<String, Date> {

	@Override
	public String marshal(Date v) {
		return v == null ? null : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(v);
	}

	@Override
	public Date unmarshal(String v) throws Exception {
		return v == null ? null : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(v);
	}
}
