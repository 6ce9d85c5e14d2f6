package components.common.tplRenderer;

import components.common.templates.FieldReader;
import components.common.templates.FieldRenderer;
import components.common.templates.FieldTypes;
import components.common.templates.RenderField;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.stream.XMLStreamException;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.WorkbookUtil;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Excel (.xlsx) file rendered from or read into a field definition.
 * With a template body (an .xlsx file) the lines are appended below its content on its first sheet.
 */
public class XLSFile extends FieldRenderer implements FieldReader, IORenderer {
	private String templateBody;
	private Workbook workbook;
	private Sheet sheet;
	private int rowNo;
	private OutputStream out;
	private boolean ownStream;
	private CellStyle[] styles;

	public static XLSFile loadDefinition(String path) throws XMLStreamException, IOException {
		return readDefinition(new XLSFile(), path);
	}

	/**
	 * sets the .xlsx file the output starts from
	 */
	public void loadTemplateBody(String path) {
		templateBody = path;
	}

	@Override
	public void openOut(String path) throws IOException {
		openOut(new FileOutputStream(path));
		ownStream = true;
	}

	@Override
	public void openOut(OutputStream stream) throws IOException {
		out = stream;
		ownStream = false;
		if (templateBody != null) {
			try (InputStream in = new FileInputStream(templateBody)) {
				workbook = new XSSFWorkbook(in);
			}
			sheet = workbook.getSheetAt(0);
			rowNo = sheet.getPhysicalNumberOfRows() == 0 ? 0 : sheet.getLastRowNum() + 1;
		} else {
			workbook = new XSSFWorkbook();
			sheet = workbook.createSheet(WorkbookUtil.createSafeSheetName(reportName == null || reportName.isEmpty() ? "Sheet1" : reportName));
			sheet.setDefaultColumnWidth(20);
			rowNo = 0;
		}
		styles = new CellStyle[fields.size()];
		for (int i = 0; i < fields.size(); i++) {
			RenderField f = fields.get(i);
			if (f.getType() == FieldTypes.Date || f.getType() == FieldTypes.DateTime) {
				styles[i] = workbook.createCellStyle();
				styles[i].setDataFormat(workbook.getCreationHelper().createDataFormat().getFormat(
						f.getType() == FieldTypes.Date ? "dd.mm.yyyy" : "dd.mm.yyyy hh:mm:ss"));
			}
		}
		if (rowNo == 0) {
			CellStyle bold = workbook.createCellStyle();
			Font font = workbook.createFont();
			font.setBold(true);
			bold.setFont(font);
			Row row = sheet.createRow(rowNo++);
			for (int i = 0; i < fields.size(); i++) {
				Cell cell = row.createCell(i);
				cell.setCellValue(fields.get(i).getName());
				cell.setCellStyle(bold);
			}
		}
	}

	@Override
	public void renderLine() {
		Row row = sheet.createRow(rowNo++);
		for (int i = 0; i < fields.size(); i++) {
			RenderField f = fields.get(i);
			Object v = f.getValue();
			if (v == null) continue;
			Cell cell = row.createCell(i);
			if (f.getType() == FieldTypes.String) {
				cell.setCellValue(f.get());
			} else if (v instanceof Number) {
				cell.setCellValue(((Number) v).doubleValue());
			} else if (v instanceof Date) {
				cell.setCellValue((Date) v);
				if (styles[i] != null) cell.setCellStyle(styles[i]);
			} else if (v instanceof Boolean) {
				cell.setCellValue((Boolean) v);
			} else {
				cell.setCellValue(f.get());
			}
		}
	}

	@Override
	public void closeOut() throws IOException {
		workbook.write(out);
		out.flush();
		workbook.close();
		if (ownStream) out.close();
	}

	@Override
	public void openIn(InputStream in) throws IOException {
		workbook = new XSSFWorkbook(in);
		sheet = workbook.getSheetAt(0);
		rowNo = sheet.getFirstRowNum();
	}

	@Override
	public void readHeader() {
		List<String> header = new ArrayList<>();
		for (Object v : cells(sheet.getRow(rowNo++))) {
			header.add(v == null ? "" : v.toString());
		}
		mapHeader(header);
	}

	@Override
	public boolean readLine() throws IOException {
		while (rowNo <= sheet.getLastRowNum()) {
			List<Object> cells = cells(sheet.getRow(rowNo++));
			if (cells.stream().anyMatch(c -> c != null && !c.toString().trim().isEmpty())) {
				readValues(cells);
				return true;
			}
		}
		workbook.close();
		return false;
	}

	private static List<Object> cells(Row row) {
		List<Object> cells = new ArrayList<>();
		if (row == null) return cells;
		for (int i = 0; i < row.getLastCellNum(); i++) {
			Cell cell = row.getCell(i);
			cells.add(cell == null ? null : value(cell, cell.getCellType()));
		}
		return cells;
	}

	private static Object value(Cell cell, CellType type) {
		switch (type) {
			case STRING:
				return cell.getStringCellValue();
			case NUMERIC:
				return DateUtil.isCellDateFormatted(cell) ? cell.getDateCellValue() : cell.getNumericCellValue();
			case BOOLEAN:
				return cell.getBooleanCellValue();
			case FORMULA:
				return value(cell, cell.getCachedFormulaResultType());
			default:
				return null;
		}
	}
}
