/*
 * Models a named calendar built from sets of iCalendar URIs, some included and some excluded, plus
 * a description, a job reference count and a last-updated time. The add and remove methods and
 * initCalendars keep the inclusive set at the single daily URI whenever nothing else is included.
 * The class converts to and from JSON and protobuf, and diff reports changed fields between two
 * instances. The JSON form leaves out the job count and the timestamp, and fromJSON resets both to
 * 0. Equality and ordering use the name alone.
 */
package com.melrelix.messaging.message.calendar;

import com.melrelix.core.BlissUtils;
import com.melrelix.core.CollectionUtils;
import com.melrelix.core.Diff;
import com.melrelix.core.JSON;
import com.melrelix.core.Localise;
import com.melrelix.core.Name;
import com.melrelix.core.NetUtils;
import com.melrelix.core.StringUtils;
import com.melrelix.core.calendar.ICalendarData;
import com.melrelix.messaging.NamedMessage;
import com.melrelix.messaging.proto.ProtoCalendar;
import com.google.protobuf.InvalidProtocolBufferException;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Calendar implements Comparable<Calendar>, Diff<Calendar>, NamedMessage<Calendar>, JSON<Calendar> {
  public static final String MESSAGE_TAG = "cal";
  /**
   * Derived from String.hashCode of a fixed literal, which Java specifies exactly, so the value is
   * the same on every run and every JVM.
   */
  private static final int MESSAGE_TYPE = "au.com.tonbo.bliss.messaging.message.calendar.Calendar".hashCode();
  public static final Name ALL_CALENDARS = BlissUtils.ACL_DIR_CALENDARS;

  /**
   * The default inclusive entry; it stands alone in the inclusive set and is never mixed with
   * other included URIs by the add and remove methods.
   */
  private static URI DAILY_CALENDAR = ICalendarData.DAILY.getURI();

  public static final String JSON_NAME = "name";
  public static final String JSON_DESCRIPTION = "description";
  public static final String JSON_INCLUSIVE_CALENDARS = "includes";
  public static final String JSON_EXCLUSIVE_CALENDARS = "excludes";

  private Name name;
  private String description = "";
  /**
   * TreeSet keeps URIs sorted by URI.compareTo and drops duplicates, so JSON, proto and diff
   * output come out in a stable order.
   */
  private Set<URI> inclusiveCalendars = new TreeSet<URI>();
  private Set<URI> exclusiveCalendars = new TreeSet<URI>();
  private int jobReferenceCount = 0;
  private long lastUpdated = 0;

  public Calendar() {
    initCalendars();
  }

  public Calendar(Name name) {
    this.name = name;
    initCalendars();
  }

  public Calendar(Name name, String description) {
    this.name = name;
    setDescription(description);
    initCalendars();
  }

  /**
   * Resets to the default state of daily included and nothing excluded; constructors and fromJSON
   * rely on this before adding entries.
   */
  private void initCalendars() {
    inclusiveCalendars.clear();
    inclusiveCalendars.add(DAILY_CALENDAR);
    exclusiveCalendars.clear();
  }

  @Override
  public Name getName() {
    return name;
  }

  public String getDescription() {
    return description;
  }

  public Calendar setDescription(String description) {
    this.description = (description != null ? StringUtils.stripDuplicateSpaces(description) : "");
    return this;
  }

  public long getLastUpdated() {
    return lastUpdated;
  }

  public Calendar setLastUpdated(long lastUpdated) {
    this.lastUpdated = lastUpdated;
    return this;
  }

  public Calendar addInclusiveCalendar(URI calendar) {
    // Adding the daily URI replaces every other inclusion. Any other URI drops daily only when it
    // was newly added. Example: {daily} add A gives {A}; then add daily gives {daily}.
    if (calendar.equals(DAILY_CALENDAR)) {
      inclusiveCalendars.clear();
      inclusiveCalendars.add(calendar);
    } else {
      if (inclusiveCalendars.add(calendar))
        inclusiveCalendars.remove(DAILY_CALENDAR);
    }
    return this;
  }

  public Calendar removeInclusiveCalendar(URI calendar) {
    // Removing the last included URI brings daily back, so the set is never left empty. Example:
    // {A} remove A gives {daily}, and {daily} remove daily also ends as {daily}.
    if (inclusiveCalendars.remove(calendar)) {
      if (inclusiveCalendars.isEmpty())
        inclusiveCalendars.add(DAILY_CALENDAR);
    }
    return this;
  }

  public Set<URI> getInclusiveCalendars() {
    // Returns the internal set, not a copy, so changes made through it skip the daily rule kept by
    // addInclusiveCalendar and removeInclusiveCalendar.
    return inclusiveCalendars;
  }

  public Calendar addExclusiveCalendar(URI calendar) {
    exclusiveCalendars.add(calendar);
    return this;
  }

  public Calendar removeExclusiveCalendar(URI calendar) {
    exclusiveCalendars.remove(calendar);
    return this;
  }

  public Set<URI> getExclusiveCalendars() {
    return exclusiveCalendars;
  }

  public Set<URI> getCalendars() {
    return CollectionUtils.join(inclusiveCalendars, exclusiveCalendars);
  }

  /**
   * True when the URI appears in either set, so an excluded URI also counts as included here.
   */
  public boolean includesCalendar(URI calendar) {
    return (inclusiveCalendars.contains(calendar) || exclusiveCalendars.contains(calendar));
  }

  public int getJobReferenceCount() {
    return jobReferenceCount;
  }

  public Calendar setJobReferenceCount(int jobReferenceCount) {
    this.jobReferenceCount = jobReferenceCount;
    return this;
  }

  @Override
  public JSONObject diff(Calendar compare) {
    JSONObject diff = new JSONObject();

    if (!name.equals(compare.name))
      diff.put(JSON_NAME, JSON.array(name, compare.name));

    if (!description.equals(compare.description))
      diff.put(JSON_DESCRIPTION, JSON.array(description, compare.description));

    if (!inclusiveCalendars.equals(compare.inclusiveCalendars)) {
      JSONArray isects = new JSONArray();

      isects.put(JSON.array(inclusiveCalendars.toArray()));
      isects.put(JSON.array(compare.inclusiveCalendars.toArray()));
      diff.put(JSON_INCLUSIVE_CALENDARS, isects);
    }

    if (!exclusiveCalendars.equals(compare.exclusiveCalendars)) {
      JSONArray isects = new JSONArray();

      isects.put(JSON.array(exclusiveCalendars.toArray()));
      isects.put(JSON.array(compare.exclusiveCalendars.toArray()));
      diff.put(JSON_EXCLUSIVE_CALENDARS, isects);
    }
    return diff;
  }

  @Override
  public JSONObject toJSON() {
    JSONObject json = new JSONObject();

    json.put(JSON_NAME, name.toString());
    if (!StringUtils.isNullOrEmpty(description))
      json.put(JSON_DESCRIPTION, description);

    // no need to output 'daily' as the default is all
    if (!inclusiveCalendars.isEmpty()
        && !(inclusiveCalendars.size() == 1 && inclusiveCalendars.iterator().next().equals(DAILY_CALENDAR))) {
      json.put(JSON_INCLUSIVE_CALENDARS, getStringArray(inclusiveCalendars));
    }

    if (!exclusiveCalendars.isEmpty())
      json.put(JSON_EXCLUSIVE_CALENDARS, getStringArray(exclusiveCalendars));

    return json;
  }

  /**
   * Writes each element's toString, so URIs appear in their string form in sorted set order.
   */
  private JSONArray getStringArray(Set values) {
    JSONArray array = new JSONArray();

    for (Object value : values)
      array.put(value.toString());
    return array;
  }

  @Override
  public Calendar fromJSON(JSONObject json) throws JSONException {
    try {
      // getString throws JSONException when the name is missing; a malformed name is rethrown as
      // JSONException holding the field, the raw value and the cause.
      name = new Name(json.getString(JSON_NAME));
    } catch (URISyntaxException ex) {
      throw new JSONException(Localise.format("invalid %1$s - %2$s - %3$s", JSON_NAME, json.getString(JSON_NAME),
          ex.getMessage()));
    }
    // Set directly rather than through setDescription, so a missing key gives the empty string
    // from optString and no space stripping is applied.
    description = json.optString(JSON_DESCRIPTION);

    // Starting from daily-only means JSON without includes gets the default. Includes go through
    // addInclusiveCalendar, so ["a","b"] goes {daily} to {a} to {a,b}.
    initCalendars();

    JSONArray array;
    int indx;

    if ((array = json.optJSONArray(JSON_INCLUSIVE_CALENDARS)) != null) {
      for (indx = 0; indx < array.length(); indx++) {
        try {
          addInclusiveCalendar(NetUtils.parseURI(array.getString(indx), "bliss", "melrelix"));
        } catch (IllegalArgumentException ex) {
          throw new JSONException(Localise.format("invalid %1$s - %2$s - %3$s", JSON_INCLUSIVE_CALENDARS, array.get(
              indx).toString(), ex.getMessage()));
        }
      }
    }

    if ((array = json.optJSONArray(JSON_EXCLUSIVE_CALENDARS)) != null) {
      for (indx = 0; indx < array.length(); indx++) {
        try {
          // Excludes are added straight to the set, since no default entry has to be managed
          // there.
          exclusiveCalendars.add(NetUtils.parseURI(array.getString(indx), "bliss", "melrelix"));
        } catch (IllegalArgumentException ex) {
          throw new JSONException(Localise.format("invalid %1$s - %2$s - %3$s", JSON_EXCLUSIVE_CALENDARS, array
              .getString(indx), ex.getMessage()));
        }
      }
    }

    // These fields are not part of the JSON form, so values left from an earlier state are
    // cleared.
    jobReferenceCount = 0;
    lastUpdated = 0;

    return this;
  }

  @Override
  public String getMessageTag() {
    return MESSAGE_TAG;
  }

  @Override
  public int getMessageType() {
    return MESSAGE_TYPE;
  }

  @Override
  public ProtoCalendar.Calendar.Builder toProto() {
    ProtoCalendar.Calendar.Builder builder = ProtoCalendar.Calendar.newBuilder();

    builder.setName(name.toProto());
    // An empty description is not written; fromProto maps its absence back to "".
    if (!description.isEmpty())
      builder.setDescription(description);
    builder.setLastUpdated(lastUpdated);
    for (URI calendar : inclusiveCalendars)
      builder.addIncludes(calendar.toString());
    for (URI calendar : exclusiveCalendars)
      builder.addExcludes(calendar.toString());
    // Only a positive count is written.
    if (jobReferenceCount > 0)
      builder.setJobReferences(jobReferenceCount);
    return builder;
  }

  @Override
  public Calendar fromProto(byte[] bytes) throws InvalidProtocolBufferException {
    ProtoCalendar.Calendar calendar = ProtoCalendar.Calendar.parseFrom(bytes);

    name = new Name(calendar.getName());
    description = (calendar.hasDescription() ? calendar.getDescription() : "");
    lastUpdated = calendar.getLastUpdated();

    // The lists are restored exactly as sent rather than through addInclusiveCalendar, so daily is
    // present only if the sender's set held it.
    inclusiveCalendars.clear();
    for (String str : calendar.getIncludesList())
      inclusiveCalendars.add(NetUtils.parseURI(str, "bliss", "melrelix"));

    exclusiveCalendars.clear();
    for (String str : calendar.getExcludesList())
      exclusiveCalendars.add(NetUtils.parseURI(str, "bliss", "melrelix"));

    jobReferenceCount = calendar.getJobReferences();
    return this;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (!(obj instanceof Calendar))
      return false;
    // Delegates to compareTo, so two calendars with the same name are equal even when their
    // descriptions or sets differ.
    return (compareTo((Calendar) obj) == 0);
  }

  @Override
  public int hashCode() {
    // A null name hashes to 0.
    return (name != null ? name.getPath().hashCode() : 0);
  }

  @Override
  public int compareTo(Calendar compare) {
    return name.compareTo(compare.name);
  }
}
