/*
 * Converts one picture file to a fixed-format document by driving Word through COM. Each call
 * starts a Word instance, inserts the image as an inline shape into a new empty document, exports
 * that document to the destination path and quits Word again. The running instance is held in
 * `word` so that `close` can quit it while a conversion is still in progress. COM is initialised
 * per call on the calling thread and released in the outer finally.
 */
package ru.selnevik.offconverter;

import com.jacob.activeX.ActiveXComponent;
import com.jacob.com.ComThread;
import com.jacob.com.Dispatch;
import com.jacob.com.Variant;

import java.io.File;

public class MSWordPictureConverter extends MSOConverter {

	/**
	 * Set while a conversion runs and nulled in the inner finally once Word has quit; `close`
	 * reads it to quit a Word that is still running.
	 */
	ActiveXComponent word;
	
	@Override
	public void convertFile(File sourceFile, File destinationFile) {
		try {
			// Every COM call below needs the current thread initialised for COM; the matching
			// Release sits in the outer finally, so it also runs when starting Word fails.
			ComThread.InitMTA();

			word = new ActiveXComponent("Word.Application");

			Dispatch document = null;
			try {

				// option to show the application
				// (this will open a new Word window)
				word.setProperty("Visible", Variant.VT_TRUE);

				// documents collection
				Dispatch docs = word.getProperty("Documents").toDispatch();

				// create a new empty document
				document = Dispatch.call(docs, "Add")
						.toDispatch();

				// get current selection
				final Dispatch selection = word.getProperty("Selection")
						.toDispatch();
				
				Dispatch paragraphFormat = Dispatch.get(selection,"ParagraphFormat").toDispatch();
				
				// Alignment is set on the selection before the picture is inserted, so the inline
				// shape added at the selection takes that paragraph alignment.
				Dispatch.put(paragraphFormat, "Alignment", "1");
				
				
				final Dispatch shapes = Dispatch.get(selection,"InLineShapes").toDispatch();
				Dispatch.call(shapes, "AddPicture",sourceFile.getAbsolutePath());

				Dispatch.put(document, "Saved", Variant.VT_TRUE);

				
				Dispatch.call(document, "ExportAsFixedFormat", destinationFile.getAbsolutePath(), 17);
				
				Dispatch.call(document, "Close", Variant.VT_FALSE);
				
			} catch (final Exception e) {
				e.printStackTrace();
				// Wrapped as unchecked for the caller; the inner finally still quits Word before
				// the exception leaves this block.
				throw new RuntimeException(e);

			} finally {
				// Quit without saving: a document left unsaved would stop Quit at a prompt
				word.invoke("Quit", new Variant[]{Variant.VT_FALSE});
				word = null;
			}


		} catch (Exception e) {
			throw new RuntimeException(e);

		} finally {
			ComThread.Release();
		}
	}

	/**
	 * Quits Word only while a conversion holds it, then runs the parent's close.
	 */
	public void close(){
		if(word != null){
			word.invoke("Quit", new Variant[]{Variant.VT_FALSE});
		}
		super.close();
	}
}
