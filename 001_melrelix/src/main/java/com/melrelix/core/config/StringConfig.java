package com.melrelix.core.config;

import com.melrelix.core.Localise;
import com.melrelix.core.StringUtils;
import com.melrelix.messaging.proto.ProtoConfig;
import com.google.protobuf.InvalidProtocolBufferException;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.json.JSONException;
import org.json.JSONObject;

/** A config that stores a string value. */
public class StringConfig extends Config<String> {
  public static final String DEFAULT_VALUE      = "";

  public static final String JSON_REGEX             = "regex";
  public static final String JSON_REGEX_DESCRIPTION = "regexDescription";

  private       String             regex;
  private       Pattern            regexPattern;
  private       String             regexDescription;
  private       String             initValue;

  /** <i>For internal use only.</i> */
  public StringConfig() {}

  /**
   * Create a new instance with just a name and user type value.
   */
  public StringConfig(String name, String value) {
    // The ".*" pattern accepts any string, so the given value is stored as a USER value.
    this(name, "", "", Pattern.compile(".*"), "", "", false, false, false);
    setValue(value, Type.USER);
  }

  /**
   * Create a new instance.
   * @param name config name
   * @param description config description
   * @param defaultValue default value, used only when no init value is given
   * @param regexPattern regular expression pattern to match test strings against
   * @param regexDescription description shown when a value does not match the pattern
   * @param initValue init value from which the default value is obtained on first use
   * @param secret if true, the config is secret
   * @param startup if true, the config is a startup config
   * @param hidden if true, the config is hidden
   */
  public StringConfig(String name, String description, String defaultValue, Pattern regexPattern, String regexDescription, String initValue, boolean secret, boolean startup, boolean hidden) {
    // With a non-empty init value the default starts as null. getValue later derives it from the
    // init value.
    super(name, description, StringUtils.isNullOrEmpty(initValue) ? ((defaultValue != null) ? defaultValue : DEFAULT_VALUE) : null, secret, startup, hidden);
    if (regexPattern != null) {
      this.regexPattern = regexPattern;
      this.regex        = regexPattern.toString();
    } else {
      this.regexPattern = null;
      this.regex        = null;
    }
    this.regexDescription = !StringUtils.isNullOrEmpty(regexDescription) ? regexDescription : null;
    this.initValue = initValue;
  }

  public String getRegex() {
    return regex;
  }

  public String getRegexDescription() {
    return regexDescription;
  }

  public String getInitValue() {
    return initValue;
  }

  /**
   * Returns the value of the config.
   * @remark <i>Initialises the default value from the init value if required.</i>
   */
  @Override
  public String getValue() {
    resolveDefault();
    return super.getValue();
  }

  /**
   * Resolved on first read and then kept, so later reads reuse the stored default.
   */
  private String resolveDefault() {
    if (defaultValue == null) {
      defaultValue = getConfigInitValue(initValue);
    }
    return defaultValue;
  }


  /**
   * Sets the config value.
   * @param value string value of the config
   * @param type type of the set value
   * @return self object for chaining
   * @throws IllegalArgumentException if the value is invalid
   */
  @Override
  public StringConfig set(String value, Type type) throws IllegalArgumentException {
    setValue(value, type);
    return this;
  }

  @Override
  public String validate(String value) {
    // No regex means every value passes.
    if (regex == null) {return null;}
    // fromProto clears the compiled pattern, so it is rebuilt here from the stored regex on first
    // use.
    if (regexPattern == null) {
      regexPattern = Pattern.compile(regex);
    }
    // matches() needs the whole string to match. For example, with regex "a+", "aab" fails.
    if (regexPattern.matcher(value).matches()) {return null;}
    return (regexDescription != null) ? regexDescription : Localise.format("value does not match \"%1$s\"", regex);
  }

  @Override
  public JSONObject toJSON() {
    JSONObject json = super.toJSON();
    // The default is written only when it differs from the empty string.
    if (!resolveDefault().equals(DEFAULT_VALUE)) {
      json.put("default", defaultValue);
    }
    if (regex != null) {
      json.put(JSON_REGEX, regex);
    }
    if (regexDescription != null) {
      json.put(JSON_REGEX_DESCRIPTION, regexDescription);
    }
    return json;
  }

  @Override
  public StringConfig fromJSON(JSONObject json) throws JSONException {
    super.fromJSON(json);
    this.defaultValue = json.optString("default", DEFAULT_VALUE);
    // optString gives "" for a missing key, and an empty regex is stored as null, meaning no
    // check.
    regex = json.optString(JSON_REGEX);
    if (!regex.isEmpty()) {
      try {
        this.regexPattern = Pattern.compile(json.getString(JSON_REGEX));
      } catch (PatternSyntaxException e) {
        throw new JSONException(Localise.format("invalid %1$s - %2$s - %3$s", JSON_REGEX, json.getString(JSON_REGEX), e.getMessage()));
      }
    } else {regex = null;}
    // Left null when absent, so validate falls back to the generic message.
    this.regexDescription = json.optString(JSON_REGEX_DESCRIPTION, null);
    return this;
  }


  @Override
  public ProtoConfig.Config.Builder toProto() {
    ProtoConfig.Config.Builder baseBuilder = super.toProto();
    ProtoConfig.ConfigString.Builder builder = ProtoConfig.ConfigString.newBuilder();
    if (value != null) {
      builder.setValue(value);
    }
    // An init value takes precedence, and the default is then not written. fromProto restores the
    // lazy lookup from the init value.
    if (!StringUtils.isNullOrEmpty(initValue)) {
      builder.setInitValue(initValue);
    } else if (!defaultValue.equals(DEFAULT_VALUE)) {
      builder.setDefaultValue(defaultValue);
    }
    if (regex != null) {
      builder.setRegex(regex);
    }
    if (regexDescription != null) {
      builder.setRegexDescription(regexDescription);
    }
    baseBuilder.setStringExt(builder);
    return baseBuilder;
  }

  @Override
  public StringConfig fromProto(byte[] buffer) throws InvalidProtocolBufferException {
    ProtoConfig.ConfigString proto = ProtoConfig.Config.parseFrom(buffer).getStringExt();
    super.fromProto(buffer);
    this.value            = proto.hasValue()            ? proto.getValue()            : null;
    if (proto.hasInitValue()) {
      // A null default makes getValue derive it from the init value again.
      this.defaultValue   = null;
      this.initValue     = proto.getInitValue();
    } else {
      this.defaultValue   = proto.hasDefaultValue()     ? proto.getDefaultValue()     : DEFAULT_VALUE;
      this.initValue  = null;
    }
    this.regex            = proto.hasRegex()            ? proto.getRegex()            : null;
    this.regexDescription = proto.hasRegexDescription() ? proto.getRegexDescription() : null;
    // The regex may have changed, so the old compiled pattern is dropped.
    this.regexPattern     = null;
    return this;
  }

  /**
   * Returns a copy of this config.
   * @return duplicated config or {null} on error
   */
  @Override
  public StringConfig duplicate() {
    try {
      // Round trip through protobuf; a copy with an init value re-derives its default on first
      // getValue. Returns null if parsing fails.
      return new StringConfig().fromProto(toProto().build().toByteArray());
    } catch (InvalidProtocolBufferException e) {
      Localise.logError(logger, "Unexpected exception duplicating config - %1$s", e.getMessage());
      return null;
    }
  }

  @Retention(RetentionPolicy.RUNTIME)
  public @interface Annotation {
    String description() default "";
    String defaultValue() default "";
    /**
     * ".*" accepts every string, so the default places no limit on values.
     */
    String regex() default ".*";
    String regexDescription() default "";
    String initValue() default "";
    boolean secret() default false;
    boolean startup() default false;
    boolean system() default false;
    boolean hidden() default false;
  }
}
