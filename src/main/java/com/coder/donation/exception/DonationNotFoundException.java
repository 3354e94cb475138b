package com.coder.donation.exception;

//When no donation is found for the given visitorId
public class DonationNotFoundException extends RuntimeException {

    public DonationNotFoundException(String donationId) {
        super("Donation not found with ID: " + donationId);
    }

    /**
     * Builds the message from both parts, so lookups by a field other than the ID can name that
     * field and the value searched.
     */
    public DonationNotFoundException(String field, String value) {
        super("Donation not found with " + field + ": " + value);
    }
}
