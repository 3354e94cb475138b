/*
 * Streams a stored receipt back to the browser by its file name. It looks the file up through
 * FileStorageService and answers 404 when nothing readable is stored under that name.
 */
package com.coder.donation.controller;

import com.coder.donation.service.FileStorageService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.Resource;
import org.springframework.http.ContentDisposition;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.MediaTypeFactory;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class FileController {

    @Autowired
    private FileStorageService fileStorageService;

    // Serves the links that DonationService and EmailService build: baseUrl + "/api/files/receipt/" + fileName
    @GetMapping("/api/files/receipt/{fileName}")
    public ResponseEntity<Resource> getReceiptFile(@PathVariable String fileName) {
        // A resource comes back even for a name that was never stored, so existence is judged only
        // by the check below.
        Resource file = fileStorageService.loadReceiptFile(fileName);
        // For example, NO_SUCH_FILE.pdf is not readable and gets a bodiless 404.
        if (!file.isReadable()) {
            return ResponseEntity.notFound().build();
        }
        // Inline disposition lets the browser display the file instead of saving it. The content
        // type is guessed from the extension, so .pdf gives application/pdf, and an unknown
        // extension falls back to application/octet-stream.
        return ResponseEntity.ok()
                .header(HttpHeaders.CONTENT_DISPOSITION, ContentDisposition.inline().filename(fileName).build().toString())
                .contentType(MediaTypeFactory.getMediaType(file).orElse(MediaType.APPLICATION_OCTET_STREAM))
                .body(file);
    }
}
