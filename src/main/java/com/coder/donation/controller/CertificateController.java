/*
 * Renders a donation certificate page by looking up a donation record through the repository,
 * using the visitorId query parameter as its id, and handing it to a view template as the model
 * attribute "donation".
 */
package com.coder.donation.controller;

import com.coder.donation.model.VisitorDonations;
import com.coder.donation.repository.DonationRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
public class CertificateController {
	@Autowired
	private DonationRepository donationRepo;
	
	@GetMapping("/certificate/donation-certificate.html")
	public String getCertificate(@RequestParam("visitorId") String visitorId, Model model) {
		System.out.println("VISITOR ID : " + visitorId);
		// An unknown id throws a RuntimeException instead of rendering an empty certificate, so
		// the template can rely on the donation attribute being present.
		VisitorDonations donation = donationRepo.findById(visitorId).orElseThrow(() -> new RuntimeException("Donation Not Found"));
		model.addAttribute("donation",donation);
		// Returns a view name rather than a response body, because the class is a @Controller.
		return "certificate/donation-certificate";
	}

	

}
