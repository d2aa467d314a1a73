package com.melrelix.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/**
 * The command line ends before the server starts: the version and the usage with code 0, a bad
 * option or data directory with its message and code 1. (The refusal of root needs a root
 * account, which the tests do not run as.)
 */
@ExtendWith(RunningServer.class)
class AppOptionsTest {

	@TempDir
	Path dir;

	@ParameterizedTest
	@CsvSource(delimiter = '|', value = {
		"-v                  | 0 | Java:",
		"-?                  | 0 | Location of data directory.",
		"--bogus             | 1 | \"--bogus\" is not a valid option",
		"-d {dir}/missing    | 1 | does not exist",
		"-d {dir}/file       | 1 | is not a directory",
		"-d {dir}/readonly   | 1 | is not writable",
	})
	void endsWithMessageAndCode(String args, int code, String message) throws Exception {
		Files.createFile(dir.resolve("file"));
		Files.createDirectory(dir.resolve("readonly")).toFile().setWritable(false);
		File log = dir.resolve("log").toFile();

		Process process = RunningServer.startChild(log, args.replace("{dir}", dir.toString()).split(" "));

		assertTrue(process.waitFor(60, TimeUnit.SECONDS));
		assertEquals(code, process.exitValue());
		String output = Files.readString(log.toPath());
		assertTrue(output.contains(message), output);
	}
}
