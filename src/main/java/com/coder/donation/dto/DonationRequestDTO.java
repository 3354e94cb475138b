/*
 * Carries a donation submission, including an optional uploaded receipt file, with Jakarta Bean
 * Validation constraints that apply when a caller validates the object. Lombok's @Data generates
 * the accessors, equals, hashCode and toString.
 */
package com.coder.donation.dto;

import jakarta.validation.constraints.DecimalMax;
import jakarta.validation.constraints.DecimalMin;
import jakarta.validation.constraints.Email;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Pattern;
import jakarta.validation.constraints.Size;

import java.time.LocalDate;

import lombok.Data;

import org.springframework.format.annotation.DateTimeFormat;
import org.springframework.web.multipart.MultipartFile;

@Data
public class DonationRequestDTO {

    @NotBlank(message = "Visitor name is required")
    @Size(min = 2, max = 100, message = "Name must be between 2 and 100 characters")
    private String visitorName;

    @NotBlank(message = "Email is required")
    @Email(message = "Invalid email format")
    private String visitorEmailId;

    @Pattern(regexp = "^[0-9]{10}$", message = "Phone number must be 10 digits")
    private String visitorPhoneNo;

    @NotBlank(message = "Donation type is required")
    private String visitorDonationType;

    @NotNull(message = "Donation amount is required")
    @DecimalMin(value = "1.0", message = "Minimum donation amount is ₹1")
    @DecimalMax(value = "10000000.0", message = "Maximum donation amount is ₹1,00,00,000")
    private Double donationAmount;

    /**
     * Has no constraint, so any string or null is accepted.
     */
    private String donationPaymentMode;

    @Size(min = 5, max = 100, message = "Transaction ID must be between 5 and 100 characters")
    private String donationTransactionId;

    /**
     * Binds form text as a four-digit year, two-digit month and two-digit day separated by
     * hyphens.
     */
    @DateTimeFormat(pattern = "yyyy-MM-dd")
    private LocalDate donationDate;

    private MultipartFile receiptFile;

    @Size(max = 500, message = "Message cannot exceed 500 characters")
    private String visitorsMessage;

    @NotBlank(message = "Login ID is required")
    private String loginId;
}
