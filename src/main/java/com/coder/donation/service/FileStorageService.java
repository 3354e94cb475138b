/*
 * Keeps receipt uploads as flat files in the configured upload directory, one per donation. The
 * file name is derived from the donation id plus the upload's extension, and that same name is
 * then used to load, serve and delete the file. Every path is resolved through receiptPath, so all
 * operations share the one directory.
 */
package com.coder.donation.service;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.Resource;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;
import org.springframework.web.multipart.MultipartFile;

@Service
public class FileStorageService {

    /**
     * Injected from app.upload-dir; the tests expect it to point at target/test-uploads.
     */
    @Value("${app.upload-dir}")
    private String uploadDir;

    // Stored as DONATION_2026_001.pdf: the id's '/' would break the receipt URL's last segment
    public String storeReceiptFile(MultipartFile file, String donationId) {
        // Only the client's extension is kept; the rest of the original name is dropped.
        String extension = StringUtils.getFilenameExtension(file.getOriginalFilename());
        // An upload with no extension is stored as DONATION_2026_001, with no trailing dot.
        String fileName = donationId.replace("/", "_") + (extension != null ? "." + extension : "");
        try (InputStream in = file.getInputStream()) {
            // Created on demand, so the first upload also works on a fresh checkout.
            Files.createDirectories(Paths.get(uploadDir));
            // A second upload for the same id overwrites the earlier receipt instead of failing.
            Files.copy(in, receiptPath(fileName), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            // Rethrown unchecked, so callers need no throws clause and the request fails with the
            // cause attached.
            throw new UncheckedIOException("Could not store receipt file " + fileName, e);
        }
        return fileName;
    }

    public void deleteReceiptFile(String fileName) {
        try {
            // A missing file is not an error here, so deleting a donation that never had a receipt
            // passes quietly.
            Files.deleteIfExists(receiptPath(fileName));
        } catch (IOException e) {
            throw new UncheckedIOException("Could not delete receipt file " + fileName, e);
        }
    }

    // Not readable when no such file is stored
    public Resource loadReceiptFile(String fileName) {
        // Built without touching the disk; FileController calls isReadable to tell whether the
        // file exists.
        return new FileSystemResource(receiptPath(fileName));
    }

    /**
     * The name is appended as given, so callers must pass the stored name, such as
     * DONATION_2026_001.pdf, not the raw id.
     */
    private Path receiptPath(String fileName) {
        return Paths.get(uploadDir).resolve(fileName);
    }
}
