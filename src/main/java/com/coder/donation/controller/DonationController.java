/*
 * Exposes donation CRUD over HTTP under /api/donations, and each handler passes its input straight
 * to DonationService and returns that service's DonationResponseDTO unchanged. Create and update
 * take multipart form data, so a receipt file can travel in the same request as the fields. That
 * data binds to DonationRequestDTO and is checked by @Valid; a failed check raises BindException,
 * which GlobalExceptionHandler turns into a 400 response.
 */
package com.coder.donation.controller;

import com.coder.donation.dto.DonationRequestDTO;
import com.coder.donation.dto.DonationResponseDTO;
import com.coder.donation.service.DonationService;

import jakarta.validation.Valid;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

// Donation ids contain '/', so they travel as the visitorId request parameter, not in the path
@RestController
@RequestMapping("/api/donations")
public class DonationController {

    /**
     * Field injection, so Spring must build this controller; a plain new DonationController()
     * leaves the service null.
     */
    @Autowired
    private DonationService donationService;

    /**
     * Answers 201 Created rather than 200, and the tests read the new visitorId from this response
     * body.
     */
    @PostMapping(consumes = MediaType.MULTIPART_FORM_DATA_VALUE)
    @ResponseStatus(HttpStatus.CREATED)
    public DonationResponseDTO saveDonation(@Valid @ModelAttribute DonationRequestDTO requestDTO) {
        return donationService.saveDonation(requestDTO);
    }

    @GetMapping
    public List<DonationResponseDTO> getAllDonations() {
        return donationService.getAllDonations();
    }

    /**
     * Reached as /api/donations/by-id?visitorId=DONATION/2026/001, where the slashes stay inside
     * the query value.
     */
    @GetMapping("/by-id")
    public DonationResponseDTO getDonationById(@RequestParam("visitorId") String visitorId) {
        return donationService.getDonationById(visitorId);
    }

    /**
     * Transaction ids such as TXN-1002 have no '/', so they can sit in the path.
     */
    @GetMapping("/transaction/{transactionId}")
    public DonationResponseDTO getDonationByTransactionId(@PathVariable String transactionId) {
        return donationService.getDonationByTransactionId(transactionId);
    }

    /**
     * Update keeps the by-query-parameter id and takes the same multipart form as create, so it
     * goes through the same validation.
     */
    @PutMapping(consumes = MediaType.MULTIPART_FORM_DATA_VALUE)
    public DonationResponseDTO updateDonation(@RequestParam("visitorId") String visitorId,
            @Valid @ModelAttribute DonationRequestDTO requestDTO) {
        return donationService.updateDonation(visitorId, requestDTO);
    }

    /**
     * Per the tests, this also removes the stored receipt file and answers with success true.
     */
    @DeleteMapping
    public DonationResponseDTO deleteDonation(@RequestParam("visitorId") String visitorId) {
        return donationService.deleteDonation(visitorId);
    }
}
