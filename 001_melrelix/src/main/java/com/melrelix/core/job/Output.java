/*
 * Holds a job run's output as a head of first lines and a tail of last lines, with a separator
 * between them when lines in the middle were dropped. Builder receives lines one at a time and
 * truncates long ones. It fills the head up to its limit, then rolls the tail so only the newest
 * lines survive. build passes the builder to the Output constructor, which decides whether the
 * tail stays separate. The limits, line length, separator and truncation suffix come from
 * configuration. Output converts to and from JSON and protobuf and can be written to a file.
 */
package com.melrelix.core.job;

import com.melrelix.core.Configs;
import com.melrelix.core.JSON;
import com.melrelix.core.StringUtils;
import com.melrelix.core.TableFormatter;
import com.melrelix.core.config.IntegerConfig;
import com.melrelix.core.config.StringConfig;
import com.melrelix.messaging.Message;
import com.melrelix.messaging.proto.ProtoJob;
import com.google.protobuf.InvalidProtocolBufferException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The first lines of the output of a job run as Head, the last lines as Tail.
 *
 * This is so that arbitrarily large output can be handled, keeping only its beginning and end.
 */
public class Output implements Message<Output>, JSON<Output> {
	private static final String MESSAGE_TAG = "output";
	public static final String JSON_HEAD = "head";
	public static final String JSON_TAIL = "tail";

	/** The lines written between the head and the tail, "\n" separating them. */
	@StringConfig.Annotation(defaultValue = "...", regex = "(?s).*")
	public static final String CONFIG_SEPARATOR = "melrelix.output.separator";

	/** The text that ends a line cut to the maximum line length. */
	@StringConfig.Annotation(defaultValue = "...")
	public static final String CONFIG_LINE_TRUNCATED_SUFFIX = "melrelix.output.line.truncated.suffix";

	/** The number of first lines of an output kept as its head. */
	@IntegerConfig.Annotation(defaultValue = 100, minValue = 0)
	public static final String CONFIG_LINES_HEAD = "melrelix.output.lines.head";

	/** The number of last lines of an output kept as its tail. */
	@IntegerConfig.Annotation(defaultValue = 100, minValue = 0)
	public static final String CONFIG_LINES_TAIL = "melrelix.output.lines.tail";

	/** The maximum length of a line kept; a longer line is cut. */
	@IntegerConfig.Annotation(defaultValue = 1000, minValue = 1)
	public static final String CONFIG_LINE_LENGTH = "melrelix.output.line.length";

	/**
	 * These static final fields are read once at class load, so later configuration changes do not
	 * reach them.
	 */
	public static final String SEPARATOR = Configs.get("melrelix.output.separator");
	public static final String TRUNCATED = Configs.get("melrelix.output.line.truncated.suffix");
	/* Used for splitting lines received individually as a concatenated block */
	public static final Pattern newlineMatcher = Pattern.compile("\\r?\\n");

	private List<String> head = new ArrayList<>();
	private List<String> tail = new ArrayList<>();
	/**
	 * True when lines were omitted between head and tail. This holds even if the tail is empty,
	 * which happens when the builder had no tail room.
	 */
	private boolean hasTail = false;

	public Output() {}

	public Output(File file) throws IOException {
		this(new Builder().addFile(file));
	}

	public Output(TableFormatter table) {
		this(new Builder().addTable(table));
	}

	public Output(Exception exception) {
		Builder builder = new Builder();
		builder.addLine(exception.getClass().getName());
		for (StackTraceElement element : exception.getStackTrace()) {
			builder.addLine("  at " + element.toString());
		}
		setBuilder(builder);
	}

	public Output(Builder builder) {
		setBuilder(builder);
	}

	public Output(List<String> head, List<String> tail, boolean hasTail) {
		this.head.addAll(head);
		this.tail.addAll(tail);
		this.hasTail = hasTail;
	}

	private void setBuilder(Builder builder) {
		head.addAll(builder.getHead());
		// A builder tail that never overflowed continues the head directly, so its lines are
		// appended to the head. Only an overflowed tail is kept apart, with hasTail set. Example
		// with head 2, tail 2: lines a to e give head [a,b], tail [d,e] and hasTail true, while
		// lines a to d give head [a,b,c,d].
		if (builder.isTailFull() && builder.hasTail()) {
			this.tail.addAll(builder.getTail());
			this.hasTail = true;
		} else if (builder.hasTail()) {
			head.addAll(builder.getTail());
		}
	}

	public List<String> getHead() {
		return head;
	}

	public List<String> getTail() {
		return tail;
	}

	public boolean hasTail() {
		return hasTail;
	}

	public List<String> getLines() {
		List<String> lines = new ArrayList<>(head);
		if (hasTail) {
			// The separator is inserted only when lines were dropped, so a complete output reads
			// as its plain lines.
			lines.addAll(getSeparator());
			lines.addAll(tail);
		}
		return lines;
	}

	public boolean isEmpty() {
		// An output with omitted lines but no kept lines still counts as non-empty.
		return head.isEmpty() && tail.isEmpty() && !hasTail;
	}

	public String getFirstLine() {
		if (!head.isEmpty()) {
			return head.get(0);
		} else if (!tail.isEmpty()) {
			return tail.get(0);
		}
		return null;
	}

	public String getLastLine() {
		if (!tail.isEmpty()) {
			// Prefers the tail, because when one exists it holds the newest lines.
			return tail.get(tail.size() -1);
		} else if (!head.isEmpty()) {
			return head.get(head.size() -1);
		}
		return null;
	}

	public void write(File file) throws FileNotFoundException {
		PrintStream out = new PrintStream(file);
		for (String line : head) {
			out.println(line);
		}
		// getSeparator returns nothing when there are no tail lines and hasTail is false, so
		// complete output is written without a separator.
		for (String line : getSeparator()) {
			out.println(line);
		}
		for (String line : tail) {
			out.println(line);
		}
		out.close();
	}

	public List<String> getSeparator() {
		List<String> lines = new ArrayList<>();
		// With tail lines present, the limit -1 keeps trailing empty pieces, so a separator ending
		// in "\n" leaves a blank line before the tail. Without tail lines, the plain split drops
		// them. For "...\n" the results are ["...", ""] and ["..."].
		if (!tail.isEmpty()) {
			lines.addAll(Arrays.asList(SEPARATOR.split("\n", -1)));
		} else if (hasTail){
			lines.addAll(Arrays.asList(SEPARATOR.split("\n")));
		}
		return lines;
	}

	@Override
	public String toString() {
		return StringUtils.join("\n", getLines());
	}

// ------------ serialisation

	// JSON
	@Override
	public Output fromJSON(JSONObject json) throws JSONException {
		head.clear();
		if (json.has(JSON_HEAD)) {
			JSONArray array = json.getJSONArray(JSON_HEAD);
			for (int i = 0; i < array.length(); i += 1) {
				head.add(array.getString(i));
			}
		}
		tail.clear();
		// hasTail comes from the presence of the tail key, so an empty tail array still marks
		// omitted lines.
		hasTail = json.has(JSON_TAIL);
		if (hasTail) {
			JSONArray array = json.getJSONArray(JSON_TAIL);
			for (int i = 0; i < array.length(); i += 1) {
				tail.add(array.getString(i));
			}
		}
		return this;
	}

	@Override
	public JSONObject toJSON() {
		JSONObject json = new JSONObject();
		if (!head.isEmpty()) {
			json.put(JSON_HEAD, head);
		}
		// The tail key is written whenever hasTail is set, even with an empty list, so fromJSON
		// restores the flag.
		if (hasTail || !tail.isEmpty()) {
			json.put(JSON_TAIL, tail);
		}
		return json;
	}

	public String getMessageTag() {
		return MESSAGE_TAG;
	}

	@Override
	public ProtoJob.Output.Builder toProto() {
		ProtoJob.Output.Builder builder = ProtoJob.Output.newBuilder();
		if (!head.isEmpty()) {
			builder.addAllHead(head);
		}
		if (!tail.isEmpty()) {
			builder.addAllTail(tail);
		}
		// The flag travels separately because an empty repeated field cannot show that lines were
		// omitted.
		if (hasTail) {
			builder.setHasTail(true);
		}
		return builder;
	}

	@Override
	public Output fromProto(byte[] data) throws InvalidProtocolBufferException {
		ProtoJob.Output proto = ProtoJob.Output.parseFrom(data);
		this.head.clear();
		this.head.addAll(proto.getHeadList());
		this.tail.clear();
		this.tail.addAll(proto.getTailList());
		this.hasTail = proto.getHasTail();
		return this;
	}

	// ------------ builder
	public static class Builder {

		private int maxLineLength;
		/**
		 * Number of original characters kept before the suffix on a cut line; never below zero.
		 */
		private int truncateLength;
		private int headLinesMax;
		private int tailLinesMax;

		private List<String> head = new ArrayList<>();
		private List<String> tail = new ArrayList<>();

		private boolean headFull; /* full? dump anything wanting to go in the head */
		private boolean tailFull; /* full? drop the oldest tail line for each new one */
		private boolean fillTail; /* full head => fill tail? */

		public Builder() {
			this((Integer)Configs.get("melrelix.output.lines.head"),
					(Integer)Configs.get("melrelix.output.lines.tail"),
					(Integer)Configs.get("melrelix.output.line.length"));
		}

		public Builder(int headLines, int tailLines) {
			this(headLines, tailLines, (Integer)Configs.get("melrelix.output.line.length"));
		}

		public Builder(int headLines, int tailLines, int maxLineLength) {
			this.headLinesMax = headLines;
			// A head limit below one marks the head full from the start, so every line goes
			// straight to the tail logic.
			this.headFull = headLines < 1;
			this.tailLinesMax = tailLines;
			this.tailFull = false;
			// With no tail room, lines past the head are dropped and only recorded through
			// tailFull.
			this.fillTail = tailLines > 0;
			setMaxLineLength(maxLineLength);
		}

		public Output build() {
			return new Output(this);
		}
		public int getHeadLinesMax() {
			return headLinesMax;
		}

		public int getHeadLinesFree() {
			int i = headLinesMax - head.size();
			return Math.max(i, 0);
		}

		public int getTailLinesMax() {
			return tailLinesMax;
		}

		public int getTailLinesFree() {
			int i = tailLinesMax - tail.size();
			return Math.max(i, 0);
		}

		public int getMaxLineLength() {
			return maxLineLength;
		}

		private void setMaxLineLength(int length) {
			maxLineLength = length;
			// Example: a length of 1000 with suffix "..." keeps 997 characters, so a cut line is
			// exactly 1000 long. A suffix longer than the limit leaves only the suffix.
			truncateLength = length - TRUNCATED.length();
			if (truncateLength < 0) {
				truncateLength = 0;
			}
		}

		public List<String> getHead() {
			return head;
		}

		public boolean hasHead() {
			return !head.isEmpty();
		}

		public boolean isHeadFull() {
			return headFull;
		}

		public List<String> getTail() {
			return tail;
		}

		public boolean hasTail() {
			// Also true for an empty tail once lines have been dropped.
			return tailFull || !tail.isEmpty();
		}

		public boolean isTailFull() {
			return tailFull;
		}

		/**
		 * Add lines from a file.
		 *
		 * @param file to read line from
		 * @return this builder, for chaining
		 * @throws IOException if there is an error reading the file
		 */
		public Builder addFile(File file) throws IOException {
			BufferedReader in = new BufferedReader(new FileReader(file));
			String line;
			try {
				while ((line = in.readLine()) != null) {
					addLine(line);
				}
			} finally {
				in.close();
			}
			return this;
		}

		public Builder addLines(String... lines) {
			for (String line : lines) {
				addLine(line);
			}
			return this;
		}

		public Builder addLine(String line) {
			// Lines fill the head first, then the rolling tail. With no tail room, later lines are
			// discarded and only the first of them sets tailFull.
			if (!headFull) {
				// Fill the head
				addHead(truncate(line));
			} else if (fillTail) {
				// Overflow head to tail
				addTail(truncate(line));
			} else if (!tailFull) {
				// Doesn't fit in the tail, flag the omission
				tailFull = true;
			}
			return this;
		}

		public Builder addConcatenatedLines(String lines) {
			// Null or empty input adds no lines, not even an empty one.
			if (lines == null || lines.length() == 0) {
				return this;
			}
			int start = 0, end;

			Matcher matcher = newlineMatcher.matcher(lines);
			while (matcher.find()) {
				end = matcher.start();
				addLine(lines.substring(start, end));
				start = matcher.end();
			}
			// A trailing newline produces no empty final line, but blank lines between newlines
			// are kept. For example, "a\n\nb\n" adds "a", "" and "b".
			if (start < lines.length()) {
				addLine(lines.substring(start));
			}
			return this;
		}

		/**
		 * Add the lines from a table, as a convenience.
		 *
		 * @param table with content to add
		 * @return this builder, for chaining
		 */
		public Builder addTable(TableFormatter table) {
			Iterator<String> lines = table.iterator();
			while (lines.hasNext()) {
				addLine(lines.next());
			}
			return this;
		}

		/**
		 * appendHead, prependTail and appendTail fill the lists directly, bypassing the rolling in
		 * addLine. Each returns true while its list still has room.
		 */
		public boolean appendHead(String line) {
			if (headFull) {
				return false;
			}
			head.add(truncate(line));
			if (head.size() >= headLinesMax) {
				headFull = true;
			}
			return !headFull;
		}

		public boolean prependTail(String line) {
			if (tailFull) {
				return false;
			}
			// Empty lines arriving before any tail line are skipped, trimming blank lines from the
			// end of output that is read backwards. Returning true tells the caller to keep going.
			if (line.length() == 0 && tail.isEmpty()) {
				// Trim new lines from end of lines
				return true;
			}
			tail.add(0, truncate(line));
			if (tail.size() >= tailLinesMax) {
				tailFull = true;
			}
			return !tailFull;
		}

		public boolean appendTail(String line) {
			// No fullness check precedes the add, so the caller must stop when the returned value
			// turns false.
			tail.add(truncate(line));
			if (tail.size() >= tailLinesMax) {
				tailFull = true;
			}
			return !tailFull;
		}

		private void addHead(String line) {
			head.add(line);
			if (head.size() >= headLinesMax) {
				headFull = true;
			}
		}

		private void addTail(String line) {
			// Once the tail has overflowed, each new line evicts the oldest. The first eviction
			// sets tailFull, so tailFull means at least one line was lost.
			if (tailFull) {
				tail.remove(0);
			} else if (tail.size() >= tailLinesMax) {
				tail.remove(0);
				tailFull = true;
			}
			tail.add(line);
		}

		private String truncate(String line) {
			// The test is strictly less than, so a line exactly maxLineLength long is also cut.
			if (line.length() < maxLineLength) {
				return line;
			}
			return line.substring(0, truncateLength) + TRUNCATED;
		}
	}
}
