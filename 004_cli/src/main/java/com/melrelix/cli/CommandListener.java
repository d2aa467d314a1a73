package com.melrelix.cli;

import java.util.TimeZone;

/**
 * A front end, e.g. a terminal, that shows the output of a {@link CommandExecutor}.
 */
public interface CommandListener {

  /**
   * One message of a command's output.
   */
  void commandOutput(CommandOutput output);

  /**
   * The time zone in which times are shown changed, or is null for the default one.
   */
  void timeZoneUpdated(TimeZone timeZone);

  /**
   * Whether the front end shows outputs flagged as HTML.
   */
  boolean supportsHtml();
}
