package components.common.notifications;

/**
 * Manager of the notification queues, handed to the agent handlers on init
 */
public interface IQueueManager {
}
