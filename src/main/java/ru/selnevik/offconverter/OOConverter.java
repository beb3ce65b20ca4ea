/*
 * Process-wide singleton that starts one jodconverter office manager on first use and converts
 * files through it. `getInstance` builds the manager once under `syncObject`, and `convertFile`
 * creates a new OfficeDocumentConverter per call on that shared manager. jodconverter picks the
 * input and output formats from the files' extensions.
 */
package ru.selnevik.offconverter;

import java.io.File;

import org.artofsolving.jodconverter.OfficeDocumentConverter;
import org.artofsolving.jodconverter.office.DefaultOfficeManagerConfiguration;
import org.artofsolving.jodconverter.office.OfficeManager;

public class OOConverter extends GenericConverter {

	private static OfficeManager OFFICE_MANAGER;
	private static volatile OOConverter instance;
	private static final Object syncObject = new Object();

	private OOConverter() {

		// Initialisation du gestionnaire qui va démarrer OpenOffice en arrière plan.
		DefaultOfficeManagerConfiguration configuration = new DefaultOfficeManagerConfiguration();
		
		// Caps how many conversions one office process serves before the manager replaces it.
		configuration.setMaxTasksPerProcess(100);

		OFFICE_MANAGER = configuration.buildOfficeManager();
		OFFICE_MANAGER.start();
		// a LibreOffice left running keeps the next start from connecting
		Runtime.getRuntime().addShutdownHook(new Thread(OFFICE_MANAGER::stop));

	}

	public static OOConverter getInstance() {
		// Double-checked locking: the volatile `instance` lets later callers skip the lock, and
		// the second check stops two racing first callers from starting two managers.
		if (instance == null) {
			synchronized (syncObject) {
				if (instance == null)
					instance = new OOConverter();
			}
		}
		return instance;
	}

	public void convertFile(File sourceFile, File destinationFile) {
		OfficeDocumentConverter converter = new OfficeDocumentConverter(OFFICE_MANAGER);
		converter.convert(sourceFile, destinationFile);
	}
}
