package ru.selnevik.offconverter;

import com.jacob.activeX.ActiveXComponent;
import com.jacob.com.ComThread;
import com.jacob.com.Dispatch;
import com.jacob.com.Variant;

import java.io.File;

public abstract class MSOConverter extends GenericConverter {

	/** @param extension in lower case, with no dot */
	public static MSOConverter getInstance(String extension) {
		switch (extension) {
		case "doc": case "docx": case "odt": case "rtf": case "wpd": case "txt":
			return new OfficeApplicationConverter("Word.Application", "Documents", "ExportAsFixedFormat", 17);
		case "xls": case "xlsx": case "ods": case "sxc": case "csv": case "tsv":
			return new OfficeApplicationConverter("Excel.Application", "Workbooks", "ExportAsFixedFormat", 0);
		case "ppt": case "pptx": case "pptm": case "odp":
			return new OfficeApplicationConverter("PowerPoint.Application", "Presentations", "SaveAs", 32);
		default: // pictures
			return new MSWordPictureConverter();
		}
	}

	/** Opens the file in the Office application that reads it and exports it as PDF. */
	static class OfficeApplicationConverter extends MSOConverter {

		private final String application;
		private final String documents;
		private final String export;
		private final int pdfFormat;
		ActiveXComponent office;

		OfficeApplicationConverter(String application, String documents, String export, int pdfFormat) {
			this.application = application;
			this.documents = documents;
			this.export = export;
			this.pdfFormat = pdfFormat;
		}

		@Override
		public void convertFile(File sourceFile, File destinationFile) {
			try {
				ComThread.InitMTA();
				office = new ActiveXComponent(application);
				try {
					Dispatch docs = office.getProperty(documents).toDispatch();
					Dispatch document = Dispatch.call(docs, "Open", sourceFile.getAbsolutePath()).toDispatch();
					String destination = destinationFile.getAbsolutePath();
					if (pdfFormat == 0) {
						// Excel takes the format first
						Dispatch.call(document, export, pdfFormat, destination);
					} else {
						Dispatch.call(document, export, destination, pdfFormat);
					}
					Dispatch.call(document, "Close");
				} finally {
					office.invoke("Quit", new Variant[]{});
					office = null;
				}
			} finally {
				ComThread.Release();
			}
		}

		public void close() {
			if (office != null) {
				office.invoke("Quit", new Variant[]{});
			}
			super.close();
		}
	}
}
