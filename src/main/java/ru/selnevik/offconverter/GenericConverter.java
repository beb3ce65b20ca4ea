package ru.selnevik.offconverter;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Date;

public abstract class GenericConverter {

	public abstract void convertFile(File sourceFile, File destinationFile);

	public void convert(final File sourceFile, final File destinationFile, final File errorFile) {
		synchronized (OfficeConverterService.lock) {
			OfficeConverterService.runningConvertionThreads.put(this, new Date());
		}
		new Thread() {
			public void run() {
				// get, getPart and send read the pdf as soon as it exists: it is written under another name
				File partFile = new File(destinationFile.getPath() + ".part.pdf");
				try {
					convertFile(sourceFile, partFile);
					Files.move(partFile.toPath(), destinationFile.toPath());
				} catch (Exception e) {
					partFile.delete();
					try {
						FileWriter wr = new FileWriter(errorFile);
						wr.write(String.valueOf(e.getMessage()));
						wr.close();
					} catch (IOException e1) {
					}
				} finally {
					synchronized (OfficeConverterService.lock) {
						OfficeConverterService.runningConvertionThreads.remove(GenericConverter.this);
					}
				}
			}
		}.start();
	}

	public void close() {
		synchronized (OfficeConverterService.lock) {
			OfficeConverterService.runningConvertionThreads.remove(this);
		}
	}
}
