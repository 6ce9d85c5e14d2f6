package components.base.mapper;

import java.text.SimpleDateFormat;
import java.util.Date;

import javax.xml.bind.annotation.adapters.XmlAdapter;

/**
 * Date only, as "yyyy-MM-dd".
 */
public class DateAdapter extends XmlAdapter<String, Date> {

	@Override
	public String marshal(Date v) {
		return v == null ? null : new SimpleDateFormat("yyyy-MM-dd").format(v);
	}

	@Override
	public Date unmarshal(String v) throws Exception {
		return v == null ? null : new SimpleDateFormat("yyyy-MM-dd").parse(v);
	}
}
