/*
 * Holds a glob or regex string, tests strings against it as file-system paths, and converts it to
 * and from the ProtoHostACL.Pattern protobuf message. Text of the form "glob:..." or "regex:...",
 * as toString writes it, is read back by the String constructor. A null pattern or "*" is stored
 * as a match-all flag that bypasses the PathMatcher. The PathMatcher comes from the default
 * FileSystem: init builds it, fromProto clears it, and matches rebuilds it on demand. Ordering and
 * equality use the type, then the pattern text.
 */
package com.melrelix.core;

import com.melrelix.messaging.Message;
import com.melrelix.messaging.proto.ProtoHostACL;
import com.google.protobuf.InvalidProtocolBufferException;

import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.PathMatcher;
import java.util.regex.PatternSyntaxException;

public class Pattern implements Comparable<Pattern>, Message<Pattern> {

    public enum Type {

        GLOB("glob"),
        REGEX("regex");

        private final String label;

        Type(String label) {
            this.label = label;
        }

        public String getLabel() {
            return label;
        }

        private static final EnumMap<Type, ProtoHostACL.Pattern.Type> typeMap = new EnumMap<>(Type.class, ProtoHostACL.Pattern.Type.class);

        public static Type fromProto(ProtoHostACL.Pattern.Type type) {
            return typeMap.getA(type);
        }

        public ProtoHostACL.Pattern.Type toProto() {
            return typeMap.getB(this);
        }
    }

    private static final String MESSAGE_TAG = "pattern";
    public static final String MATCH_ALL = "*";        //< Matches everything

    private Type type;
    private String pattern;
    private PathMatcher matcher;
    private boolean matchesAll;

    private static FileSystem defaultFileSystem = FileSystems.getDefault();

    public Pattern() {
        init(Type.GLOB, null);
    }

    /**
     * The text before the first colon picks the type only if it is exactly "glob" or "regex".
     * "regex:a.*" gives REGEX with "a.*", while "foo:bar", or ":x" with its colon at index 0,
     * keeps the whole string as a glob.
     */
    public Pattern(String pattern) throws PatternSyntaxException {
        int i = (pattern == null) ? -1 : pattern.indexOf(":");
        if (i > 0) {
            if (pattern.substring(0, i).equals(Type.GLOB.label)) {
                init(Type.GLOB, pattern.substring(i + 1));
            }
            else if (pattern.substring(0, i).equals(Type.REGEX.label)) {
                init(Type.REGEX, pattern.substring(i + 1));
            }
            else {
                init(Type.GLOB, pattern);
            }
        }
        else {
            init(Type.GLOB, pattern);
        }
    }

    public Pattern(Type type, String pattern) throws PatternSyntaxException {
        init(type, pattern);
    }

    /**
     * getPathMatcher takes "syntax:pattern" and throws PatternSyntaxException for a malformed
     * pattern. "*" is kept out of it because a glob "*" does not cross directory separators, so it
     * would not match "a/b", and "*" alone is not a valid regex.
     */
    private void init(Type type, String pattern) {
        this.type = type;
        if ((pattern == null) || pattern.equals(MATCH_ALL)) {
            this.pattern = MATCH_ALL;
            this.matchesAll = true;
            this.matcher = null;
        }
        else {
            this.pattern = pattern;
            this.matchesAll = false;
            this.matcher = Pattern.defaultFileSystem.getPathMatcher(type.getLabel() + ":" + pattern);
        }
    }

    public Type getType() {
        return type;
    }

    public String getPattern() {
        return pattern;
    }

    public boolean matchesAll() {
        return matchesAll;
    }

    /**
     * A null value matches only a match-all pattern. Other values become a Path on the default
     * file system, so the glob "*.txt" matches "a.txt" but not "dir/a.txt".
     */
    public boolean matches(String value) {
        if ((value == null) || matchesAll) {
            return matchesAll;
        }
        // matcher is null after fromProto, which restores only fields, so it is built here on
        // first use.
        if (matcher == null) {
            this.matcher = Pattern.defaultFileSystem.getPathMatcher(type.getLabel() + ":" + pattern);
        }
        return matcher.matches(defaultFileSystem.getPath(value));
    }

    @Override
    public int hashCode() {
        // Only the text is hashed. Equal patterns share their text, so this agrees with equals,
        // though "glob:a" and "regex:a" share a hash.
        return pattern.hashCode();
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) return true;
        if (!(object instanceof Pattern)) return false;
        Pattern pattern_ = (Pattern) object;
        return compareTo(pattern_) == 0;
    }

    @Override
    public int compareTo(Pattern that) {
        int i = this.type.compareTo(that.getType());
        if (i != 0) {
            return i;
        }
        return this.pattern.compareTo(that.pattern);
    }

    @Override
    public String toString() {
        return type.label + ":" + pattern;
    }

    @Override
    public String getMessageTag() {
        return MESSAGE_TAG;
    }

    @Override
    public ProtoHostACL.Pattern.Builder toProto() {
        ProtoHostACL.Pattern.Builder builder = ProtoHostACL.Pattern.newBuilder();
        builder.setPattern(pattern);
        if (!matchesAll) {
            if (type != Type.GLOB) {
                builder.setType(type.toProto());
            }
            builder.setPattern(pattern);
            builder.setMatchesAll(matchesAll);
        }
        return builder;
    }

    @Override
    public Pattern fromProto(byte[] data) throws InvalidProtocolBufferException {
        ProtoHostACL.Pattern proto = ProtoHostACL.Pattern.parseFrom(data);
        this.type = Pattern.Type.fromProto(proto.getType());
        this.pattern = proto.hasPattern() ? proto.getPattern() : MATCH_ALL;
        this.matchesAll = proto.getMatchesAll();
        this.matcher = null;
        return this;
    }
}
