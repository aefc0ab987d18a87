/*
 * Exercises FileHandler against a store directory inside a JUnit temporary folder. Uploading
 * copies a file into the store under its own name, downloading copies it back out, and readFile
 * writes the contents to standard error. Lookups that find nothing, or that leave the store, must
 * throw FileNotFoundException.
 */
package com.ralvarix.ftp;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileHandlerTest {
    @TempDir
    Path temp;

    @Test
    void uploadDownloadAndRead() throws Exception {
        FileHandler handler = new FileHandler(temp.resolve("store").toString());
        Path source = Files.writeString(temp.resolve("order.txt"), "first");
        handler.uploadFile(source.toString());
        // Uploading the changed file again must replace the stored copy, not keep the first
        // contents.
        Files.writeString(source, "second\nline");
        handler.uploadFile(source.toString());
        assertEquals("second\nline", Files.readString(temp.resolve("store/order.txt")));

        Path out = Files.createDirectory(temp.resolve("out"));
        handler.downloadFile("order.txt", out.toString());
        assertEquals("second\nline", Files.readString(out.resolve("order.txt")));

        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // readFile output is caught by swapping System.err, which is restored in finally so a
        // failure cannot leave later tests writing into this buffer.
        System.setErr(new PrintStream(log, true));
        try {
            handler.readFile("order.txt");
        } finally {
            System.setErr(err);
        }
        assertTrue(log.toString().contains("second") && log.toString().contains("line"));
    }

    @Test
    void missingOrOutsideFilesAreNotFound() throws Exception {
        Files.writeString(temp.resolve("x"), "outside");
        FileHandler handler = new FileHandler(temp.resolve("store").toString());
        assertThrows(FileNotFoundException.class, () -> handler.readFile("none.txt"));
        assertThrows(FileNotFoundException.class, () -> handler.downloadFile("none.txt", temp.toString()));
        // x exists one level above the store, so this checks that a relative path climbing out of
        // the store is treated as not found.
        assertThrows(FileNotFoundException.class, () -> handler.readFile("../x"));
    }
}
