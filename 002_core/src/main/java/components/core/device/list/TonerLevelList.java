package components.core.device.list;

import components.core.configuration.SnmpConfig;
import components.core.device.NetworkDevice;
import components.core.device.PrintCounter;
import components.core.device.Toner;
import components.core.device.TonerLevel;
import components.core.device.definition.DeviceDefinition;
import components.core.manager.AgentManager;

import java.util.ArrayList;
import java.util.logging.Logger;

/**
 * Level readings of one supply and the plausibility rules for a new reading.
 */
public class TonerLevelList extends ArrayList<TonerLevel> {
    private static final long serialVersionUID = 1L;

    /** reading stored as the new current level */
    public static final int ADDED = 1;
    /** reading equal to the current level, only its check date moved */
    public static final int UNCHANGED = 0;
    /** reading held back as inconsistent */
    public static final int INCONSISTENT = 2;
    /** level rose like on a supply change, held back until a later reading confirms it */
    public static final int POSSIBLE_CHANGE = 3;

    private transient Toner parent;

    public TonerLevelList() {
    }

    public TonerLevelList(Toner parent) {
        this.parent = parent;
    }

    public void setParent(Toner parent) {
        this.parent = parent;
    }

    /** the latest reading */
    public TonerLevel getMaxLevel() {
        TonerLevel max = null;
        for (TonerLevel l : this) {
            if (max == null || newer(l, max)) max = l;
        }
        return max;
    }

    private static boolean newer(TonerLevel l, TonerLevel max) {
        if (l.tonerLevelDate != null && max.tonerLevelDate != null && l.tonerLevelDate.compareTo(max.tonerLevelDate) != 0) {
            return l.tonerLevelDate.after(max.tonerLevelDate);
        }
        return l.tonerLevelId > max.tonerLevelId;
    }

    public void removeMaxLevel() {
        TonerLevel max = getMaxLevel();
        if (max != null) remove(max);
    }

    private void store(TonerLevel level, NetworkDevice device) {
        if (parent != null) {
            level.tonerId = parent.tonerId;
            level.deviceId = parent.deviceId;
        }
        if (device != null && device.printDevice != null && level.levelLifecount < 0) {
            PrintCounter c = device.printDevice.counters.getMaxCounter();
            if (c != null) {
                level.levelLifecount = c.lifeCount;
                level.levelMonocount = c.totalMono;
                level.levelColorcount = c.totalColor;
            }
        }
        add(level);
        if (parent != null) {
            parent.inconsistentCount = 0;
            parent.incLevels.clear();
            parent.possibleChangeLifecount = -99999;
        }
    }

    private int inconsistent(TonerLevel level, TonerLevel last, NetworkDevice device, SnmpConfig cfg, Logger log) {
        if (parent == null) {
            store(level, device);
            return ADDED;
        }
        if (parent.inconsistentCount + 1 >= cfg.getSupplyMaxInconsistensCount()) {
            if (log != null) log.info(String.format("Accepting supply level %d of supply %d after %d inconsistent readings", level.tonerPercentLevel, parent.tonerIndex, parent.inconsistentCount + 1));
            store(level, device);
            return ADDED;
        }
        parent.setDownIncLevel(device, level, last);
        return INCONSISTENT;
    }

    /**
     * Adds a level reading of the parent supply with the plausibility rules of the SnmpConfig.
     * @param accept store the reading whatever it is (accepted inconsistent levels)
     * @return {@link #UNCHANGED}, {@link #ADDED}, {@link #INCONSISTENT} or {@link #POSSIBLE_CHANGE}
     */
    public int addTonerLevel(TonerLevel level, boolean accept, DeviceDefinition deviceDefinition, Logger log) {
        NetworkDevice device = parent != null ? parent.getParent() : null;
        TonerLevel last = getMaxLevel();
        if (last == null || accept) {
            store(level, device);
            return ADDED;
        }
        if (level.tonerLevel == last.tonerLevel && level.tonerPercentLevel == last.tonerPercentLevel) {
            last.tonerLevelCheckDate = level.tonerLevelCheckDate;
            if (parent != null) {
                parent.inconsistentCount = 0;
                parent.possibleChangeLifecount = -99999;
            }
            return UNCHANGED;
        }
        SnmpConfig cfg = AgentManager.getInstance().getConfigHandler(level.agentId).getSnmpConfig();
        if (level.tonerPercentLevel < 0 || last.tonerPercentLevel < 0 || !cfg.isCheckLevelPlausi()) {
            store(level, device);
            return ADDED;
        }
        long lifeCount = parent != null ? parent.currentLifecount() : -99999;
        int diff = level.tonerPercentLevel - last.tonerPercentLevel;
        if (diff > 0) {
            boolean changeLike = last.tonerPercentLevel <= cfg.getSupplyChangeCeiling() && diff >= cfg.getSupplyChangeIncrease()
                    && level.tonerPercentLevel >= cfg.getSupplyChangeMinLevel();
            if (changeLike && parent != null) {
                if (parent.possibleChangeLifecount < 0) {
                    // first sight: wait for a later reading
                    parent.possibleChangeLifecount = Math.max(0, lifeCount);
                    return POSSIBLE_CHANGE;
                }
                if (lifeCount >= 0 && lifeCount <= parent.possibleChangeLifecount) {
                    // nothing printed since, no confirmation yet
                    return POSSIBLE_CHANGE;
                }
                if (log != null) log.info(String.format("Supply change of supply %d confirmed: %d -> %d", parent.tonerIndex, last.tonerPercentLevel, level.tonerPercentLevel));
                store(level, device);
                return ADDED;
            }
            if (diff <= cfg.getSupplyMaxIncrease()) {
                store(level, device);
                return ADDED;
            }
            return inconsistent(level, last, device, cfg, log);
        }
        if (-diff > cfg.getSupplyMaxDecrease() && cfg.isCalcDecreasePages() && lifeCount >= 0 && last.levelLifecount >= 0
                && lifeCount - last.levelLifecount < cfg.getSupplyMaxDecreasePages()) {
            // dropped too far for the pages printed
            return inconsistent(level, last, device, cfg, log);
        }
        store(level, device);
        return ADDED;
    }
}
