/*
 * Parses and holds a hierarchical path under the fixed melrelix scheme. Each spec is resolved
 * against the base URI or another name's URI, and the normalized path is split into its last
 * segment (the name) and a parent group that ends in a slash. The static parse helpers wrap the
 * throwing constructors and return null on bad syntax. Two thread-locals let a thread shorten
 * paths under a chosen root to "..." in toString and expand them again in init, so callers bracket
 * that use with setThreadRoot and clearThreadRoot. Names travel as protobuf messages through their
 * toString form and are partitioned by group.
 */
package com.melrelix.core;

import com.melrelix.messaging.Message;
import com.melrelix.messaging.proto.ProtoCore;
import com.google.protobuf.InvalidProtocolBufferException;
import com.hazelcast.core.PartitionAware;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;

import org.apache.logging.log4j.Logger;
import org.quartz.JobKey;

public class Name
  implements Message<Name>, Comparable<Name>, PartitionAware<String>
{
  private static final Logger logger = LogUtils.getLogger(Name.class);

  private static final String MESSAGE_TAG = "name";

  public static final String LEGACY_SCHEME = "bliss";
  public static final String SCHEME = "melrelix";
  public static final String SEPARATOR = "/";
  private static final String DUPLICATE_SEPARATORS = "//+";
  public static final String WILDCARD = "*";

  public static final String RECURSIVE_WILDCARD = "**";
  public static final String THREAD_ROOT = "...";
  /**
   * ROOT and DUMMY_JOB are assigned in the static block at the end, which runs after the field
   * initializers above and after baseURI is built, because parsing resolves against baseURI.
   */
  public static final Name ROOT;

  public static final Name DUMMY_JOB;
  /**
   * Per-thread root path used to expand a leading "..." in init and to shorten paths in toString;
   * it is empty by default, so ".../x" expands to "/x".
   */
  private static ThreadLocal<String> threadRoot = ThreadLocal.withInitial(() -> "");

  /**
   * toString abbreviates only while this is true; setThreadRoot sets both values and
   * clearThreadRoot removes both.
   */
  private static ThreadLocal<Boolean> threadRootEnabled = ThreadLocal.withInitial(() -> false);

  private static URI baseURI;
  /**
   * A missing authority or one equal to this value makes isLocal true; no shown code changes it.
   */
  private static String defaultAuthority = "";

  private URI uri;

  private String name;

  private String group;

  private boolean rootGroup;

  private boolean wildcard;

  private boolean wildcardRecursive;

  public Name()
  {
  }

  /**
   * On a parse failure the error is logged and every field stays unset.
   */
  public Name(ProtoCore.Name message)
  {
    try
    {
      init(baseURI, message.getName());
    }
    catch (URISyntaxException e) {
      Localise.logError(logger, "Could not parse %1$s - %2$s", message.getName(), e.getMessage());
    }
  }

  public Name(String path)
    throws URISyntaxException
  {
    init(baseURI, path);
  }

  public Name(Name context, String path) throws URISyntaxException
  {
    init(context.uri, path);
  }

  /**
   * The group and name are concatenated with no separator, so the key's group must supply any
   * slash between them.
   */
  public Name(JobKey key)
  {
    try
    {
      init(baseURI, key.getGroup() + key.getName());
    } catch (URISyntaxException e) {
      Localise.logError(logger, e, "Unexpected exception parsing job key %1$s", key);
    }
  }

  /**
   * With base "melrelix:/" and spec "/a/b/c" the path is "/a/b/c", the name "c" and the group
   * "/a/b/"; "/c" gives group "/" with rootGroup true; "/" gives an empty name, which is what
   * isRoot checks.
   */
  private void init(URI context, String spec) throws URISyntaxException
  {
    if (spec.startsWith(THREAD_ROOT))
      spec = threadRoot.get().replaceFirst("/$", "") + spec.substring(3);
    try {
      this.uri = context.resolve(spec).normalize();
      // A trailing slash is removed by resolving again without it, so "/a/b/" and "/a/b" give
      // equal URIs; the root "/" is kept because its length is 1.
      if ((this.uri.getPath().length() > 1) && (this.uri.getPath().endsWith("/"))) {
        this.uri = context.resolve(spec.substring(0, spec.length() - 1)).normalize();
      }
    }
    catch (NullPointerException e) {
      throw new URISyntaxException("", "undefined path");
    }
    catch (Exception e) {
      throw new URISyntaxException(spec, e.getMessage());
    }

    validate();

    String path = this.uri.getPath();
    int i = path.lastIndexOf("/") + 1;
    this.name = path.substring(i);
    if (i > 1) {
      this.group = path.substring(0, i);
      this.rootGroup = false;
    }
    else {
      this.group = "/";
      this.rootGroup = true;
    }
    this.wildcardRecursive = this.name.equals(RECURSIVE_WILDCARD);
    this.wildcard = ((this.name.equals(WILDCARD)) || (this.wildcardRecursive));
  }

  private void validate() throws URISyntaxException
  {
    if (!this.uri.getScheme().equals(baseURI.getScheme())) {
      throw new URISyntaxException(this.uri.toString(), "unsupported scheme: " + this.uri.getScheme());
    }

    if (!this.uri.getPath().startsWith("/"))
      throw new URISyntaxException(this.uri.toString(), "path not absolute: " + this.uri.getPath());
  }

  public static void clearThreadRoot()
  {
    threadRoot.remove();
    threadRootEnabled.remove();
  }

  /**
   * ThreadLocal values persist on the thread, so a pooled thread keeps this root until
   * clearThreadRoot is called.
   */
  public static void setThreadRoot(Name root)
  {
    threadRoot.set(root.getPath());
    threadRootEnabled.set(true);
  }

  public static Name parse(String path)
  {
    return parse(path, ROOT);
  }

  /**
   * Null or empty input yields emptyValue, while a syntax error yields null, so callers can tell
   * the two apart.
   */
  public static Name parse(String path, Name emptyValue)
  {
    if (StringUtils.isNullOrEmpty(path)) {
      return emptyValue;
    }
    try
    {
      return new Name(path);
    } catch (URISyntaxException e) {
    }
    return null;
  }

  /**
   * Root "/" with element "b" first gives "//b", which would otherwise resolve as an authority,
   * and the collapse turns it into "/b"; root "/a" with "b" and "c" gives "/a/b/c".
   */
  public static Name parse(Name root, String... elements)
  {
    String path = root.uri.getRawPath() + "/" + StringUtils.join("/", elements);
    try
    {
      return new Name(root, path.replaceAll(DUPLICATE_SEPARATORS, SEPARATOR));
    } catch (URISyntaxException e) {
    }
    return null;
  }

  public static Name parse(File file)
  {
    try
    {
      return new Name(file.getPath().replace(File.separator, "/"));
    } catch (URISyntaxException e) {
    }
    return null;
  }

  public String getName()
  {
    return this.name;
  }

  /**
   * A root-group name has no parent and returns null; otherwise the group "/a/b/" is re-parsed and
   * init drops its trailing slash, giving "/a/b".
   */
  public Name getGroup()
  {
    return this.rootGroup ? null : parse(this.group);
  }

  public String getGroupName()
  {
    return this.group;
  }

  /**
   * Returns the ancestor one level below parent: "/a/b/c" with parent "/a" gives "/a/b", with
   * parent "/" gives "/a", and with parent "/a/b/c" gives null because nothing lies beyond it.
   */
  public Name getChild(Name parent)
  {
    String path = getPath();
    String parentPath = parent.getPath();
    int i = path.startsWith(parentPath) ? 0 : -1;
    if (i == 0) {
      i = parentPath.length() + 1;
      if (i < path.length()) {
        i = path.indexOf("/", i);
        if (i < 0)
          i = path.length();
      }
      else {
        i = -1;
      }
    }
    return i >= 0 ? parse(path.substring(0, i)) : null;
  }

  public boolean isRoot()
  {
    return (this.rootGroup) && (this.name.length() < 1);
  }

  public boolean isRootGroup()
  {
    return this.rootGroup;
  }

  public boolean isLocal()
  {
    return (this.uri.getAuthority() == null) || (this.uri.getAuthority().equals(defaultAuthority));
  }

  public boolean isWildcard()
  {
    return this.wildcard;
  }

  public boolean isWildcardRecursive()
  {
    return this.wildcardRecursive;
  }

  public String getUser()
  {
    return this.uri.getUserInfo();
  }

  public String getRealm()
  {
    return this.uri.getHost();
  }

  public int getPort()
  {
    return this.uri.getPort();
  }

  public String getPath()
  {
    return this.uri.getPath();
  }

  /**
   * The root, whose name is empty, contains every name; any other name contains only paths that
   * extend it past a slash, so "/a" contains "/a/b" but not "/ab".
   */
  public boolean contains(Name that)
  {
    return (this.name.length() <= 0) || (that.getPath().startsWith(getPath() + "/"));
  }

  public boolean matches(Name that)
  {
    if (that.wildcard) {
      if (this.group.equals(that.group))
        return true;
      if (that.wildcardRecursive) {
        return this.group.startsWith(that.group);
      }
      return false;
    }

    return this.uri.equals(that.uri);
  }

  /**
   * Null names and root-group names have no group and sort before any name that has one; two such
   * values compare equal.
   */
  public static int compareGroup(Name name1, Name name2)
  {
    Name group1 = name1 != null ? name1.getGroup() : null;
    Name group2 = name2 != null ? name2.getGroup() : null;
    if (group1 != null) {
      return group2 != null ? group1.compareTo(group2) : 1;
    }
    return group2 != null ? -1 : 0;
  }

  /**
   * Under thread root "/x/y", "/x/y/z" prints as ".../z", matching the expansion in init; under
   * root "/" every path gets the prefix, so "/a" prints ".../a".
   */
  public String toString()
  {
    String path = this.uri.getPath();
    if (threadRootEnabled.get()) {
      String root = threadRoot.get();
      if (root.equals("/"))
        path = THREAD_ROOT + path;
      else if (path.startsWith(root)) {
        path = THREAD_ROOT + path.substring(root.length());
      }
    }
    if (this.uri.getAuthority() != null)
      return "//" + this.uri.getAuthority() + path;
    return path;
  }

  public int hashCode()
  {
    return this.uri.hashCode();
  }

  /**
   * Hazelcast places keys with equal partition keys in one partition, so every name in a group
   * lands together.
   */
  public String getPartitionKey()
  {
    return this.group;
  }

  public boolean equals(Object obj)
  {
    if (this == obj)
      return true;
    if (!(obj instanceof Name))
      return false;
    return this.uri.compareTo(((Name)obj).uri) == 0;
  }

  /**
   * Case-insensitive order comes first and case-sensitive order only breaks ties: "/a" sorts
   * before "/B", and "/A" before "/a"; a null argument compares as the empty path.
   */
  public int compareTo(Name that)
  {
    String path = getPath();
    String thatPath = that != null ? that.getPath() : "";

    int i = path.compareToIgnoreCase(thatPath);
    if (i == 0)
      i = path.compareTo(thatPath);
    return i;
  }

  public String getMessageTag()
  {
    return MESSAGE_TAG;
  }

  /**
   * The encoded text is toString, so it carries any authority and may start with "..." under an
   * active thread root; the receiving constructor expands that with the receiving thread's root.
   */
  public ProtoCore.Name.Builder toProto()
  {
    ProtoCore.Name.Builder builder = ProtoCore.Name.newBuilder();
    builder.setName(toString());
    return builder;
  }

  public Name fromProto(byte[] bytes)
    throws InvalidProtocolBufferException
  {
    return new Name(ProtoCore.Name.parseFrom(bytes));
  }

  static {
    try {
      // If the base URI cannot be built the program exits, since every later parse depends on it.
      baseURI = new URI(String.format("%s:%s", SCHEME, SEPARATOR));
    }
    catch (URISyntaxException e) {
      Localise.logFatal(logger, e, "Could not create base URI");
      Program.exit(1);
    }

    ROOT = parse("/");
    // DUMMY_JOB is a root-group name whose only segment is the URL-encoded form of a single space.
    DUMMY_JOB = parse("/" + NetUtils.encode(" "));
  }
}
