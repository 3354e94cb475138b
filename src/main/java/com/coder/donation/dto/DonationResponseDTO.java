/*
 * Holds the result of a donation submission: the donation's fields, the receipt file name and URL,
 * a creation timestamp, and a success flag with a message.
 */
package com.coder.donation.dto;

import java.time.LocalDate;
import java.time.LocalDateTime;

import lombok.Data;

@Data
public class DonationResponseDTO {
    
    private String visitorId;
    private String visitorName;
    private String visitorEmailId;
    private String visitorPhoneNo;
    private String visitorDonationType;
    private Double donationAmount;
    private String donationPaymentMode;
    private String donationTransactionId;
    private LocalDate donationDate;
    private String receiptFileName;
    private String receiptUrl;
    private String visitorsMessage;
    private String loginId;
    private LocalDateTime createdAt;
    /**
     * This is a primitive boolean, so it defaults to false, and a response built without setting
     * it reports failure.
     */
    private boolean success;
    private String message;
}
