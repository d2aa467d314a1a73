/*
 * Starts a second server in a child process that joins the shared server's cluster. The child must
 * exit on its own with status 1, and its log must show two members and that the one server the
 * default license allows is already running.
 */
package com.melrelix.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;

@ExtendWith(RunningServer.class)
class SecondServerTest {

	@TempDir
	Path dir;

	@Test
	void joinsAndIsRefusedByTheDefaultLicencesOneServer() throws Exception {
		File log = dir.resolve("log").toFile();

		Process process = RunningServer.startChild(log, "-d", Files.createDirectory(dir.resolve("data")).toString(),
			RunningServer.getAddress());

		// Waits up to 90 seconds for the child to exit; exitValue is read only after that.
		assertTrue(process.waitFor(90, TimeUnit.SECONDS));
		assertEquals(1, process.exitValue());
		String output = Files.readString(log.toPath());
		assertTrue(output.contains("Members {size:2"), output);
		assertTrue(output.contains("1 of 1 servers are running"), output);
	}
}
