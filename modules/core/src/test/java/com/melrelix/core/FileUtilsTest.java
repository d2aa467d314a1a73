/*
 * Checks that an absolute path is handled the same whatever directories are passed: findFile gives
 * null while the file is missing, createFile makes it at that path, and findFile then returns it.
 */
package com.melrelix.core;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileUtilsTest {

    @Test
    void anAbsoluteFileIsCreatedAndFoundWhateverTheDirectories(@TempDir Path dir) throws IOException {
        File file = dir.resolve("state").toFile();
        assertNull(FileUtils.findFile(file.getPath(), "/nowhere"));
        assertEquals(file, FileUtils.createFile(file.getPath(), "/nowhere"));
        assertTrue(file.isFile());
        assertEquals(file, FileUtils.findFile(file.getPath()));
    }
}
