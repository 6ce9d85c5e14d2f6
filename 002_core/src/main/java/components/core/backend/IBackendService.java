package components.core.backend;

/**
 * The agent's backend service as the updater needs it: stopping the service so that an update runs after the stop
 */
public interface IBackendService {

    public abstract void stopServer(String updatePath, String version, String build, String updateType) throws Exception;
}
