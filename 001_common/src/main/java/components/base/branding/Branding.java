package components.base.branding;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Names of the product; a branding set overrides them in lib/brand.nfo of the working folder
 * (keys brand, agent.name, agent.shortname, agent.servicename, agent.schemaname, server.schemaname).
 */
public class Branding {

	public static final String brandFile = "lib/brand.nfo";

	public static String brand;
	public static String agentName;
	public static String agentShortName;
	public static String agentNixServiceName;
	public static String agentSchemaName;
	public static String serverSchemaName;

	static {
		reloadBranding();
	}

	public static synchronized void reloadBranding() {
		Properties p = new Properties();
		File f = new File(brandFile);
		if (f.isFile()) {
			try (InputStream in = new FileInputStream(f)) {
				p.load(in);
			} catch (IOException e) {
				System.err.println("Unable to read " + f.getAbsolutePath() + ": " + e);
			}
		}
		brand = p.getProperty("brand", "PelsaVel");
		agentName = p.getProperty("agent.name", "PelsaVel Agent");
		agentShortName = p.getProperty("agent.shortname", "PelsaVel");
		agentNixServiceName = p.getProperty("agent.servicename", "pelsavel");
		agentSchemaName = p.getProperty("agent.schemaname", "AGENT");
		serverSchemaName = p.getProperty("server.schemaname", "SERVER");
	}
}
