/*
 * Static file-system helpers for locating, checking and creating directories and files, copying
 * files and classpath resources, reading and writing text, recursive deletion, suffix and path
 * handling, and owner checks. A shared temporary directory is chosen once when the class loads.
 * Several methods report failure through the logger and their return value instead of throwing.
 * createFile builds on findFile, and checkDirectory canonicalises a path before testing it.
 */
package com.melrelix.core;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.UserPrincipal;

import org.apache.logging.log4j.Logger;

public class FileUtils
{
	final static Logger logger = LogUtils.getLogger(FileUtils.class);

	static public File temporaryDirectory;

	/**
	 * Matches an optional drive letter and colon followed by a slash or backslash, such as "C:\x"
	 * or "/x". The result does not depend on the platform the program runs on, unlike
	 * File.isAbsolute.
	 */
	final static java.util.regex.Pattern regexAbsolutePath = java.util.regex.Pattern.compile("^([a-zA-Z]:)?[\\\\/].*$");

	/**
	 * The temporary directory is /tmp on macOS and the JVM's java.io.tmpdir elsewhere.
	 */
	static
	{
		if(Program.getOs()!=Program.OS.MACOSX)
			temporaryDirectory = new File(System.getProperty("java.io.tmpdir"));
		else
			temporaryDirectory = new File("/tmp");
	}

	/**
	 * True for an existing writable regular file, or for a path that does not exist yet but whose
	 * parent directory is writable. An existing directory gives false.
	 */
	static public boolean canWrite(File file)
	{
		return file.isFile() && file.canWrite() || !file.exists() && file.getAbsoluteFile().getParentFile().canWrite();
	}

	static public File checkDirectory(File directory, String description) throws IOException
	{
		return checkDirectory(directory, description, false);
	}

	// returns the canonical directory, or null if it does not exist and is not to be created
	public static File checkDirectory(File directory, String description, boolean create) throws IOException
	{
		// The description is prefixed to each message with a trailing space, so a null description
		// yields messages like "/x is not a directory".
		if(description!=null)
			description += " ";
		else
			description = "";
		File canonical;
		try
		{
			canonical = directory.getCanonicalFile();
		}
		catch(IOException e)
		{
			throw new IOException(description + directory + " cannot be canonised", e);
		}
		// An existing directory must also be writable, and an existing non-directory always fails.
		if(canonical.isDirectory())
		{
			if(!canonical.canWrite())
				throw new IOException("cannot write to " + description + directory);
		}
		else if(canonical.exists())
			throw new IOException(description + directory + " is not a directory");
		else if(create)
		{
			// mkdirs also creates any missing parent directories.
			if(!canonical.mkdirs())
				throw new IOException("could not create " + description + directory);
		}
		else
			canonical = null;
		return canonical;
	}

	/**
	 * Returns false if the path already exists, even as a plain file, and true after creating it
	 * with its parents. Throws if creation fails.
	 */
	public static boolean createDirectory(File directory) throws IOException
	{
		if(directory.exists())
			return false;
		else if(!directory.mkdirs())
			throw new IOException("could not create " + directory);
		else
			return true;
	}

	public static void copy(File source, File target) throws IOException
	{
		copy(source, target, false);
	}

	public static void copy(File source, File target, boolean append) throws IOException
	{
		// The source must be an existing, readable regular file. An existing target must be a
		// writable regular file, and a missing target is created first.
		if(!source.exists())
			throw new IOException(source + " does not exist");
		if(!source.isFile())
			throw new IOException(source + " not a file");
		if(!source.canRead())
			throw new IOException("cannot read " + source);
		if(target.exists())
		{
			if(!target.isFile())
				throw new IOException(target + " not a file");
			if(!target.canWrite())
				throw new IOException("cannot write " + target);
		}
		else
			target.createNewFile();
		try(
			FileChannel in = new FileInputStream(source).getChannel();
			FileChannel out = new FileOutputStream(target, append).getChannel()
		)
		{
			// The transfer starts at the output channel's current size. In append mode that is the
			// end of the existing content. Without append the stream has truncated the target, so
			// the transfer starts at zero.
			out.transferFrom(in, out.size(), in.size());
		}
	}

	/**
	 * A missing resource throws before the target is examined. The target is truncated and
	 * rewritten, never appended to.
	 */
	public static void copyResource(String resource, File target) throws IOException
	{
		InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream(resource);
		if(in==null)
			throw new IOException(resource + " not a system resource");
		if(target.exists())
		{
			if(!target.isFile())
				throw new IOException(target + " not a file");
			if(!target.canWrite())
				throw new IOException("cannot write " + target);
		}
		// Naming the resource stream in the try-with-resources closes it together with the output.
		try(InputStream resourceIn = in; OutputStream out = new FileOutputStream(target))
		{
			byte[] buffer = new byte[1024];
			for(int length; (length = resourceIn.read(buffer)) >= 0; )
				out.write(buffer, 0, length);
		}
	}

	static public String getSuffix(File file)
	{
		String filename = file.getName();
		int i = filename.lastIndexOf('.');
		// i++ moves past the dot. "a.txt" gives "txt", "a." gives "", and names without a dot or
		// with only a leading dot, such as ".rc", give null.
		return i++>0 ? filename.substring(i) : null;
	}

	static public String getSuffix(File file, String suffix)
	{
		String fileSuffix = getSuffix(file);
		// Falls back to the given suffix when the name has no suffix or ends with a dot.
		return StringUtils.isNullOrEmpty(fileSuffix) ? suffix : fileSuffix;
	}

	static public String read(File file) throws IOException
	{
		// Decodes the whole file as UTF-8 in one read.
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	/**
	 * Never throws; failures to open, read or close are logged. Returns null when the file cannot
	 * be opened or read, or when it is empty.
	 */
	static public String readFirstLine(File file)
	{
		String line = null;
		BufferedReader in = null;
		try
		{
			in = new BufferedReader(new FileReader(file));
		}
		catch(FileNotFoundException e)
		{
			logger.error("could not open {}", file);
			return line;
		}
		try
		{
			line = in.readLine();
		}
		catch(IOException e)
		{
			logger.error("could not read {}", file);
		}
		finally
		{
			try
			{
				in.close();
			}
			catch(IOException e)
			{
				logger.error("could not close {}", file);
			}
		}
		return line;
	}

	/**
	 * Each line is passed through StringUtils.trimEnd and ended with the platform line separator.
	 * An existing file is truncated first.
	 */
	static public void write(File file, String... lines) throws IOException
	{
		PrintStream out = new PrintStream(file);
		for(String line: lines)
			out.println(StringUtils.trimEnd(line));
		out.close();
	}

	/**
	 * Deletes the contents depth-first and then the directory itself. Returns false only for a
	 * missing path, a non-directory, or a directory named "." or "..". Failures to delete
	 * individual entries are only logged, so a true result does not mean everything was removed.
	 */
	static public boolean deleteDirectory(File directory)
	{
		if(!directory.exists())
		{
			logger.error("directory {} does not exist", directory);
			return false;
		}
		if(!directory.isDirectory())
		{
			logger.error("{} is not a directory", directory);
			return false;
		}
		if(directory.getName().equals(".") || directory.getName().equals(".."))
		{
			logger.error("cannot delete relative directory {}", directory);
			return false;
		}
		File[] files = directory.listFiles();
		// listFiles returns null if the directory cannot be listed. In that case only deleting the
		// directory itself is attempted.
		if(files!=null)
			for(File file: files)
				if(file.isFile())
				{
					if(!file.delete())
						logger.error("could not delete {}", file);
				}
				else if(!file.getName().equals(".") && !file.getName().equals(".."))
					deleteDirectory(file);
		if(!directory.delete())
			logger.error("could not delete {}", directory);
		return true;
	}

	/**
	 * Asks findFile for a writable location. An existing match is returned as it is, and a missing
	 * path is created. Returns null if createNewFile reports false.
	 */
	static public File createFile(String filename, String... directories) throws IOException
	{
		File file = findFile(filename, true, directories);
		if(file==null)
			throw new IOException("no writable location for " + filename);
		if(!file.exists())
			file = file.createNewFile() ? file : null;
		return file;
	}

	static public File findFile(String filename, String... directories)
	{
		return findFile(filename, false, directories);
	}

	/**
	 * For a relative filename, each non-empty directory is tried in order. The first existing
	 * match wins, and it must be writable when writeable is set. Failing that, when writeable, the
	 * first missing path with a writable parent is returned. An absolute filename is the only
	 * candidate, under the same rules.
	 */
	static public File findFile(String filename, boolean writeable, String... directories)
	{
		File file = new File(filename);
		File candidate = null;
		if(file.isAbsolute())
		{
			if(file.exists() ? !writeable || file.canWrite() : writeable && file.getParentFile().canWrite())
				candidate = file;
		}
		else
			for(String directory: directories)
				if(!StringUtils.isNullOrEmpty(directory))
				{
					// A directory that already ends with the separator is joined without adding
					// another, so "dir/" and "f" give "dir/f".
					if(directory.endsWith(File.separator) || directory.endsWith(File.separator + "."))
						file = new File(directory + filename);
					else
						file = new File(directory + File.separator + filename);
					// Candidates are always returned as absolute paths.
					file = file.getAbsoluteFile();
					if(file.exists())
					{
						if(!writeable || file.canWrite())
							return file;
					}
					else if(writeable && candidate==null && file.getParentFile().canWrite())
						candidate = file;
				}
		return candidate;
	}

	static public boolean isAbsolute(File file)
	{
		return isAbsolute(file.getPath());
	}

	static public boolean isAbsolute(String filename)
	{
		return regexAbsolutePath.matcher(filename).matches();
	}

	/**
	 * Compares the file's owner with the owner of a freshly created temporary file, which belongs
	 * to the user running the process. A missing file or any I/O error, which is logged, gives
	 * false.
	 */
	static public boolean isOwner(File file)
	{
		boolean owner = false;
		if(file.exists())
		{
			try
			{
				UserPrincipal fileOwner = Files.getOwner(file.toPath());
				Path tmpFile = Files.createTempFile(null, null);
				UserPrincipal tmpOwner = Files.getOwner(tmpFile);
				Files.delete(tmpFile);
				owner = fileOwner.equals(tmpOwner);
			}
			catch(IOException e)
			{
				Localise.logError(logger, "Cannot determine owner of %1$s - %2$s", file.toString(), e.getMessage());
			}
		}
		return owner;
	}

	public static File stripRoot(File file, File root)
	{
		return stripRoot(file, root, false);
	}

	/**
	 * Example: file "/a/b/c" with root "/a/b" (length 4) gives "/c". With stripLeadingSlash the
	 * count is 5, giving "c". Returns null when nothing remains after the prefix, and the file
	 * unchanged when it does not start with the root.
	 */
	public static File stripRoot(File file, File root, boolean stripLeadingSlash)
	{
		String filepath = file.toString();
		String rootpath = root.toString();
		int count = rootpath.length() + (stripLeadingSlash ? 1 : 0);
		if(filepath.startsWith(rootpath))
			file = filepath.length()>count ? new File(filepath.substring(count)) : null;
		return file;
	}
}
