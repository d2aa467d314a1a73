/*
 * Keeps a user's password in a per-user file on local disk, alongside the salted hash that User
 * holds. The constructors find the file from the configured directory. When saving is on,
 * setPassword writes the plain password it receives as the file's single line. getUser reads that
 * line back and builds a user that does not rewrite the file. File names hash the operating-system
 * account name together with the user name, so two accounts sharing one directory get separate
 * files. Directory and file permissions are narrowed to the owner where the platform allows.
 */
package com.melrelix.core.user;

import com.melrelix.core.Configs;
import com.melrelix.core.FileUtils;
import com.melrelix.core.Localise;
import com.melrelix.core.LogUtils;
import com.melrelix.core.StringUtils;
import com.melrelix.core.config.StringConfig;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;

import org.apache.logging.log4j.Logger;

public class LocalUser extends User
{
    static final Logger logger = LogUtils.getLogger(LocalUser.class);

    /**
     * The directory of the local users' password files; "~/" is the home directory of the user
     * running the program.
     */
    @StringConfig.Annotation(defaultValue = "~/.melrelix", regex = ".+")
    public static final String CONFIG_PASSWORD_DIRECTORY = "melrelix.user.password.directory";

    private File passwordFile;
    private boolean savePassword;

    public LocalUser(String name, String description, String password)
    {
        this(name, description, password, true);
    }

    public LocalUser(String name, String description, String password, boolean savePassword)
    {
        super(name, description);
        this.passwordFile = getPasswordFile(name);
        this.savePassword = savePassword;
        // This call writes the file. The setPassword run inside User's constructor came before
        // these fields were set, while savePassword was still false, so it only hashed.
        setPassword(password);
    }

    public static boolean isUser(String name)
    {
        // True when the file exists, whatever it holds, so an empty file still counts here even
        // though getUser would reject it.
        return getPasswordFile(name).exists();
    }

    public static LocalUser getUser(String name)
    {
        // Rebuilds the user with saving off, so the file is not rewritten. The description is
        // empty and the hash gets a fresh salt. A missing or empty file makes getPassword return
        // null, which ends in IllegalArgumentException.
        String password = getPassword(name);
        if (password != null)
            return new LocalUser(name, "", password, false);

        throw new IllegalArgumentException("local password file for " + name + " does not exist");
    }

    public File getPasswordFile()
    {
        return passwordFile;
    }

    public static File getPasswordFile(String name)
    {
        String dirName = (String)Configs.get("melrelix.user.password.directory");
        // Only a leading "~/" is expanded. With user.home "/home/ops", the default "~/.melrelix"
        // becomes "/home/ops/.melrelix". If user.home is unset, a literal "~" is kept.
        if (dirName.startsWith("~/"))
            dirName = System.getProperty("user.home", "~") + dirName.substring(1);

        File dir;
        try
        {
            dir = FileUtils.checkDirectory(new File(dirName), null, true);
        }
        catch (IOException e)
        {
            // If the directory check fails, files go to the temporary directory and the error is
            // logged, so path lookup never throws for this reason.
            dir = FileUtils.temporaryDirectory;
            Localise.logError(logger, "%1$s, using %2$s instead", e.getMessage(), dir.toString());
        }

        // Account "ops" with user "alice" hashes the string "opsalice".
        return new File(dir, StringUtils.hashString(System.getProperty("user.name") + name));
    }

    public String getPassword()
    {
        return getPassword(passwordFile);
    }

    public static String getPassword(String name)
    {
        return getPassword(getPasswordFile(name));
    }

    /**
     * Returns the first line without its terminator. It returns null when the file is missing or
     * empty, or when the read fails. Read and close errors are logged, not thrown.
     */
    public static String getPassword(File file)
    {
        String line = null;
        BufferedReader in;
        try
        {
            in = new BufferedReader(new FileReader(file));
        }
        catch (FileNotFoundException e)
        {
            Localise.logError(logger, "File not found %1$s", file);
            return null;
        }

        try
        {
            line = in.readLine();
        }
        catch (IOException e)
        {
            Localise.logError(logger, e, "Could not read %1$s", file);
        }
        finally
        {
            // Runs whether or not readLine failed, so the reader is always closed once opened.
            try
            {
                in.close();
            }
            catch (IOException e)
            {
                Localise.logError(logger, e, "Could not close %1$s", file);
            }
        }

        return line;
    }

    @Override
    public final void setPassword(String password)
    {
        super.setPassword(password);

        // Off for users built by getUser and during User's constructor.
        if (savePassword)
            savePassword(password);
    }

    private void savePassword(String password)
    {
        FileWriter out = null;

        if (passwordFile == null)
        {
            passwordFile = getPasswordFile(getName());
            passwordFile.deleteOnExit();
        }

        File dir = passwordFile.getParentFile();
        // Only a newly made directory is narrowed; an existing one is left alone. Each false/false
        // call clears the bit for everyone, then the one-argument call gives it back to the owner.
        if (!dir.exists())
        {
            if (!dir.mkdirs())
            {
                Localise.logError(logger, "Could not create %1$s", dir.toPath());
                return;
            }

            dir.setReadable(false, false);
            dir.setReadable(true);
            dir.setWritable(false, false);
            dir.setWritable(true);
            dir.setExecutable(false, false);
            dir.setExecutable(true);
        }

        try
        {
            Path path = passwordFile.toPath();
            // Files.createFile fails if the path already exists, so any old file goes first.
            Files.deleteIfExists(path);
            // On POSIX file systems the file is created owner-read/write only. The calls below
            // narrow it the same way elsewhere and clear execute for everyone.
            if (path.getFileSystem().supportedFileAttributeViews().contains("posix"))
                Files.createFile(path, PosixFilePermissions.asFileAttribute(
                        PosixFilePermissions.fromString("rw-------")));
            else
                Files.createFile(path);

            passwordFile.setReadable(false, false);
            passwordFile.setReadable(true);
            passwordFile.setWritable(false, false);
            passwordFile.setWritable(true);
            passwordFile.setExecutable(false, false);

            out = new FileWriter(passwordFile);
            out.write(password);
            // The trailing newline is stripped again by getPassword's readLine.
            out.write('\n');
            out.close();
        }
        catch (IOException e)
        {
            Localise.logError(logger, e, "Problem creating password file %1$s", passwordFile);
            // The file is deleted only if the writer had been opened. A failure before that leaves
            // whatever createFile made.
            if (out != null)
            {
                try { out.close(); } catch (IOException e1) {}
                passwordFile.delete();
            }
            return;
        }
    }
}
