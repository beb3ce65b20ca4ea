package ru.selnevik.offconverter;

import static java.nio.charset.StandardCharsets.UTF_8;
import static ru.selnevik.offconverter.OfficeConverterServiceTest.assertPdf;
import static ru.selnevik.offconverter.OfficeConverterServiceTest.until;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/** The service as a program embeds it. */
class EmbeddedServiceTest {

	@Test
	void convertsWhatIsSentAndWhatIsDropped() throws Exception {
		Path folder = Files.createTempDirectory("offconverter");
		OfficeConverterService service = OfficeConverterService.getInstance(folder.toString());
		assertPdf(service.send("Sent".getBytes(UTF_8), "txt", 60000));

		Files.writeString(folder.resolve("dropped.txt"), "Dropped");
		File pdf = folder.resolve("dropped.pdf").toFile();
		until(pdf::exists);
		assertPdf(Files.readAllBytes(pdf.toPath()));
	}
}
