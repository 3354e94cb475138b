/*
 * Builds and sends the HTML thank-you mail for a saved donation in two variants: one renders the
 * email/donation-confirmation Thymeleaf template, and one fills an inline HTML text block. Both
 * create a multipart UTF-8 MimeMessage from the configured sender to the donor's address, with the
 * donation id in the subject. Both catch every exception and only print it, so callers never see a
 * mail failure. Both are marked @Async, so with Spring's async support enabled they run on another
 * thread and return at once.
 */
package com.coder.donation.service;

import com.coder.donation.model.VisitorDonations;

import jakarta.mail.internet.MimeMessage;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Year;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.mail.javamail.JavaMailSender;
import org.springframework.mail.javamail.MimeMessageHelper;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;
import org.thymeleaf.TemplateEngine;
import org.thymeleaf.context.Context;

@Service
public class EmailService {

    @Autowired
    private JavaMailSender mailSender;

    @Autowired
    private TemplateEngine templateEngine;

    @Value("${spring.mail.username}")
    private String fromEmail;

    /**
     * Base for links in the mail. When app.base-url is unset, this fallback differs from the one
     * DonationService uses, so mailed links and response links can point to different hosts.
     */
    @Value("${app.base-url:https://donations.example:8400}")
    private String baseUrl;

    @Async
    public void sendDonationConfirmationEmail(VisitorDonations donation) {
        try {
            MimeMessage message = mailSender.createMimeMessage();
            // true asks for a multipart message; UTF-8 keeps non-ASCII text intact.
            MimeMessageHelper helper = new MimeMessageHelper(message, true, "UTF-8");

            helper.setFrom(fromEmail);
            helper.setTo(donation.getVisitorEmailId());
            helper.setSubject("Thank You for Your Donation - " + donation.getVisitorId());

            // Create Thymeleaf context
            Context context = new Context();
            // The whole entity is handed to the template, which reads its fields itself.
            context.setVariable("donation", donation);

            // Create receipt URL
            String receiptUrl = baseUrl + "/api/files/receipt/" + donation.getReceiptFileName();
            // Built from baseUrl and the stored file name, with the same path pattern as the
            // receipt links in response DTOs.
            context.setVariable("receiptUrl", receiptUrl);
            // Certificate URL - points to the HTML certificate page
            String encodedId = URLEncoder.encode(donation.getVisitorId(), StandardCharsets.UTF_8);
            // The id contains slash characters, so it is URL-encoded for the query string:
            // DONATION/YYYY/001 becomes DONATION%2FYYYY%2F001.
            String certificateUrl = baseUrl + "/certificate/donation-certificate.html?visitorId=" + encodedId;
            context.setVariable("certificateUrl", certificateUrl);

            // For footer year in the template
            context.setVariable("currentYear", Year.now().getValue());

            // Process template
            String htmlContent = templateEngine.process("email/donation-confirmation", context);
            // true marks the rendered text as HTML rather than plain text.
            helper.setText(htmlContent, true);

            mailSender.send(message);
            System.out.println("📧 Email sent to: " + donation.getVisitorEmailId());

        } catch (Exception e) {
            // Errors are printed and swallowed; when the method runs asynchronously, a thrown
            // exception would not reach the caller anyway.
            System.err.println("Failed to send email: " + e.getMessage());
            e.printStackTrace();
            // Don't throw exception - email failure shouldn't fail donation
        }
    }

    // Alternative: Simple email without template (backup)
    @Async
    public void sendSimpleDonationEmail(VisitorDonations donation) {
        try {
            MimeMessage message = mailSender.createMimeMessage();
            MimeMessageHelper helper = new MimeMessageHelper(message, true, "UTF-8");

            helper.setFrom(fromEmail);
            helper.setTo(donation.getVisitorEmailId());
            helper.setSubject("Thank You for Your Donation - " + donation.getVisitorId());

            // Simple HTML content
            String emailContent = buildEmailContent(donation);
            helper.setText(emailContent, true);

            mailSender.send(message);
            System.out.println("📧 Simple email sent to: " + donation.getVisitorEmailId());

        } catch (Exception e) {
            // This variant prints only the message, without a stack trace.
            System.err.println("Failed to send simple email: " + e.getMessage());
        }
    }

    /**
     * Fills the nine placeholders in order: name, id, amount with two decimals, type, payment
     * mode, transaction ID, date, receipt link and the current year. Every value except the amount
     * and the year goes through escapeHtml, so markup in a donor's name shows as text. An amount
     * of 500 prints as ₹500.00.
     */
    private String buildEmailContent(VisitorDonations donation) {
        return """
            <!DOCTYPE html>
            <html>
            <head>
                <style>
                    body { font-family: Arial, sans-serif; line-height: 1.6; color: #333; }
                    .container { max-width: 600px; margin: 0 auto; padding: 20px; }
                    .header { background-color: #4CAF50; color: white; padding: 20px; text-align: center; }
                    .content { padding: 20px; background-color: #f9f9f9; }
                    .donation-details { background-color: white; padding: 15px; border-radius: 5px; margin: 15px 0; }
                    .footer { text-align: center; padding: 20px; font-size: 12px; color: #777; }
                    .button { display: inline-block; background-color: #4CAF50; color: white; padding: 10px 20px; text-decoration: none; border-radius: 5px; }
                </style>
            </head>
            <body>
                <div class="container">
                    <div class="header">
                        <h1>Thank You for Your Donation! 🙏</h1>
                    </div>
                    <div class="content">
                        <p>Dear <strong>%s</strong>,</p>
                        <p>Thank you for your generous donation. Your support means a lot to us!</p>

                        <div class="donation-details">
                            <h3>Donation Details:</h3>
                            <p><strong>Donation ID:</strong> %s</p>
                            <p><strong>Amount:</strong> ₹%.2f</p>
                            <p><strong>Type:</strong> %s</p>
                            <p><strong>Payment Mode:</strong> %s</p>
                            <p><strong>Transaction ID:</strong> %s</p>
                            <p><strong>Date:</strong> %s</p>
                        </div>

                        <p>Your donation receipt is attached for your records.</p>

                        <div style="text-align: center; margin: 30px 0;">
                            <a href="%s" class="button">View Receipt</a>
                        </div>

                        <p>With gratitude,<br>Team Coder Foundation</p>
                    </div>
                    <div class="footer">
                        <p>This is an automated email. Please do not reply to this message.</p>
                        <p>© %d Coder Foundation. All rights reserved.</p>
                    </div>
                </div>
            </body>
            </html>
            """.formatted(
                escapeHtml(donation.getVisitorName()),
                escapeHtml(donation.getVisitorId()),
                donation.getDonationAmount(),
                escapeHtml(donation.getVisitorDonationType()),
                escapeHtml(donation.getDonationPaymentMode()),
                escapeHtml(donation.getDonationTransactionId()),
                escapeHtml(donation.getDonationDate()),
                escapeHtml(baseUrl + "/api/files/receipt/" + donation.getReceiptFileName()),
                Year.now().getValue()
        );
    }

    /**
     * Turns any value into text with String.valueOf, so null becomes the word null, then replaces
     * the five HTML-special characters with entities. For example, Tom & "Jerry" becomes Tom &amp;
     * &quot;Jerry&quot;, and all other characters pass through unchanged.
     */
    private static String escapeHtml(Object value) {
        String text = String.valueOf(value);
        StringBuilder sb = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            switch (c) {
                case '&' -> sb.append("&amp;");
                case '<' -> sb.append("&lt;");
                case '>' -> sb.append("&gt;");
                case '"' -> sb.append("&quot;");
                // The apostrophe uses the numeric entity &#39;, which also works in HTML 4, where
                // &apos; is not defined.
                case '\'' -> sb.append("&#39;");
                default -> sb.append(c);
            }
        }
        return sb.toString();
    }
}
