package com.melrelix.core.job;

import java.util.ArrayList;
import java.util.List;

/**
 * A simple status that merges all other possible triggers into the status
 */
public class ConsolidatedStatus extends Status {
  /** Additional triggers applicable to the group job causing the scheduling of the provided job */
  private List<Trigger> triggers;

  /**
   * Constructor
   * 
   * @param status
   * @param triggers
   */
  public ConsolidatedStatus(Status status, List<Trigger> triggers) {
    super(status);
    // Copied so later changes to the caller's list are not seen here. A null list throws
    // NullPointerException.
    this.triggers = new ArrayList<Trigger>(triggers);
  }

  /**
   * Gets additional triggers applicable to the group job causing the scheduling of the provided job
   * 
   * @return
   */
  public List<Trigger> getTriggers() {
    // Returns the held copy itself, so changes through it affect this status.
    return triggers;
  }

  /**
   * Gets optional text describing other relevant trigger names if present
   * 
   * @return
   */
  public String getTriggersText() {
    // Joins texts with " / ", e.g. "a / b". No triggers gives "", and an empty first text adds no
    // separator before the next.
    StringBuilder sb = new StringBuilder();
    for (Trigger trigger : triggers) {
      if (sb.length() > 0) {
        sb.append(" / ");
      }
      sb.append(trigger.getText());
    }
    return sb.toString();
  }
}
