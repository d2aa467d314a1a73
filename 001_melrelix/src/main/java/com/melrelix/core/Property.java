/*
 * Models a typed name/value setting that is checked against a pluggable schema and carried as
 * text, JSON or protobuf. Static initialisation fills a shared schema registry. Each instance
 * resolves its schema lazily from that registry, and validate checks the name, scope and value
 * before normalising the value in place. The JSON and protobuf paths mirror each other: they omit
 * empty values, false secret flags and DEFAULT types, and UNSET drops both value and secret.
 * Equality and ordering use name, value, secret and type but not group, while FullComparator puts
 * group first.
 */
package com.melrelix.core;

import com.melrelix.core.property.Schema;
import com.melrelix.core.property.schemas.Default;
import com.melrelix.messaging.Message;
import com.melrelix.messaging.PersistMessage;
import com.melrelix.messaging.proto.ProtoProperty;
import com.google.protobuf.InvalidProtocolBufferException;

import java.net.URISyntaxException;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.logging.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;
import org.reflections.Reflections;
import org.reflections.scanners.Scanner;

/**
 * Property represents a property used within Bliss.
 * <p>
 * A property has a type, name, value and secret flag.
 * <p>
 * The name must match the appropriate pattern for its type or it will be considered invalid.
 * <p>
 * Each property is associated with an instance of {@link com.melrelix.core.property.Schema property schema}
 * that validates and normalises its value or rejects the property as being invalid.
 * <p>
 * A property that is set to secret will have its value hidden unless secret values are requested.
 * <p>
 * A property may also carry a reference to the group it was defined in.
 */
public class Property implements Comparable<Property>, Message<Property>, PersistMessage<Property>, JSON<Property> {
    final static Logger logger = LogUtils.getLogger(Property.class);

    /**
     * Shared by every instance. The static block fills it with one schema per name, and getSchema
     * later adds each resolved schema under the key it first missed, so later lookups for that key
     * hit directly.
     */
    private static Map<String, Schema> schemas = new HashMap<>();
    /**
     * Fallback that getSchema hands out when no registered schema matches; set once during static
     * initialisation.
     */
    public static Schema DEFAULT_SCHEMA;

    public static final String MESSAGE_TAG = "property";
    /**
     * Derived in the static block from the hash of a fixed string; String.hashCode is specified,
     * so the number is the same in every JVM.
     */
    public static final int MESSAGE_TYPE;
    public static final String HIDDEN = "********";

    public static final String JSON_SECRET = "secret";
    public static final String JSON_TYPE = "type";
    public static final String JSON_NAME = "name";
    public static final String JSON_VALUE = "value";
    public static final String JSON_GROUP = "group";
    public static final String JSON_HIDDEN = "********";


    /**
     * Each constant carries a short tag, a label used in messages and text output, a localised
     * description and the pattern a name must match in full. Only SYSTEM names start with a colon,
     * as in ":timeout", and ENVIRONMENT names, unlike VARIABLE names, may not contain hyphens.
     */
    public enum Type {
        VARIABLE("V", "variable",
                Localise.format("Job variable"),
                Pattern.compile("[a-zA-Z_][a-zA-Z0-9_-]*")),

        ENVIRONMENT("E", "environment",
                Localise.format("Environment variable"),
                Pattern.compile("[a-zA-Z_][a-zA-Z0-9_]*")),

        PARAMETER("P", "parameter",
                Localise.format("Parameter"),
                Pattern.compile("[a-zA-Z_][a-zA-Z0-9_-]*")),

        HEADER("H", "header",
                Localise.format("Header property"),
                Pattern.compile("[a-zA-Z_][a-zA-Z0-9_-]*")),

        RESOURCE("R", "resource",
                Localise.format("Container resource"),
                Pattern.compile("[a-zA-Z_][a-zA-Z0-9_-]*")),

        SYSTEM("S", "system",
                Localise.format("System property"),
                Pattern.compile(":[a-zA-Z][a-zA-Z0-9-]*")),

        TEMPLATE("T", "template",
                Localise.format("Template value"),
                Pattern.compile("[a-zA-Z][a-zA-Z0-9-]*")),

        UNSET("U", "unset",
                Localise.format("Unset property"),
                Pattern.compile(".+")),

        DEFAULT("D", "default",
                Localise.format("Default property"),
                Pattern.compile("[a-zA-Z_][a-zA-Z0-9_-]*"));

        private String tag;
        private String label;
        private String description;
        private Pattern namePattern;

        private Type(String tag, String label, String description, Pattern namePattern) {
            this.tag = tag;
            this.label = label;
            this.description = description;
            this.namePattern = namePattern;
        }

        public String getTag() {
            return tag;
        }

        public String getLabel() {
            return label;
        }

        public String getDescription() {
            return description;
        }

        /**
         * Maps a case-insensitive label or alias to a constant, so "ENV" or "e" gives ENVIRONMENT;
         * DEFAULT and SYSTEM accept only their full labels. Null, empty or unrecognised text
         * yields null, which fromJSON turns into an error.
         */
        public static Type getType(String type) {
            if (!StringUtils.isNullOrEmpty(type)) {
                switch (type.toLowerCase()) {
                    case "e":
                    case "env":
                    case "environment":
                        return Type.ENVIRONMENT;
                    case "h":
                    case "head":
                    case "header":
                        return Type.HEADER;
                    case "p":
                    case "param":
                    case "parameter":
                        return Type.PARAMETER;
                    case "r":
                    case "resource":
                        return Type.RESOURCE;
                    case "t":
                    case "template":
                        return Type.TEMPLATE;
                    case "v":
                    case "var":
                    case "variable":
                        return Type.VARIABLE;
                    case "u":
                    case "unset":
                        return Type.UNSET;
                    case "default":
                        return Type.DEFAULT;
                    case "system":
                        return Type.SYSTEM;
                }
            }
            return null;
        }

        /**
         * Two-way lookup between this enum and the protobuf enum: fromProto reads it in one
         * direction and toProto in the other.
         */
        private static final EnumMap<Type, ProtoProperty.Property.Type> typeMap;
        public static Type fromProto(ProtoProperty.Property.Type type) {
            return typeMap.getA(type);
        }
        public ProtoProperty.Property.Type toProto() {
            return typeMap.getB(this);
        }

        /**
         * Uses matches(), so the whole name must fit the pattern; a valid prefix is not enough.
         */
        public boolean isNameValid(String name) {
            return this.namePattern.matcher(name).matches();
        }

        /**
         * Picks SYSTEM for names such as ":timeout" that fit its colon pattern and DEFAULT for
         * anything else, such as "timeout".
         */
        public static Type getDefaultType(String name) {
            return SYSTEM.isNameValid(name) ? SYSTEM : DEFAULT;
        }

        static {
            typeMap = new EnumMap<>(Type.class, ProtoProperty.Property.Type.class);
        }
    }


    private boolean secret;
    private Type type;
    private String name;
    private String value;
    /**
     * Null means no group, which getPersistName and FullComparator treat as Name.ROOT.
     */
    private Name group;

    /**
     * Null until resolved; setName refreshes it from the registry and getSchema fills it lazily.
     */
    private Schema schema = null;

    static {
        // Registers one instance of each direct Schema subclass under its getName(). A class
        // that fails to construct is logged and skipped. When two schemas share a name, the later
        // one in set iteration order replaces the earlier.
        Reflections reflections = new Reflections("com.melrelix", new Scanner[]{});
        Set<Class<? extends Schema>> classes = reflections.getSubTypesOf(Schema.class);
        for (Class<? extends Schema> clazz : classes) {
            if (clazz.getSuperclass() == Schema.class) {
                try {
                    Schema schema = clazz.getDeclaredConstructor().newInstance();
                    schemas.put(schema.getName(), schema);
                } catch (Exception e) {
                    Localise.logError(logger, e, "Could not instantiate %s", clazz.getName());
                }
            }
        }
        DEFAULT_SCHEMA = new Default();
        MESSAGE_TYPE = "au.com.tonbo.bliss.core.Property".hashCode();
    }

    public Property() {
        this.name = "";
        this.value = "";
        this.secret = false;
        this.type = Type.DEFAULT;
        this.group = null;
    }

    /**
     * Copies the five fields and looks the schema up by the exact name, leaving it null for
     * getSchema when that name has no entry.
     */
    public Property(Property that) {
        this.name = that.name;
        this.value = that.value;
        this.secret = that.secret;
        this.type = that.type;
        this.group = that.group;
        this.schema = schemas.get(this.name);
    }

    /**
     * The type follows the name's shape: new Property(":timeout", "30") is a SYSTEM property and
     * new Property("x", "1") a DEFAULT one, neither secret.
     */
    public Property(final String name, final String value) {
        this(name, value, Type.getDefaultType(name), false);
    }

    /**
     * Goes through setName and setValue, so a null name or value becomes an empty string and the
     * schema cache is set; type and secret are stored as given.
     */
    public Property(final String name, final String value, Type type, boolean secret) {
        setName(name);
        setValue(value);
        this.type = type;
        this.secret = secret;
    }

    @Override
    public Name getPersistName() {
        // Joins the group, or Name.ROOT when none is set, with the name into one persistence path.
        return Name.parse(this.group != null ? this.group : Name.ROOT, this.name);
    }

    public String getName() {
        return this.name;
    }

    public Property setName(String name) {
        this.name = (name != null) ? name : "";
        // Looks up by the argument, not the normalised field; a miss leaves schema null for
        // getSchema.
        this.schema = schemas.get(name);
        return this;
    }

    public boolean isNameValid() {
        return this.type.isNameValid(this.name);
    }

    public String getValue() {
        return this.value;
    }

    public String getValue(boolean showSecrets) {
        // Only secret values are masked; a non-secret value comes back unchanged whatever
        // showSecrets says.
        return (this.secret && !showSecrets) ? HIDDEN : this.value;
    }

    public Property setValue(String value) {
        this.value = (value != null ? value : "");
        return this;
    }

    public boolean isSecret() {
        return this.secret;
    }

    public Property setSecret(boolean secret) {
        this.secret = secret;
        return this;
    }

    public Type getType() {
        return this.type;
    }

    /**
     * Substitutes defaultType only for DEFAULT. PropertyList, for example, passes VARIABLE, so an
     * untyped property is listed as a variable; any explicit type is kept.
     */
    public Type getType(Type defaultType) {
        return this.type != Type.DEFAULT ? this.type : defaultType;
    }

    public Property setType(Type type) {
        this.type = type;
        return this;
    }

    public Name getGroup() {
        return this.group;
    }

    public Property setGroup(Name group) {
        this.group = group;
        return this;
    }

    public boolean canUnset() {
        return getSchema().canUnset();
    }

    /**
     * Resolves in three steps: the key Schema.getKey builds from the whole property, then the key
     * built from the name alone, then DEFAULT_SCHEMA, so the result is never null. After a miss on
     * the first key, whatever is found is stored under that key, and the next property with the
     * same key skips the fallback steps.
     */
    public Schema getSchema() {
        if (this.schema == null) {
            String key = Schema.getKey(this);
            this.schema = schemas.get(key);
            if (this.schema == null) {
                // fallback to general handler
                this.schema = schemas.get(Schema.getKey(this.name));
                if (this.schema == null) {
                    this.schema = DEFAULT_SCHEMA;
                }
                schemas.put(key, this.schema);
            }
        }
        return this.schema;
    }

    /**
     * Checks stop at the first failure, in this order: the name pattern for the type, a SYSTEM
     * schema for SYSTEM properties, the scope, then the value. Only when all pass is the value
     * replaced by its normalised form, so a successful validate changes the property.
     */
    public String validate(Schema.Scope scope) {
        String message = null;

        if (!isNameValid()) {
            return Localise.format("Invalid %s property name", this.type.getLabel());
        }

        Schema schema = this.getSchema();

        // A SYSTEM property whose resolved schema is not a SYSTEM one has no registered
        // definition, so it is rejected as unknown.
        if (this.type == Type.SYSTEM && schema.getType() != Type.SYSTEM) {
            return Localise.format("Unknown %s property", this.type.getLabel());
        }

        // check property is supported in this scope
        if (!schema.inScope(scope)) {
            if (scope == Schema.Scope.GROUP) {
                message = Localise.format("%s property is not supported in groups", this.name);
            } else if (scope == Schema.Scope.JOB) {
                message = Localise.format("%s property is not supported in jobs", this.name);
            }
        } else if (!schema.isValid(this.value)) {
            // check value is valid for this property
            message = Localise.format(schema.getValueMessage());
        } else {
            // normalise value
            this.value = schema.normalise(this.value);
        }

        return message;
    }

    @Override
    public String toString() {
        return toString(false);
    }

    /**
     * The type label appears only for non-DEFAULT types, and includeValue only matters for
     * secrets: a secret VARIABLE named token gives "[secret variable] token: ********" unless
     * includeValue is true.
     */
    public String toString(boolean includeValue) {
        // Output: [secret type] name: value
        if (this.secret) {
            if (this.type != Type.DEFAULT) {
                if (!includeValue) {
                    return String.format("[secret %s] %s: %s", this.type.getLabel(), this.name, HIDDEN);
                }
                return String.format("[secret %s] %s: %s", this.type.getLabel(), this.name, this.value);
            }

            if (!includeValue) {
                return String.format("[secret] %s: %s", this.name, HIDDEN);
            }
            return String.format("[secret] %s: %s", this.name, this.value);

        } else if (this.type != Type.DEFAULT) {
            return String.format("[%s] %s: %s", this.type.getLabel(), this.name, this.value);
        }
        return String.format("%s: %s", this.name, this.value);
    }

    @Override
    public JSONObject toJSON() {
        return toJSON(false);
    }

    /**
     * Keys are left out rather than written empty: group only when set, value only when non-empty,
     * secret only when true, and type only when not DEFAULT. The type is written with the enum's
     * toString, such as "HEADER", which getType reads back because it lowercases its input.
     */
    public JSONObject toJSON(boolean showSecretPropertyValues) {
        JSONObject json = new JSONObject();

        if (this.group != null) {
            json.put(JSON_GROUP, this.group.toString());
        }

        json.put(JSON_NAME, this.name);

        if (this.type != Type.UNSET) {
            if (!this.secret) {
                if (!StringUtils.isNullOrEmpty(this.value)) {
                    json.put(JSON_VALUE, this.value);
                }
            } else {
                if (!StringUtils.isNullOrEmpty(this.value)) {
                    json.put(JSON_VALUE, (showSecretPropertyValues) ? this.value : HIDDEN);
                }
                json.put(JSON_SECRET, this.secret);
            }

        }
        if (this.type != Type.DEFAULT) {
            json.put(JSON_TYPE, this.type.toString());
        }
        return json;
    }

    @Override
    public Property fromJSON(JSONObject json) {
        return fromJSON(json, false);
    }

    public Property fromJSON(JSONObject json, boolean requiresGroup) {
        // A missing type falls back to the DEFAULT label, so only an explicit but unknown type
        // reaches the exception, and json.get there always finds the key.
        this.type = Type.getType(json.optString(JSON_TYPE, Type.DEFAULT.getLabel()));
        if (this.type == null) {
            throw new org.json.JSONException(
                Localise.format("invalid %1$s - %2$s", JSON_TYPE, json.get(JSON_TYPE).toString()));
        }

        // getString throws JSONException when the name is absent, and the name must also fit the
        // pattern of the parsed type.
        this.name = json.getString(JSON_NAME);
        if (!this.type.isNameValid(this.name)) {
            throw new org.json.JSONException(
                Localise.format("invalid %1$s property name - %2$s", this.type.getLabel(), this.name));
        }

        // UNSET ignores any value or secret in the input, matching what toJSON and toProto write
        // for it.
        if (this.type != Type.UNSET) {
            this.value = json.optString(JSON_VALUE);
            this.secret = json.optBoolean(JSON_SECRET, false);
        } else {
            this.value = "";
            this.secret = false;
        }

        // A group that Name cannot parse becomes a JSONException carrying the parse message.
        // Without a group key the call fails only when requiresGroup is set; otherwise any earlier
        // group is cleared.
        if (json.has(JSON_GROUP)) {
            try {
                this.group = new Name(json.getString(JSON_GROUP));
            } catch (URISyntaxException e) {
                throw new org.json.JSONException(
                    Localise.format("invalid %1$s - %2$s - %3$s", JSON_GROUP, json.get(JSON_GROUP).toString(),
                                                                              e.getMessage()));
            }

        } else if (requiresGroup) {
            throw new JSONException(Localise.format("group undefined"));

        } else {
            this.group = null;
        }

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

    /**
     * Equal exactly when name, value, secret and type all match, so it stays consistent with
     * hashCode over the same four fields.
     */
    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;

        } else if (!(obj instanceof Property)) {
            return false;
        }

        return compareTo((Property) obj, null) == 0;
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.name, this.value, this.secret, this.type);
    }

    @Override
    public int compareTo(Property that) {
        return compareTo(that, null);
    }

    /**
     * Orders by name, then value, then secret (false first), then type in declaration order. With
     * a non-null defaultType, a DEFAULT type on one side is compared as defaultType: DEFAULT
     * against VARIABLE with defaultType VARIABLE gives 0.
     */
    public int compareTo(Property that, Type defaultType) {
        int result = this.name.compareTo(that.name);
        if (result != 0) {
            return result;
        }

        result = this.value.compareTo(that.value);
        if (result != 0) {
            return result;
        }

        result = Boolean.compare(this.secret, that.secret);
        if (result != 0) {
            return result;
        }

        result = this.type.compareTo(that.type);
        if (result != 0 && defaultType != null) {
            if (this.type == Type.DEFAULT) {
                result = defaultType.compareTo(that.type);
            } else if (that.type == Type.DEFAULT) {
                result = this.type.compareTo(defaultType);
            }
        }

        return result;
    }

    /**
     * Mirrors toJSON: an empty value and a false secret stay unset, UNSET drops both, and type and
     * group are set only when non-DEFAULT and present.
     */
    @Override
    public ProtoProperty.Property.Builder toProto() {
        ProtoProperty.Property.Builder builder = ProtoProperty.Property.newBuilder();
        builder.setName(this.name);

        if (this.type != Type.UNSET) {
            if (this.value.length() > 0) {
                builder.setValue(this.value);
            }

            if (this.secret) {
                builder.setSecret(this.secret);
            }
        }

        if (this.type != Type.DEFAULT) {
            builder.setType(this.type.toProto());
        }

        if (this.group != null) {
            builder.setGroup(this.group.toProto());
        }

        return builder;
    }

    @Override
    public Property fromProto(byte[] data) throws InvalidProtocolBufferException {
        ProtoProperty.Property proto = ProtoProperty.Property.parseFrom(data);

        this.type = Type.fromProto(proto.getType());
        this.name = proto.getName();

        if (this.type != Type.UNSET) {
            this.value = (proto.hasValue() ? proto.getValue() : "");
            this.secret = proto.getSecret();
        } else {
            this.value = "";
            this.secret = false;
        }

        this.group = proto.hasGroup() ? new Name(proto.getGroup()) : null;

        return this;
    }

    /**
     * Comparator that sorts properties by group (root when unset) and then by property.
     */
    public static class FullComparator implements Comparator<Property> {
        @Override
        public int compare(Property property1, Property property2) {
            Name group1 = property1.group;
            if (group1 == null) {
                group1 = Name.ROOT;
            }

            Name group2 = property2.group;
            if (group2 == null) {
                group2 = Name.ROOT;
            }

            int result = group1.compareTo(group2);
            return result != 0 ? result : property1.compareTo(property2);
        }
    }
}
