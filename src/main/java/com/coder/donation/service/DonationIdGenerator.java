package com.coder.donation.service;

import com.coder.donation.repository.DonationRepository;

import java.time.Year;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class DonationIdGenerator {

    @Autowired
    private DonationRepository donationRepository;

    private static final String PREFIX = "DONATION";

    /**
     * The sequence is the count of rows dated in the current year plus one, so 41 donations in
     * 2024 give DONATION/2024/042, moved past any id already taken: a deleted row lowers the count
     * and a row dated in another year is not counted. Two concurrent calls can still read the same
     * count; the second save of that id is then refused, as VisitorDonations is inserted when new.
     */
    public String generateDonationId() {
        int currentYear = Year.now().getValue();

        // Count donations for current year
        long count = donationRepository.countByYear(currentYear);

        // Next number
        long nextNumber = count + 1;
        while (donationRepository.existsById(String.format("%s/%d/%03d", PREFIX, currentYear, nextNumber))) {
            nextNumber++;
        }

        // Format: 001, 002, 003...
        String sequence = String.format("%03d", nextNumber);

        // Final ID: DONATION/YYYY/001
        return String.format("%s/%d/%s", PREFIX, currentYear, sequence);
    }

    /**
     * Same numbering as generateDonationId but for a given year, so an id can be produced for a
     * past or future year.
     */
    public String generateDonationIdForYear(int year) {
        long count = donationRepository.countByYear(year);
        long nextNumber = count + 1;
        while (donationRepository.existsById(String.format("%s/%d/%03d", PREFIX, year, nextNumber))) {
            nextNumber++;
        }
        // %03d pads to at least three digits; from 1000 the sequence simply grows wider, so ids
        // are not fixed width.
        String sequence = String.format("%03d", nextNumber);
        return String.format("%s/%d/%s", PREFIX, year, sequence);
    }
}
