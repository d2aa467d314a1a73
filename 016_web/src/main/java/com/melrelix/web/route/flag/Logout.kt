/*
 * Empty class with no members or behaviour of its own.
 */
package com.melrelix.web.route.flag

class Logout
