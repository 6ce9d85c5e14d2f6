/*
 * Resolves a displayable icon path for a network device, caching icons on disk as one PNG per
 * model inside a per-manufacturer folder. getDeviceIcon first looks for the cached file. If it is
 * missing or a refetch is forced, and the process is not the server site, it asks the device over
 * IPP for its printer-icons attribute and downloads the chosen URL over HTTP or HTTPS into that
 * file. Failing that, it returns generic scanner, MFP or printer images. The Base64 methods read
 * or write the same file, so every method depends on getIconPath and on the static
 * deviceIconsPath.
 */
package components.core.device.icon;

import com.hp.jipp.encoding.Attribute;
import com.hp.jipp.encoding.AttributeType;
import com.hp.jipp.encoding.IppPacket;
import com.hp.jipp.encoding.Tag;
import com.hp.jipp.model.Types;
import com.hp.jipp.trans.IppClientTransport;
import com.hp.jipp.trans.IppPacketData;

import components.base.log.LogManager;
import components.base.net.HTTPConnection;
import components.base.net.HTTPSConnection;
import components.base.utils.Base64;
import components.base.utils.FileUtils;
import components.base.utils.PathUtils;
import components.base.utils.StringUtils;
import components.core.device.NetworkDevice;
import components.core.error.AgentErrorHandler;
import components.core.handler.LogHandler;
import components.core.manager.AgentManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.List;

public class DeviceIcon
{
 /**
  * Root folder of the icon cache; while it is still empty, Paths.get resolves icon paths relative
  * to the working directory.
  */
 protected static String deviceIconsPath = "";
 protected static final String defaultIconExt = "png";
 
 /**
  * While true, the four ipps probes run after all four ipp probes have failed to list icons.
  */
 protected static final boolean enableIPPS = true;
 
 public static final String getDeviceIconsPath()
 {
  return deviceIconsPath;
 }
 
 public static final void setDeviceIconsPath(String iconPath)
 {
  deviceIconsPath = iconPath;
 }
 
 public static String getDeviceIcon(NetworkDevice device, boolean allowFetch) 
 {
  return getDeviceIcon(device, allowFetch, false);
 }
 
 /**
  * Returns a GUI path like deviceicons/MANUFACTURER/MODEL.png, a generic icon path, or an empty
  * string when the device is neither a scanner nor has a printDevice. An empty manufacturer or
  * model yields an empty cache path, so the existence check fails.
  */
 public static String getDeviceIcon(NetworkDevice device, boolean allowFetch, boolean forceFetch) 
 {
  String iconPath = getIconPath(device);
  File exists = new File(iconPath);
  // forceFetch ignores an existing cached file so that a fresh download replaces it.
  if(exists.exists() && forceFetch == false) {
   return getIconGuiPath(iconPath);
  } else if(AgentManager.getInstance().isServerSite() == false && (allowFetch || forceFetch)) {
   //allowed only on agent
   DeviceIconResult icon = getIppDeviceIcon(device, iconPath);
   // iconPath is set only after a successful download, so an empty value falls through to the
   // generic icons.
   if(!StringUtils.isNullOrEmpty(icon.iconPath))
    return getIconGuiPath(icon.iconPath);
  }
  // A scanner is checked first, so a device that is both a scanner and has a printDevice gets the
  // scanner image.
  if(device.isScanner()) {
   return getIconGuiPath(deviceIconsPath + File.separator + "GENERIC" + File.separator + "scanner.png");
  } else if(device.printDevice != null) {
   if(device.printDevice.isMFP)
    return getIconGuiPath(deviceIconsPath + File.separator + "GENERIC" + File.separator + "mfp2.png");
   else
    return getIconGuiPath(deviceIconsPath + File.separator + "GENERIC" + File.separator + "printer2.png");
  }
  return "";
 }
 
 /**
  * Reads only the cache and never contacts the device; returns an empty string when nothing is
  * cached.
  */
 public static String getDeviceIconBase64(NetworkDevice device) throws Exception
 {
  String iconPath = getIconPath(device);
  File exists = new File(iconPath);
  if(exists.exists()) {
   byte[] byteArray = Files.readAllBytes(Paths.get(iconPath));
   return Base64.encode(byteArray);
  } else
   return "";
 }

 
 /**
  * With reFetch, the IPP result (icon list, error) is returned. The Base64 field is filled from
  * whatever file exists afterwards, so an older cached file is still returned when the refetch
  * fails.
  */
 public static DeviceIconResult getDeviceIconBase64(NetworkDevice device, boolean reFetch) throws Exception
 {
  String iconPath = getIconPath(device);
  DeviceIconResult result = new DeviceIconResult();
  if(reFetch)
   result = getIppDeviceIcon(device, iconPath);
  File exists = new File(iconPath);
  if(exists.exists()) {
   byte[] byteArray = Files.readAllBytes(Paths.get(iconPath));
   result.base64Icon = Base64.encode(byteArray);
  }
  return result;
 }
 
 /**
  * The manufacturer folder is created inside getIconPath, so the write has a parent directory; an
  * existing file has its content replaced.
  */
 public static String writeDeviceIconBase64(NetworkDevice device, String base64Icon) throws Exception
 {
  String iconPath = getIconPath(device);
  Files.write(Paths.get(iconPath), Base64.decode(base64Icon), StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
  return iconPath;
 }
 
 /**
  * Probes up to eight IPP endpoints in order until one lists icons, then downloads one listed URL
  * to iconPath and records the outcome in device.ippIconFailed.
  */
 private static DeviceIconResult getIppDeviceIcon(NetworkDevice device, String iconPath)
 {
  boolean retrieved = false;
  IppClientTransport transport = new HttpIppClientTransport(true);
  
   // Limits the Get-Printer-Attributes request to the printer-icons attribute.
   Attribute<String> requested = Types.requestedAttributes.of(Types.printerIcons.getName());
   boolean skip631 = false;
   boolean skip80 = false;
   
   DeviceIconResult result = getIppDeviceIcon(device, "ipp", ":631/ipp/print", transport, requested);
   skip631 = checkIPPError(result.error) == 2;
   if (result.iconFound == false) 
    result = getIppDeviceIcon(device, "ipp", "/ipp/print", transport, requested);
   skip80 = checkIPPError(result.error) == 2;
   if (result.iconFound == false && skip631 == false)
    result = getIppDeviceIcon(device, "ipp", ":631/ipp", transport, requested);
   if (result.iconFound == false && skip80 == false)
    result = getIppDeviceIcon(device, "ipp", "/ipp", transport, requested);
   
   // The flags are reset so the ipps probes judge their own ports afresh.
   skip631 = false;
   skip80 = false;
   if(enableIPPS) {
    if (result.iconFound == false) 
     result = getIppDeviceIcon(device, "ipps", ":631/ipp/print", transport, requested);
    skip631 = checkIPPError(result.error) == 2;
    if (result.iconFound == false)
     result = getIppDeviceIcon(device, "ipps", "/ipp/print", transport, requested);
    skip80 = checkIPPError(result.error) == 2;
    if (result.iconFound == false && skip631 == false)
     result = getIppDeviceIcon(device, "ipps", ":631/ipp", transport, requested);
    if (result.iconFound == false && skip80 == false)
     result = getIppDeviceIcon(device, "ipps", "/ipp", transport, requested);
   }
   
    //get icon
    if(result.iconFound && result.icons != null) {
     if(result.icons.size() > 0) {
      int iconIdx = 0;
      try {
       // With more than two icons and the first ending in 48.png, the second is used; e.g. URLs
       // ending 48.png, 128.png and 512.png pick the 128 one. With one or two icons the first is
       // always taken.
       if(result.icons.size() > 2)
        if(result.icons.get(iconIdx).endsWith("48.png"))
         iconIdx = 1;
       if(result.icons.get(iconIdx).startsWith("http://"))
        retrieved = getByHTTP(result.icons.get(iconIdx), iconPath, device);
       else
        retrieved = getByHTTPS(result.icons.get(iconIdx), iconPath, device);
       if(retrieved)
        result.iconPath = iconPath;
      } catch(Exception ex) {
       LogHandler.getHandler(LogManager.logger).logIcon.warning("Result Code: " + result + " -> Failed to extract device icon for device: " + device.getDeviceLogEntry() + " from path: " + result.icons.get(iconIdx));
       AgentErrorHandler.handleException(ex, device);
       retrieved = false;
      }      
     } else {
      LogHandler.getHandler(LogManager.logger).logIcon.info("No icons received for device: " + device.getDeviceLogEntry());
     }
    }
   
   
  // True whenever no file was saved, including when no endpoint listed any icon.
  device.ippIconFailed = retrieved==false;
  return result;
 }
 
 private static int checkIPPError(Exception error)
 {
  //0 = no error; 1 = IPP path not found; 2 = I/O or connection error, skip further paths on the same port; -1 = other error
  if(error == null)
   return 0;
  // Tested before IOException because FileNotFoundException is itself an IOException and would
  // otherwise map to 2.
  if(error instanceof FileNotFoundException) //missing IPP path, try a different one
   return 1;
  if(error instanceof IOException)
   return 2;
  if(error instanceof ConnectException)
   return 2;
  return -1;
 }
 
 private static DeviceIconResult getIppDeviceIcon(NetworkDevice device, String ippProto, String ippPath, IppClientTransport transport, Attribute<String> requested)
 {
  boolean retrieved = false;
  DeviceIconResult result = new DeviceIconResult();
  String uriIPP = ippProto + "://" + device.ipAddress + ippPath;
  IppPacketData response = null;
  try {
    URI uri = new URI(uriIPP);
    IppPacket attributeRequest = IppPacket.getPrinterAttributes(uri, new AttributeType[0])
         .putOperationAttributes(requested).build();
    IppPacketData request = new IppPacketData(attributeRequest);
    response = transport.sendData(uri, request);
    retrieved = true;
  } catch (Exception ex) {
   result.error = ex;
   LogHandler.getHandler(LogManager.logger).logIcon.warning(ex.getClass().getName() + ": Failed to get IPP device icon attributes from URI: " + uriIPP + " for device: " + device.getDeviceLogEntry());
  }
  result.iconFound = false;
  if(retrieved == true) {
   String iconPathUri = "";
   try {
    // Reads every printer-icons value from the printer-attributes group; ippPackage keeps the
    // whole packet text for logging.
    List<String> icons = response.getPacket().getStrings(Tag.printerAttributes, Types.printerIcons);
    result.icons = icons;
    result.ippPackage = response.getPacket().toString();
    if(icons.size() > 0) {
     result.iconFound = true;
     int iconIdx = 0;
     // Same index rule as the caller, used here only to log the chosen URL.
     if(icons.size() > 2)
      if(icons.get(iconIdx).endsWith("48.png"))
       iconIdx = 1;
     iconPathUri = icons.get(iconIdx);
     LogHandler.getHandler(LogManager.logger).logIcon.info("Received IPP device icon path from URI: " + uriIPP + " for device: " + device.getDeviceLogEntry() + " is: " + iconPathUri);
    } else {
     result.iconFound = false;
     LogHandler.getHandler(LogManager.logger).logIcon.info("Received IPP device icon pkg: " + result.ippPackage + " for device: " + device.getDeviceLogEntry());
    }
    
   } catch(Exception ex) {
    result.error = ex;
    LogHandler.getHandler(LogManager.logger).logIcon.warning("Failed to get IPP device icon path for device: " + device.getDeviceLogEntry());
    return result;
   }
  }
  return result;
 }
 
 /**
  * Builds deviceIconsPath/MANUFACTURER/MODEL.png with upper-case names and spaces turned into
  * underscores, e.g. "Acme Corp" and "Jet 200" give ACME_CORP/JET_200.png, and creates the
  * manufacturer folder if it does not exist. Returns an empty string when either name is empty.
  */
 private static String getIconPath(NetworkDevice device)
 {
  if(StringUtils.isNullOrEmpty(device.manufacturer))
   return "";
  if(StringUtils.isNullOrEmpty(device.model))
   return "";
  
  Path iconPath = Paths.get(deviceIconsPath, device.manufacturer.toUpperCase().replace(" ", "_")); 
  File iconFile = iconPath.toFile();
  if(!iconFile.exists()) {
   PathUtils.createDirectory(iconFile);
  }
  iconFile = null;
  iconPath = Paths.get(iconPath.toString(),  device.model.toUpperCase().replace(" ", "_") + "." + defaultIconExt);
  return iconPath.toString();
 }
 
 private static String getIconGuiPath(String iconPath)
 {
  if(StringUtils.isNullOrEmpty(iconPath))
   return "";
  //keep only the last folder and the file
  Path iconUri = Paths.get(iconPath);
  // Keeps the last two name elements, e.g. /data/icons/ACME_CORP/JET_200.png becomes
  // ACME_CORP/JET_200.png. subpath throws if the path has fewer than two elements.
  String guiPath = iconUri.subpath(iconUri.getNameCount() - 2, iconUri.getNameCount()).toString();
  // Backslashes from Windows separators become forward slashes for the GUI path.
  guiPath = "deviceicons/" + guiPath.replace("\\", "/");
  return guiPath;
 }

 
 /**
  * Only HTTP 200 writes the response stream to iconPath and returns true; other codes are logged
  * and return false. The connection is closed in every case, and exceptions reach the caller's
  * catch.
  */
 private static boolean getByHTTP(String uri, String iconPath, NetworkDevice device) throws Exception 
 {
  HTTPConnection http = new HTTPConnection();
  http.setTimeout(10000); //ms
  http.setReadTimeout(90); //s 
  try {
   http.sendGet(uri, "", "", "");
   int result = http.getResponse();
   switch (result) {
       case HttpURLConnection.HTTP_OK:
       //save icon
           InputStream stream = http.getResponseStream();
           FileUtils.rewrite(stream, iconPath);
           return true; 
       default:
        LogHandler.getHandler(LogManager.logger).logIcon.warning("Result Code: " + result + " -> Failed to extract device icon for device: " + device.getDeviceLogEntry() + " from path: " + uri);
    } 
  } finally {
   http.close();
  }
  return false;
 }
 
 /**
  * Same flow as getByHTTP over an HTTPS connection.
  */
 private static boolean getByHTTPS(String uri, String iconPath, NetworkDevice device) throws Exception 
 {
  HTTPSConnection http = new HTTPSConnection();
  http.setTimeout(10000); //ms
  http.setReadTimeout(90); //s 
  http.setTrusted(null);
  try {
   http.sendGet(uri, "", "", "");
   int result = http.getResponse();
   switch (result) {
       case HttpURLConnection.HTTP_OK:
       //save icon
           InputStream stream = http.getResponseStream();
           FileUtils.rewrite(stream, iconPath);
           return true; 
       default:
        LogHandler.getHandler(LogManager.logger).logIcon.warning("Result Code: " + result + " -> Failed to extract device icon for device: " + device.getDeviceLogEntry() + " from path: " + uri);
    } 
  } finally {
   http.close();
  }
  return false;
 }
}
