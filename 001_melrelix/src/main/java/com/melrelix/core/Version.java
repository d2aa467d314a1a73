/*
 * Parses version strings of the form major.yyMMdd.patch with an optional dash suffix into separate
 * fields, and renders them back in that form. The constructor and the proto read both pass through
 * setValue, which keeps the raw string and fills the parsed fields only when the whole string
 * matches. Equality, hashing and validity compare rendered strings, ordering compares parsed
 * fields, and the protobuf message carries only the raw string.
 */
package com.melrelix.core;

import com.melrelix.messaging.Message;
import com.melrelix.messaging.proto.ProtoCore;
import com.google.protobuf.InvalidProtocolBufferException;

import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.Logger;

public class Version implements Comparable<Version>, Message<Version> {	
	/**
	 * Version types.
	 */
	public enum Type {
		STABLE, TESTING;
	}

	static final Logger logger = LogUtils.getLogger(Version.class);
	private static final String MESSAGE_TAG = "version";
	/**
	 * Groups 2 to 4 are the two-digit year, month and day; group 6 is the optional patch and group
	 * 8 the suffix, which the pattern allows only after a patch.
	 */
	private static final Pattern REGEX_VERSION = Pattern.compile("^(\\d+)\\.(\\d\\d)(\\d\\d)(\\d\\d)(\\.(\\d+)(-(.+))?)?$");
	private static final DateTimeFormatter dateFormatter = DateTimeFormatter.ofPattern("yyMMdd", Locale.US);

	private String value = "0.700101.0";

	private int major = 0;
	private Date buildDate = new Date(0);
	private int patch = 0;
	private String suffix = "";
	private Type type = Version.Type.TESTING;

	/**
	 * Constructor.
	 */
	public Version() {
		super();
	}

	/**
	 * Constructor.
	 * @param value The version string.
	 */
	public Version(String value) {
		super();
		this.setValue(value.trim());
	}

	/**
	 * @return The version string.
	 */
	public String getValue() {
		return this.value;
	}

	/**
	 * @return True if the version string is valid.
	 */
	public boolean isValid() {
		// A non-matching string leaves the parsed fields unchanged, so its rendering differs; a
		// string with no patch is also invalid, because rendering appends ".0".
		return this.toString().equals(this.value);
	}

	/**
	 * @return The major version (integer).
	 */
	public int getMajor() {
		return major;
	}

	/**
	 * @return The build date.
	 */
	public Date getBuildDate() {
		return buildDate;
	}

	/**
	 * @return The patch version (integer).
	 */
	public int getPatch() {
		return patch;
	}

	/**
	 * @return The version suffix.
	 */
	public String getSuffix() {
		return suffix;
	}

	/**
	 * @return The version type.
	 */
	public Version.Type getType() {
		return type;
	}
	
	/**
	 * Set the version string.
	 * @param value The version string.
	 */
	private void setValue(String value) {
		if( value == null || value.length() < 1) 
			return;

		this.value = value;
		Matcher matcher = REGEX_VERSION.matcher(this.value);

		if( matcher.matches() ) {
			this.major = Integer.parseInt(matcher.group(1));
			// Two-digit years fall in 2000 to 2099, and the month is reduced by one because
			// GregorianCalendar months count from zero.
			this.buildDate = new GregorianCalendar(2000 + Integer.parseInt(matcher.group(2)), Integer.parseInt(matcher.group(3)) - 1, Integer.parseInt(matcher.group(4))).getTime();
			String value2 = matcher.group(6);
			this.patch = value2 != null ? Integer.parseInt(value2) : 0;
			value2 = matcher.group(8);
			this.suffix = StringUtils.isNullOrEmpty(value2) ? "" : value2;
			// Group 7 is the whole dash-and-suffix part, so only a suffixed version becomes
			// TESTING.
			this.type = StringUtils.isNullOrEmpty(matcher.group(7)) ? Version.Type.STABLE : Version.Type.TESTING;
		}
		else {
			// The raw string is still stored in value, while the parsed fields keep their previous
			// content.
			Localise.logError(logger, "Unsupported version: %1$s", value);
		}
	}

	@Override
	public boolean equals(Object obj) {
		if( this == obj ) return true;
		if( !(obj instanceof Version) ) return false;
		// Compares rendered strings, so a version without a patch equals the same version ending
		// in ".0".
		return this.toString().equals(obj.toString());
	}

	@Override
	public int hashCode() {
		return this.toString().hashCode();
	}

	@Override
	public int compareTo(Version that) {
		// An empty suffix sorts before any other, so a stable version precedes a suffixed one with
		// equal numbers.
		int i = this.major - that.major;
		if( i != 0 ) return i;
		i = this.buildDate.compareTo(that.buildDate);
		if( i != 0 ) return i;
		i = this.patch - that.patch;
		if( i != 0 ) return i;
		return suffix.compareTo(that.suffix);
	}

	@Override
	public String toString() {
		if( type == Version.Type.STABLE || StringUtils.isNullOrEmpty(suffix) ) {
			return String.format("%d.%s.%d", major, TimeUtils.getLocalDateTime(buildDate).format(dateFormatter), patch);
		}
		return String.format("%d.%s.%d-%s", major, TimeUtils.getLocalDateTime(buildDate).format(dateFormatter), patch, suffix);
	}

	@Override
	public String getMessageTag() {
		return MESSAGE_TAG;
	}

	@Override
	public ProtoCore.Version.Builder toProto() {
		ProtoCore.Version.Builder builder = ProtoCore.Version.newBuilder();
		builder.setValue(this.value);
		return builder;
	}

	@Override
	public Version fromProto(byte[] proto) throws InvalidProtocolBufferException {
		ProtoCore.Version message = ProtoCore.Version.parseFrom(proto);
		// Mutates and returns this instance; an empty value in the message leaves it unchanged.
		this.setValue(message.getValue());
		return this;
	}
}
