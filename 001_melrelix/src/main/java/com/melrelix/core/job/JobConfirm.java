package com.melrelix.core.job;

import com.melrelix.core.Name;

/**
 * Represents an effective job confirm flag
 *
 */
public class JobConfirm extends com.melrelix.core.property.schemas.JobConfirm {
  private boolean confirm;
  /**
   * Null when the flag came from the job's own property or the disabled default rather than a
   * group.
   */
  private Name group;

  /**
   * Constructor
   *
   * @param confirm
   * @param group
   */
  public JobConfirm(boolean confirm, Name group) {
    this.confirm = confirm;
    this.group = group;
  }

  /**
   * Is job confirm enabled
   *
   * @return
   */
  public boolean isConfirm() {
    return confirm;
  }

  /**
   * Gets the group that determined the effective flag value
   *
   * @return
   */
  public Name getGroup() {
    return group;
  }

}
