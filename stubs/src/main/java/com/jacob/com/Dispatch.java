/*
 * Stand-in for JACOB's Dispatch and for the Microsoft Office behind it, used on every system but
 * Windows. It is not Office: every object of an application keeps the one file that a document was
 * opened from ("Open") or the picture that was added to it ("AddPicture"), and the call that exports
 * to a .pdf path hands that file to LibreOffice (soffice, with a profile of its own). Every other
 * call, get and put is accepted and changes nothing.
 */
package com.jacob.com;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

public class Dispatch {

	/** where soffice keeps its own profile and writes the PDF */
	private static final Path WORK = Path.of(System.getProperty("java.io.tmpdir"), "stubs-office");

	/** the application's document file, shared by all of its objects */
	private final File[] document;

	protected Dispatch(File[] document) {
		this.document = document;
	}

	public static Variant call(Dispatch dispatch, String name, Object... args) {
		if (name.equals("Open") || name.equals("AddPicture")) {
			dispatch.document[0] = new File(args[0].toString());
		}
		for (Object arg : args) {
			if (arg.toString().endsWith(".pdf")) {
				exportPdf(dispatch.document[0], new File(arg.toString()));
			}
		}
		return get(dispatch, name);
	}

	public static Variant get(Dispatch dispatch, String name) {
		return new Variant(new Dispatch(dispatch.document));
	}

	public static void put(Dispatch dispatch, String name, Object value) {
	}

	private static void exportPdf(File source, File pdf) {
		try {
			Path made = WORK.resolve(source.getName().replaceFirst("\\.[^.]*$", "") + ".pdf");
			Files.deleteIfExists(made);
			new ProcessBuilder("soffice", "--headless", "-env:UserInstallation=" + WORK.resolve("profile").toUri(),
					"--convert-to", "pdf", "--outdir", WORK.toString(), source.getAbsolutePath())
					.inheritIO().start().waitFor();
			Files.move(made, pdf.toPath());
		} catch (Exception e) {
			throw new IllegalStateException("Office could not export " + source + " as PDF", e);
		}
	}
}
