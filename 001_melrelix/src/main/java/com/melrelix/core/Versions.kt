/*
 * Gathers the running version and the versions listed at a configured releases URL into one set,
 * then picks either the highest of them or the highest whose build date falls within the license
 * expiry.
 */
package com.melrelix.core

import com.melrelix.core.config.StringConfig
import java.net.URL

class Versions(val license: License, val current: Version = Program.getVersion()) {
    val versions = mutableSetOf<Version>()

    init {
        versions.add(current)
        // Runs in the constructor, so the network read blocks object creation and any exception it
        // throws propagates to the caller.
        IOUtils.read(URL(Configs.get("melrelix.url.releases") as String).openConnection().getInputStream()).split("\n").forEach {
            val version = Version(it)
            if (version.major > 0) {
                versions.add(version)
            }
        }
    }

    val latest: Version
        get() {
            return versions.maxOrNull() ?: current
        }

    // Newest version whose build date is not after the license expiry
    val latestLicensed: Version
        get() {
            // Scanning from highest down makes the first match the answer; current is returned
            // only when none qualify.
            versions.sortedDescending().forEach {
                if (it.buildDate <= license.expiry) {
                    return it
                }
            }
            return current
        }

    companion object {
        /** Where the released versions are listed, one version string a line. */
        @field:StringConfig.Annotation(defaultValue = "https://releases.example/melrelix/versions.txt")
        const val CONFIG_URL_RELEASES = "melrelix.url.releases"
    }
}
