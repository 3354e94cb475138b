/*
 * Handles creating, reading, updating and deleting donation records, tying together the
 * repository, the id generator, receipt file storage and the confirmation mail. saveDonation runs
 * validateDonation, takes a new DONATION/YYYY/NNN id, copies the request onto a new entity, stores
 * any receipt under that id, flushes the insert and then asks EmailService for the confirmation
 * mail. Update and delete look the row up first and throw DonationNotFoundException when it is
 * absent, and both replace or remove the stored receipt file along with the row. Every public
 * method returns a DonationResponseDTO built by convertToResponseDTO, except delete, which builds
 * a bare one.
 */
package com.coder.donation.service;

import com.coder.donation.dto.DonationRequestDTO;
import com.coder.donation.dto.DonationResponseDTO;
import com.coder.donation.exception.DonationNotFoundException;
import com.coder.donation.exception.DuplicateDonationException;
import com.coder.donation.model.VisitorDonations;
import com.coder.donation.repository.DonationRepository;

import java.time.LocalDate;
import java.util.List;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
@Slf4j
public class DonationService {

    @Autowired
    private DonationRepository donationRepository;

    @Autowired
    private DonationIdGenerator idGenerator;

    @Autowired
    private FileStorageService fileStorageService;

    @Autowired
    private EmailService emailService;

    /**
     * Prefix for receipt links in responses. When app.base-url is unset it falls back to a local
     * default that differs from EmailService's own fallback.
     */
    @Value("${app.base-url:http://localhost:8080}")
    private String baseUrl;

    // 1. SAVE DONATION
    public DonationResponseDTO saveDonation(DonationRequestDTO requestDTO) {
        log.info("Saving new donation for: {}", requestDTO.getVisitorEmailId());

        // Validate
        validateDonation(requestDTO);

        // Generate ID: DONATION/YYYY/001
        String donationId = idGenerator.generateDonationId();
        log.info("Generated donation ID: {}", donationId);

        // Create donation entity
        VisitorDonations donation = new VisitorDonations();
        donation.setVisitorId(donationId);
        donation.setVisitorName(requestDTO.getVisitorName());
        donation.setVisitorEmailId(requestDTO.getVisitorEmailId());
        donation.setVisitorPhoneNo(requestDTO.getVisitorPhoneNo());
        donation.setVisitorDonationType(requestDTO.getVisitorDonationType());
        donation.setDonationAmount(requestDTO.getDonationAmount());
        donation.setDonationPaymentMode(requestDTO.getDonationPaymentMode());
        donation.setDonationTransactionId(requestDTO.getDonationTransactionId());
        // A missing date becomes today's date, the same default validateDonation used, so the
        // duplicate check and the stored row agree on the day.
        donation.setDonationDate(requestDTO.getDonationDate() != null ?
                requestDTO.getDonationDate() : LocalDate.now());
        donation.setVisitorsMessage(requestDTO.getVisitorsMessage());
        donation.setLoginId(requestDTO.getLoginId());

        // Save receipt file if provided
        if (requestDTO.getReceiptFile() != null && !requestDTO.getReceiptFile().isEmpty()) {
            // The receipt is stored before the row is saved so that the returned file name can be
            // put on the entity; the new donation id is passed along with the file.
            String fileName = fileStorageService.storeReceiptFile(
                    requestDTO.getReceiptFile(), donationId);
            donation.setReceiptFileName(fileName);
            log.info("Receipt saved: {}", fileName);
        }

        // Save to database
        VisitorDonations savedDonation = donationRepository.saveAndFlush(donation);
        // The insert was flushed on the line above, so a clash on the generated id or a column
        // constraint fails here inside saveDonation, before any mail is attempted, rather than at
        // commit.
        log.info("Donation saved successfully with ID: {}", savedDonation.getVisitorId());

        // Send email
        try {
            // Mail errors are caught and only logged, so a failed mail never undoes a saved
            // donation; if the call runs asynchronously, EmailService's own catch handles its
            // errors instead.
            emailService.sendDonationConfirmationEmail(savedDonation);
            log.info("Confirmation email sent to: {}", savedDonation.getVisitorEmailId());
        } catch (Exception e) {
            log.error("Failed to send email: {}", e.getMessage());
            // Don't fail the donation if email fails
        }

        return convertToResponseDTO(savedDonation, "Donation saved successfully! Confirmation email sent.");
    }

    // 2. GET ALL DONATIONS
    @Transactional(readOnly = true)
    public List<DonationResponseDTO> getAllDonations() {
        log.info("Fetching all donations");
        // Loads every row in one query and maps each with a null message, so list entries carry
        // the success flag but no message text.
        return donationRepository.findAll().stream()
                .map(donation -> convertToResponseDTO(donation, null))
                .collect(Collectors.toList());
    }

    // 3. GET DONATION BY ID
    @Transactional(readOnly = true)
    public DonationResponseDTO getDonationById(String donationId) {
        log.info("Fetching donation by ID: {}", donationId);
        // Looks up by the primary key, which is the generated DONATION/YYYY/NNN id stored as
        // visitorId.
        VisitorDonations donation = donationRepository.findById(donationId)
                .orElseThrow(() -> new DonationNotFoundException(donationId));
        return convertToResponseDTO(donation, null);
    }

    // 4. GET DONATION BY TRANSACTION ID
    @Transactional(readOnly = true)
    public DonationResponseDTO getDonationByTransactionId(String transactionId) {
        log.info("Fetching donation by transaction ID: {}", transactionId);
        // The transaction ID is not the key, so this goes through the derived finder; a missing
        // match gives DonationNotFoundException labelled with "Transaction ID".
        VisitorDonations donation = donationRepository.findByDonationTransactionId(transactionId)
                .orElseThrow(() -> new DonationNotFoundException("Transaction ID", transactionId));
        return convertToResponseDTO(donation, null);
    }

    // 5. UPDATE DONATION
    public DonationResponseDTO updateDonation(String donationId, DonationRequestDTO requestDTO) {
        log.info("Updating donation: {}", donationId);

        // Find existing donation
        VisitorDonations existingDonation = donationRepository.findById(donationId)
                .orElseThrow(() -> new DonationNotFoundException(donationId));

        // Check if transaction ID is being changed and if new one exists
        if (requestDTO.getDonationTransactionId() != null &&
                !requestDTO.getDonationTransactionId().equals(existingDonation.getDonationTransactionId())) {

            // A transaction ID is checked only when it is non-null and differs from the stored
            // one. A null in the request keeps the current ID, and re-sending the same ID is not
            // reported as a duplicate of itself.
            if (donationRepository.existsByDonationTransactionId(requestDTO.getDonationTransactionId())) {
                throw new DuplicateDonationException(
                        "Transaction ID already exists: " + requestDTO.getDonationTransactionId());
            }
            existingDonation.setDonationTransactionId(requestDTO.getDonationTransactionId());
        }

        // Update fields
        existingDonation.setVisitorName(requestDTO.getVisitorName());
        // Unlike the transaction ID and the date, these fields are copied as given, so a null in
        // the request clears the stored value. Only the transaction ID is checked for duplicates
        // on update.
        existingDonation.setVisitorEmailId(requestDTO.getVisitorEmailId());
        existingDonation.setVisitorPhoneNo(requestDTO.getVisitorPhoneNo());
        existingDonation.setVisitorDonationType(requestDTO.getVisitorDonationType());
        existingDonation.setDonationAmount(requestDTO.getDonationAmount());
        existingDonation.setDonationPaymentMode(requestDTO.getDonationPaymentMode());
        // A null date keeps the stored date.
        if (requestDTO.getDonationDate() != null) {
            existingDonation.setDonationDate(requestDTO.getDonationDate());
        }
        existingDonation.setVisitorsMessage(requestDTO.getVisitorsMessage());
        existingDonation.setLoginId(requestDTO.getLoginId());

        // Update receipt if new one provided
        if (requestDTO.getReceiptFile() != null && !requestDTO.getReceiptFile().isEmpty()) {
            // Delete old receipt
            if (existingDonation.getReceiptFileName() != null) {
                // The old file is deleted before the new one is stored, and only when a non-empty
                // new file arrived.
                fileStorageService.deleteReceiptFile(existingDonation.getReceiptFileName());
            }
            // Save new receipt
            String fileName = fileStorageService.storeReceiptFile(
                    requestDTO.getReceiptFile(), donationId);
            existingDonation.setReceiptFileName(fileName);
        }

        // Save updated donation
        VisitorDonations updatedDonation = donationRepository.save(existingDonation);
        log.info("Donation updated successfully: {}", donationId);

        return convertToResponseDTO(updatedDonation, "Donation updated successfully");
    }

    // 6. DELETE DONATION
    public DonationResponseDTO deleteDonation(String donationId) {
        log.info("Deleting donation: {}", donationId);

        // Find donation
        VisitorDonations donation = donationRepository.findById(donationId)
                .orElseThrow(() -> new DonationNotFoundException(donationId));

        // Delete receipt file if exists
        if (donation.getReceiptFileName() != null) {
            // The receipt file is removed before the row; the row delete runs inside this method's
            // transaction.
            fileStorageService.deleteReceiptFile(donation.getReceiptFileName());
        }

        // Delete from database
        donationRepository.delete(donation);
        log.info("Donation deleted successfully: {}", donationId);

        // Built by hand with only the id, the success flag and the message, since the entity has
        // just been deleted.
        DonationResponseDTO response = new DonationResponseDTO();
        response.setSuccess(true);
        response.setMessage("Donation deleted successfully");
        response.setVisitorId(donationId);
        return response;
    }

    // VALIDATION: Check for duplicate transaction ID and same donor on same date
    private void validateDonation(DonationRequestDTO request) {
        // Check transaction ID (if provided)
        if (request.getDonationTransactionId() != null &&
                !request.getDonationTransactionId().isEmpty() &&
                donationRepository.existsByDonationTransactionId(request.getDonationTransactionId())) {

            // Null or empty transaction IDs skip this lookup, so several donations may be stored
            // without one.
            throw new DuplicateDonationException(
                    "Transaction ID already exists: " + request.getDonationTransactionId());
        }

        // Check same donor same date (within same day)
        LocalDate donationDate = request.getDonationDate() != null ?
                request.getDonationDate() : LocalDate.now();

        // Only one donation per email per day is accepted: a second request with the same email
        // and the same resolved date is refused.
        if (donationRepository.existsByVisitorEmailIdAndDonationDate(
                request.getVisitorEmailId(), donationDate)) {
            throw new DuplicateDonationException(
                    "A donation from this email already exists on " + donationDate);
        }
    }

    // CONVERT TO RESPONSE DTO WITH CLICKABLE LINK
    private DonationResponseDTO convertToResponseDTO(VisitorDonations donation, String message) {
        // Copies every entity field onto a new DTO and adds a receipt link and an optional
        // message.
        DonationResponseDTO dto = new DonationResponseDTO();
        dto.setVisitorId(donation.getVisitorId());
        dto.setVisitorName(donation.getVisitorName());
        dto.setVisitorEmailId(donation.getVisitorEmailId());
        dto.setVisitorPhoneNo(donation.getVisitorPhoneNo());
        dto.setVisitorDonationType(donation.getVisitorDonationType());
        dto.setDonationAmount(donation.getDonationAmount());
        dto.setDonationPaymentMode(donation.getDonationPaymentMode());
        dto.setDonationTransactionId(donation.getDonationTransactionId());
        dto.setDonationDate(donation.getDonationDate());
        dto.setReceiptFileName(donation.getReceiptFileName());
        dto.setVisitorsMessage(donation.getVisitorsMessage());
        dto.setLoginId(donation.getLoginId());
        dto.setCreatedAt(donation.getCreatedAt());

        // Generate clickable receipt URL
        if (donation.getReceiptFileName() != null && !donation.getReceiptFileName().isEmpty()) {
            // A link is added only for a non-empty file name, formed as baseUrl +
            // /api/files/receipt/ + file name; for example, a file named r.pdf gives a link ending
            // in /api/files/receipt/r.pdf.
            String receiptUrl = baseUrl + "/api/files/receipt/" + donation.getReceiptFileName();
            dto.setReceiptUrl(receiptUrl);
        }

        dto.setSuccess(true);
        // A null message leaves the DTO's message unset, which is what the read methods pass.
        if (message != null) {
            dto.setMessage(message);
        }
        return dto;
    }
}
