package ru.selnevik.offconverter;

import static java.nio.charset.StandardCharsets.UTF_8;
import static ru.selnevik.offconverter.OfficeConverterServiceTest.assertPdf;
import static ru.selnevik.offconverter.OfficeConverterServiceTest.until;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The service as a program embeds it. */
class EmbeddedServiceTest {

	static Path folder;
	static OfficeConverterService service;

	@BeforeAll
	static void embed() throws Exception {
		folder = Files.createTempDirectory("offconverter");
		service = OfficeConverterService.getInstance(folder.toString());
	}

	@Test
	void convertsWhatIsSentAndWhatIsDropped() throws Exception {
		assertPdf(service.send("Sent".getBytes(UTF_8), "txt", 60000));

		Files.writeString(folder.resolve("dropped.txt"), "Dropped");
		File pdf = folder.resolve("dropped.pdf").toFile();
		until(pdf::exists);
		assertPdf(Files.readAllBytes(pdf.toPath()));
	}

	@Test
	void aConversionRunningTooLongIsClosed() throws Exception {
		GenericConverter hung = new GenericConverter() {
			public void convertFile(File sourceFile, File destinationFile) {
			}
		};
		synchronized (OfficeConverterService.lock) {
			OfficeConverterService.runningConvertionThreads.put(hung, new Date());
		}
		Thread.sleep(2500); // the conversion thread sees it running, then it has run too long
		synchronized (OfficeConverterService.lock) {
			OfficeConverterService.runningConvertionThreads.put(hung, new Date(System.currentTimeMillis() - 310000));
		}
		until(() -> !OfficeConverterService.runningConvertionThreads.containsKey(hung));
	}
}
