/*
 * Records one change to a named item: an id, a timestamp, an author, and a free-text message whose
 * layout the accessors parse. The message has one of two shapes. It is either a single line, or
 * several lines where the first is a header from getChangeHeader and each later line is an entry
 * from getChangeEntry. getUser, getHost, getClient, getAction and getEntries find their values by
 * searching that text for separators. When a separator is missing they fall back to UNKNOWN or a
 * localised "Unknown". Entry values order, compare and hash by name, prefix and action tag.
 */
package com.melrelix.messaging.message;

import com.melrelix.core.Configs;
import com.melrelix.core.Localise;
import com.melrelix.core.Name;
import com.melrelix.core.NetUtils;
import com.melrelix.core.Program;
import com.melrelix.core.StringUtils;
import com.melrelix.messaging.Message;
import com.melrelix.messaging.proto.ProtoChange;
import com.google.protobuf.InvalidProtocolBufferException;

import edu.emory.mathcs.backport.java.util.Collections;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Change implements Message<Change> {
	private final static String MESSAGE_TAG = "change";
	private Name name;
	private String id;
	private long timestamp;
	private String author;
	private String message;

	public enum Action {

		/**
		 * Each action has a present label, a past label, and a one-character tag used on
		 * multi-line entry lines.
		 */
		CREATED("Create", "Created", "+"),
		REMOVED("Remove", "Removed", "-"),
		UPDATED("Update", "Updated", "~"),
		UNKNOWN("Unknown", "Unknown", "?");
		
		private String label;
		private String labelPast;
		private String tag;

		Action(String label, String labelPast, String tag) {
			this.label = label;
			this.labelPast = labelPast;
			this.tag = tag;
		}

		public String getLabel(boolean past) {
			return past ? labelPast : label;
		}

		public String getTag() {
			return tag;
		}

		/**
		 * Maps "+", "-" and "~" back to actions; any other string gives UNKNOWN instead of an
		 * exception.
		 */
		static public Action valueOfTag(String tag) {
			Action action;
			switch (tag) {
				case "+":
					action = CREATED;
					break;
				case "-":
					action = REMOVED;
					break;
				case "~":
					action = UPDATED;
					break;
				default:
					action = UNKNOWN;
					break;
			}
			return action;
		}
	}

	public Change() {
	
	}

	public Change(Name name, String id, long timestamp, String author, String message) {
		this.name = name;
		this.id = id;
		this.timestamp = timestamp;
		this.author = author;
		// Trimming means a trailing newline does not count as an extra line in getEntryCount or
		// the multi-line checks.
		this.message = message.trim();
	}

	public Name getName() {
		return name;
	}

	public String getId() {
		return id;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public String getAuthor() {
		return author;
	}
	
	public List<Entry> getEntries() {
		List<Entry> entries = new ArrayList<>();
		// A newline marks the multi-line form. A header from getChangeHeader ends in ")" or "]",
		// so it never matches entryV2Pattern and yields no entry.
		if (message.indexOf("\n") > 0) {
			// Multiple lines in each change entry.
			Matcher m = entryV2Pattern.matcher(message);
			while (m.find()) {
				// For example, the line "ws:/a/b +" gives prefix "ws", name "/a/b" and action
				// CREATED.
				entries.add(new Entry(m.group(1), Name.parse(m.group(2)), Action.valueOfTag(m.group(3))));
			}
			if (entries.size() > 1) {
				// The sort orders entries by name, then prefix, then action tag.
				Collections.sort(entries);
			}
		} else {
			// Only one entry:
			Matcher m = entryV1Pattern.matcher(message);
			if (m.matches()) {
				// For example, "ws:/a/b updated by u/os:h using c" gives prefix "ws", name "/a/b"
				// and UPDATED, taken from the spelled-out action word.
				entries.add(new Entry(m.group(1), Name.parse(m.group(2)), Change.Action.valueOf(m.group(3).toUpperCase())));
			}
		}
		return entries;
	}

	public int getEntryCount() {
		int count = 0;
		// A header plus N entry lines holds N newlines, so the count equals the number of entries.
		// For "h\nA +\nB -" it gives 2, and a single-line message gives 1.
		for (int i = 0; i < message.length(); ++i) {
			switch(message.charAt(i)) {
				case '\n':
					count++;
					break;
			}
		}
		return (count > 0) ? count : 1;
	}
	
	public String getMessage() {
		return getMessage(true);
	}
	
	public String getMessage(boolean summary) {
		String msg;
		if (summary) {
			// Generate summary message.
			int i = message.indexOf("\n");
			if (i > 0) {
				// Multiple lines, use the header line:
				msg = getAction().getLabel(true) + " by " + message.substring(0, i);
			} else {
				i = message.indexOf(' ');
				if (i > 0) {
					// Single line, skip to the first space.
					msg = StringUtils.capitalise(message.substring(++i));
				} else {
					// Not got anything else.
					msg = message;
				}
			}
		} else {
			// Send over the whole message.
			msg = message;
		}
		return msg;
	}

	public Action getAction() {
		Action action;
		int i = message.indexOf('\n');
		if (i > 0) {
			// Multiple lines in each change entry.
			String s = name.toString();
			// Looks for this change's own name after the header, then reads the character that
			// follows the next space. With name /a/b and the line "ws:/a/b ~", that character is
			// "~", which gives UPDATED.
			i = message.indexOf(s, i);
			if (i > 0) {
				i = message.indexOf(' ', i) + 1;
			}
			// If the name is missing, or no space follows it, i ends up at 0 and the result is
			// UNKNOWN.
			action = (i > 0) && (i < message.length()) ? Action.valueOfTag(message.substring(i, i + 1)) : Action.UNKNOWN;
		} else {
			// Only one entry:
			int j;
			// The action is the second word. For "ws:/a/b removed by u", i lands after the first
			// space and j on the next one, giving "removed" and so REMOVED.
			i = message.indexOf(' ') + 1;
			// A message with no space, or one starting with a space, makes i 0 or 1 and skips the
			// search.
			if (i > 1) {
				j = message.indexOf(' ', i);
			} else{
				j = -1;
			}
			if (j > i) {
				// Found the second ' ', strip out action:
				try {
					action = Action.valueOf(message.substring(i, j).toUpperCase());
				} catch (IllegalArgumentException x) {
					action = Action.UNKNOWN;
				}
			} else {
				// Action is unknown.
				action = Action.UNKNOWN;
			}
		}
		return action;
	}
	
	public String getUser() {
		int i, j;
		if (message.indexOf("\n") > 0) {
			// Multiple lines in each change entry.
			i = 0;
			// In the header, the user is the text before the first "/", for example "u" from
			// "u/os:h using ...".
			j = message.indexOf('/');
		} else {
			// In a single line, the user sits between " by " and the next "/". i > 4 holds only
			// when " by " was found.
			i = message.indexOf(" by ") + 4;
			if (i > 4) {
				j = message.indexOf('/', i);
			} else {
				j = -1;
			}
		}
		return (j > i) ? message.substring(i, j) : Localise.format("Unknown");
	}

	public String getHost() {
		int i, j;
		if (message.indexOf("\n") > 0) {
			// Multiple lines in each change entry.
			i = message.indexOf(':') + 1;
		} else {
			// Only one entry, so can safely find the last ':'
			i = message.lastIndexOf(':') + 1;
		}
		if (i > 1) {
			j = message.indexOf(' ', i);
		} else {
			j = -1;
		}
		return (j > i) ? message.substring(i, j) : Localise.format("Unknown");
	}

	public String getClient() {
		return getClient(false);
	}
	
	public String getClient(boolean includeType) {
		int i, j;
		// The client runs from " using " to the next "/". With includeType it runs to the end of
		// the header line, for example "c/T (1)" rather than "c".
		i = message.indexOf(" using ") + 7;
		if (i > 7) {
			if (includeType) {
				j = message.indexOf("\n");
				if (j < 0) {
					j = message.length();
				}
			} else {
				j = message.indexOf('/', i);
			}
		} else {
			j = -1;
		}
		return (j > i) ? message.substring(i, j) : Localise.format("Unknown");
	}

	/**
	 * For a message whose header ends "reference [R]", on one line or several, gives R. With no
	 * brackets at all, gives an empty string.
	 */
	public String getReference() {
		int i = message.indexOf("\n");
		int j = message.indexOf("]");
		// If "]" comes before the first newline, or there is no newline, the bracket is taken to
		// be in the header, and i moves to just after the first "[".
		if (j < i || i < 0) {
			i = message.indexOf("[") + 1;
		}
		return (i < j) ? message.substring(i, j) : "";
	}
	
	@Override
	public String toString() {
		List<String> lines = new ArrayList<>();
		lines.add("   Name: " + name);
		lines.add("     Id: " + id);
		lines.add("   Time: " + new Date(timestamp));
		lines.add(" Author: " + author);
		lines.add("   User: " + getUser());
		lines.add(" Action: " + getAction());
		lines.add("Message: " + getMessage(true));
		return StringUtils.join("\n", lines);
	}

	/**
	 * A change id is either relative (0 or a negative number such as -3) or a lower-case hex
	 * revision string.
	 */
	static Pattern changeIdRelative = Pattern.compile("(0|-[0-9]+)");
	static Pattern changeIdRev = Pattern.compile("[a-f0-9]+");
	/**
	 * This is the single-line form "prefix:name action rest", where the action word is lower case
	 * and more text must follow it.
	 */
	static Pattern entryV1Pattern = Pattern.compile("(.+?):(.+?) (created|updated|removed) .+");
	/**
	 * MULTILINE makes ^ and $ match at each line. The greedy name group runs up to the last space
	 * before the tag.
	 */
	static Pattern entryV2Pattern = Pattern.compile("^(.+?):(.+) ([-+~])$", Pattern.MULTILINE);
	
	public static boolean isChangeId(String change) {
		return changeIdRelative.matcher(change).matches() || changeIdRev.matcher(change).matches();
	}
	
	public static String getChangeHeader(Connection connection, String reference) {
		String userNameOS;
		String hostName;
		String userNameClient;
		String clientName;
		String clientType;
		String clientVersion;
		// With a connection, the header describes the remote client. Without one, it describes
		// this program, taking the client user name from the MELRELIX_SERVER_USER_NAME config.
		if (connection != null) {
			// Get header from connection:
			userNameOS = connection.getOsUserName();
			hostName = connection.getClientHostName();
			userNameClient = connection.getClientUserName();
			clientName = connection.getClientName();
			clientType = StringUtils.capitalise(connection.getClientType());
			clientVersion = connection.getClientVersion();
		} else {
			// Get header from local elements:
			userNameOS = Program.getUserName();
			hostName = NetUtils.getHostName();
			userNameClient = (String)Configs.get("MELRELIX_SERVER_USER_NAME");
			clientName = Program.getName();
			clientType = StringUtils.capitalise(Connection.Type.SERVER);
			clientVersion = Program.getVersion().toString();
		}
		return getChangeHeader(userNameOS, hostName, userNameClient, clientName, clientType, clientVersion, reference);
	}
	
	public static String getChangeHeader(String userNameOS, String hostName, String userNameClient, String clientName, String clientType, String clientVersion, String reference) {
		// A null or empty reference leaves out the reference suffix. For example, ("os", "h", "u",
		// "c", "T", "1", null) gives "u/os:h using c/T (1)".
		if (StringUtils.isNullOrEmpty(reference)) {
			return String.format("%1$s/%2$s:%3$s using %4$s/%5$s (%6$s)",
				userNameClient, userNameOS, hostName, clientName, clientType, clientVersion);
		} else {
			return String.format("%1$s/%2$s:%3$s using %4$s/%5$s (%6$s) reference [%7$s]",
				userNameClient, userNameOS, hostName, clientName, clientType, clientVersion, reference);
		}
	}
	
	public static String getChangeEntry(Name name, String prefix, Action action) {
		// The prefix comes first in the output although it is the second argument. For example,
		// /a/b, "ws" and CREATED give "ws:/a/b +", the shape that entryV2Pattern reads back.
		return String.format("%2$s:%1$s %3$s", name, prefix, action.tag);
	}

	public static int createGroup() {
		// The value comes from hashing a random UUID down to 32 bits, so two groups can, rarely,
		// get the same number.
		return UUID.randomUUID().hashCode();
	}

	public static class Entry implements Comparable<Entry> {
		/**
		 * This is the prefix before ":" on an entry line, not the action's tag.
		 */
		private String tag;
		private Name name;
		private Action action;

		public Entry(String tag, Name name, Action action) {
			this.tag = tag;
			this.name = name;
			this.action = action;
		}

		public Name getName() {
			return name;
		}

		public String getTag() {
			return tag;
		}

		public Action getAction() {
			return action;
		}

		@Override
		public String toString() {
			return tag + " " + name + " " + action.getLabel(true).toLowerCase();
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}
			if (!(obj instanceof Entry)) {
				return false;
			}
			// Equality follows compareTo, so entries that agree on name, prefix and action tag are
			// equal.
			return compareTo((Entry)obj) == 0;
		}

		@Override
		public int hashCode() {
			// Hashes the same three parts that compareTo compares, with the name taken by its
			// path.
			return Objects.hash(name.getPath(), tag, action.tag);
		}

		@Override
		public int compareTo(Entry that) {
			int i = name.compareTo(that.name);
			if (i == 0) {
				i = tag.compareTo(that.tag);
			}
			if (i == 0) {
				i = action.tag.compareTo(that.action.tag);
			}
			return i;
		}
	}
	
	@Override
	public String getMessageTag() {
		return MESSAGE_TAG;
	}

	@Override
	public ProtoChange.Change.Builder toProto() {
		ProtoChange.Change.Builder builder = ProtoChange.Change.newBuilder();
		builder.setName(name.toProto());
		builder.setId(id);
		builder.setTimestamp(timestamp);
		builder.setAuthor(author);
		builder.setMessage(message);
		return builder;
	}

	@Override
	public Change fromProto(byte[] bytes) throws InvalidProtocolBufferException {
		ProtoChange.Change proto = ProtoChange.Change.parseFrom(bytes);
		name = new Name(proto.getName());
		id = proto.getId();
		timestamp = proto.getTimestamp();
		author = proto.getAuthor();
		message = proto.getMessage();
		return this;
	}
}
