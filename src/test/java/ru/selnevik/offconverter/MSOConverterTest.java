package ru.selnevik.offconverter;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static ru.selnevik.offconverter.OfficeConverterServiceTest.assertPdf;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Conversion through Microsoft Office, here the stand-in in stubs/. */
class MSOConverterTest {

	static OfficeConverterService service;

	@BeforeAll
	static void startWithOffice() throws Exception {
		System.setProperty("stubs.office", "true");
		service = OfficeConverterService.getInstance(Files.createTempDirectory("offconverter").toString());
		assertTrue(OfficeConverterService.useMSOConverter);
	}

	@Test
	void picturesDocumentsAndSpreadsheetsBecomePdf() throws Exception {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(20, 20, BufferedImage.TYPE_INT_RGB), "png", png);
		assertPdf(service.send(png.toByteArray(), "png", 60000));
		assertPdf(service.send("A letter".getBytes(UTF_8), "txt", 60000));
		assertPdf(service.send("a,b\n1,2\n".getBytes(UTF_8), "csv", 60000));
	}

	@Test
	void aFileOfficeCannotReadIsAConversionError() {
		assertEquals("Conversion error", new String(service.send("PK\003\004broken".getBytes(UTF_8), "xlsx", 60000), UTF_8));
	}
}
