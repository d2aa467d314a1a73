/*
 * Checks a user and host pair before jobs run and returns a Result whose flags mark the failing
 * fields. When the existence setting is on, the host is resolved first, and a failed lookup
 * returns at once, so permission checks never see an unknown host. Otherwise the checks on data
 * choose a method by which fields are given. With no data, they are skipped.
 */
package com.melrelix.web.validator

import com.melrelix.core.Configs
import com.melrelix.core.NetUtils
import com.melrelix.web.data.NameData
import com.melrelix.web.util.Intl
import com.melrelix.web.util.PageUtils

import java.net.InetAddress
import java.net.UnknownHostException

class UserHostValidator(var data: NameData? = null) {

  fun validate(user: String?, host: String?): Result {
    val result = Result()

    // When this setting is false, hosts are never resolved and only the permission checks apply.
    val exists: Boolean = Configs.get("melrelix.check.hosts.exist") as Boolean
    if (exists) {
      if (!host.isNullOrBlank()) {
        // Hosts accepted by NetUtils.isEchoHost skip resolution.
        if (!NetUtils.isEchoHost(host)) {
          try {
            // Only the thrown exception matters here, since the resolved address is discarded.
            InetAddress.getByName(host)
          } catch (e: UnknownHostException) {
            result.hostError = true
            result.message = Intl.format("Unknown host %1\$s", host)
            return result
          }
        }
      }
    }

    data?.run {
      if (!user.isNullOrBlank()) {
        if (!host.isNullOrBlank()) {
          // With both fields given, one combined check flags user, host and ACL together on
          // failure.
          if (!canExecuteAs(user, host)) {
            result.apply {
              message = Intl.format("Insufficient permissions to execute jobs as %1\$s on %2\$s", user, host)
              userError = true
              hostError = true
              aclError = true
            }
          }
        } else {
          if (!canExecuteAs(user)) {
            result.apply {
              message = Intl.format("Insufficient permissions to execute jobs as %1\$s", user)
              userError = true
              aclError = true
            }
          }
        }
      } else {
        // Reached only with a blank user, so only host permission is checked.
        if (!host.isNullOrBlank() && !canExecuteOn(host)) {
          result.apply {
            message = Intl.format("Insufficient permissions to execute jobs on %1\$s", host)
            hostError = true
            aclError = true
          }
        } else if (host.isNullOrBlank()) {
          // Reached with a blank user and a blank host. Both fields are
          // flagged, with no message and no help link.
          result.apply {
            message = ""
            userError = true
            hostError = true
          }
        }
      }
    }

    return result
  }

  data class Result(
    var userError: Boolean = false,
    var hostError: Boolean = false,
    var aclError: Boolean = false,
    var message: String = "",
  ) {
    /**
     * The help link is built only when aclError is set; other results yield an empty string.
     */
    val aclMessage: String
      get() {
        val path = "/docs/commands/host/acl.html"
        return if (aclError) {
          Intl.format(
              "For help, see <a href=\"%1\$s\" target=\"%2\$s\" tabindex=\"-1\">%3\$s <i class=\"fas fa-external-link-alt\"></i></a>",
              PageUtils.getEffectivePath(path),
              PageUtils.getTarget(path),
              "host acl overview")

        } else ""
      }
    /**
     * aclError is left out because every path that sets it also sets userError or hostError.
     */
    val isError: Boolean
      get() = userError || hostError
  }

}
