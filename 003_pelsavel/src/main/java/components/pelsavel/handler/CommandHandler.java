/*
 * Runs agent commands for one agent, such as supply orders and changes, accepting levels, device
 * refreshes, updates, log upload, sync and service restart, and reports each result as a status
 * string. On a server site, runCmd only puts the command in the in-memory remoteCommands queue.
 * Otherwise it picks a logger, and a switch sends the command to a private worker.
 * runRemoteCommands later empties that queue in priority order. Workers that read devices take the
 * SNMP and local-agent locks, refresh and persist the device data, and then, in a finally block,
 * push the device to the sync handler with a RemoteCommand tag, so the push happens even when a
 * check throws.
 */
package components.pelsavel.handler;

import components.base.error.ErrorHandler;
import components.base.exceptions.LoggedException;
import components.base.log.LogManager;
import components.base.utils.StringUtils;
import components.base.version.UpdateRequest;
import components.core.device.NetworkDevice;
import components.core.device.Toner;
import components.core.device.enums.DeviceTypes;
import components.core.device.enums.TrackingWarningFlags;
import components.core.error.AgentErrorHandler;
import components.core.handler.LogHandler;
import components.core.interfaces.CommandEnum;
import components.core.interfaces.ICommandHandler;
import components.core.localagent.LocalAgentCore;
import components.core.localagent.LocalAgentRequest;
import components.core.locale.ThreadLocalizer;
import components.core.manager.LockManager;
import components.core.snmp.DeviceWalker;
import components.core.snmp.SnmpCore;
import components.core.sync.RemoteCommand;
import components.core.sync.RemoteCommandList;
import components.core.update.UpdateProductTypes;
import components.snmp.SnmpApiExceptions;
import components.snmp.SnmpRequest;
import components.pelsavel.backend.AgentBackendService;
import components.pelsavel.interfaces.IAgentHandlers;
import components.pelsavel.manager.AgentManager;
import components.pelsavel.manager.ConfigManager;
import components.pelsavel.sync.PelsaVelSyncHandler;
import components.pelsavel.update.SystemUpdater;

import java.sql.Timestamp;
import java.util.Date;
import java.util.logging.Logger;

/**
 * Handles commands for a single agent. Because the constructor is private, instances come only
 * from getNewInstance, which sets agentId and the queue before returning.
 */
public class CommandHandler implements ICommandHandler {
	
    /**
     * The key passed to every AgentManager lookup here: device, license, store, config and
     * agent-handler holder. It is also the key for the sync handler instance. syncAgent is the one
     * exception, since it uses the agent id of ConfigManager's current config.
     */
    protected  String                                          agentId;

    /**
     * Queue of commands recorded on the server side. addRemoteCommand appends to it, and
     * runRemoteCommands removes each entry after running it.
     */
    private RemoteCommandList remoteCommands;

    // ------------------------------------------------------------------------
    // Constructor
    // ------------------------------------------------------------------------
    
    private CommandHandler() {
	    
    }
    
    /**
     * Factory that needs no setup order. The caller gets a handler bound to agentId with an empty
     * queue, and agentId is not checked here.
     */
    public static ICommandHandler getNewInstance(String agentId) throws Exception {

	CommandHandler instance = new CommandHandler();
        instance.agentId = agentId;

        // Each handler gets its own list, so commands queued for one agent never appear in another
        // agent's queue.
        instance.remoteCommands = new RemoteCommandList();
	return instance;

    }
    
	// ------------------------------------------------------------------------
	// RemoteCommand handling
	// ------------------------------------------------------------------------

    public synchronized RemoteCommandList getRemoteCommands() {
        // Returns the live list, not a copy. Anything a caller adds or removes changes what
        // runRemoteCommands will process.
        return this.remoteCommands;
    }

    // ------------------------------------------------------------------------

    public void addRemoteCommand(CommandEnum cmd, String deviceId, String tonerId, String stringValue) {

        // --------------------------------------------------------------------
        // Create Remote Command DTO
        // --------------------------------------------------------------------
        RemoteCommand rcmd = new RemoteCommand();
        // Stamps the record with the current wall-clock time in milliseconds at the moment it is
        // queued.
        rcmd.recordTimestamp    = new Timestamp(new Date().getTime());;
        rcmd.deviceId           = deviceId; 
        rcmd.tonerId            = tonerId;
        rcmd.stringValue        = stringValue;
        // sessionId is left unset. Queued commands later run through the five-argument runCmd,
        // which passes a null session anyway.
        rcmd.remoteCmd          = cmd;

        // --------------------------------------------------------------------
        // Add to RemoteCommands List
        // --------------------------------------------------------------------
        this.remoteCommands.add(rcmd);

    }

    // ------------------------------------------------------------------------
    // Remote Command handling
    // ------------------------------------------------------------------------

    @Override
    public String runCmd(CommandEnum cmd, String deviceId, String tonerId, String stringValue, boolean isRemoteCmd) throws Exception {
        // Convenience overload for callers without a remote session. The null sessionId reaches
        // every worker's sendDeviceData call.
        return this.runCmd(cmd, deviceId, tonerId, stringValue, isRemoteCmd, null);
    }
    
    /**
     * Full dispatcher. Status strings seen by callers include "success", "" (device not found),
     * "failed", "no update", "invalid command", and some localized texts. Validation problems are
     * thrown as exceptions instead.
     */
    public String runCmd(CommandEnum cmd, String deviceId, String tonerId, String stringValue, boolean isRemoteCmd, String sessionId) throws Exception {

        // --------------------------------------------------------------------
        // Server side only queues the Command as Remote Command
        // --------------------------------------------------------------------
        if (AgentManager.getInstance().isServerSite()) {

            // On a server site, nothing runs locally. The command is only appended to
            // remoteCommands, with its timestamp and arguments.
            this.addRemoteCommand(cmd, deviceId, tonerId, stringValue);

            // The caller gets the localized "remote command requested" text, not "success", so a
            // success check on the result does not pass.
            return ThreadLocalizer.getRestLocalizer().remoteCmdRequested;

        } 
        
        // --------------------------------------------------------------------
        // Select Logger
        // --------------------------------------------------------------------
        Logger        log = null;
        // Remote commands are logged to the sync log.
        if (isRemoteCmd) {
            log = LogManager.logger.getLogSync();
        }
        // Falls back to the general log for local commands, or when getLogSync returned null, so
        // the logExecuting calls below usually get a logger.
        if (log == null) {
            log = LogManager.logger.getLog();
        }
        
        // Each case logs the call under a method name and returns the worker's own result
        // directly, so no case falls through to the next.
        switch (cmd) {
            
            case AcceptIncLevels: 
                logExecuting(log, "acceptLevels", isRemoteCmd, deviceId, tonerId);
                return this.acceptLevels(deviceId, tonerId, sessionId);
                
            case ChangeSupply: 
                logExecuting(log, "changeSupply", isRemoteCmd, deviceId, tonerId);
                return this.changeSupply(deviceId, tonerId, sessionId);

            case OrderSupply:         
                logExecuting(log, "orderSupply", isRemoteCmd, deviceId, tonerId);
                return this.orderSupply(deviceId, tonerId, sessionId);

            case ResetSupplyOrder:
                logExecuting(log, "clearLastOrder", isRemoteCmd, deviceId, tonerId);
                return this.clearLastOrder(deviceId, tonerId, sessionId);

            // The log line reads clearLastOrder, the same as for ResetSupplyOrder. The worker
            // called is cancelLastOrder, which differs by passing false to Toner.clearLastOrder.
            case CancelSupplyOrder:
                logExecuting(log, "clearLastOrder", isRemoteCmd, deviceId, tonerId);
                return this.cancelLastOrder(deviceId, tonerId, sessionId);

            case UpdateDevice: 
                // The three-argument logger overload prints only deviceId, e.g. "CommandHandler
                // executing Cmd: updateDevice(17)".
                logExecuting(log, "updateDevice", isRemoteCmd, deviceId);
                return this.updateDevice(deviceId, sessionId);

            case UpdateDeviceFull:
                logExecuting(log, "updateDeviceFull", isRemoteCmd, deviceId);
                return this.updateDeviceFull(deviceId, sessionId);

            case AgentUpdate: 
                logExecuting(log, "agentUpdate", isRemoteCmd);
                return this.agentUpdate();

            case ModelUpdate: 
                logExecuting(log, "modelUpdate", isRemoteCmd);
                return this.modelUpdate();

            case KeyUpdate: 
                logExecuting(log, "keyUpdate", isRemoteCmd);
                return this.keyUpdate();

            case ResetSupplyChange:
                logExecuting(log, "clearLastChange", isRemoteCmd, deviceId, tonerId);
                return this.clearLastChange(deviceId, tonerId, sessionId);

            case DoDeviceWalk:
                // The two-value logger overload prints stringValue here, where the supply commands
                // print tonerId in that position.
                logExecuting(log, "doDeviceWalk", isRemoteCmd, deviceId, stringValue);
                return this.doDeviceWalk(deviceId, stringValue, sessionId);

            case SendLogFiles:
                logExecuting(log, "sendLogFiles", isRemoteCmd);
                return this.sendLogFiles();

            case ReasignParts: 
                logExecuting(log, "reasignParts", isRemoteCmd);
                return this.reassignParts();

            case SyncNow: 
                logExecuting(log, "syncNow", isRemoteCmd);
                // SyncNow and Syncfull share syncAgent and differ only in the full flag, false
                // here and true below.
                return this.syncAgent(false);

            case Syncfull: 
                logExecuting(log, "syncfull", isRemoteCmd);
                return this.syncAgent(true);

            case RestartService: 
                logExecuting(log, "restartService", isRemoteCmd);
                return this.restartService();

            default:
                break;
            
        }

        // Reached only through the default branch. Unknown commands produce this text instead of
        // an exception.
        return "invalid command";

    }

    // ------------------------------------------------------------------------
    
    private void logExecuting(Logger log, String methodName, boolean isRemoteCmd) {
        
        // All three overloads skip logging when no logger is given, so a null from both LogManager
        // getters never throws here.
        if (log != null) {
            log.info("CommandHandler executing "+(isRemoteCmd ? "RemoteCmd: " : "Cmd: ")+methodName+"()");
        }
        
    }
    
    private void logExecuting(Logger log, String methodName, boolean isRemoteCmd, String deviceId) {
        
        // Builds, for example, "CommandHandler executing RemoteCmd: updateDeviceFull(17)" when
        // isRemoteCmd is true.
        if (log != null) {
            log.info("CommandHandler executing "+(isRemoteCmd ? "RemoteCmd: " : "Cmd: ")+methodName+"("+deviceId+")");
        }
        
    }
    
    private void logExecuting(Logger log, String methodName, boolean isRemoteCmd, String deviceId, String stringValue) {
        
        if (log != null) {
            // Used with either tonerId or stringValue as the second value, e.g. "…Cmd:
            // changeSupply(17, 2)".
            log.info("CommandHandler executing "+(isRemoteCmd ? "RemoteCmd: " : "Cmd: ")+methodName+"("+deviceId+", "+stringValue+")");
        }
        
    }
    
    // ------------------------------------------------------------------------

    public void runRemoteCommands() {

        // Sizes an array to the current queue length as a snapshot. Removing entries inside the
        // loop then cannot disturb iteration.
        RemoteCommand[] cmdArray = new RemoteCommand[this.remoteCommands.size()];
        // toArray copies the prioritised list into the array, so higher-priority commands run
        // first.
        cmdArray = this.remoteCommands.sortByPrio().toArray(cmdArray);

        for (RemoteCommand cmd : cmdArray) {
            
            try {
                
                // Runs each command as a remote command with no session. Only the exact string
                // "success" counts, so "", "failed", "no update" and localized texts do not
                // request a push.
                if (this.runCmd(cmd.remoteCmd, cmd.deviceId, cmd.tonerId, cmd.stringValue, true).equals("success")) {
                    
                    // Marks this agent's config so a push sync follows a successful command.
                    AgentManager.getInstance().getConfigHandler(this.agentId).setPushSyncRequested(true);
                    
                }

            } catch (Exception e) {

                // An exception is logged to the sync log without rethrowing, so one failing
                // command does not stop the rest of the batch.
                ErrorHandler.handleException(LogManager.logger.getLogSync(), e, true);

            } finally {

                // Removes the command in finally, whether it succeeded, failed or threw, so a
                // command is attempted once per call and never retried from the queue.
                this.remoteCommands.remove(cmd);

            }
            
        } // loop Commands

    }

    // ------------------------------------------------------------------------
    
    @Override
    public void runRemoteCommand(RemoteCommand rcmd) {
        
        // Runs a single RemoteCommand directly, with its own sessionId, so the worker's device
        // push carries the originating session. It does not touch remoteCommands or request a push
        // sync.
        try {

            // Branches only when the worker returns exactly "success"; any other string skips the
            // switch.
            if (this.runCmd(rcmd.remoteCmd, rcmd.deviceId, rcmd.tonerId, rcmd.stringValue, true, rcmd.sessionId).equals("success")) {

                switch (rcmd.remoteCmd) {

                    case AcceptIncLevels:
                        break;

                    case ChangeSupply:
                        break;

                    case OrderSupply:
                        break;

                    case UpdateDevice:
                        break;

                    case UpdateDeviceFull:
                        break;

                    case ResetSupplyChange:
                        break;

                    case ResetSupplyOrder:
                        break;

                    default:
                        break;
                }

            }

        } catch (Exception e) {

            // Errors go to the sync log and are not passed back to the caller.
            ErrorHandler.handleException(LogManager.logger.getLogSync(), e, true);

        } 
        
    }
    
    // ------------------------------------------------------------------------
    
    private RemoteCommand createRemoteCommand(CommandEnum cmd, String deviceId, String tonerId, String stringValue) {
        
        // Builds the same DTO as addRemoteCommand without queueing it. Workers use it only as the
        // tag describing which command produced the device data they push.
        RemoteCommand rcmd = new RemoteCommand();
        rcmd.recordTimestamp = new Timestamp(new Date().getTime());
        rcmd.deviceId        = deviceId;
        rcmd.tonerId         = tonerId;
        rcmd.stringValue     = stringValue;
        rcmd.remoteCmd       = cmd; 
                
        return rcmd;
        
    }
    
    // ------------------------------------------------------------------------
    
    private String doDeviceWalk(String deviceId, String stringValue, String remoteSessionId) throws Exception {

        // Rejects any deviceId that StringUtils.isNullOrEmptyOrZero flags, before any lookup is
        // made.
        if (!StringUtils.isNullOrEmptyOrZero(deviceId)) {

            NetworkDevice  device = AgentManager.getInstance().getDeviceHandler(this.agentId).getDeviceById(deviceId);
            // Asks the definition handler for a MIB walk of the device, passing null, null and
            // false for its other arguments.
            DeviceWalker walker = AgentManager.getInstance().
                                                getDefinitionHandler(this.agentId).
                                                mibWalk(device, null, null, false);
            // A null walker means nothing is saved, yet the method still returns "success".
            if (walker != null) {
                
                walker.saveWalk();
                
            }

            return "success";
            
        } else {
            
            // A missing id is reported as a plain Exception, which runRemoteCommands and
            // runRemoteCommand catch and log.
            throw new Exception("Required Parameters: deviceId");
            
        }
        
    }

    // ------------------------------------------------------------------------
    
    private String updateDevice(String deviceId, String remoteSessionId) throws Exception {

        // Light refresh of one device. Unlike doDeviceWalk, every path here ends with a device
        // push to the sync handler.
        if (!StringUtils.isNullOrEmptyOrZero(deviceId)) {

            NetworkDevice  device = AgentManager.getInstance().getDeviceHandler(this.agentId).getDeviceById(deviceId); 
            // The try/finally makes the device push in the finally block run after license, MAC
            // and reachability failures too, so the sync side sees the device state either way.
            try {

                if (device.isPrinter() || device.isScanner()) {

                    // Keys are checked before the license flags are read, so both flags reflect
                    // that check.
                    AgentManager.getInstance().getLicenseHandler(this.agentId).checkKeys();

                    // Outcomes: hasLicense=false with useLicense=true gives noLicense;
                    // useLicense=false gives licenseDeactivated whatever hasLicense is; only both
                    // true goes on to fetch data.
                    if (!device.hasLicense  && device.useLicense) {

                        throw new LoggedException(ThreadLocalizer.getRestLocalizer().noLicense);

                    }

                    if (!device.useLicense) {

                            throw new LoggedException(ThreadLocalizer.getRestLocalizer().licenseDeactivated);

                    }

                    // Printers and scanners get the full-update option set here. updateDeviceFull
                    // uses the add options instead.
                    NetworkDevice.setFullUpdateOptions(device);
                    
                    // Fetches and then persists through the device handler, in that order, so only
                    // freshly fetched values are stored.
                    AgentManager.getInstance().getDeviceHandler(this.agentId).fetchDeviceData(device, "manual Device update");
                    AgentManager.getInstance().getDeviceHandler(this.agentId).persistFetchedDeviceData(device);

                } else {

                    // Other device types are configured with the add options and stored through
                    // the store handler's persistDeviceFull.
                    NetworkDevice.setDeviceAddOptions(device);
                    AgentManager.getInstance().getDeviceHandler(this.agentId).fetchDeviceData(device, "manual Device update");
                    AgentManager.getInstance().getStoreHandler(this.agentId).persistDeviceFull(device);

                }

                // Bit test on the tracking flags: any flag word with the DeviceValidate bit set
                // makes the AND non-zero. The check runs after persisting, so the fetched data is
                // already stored when the error is thrown.
                if ((device.trackingWarningFlags & TrackingWarningFlags.DeviceValidate.getValue()) > 0) {

                        throw new LoggedException(ThreadLocalizer.getRestLocalizer().deviceMacInvalid);

                }

                // Unreachability is checked last, after data was fetched and stored and after the
                // MAC check.
                if (!device.isReachable) {

                    LoggedException ex       = new LoggedException(ThreadLocalizer.getRestLocalizer().deviceNotReachable);
                    // Attaches the SNMP error recorded for this IP address, when
                    // SnmpApiExceptions.pop returns one, as the cause of the message.
                    Exception       cause    = SnmpApiExceptions.pop(device.ipAddress);
                    if (cause != null) {
                        ex.initCause(cause);
                    }

                    // Wraps the localized exception once more, so callers see the message as the
                    // cause of the thrown LoggedException.
                    throw new LoggedException(ex);

                }

            } finally {

                // Pushes the device tagged as UpdateDevice, with empty toner and value fields and
                // the caller's session id.
                PelsaVelSyncHandler
                    .getInstance(this.agentId)
                        .sendDeviceData(device, createRemoteCommand(CommandEnum.UpdateDevice, deviceId, "", ""), remoteSessionId);

            }
            
            // Reached only when none of the checks threw.
            return "success";
            
        } else {
            
            throw new Exception("Required Parameters: deviceId");
            
        }
        
    }
    
    // ------------------------------------------------------------------------

    private String updateDeviceFull(String deviceId, String remoteSessionId) throws Exception {
        
        // Same flow as updateDevice, but uses the add option set for printers and scanners as well
        // and tags the push as UpdateDeviceFull.
        if (!StringUtils.isNullOrEmptyOrZero(deviceId)) {

            NetworkDevice  device = AgentManager.getInstance().getDeviceHandler(this.agentId).getDeviceById(deviceId); 
            try {

                if (device.isPrinter() || device.isScanner()) {
                    
                    AgentManager.getInstance().getLicenseHandler(this.agentId).checkKeys();
                    
                    if (!device.hasLicense  && device.useLicense) {
                        
                        throw new LoggedException(ThreadLocalizer.getRestLocalizer().noLicense);
                        
                    }
                    
                    if (!device.useLicense) {

                        throw new LoggedException(ThreadLocalizer.getRestLocalizer().licenseDeactivated);
                        
                    }
                    
                    // Here both branches set the same options and differ only in the persistence
                    // path: device handler for printers and scanners, store handler for the rest.
                    NetworkDevice.setDeviceAddOptions(device);    
                    // The reason text "manual full Device update" tells this fetch apart from the
                    // light update's.
                    AgentManager.getInstance().getDeviceHandler(this.agentId).fetchDeviceData(device, "manual full Device update");
                    AgentManager.getInstance().getDeviceHandler(this.agentId).persistFetchedDeviceData(device);
                    
                } else {
                    
                    NetworkDevice.setDeviceAddOptions(device);
                    AgentManager.getInstance().getDeviceHandler(this.agentId).fetchDeviceData(device, "manual full Device update");
                    AgentManager.getInstance().getStoreHandler(this.agentId).persistDeviceFull(device);
                    
                }
                
                // Same flag test as updateDevice, again applied after the data is stored.
                if ((device.trackingWarningFlags & TrackingWarningFlags.DeviceValidate.getValue()) > 0) {

                    throw new LoggedException(ThreadLocalizer.getRestLocalizer().deviceMacInvalid);

                }

                if (!device.isReachable) {

                    LoggedException ex       = new LoggedException(ThreadLocalizer.getRestLocalizer().deviceNotReachable);
                    Exception       cause    = SnmpApiExceptions.pop(device.ipAddress);
                    if (cause != null) {
                        ex.initCause(cause);
                    }

                    throw new LoggedException(ex);

                }

            } finally {

                // The sync push runs in finally, so a license or reachability failure still sends
                // the device state.
                PelsaVelSyncHandler
                    .getInstance(this.agentId)
                        .sendDeviceData(device, createRemoteCommand(CommandEnum.UpdateDeviceFull, deviceId, "", ""), remoteSessionId);


            }
            
            return "success";
            
        } else {
            
            throw new Exception("Required Parameters: deviceId");
            
        }
        
    }

    // ------------------------------------------------------------------------
    
    private String orderSupply(String deviceId, String tonerId, String remoteSessionId) throws Exception {
        
        // Declared outside both try blocks so the outer finally can close the SNMP session.
        SnmpRequest     request         = null;
        
        try {

            // A missing device returns "" and skips the inner block, so no device push happens.
            NetworkDevice    device          = AgentManager.getInstance().getDeviceHandler(this.agentId).getDeviceById(deviceId);
            if (device == null) {
                
                return "";
                
            }
            
            // The inner try/finally sends the device push. The outer finally then frees the locks
            // and closes the session, so the push happens while both locks are still held.
            try {

                // Takes the SNMP lock before the local-agent lock. The outer finally frees them in
                // reverse order.
                LockManager.getInstance().getSnmpLock();
                LockManager.getInstance().getLocalAgentLock();

                // Without a validated request, nothing is read from the device and the checks
                // below use the values already in memory.
                request = SnmpCore.getInstance().getNewValidatedRequest(device, device.getSnmpSetting());
                if (request != null) {

                    // Reads counters first, then levels for tonerId only. The boolean pair false,
                    // true differs from the true, false pair used by acceptLevels.
                    SnmpCore.getInstance().getDevicePrintCounters(device, request, false);
                    SnmpCore.getInstance().getDeviceTonersLevels(device, request, tonerId, false, true);

                }
                
                // Refuses the order when the DeviceValidate bit is set after the fresh read.
                if ((device.trackingWarningFlags & TrackingWarningFlags.DeviceValidate.getValue()) > 0) {

                    throw new LoggedException(ThreadLocalizer.getRestLocalizer().deviceMacInvalid);

                }

                Toner toner = device.printDevice.toners.getById(tonerId);
                // An order that is already open blocks a new one. An order that was canceled
                // allows ordering again.
                if (toner.isTonerOrdered && !toner.isOrderCanceled) {
                    
                    throw new LoggedException(ThreadLocalizer.getRestLocalizer().supplyAllreadyOrdered);
                    
                }

                // Persists the fresh counters and levels through the nine-argument overload before
                // the order is built from them.
                AgentManager.getInstance().getDeviceHandler(this.agentId).persistFetchedDeviceData(device, true, true, false, false, false, false, false, false);
                // Looks the toner up again by id and builds a manual order for it.
                AgentManager.getInstance().getDeviceHandler(this.agentId).buildTonerOrder(device, device.printDevice.toners.getById(tonerId), true, false, null);

                // Writes the audit line only when the SNMP log is configured.
                if (device != null && LogHandler.getHandler(LogManager.logger).logSnmp != null) {
                    
                    LogHandler.getHandler(LogManager.logger)
                        .logSnmp
                            .info("Manual SupplyOrder executed for device: " + device.getDeviceLogShort()
                                     +" Supply: "+toner.tonerIndex+" - "+toner.tonerDescription);
                    
                }

            } finally {

                // Tags the push as OrderSupply. Only deviceId is filled in, and the toner field is
                // left empty.
                PelsaVelSyncHandler
                    .getInstance(this.agentId)
                        .sendDeviceData(device, createRemoteCommand(CommandEnum.OrderSupply, deviceId, "", ""), remoteSessionId);

            }
                    
            // Returned after the inner finally has pushed the device and before the outer finally
            // frees the locks.
            return "success";
            
        } finally {
        
            // Runs on every exit, including the early "" return and thrown exceptions.
            LockManager.getInstance().freeLocalAgentLock();
            LockManager.getInstance().freeSnmpLock();
            
            // request is still null when validation failed or the method left early, so the
            // session is closed only when it was opened.
            if (request != null) {
            
                request.closeSession();
                
            }   

            request = null;        
            
        }

    }

    // ------------------------------------------------------------------------
    
    private String clearLastOrder(String deviceId, String tonerId, String remoteSessionId) throws Exception {

        // Resets the toner's order state locally, with no locks and no SNMP read.
        NetworkDevice    device      = AgentManager.getInstance().getDeviceHandler(this.agentId).getDeviceById(deviceId);
        if (device != null) {

            Toner toner = device.printDevice.toners.getById(tonerId);
            // An unknown tonerId changes nothing, but the device is still pushed and "success" is
            // returned.
            if (toner != null)
                toner.clearLastOrder(true);
            
            // The audit line needs both the toner and the SNMP log, because it prints the toner's
            // index and description.
            if (toner != null && LogHandler.getHandler(LogManager.logger).logSnmp != null) {
                
                LogHandler.getHandler(LogManager.logger)
                    .logSnmp
                        .info("Clear Last Order executed for device: " + device.getDeviceLogShort()
                                 +" Supply: "+toner.tonerIndex+" - "+toner.tonerDescription);
                
            }

            // The push sits outside any try, so it runs only when the steps above do not throw.
            PelsaVelSyncHandler
                .getInstance(this.agentId)
                    .sendDeviceData(device, this.createRemoteCommand(CommandEnum.ResetSupplyOrder, deviceId, "", ""), remoteSessionId);

            return "success";
            
        } else {
            
            // An unknown device gives "" and no push.
            return "";
            
        }

    }

    // ------------------------------------------------------------------------
    
    private String cancelLastOrder(String deviceId, String tonerId, String remoteSessionId) throws Exception {

        // Same flow as clearLastOrder, apart from the false argument and the CancelSupplyOrder
        // tag.
        NetworkDevice    device      = AgentManager.getInstance().getDeviceHandler(this.agentId).getDeviceById(deviceId);
        if (device != null) {

            Toner toner = device.printDevice.toners.getById(tonerId);
            // Passes false where clearLastOrder passes true. That flag is the only difference in
            // the toner call between reset and cancel.
            if (toner != null)
                toner.clearLastOrder(false);
            
            if (toner != null && LogHandler.getHandler(LogManager.logger).logSnmp != null) {
                
                LogHandler.getHandler(LogManager.logger)
                    .logSnmp
                        .info("Cancel Last Order executed for device: " + device.getDeviceLogShort()
                                 +" Supply: "+toner.tonerIndex+" - "+toner.tonerDescription);
                
            }

            PelsaVelSyncHandler
                .getInstance(this.agentId)
                    .sendDeviceData(device, this.createRemoteCommand(CommandEnum.CancelSupplyOrder, deviceId, "", ""), remoteSessionId);
            
            return "success";

        } else {

            return "";

        }

    }

    // ------------------------------------------------------------------------
    
    private String clearLastChange(String deviceId, String tonerId, String remoteSessionId) throws Exception {

        // Resets the toner's last change locally, with the same lookup, logging and push pattern
        // as clearLastOrder.
        NetworkDevice    device      = AgentManager.getInstance().getDeviceHandler(this.agentId).getDeviceById(deviceId);
        if (device != null) {

            Toner toner = device.printDevice.toners.getById(tonerId);
            if (toner != null)
                toner.clearLastChange();
            
            if (toner != null && LogHandler.getHandler(LogManager.logger).logSnmp != null) {
                
                LogHandler.getHandler(LogManager.logger)
                    .logSnmp
                        .info("Clear Last Change executed for device: " + device.getDeviceLogShort()
                                 +" Supply: "+toner.tonerIndex+" - "+toner.tonerDescription);
                
            }

            // Tagged ResetSupplyChange, matching the CommandEnum case that leads here.
            PelsaVelSyncHandler
                .getInstance(this.agentId)
                    .sendDeviceData(device, this.createRemoteCommand(CommandEnum.ResetSupplyChange, deviceId, "", ""), remoteSessionId);
            
            return "success";
            
        } else {
            
            return "";
                        
        }
        
    }

    // ------------------------------------------------------------------------
    
    private String changeSupply(String deviceId, String tonerId, String remoteSessionId) throws Exception {
        
        // Same lock, session and finally structure as orderSupply, but records a supply change
        // instead of an order.
        SnmpRequest     request         = null;
        
        try {

            NetworkDevice    device          = AgentManager.getInstance().getDeviceHandler(this.agentId).getDeviceById(deviceId);
            if (device == null) {
                
                return "";
                
            }
            
            try {

                // Same lock order as orderSupply, SNMP then local agent, so the two commands take
                // their locks in one consistent order.
                LockManager.getInstance().getSnmpLock();
                LockManager.getInstance().getLocalAgentLock();

                request = SnmpCore.getInstance().getNewValidatedRequest(device, device.getSnmpSetting());
                if (request != null) {

                    SnmpCore.getInstance().getDevicePrintCounters(device, request, false);
                    SnmpCore.getInstance().getDeviceTonersLevels(device, request, tonerId, false, true);

                }

                // MAC validation is checked before anything is persisted or built.
                if ((device.trackingWarningFlags & TrackingWarningFlags.DeviceValidate.getValue()) > 0) {

                    throw new LoggedException(ThreadLocalizer.getRestLocalizer().deviceMacInvalid);

                }

                // Eight-argument persist overload: stores the fresh counters and levels before the
                // change is recorded.
                AgentManager.getInstance().getDeviceHandler(this.agentId).persistFetchedDeviceData(device, true, true, false, false, false, false, false);

                // There is no already-changed check, so repeated calls each build a new change.
                Toner toner = device.printDevice.toners.getById(tonerId);
                // Builds the manual toner change from the toner's freshly read state.
                AgentManager.getInstance().getDeviceHandler(this.agentId).buildTonerChange(device, toner, true, null);

                if (device != null && LogHandler.getHandler(LogManager.logger).logSnmp != null) {
                    
                    LogHandler.getHandler(LogManager.logger)
                        .logSnmp
                            .info("Manual SupplyChange executed for device: " + device.getDeviceLogShort()
                                     +" Supply: "+toner.tonerIndex+" - "+toner.tonerDescription);
                    
                }
                
            } finally {

                // Tagged ChangeSupply with only deviceId filled in.
                PelsaVelSyncHandler
                    .getInstance(this.agentId)
                        .sendDeviceData(device, this.createRemoteCommand(CommandEnum.ChangeSupply, deviceId, "", ""), remoteSessionId);
                
            }
                    
            return "success";
            
        } finally {
        
            LockManager.getInstance().freeLocalAgentLock();
            LockManager.getInstance().freeSnmpLock();
            
            if (request != null) {
            
                request.closeSession();
                
            }   

            request = null;        
            
        }

    }
    
    // ------------------------------------------------------------------------
    
    private String acceptLevels(String deviceId, String tonerId, String remoteSessionId) throws Exception {

        // Exactly one of these is opened, depending on the device type. The outer finally closes
        // whichever is non-null.
        SnmpRequest     request         = null;
        LocalAgentRequest laRequest      = null;
        
        try {

            // Unlike the other supply commands, tonerId may be empty here, which accepts levels
            // for the whole device.
            NetworkDevice    device          = AgentManager.getInstance().getDeviceHandler(this.agentId).getDeviceById(deviceId);
            if (device == null) {
                
                return "";
                
            }
            
            try {

                LockManager.getInstance().getSnmpLock();
                LockManager.getInstance().getLocalAgentLock();

                // Local-agent devices are read through LocalAgentCore. All other types go through
                // SNMP.
                if (device.deviceType == DeviceTypes.SCLocalAgent.getValue()) {

                    laRequest = LocalAgentCore.getInstance(this.agentId).getNewRequest(device);
                    if (laRequest != null) {

                        try {

                            // A refused connection returns "failed" from inside the inner try.
                            // Both finally blocks still run, so the device is pushed and the locks
                            // are freed.
                            if (!LocalAgentCore.getInstance(this.agentId).connectAgent(device, laRequest, true)) {

                                return "failed";

                            }

                        } catch (Exception e) {

                            // A connection exception is handled without aborting, and execution
                            // continues to the update below.
                            AgentErrorHandler.handleException(e, device);

                        }

                        // Selects counters, toner list and toner levels as the parts
                        // updateLocalDevice refreshes.
                        device.updateOptions.counters = true;
                        device.updateOptions.toners = true;
                        device.updateOptions.tonerLevels = true;
                        LocalAgentCore.getInstance(this.agentId).updateLocalDevice(device, laRequest, true, tonerId);

                    }

                } else {

                    request = SnmpCore.getInstance().getNewValidatedRequest(device, device.getSnmpSetting());
                    if (request != null) {

                        SnmpCore.getInstance().getDevicePrintCounters(device, request, false);
                        // The true, false flags are the reverse of what orderSupply and
                        // changeSupply pass. These flags are what distinguish accepting levels
                        // from the other supply reads.
                        SnmpCore.getInstance().getDeviceTonersLevels(device, request, tonerId, true, false);

                    }

                }

                // Reachability is tested before the MAC flag, the reverse of the device update
                // methods, and before anything is persisted.
                if (!device.isReachable) {

                    throw new LoggedException(ThreadLocalizer.getRestLocalizer().deviceNotReachable);

                }

                if ((device.trackingWarningFlags & TrackingWarningFlags.DeviceValidate.getValue()) > 0) {

                    throw new LoggedException(ThreadLocalizer.getRestLocalizer().deviceMacInvalid);

                }

                // Persists the accepted levels and counters with the eight-argument overload.
                AgentManager.getInstance().getDeviceHandler(this.agentId).persistFetchedDeviceData(device, true, true, false, false, false, false, false);
                
                // With a tonerId, the audit line names the supply. Otherwise a device-level line
                // is written.
                if (!StringUtils.isNullOrEmpty(tonerId)) {

                    Toner toner = device.printDevice.toners.getById(tonerId);
                    
                    if (device != null && LogHandler.getHandler(LogManager.logger).logSnmp != null) {
                        
                        LogHandler.getHandler(LogManager.logger)
                            .logSnmp
                                .info("Accept inconsistent Levels executed for device: " + device.getDeviceLogShort()
                                         +" Supply: "+toner.tonerIndex+" - "+toner.tonerDescription);
                        
                    }

                    // Returning from here still runs both finally blocks.
                    return "success";
                    
                } 
                
                if (device != null && LogHandler.getHandler(LogManager.logger).logSnmp != null) {
                    
                    LogHandler.getHandler(LogManager.logger)
                        .logSnmp
                            .info("Accept inconsistent Levels executed for device: " + device.getDeviceLogShort());
                    
                }
                
                return "success";
            
            } finally {

                // The only tag that carries tonerId, so the receiving side can tell which supply's
                // levels were accepted.
                PelsaVelSyncHandler
                    .getInstance(this.agentId)
                        .sendDeviceData(device, this.createRemoteCommand(CommandEnum.AcceptIncLevels, deviceId, tonerId, ""), remoteSessionId);
                
            }
            
        } finally {
        
            // Frees the locks in reverse order and then closes whichever session was opened.
            LockManager.getInstance().freeLocalAgentLock();
            LockManager.getInstance().freeSnmpLock();
            
            if (request != null) {
            
                request.closeSession();
                
            }   
            if (laRequest != null) {

                laRequest.closeSession();

            }
            request = null;        
            laRequest = null;        
            
        }
                
    }

    // ------------------------------------------------------------------------

    private String agentUpdate() throws Exception {

        // Looks up the handler holder for this agent, which the updater uses for all of its checks
        // and downloads.
        IAgentHandlers agentData = AgentManager.getInstance().getAgentHandlerHolder(this.agentId);
        LogHandler.getHandler(LogManager.logger).getLog().info("Checking for available Agent Update");

        SystemUpdater systemUpdater = new SystemUpdater();
        // Asks the updater whether an agent package exists. The result's flags and product type
        // decide what happens next.
        UpdateRequest uResponse = systemUpdater.checkForUpdatePackage(agentData, true);
        // The agent package is installed only when it is available, usable and of product type 1.
        if (uResponse.updateAvailable && uResponse.updateUseable && uResponse.productType == 1) {

            systemUpdater.getAgentUpdate(agentData, uResponse);
            return "success";

        } else if (uResponse.updateAvailable && uResponse.productType == UpdateProductTypes.jreUpdate.getValue()) {

            // The JRE branch tests only updateAvailable, then hands the download to the backend
            // service.
            systemUpdater.getJREUpdate(agentData, uResponse, AgentBackendService.getInstance());
            return "success";
            
        }

        // "no update" is not "success", so a queued AgentUpdate with no package does not request a
        // push sync.
        return "no update";

    }

    // ------------------------------------------------------------------------
    
    private String modelUpdate() throws Exception {
        
        IAgentHandlers agentData = AgentManager.getInstance().getAgentHandlerHolder(this.agentId);
        LogHandler.getHandler(LogManager.logger).getLog().info("Checking for available Model Update");
        
        SystemUpdater systemUpdater = new SystemUpdater();
        // Same check-then-fetch pattern as agentUpdate, with no product-type test.
        UpdateRequest uResponse = systemUpdater.checkForModelUpdate(agentData, true);
        if (uResponse.updateAvailable && uResponse.updateUseable) {
          
            // Downloads the model update into the temp path from the agent's system config.
            systemUpdater.getModelUpdate(agentData, uResponse, agentData.getConfigHandler().getSystemConfig().getTempPath()); 
            return "success";
            
        } 
        
        return "no update";
        
    }
    
    // ------------------------------------------------------------------------
    
    private String keyUpdate() throws Exception {

        IAgentHandlers agentData = AgentManager.getInstance().getAgentHandlerHolder(this.agentId);
        LogHandler.getHandler(LogManager.logger).getLog().info("Checking for available License Key Update");

        SystemUpdater systemUpdater = new SystemUpdater();
        // Key updates need both availability and usability, like model updates.
        UpdateRequest uResponse = systemUpdater.checkForKeyUpdate(agentData, true);
        if (uResponse.updateAvailable && uResponse.updateUseable) {

            systemUpdater.getKeyUpdate(agentData, uResponse);
            return "success";

        }

        return "no update";

    }
    
    // ------------------------------------------------------------------------
    
    private String sendLogFiles() throws Exception {

        IAgentHandlers agentData = AgentManager.getInstance().getAgentHandlerHolder(this.agentId);
        LogHandler.getHandler(LogManager.logger).getLog().info("Initiating Sending Agent Logfiles to Server");

        // Only sets a flag in the agent config. The method itself transfers nothing and returns
        // "success" at once.
        agentData.getConfigHandler().setLogSyncRequested(true);
        return "success";

    }

    // ------------------------------------------------------------------------
    
    private String reassignParts() throws Exception {
        
        IAgentHandlers agentData = AgentManager.getInstance().getAgentHandlerHolder(this.agentId);
        LogHandler.getHandler(LogManager.logger).getLog().info("Reasigning Parts");
        
        // Hands the part reassignment to the device handler and reports "success" unless that call
        // throws.
        agentData.getDeviceHandler().reassignParts();
        return "success";
                
    }

    // ------------------------------------------------------------------------

    private String syncAgent(boolean full) {

        // Starts as "success" and is replaced by the localized text on success or by "" on
        // failure.
        String                  result  = "success";
        PelsaVelSyncHandler    syncHandler = null;
        
        try {

            // Takes all three task locks before syncing, so a sync does not run alongside other
            // work that holds any of them.
            LockManager.getInstance().getTrackTaskLock();
            LockManager.getInstance().getUpstreamTaskLock();
            LockManager.getInstance().getDownstreamTaskLock();
            
            // Looks up the sync handler through ConfigManager's current agent id, not
            // this.agentId.
            syncHandler = PelsaVelSyncHandler.getInstance(ConfigManager.getCurrentConfig().getAgentId());
            // The first argument is always true here. full comes from the command: false for
            // SyncNow, true for Syncfull.
            syncHandler.sendSyncData(true, full);

            // Returns the localized success text. The literal "success" check in runRemoteCommands
            // matches only if that text equals it.
            result = ThreadLocalizer.getRestLocalizer().syncSuccess;
            
        } catch (Exception e ) {
            
            // Failures are logged and not thrown, so callers see "" instead of an exception.
            ErrorHandler.handleException(e); 
            result = "";
            
        } finally {
            
            // Frees the locks in the order they were taken, in finally, even when sendSyncData
            // threw.
            LockManager.getInstance().freeTrackTaskLock();
            LockManager.getInstance().freeUpstreamTaskLock();
            LockManager.getInstance().freeDownstreamTaskLock();            
            
        }
        
        return result;
        
    } 
    
    // ------------------------------------------------------------------------
    
    private String restartService() {
            
        try {
            
            // Stops the server on a separate thread named "Shutdown", so this call returns
            // "success" before the stop begins.
            Thread thread = new Thread("Shutdown") {
                @Override
                public void run() {
                    try {
                        // The stop starts at least one second after the thread starts, by which
                        // time this method has returned.
                        Thread.sleep(1000);
                        // Calls stopServer with the same "restartservice" text for all four
                        // arguments.
                        AgentBackendService.getInstance().stopServer("restartservice", "restartservice", "restartservice", "restartservice");
                    } catch (Exception e) {
                        // Errors during the sleep or the stop are logged on the shutdown thread
                        // and never reach the caller.
                        ErrorHandler.handleException(e);
                    }
                }
            };
            thread.start();            
            
        } catch (Exception e) {
            
            // Even if starting the thread fails, the exception is only logged and "success" is
            // still returned.
            ErrorHandler.handleException(e);
            
        } 

        return "success";

    }

}
