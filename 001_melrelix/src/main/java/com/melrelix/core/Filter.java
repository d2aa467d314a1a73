/*
 * String matcher that also serialises as a protobuf message tagged "filter". A Filter is built
 * either with an explicit Type or from an anchored pattern through getFilter, and matches then
 * dispatches on that type. Non-regex types compare the lower-cased target against a lower-cased
 * copy of the pattern, made at construction or deserialisation. REGEX compiles the pattern once,
 * keeps it case-sensitive and requires a full match.
 */
package com.melrelix.core;

import com.melrelix.messaging.Message;
import com.melrelix.messaging.proto.ProtoCore;
import com.google.protobuf.InvalidProtocolBufferException;

public class Filter implements Message<Filter>
{
	public static enum Type
	{
		ANY, EXACT, STARTS_WITH, ENDS_WITH, CONTAINS, REGEX;

		/**
		 * Pairs these constants with the protobuf enum by name. A name missing on either side maps
		 * to null.
		 */
		static EnumMap<Type, ProtoCore.Filter.Type> typeMap = new EnumMap<Type, ProtoCore.Filter.Type>(Type.class, ProtoCore.Filter.Type.class);

		public static Type fromProto(ProtoCore.Filter.Type type)
		{
			return typeMap.getA(type);
		}

		public ProtoCore.Filter.Type toProto()
		{
			return typeMap.getB(this);
		}
	}

	private Type type;
	private String pattern;
	private String patternLowerCase;

	private static final String MESSAGE_TAG = "filter";

	private static final String ANCHOR_START = "^";
	private static final String ANCHOR_END = "$";

	/**
	 * Matches everything. The pattern here is null, whereas the other constructors turn a null
	 * pattern into "".
	 */
	public Filter()
	{
		type = Type.ANY;
		pattern = null;
	}

	public Filter(Name name)
	{
		this(name.getPath(), Type.EXACT);
	}

	public Filter(String pattern)
	{
		this(pattern, Type.EXACT);
	}

	public Filter(String pattern, Type type)
	{
		this.type = type;
		this.pattern = pattern != null ? pattern : "";
		if(type==Type.REGEX)
			setRegex();
		else
			patternLowerCase = this.pattern.toLowerCase();
	}

	/**
	 * "^abc$" gives EXACT "abc", "^abc" gives STARTS_WITH "abc", "abc$" gives ENDS_WITH "abc", and
	 * plain "abc" gives CONTAINS "abc".
	 */
	public static Filter getFilter(String pattern)
	{
		Filter filter;
		if(pattern.startsWith(ANCHOR_START))
		{
			if(pattern.endsWith(ANCHOR_END))
				filter = new Filter(pattern.substring(1, pattern.length() - 1), Type.EXACT);
			else
				filter = new Filter(pattern.substring(1), Type.STARTS_WITH);
		}
		else if(pattern.endsWith(ANCHOR_END))
			filter = new Filter(pattern.substring(0, pattern.length() - 1), Type.ENDS_WITH);
		else
			filter = new Filter(pattern, Type.CONTAINS);
		return filter;
	}

	public Type getType()
	{
		return type;
	}

	public String getPattern()
	{
		return pattern;
	}

	private java.util.regex.Pattern regex = null;

	private void setRegex()
	{
		regex = java.util.regex.Pattern.compile(pattern);
	}

	public boolean matches(Object target)
	{
		return matches(target.toString());
	}

	public boolean matches(String target)
	{
		switch(type)
		{
			case ANY:
				return true;
			case CONTAINS:
				return target.toLowerCase().contains(patternLowerCase);
			case STARTS_WITH:
				return target.toLowerCase().startsWith(patternLowerCase);
			case ENDS_WITH:
				return target.toLowerCase().endsWith(patternLowerCase);
			case REGEX:
				return regex.matcher(target).matches();
			// EXACT lands here and compares the whole string, ignoring case.
			default:
				return target.equalsIgnoreCase(pattern);
		}
	}

	@Override
	public String toString()
	{
		return type==Type.ANY ? type.toString() : type + " " + pattern;
	}

	@Override
	public String getMessageTag()
	{
		return MESSAGE_TAG;
	}

	@Override
	public ProtoCore.Filter.Builder toProto()
	{
		ProtoCore.Filter.Builder builder = ProtoCore.Filter.newBuilder();
		builder.setType(type.toProto());
		// An empty pattern is left unset, and fromProto reads an unset pattern back as "".
		if(pattern!=null && pattern.length()>0)
			builder.setPattern(pattern);
		return builder;
	}

	/**
	 * Overwrites this instance and returns it, rebuilding the lower-cased pattern or compiled
	 * regex the same way the constructor does.
	 */
	@Override
	public Filter fromProto(byte[] message) throws InvalidProtocolBufferException
	{
		ProtoCore.Filter proto = ProtoCore.Filter.parseFrom(message);
		type = Type.fromProto(proto.getType());
		pattern = proto.hasPattern() ? proto.getPattern() : "";
		if(type==Type.REGEX)
			setRegex();
		else
			patternLowerCase = pattern.toLowerCase();
		return this;
	}
}
