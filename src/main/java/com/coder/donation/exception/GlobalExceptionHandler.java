/*
 * Maps the application's exceptions to HTTP statuses and gives every error the same
 * DonationResponseDTO shape: success false and a message. A client therefore reads errors through
 * the same fields as successful replies.
 */
package com.coder.donation.exception;

import com.coder.donation.dto.DonationResponseDTO;

import java.util.stream.Collectors;

import org.springframework.http.HttpStatus;
import org.springframework.validation.BindException;
import org.springframework.validation.FieldError;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestControllerAdvice;

@RestControllerAdvice
public class GlobalExceptionHandler {

    /**
     * 404, with the exception's own text, for example "Donation not found with ID:
     * DONATION/1999/001".
     */
    @ExceptionHandler(DonationNotFoundException.class)
    @ResponseStatus(HttpStatus.NOT_FOUND)
    public DonationResponseDTO handleNotFound(DonationNotFoundException e) {
        return failure(e.getMessage());
    }

    /**
     * 409, for example "Transaction ID already exists: TXN-1001".
     */
    @ExceptionHandler(DuplicateDonationException.class)
    @ResponseStatus(HttpStatus.CONFLICT)
    public DonationResponseDTO handleDuplicate(DuplicateDonationException e) {
        return failure(e.getMessage());
    }

    // A failed @Valid on a form-bound DTO; MethodArgumentNotValidException extends BindException
    @ExceptionHandler(BindException.class)
    @ResponseStatus(HttpStatus.BAD_REQUEST)
    public DonationResponseDTO handleValidation(BindException e) {
        // Joins the default message of each failing field with ", ". A blank name alone yields
        // "Visitor name is required", and two bad fields yield both messages on one line.
        return failure(e.getFieldErrors().stream()
                .map(FieldError::getDefaultMessage)
                .collect(Collectors.joining(", ")));
    }

    /**
     * Only success and message are set; the donation fields stay at their defaults.
     */
    private DonationResponseDTO failure(String message) {
        DonationResponseDTO response = new DonationResponseDTO();
        response.setSuccess(false);
        response.setMessage(message);
        return response;
    }
}
