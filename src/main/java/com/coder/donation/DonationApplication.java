/*
 * Starts the Spring application context with async method execution and service-discovery
 * registration turned on, then prints a startup banner to standard output.
 */
package com.coder.donation;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.cloud.client.discovery.EnableDiscoveryClient;
import org.springframework.scheduling.annotation.EnableAsync;

@SpringBootApplication
@EnableAsync
@EnableDiscoveryClient
public class DonationApplication {

	public static void main(String[] args) {


		SpringApplication.run(DonationApplication.class, args);
		// The banner prints only after run returns, so it appears once startup has finished; if
		// startup throws, nothing is printed.
		System.out.println("=".repeat(60));
		System.out.println("🚀 Visitor Donation Microservice Started Successfully!");
		System.out.println("📝 API Documentation: http://localhost:8080/swagger-ui.html");
		System.out.println("📁 Upload Directory: src/main/resources/static/uploads/");
		System.out.println("=".repeat(60));

	}

}
