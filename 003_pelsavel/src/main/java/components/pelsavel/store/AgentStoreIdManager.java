/*
 * Hands out identifiers for an agent's stored records, in two kinds: text ids taken fresh from
 * StringUtils.getUUIDString, and integer ids kept as in-memory counters that are seeded from the
 * highest id already in each database table. loadStoreIds must run first to seed the counters;
 * until then each counter starts at 0. Each getter takes the inherited write lock and is also
 * synchronized, so two callers never get the same integer. The refresh methods re-read one table's
 * maximum so that a counter catches up with rows written outside this object.
 */
package components.pelsavel.store;

import components.base.log.LogManager;
import components.base.utils.StringUtils;
import components.common.store.StoreIdManager;
import components.pelsavel.manager.AgentManager;

import java.util.logging.Logger;

public class AgentStoreIdManager extends StoreIdManager
{
    /**
     * Last toner-level id handed out or found in the database; it covers both tonerlevels and
     * inctonerlevels, so an id is never reused across the two tables.
     */
    int tonerLevelId;
    int tonerChangeId;
    int tonerChangeRequestId;

    /**
     * Counters for counter rows and counter clearings; only counterId has a refresh method, so
     * clearingId is seeded only by loadStoreIds.
     */
    int counterId;
    int clearingId;

    /**
     * Last alert id, seeded from the alerts table.
     */
    int alertId;

    /**
     * Last object-change id, seeded from the changeId column of objectchanges; refreshChangeId is
     * the method that refreshes it.
     */
    int objectChangeId;

    /**
     * Text ids like this one come straight from StringUtils.getUUIDString and touch no counter or
     * table, so they need no loading or refresh; the lock only serializes the call.
     */
    public synchronized String getDeviceId() throws InterruptedException
    {
        try
        {
            getWriteLock();

            return(StringUtils.getUUIDString());
        }
        finally
        {
            releaseWriteLock();
        }
    }

    public synchronized String getTicketId() throws InterruptedException
    {
        try
        {
            getWriteLock();

            return(StringUtils.getUUIDString());
        }
        finally
        {
            releaseWriteLock();
        }
    }

    public synchronized String getEventId() throws InterruptedException
    {
        try
        {
            getWriteLock();

            return(StringUtils.getUUIDString());
        }
        finally
        {
            releaseWriteLock();
        }
    }

    public synchronized String getTonerId() throws InterruptedException
    {
        try
        {
            getWriteLock();

            return(StringUtils.getUUIDString());
        }
        finally
        {
            releaseWriteLock();
        }
    }

    /**
     * Pre-increment returns one past the last known id, e.g. if the tables held a highest id of
     * 41, the first call returns 42 and the next 43.
     */
    public synchronized int getTonerLevelId() throws InterruptedException
    {
        try
        {
            getWriteLock();

            return (++tonerLevelId);
        }
        finally
        {
            releaseWriteLock();
        }
    }

    /**
     * Re-seeds tonerLevelId from the highest id in either table, e.g. tonerlevels at 100 and
     * inctonerlevels at 120 leave 120, so the next getTonerLevelId returns 121.
     */
    public synchronized void refreshTonerLevelId(AgentStore store) throws Exception
    {
        try
        {
            getWriteLock();

            String sql = "";

            java.sql.ResultSet rs = null;

            sql = "SELECT MAX(tonerLevelId) as tonerLevelId FROM tonerlevels";

            rs = store.getResultSet(sql, false);

            // MAX over an empty table yields SQL NULL, which JDBC getInt reads as 0, so an empty
            // tonerlevels resets the counter to 0 and ids restart at 1.
            if (rs.next())
                tonerLevelId = rs.getInt(1);

            // Closing the statement also closes its result set under JDBC; the explicit rs.close
            // afterwards is kept as written.
            rs.getStatement().close();
            rs.close();

            sql = "SELECT MAX(tonerLevelId) as tonerLevelId FROM inctonerlevels";

            rs = store.getResultSet(sql, false);

            // The second table can only raise the counter, never lower it, so whichever table
            // holds the larger id wins.
            if (rs.next())
                if (rs.getInt(1) > tonerLevelId)
                    tonerLevelId = rs.getInt(1);

            rs.getStatement().close();
            rs.close();
        }
        finally
        {
            releaseWriteLock();
        }
    }

    public synchronized String getTonerOrderId() throws InterruptedException
    {
        try
        {
            getWriteLock();

            return(StringUtils.getUUIDString());
        }
        finally
        {
            releaseWriteLock();
        }
    }

    public synchronized int getTonerChangeId() throws InterruptedException
    {
        try
        {
            getWriteLock();

            return (++tonerChangeId);
        }
        finally
        {
            releaseWriteLock();
        }
    }

    /**
     * Overwrites tonerChangeId with the current maximum in tonerchanges, even if that is lower
     * than the in-memory value.
     */
    public synchronized void refreshTonerChangeId(AgentStore store) throws Exception
    {
        try
        {
            getWriteLock();

            String sql = "";

            java.sql.ResultSet rs = null;

            sql = "SELECT MAX(tonerChangeId) as tonerChangeId FROM tonerchanges";

            rs = store.getResultSet(sql, false);

            if (rs.next())
                tonerChangeId = rs.getInt(1);

            rs.getStatement().close();
            rs.close();
        }
        finally
        {
            releaseWriteLock();
        }
    }

    /**
     * No refresh method exists for this counter, so it only tracks changerequests as of
     * loadStoreIds plus the ids issued since.
     */
    public synchronized int getTonerChangeRequestId() throws InterruptedException
    {
        try
        {
            getWriteLock();

            return (++tonerChangeRequestId);
        }
        finally
        {
            releaseWriteLock();
        }
    }

    public synchronized String getPartId() throws InterruptedException
    {
        try
        {
            getWriteLock();

            return(StringUtils.getUUIDString());
        }
        finally
        {
            releaseWriteLock();
        }
    }

    public synchronized int getCounterId() throws InterruptedException
    {
        try
        {
            getWriteLock();

            return (++counterId);
        }
        finally
        {
            releaseWriteLock();
        }
    }

    /**
     * Overwrites counterId with the highest counterId in counters; on an empty table it becomes 0.
     */
    public synchronized void refreshCounterId(AgentStore store) throws Exception
    {
        try
        {
            getWriteLock();

            String sql = "";

            java.sql.ResultSet rs = null;

            sql = "SELECT MAX(counterId) as counterId FROM counters";

            rs = store.getResultSet(sql, false);

            if (rs.next())
                counterId = rs.getInt(1);

            rs.getStatement().close();
            rs.close();
        }
        finally
        {
            releaseWriteLock();
        }
    }

    /**
     * Like tonerChangeRequestId, this counter is seeded only by loadStoreIds from counterclearings
     * and never refreshed.
     */
    public synchronized int getClearingId() throws InterruptedException
    {
        try
        {
            getWriteLock();

            return (++clearingId);
        }
        finally
        {
            releaseWriteLock();
        }
    }

    public synchronized String getOutputTrayId() throws InterruptedException
    {
        try
        {
            getWriteLock();

            return(StringUtils.getUUIDString());
        }
        finally
        {
            releaseWriteLock();
        }
    }

    public synchronized String getInputTrayId() throws InterruptedException
    {
        try
        {
            getWriteLock();

            return(StringUtils.getUUIDString());
        }
        finally
        {
            releaseWriteLock();
        }
    }

    public synchronized String getCoverId() throws InterruptedException
    {
        try
        {
            getWriteLock();

            return(StringUtils.getUUIDString());
        }
        finally
        {
            releaseWriteLock();
        }
    }

    public synchronized int getAlertId() throws InterruptedException
    {
        try
        {
            getWriteLock();

            return (++alertId);
        }
        finally
        {
            releaseWriteLock();
        }
    }

    /**
     * Overwrites alertId with the highest alertId in alerts.
     */
    public synchronized void refreshAlertId(AgentStore store) throws Exception
    {
        try
        {
            getWriteLock();

            String sql = "";

            java.sql.ResultSet rs = null;

            sql = "SELECT MAX(alertId) as alertId FROM alerts";

            rs = store.getResultSet(sql, false);

            if (rs.next())
                alertId = rs.getInt(1);

            rs.getStatement().close();
            rs.close();
        }
        finally
        {
            releaseWriteLock();
        }
    }

    public synchronized String getDeviceGroupId() throws InterruptedException
    {
        try
        {
            getWriteLock();

            return(StringUtils.getUUIDString());
        }
        finally
        {
            releaseWriteLock();
        }
    }

    public synchronized String getRangeId() throws InterruptedException
    {
        try
        {
            getWriteLock();

            return(StringUtils.getUUIDString());
        }
        finally
        {
            releaseWriteLock();
        }
    }

    public synchronized String getRecipientGroupId() throws InterruptedException
    {
        try
        {
            getWriteLock();

            return(StringUtils.getUUIDString());
        }
        finally
        {
            releaseWriteLock();
        }
    }

    public synchronized String getContractId() throws InterruptedException
    {
        try
        {
            getWriteLock();

            return(StringUtils.getUUIDString());
        }
        finally
        {
            releaseWriteLock();
        }
    }

    public synchronized String getContactId() throws InterruptedException
    {
        try
        {
            getWriteLock();

            return(StringUtils.getUUIDString());
        }
        finally
        {
            releaseWriteLock();
        }
    }

    public synchronized String getUserId() throws InterruptedException
    {
        try
        {
            getWriteLock();

            return(StringUtils.getUUIDString());
        }
        finally
        {
            releaseWriteLock();
        }
    }

    public synchronized String getNotificationId() throws InterruptedException
    {
        try
        {
            getWriteLock();

            return(StringUtils.getUUIDString());
        }
        finally
        {
            releaseWriteLock();
        }
    }

    public synchronized String getOrderRunId() throws InterruptedException
    {
        try
        {
            getWriteLock();

            return(StringUtils.getUUIDString());
        }
        finally
        {
            releaseWriteLock();
        }
    }

    /**
     * Returns one past the last object-change id; seeded and refreshed from the changeId column of
     * objectchanges.
     */
    public synchronized int getObjectChangeId() throws InterruptedException
    {
        try
        {
            getWriteLock();

            return (++objectChangeId);
        }
        finally
        {
            releaseWriteLock();
        }
    }

    /**
     * Despite its name, this refreshes objectChangeId.
     */
    public synchronized void refreshChangeId(AgentStore store) throws Exception
    {
        try
        {
            getWriteLock();

            String sql = "";

            java.sql.ResultSet rs = null;

            sql = "SELECT MAX(changeId) as changeId FROM objectchanges";

            rs = store.getResultSet(sql, false);

            if (rs.next())
                objectChangeId = rs.getInt(1);

            rs.getStatement().close();
            rs.close();
        }
        finally
        {
            releaseWriteLock();
        }
    }
	
    /**
     * Seeds every integer counter from its table once per instance, guarded by the inherited
     * loaded flag. A null log falls back to the logger from LogManager.
     */
    public void loadStoreIds(AgentStore store, Logger log) throws Exception
    {
        if (log == null)
            log = LogManager.logger.getLog();

        String sql = "";

        java.sql.ResultSet rs = null;

        // The check happens before the lock is taken, so a second call after a successful load
        // returns at once without touching the database.
        if (loaded) return;

        try
        {
            getWriteLock();

            // Toner levels, toner changes and counters are read with one retry: if the first query
            // throws, the same SQL is re-run through the three-argument getResultSet overload with
            // 10. If the retry also throws, the exception leaves the method.
            try
            {
                sql = "SELECT MAX(tonerLevelId) as tonerLevelId FROM tonerlevels";

                rs = store.getResultSet(sql, false);

                if (rs.next())
                    tonerLevelId = rs.getInt(1);

                rs.getStatement().close();
                rs.close();
            }
            catch (Exception e)
            {
                // Closes the statement left from the failed first attempt, if that attempt got as
                // far as a result set, before retrying.
                if (rs != null)
                    rs.getStatement().close();

                sql = "SELECT MAX(tonerLevelId) as tonerLevelId FROM tonerlevels";

                rs = store.getResultSet(sql, false, 10);

                if (rs.next())
                    tonerLevelId = rs.getInt(1);

                rs.getStatement().close();
                rs.close();
            }

            try
            {
                // Runs after tonerlevels has been read, so tonerLevelId already holds that table's
                // maximum and is only raised if inctonerlevels has a higher id.
                sql = "SELECT MAX(tonerLevelId) as tonerLevelId FROM inctonerlevels";

                rs = store.getResultSet(sql, false);

                if (rs.next())
                    if (rs.getInt(1) > tonerLevelId)
                        tonerLevelId = rs.getInt(1);

                rs.getStatement().close();
                rs.close();
            }
            catch (Exception e)
            {
                sql = "SELECT MAX(tonerLevelId) as tonerLevelId FROM inctonerlevels";

                rs = store.getResultSet(sql, false, 10);

                if (rs.next())
                    if (rs.getInt(1) > tonerLevelId)
                        tonerLevelId = rs.getInt(1);

                rs.getStatement().close();
                rs.close();
            }

            try
            {
                sql = "SELECT MAX(tonerChangeId) as tonerChangeId FROM tonerchanges";

                rs = store.getResultSet(sql, false);

                if (rs.next())
                    tonerChangeId = rs.getInt(1);

                rs.getStatement().close();
                rs.close();
            }
            catch (Exception e) // try again
            {
                sql = "SELECT MAX(tonerChangeId) as tonerChangeId FROM tonerchanges";

                rs = store.getResultSet(sql, false, 10);

                if (rs.next())
                    tonerChangeId = rs.getInt(1);

                rs.getStatement().close();
                rs.close();
            }

            // Change requests, clearings, alerts and object changes have no retry; an exception
            // here ends the load with loaded still false.
            sql = "SELECT MAX(tonerChangeRequestId) as tonerChangeRequestId FROM changerequests";

            rs = store.getResultSet(sql, false);

            if (rs.next())
                tonerChangeRequestId = rs.getInt(1);

            rs.getStatement().close();
            rs.close();

            try
            {
                sql = "SELECT MAX(counterId) as counterId FROM counters";

                rs = store.getResultSet(sql, false);

                if (rs.next())
                    counterId = rs.getInt(1);

                rs.getStatement().close();
                rs.close();
            }
            catch (Exception e) // try again
            {
                sql = "SELECT MAX(counterId) as counterId FROM counters";

                rs = store.getResultSet(sql, false, 10);

                if (rs.next())
                    counterId = rs.getInt(1);

                rs.getStatement().close();
                rs.close();
            }

            sql = "SELECT MAX(clearingId) as clearingId FROM counterclearings";

            rs = store.getResultSet(sql, false);

            if (rs.next())
                clearingId = rs.getInt(1);

            rs.getStatement().close();
            rs.close();

            sql = "SELECT MAX(alertId) as alertId FROM alerts";

            rs = store.getResultSet(sql, false);

            if (rs.next())
                alertId = rs.getInt(1);

            rs.getStatement().close();
            rs.close();

            sql = "SELECT MAX(changeId) as changeId FROM objectchanges";

            rs = store.getResultSet(sql, false);

            if (rs.next())
                objectChangeId = rs.getInt(1);

            rs.getStatement().close();
            rs.close();

            // Set only after every query has succeeded, so a load that failed part-way is redone
            // in full on the next call, and counters read before the failure are simply read
            // again.
            loaded = true;

            log.info("Agent: " + store.agentId + " -> AgentDatabase Ids successfully loaded");

            // The per-counter values are logged only when AgentManager reports that this is not
            // the server site; the summary line above is always logged.
            if(!AgentManager.getInstance().isServerSite())
            {
            	log.info("--> Last CounterId: " + counterId);
            	log.info("--> Last TonerLevelId: " + tonerLevelId);
            	log.info("--> Last TonerChangeId: " + tonerChangeId);
            	log.info("--> Last TonerChangeRequestId: " + tonerChangeRequestId);
            	log.info("--> Last AlertId: " + alertId);
            	log.info("--> Last ClearingId: " + clearingId);
            	log.info("--> Last ObjectChangeId: " + objectChangeId);
            }
        }
        finally
        {
            // Releases the write lock on both success and failure, including when a retry throws.
            releaseWriteLock();
        }
    }
}
