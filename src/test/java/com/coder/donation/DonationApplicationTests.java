package com.coder.donation;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.hasSize;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.coder.donation.model.VisitorDonations;
import com.coder.donation.repository.DonationRepository;
import com.coder.donation.service.DonationIdGenerator;
import com.coder.donation.service.EmailService;
import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.jayway.jsonpath.JsonPath;

import jakarta.mail.Multipart;
import jakarta.mail.Part;
import jakarta.mail.internet.MimeMessage;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.Year;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.http.HttpMethod;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.context.ActiveProfiles;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.test.web.servlet.request.MockMultipartHttpServletRequestBuilder;

@SpringBootTest
@AutoConfigureMockMvc
@ActiveProfiles("test")
class DonationApplicationTests {

    @RegisterExtension
    static GreenMailExtension greenMail = new GreenMailExtension(ServerSetupTest.SMTP).withPerMethodLifecycle(false);

    /**
     * Taken from the clock, so the expected ids follow the year in which the tests run.
     */
    static final String YEAR = String.valueOf(Year.now().getValue());
    /**
     * Sent as the receipt body and compared byte for byte against both the stored file and the
     * served file.
     */
    static final byte[] RECEIPT = "%PDF receipt".getBytes();

    @Autowired
    MockMvc mvc;

    @Autowired
    DonationRepository donationRepository;

    @Autowired
    DonationIdGenerator idGenerator;

    @Autowired
    EmailService emailService;

    /**
     * Polls up to 100 times at 100 ms, about 10 seconds, for a message to arrive; it returns the
     * first one found and fails the test if none comes.
     */
    static MimeMessage mailTo(String address) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            MimeMessage[] mails = greenMail.getReceivedMessagesForDomain(address);
            if (mails.length > 0) {
                return mails[0];
            }
            Thread.sleep(100);
        }
        throw new AssertionError("No mail to " + address);
    }

    /**
     * Walks nested multiparts depth first and concatenates the text of each leaf, so assertions
     * can search the HTML and text bodies together.
     */
    static String text(Part part) throws Exception {
        if (part.getContent() instanceof Multipart multipart) {
            StringBuilder text = new StringBuilder();
            for (int i = 0; i < multipart.getCount(); i++) {
                text.append(text(multipart.getBodyPart(i)));
            }
            return text.toString();
        }
        return part.getContent().toString();
    }

    @BeforeEach
    void clean() {
        // Uploaded files are not cleared here; a later upload for the same id simply overwrites
        // its file.
        donationRepository.deleteAll();
    }

    /**
     * Fills every form field with fixed values: type Education, amount 500, loginId login1. The
     * caller picks the method, the URL and any file part.
     */
    ResultActions send(MockHttpServletRequestBuilder request, String name, String email, String transactionId) throws Exception {
        return mvc.perform(request
                .param("visitorName", name).param("visitorEmailId", email).param("visitorDonationType", "Education")
                .param("donationAmount", "500").param("donationTransactionId", transactionId).param("loginId", "login1"));
    }

    /**
     * The file part must be named receiptFile to bind to the DTO. The helper asserts 201 and
     * returns the visitorId from the JSON body.
     */
    String create(String name, String email, String transactionId, boolean withReceipt) throws Exception {
        MockMultipartHttpServletRequestBuilder request = multipart("/api/donations");
        if (withReceipt) {
            request.file(new MockMultipartFile("receiptFile", "receipt.pdf", "application/pdf", RECEIPT));
        }
        String body = send(request, name, email, transactionId).andExpect(status().isCreated())
                .andReturn().getResponse().getContentAsString();
        return JsonPath.read(body, "$.visitorId");
    }

    @Test
    void createStoresReceiptAndNumbersIds() throws Exception {
        send(multipart("/api/donations").file(new MockMultipartFile("receiptFile", "receipt.pdf", "application/pdf", RECEIPT)),
                "Asha", "asha@example.com", "TXN-1001")
                .andExpect(status().isCreated())
                .andExpect(jsonPath("$.visitorId").value("DONATION/" + YEAR + "/001"))
                .andExpect(jsonPath("$.success").value(true))
                .andExpect(jsonPath("$.receiptUrl").value("http://localhost:8080/api/files/receipt/DONATION_" + YEAR + "_001.pdf"));
        // The stored name replaces the id's slashes with underscores and keeps the .pdf extension.
        assertThat(Path.of("target/test-uploads/DONATION_" + YEAR + "_001.pdf")).hasBinaryContent(RECEIPT);

        String ravi = create("Ravi", "ravi@example.com", "TXN-1002", false);
        assertThat(ravi).isEqualTo("DONATION/" + YEAR + "/002");

        // after a delete, and past a row dated in another year, new ids skip those in use
        mvc.perform(delete("/api/donations").param("visitorId", "DONATION/" + YEAR + "/001")).andExpect(status().isOk());
        // Worked case: 001 was deleted and 002 remains, so the next id is 003, neither a reused
        // 001 nor a repeated 002. The 2020 donation date does not change the year in the id.
        send(multipart("/api/donations").param("donationDate", "2020-05-01"), "Old", "old@example.com", "TXN-1003")
                .andExpect(jsonPath("$.visitorId").value("DONATION/" + YEAR + "/003"));
        assertThat(create("Meera", "meera@example.com", "TXN-1004", false)).isEqualTo("DONATION/" + YEAR + "/004");
        // a second submission that drew the same id is refused, not merged over the first
        VisitorDonations twin = new VisitorDonations();
        // Same primary key as Ravi's row, with every other field left empty.
        twin.setVisitorId(ravi);
        // saveAndFlush forces the insert at once, so the constraint failure surfaces inside the
        // lambda rather than at a later flush.
        assertThatThrownBy(() -> donationRepository.saveAndFlush(twin)).isInstanceOf(DataIntegrityViolationException.class);
        // Ravi's row must survive the refused twin untouched.
        assertThat(donationRepository.findById(ravi)).get().extracting("visitorName").isEqualTo("Ravi");
    }

    @Test
    void listsAndFindsDonations() throws Exception {
        String id = create("Asha", "asha@example.com", "TXN-1001", false);
        create("Ravi", "ravi@example.com", "TXN-1002", false);

        // Exactly two rows, because the repository was cleared before this test.
        mvc.perform(get("/api/donations")).andExpect(status().isOk()).andExpect(jsonPath("$", hasSize(2)));
        mvc.perform(get("/api/donations/by-id").param("visitorId", id))
                .andExpect(status().isOk()).andExpect(jsonPath("$.visitorName").value("Asha"));
        mvc.perform(get("/api/donations/transaction/TXN-1002"))
                .andExpect(status().isOk()).andExpect(jsonPath("$.visitorName").value("Ravi"));
    }

    @Test
    void updatesDonation() throws Exception {
        String id = create("Asha", "asha@example.com", "TXN-1001", false);

        // The PUT endpoint only consumes multipart, so the request is built as a multipart PUT.
        send(multipart(HttpMethod.PUT, "/api/donations").param("visitorId", id), "Asha Rao", "asha@example.com", "TXN-2001")
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.message").value("Donation updated successfully"));
        assertThat(donationRepository.findById(id)).get()
                .extracting("visitorName", "donationTransactionId").containsExactly("Asha Rao", "TXN-2001");
    }

    @Test
    void deleteRemovesRowAndReceipt() throws Exception {
        String id = create("Asha", "asha@example.com", "TXN-1001", true);
        // Expected path built the same way FileStorageService names files.
        Path receipt = Path.of("target/test-uploads/" + id.replace("/", "_") + ".pdf");
        assertThat(receipt).exists();

        mvc.perform(delete("/api/donations").param("visitorId", id))
                .andExpect(status().isOk()).andExpect(jsonPath("$.success").value(true));
        assertThat(donationRepository.existsById(id)).isFalse();
        // The delete must also remove the receipt from disk, not only the row.
        assertThat(Files.exists(receipt)).isFalse();
    }

    @Test
    void apiDocsNameTheDonationApi() throws Exception {
        // The generated OpenAPI document must list the donation endpoints.
        mvc.perform(get("/v3/api-docs")).andExpect(status().isOk())
                .andExpect(content().string(containsString("/api/donations")));
    }

    @Test
    void refusesInvalidDuplicateAndUnknownDonations() throws Exception {
        // A blank name alone fails validation. containsString still matches if other field
        // messages are joined to it with ", ".
        send(multipart("/api/donations"), "", "asha@example.com", "TXN-1001")
                .andExpect(status().isBadRequest())
                .andExpect(jsonPath("$.success").value(false))
                .andExpect(jsonPath("$.message").value(containsString("Visitor name is required")));

        create("Asha", "asha@example.com", "TXN-1001", false);
        // A different donor reusing TXN-1001 is refused with 409 and this exact message.
        send(multipart("/api/donations"), "Ravi", "ravi@example.com", "TXN-1001")
                .andExpect(status().isConflict())
                .andExpect(jsonPath("$.message").value("Transaction ID already exists: TXN-1001"));

        // Year 1999 has no rows, so the lookup misses and returns 404.
        mvc.perform(get("/api/donations/by-id").param("visitorId", "DONATION/1999/001"))
                .andExpect(status().isNotFound())
                .andExpect(jsonPath("$.message").value("Donation not found with ID: DONATION/1999/001"));
        mvc.perform(get("/api/donations/transaction/NOPE-1"))
                .andExpect(status().isNotFound())
                .andExpect(jsonPath("$.message").value("Donation not found with Transaction ID: NOPE-1"));
    }

    @Test
    void repositoryFindersAndIdForYear() throws Exception {
        create("Asha Rao", "asha@example.com", "TXN-1001", false);
        LocalDate today = LocalDate.now();

        assertThat(donationRepository.findByLoginId("login1")).hasSize(1);
        assertThat(donationRepository.findByVisitorNameContainingIgnoreCase("asha")).hasSize(1);
        // The form sends no donation date, yet the row falls in yesterday..today, so the date is
        // expected to default to today.
        assertThat(donationRepository.findByDonationDateBetween(today.minusDays(1), today)).hasSize(1);
        assertThat(donationRepository.findByDonationDateBetween(today.plusDays(1), today.plusDays(2))).isEmpty();
        // Worked case: only 001 exists this year, so the next id is 002; 1999 has none, so it
        // starts at 001.
        assertThat(idGenerator.generateDonationIdForYear(today.getYear())).isEqualTo("DONATION/" + YEAR + "/002");
        assertThat(idGenerator.generateDonationIdForYear(1999)).isEqualTo("DONATION/1999/001");
    }

    @Test
    void receiptUrlServesTheUploadedFile() throws Exception {
        String id = create("Asha", "asha@example.com", "TXN-1001", true);

        // the path of the receiptUrl that createStoresReceiptAndNumbersIds checks
        mvc.perform(get("/api/files/receipt/" + id.replace("/", "_") + ".pdf"))
                .andExpect(status().isOk())
                .andExpect(content().contentType("application/pdf"))
                .andExpect(content().bytes(RECEIPT));
        // An unknown name gives 404 through FileController's readability check.
        mvc.perform(get("/api/files/receipt/NO_SUCH_FILE.pdf")).andExpect(status().isNotFound());
    }

    @Test
    void certificatePageShowsTheDonation() throws Exception {
        String id = create("Asha Rao", "asha@example.com", "TXN-1001", false);

        // Loaded with the visitorId query parameter, the certificate page must contain the donor's
        // name and id.
        mvc.perform(get("/certificate/donation-certificate.html").param("visitorId", id))
                .andExpect(status().isOk())
                .andExpect(content().string(containsString("Asha Rao")))
                .andExpect(content().string(containsString(id)));
    }

    @Test
    void confirmationMailLinksCertificateAndOnlyAnExistingReceipt() throws Exception {
        String id = create("Meera", "meera@example.com", "TXN-3001", true);
        create("Kiran", "kiran@example.com", "TXN-3002", false);

        // The certificate link carries the id URL-encoded, with '/' as %2F; the receipt link is
        // present because Meera uploaded a receipt.
        String mail = text(mailTo("meera@example.com"));
        assertThat(mail).contains("Meera",
                "http://localhost:8080/certificate/donation-certificate.html?visitorId=DONATION%2F" + YEAR + "%2F001",
                "http://localhost:8080/api/files/receipt/" + id.replace("/", "_") + ".pdf");
        // Kiran sent no receipt, so the mail must not link to one.
        assertThat(text(mailTo("kiran@example.com"))).contains("Kiran").doesNotContain("/api/files/receipt/");
    }

    @Test
    void simpleMailEscapesTheDonorName() throws Exception {
        VisitorDonations donation = new VisitorDonations();
        donation.setVisitorId("DONATION/" + YEAR + "/009");
        donation.setVisitorName("<Bob>");
        donation.setVisitorEmailId("bob@example.com");
        donation.setDonationAmount(100.0);
        // Called directly, outside any HTTP request, on a donation that is never saved.
        emailService.sendSimpleDonationEmail(donation);

        // The angle brackets in the name must reach the mail HTML-escaped, never as raw markup.
        assertThat(text(mailTo("bob@example.com"))).contains("&lt;Bob&gt;").doesNotContain("<Bob>");
    }
}
