/*
 * Summarises status history per job name, in list order: triggers seen since that name's latest
 * STARTING status are gathered, and each inactive status emits a ConsolidatedStatus carrying them.
 */
package com.melrelix.core.job;

import com.melrelix.core.Name;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 ** StatusConsolidators consolidate/summarize a list of historical statuses into a list of ConsolidatedStatuses.
 */
public class StatusConsolidator {
  private List<ConsolidatedStatus> statuses = new ArrayList<ConsolidatedStatus>();

  /**
   * Keyed by job name, so interleaved histories of several jobs keep separate trigger lists.
   */
  private Map<Name, List<Trigger>> currentTriggers = new HashMap<Name, List<Trigger>>();

  public StatusConsolidator(List<Status> statuses) {
    for (Status status : statuses) {
      this.addStatus(status);
    }
  }

  /**
   ** Adds a status, returning true if it produced a new ConsolidatedStatus.
   */
  public boolean addStatus(Status status) {
    Name name = status.getName();
    List<Trigger> triggers = currentTriggers.get(name);
    if (triggers == null) {
      triggers = new ArrayList<Trigger>();
      currentTriggers.put(name, triggers);
    }
    // Clearing on STARTING keeps triggers from an earlier run out of the next one.
    if (status.getState() == Status.State.STARTING) {
      triggers.clear();
    }
    if (status.hasTrigger()) {
      triggers.add(status.getTrigger());
    }
    // Active statuses only add triggers; e.g. STARTING with trigger T, RUNNING, then STOPPED
    // yields one ConsolidatedStatus holding [T].
    if (status.isInactive()) {
      statuses.add(new ConsolidatedStatus(status, triggers));
      return true;
    }
    return false;
  }

  public List<ConsolidatedStatus> getStatuses() {
    return statuses;
  }

  public static List<ConsolidatedStatus> consolidate(List<Status> statuses) {
    return new StatusConsolidator(statuses).getStatuses();
  }
}
