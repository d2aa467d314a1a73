/*
 * Checks how Name parses slash-separated paths into a name and its group. It also covers how
 * wildcards, containment and child lookup compare names, and how a per-thread root shortens
 * printed names and expands a leading ".../". The NameUtils helpers for canonical paths and
 * display names are covered as well. Name.setThreadRoot changes state that later tests on the same
 * thread would see, so the AfterEach hook clears it after every test.
 */
package com.melrelix.core;

import static org.junit.jupiter.api.Assertions.*;

import com.melrelix.core.job.Job;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class NameTest {

    @AfterEach
    void clearThreadRoot() {
        // Without this, a root set in threadRootAbbreviatesAndExpands would change how later tests
        // print and parse names.
        Name.clearThreadRoot();
    }

    @Test
    void parsesNameAndGroup() {
        // Parsing resolves ".." and drops the trailing slash, so "/a/b/../b/c/" becomes "/a/b/c"
        // with name "c". The group name "/a/b/" keeps its trailing slash, while getGroup returns
        // the parsed "/a/b". A relative "c" parses to "/c".
        Name name = Name.parse("/a/b/../b/c/");
        assertEquals("/a/b/c", name.toString());
        assertEquals("c", name.getName());
        assertEquals("/a/b/", name.getGroupName());
        assertEquals(Name.parse("/a/b"), name.getGroup());
        assertEquals(Name.parse("/c"), Name.parse("c"));
    }

    @Test
    void rootGroupHasNoParent() {
        // A name directly under the root is a root group and has no group Name; isRoot is true for
        // ROOT and false for "/job".
        Name name = Name.parse("/job");
        assertTrue(name.isRootGroup());
        assertNull(name.getGroup());
        assertTrue(Name.ROOT.isRoot());
        assertFalse(name.isRoot());
    }

    @Test
    void refusesAnotherSchemeAndReturnsDefaultForEmpty() {
        // A string with a different URI scheme parses to null, while the empty string returns the
        // ROOT instance itself.
        assertNull(Name.parse("http://example.com/a"));
        assertSame(Name.ROOT, Name.parse(""));
    }

    @Test
    void wildcardMatchesOnlyItsGroupUnlessRecursive() {
        // "*" matches names exactly one level below "/a". "**" matches any depth below "/a" but
        // nothing outside it. A plain name matches only an equal name.
        Name star = Name.parse("/a/*");
        Name stars = Name.parse("/a/**");
        assertTrue(star.isWildcard());
        assertTrue(stars.isWildcardRecursive());
        assertTrue(Name.parse("/a/b").matches(star));
        assertFalse(Name.parse("/a/b/c").matches(star));
        assertTrue(Name.parse("/a/b/c").matches(stars));
        assertFalse(Name.parse("/x/b").matches(stars));
        assertFalse(Name.parse("/a/b").matches(Name.parse("/a/c")));
    }

    @Test
    void containsOnlyStrictDescendants() {
        // Containment works by path segment, not string prefix. "/ab" is not inside "/a", a name
        // does not contain itself, and ROOT contains a top-level name.
        assertTrue(Name.parse("/a").contains(Name.parse("/a/b/c")));
        assertFalse(Name.parse("/a").contains(Name.parse("/ab")));
        assertFalse(Name.parse("/a").contains(Name.parse("/a")));
        assertTrue(Name.ROOT.contains(Name.parse("/x")));
    }

    @Test
    void childIsTheAncestorDirectlyBelowTheParent() {
        // getChild returns the ancestor of the receiver that sits one level below the argument. It
        // returns null when the argument is the receiver itself or is not its ancestor.
        assertEquals(Name.parse("/a/b"), Name.parse("/a/b/c").getChild(Name.parse("/a")));
        assertNull(Name.parse("/a").getChild(Name.parse("/a")));
        assertNull(Name.parse("/x/a/b").getChild(Name.parse("/a")));
    }

    @Test
    void parsesElementsUnderARoot() {
        // Extra elements are appended one segment each under the given root. A root starting with
        // "//h1" keeps that prefix after an element is appended.
        assertEquals(Name.parse("/_melrelix/users/bob"), Name.parse(Name.parse("/_melrelix"), "users", "bob"));
        assertEquals(Name.parse("/x/y"), Name.parse(Name.ROOT, "x", "y"));
        assertEquals(Name.parse("//h1/a/b"), Name.parse(Name.parse("//h1/a"), "b"));
    }

    @Test
    void jobKeyRebuildsTheName() {
        Name name = Name.parse("/grp/sub/job");
        // Job.getKey turns a name into a key from which the Name constructor rebuilds the same
        // name, both for a nested name and for a root-group name.
        assertEquals(name, new Name(Job.getKey(name)));
        assertEquals(Name.parse("/job"), new Name(Job.getKey(Name.parse("/job"))));
    }

    @Test
    void threadRootAbbreviatesAndExpands() {
        // With the thread root "/home/ops", names below it print as ".../" plus the rest, and
        // ".../" parses back under that root. With ROOT, absolute names print abbreviated. The
        // last root holds "+" and parentheses, yet it is still recognised as a prefix.
        Name.setThreadRoot(Name.parse("/home/ops"));
        assertEquals(".../jobs/a", Name.parse("/home/ops/jobs/a").toString());
        assertEquals(Name.parse("/home/ops/jobs/b"), Name.parse(".../jobs/b"));
        Name.setThreadRoot(Name.ROOT);
        assertEquals(".../a/b", Name.parse("/a/b").toString());
        assertEquals(Name.parse("/a/b"), Name.parse(".../a/b"));
        Name.setThreadRoot(Name.parse("/a+b(c)"));
        assertEquals(".../d", Name.parse("/a+b(c)/d").toString());
    }

    @Test
    void sortsCaseInsensitivelyFirst() {
        // Ordering compares case-insensitively first, so "Z" sorts after "b", and then breaks the
        // tie by case, putting "/A" before "/a". Equality stays case-sensitive.
        assertTrue(Name.parse("/a/Z").compareTo(Name.parse("/a/b")) > 0);
        assertTrue(Name.parse("/A").compareTo(Name.parse("/a")) < 0);
        assertNotEquals(Name.parse("/A"), Name.parse("/a"));
    }

    @Test
    void canonicalPathDropsDotsAndIgnoresDotDotAtTop() {
        // A ".." that would climb above the top is ignored, and empty and "." segments are
        // dropped, so "/a//./b/../c" becomes "/a/c".
        assertEquals("/b", NameUtils.getCanonicalPath("/a/../../b"));
        assertEquals("/a/c", NameUtils.getCanonicalPath("/a//./b/../c"));
    }

    @Test
    void displayNameDropsTheTextAfterTheLastColon() {
        // Each segment loses its last colon and the text after it, so "/grp:1/job:42" shows as
        // "/grp/job". The string "x:", with nothing after its colon, is returned unchanged.
        assertEquals("/grp/job", NameUtils.getDisplayName(Name.parse("/grp:1/job:42")));
        assertEquals("x:", NameUtils.getDisplayName("x:"));
        assertTrue(NameUtils.hasDisplayName("/a/job:1"));
    }
}
