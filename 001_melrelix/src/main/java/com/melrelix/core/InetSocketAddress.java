/*
 * Subclass of the JDK socket address that adds a host:port text form, ordering by that text, and
 * an args4j option handler. The handler turns an option argument into an instance through
 * NetUtils.parseInetSocketAddress.
 */
package com.melrelix.core;

import java.net.InetAddress;
import java.net.SocketAddress;

import org.kohsuke.args4j.CmdLineParser;
import org.kohsuke.args4j.OptionDef;
import org.kohsuke.args4j.spi.OneArgumentOptionHandler;
import org.kohsuke.args4j.spi.Setter;

public class InetSocketAddress extends java.net.InetSocketAddress implements Comparable<InetSocketAddress>
{
	public InetSocketAddress(SocketAddress socket)
	{
		// Casts the argument, so a SocketAddress that is not an InetSocketAddress throws
		// ClassCastException.
		this((java.net.InetSocketAddress) socket);
	}

	public InetSocketAddress(java.net.InetSocketAddress socket)
	{
		super(socket.getAddress(), socket.getPort());
	}

	public InetSocketAddress(InetAddress addr, int port)
	{
		super(addr, port);
	}

	public InetSocketAddress(int port)
	{
		super(port);
	}

	public InetSocketAddress(String hostname, int port)
	{
		super(hostname, port);
	}

	@Override
	public String toString()
	{
		// getHostName may do a reverse name lookup when the address was built from a bare IP.
		return getHostName() + ":" + getPort();
	}

	@Override
	public int compareTo(InetSocketAddress that)
	{
		// Ports compare as text, so "host:10" sorts before "host:9".
		return toString().compareTo(that.toString());
	}

	public static class OptionHandler extends OneArgumentOptionHandler<InetSocketAddress>
	{
		public OptionHandler(CmdLineParser parser, OptionDef option, Setter<? super InetSocketAddress> setter)
		{
			super(parser, option, setter);
		}

		@Override
		protected InetSocketAddress parse(String argument) throws IllegalArgumentException
		{
			return NetUtils.parseInetSocketAddress(argument);
		}
	}
}
