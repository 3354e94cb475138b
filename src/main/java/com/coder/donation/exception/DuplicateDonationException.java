package com.coder.donation.exception;

//When user tries to submit exact duplicate donation
public class DuplicateDonationException extends RuntimeException {

    /**
     * The caller supplies the full message text and it is passed through unchanged.
     */
    public DuplicateDonationException(String message) {
        super(message);
    }
}
