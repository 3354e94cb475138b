/*
 * JPA entity holding one visitor's donation in table visitor_donations_info, keyed by a
 * caller-supplied visitorId; Hibernate fills both timestamps, and createdAt doubles as the
 * new-or-saved flag that Spring Data reads through Persistable.
 */
package com.coder.donation.model;

import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.time.LocalDate;
import java.time.LocalDateTime;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.hibernate.annotations.CreationTimestamp;
import org.hibernate.annotations.UpdateTimestamp;
import org.springframework.data.domain.Persistable;

@Data
@NoArgsConstructor
@AllArgsConstructor
@Entity
@Table(name="visitor_donations_info")
public class VisitorDonations implements Persistable<String> {
    /**
     * The key is assigned by the caller, not generated, so isNew cannot rely on a null id.
     */
    @Id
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
    private String visitorsMessage;
    private String loginId;

    /**
     * Set by Hibernate on first insert; passing a non-null value through the all-args constructor
     * makes the object count as already saved.
     */
    @CreationTimestamp
    private LocalDateTime createdAt;
    @UpdateTimestamp
    private LocalDateTime updatedAt;

    @Override
    public String getId() {
        return visitorId;
    }

    // New until saved, so save() inserts it and a taken visitorId is refused instead of merged over
    @Override
    public boolean isNew() {
        return createdAt == null;
    }
}
