package com.coder.donation.repository;

import com.coder.donation.model.VisitorDonations;

import java.time.LocalDate;
import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

/**
 * Keyed by the visitor id string, which holds the generated DONATION/YYYY/NNN value; derived
 * queries follow Spring Data naming, so renaming an entity field breaks the matching method.
 */
@Repository
public interface DonationRepository extends JpaRepository<VisitorDonations, String> {

    // Find donation by transaction ID
    Optional<VisitorDonations> findByDonationTransactionId(String transactionId);

    // Check if transaction ID exists (prevent duplicate)
    boolean existsByDonationTransactionId(String transactionId);

    // Check if same donor email donated on same date (prevent duplicate)
    boolean existsByVisitorEmailIdAndDonationDate(String email, LocalDate date);

    // Find donations by login ID
    List<VisitorDonations> findByLoginId(String loginId);

    // Find donations by donor name
    List<VisitorDonations> findByVisitorNameContainingIgnoreCase(String name);

    // Find donations between dates
    List<VisitorDonations> findByDonationDateBetween(LocalDate startDate, LocalDate endDate);

    // Count donations by year
    @Query("SELECT COUNT(d) FROM VisitorDonations d WHERE YEAR(d.donationDate) = :year")
    long countByYear(@Param("year") int year);
}
