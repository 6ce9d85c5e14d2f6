/*
 * Holds one IPP icon lookup: listed icon URLs, raw packet text, saved path, Base64 content and
 * error.
 */
package components.core.device.icon;

import java.util.List;

public class DeviceIconResult
{
 public String iconPath = "";
 public List<String> icons = null;
 public String ippPackage = "";
 public boolean iconFound = false;
 public Exception error;
 public String base64Icon = "";
}
