/*
 * Checks e-mail address syntax and sends mail by running an external command. The command comes
 * from the per-OS config value, is split into arguments and is started with ProcessBuilder. The
 * body goes to the command's standard input, either from a file or from lines of text. Both send
 * paths wait for the command to exit and turn failures into MailException.
 */
package com.melrelix.core;

import com.melrelix.core.config.StringConfig;

import edu.emory.mathcs.backport.java.util.Arrays;

import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.validator.routines.EmailValidator;

public class MailUtils
{
    /**
     * The command that mails standard input, given the subject and then the recipients separated
     * by spaces. It is split into arguments, quotes kept together, and run without a shell.
     */
    @StringConfig.Annotation(defaultValue = "mail -s '%1$s' %2$s")
    public static final String CONFIG_COMMAND_MAIL = "melrelix.command.mail";

    public static enum Mode
    {
        STANDARD,
        LOCAL,
        DOMAIN,
        ALL;
    }

    private static boolean allowLocal = false;
    private static boolean allowDomain = false;
    /**
     * Rebuilt whenever either flag changes, since the validator takes both settings when it is
     * created.
     */
    private static EmailValidator validator =
        EmailValidator.getInstance(allowLocal,allowDomain);

    public static boolean isValidAddress(String address)
    {
        return validator.isValid(address);
    }

    public static void setAllowLocal(boolean allowLocal)
    {
        MailUtils.allowLocal = allowLocal;
        validator = EmailValidator.getInstance(allowLocal,allowDomain);
    }

    public static void setAllowDomain(boolean allowDomain)
    {
        MailUtils.allowDomain = allowDomain;
        validator = EmailValidator.getInstance(allowLocal,allowDomain);
    }

    public static void send(File file, String subject, String... recipients) throws MailException
    {
        // The file is checked before the process starts, because it becomes the command's standard
        // input.
        if (!file.exists()) { throw new MailException(file + " does not exist");}
        if (!file.isFile()) { throw new MailException(file + " is not a file");}
        if (!file.canRead()) { throw new MailException(file + " is not readable");}
	// The per-OS mail command is a format string that takes the subject, then the recipients.
	// It is split into arguments before they are put in, so no shell runs it and a quote in the
	// subject stays in its argument.
        ProcessBuilder mailBuilder =
            new ProcessBuilder(buildMailCommand(subject, recipients));
        mailBuilder.redirectInput(file);
        try
        {
            mailBuilder.start().waitFor();
        }
        catch (Exception e)
        {
            throw new MailException(e.getMessage());
        }
    }

    public static void send(String message, String subject, String... recipients) throws MailException
    {
        // Each newline-separated piece becomes one line of input.
        send(Arrays.asList(message.split("\n")), subject, recipients);
    }

    public static void send(List<String> message, String subject, String... recipients) throws MailException
    {
        ProcessBuilder mailBuilder =
            new ProcessBuilder(buildMailCommand(subject, recipients));
        try
        {
            Process process = mailBuilder.start();
            PrintWriter processIn =
                new PrintWriter(process.getOutputStream(), true);
            for (String line : message)
            {
                processIn.println(line);
            }
            // Closing the input ends the body, letting the command finish before waitFor returns.
            processIn.close();
            process.waitFor();
        }
        catch (Exception e)
        {
            throw new MailException(e.getMessage());
        }
    }

    private static List<String> buildMailCommand(String subject, String... recipients)
    {
        List<String> command = new ArrayList<String>();
        String joined = StringUtils.join(" ", recipients);
        for (String token : StringUtils.split((String) Configs.get("melrelix.command.mail", Program.getOs()), true))
        {
            // A token that is exactly %2$s expands into one argument per recipient; any other
            // token is formatted with the subject and the space-joined recipients. With the
            // default command and recipients a@x and b@y, the command ends with a@x and b@y as two
            // separate arguments, not one.
            if (token.equals("%2$s"))
            {
                for (String recipient : recipients)
                {
                    command.add(recipient);
                }
            }
            else
            {
                command.add(String.format(token, subject, joined));
            }
        }
        return command;
    }

    public static class MailException extends Exception
    {
        public MailException(String message)
        {
            super(message);
        }
    }
}
