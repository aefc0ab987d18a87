/*
 * Copies files into and out of one upload directory, and logs a stored text file's lines at debug
 * level. The constructor fixes that directory as an absolute, normalized path and creates it. Each
 * public method maps the caller's file name through resolveInUploadDir, which refuses any name
 * that resolves outside the directory or to the directory itself.
 */
package com.ralvarix.ftp;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileHandler {

	private static final Logger log = LoggerFactory.getLogger(FileHandler.class);
    private final Path uploadDir;

    /**
     * The path is made absolute and normalized so the startsWith check in resolveInUploadDir
     * compares paths of the same form; createDirectories does not fail if the directory already
     * exists.
     */
    public FileHandler(String uploadDirPath) throws IOException {
        this.uploadDir = Paths.get(uploadDirPath).toAbsolutePath().normalize();
        Files.createDirectories(uploadDir);
    }

    public void uploadFile(String sourceFilePath) throws IOException {
        Path sourcePath = Paths.get(sourceFilePath);
        // Only the last name component is kept, so /tmp/a/report.txt is stored as report.txt in
        // the upload directory, replacing any file of that name.
        Path destinationPath = resolveInUploadDir(sourcePath.getFileName().toString());
        Files.copy(sourcePath, destinationPath, StandardCopyOption.REPLACE_EXISTING);
        log.debug("파일 업로드 완료: " + destinationPath);
    }

    public void downloadFile(String fileName, String downloadPath) throws IOException {
        Path sourcePath = resolveInUploadDir(fileName);
        Path destinationPath = Paths.get(downloadPath, fileName);

        if (Files.exists(sourcePath)) {
            Files.copy(sourcePath, destinationPath, StandardCopyOption.REPLACE_EXISTING);
            log.debug("파일 다운로드 완료: " + destinationPath);
        } else {
            throw new FileNotFoundException("파일을 찾을 수 없습니다: " + fileName);
        }
    }

    public void readFile(String fileName) throws IOException {
        Path filePath = resolveInUploadDir(fileName);

        if (Files.exists(filePath)) {
            try (var reader = Files.newBufferedReader(filePath)) {
                String line;
                while ((line = reader.readLine()) != null) {
                	log.debug(line);
                }
            }
        } else {
            throw new FileNotFoundException("파일을 찾을 수 없습니다: " + fileName);
        }
    }

    private Path resolveInUploadDir(String fileName) throws FileNotFoundException {
        // With the directory /srv/up, ../x normalizes to /srv/x and is rejected; . normalizes to
        // the directory itself and is rejected too; both are reported as a missing file.
        Path resolved = uploadDir.resolve(fileName).normalize();
        if (!resolved.startsWith(uploadDir) || resolved.equals(uploadDir)) {
            throw new FileNotFoundException("파일을 찾을 수 없습니다: " + fileName);
        }
        return resolved;
    }
}
