/*
 * Stores a Period setting whose lower and upper bounds are each kept as a count plus a unit, with
 * validate turning those pairs into Periods and comparing both unit order and milliseconds. toJSON
 * and toProto write the default and the bounds only where they differ from the class constants,
 * and fromJSON and fromProto put those constants back for any field that is absent. duplicate
 * makes a copy by writing this config to protobuf bytes and reading them into a fresh instance.
 */
package com.melrelix.core.config;

import com.melrelix.core.Localise;
import com.melrelix.core.Period;
import com.melrelix.messaging.proto.ProtoConfig;
import com.google.protobuf.InvalidProtocolBufferException;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import org.json.JSONException;
import org.json.JSONObject;

/** A config that stores a period value. */
public class PeriodConfig extends Config<Period> {

  /**
   * toJSON and toProto compare the default with this shared instance using equals, and leave the
   * default out when they match.
   */
  public static final Period DEFAULT_VALUE = new Period("1 minute");

  public static final int          DEFAULT_MIN_VALUE = 1;
  public static final int          DEFAULT_MAX_VALUE = Integer.MAX_VALUE;
  public static final Period.Unit  DEFAULT_MIN_UNIT  = Period.Unit.SECOND;
  public static final Period.Unit  DEFAULT_MAX_UNIT  = Period.Unit.YEAR;

  public static final String JSON_MIN_VALUE = "minValue";
  public static final String JSON_MAX_VALUE = "maxValue";

  private int minValue;
  private int maxValue;
  private  Period.Unit minUnit;
  private  Period.Unit maxUnit;

  /** <i>For internal use only.</i> */
  public PeriodConfig() {
  }

  /**
   * Create a new instance.
   * @param name config name
   * @param description config description
   * @param defaultValue default value
   * @param minValue minimum value
   * @param maxValue maximum value
   * @param minUnit  minimum unit
   * @param maxUnit  maximum unit
   * @param secret if true, the config is secret
   * @param startup if true, the config is a startup config
   * @param hidden if true, the config is hidden
   */
  public PeriodConfig(String name, String description, Period defaultValue, int minValue, int maxValue, Period.Unit minUnit, Period.Unit maxUnit, boolean secret, boolean startup, boolean hidden) {
    super(name, description, (defaultValue != null) ? defaultValue : DEFAULT_VALUE, secret, startup, hidden);
    this.minValue = minValue;
    this.maxValue = maxValue;
    // Only the units are put in order here, so minUnit never has a higher ordinal than maxUnit,
    // while the two counts stay as given; for example, minUnit YEAR and maxUnit SECOND are stored
    // as SECOND and YEAR.
    if (minUnit.ordinal() < maxUnit.ordinal()) {
      this.minUnit = minUnit;
      this.maxUnit = maxUnit;
    } else {
      this.minUnit = maxUnit;
      this.maxUnit = minUnit;
    }
  }

  public int getMinValue() {
    return minValue;
  }
  public int getMaxValue() {
    return maxValue;
  }
  public Period.Unit getMinUnit() {
    return minUnit;
  }
  public Period.Unit getMaxUnit() {
    return maxUnit;
  }

  /**
   * Returns a copy of this config.
   * @return duplicated config or {null} on error
   */
  @Override
  public PeriodConfig duplicate() {
    try {
      // The copy goes through toProto and then fromProto on a no-arg instance, so it holds only
      // what the protobuf form carries; a parse failure is logged and gives null.
      return new PeriodConfig().fromProto(toProto().build().toByteArray());
    } catch (InvalidProtocolBufferException e) {
      Localise.logError(logger, "Unexpected exception duplicating config - %1$s", e.getMessage());
      return null;
    }
  }

  /**
   * Sets the config value.
   * @param value string value of the config
   * @param type type of the set value
   * @return self object for chaining
   * @throws IllegalArgumentException if the value is invalid
   */
  @Override
  public PeriodConfig set(String value, Type type) throws IllegalArgumentException{
    // The Period constructor parses the text and can throw IllegalArgumentException on text it
    // rejects, before setValue is reached.
    setValue(new Period(value), type);
    return this;
  }

  @Override
  public String validate(Period value) {
    Period.Unit valueUnit = value.getUnit();
    Period minPeriod = new Period(minValue, minUnit);
    Period maxPeriod = new Period(maxValue, maxUnit);
    long valueMilliseconds = value.getMilliseconds();
    // A value fails the lower bound if its unit has a lower ordinal than minUnit, even when its
    // milliseconds are above the minimum. When the upper bound is still at its defaults, the
    // message names only the minimum.
    if (valueUnit.ordinal() < minPeriod.getUnit().ordinal() || valueMilliseconds < minPeriod.getMilliseconds()) {
      return ((maxValue == DEFAULT_MAX_VALUE) && (maxUnit == DEFAULT_MAX_UNIT)) ?
             Localise.format("period must be >= %1$s", minPeriod.toString(true)) :
             Localise.format("period must be >= %1$s and <= %2$s", minPeriod.toString(true), maxPeriod.toString(true));
    } else if (valueUnit.ordinal() > maxPeriod.getUnit().ordinal() || (valueMilliseconds > maxPeriod.getMilliseconds() && maxPeriod.getMilliseconds() > 0)) {
      System.out.println(maxPeriod.getMilliseconds());
      // The millisecond part of the upper check runs only when the maximum has a positive
      // millisecond count, so a zero or negative count leaves just the unit check. When the lower
      // bound is at its defaults, the message names only the maximum; null means the value passed
      // both checks.
      return ((minValue == DEFAULT_MIN_VALUE) && (minUnit == DEFAULT_MIN_UNIT)) ?
             Localise.format("period unit must be <= %1$s", maxPeriod.toString(true)) :
             Localise.format("period unit must be >= %1$s and <= %2$s", minPeriod.toString(true), maxPeriod.toString(true));
    } else {return null;}
  }

  @Override
  public JSONObject toJSON() {
    JSONObject json = super.toJSON();
    // Each bound is written as one Period string that joins the count and the unit, and it is
    // written if either half differs from its default.
    if (!defaultValue.equals(DEFAULT_VALUE)) {
      json.put("default", defaultValue.toString());
    }
    if ((minValue != DEFAULT_MIN_VALUE) || (minUnit != DEFAULT_MIN_UNIT)) {
      json.put(JSON_MIN_VALUE, new Period(minValue, minUnit).toString());
    }
    if ((maxValue != DEFAULT_MAX_VALUE) || (maxUnit != DEFAULT_MAX_UNIT)) {
      json.put(JSON_MAX_VALUE, new Period(maxValue, maxUnit).toString());
    }
    return json;
  }

  @Override
  public Config<Period> fromJSON(JSONObject json) throws JSONException {
    super.fromJSON(json);
    // Fields missing from the JSON are reset to the defaults rather than left as they were, so
    // reading into a used instance leaves no old bounds behind. Bounds read here are not put in
    // unit order the way the constructor does.
    this.defaultValue = json.has("default") ? parseJSONPeriod("default",json.getString("default")) : DEFAULT_VALUE;
    if (json.has(JSON_MIN_VALUE)) {
      Period minPeriod = parseJSONPeriod(JSON_MIN_VALUE, json.getString(JSON_MIN_VALUE));
      this.minValue = minPeriod.getValue();
      this.minUnit  = minPeriod.getUnit();
    } else {
      this.minValue = DEFAULT_MIN_VALUE;
      this.minUnit  = DEFAULT_MIN_UNIT;
    }
    if (json.has(JSON_MAX_VALUE)) {
      Period maxPeriod = parseJSONPeriod(JSON_MAX_VALUE, json.getString(JSON_MAX_VALUE));
      this.maxValue = maxPeriod.getValue();
      this.maxUnit  = maxPeriod.getUnit();
    } else {
      this.maxValue = DEFAULT_MAX_VALUE;
      this.maxUnit  = DEFAULT_MAX_UNIT;
    }
    return this;
  }

  /**
   * Turns a Period parse failure into a JSONException whose message holds the property name, the
   * bad text and the cause.
   */
  private Period parseJSONPeriod(String property, String value) throws JSONException{
    try {
      return new Period(value);
    } catch (IllegalArgumentException e) {throw  new JSONException(Localise.format("invalid %1$s - %2$s - %3$s", property, value, e.getMessage()));}
  }


  @Override
  public ProtoConfig.Config.Builder toProto() {
    ProtoConfig.Config.Builder baseBuilder = super.toProto();
    ProtoConfig.ConfigPeriod.Builder builder = ProtoConfig.ConfigPeriod.newBuilder();
    if (value != null) {
      builder.setValue(value.toProto());
    }
    if (!defaultValue.equals(DEFAULT_VALUE)) {
      builder.setDefaultValue(defaultValue.toProto());
    }
    // Unlike JSON, the protobuf form writes each count and unit as its own field, and fromProto
    // falls back to the default for each missing field separately.
    if (minValue != DEFAULT_MIN_VALUE) {
      builder.setMinValue(minValue);
    }
    if (maxValue != DEFAULT_MAX_VALUE) {
      builder.setMaxValue(maxValue);
    }
    if (minUnit != DEFAULT_MIN_UNIT) {
      builder.setMinUnit(minUnit.toProto());
    }
    if (maxUnit != DEFAULT_MAX_UNIT) {
      builder.setMaxUnit(maxUnit.toProto());
    }
    baseBuilder.setPeriodExt(builder);
    return baseBuilder;
  }

  @Override
  public PeriodConfig fromProto(byte[] buffer) throws InvalidProtocolBufferException {
    // The extension is read from one parse of the buffer, and super.fromProto parses the same
    // bytes again to fill the base fields; a missing value field leaves value null.
    ProtoConfig.ConfigPeriod proto = ProtoConfig.Config.parseFrom(buffer).getPeriodExt();
    super.fromProto(buffer);
    this.value        = proto.hasValue()         ? new Period().fromProto(proto.getValue().toByteArray())        : null;
    this.defaultValue = proto.hasDefaultValue()  ? new Period().fromProto(proto.getDefaultValue().toByteArray()) : DEFAULT_VALUE;
    this.minValue     = proto.hasMinValue()      ? proto.getMinValue()                                           : DEFAULT_MIN_VALUE;
    this.maxValue     = proto.hasMaxValue()      ? proto.getMaxValue()                                           : DEFAULT_MAX_VALUE;
    this.minUnit      = proto.hasMinUnit()       ? Period.Unit.fromProto(proto.getMinUnit())                     : DEFAULT_MIN_UNIT;
    this.maxUnit      = proto.hasMaxUnit()       ? Period.Unit.fromProto(proto.getMaxUnit())                     : DEFAULT_MAX_UNIT;
    return this;
  }

  /**
   * Its defaults match the class constants, including a defaultValue string equal to the text
   * behind DEFAULT_VALUE.
   */
  @Retention(RetentionPolicy.RUNTIME)
  public @interface Annotation {
    String description() default "";
    String defaultValue() default "1 minute";
    int minValue() default DEFAULT_MIN_VALUE;
    int maxValue() default DEFAULT_MAX_VALUE;
    Period.Unit minUnit() default Period.Unit.SECOND;
    Period.Unit maxUnit() default Period.Unit.YEAR;
    boolean secret() default false;
    boolean startup() default false;
    boolean hidden() default false;
  }
}
