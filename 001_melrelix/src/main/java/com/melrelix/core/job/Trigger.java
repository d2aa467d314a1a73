/*
 * Records what set a job running (another job, the job's schedule or a user) and converts it to
 * and from a prefixed string, display text and a protobuf message. The string form is the type's
 * prefix followed by the abbreviated text. The string constructor parses it and toString produces
 * it, and equals, compareTo and hashCode all work on it, so they agree with one another. fromProto
 * fills an existing instance in place and returns it.
 */
package com.melrelix.core.job;

import com.melrelix.core.EnumMap;
import com.melrelix.core.Localise;
import com.melrelix.core.Name;
import com.melrelix.core.StringUtils;
import com.melrelix.core.user.User;
import com.melrelix.messaging.Message;
import com.melrelix.messaging.proto.ProtoJob;
import com.google.protobuf.InvalidProtocolBufferException;

import java.net.URISyntaxException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * What caused a job to run: another job, its schedule or a user.
 */
public class Trigger implements Message<Trigger>, Comparable<Trigger> {

	//------------------------------
	// Constants
	//------------------------------

	public static enum Type {
		JOB("j:"),
		SCHEDULE("s:"),
		USER("u:");

		private String prefix;

		/**
		 * Shared by fromProto and toProto, which look it up in opposite directions.
		 */
		protected static EnumMap<Type, ProtoJob.Trigger.Type> resultMap = new EnumMap<>(Type.class,
				ProtoJob.Trigger.Type.class, Type.SCHEDULE, null);

		private Type(String prefix) {
			this.prefix = prefix;
		}

		public static Type fromProto(ProtoJob.Trigger.Type type) {
			return resultMap.getA(type);
		}

		public ProtoJob.Trigger.Type toProto() {
			return resultMap.getB(this);
		}
	}

	private static final String MESSAGE_TAG = "trigger";

	//------------------------------
	// Variables
	//------------------------------

	private static final Pattern REGEX_TRIGGER = Pattern.compile("^([jsu]):(.*?)\\s*$");

	private Type type;
	private Name jobName;
	private String userName;

	//------------------------------
	// Public
	//------------------------------

	public Trigger() {
		this(Type.SCHEDULE, null, null);
	}

	public Trigger(Name jobName) {
		this(Type.JOB, jobName, null);
	}

	public Trigger(User user) {
		this(Type.USER, null, user.getName());
	}

	public Trigger(String value) throws IllegalArgumentException {
		// REGEX_TRIGGER takes the type letter as group 1 and the rest as group 2. The lazy group
		// followed by \s* drops trailing whitespace, so "u:ops  " gives user name "ops", while
		// leading whitespace or any other letter fails the match.
		Matcher m = REGEX_TRIGGER.matcher(value);
		if (!m.matches()) {
			throw new IllegalArgumentException(Localise.format("invalid trigger value - %s", value));
		}

		String s = m.group(2);

		switch (m.group(1)) {
		case "j":
			type = Type.JOB;
			// A bare "j:" gives a job trigger with no job name. A name that Name rejects is
			// rethrown as IllegalArgumentException.
			if (!StringUtils.isNullOrEmpty(s)) {
				try {
					jobName = new Name(s);
				} catch (URISyntaxException e) {
					throw new IllegalArgumentException(Localise.format("invalid trigger job name - %s", s));
				}
			} else
				jobName = null;
			userName = null;
			break;

		case "s":
			type = Type.SCHEDULE;
			jobName = null;
			userName = null;
			break;

		case "u":
			type = Type.USER;
			jobName = null;
			userName = s;
			break;
		}
	}

	public Trigger(Type type, Name jobName, String userName) {
		this.type = type;
		this.jobName = jobName;
		this.userName = userName;
	}

	public Type getType() {
		return type;
	}

	/**
	 * Returns null for any non-job trigger, even if a job name was stored through the
	 * three-argument constructor.
	 */
	public Name getJobName() {
		return (type == Type.JOB) ? jobName : null;
	}

	public String getUserName() {
		return (type == Type.USER) ? userName : null;
	}

	public String getText() {
		return getText(false);
	}

	/**
	 * With abbreviate set, a missing name gives a short label and a schedule gives an empty
	 * string. toString relies on this, so a schedule trigger prints as "s:".
	 */
	public String getText(boolean abbreviate) {
		if (type == Type.JOB) {
			if (jobName != null)
				return jobName.toString();
			return abbreviate ? Localise.format("Job") : Localise.format("Unknown job");

		} else if (type == Type.USER) {
			if (userName != null)
				return userName;
			return abbreviate ? Localise.format("User") : Localise.format("Unknown user");

		} else
			return abbreviate ? "" : Localise.format("Schedule");
	}

	public String toString() {
		return type.prefix + getText(true);
	}

	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!(obj instanceof Trigger))
			return false;
		return compareTo((Trigger) obj) == 0;
	}

	/**
	 * Compares string forms, so triggers order by prefix and then by text: "j:b" < "s:" < "u:a".
	 */
	public int compareTo(Trigger that) {
		return this.toString().compareTo(that.toString());
	}

	/**
	 * Hashes the same string that equals compares, keeping the two consistent.
	 */
	public int hashCode() {
		return this.toString().hashCode();
	}

	public String getMessageTag() {
		return MESSAGE_TAG;
	}

	/**
	 * Sets at most one of job name and user name, preferring the job name when both are present.
	 */
	public ProtoJob.Trigger.Builder toProto() {
		ProtoJob.Trigger.Builder builder = ProtoJob.Trigger.newBuilder();
		builder.setType(type.toProto());
		if (jobName != null)
			builder.setJobName(jobName.toProto());
		else if (userName != null)
			builder.setUserName(userName);
		return builder;
	}

	/**
	 * Overwrites all three fields from the parsed message; absent fields become null.
	 */
	public Trigger fromProto(byte[] data) throws InvalidProtocolBufferException {
		ProtoJob.Trigger proto = ProtoJob.Trigger.parseFrom(data);
		type = Type.fromProto(proto.getType());
		jobName = proto.hasJobName() ? new Name(proto.getJobName()) : null;
		userName = proto.hasUserName() ? proto.getUserName() : null;
		return this;
	}
}
