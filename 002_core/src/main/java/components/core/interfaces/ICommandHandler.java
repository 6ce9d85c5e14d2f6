package components.core.interfaces;

import components.core.sync.RemoteCommand;
import components.core.sync.RemoteCommandList;

public interface ICommandHandler {

    public abstract RemoteCommandList getRemoteCommands();

    public abstract void addRemoteCommand(CommandEnum name, String idOfDestination, String parameter, String info);

    public abstract String runCmd(CommandEnum name, String idOfDestination, String parameter, String info, boolean insertToDatabase) throws Exception;

    public abstract String runCmd(CommandEnum name, String idOfDestination, String parameter, String info, boolean insertToDatabase, String jsonData) throws Exception;

    public abstract void runRemoteCommands();

    public abstract void runRemoteCommand(RemoteCommand remoteCommand);

}
