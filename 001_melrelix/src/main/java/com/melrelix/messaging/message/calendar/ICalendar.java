/*
 * Describes a single iCalendar source: a name, a description, a URI, a listener count, and
 * modified and refreshed times. Instances come from the explicit constructor, from an
 * ICalendarData (as the three built-in constants are), or are filled in place by fromProto. They
 * are sent as a protobuf message tagged "ical". Ordering and equality use the name and then the
 * URI, and the hash uses the URI alone, so equal instances share a hash.
 */
package com.melrelix.messaging.message.calendar;

import com.melrelix.core.BlissUtils;
import com.melrelix.core.NetUtils;
import com.melrelix.core.StringUtils;
import com.melrelix.core.calendar.ICalendarData;
import com.melrelix.messaging.Message;
import com.melrelix.messaging.proto.ProtoICalendar;
import com.google.protobuf.InvalidProtocolBufferException;

import java.net.URI;

public class ICalendar implements Comparable<ICalendar>, Message<ICalendar> {
  private static final String MESSAGE_TAG = "ical";

  /**
   * The ACL directory name converted to a URI through its string form.
   */
  public static final URI ALL_CALENDARS = URI.create(BlissUtils.ACL_DIR_ICALENDARS.toString());

  // internal ical types
  static public final ICalendar DAILY = new ICalendar(ICalendarData.DAILY);
  /**
   * Built once at class initialisation from the matching ICalendarData entries, copying their
   * timestamps.
   */
  static public final ICalendar WEEKDAY = new ICalendar(ICalendarData.WEEKDAY);
  static public final ICalendar WEEKEND = new ICalendar(ICalendarData.WEEKEND);

  /**
   * The no-argument constructor leaves these fields at their defaults until fromProto fills them.
   */
  private String name = null;
  private String description;
  private URI uri = null;
  private int listenerCount = 0;
  private long modified = 0;
  private long refreshed = 0;

  public ICalendar() {
  }

  public ICalendar(String name, String description, URI uri) {
    this.name = name;
    // A null description becomes "", so the other getters and toString get a string.
    this.description = (description != null ? description : "");
    this.uri = uri;
  }

  public ICalendar(ICalendarData icalendar) {
    name = icalendar.getName();
    description = icalendar.getDescription();
    if (description == null)
      description = "";
    uri = icalendar.getURI();
    modified = icalendar.getLastModified();
    refreshed = icalendar.getLastRefreshed();
  }

  public String getName() {
    return name;
  }

  public String getDescription() {
    return getDescription(false);
  }

  public String getDescription(boolean truncateIfNeeded) {
    if (!truncateIfNeeded)
      return description;

    // indexOf gives -1 when there is no period, so dot becomes 0 and the whole text is returned.
    // Otherwise the text is cut just after the first period. Example: "Daily. Every day" gives
    // "Daily.".
    int dot = description.indexOf('.') + 1;
    return (dot > 0 ? description.substring(0, dot) : description);
  }

  public URI getURI() {
    return uri;
  }

  public int getListenerCount() {
    return listenerCount;
  }

  public ICalendar setListenerCount(int listenerCount) {
    this.listenerCount = listenerCount;
    return this;
  }

  public long getLastModified() {
    return modified;
  }

  public long getLastRefreshed() {
    return refreshed;
  }

  @Override
  public String toString() {
    // Shows the name alone when there is no description, otherwise "name: description".
    return (StringUtils.isNullOrEmpty(description) ? name : String.format("%s: %s", name, description));
  }

  @Override
  public String getMessageTag() {
    return MESSAGE_TAG;
  }

  @Override
  public ProtoICalendar.ICalendar.Builder toProto() {
    ProtoICalendar.ICalendar.Builder builder = ProtoICalendar.ICalendar.newBuilder();

    builder.setName(name);
    // An empty description is not written, and fromProto turns its absence back into "".
    if (!StringUtils.isNullOrEmpty(description))
      builder.setDescription(description);
    builder.setUri(uri.toString());
    // Only a positive listener count is written.
    if (listenerCount > 0)
      builder.setListeners(listenerCount);
    builder.setLastModified(modified);
    builder.setLastRefreshed(refreshed);
    return builder;
  }

  @Override
  public ICalendar fromProto(byte[] bytes) throws InvalidProtocolBufferException {
    ProtoICalendar.ICalendar calendar = ProtoICalendar.ICalendar.parseFrom(bytes);

    name = calendar.getName();
    description = (calendar.hasDescription() ? calendar.getDescription() : "");
    // Uses the one-argument parseURI, unlike Calendar, which passes two extra strings.
    uri = NetUtils.parseURI(calendar.getUri());
    listenerCount = calendar.getListeners();
    modified = calendar.getLastModified();
    refreshed = calendar.getLastRefreshed();
    return this;
  }

  @Override
  public int hashCode() {
    // Only the URI is hashed; equal instances always share a URI, which keeps this consistent with
    // equals.
    return uri.hashCode();
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (!(obj instanceof ICalendar))
      return false;
    return (compareTo((ICalendar) obj) == 0);
  }

  @Override
  public int compareTo(ICalendar compare) {
    // Orders by name first and uses the URI only to separate calendars that share a name.
    int value = name.compareTo(compare.name);

    if (value != 0)
      return value;
    return uri.compareTo(compare.uri);
  }
}
