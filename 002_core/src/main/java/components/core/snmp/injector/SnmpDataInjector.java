/*
 * Replays recorded toner-level and counter history into the agent as if it came from a device, for
 * the device whose address matches the emulator address. initInjector reads the injector settings
 * from SNMP OIDs on the emulator into static fields; initInjector has to succeed first, otherwise
 * injectorEnabled stays false and both run methods return false at once. runUnitTest picks a
 * replay mode. "Level" walks the history rows in date order. "Time" steps a clock through the
 * history range and looks up, for each toner, the row that covers that moment. Each step builds
 * counters and levels through injectCounter and injectLevel, persists them, checks supplies and
 * can trigger the supplies order run when the simulated time reaches its next scheduled execution.
 * The static fields levelDate and orderRunDate hold the simulated times during a replay and are
 * reset to null afterwards.
 */
package components.core.snmp.injector;

import components.base.log.LogManager;
import components.base.utils.PathUtils;
import components.base.utils.RuntimeUtils;
import components.base.utils.StringUtils;
import components.common.enums.TonerColors;
import components.common.scheduler.Task;
import components.common.templates.FieldReader;
import components.common.templates.RenderField;
import components.common.tplRenderer.CSVFile;
import components.common.tplRenderer.IORenderer;
import components.common.tplRenderer.XLSFile;
import components.core.device.DeviceAlert;
import components.core.device.InputTray;
import components.core.device.NetworkDevice;
import components.core.device.PrintCounter;
import components.core.device.Toner;
import components.core.device.TonerLevel;
import components.core.device.definition.DefinitionCache;
import components.core.device.definition.DeviceDefinition;
import components.core.device.enums.AlertCodes;
import components.core.device.enums.AlertGroups;
import components.core.device.enums.AlertServerityLevels;
import components.core.device.enums.AlertTrainingLevels;
import components.core.device.enums.CounterTypes;
import components.core.device.enums.TrackingWarningFlags;
import components.core.device.list.DeviceAlertList;
import components.core.device.list.TonerLevelList;
import components.core.error.AgentErrorHandler;
import components.core.handler.LogHandler;
import components.core.history.HistoryList;
import components.core.history.TonerLevelHistory;
import components.core.manager.AgentManager;
import components.core.manager.ConfigManager;
import components.core.manager.LockManager;
import components.core.netscan.ScanSettings;
import components.core.snmp.SnmpCore;
import components.snmp.SnmpRequest;
import components.snmp.SnmpResult;

import java.io.FileInputStream;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

public class SnmpDataInjector {
    /**
     * Read once when the class loads; an empty value makes initInjector return false without any
     * SNMP request.
     */
    public static String emulatorIp=RuntimeUtils.getInstance().snmpEmulatorIP;
	private static final String baseOid=".1.3.6.1.3";
	/**
	 * The five OIDs below are fetched in one GET by initInjector: an integer enable flag (enabled
	 * when above 0), the history file path, the list of used toner indexes, the iterate mode and
	 * the step interval in minutes.
	 */
	private static final String injectorEnabledOid=".1.3.6.1.3.1.0";
	private static final String injectorLevelFileOid=".1.3.6.1.3.1.1";
	private static final String injectorUsedTonersOid=".1.3.6.1.3.1.2";
	private static final String injectorIterateModeOid=".1.3.6.1.3.1.3";
	private static final String injectorIterateTimeOid=".1.3.6.1.3.1.4";
		
	/**
	 * Notified after each replay step, but only when the agent runs as a sub-agent.
	 */
	public static IUnitTestHandler testDataHandling=null;
	public static boolean injectorEnabled=false;
	/**
	 * Path opened by loadHistoryFile; an empty value from the emulator switches the injector off.
	 */
	static String injectorLevelFile="";
	/**
	 * After init this holds a leading ';' so indexes are matched as ";index;". For example, "1;3;"
	 * becomes ";1;3;" and matches toners 1 and 3. An entry is matched only when a ';' follows it.
	 */
	static String injectorUsedToners="";
	/**
	 * Only "Level" and "Time" select a replay; any other value makes runUnitTest return false
	 * without doing anything.
	 */
	static String injectorIterateMode="Time";
	/**
	 * Minutes added to the simulated clock per step in time mode; the value must be positive for
	 * that loop to advance.
	 */
	public static int injectorIterateTimeInterval=10;
	public static boolean executeOrderRun=true;
	
	/**
	 * Both are set while a replay runs and set back to null when it ends, so outside a replay they
	 * read as null.
	 */
	public static Timestamp orderRunDate=null;
	public static Timestamp levelDate=null;
	/**
	 * Returns false only when no emulator address is configured; an SNMP or parsing exception is
	 * printed and still yields true. The injector ends up enabled only when the enable value is
	 * above 0 and the level file OID is present with a non-empty value.
	 */
	public static boolean initInjector(SnmpCore snmp) {
		try {
			if (StringUtils.isNullOrEmpty(emulatorIp)) return false;
			
			SnmpRequest req = snmp.getNewRequest(emulatorIp);
			req.setTimeout(5);
			req.addOID(injectorEnabledOid);
			req.addOID(injectorLevelFileOid);
			req.addOID(injectorUsedTonersOid);
			req.addOID(injectorIterateModeOid);
			req.addOID(injectorIterateTimeOid);
			
			// OIDs missing from the result leave the defaults of the matching fields untouched.
			SnmpResult res = snmp.getSnmpAPI().snmpGet(req);
			if (res.getResultList().containsKey(injectorEnabledOid)) {
			    injectorEnabled=res.getResultList().get(injectorEnabledOid).getValueAsInt()>0;
			    if (injectorEnabled) {
			        if (res.getResultList().containsKey(injectorLevelFileOid)) {
			            injectorLevelFile=res.getResultList().get(injectorLevelFileOid).getValue();
			            // An empty file path disables the injector, but the remaining OIDs are
			            // still copied.
			            if (StringUtils.isNullOrEmpty(injectorLevelFile))  injectorEnabled=false; 			            
			            if (res.getResultList().containsKey(injectorUsedTonersOid))  
			                injectorUsedToners=res.getResultList().get(injectorUsedTonersOid).getValue();
			            if (res.getResultList().containsKey(injectorIterateModeOid))
			                injectorIterateMode=res.getResultList().get(injectorIterateModeOid).getValue();
                        if (res.getResultList().containsKey(injectorIterateTimeOid))
                            injectorIterateTimeInterval=res.getResultList().get(injectorIterateTimeOid).getValueAsInt();
                         // leading separator so toner indexes can be matched as ";index;"
                         if (!StringUtils.isNullOrEmptyOrZero(SnmpDataInjector.injectorUsedToners)) SnmpDataInjector.injectorUsedToners=";"+SnmpDataInjector.injectorUsedToners;
			        } else injectorEnabled=false;
			    };
                // Printed only when the enable OID was present in the reply.
                if (injectorEnabled) System.out.println("SnmpDataInjector: Injector enabled"); else System.out.println("SnmpDataInjector: Injector disabled");
			};
		} catch (Exception e) {
            // Any failure, such as an unreachable emulator, lands here; fields set before the
            // exception keep their new values.
            System.out.println("SnmpDataInjector: "+e.getMessage());
        }
		return true;
	}
	
	/**
	 * Run Unit tests for a device -> Not thread safe!
	 */
	public boolean runUnitTest(NetworkDevice device) {
	    // Not thread safe: the shared static fields and the per-instance round state are changed
	    // during a replay.
	    boolean res=false;
	    switch (injectorIterateMode) {
	        case "Level": res=runUnitTest_LevelIterate(device); break;
            case "Time": res=runUnitTest_TimeIterate(device); break;
	    }
	    
	    return res;
	}
	
	/**
	 * Each history row yields two level readings for its toner: one at tonerLevelDate and one at
	 * tonerLevelCheckDate, with the same values. The counter is injected only with the first
	 * reading.
	 */
	public boolean runUnitTest_LevelIterate(NetworkDevice device) {
	    Map<Integer,Integer> tlast=new HashMap(); 
	    // Returns false when the injector is off or the device is not the emulator.
	    if (!injectorEnabled) return false;
	    if (!emulatorIp.equals(device.ipAddress)) return false;
		try {
		    // scanMode 99 is only used when an unregistered device is handed to handleFoundDevice
		    // below.
		    ScanSettings scSettings = new ScanSettings(AgentManager.getInstance().getConfigHandler(agentId).getNetworkConfig());
		    scSettings.scanMode=99;
		    Calendar nextRun=null;
            if (!StringUtils.isNullOrEmptyOrZero(injectorLevelFile)) {
                    // The list is already limited to used toners and sorted by tonerLevelDate
                    // ascending.
                    LevelHistoryList levels = loadHistoryFile(injectorLevelFile, device);
                    DeviceDefinition deviceDefinition = DefinitionCache.getInstance(agentId).getDeviceDefinition(device);
                    // A device without deviceId is registered first, so the counters and levels
                    // built below carry a device id.
                    if (StringUtils.isNullOrEmpty(device.deviceId)) {
                        AgentManager.getInstance().getDeviceHandler(agentId).handleFoundDevice(device, true, scSettings);
                        device.statusWidgetDeployed=true;
                    }
                    
                    for (Toner toner:device.printDevice.toners) {tlast.put(toner.tonerIndex, 0);};
                    for (TonerLevelHistory level : levels) {   
                        // Always true in this mode, so each injected counter is persisted at once.
                        boolean save=true; 
                        Timestamp currentDate= new Timestamp(level.tonerLevelDate.getTime());
                        if ((StringUtils.isNullOrEmpty(injectorUsedToners) || injectorUsedToners.contains(";"+level.tonerIndex+";"))) { 
                            // Null when the device has no toner with that index; such rows are
                            // skipped.
                            Toner toner = device.printDevice.toners.getByIndex(level.tonerIndex);
                            if (toner!= null) {
                                toner.tonerSerialNo=level.tonerSerialNo;
                                levelDate=currentDate;
                                
                                System.out.println("Injector Current Time: "+currentDate.toString());
                                
                                // Counters only move forward. For example, with a current max
                                // lifecount of 1200, a row with 1150 injects nothing, while a row
                                // with 1300 adds and persists a new counter. Without any counter
                                // yet, the row's counter is injected unconditionally.
                                if (device.printDevice.counters.getMaxCounter()!=null) {
                                    if (level.levelLifecount>device.printDevice.counters.getMaxCounter().lifeCount) {
                                        injectCounter(device, deviceDefinition, level.levelLifecount, level.levelMonocount, level.levelColorcount, currentDate);
                                        if (save) AgentManager.getInstance().getStoreHandler(agentId).persistCounters(device);
                                    }                                
                                } else {
                                    injectCounter(device, deviceDefinition, level.levelLifecount, level.levelMonocount, level.levelColorcount, currentDate);
                                    if (save) AgentManager.getInstance().getStoreHandler(agentId).persistCounters(device);
                                }
                                // First reading, at the row's level date, followed by persisting
                                // and the supplies check.
                                injectLevel(device, toner, deviceDefinition, level.tonerLevel, level.tonerPercentLevel, level.tonerMaxLevel, currentDate);
                                AgentManager.getInstance().getStoreHandler(agentId).persistTonerLevels(device);
                                AgentManager.getInstance().getStoreHandler(agentId).persistLastTonerLevels(device);                                
                                AgentManager.getInstance().getDeviceHandler(agentId).checkSupplies(device);
                                
                                // nextRun is computed lazily from the first simulated date via the
                                // supplies order interval config; dummyTask only fills the task
                                // parameter. When the simulated date reaches nextRun, the run
                                // fires and nextRun is recomputed from that date. Sub-agents skip
                                // the run itself.
                                if (executeOrderRun) {
                                    if (nextRun==null) {
                                        nextRun= new GregorianCalendar();
                                        nextRun.setTime(ConfigManager.getCurrentConfig().getNotificationConfig().getSuppliesOrderIntervalConfig().getNextExecutionTime(new dummyTask("test"), currentDate));
                                    };
                                    orderRunDate=new Timestamp(nextRun.getTimeInMillis());
                                    if (currentDate.getTime()>=nextRun.getTime().getTime()) {
                                        System.out.println("Running OrderRun : "+nextRun.getTime().toString()+" -> "+currentDate.toString());
                                        nextRun.setTime(ConfigManager.getCurrentConfig().getNotificationConfig().getSuppliesOrderIntervalConfig().getNextExecutionTime(new dummyTask("test"), currentDate));                                    
                                        if (!AgentManager.getInstance().isSubAgent()) AgentManager.getInstance().getNotificationHandler(agentId).runTonerOrderRun(false);
                                    }
                                }
                                
                                // Second reading, at the check date, so the stored history shows
                                // the level held until the row was last confirmed.
                                currentDate=new Timestamp(level.tonerLevelCheckDate.getTime());
                                levelDate=currentDate;
                                
                                injectLevel(device, toner, deviceDefinition, level.tonerLevel, level.tonerPercentLevel, level.tonerMaxLevel, currentDate);
                                AgentManager.getInstance().getStoreHandler(agentId).persistTonerLevels(device);
                                AgentManager.getInstance().getStoreHandler(agentId).persistLastTonerLevels(device);
                                AgentManager.getInstance().getDeviceHandler(agentId).checkSupplies(device);
                                
                                if (AgentManager.getInstance().isSubAgent() && testDataHandling!=null) testDataHandling.levelAdded(device);
                            }
                        }
                    }
            }                 
        } catch (Exception e) {
            // An exception ends the replay early, but the timestamp update and the reset below
            // still happen.
            e.printStackTrace(); 
        }
        
        try {
            device.updateTimestamp();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Clears the simulated times so that code reading them no longer sees a replay in
        // progress.
        orderRunDate=null;
        levelDate=null;
	    System.out.println("Injector finished");
	    // Returns true even when the replay stopped on an exception.
	    return true;
	}
	
    /**
     * Steps a simulated clock from the start of the history to its end. At each step, every device
     * toner gets the level of the row whose [tonerLevelDate, tonerLevelCheckDate] range covers
     * that moment. Levels are persisted only when some toner moved to a new row.
     */
    public boolean runUnitTest_TimeIterate(NetworkDevice device) {
        Map<Integer,Integer> tlast=new HashMap(); 
        if (!injectorEnabled) return false;
        if (!emulatorIp.equals(device.ipAddress)) return false;
        try {
            ScanSettings scSettings = new ScanSettings(AgentManager.getInstance().getConfigHandler(agentId).getNetworkConfig());
            scSettings.scanMode=99;
            Calendar nextRun=null;
            if (!StringUtils.isNullOrEmptyOrZero(injectorLevelFile)) {
                    LevelHistoryList levels = loadHistoryFile(injectorLevelFile, device);
                    // Relies on ascending order: the start is the first row's level date and the
                    // end is the check date of the row with the latest level date. An empty list
                    // makes get(0) throw, so nothing is injected.
                    Timestamp startTimestamp=levels.getMinTimestamp();
                    Timestamp endTimestamp=levels.getMaxTimestamp(); 
                    Calendar currentTime = new Calendar.Builder().build();
                    currentTime.setTime(startTimestamp);
                    // The start is truncated to the full hour and the end only to the minute. For
                    // example, a start of 09:47:30 becomes 09:00:00.
                    currentTime.set(Calendar.MINUTE, 0);
                    currentTime.set(Calendar.MILLISECOND, 0);
                    currentTime.set(Calendar.SECOND, 0);
                    Calendar endTime = new Calendar.Builder().build();
                    endTime.setTime(endTimestamp);
                    endTime.set(Calendar.MILLISECOND, 0);
                    endTime.set(Calendar.SECOND, 0);
                    DeviceDefinition deviceDefinition = DefinitionCache.getInstance(agentId).getDeviceDefinition(device);
                    if (StringUtils.isNullOrEmpty(device.deviceId)) {
                        AgentManager.getInstance().getDeviceHandler(agentId).handleFoundDevice(device, true, scSettings);
                        device.statusWidgetDeployed=true;
                    }
                    
                    // Every device toner starts at row id 0, which no row has, since ids start at
                    // 1.
                    for (Toner toner:device.printDevice.toners) {tlast.put(toner.tonerIndex, 0);};
                    // The end is inclusive. With a 10 minute interval, a start of 09:00 and an end
                    // of 10:05, the steps run 09:00, 09:10 … 10:00, seven in all.
                    while (currentTime.equals(endTime) || currentTime.before(endTime)) {   
                        // Becomes true when at least one toner's covering row differs from the row
                        // seen at the previous step.
                        boolean save=false; 
                        for (Toner toner:device.printDevice.toners) {
                            // loadHistoryFile has already dropped rows of unlisted toners, so
                            // getNext finds nothing for them in any case.
                            if ((StringUtils.isNullOrEmpty(injectorUsedToners) || injectorUsedToners.contains(toner.tonerIndex+";"))) {
                                Timestamp currentDate= new Timestamp(currentTime.getTime().getTime());
                                // Null in a gap between rows; that toner is left unchanged for
                                // this step.
                                TonerLevelHistory level = levels.getNext(currentDate,toner.tonerIndex);
                                if (level!= null) {
                                    toner.tonerSerialNo=level.tonerSerialNo;
                                    levelDate=currentDate;
                                    
                                    // Comparing ids detects a switch to another row. The first hit
                                    // for each toner always counts, because tlast starts at 0.
                                    int tlid=tlast.get(toner.tonerIndex);
                                    if (tlid!=level.tonerLevelId) {
                                        save=true;
                                        tlast.put(toner.tonerIndex, level.tonerLevelId);
                                    }
                                    
                                    // Within one row the lifecount stays the same, so after the
                                    // first step the "greater than" check stops further counters.
                                    // When no counter exists yet, one is injected each step but
                                    // written only on a row change.
                                    if (device.printDevice.counters.getMaxCounter()!=null) {
                                        if (level.levelLifecount>device.printDevice.counters.getMaxCounter().lifeCount) {
                                            injectCounter(device, deviceDefinition, level.levelLifecount, level.levelMonocount, level.levelColorcount, currentDate);
                                            if (save) AgentManager.getInstance().getStoreHandler(agentId).persistCounters(device);
                                        }                                
                                    } else {
                                        injectCounter(device, deviceDefinition, level.levelLifecount, level.levelMonocount, level.levelColorcount, currentDate);
                                        if (save) AgentManager.getInstance().getStoreHandler(agentId).persistCounters(device);
                                    }
                                    // Levels are added in memory at every step; they reach the
                                    // store only through the save block below.
                                    injectLevel(device, toner, deviceDefinition, level.tonerLevel, level.tonerPercentLevel, level.tonerMaxLevel, currentDate);
                                }
                            }
                        }
                        if (save) { 
                            AgentManager.getInstance().getStoreHandler(agentId).persistTonerLevels(device);
                            AgentManager.getInstance().getStoreHandler(agentId).persistLastTonerLevels(device);                               
                        }
                        // The supplies check runs at every step, whether or not anything was
                        // saved.
                        AgentManager.getInstance().getDeviceHandler(agentId).checkSupplies(device);
                        
                        // Same order-run scheduling as in level mode, but driven by the stepped
                        // clock instead of the row dates.
                        if (executeOrderRun) {
                            if (nextRun==null) {
                                nextRun= new GregorianCalendar();
                                nextRun.setTime(ConfigManager.getCurrentConfig().getNotificationConfig().getSuppliesOrderIntervalConfig().getNextExecutionTime(new dummyTask("test"), currentTime.getTime()));
                            };
                            orderRunDate=new Timestamp(nextRun.getTimeInMillis());
                            if (currentTime.getTimeInMillis()>=nextRun.getTimeInMillis()) {
                                System.out.println("Running OrderRun : "+nextRun.getTime().toString()+" -> "+currentTime.getTime().toString());
                                nextRun.setTime(ConfigManager.getCurrentConfig().getNotificationConfig().getSuppliesOrderIntervalConfig().getNextExecutionTime(new dummyTask("test"), currentTime.getTime()));                                    
                                if (!AgentManager.getInstance().isSubAgent()) AgentManager.getInstance().getNotificationHandler(agentId).runTonerOrderRun(false);
                            }
                        }

                        
                        if (AgentManager.getInstance().isSubAgent() && testDataHandling!=null) testDataHandling.levelAdded(device);
                        
                        // Advances by the configured interval; this is the only way the loop moves
                        // towards endTime.
                        currentTime.add(Calendar.MINUTE, injectorIterateTimeInterval);
                    }
            }                 
        } catch (Exception e) {
            e.printStackTrace(); 
        }
        
        try {
            device.updateTimestamp();
        } catch (Exception e) {
            e.printStackTrace();
        }
        orderRunDate=null;
        levelDate=null;        
        System.out.println("Injector finished");
        return true;
    }
	
	/**
	 * Builds a ReadOut counter whose counter, check and record dates all equal the simulated date.
	 * Totals are derived from the definition, and the counter becomes the device's new max
	 * counter.
	 */
	private void injectCounter(NetworkDevice device, DeviceDefinition deviceDefinition, long lifecount,long monocount,long colorcount,Timestamp currentDate) throws Exception {
	    PrintCounter counter=new PrintCounter();
	    counter.deviceId=device.deviceId;
	    counter.counterType=CounterTypes.ReadOut.getValue();
	    counter.lifeCount= lifecount;
	    counter.printerMono=monocount;
	    counter.printerColor=colorcount;
	    counter.counterDate=currentDate;
	    counter.counterCheckDate=currentDate;
	    counter.recordTimestamp=currentDate;
	    counter.calculateTotals(deviceDefinition);
	    device.printDevice.counters.addMaxCounter(counter);
	    device.printDevice.lastCounterUpdate=currentDate;
	}
	
	/**
	 * Wall-clock time of the first injectAlerts call, reused later so the injected alert keeps one
	 * real time across rounds.
	 */
	static Timestamp alert14Tst=null;
    /**
     * Adds the fixed alert only when alerts[round] is true; round must stay below alerts.length,
     * which is 21. The list, empty or not, is then handed to updateAlerts. It uses wall-clock time
     * rather than the simulated date.
     */
    private void injectAlerts(NetworkDevice device, DeviceDefinition deviceDefinition,Timestamp currentDate) throws InterruptedException {
        DeviceAlertList fetchedAlerts = new DeviceAlertList(device);
        if (alert14Tst==null) alert14Tst = new Timestamp(new Date().getTime());
        if (alerts[round]) {
            DeviceAlert alert=fakeAlert(device, AlertCodes.subunitAlmostFull, AlertServerityLevels.warningBinaryChangeEvent, AlertTrainingLevels.trained, AlertGroups.markerSupplies, 2, 10214, "Tonerauffangeinheit fast voll", alert14Tst);
            System.out.println("Injecting Alert : "+alert.toString());
            fetchedAlerts.add(alert);
        }
        device.printDevice.lastAlertsUpdate=new Timestamp(new Date().getTime());
        device.printDevice.alerts.updateAlerts(fetchedAlerts, agentId, null, false, deviceDefinition, null);
    }
    
    /**
     * Pushes one given alert through updateAlerts and persists the device's alerts straight away.
     */
    private void injectAlert(NetworkDevice device, DeviceDefinition deviceDefinition, DeviceAlert alert) throws Exception {
        DeviceAlertList fetchedAlerts = new DeviceAlertList(device);
        System.out.println("Injecting Alert : "+alert.toString());
        fetchedAlerts.add(alert);
        device.printDevice.lastAlertsUpdate=new Timestamp(new Date().getTime());
        device.printDevice.alerts.updateAlerts(fetchedAlerts, agentId, null, false, deviceDefinition, null);
        AgentManager.getInstance().getStoreHandler(agentId).persistAlerts(device,false);
    }

    
    /**
     * Turns one raw reading into a TonerLevel in several steps. It first reconciles the toner's
     * max level, then rejects a 0 level when the max was invalid. It then computes the level, adds
     * it to the toner history, and sets or clears the device tracking flags from the outcome.
     */
    private void injectLevel(NetworkDevice device, Toner toner, DeviceDefinition deviceDefinition,int newLevel,int tonerPercentLevel, int maxLevel,Timestamp currentDate) throws Exception {
        boolean reassign=false;
        boolean successFlag = true;
        boolean invalidMaxOrDescription=false;
        boolean inconsistentFlag=false;
        TonerLevel level= new TonerLevel(agentId);        
        level.deviceId=device.deviceId;
        level.tonerId=toner.tonerId;
        
        // A non-positive max in the input falls back to the max the toner already has.
        if (maxLevel>0) level.tonerMaxLevel=maxLevel;
        else level.tonerMaxLevel=toner.tonerMaxLevel;       
        // Cases for a differing max. When both are positive, the new one is adopted (for example
        // 500 becomes 600), and the same happens when the toner holds -99999. A non-positive toner
        // max is replaced by a positive new one. A negative new max against a positive toner max
        // is logged and marked invalid. A new max of 0 is ignored silently.
        if (maxLevel!=toner.tonerMaxLevel) {
            if ((toner.tonerMaxLevel>0 && maxLevel>0) || toner.tonerMaxLevel==-99999) {toner.tonerMaxLevel=maxLevel;reassign=true;}
            else if (toner.tonerMaxLevel<=0 && maxLevel>0) {toner.tonerMaxLevel=maxLevel;reassign=true;}
            else if (maxLevel!=0)  {
                LogHandler.getHandler(LogManager.logger).logSnmp.warning(String.format("Ignoring invalid Maxlevel: %d/%d received for Device: %s/%s - %s/%s and Supply %d - %s",maxLevel,toner.tonerMaxLevel,device.name,device.ipAddress,device.manufacturer,device.model,toner.tonerIndex,toner.tonerDescription));
                invalidMaxOrDescription=true;
            };
        };
                
        boolean invalidLevel=false;
        // A 0 level paired with a rejected max is not stored as a level; it is routed below to
        // setDownIncLevel as inconsistent.
        if (invalidMaxOrDescription && newLevel==0) {
            LogHandler.getHandler(LogManager.logger).logSnmp.warning(String.format("Assumning invalid Supplylevel: %d received for Device: %s/%s - %s/%s and Supply %d - %s",newLevel,device.name,device.ipAddress,device.manufacturer,device.model,toner.tonerIndex,toner.tonerDescription));
            invalidLevel=true;
        } else {
            // For a level of -3 the supplied percent is taken over directly.
            if (newLevel==-3)  level.tonerPercentLevel=tonerPercentLevel;
            level.tonerLevel=newLevel;
        }
        
        // Only after the toner's max changed.
        if (reassign) {
            device.reassignPart(toner); 
        }
        
        level.tonerSerialNo=toner.tonerSerialNo;
        level.tonerLevelDate=currentDate;
        level.tonerLevelCheckDate=currentDate;
        level.recordTimestamp=currentDate;
        // The percent is copied again after calcTonerLevel, so for -3 levels the supplied percent
        // is what remains.
        level.calcTonerLevel(deviceDefinition, toner);
        if (level.tonerLevel==-3) level.tonerPercentLevel=tonerPercentLevel;
        
        // A percent of -99999 after the calculation counts as a failed read and sets the
        // TonerLevels warning flag below.
        if (level.tonerPercentLevel==-99999) {
            LogHandler.getHandler(LogManager.logger).logSnmp.warning(String.format("Unable to receive Supply Level for Device: %s/%s - %s/%s and Supply %d - %s",device.name,device.ipAddress,device.manufacturer,device.model,toner.tonerIndex,toner.tonerDescription));
            successFlag&=false;
        };
        
        int addRes=0;
        // An invalid level skips addTonerLevel; its result code tells whether the new level was
        // inconsistent or a possible supply change.
        if (invalidLevel) {
            addRes=TonerLevelList.INCONSISTENT;
            toner.setDownIncLevel(device,level,toner.tonerLevels.getMaxLevel());
        } else addRes=toner.tonerLevels.addTonerLevel(level, false, deviceDefinition,LogHandler.getHandler(LogManager.logger).logSnmp);

        if (addRes==TonerLevelList.INCONSISTENT) {
            LogHandler.getHandler(LogManager.logger).logSnmp.warning(String.format("Received inconsistent Supply Level for Device: %s/%s - %s/%s and Supply %d - %s. LastLevel: %d -> NewLevel: %d",device.name,device.ipAddress,device.manufacturer,device.model,toner.tonerIndex,toner.tonerDescription,toner.tonerLevels.getMaxLevel().tonerPercentLevel,level.tonerPercentLevel));
            inconsistentFlag|=true;
        } else if (addRes==TonerLevelList.POSSIBLE_CHANGE) {
            // A possible change is only logged and stamped with the simulated date; the level list
            // decides when it becomes a change.
            LogHandler.getHandler(LogManager.logger).logSnmp.info(String.format("Waiting for possible Supply Change for Device: %s/%s - %s/%s and Supply %d - %s. LastLevel: %d -> NewLevel: %d, possibleChangeCount: %d -> lifeCount: %d",device.name,device.ipAddress,device.manufacturer,device.model,toner.tonerIndex,toner.tonerDescription,toner.tonerLevels.getMaxLevel().tonerPercentLevel,level.tonerPercentLevel,toner.possibleChangeLifecount,device.printDevice.counters.getMaxCounter().lifeCount));
            toner.recordTimestamp=currentDate;
        }      

        // Both flags reflect only this call. For example, a good reading for toner 2 clears the
        // TonerLevels bit that a failed toner 1 set just before.
        if (successFlag) device.trackingWarningFlags&=~TrackingWarningFlags.TonerLevels.getValue();
        else device.trackingWarningFlags|=TrackingWarningFlags.TonerLevels.getValue();

        if (inconsistentFlag) device.trackingWarningFlags|=TrackingWarningFlags.TonerLevelsInconsistent.getValue();
        else device.trackingWarningFlags&=~TrackingWarningFlags.TonerLevelsInconsistent.getValue();

        device.printDevice.lastTonerLevelUpdate=currentDate;
    }
    
    /**
     * When round indexes into trayLevels, sets each tray whose index is listed in trayIndices to
     * that round's level and recalculates it. Tray notifications are built under the notification
     * task lock, and the lock is released in finally even when building fails.
     */
    private void injectTrayLevel(NetworkDevice device, DeviceDefinition deviceDefinition) throws Exception {
        if (trayLevels.length>round) {
            for (int i:trayIndices) {
                for (InputTray tray:device.printDevice.inputTrays) {
                    if (tray.trayIndex==i) {
                        System.out.println("Injecting trayLevel for: "+tray.trayDesc+" Value: "+trayLevels[round]);
                        tray.trayLevel=trayLevels[round];
                        tray.calcTrayLevel(device,null);
                    }
                }
            }
        }
        device.printDevice.lastInputTrayLevelUpdate=new Timestamp(new Date().getTime());
        if (ConfigManager.getCurrentConfig().getNotificationConfig().isDoTrayLevelNotification()) {
            try {
                LockManager.getInstance().getNotificationTaskLock();
                AgentManager.getInstance().getNotificationHandler(agentId).buildTrayLevelNotifications(false);
            } catch (Exception e) {
                AgentErrorHandler.handleException(e);
            } finally {
                LockManager.getInstance().freeNotificationTaskLock();
            }             
        };
    }
    
    /**
     * agentId is taken from the current config when the instance is created; round selects the
     * entries of alerts and trayLevels.
     */
    boolean injectMaxLevel=false;
    String agentId = ConfigManager.getCurrentConfig().getAgentId();
    int round=0;

    /**
     * Copies the enum values and the given text, location and time into a new DeviceAlert for the
     * device.
     */
    private DeviceAlert fakeAlert(NetworkDevice device, AlertCodes code,AlertServerityLevels severity,AlertTrainingLevels training,AlertGroups group,int groupidx,int location,String desc, Timestamp alertTime) {
        DeviceAlert alert = new DeviceAlert(device);
        alert.deviceId=device.deviceId;
        alert.alertCode=code.getValue();
        alert.alertGroup=group.getValue();
        alert.alertGroupIndex=groupidx;
        alert.alertRealTime=alertTime;
        alert.alertLevel=severity.getValue();
        alert.alertTrainingLevel=training.getValue();
        alert.alertLocation=location;
        alert.alertDescription=desc;
        return alert;
    }
    
    /**
     * History rows are kept in ascending level-date order, as loadHistoryFile produces them. Per
     * toner, getNext caches the last row it found, so repeated lookups within one row skip the
     * scan.
     */
    public class LevelHistoryList extends HistoryList<TonerLevelHistory> {
        private static final long serialVersionUID = 1L;
        private Map<Integer,TonerLevelHistory> cache=new HashMap();
        
        public Timestamp getMinTimestamp() {
            // Assumes a sorted, non-empty list; an empty one throws.
            return get(0).tonerLevelDate;
        }
        public Timestamp getMaxTimestamp() {
            return get(size()-1).tonerLevelCheckDate;
        }
        public TonerLevelHistory getNext (Timestamp current,int tonerIndex) {
            // Both bounds are inclusive. For example, a row from 08:00 to 12:00 serves 08:00 and
            // 12:00 from the cache.
            TonerLevelHistory cacheLevel=cache.get(tonerIndex);
            if (cacheLevel!=null && 
                    current.getTime()>=cacheLevel.tonerLevelDate.getTime() &&
                        current.getTime()<=cacheLevel.tonerLevelCheckDate.getTime()) return cacheLevel;
            else {
                // Otherwise the first matching row in list order wins and replaces the cache entry
                // for that toner.
                for (TonerLevelHistory level:this) {
                    if (level.tonerIndex==tonerIndex && current.getTime()>=level.tonerLevelDate.getTime() && current.getTime()<=level.tonerLevelCheckDate.getTime() ) {  
                        cache.put(level.tonerIndex, level); 
                        return level; 
                    }
                }
            }
            return null;        
        }
    }
    
    /**
     * Loads a CSV or, for the exact extension "xlsx", an Excel history file. The template
     * definition for parsing comes from the template path. Each row is mapped to a device toner by
     * color and description, falling back to color alone. Rows with no matching toner or an
     * unlisted index are dropped, and the rest are returned sorted and numbered.
     */
    public LevelHistoryList loadHistoryFile(String fileName,NetworkDevice device) throws Exception {
        LevelHistoryList resList=new LevelHistoryList();
        String defFile="/csvFiles/TonerLevelHistory.xml";
        FieldReader impFile=null;
        // Opened before the try, so a missing file throws before any definition is loaded; once
        // open it is closed in finally.
        FileInputStream stream= new FileInputStream(fileName);
        try {
            if (PathUtils.getFileExtension(fileName).equals("xlsx")) impFile=XLSFile.loadDefinition(AgentManager.getInstance().getConfigHandler(agentId).getSystemConfig().getTemplatePath()+defFile);
            else impFile=CSVFile.loadDefinition(AgentManager.getInstance().getConfigHandler(agentId).getSystemConfig().getTemplatePath()+defFile);
            ((IORenderer) impFile).openIn(stream);
            ((IORenderer) impFile).readHeader();
            // Rejects a file whose header does not fit the definition.
            if (!impFile.matchesDefinition()) throw new Exception("Invalid input format");
            while (((IORenderer) impFile).readLine()) {
                  TonerLevelHistory inLevel=new TonerLevelHistory();
                  impFile.getFieldValues(inLevel, null);
                  RenderField col=impFile.getFieldBySourceName("tonerColorName");
                  if (col!=null) {
                      // "keine" and "none" (any case) mean no color and map to -1; other texts go
                      // through the color translation.
                      if (col.getValue().toString().equalsIgnoreCase("keine") || col.getValue().toString().equalsIgnoreCase("none")) 
                          inLevel.tonerColor=-1;
                      else
                          inLevel.tonerColor=TonerColors.getFromText(TonerColors.translateColorString(col.getValue().toString())).getValue();
                  }
              
                  Toner toner = device.printDevice.toners.getByColorAndDescription(inLevel.tonerColor, inLevel.tonerDescription);
                  if (toner==null) toner = device.printDevice.toners.getByColor(inLevel.tonerColor);
                  if (toner!=null) {
                        inLevel.tonerIndex=toner.tonerIndex;
                        if (StringUtils.isNullOrEmpty(injectorUsedToners) || injectorUsedToners.contains(";"+inLevel.tonerIndex+";")) {
                        
                            // Truncates both dates to the whole minute, so the rows line up with
                            // the minute-based time steps. For example, 09:13:45.5 becomes
                            // 09:13:00.
                            inLevel.tonerLevelDate.setNanos(0);
                            inLevel.tonerLevelCheckDate.setNanos(0);
                            inLevel.tonerLevelDate.setSeconds(0);
                            inLevel.tonerLevelCheckDate.setSeconds(0);
                        
                            resList.add(inLevel);
                        }
                  }
            }
        } finally {
            stream.close();
        }
        
        // Sorts ascending by tonerLevelDate; the ids are given after sorting, so they run 1, 2, 3
        // … in date order.
        Map<String,String> sort = new HashMap();
        sort.put("tonerLevelDate", "ASC");
        resList.sortBy(sort);
        int lvId=0;
        for (TonerLevelHistory level:resList) {
            lvId++;
            level.tonerLevelId=lvId;
        }
        return resList;
    }
	
    
	/**
	 * Serves only as the task argument to getNextExecutionTime; runTask does nothing and returns
	 * false.
	 */
	public class dummyTask extends Task {
        public dummyTask(String taskId) {
            super(taskId);
        }

        @Override
        public boolean runTask() {
            return false;
        }
	}

	/**
	 * One flag per round for injectAlerts; all 21 are false, so that method adds no alert in any
	 * round.
	 */
	public boolean[] alerts = {false, false, false, false, false, false, false, false, false, false, false, false,
	        false, false, false, false, false, false, false, false, false};
	/**
	 * Tray indexes whose level injectTrayLevel sets.
	 */
	public int[] trayIndices = {3};
	/**
	 * Tray level per round for injectTrayLevel; rounds from 10 on leave the trays unchanged.
	 */
	public int[] trayLevels = {250, 200, 150, 100, 80, 60, 40, 20, 10, 0};
	
}
