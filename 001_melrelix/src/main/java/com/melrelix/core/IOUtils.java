/*
 * Static stream and console helpers: copying streams, reading them fully as text or bytes,
 * prompting for a console line, and loading text resources. Resource lookup checks directories
 * registered through addResourceDirectory before falling back to the class loader. That directory
 * list and the lazily created console reader are shared static state.
 */
package com.melrelix.core;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.Logger;

public class IOUtils
{
	final static Logger logger = LogUtils.getLogger(IOUtils.class);

	final private static List<File> resourceDirectories = new ArrayList<File>();

	final private static int BUFFER_SIZE = 4098;

	private static BufferedReader console = null;

	/**
	 * Returns the number of bytes written, and stops once read returns a count of zero or less.
	 */
	public static long copy(InputStream in, OutputStream out) throws IOException
	{
		byte[] buffer = new byte[BUFFER_SIZE];
		int len;
		long copied = 0;
		while((len = in.read(buffer)) > 0)
		{
			out.write(buffer, 0, len);
			copied += len;
		}
		return copied;
	}

	public static String read(InputStream in) throws IOException
	{
		// No charset is given to InputStreamReader, so the platform default charset is used.
		return read(new InputStreamReader(in));
	}

	public static String read(InputStreamReader in) throws IOException
	{
		StringBuilder sb = new StringBuilder();
		char[] buffer = new char[BUFFER_SIZE];
		int n;
		while((n = in.read(buffer)) != -1)
			sb.append(buffer, 0, n);
		return sb.toString();
	}

	public static byte[] readBytes(InputStream in) throws IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[BUFFER_SIZE];
		int len;
		while((len = in.read(buffer)) != -1)
		{
			if(logger.isDebugEnabled())
			{
				int i = bytes.size();
				Localise.logDebug(Localise.logger, "read bytes %d - %d", i, i + len - 1);
			}
			bytes.write(buffer, 0, len);
		}
		return bytes.toByteArray();
	}

	/**
	 * The prompt is printed without a newline and flushed so that it appears before input. One
	 * console reader is created on first use and reused, so input it has buffered is kept between
	 * calls. Returns null at end of input.
	 */
	public static String readLine(String prompt)
	{
		if(prompt!=null)
		{
			System.out.print(prompt);
			System.out.flush();
		}
		if(console==null)
			console = new BufferedReader(new InputStreamReader(System.in));
		try
		{
			return console.readLine();
		}
		catch(IOException e)
		{
			Localise.logError(logger, e, "Could not read input");
			// A read failure ends the process with status 1; the null after it is never reached.
			System.exit(1);
			return null;
		}
	}

	public static void addResourceDirectory(File directory)
	{
		// Registration order matters to readResource. A directory equal to one already registered
		// is ignored.
		if(!resourceDirectories.contains(directory))
			resourceDirectories.add(directory);
	}

	public static String readResource(String resource) throws IOException
	{
		URL url = null;
		for(File directory: resourceDirectories)
		{
			File file = new File(directory, resource);
			if(file.exists())
				url = file.toURI().toURL();
		}
		// The class loader is tried only when no registered directory has the file. If neither
		// finds it, an IOException is thrown.
		if(url==null)
			url = IOUtils.class.getClassLoader().getResource(resource);
		if(url!=null)
		{
			if(logger.isInfoEnabled())
				Localise.logInfo(logger, "loading %s", url.toString());
			InputStream in = url.openStream();
			try
			{
				return IOUtils.read(in);
			}
			finally
			{
				in.close();
			}
		}
		else
			throw new IOException("resource does not exist");
	}
}
