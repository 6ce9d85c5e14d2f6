package components.common.tplRenderer;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class HTMLDocTest {

	@Test
	void lineFeedsAfterTagsStayWithWindowsLineEnds() {
		HTMLDoc doc = new HTMLDoc("<table>\r\n<tr>\r\n${name}\r\nend");
		doc.setFieldValueBySourceName("name", "Printer");
		doc.setHtmlLinefeedsTpl();
		doc.parseTemplate();
		assertEquals("<table>\r\n<tr>\r\nPrinter<br>\nend", doc.getParsed());
	}
}
