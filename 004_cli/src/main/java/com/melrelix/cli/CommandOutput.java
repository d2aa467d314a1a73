/*
 * Holds one message from a CLI command with its severity level, an optional exception, an HTML
 * flag and a set of style names. The constructor seeds the styles with the level's style, and
 * setHtml and addStyle return this object so calls can chain.
 */
package com.melrelix.cli;

import java.util.HashSet;
import java.util.Set;

public class CommandOutput {

  public static enum Level {
    /**
     * Each level pairs a style name with a numeric code; only FATAL (2) and ERROR (1) have nonzero
     * codes.
     */
    FATAL("bc-fatal", 2),
    ERROR("bc-error", 1),
    WARN("bc-warn", 0),
    INFO("bc-info", 0),
    DEBUG("bc-debug", 0),
    TRACE("bc-trace", 0),
    HELP("bc-help", 0);

    private final String style;
    private final int code;

    Level(String style, int code) {
      this.style = style;
      this.code = code;
    }

    public String getStyle() {
      return style;
    }

    public int getCode() {
      return code;
    }
  }

  private final Level level;
  private final String output;
  private boolean html = false;
  private final Exception exception;
  private final Set<String> styles = new HashSet<String>();

  public CommandOutput(String output) {
    this(Level.INFO, output, null);
  }

  public CommandOutput(Level level, String output) {
    this(level, output, null);
  }

  public CommandOutput(Level level, String output, Exception exception) {
    this.level = level;
    this.output = output;
    this.exception = exception;
    // A null level throws NullPointerException here.
    styles.add(level.getStyle());
  }

  public Level getLevel() {
    return level;
  }

  public String getOutput() {
    return output;
  }

  public boolean hasException() {
    return exception != null;
  }

  public Exception getException() {
    return exception;
  }

  public boolean isHtml() {
    return html;
  }

  public CommandOutput setHtml(boolean html) {
    this.html = html;
    return this;
  }

  public CommandOutput addStyle(String style) {
    styles.add(style);
    return this;
  }

  public Set<String> getStyles() {
    // Returns the live set, so changes made by callers alter this object's styles.
    return styles;
  }

  @Override
  public String toString() {
    String msg = exception != null ? exception.getMessage() : null;
    // Example: INFO with output "done" and an exception message "x" gives "INFO: done - x"; with
    // no exception or a null message, the suffix is dropped.
    return msg == null ? String.format("%s: %s", level.toString(), output) : String.format("%s: %s - %s", level.toString(), output, msg);
  }
}
