package components.pelsavel.manager;

import components.base.utils.StringUtils;
import components.common.templates.FieldRenderer;
import components.common.templates.FieldTypes;
import components.common.templates.RenderField;
import components.common.tplRenderer.CSVFile;
import components.common.tplRenderer.RenderType;
import components.common.tplRenderer.XLSFile;

import java.io.File;
import java.io.IOException;

import javax.xml.stream.XMLStreamException;

/**
 * Class to serve rendered templates
 */
public class TemplateManager {

	/**
	 * Load template for some render operation
	 */
	public static FieldRenderer loadRendererTemplate(String templatePath, String template, String groupName, RenderType renderType) throws XMLStreamException, Exception {

		// Stays null for any render type other than csv and excel.
		FieldRenderer attachmentFile = null;

		if (renderType == RenderType.csv){
			attachmentFile = loadCSVFileTemplate(templatePath, template, groupName);
		}else  if (renderType == RenderType.excel){
			attachmentFile = loadXLSFileTemplate(templatePath, template, groupName);
		}

		return attachmentFile;
	}

	/**
	 * Load definitions of some rendered file 
	 */
	public static CSVFile loadCSVFileTemplate(String tplPath, String template, String groupName) throws XMLStreamException, Exception {

		// Example: template "inv", group "A" tries tplPath/csvFiles/inv_A.xml. If that file is
		// missing, it loads tplPath/csvFiles/inv.xml without checking that it exists, so a missing
		// base file is handled by CSVFile.loadDefinition.
		CSVFile tplFile = null;
		//First try load template for some group
		if(new File(tplPath+"/csvFiles/"+template+"_"+ groupName+".xml").isFile()){
			tplFile = CSVFile.loadDefinition(tplPath+"/csvFiles/"+template+"_"+ groupName+".xml");
		}else{
			//then lets try load base (default) template
			tplFile = CSVFile.loadDefinition(tplPath+"/csvFiles/"+template+".xml");
		}
		if(tplFile!=null){
			validateRenderTpl(tplFile);
		}
		return tplFile;
	}

	/**
	 * Load definition of some rendered file
	 */
	public static XLSFile loadXLSFileTemplate(String tplPath, String template, String groupName) throws XMLStreamException, IOException {

		// Lookup order is xlsFiles group, xlsFiles base, csvFiles group, then csvFiles base. The
		// result is null if none exists.
		XLSFile tplFile = null;

		// try load template for some group.
		if(new File(tplPath+"/xlsFiles/"+template+"_"+ groupName+".xml").isFile()){
			tplFile = XLSFile.loadDefinition(tplPath+"/xlsFiles/"+template+"_"+ groupName+".xml");
		}else if(new File(tplPath+"/xlsFiles/"+template+".xml").isFile()){
			// try load base template 
			tplFile = XLSFile.loadDefinition(tplPath+"/xlsFiles/"+template+".xml");
		}else if(new File(tplPath+"/csvFiles/"+template+"_"+ groupName+".xml").isFile()){
			//still not found, then try load template for some group
			tplFile = XLSFile.loadDefinition(tplPath+"/csvFiles/"+template+"_"+ groupName+".xml");
		}else if(new File(tplPath+"/csvFiles/"+template+".xml").isFile()){
			// lets finally try load base template.
			tplFile = XLSFile.loadDefinition(tplPath+"/csvFiles/"+template+".xml");
		}

		if(tplFile!=null){
			validateRenderTpl(tplFile);
			// The .xlsx body is optional and is found group-first, then base, independently of
			// which folder the definition came from.
			if(new File(tplPath+"/xlsFiles/"+template+"_"+ groupName+".xlsx").isFile()){
				tplFile.loadTemplateBody(tplPath+"/xlsFiles/"+template+"_"+ groupName+".xlsx");
			}else if(new File(tplPath+"/xlsFiles/"+template+".xlsx").isFile()){
				tplFile.loadTemplateBody(tplPath+"/xlsFiles/"+template+".xlsx");
			}
		}
		return tplFile;
	}

	/**
	 * Validate which template version is loaded and make right conversions in Field list if needed (convert base).
	 */
	public static void validateRenderTpl(FieldRenderer tpl) throws XMLStreamException, IOException {

		// Any version other than exactly "1.0", including a missing one, triggers the upgrade.
		boolean fixit=false;

		//check version
		String tplVersion = tpl.getTplVersion();
		if(StringUtils.isNullOrEmpty(tplVersion)){
			fixit = true;
		}else{
			if(!tplVersion.equals("1.0")){
				fixit = true;
			}
		}

		if(fixit){
			tpl.setTplVersion("1.0");

			//change type to text for base Id fields
			for (RenderField f :tpl.getFieldList()) {

				if(f.getSourceField().equalsIgnoreCase("deviceId")){
					f.setType(FieldTypes.String);
				}

				if(f.getSourceField().equalsIgnoreCase("groupId")){
					f.setType(FieldTypes.String);
				}

				if(f.getSourceField().equalsIgnoreCase("partId")){
					f.setType(FieldTypes.String);
				}

				if(f.getSourceField().equalsIgnoreCase("tonerId")){
					f.setType(FieldTypes.String);
				}

				if(f.getSourceField().equalsIgnoreCase("contactId")){
					f.setType(FieldTypes.String);
				}
			}


			// Writes the upgraded definition back to its file, so later loads find version 1.0 and
			// skip the conversion.
			tpl.saveDefinition(tpl.getTplPath());
		}

	}
}
