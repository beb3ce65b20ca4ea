/*
 * A SOAP web service and a background thread that turn documents dropped into one shared folder
 * into PDFs. Clients upload bytes, whole through `send` or in chunks through `sendPart` and
 * `finishSending`. The upload is written as `<id>.tuf` and renamed to its real extension only once
 * complete. The thread picks up files with accepted extensions and creates `<name>.lck` before
 * converting; a failure writes `<name>.err`. Clients poll `get` or `getPart` for `<name>.pdf` or
 * `<name>.err`. Removal goes through `.del` marker files, which the thread turns into deletions.
 * The static initialiser chooses Word over COM if it is present, otherwise an office manager.
 */
package ru.selnevik.offconverter;

import com.jacob.activeX.ActiveXComponent;
import com.jacob.com.ComThread;
import com.jacob.com.Variant;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import javax.jws.WebMethod;
import javax.jws.WebService;
import javax.xml.ws.Endpoint;

import org.apache.commons.io.FilenameUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.artofsolving.jodconverter.office.DefaultOfficeManagerConfiguration;

@WebService(name="offservice")
public class OfficeConverterService {
	
	/**
	 * Maps each running converter to its start time. While it is non-empty the folder is not
	 * scanned, and the watchdog in `run` closes entries older than 310 s.
	 */
	protected static final Map<GenericConverter,Date> runningConvertionThreads = new HashMap<GenericConverter,Date>();
	protected static final Object lock = new Object();	
	
	/**
	 * Used both by the thread's folder filter (case-sensitive suffix match) and by `canConvert`
	 * (case-insensitive, with or without the dot).
	 */
	final private static String[] acceptedExtensions = 
		{".doc",".docx",".xls",".xlsx",".odt",".rtf",".wpd",
		".txt",".ods",".sxc",".csv",".tsv",
		".odp",".ppt",".pptx",".pptm",
		".jpg",".jpeg",".gif",".png",".tiff",".pcx",".pbm",".bmp",".pcd",".tga",".psd",".eps",".emf",".tif"};
	
	
	private final static Thread conversionThread;
	
    /**
     * Null until `main` or `getInstance` sets it; while it is null the thread does no folder work.
     */
    static File FOLDER;

    protected static boolean useMSOConverter;
    protected static boolean useOOOConverter;
	
	static{
		
    	// Creating Word.Application succeeds only where Word is registered for COM, so this probe
    	// sets the flag; the instance is quit right away.
    	try {
			ActiveXComponent word = new ActiveXComponent(
					"Word.Application");
			useMSOConverter = true;
			word.invoke("Quit", new Variant[] {});
		} catch (final Exception e1) {
			useMSOConverter = false;
		}
    	
    	// The office manager is only built, not started, to test availability, and only when Word
    	// is absent, so at most one flag ends up true.
    	if(!useMSOConverter){
    		try{
    			new DefaultOfficeManagerConfiguration().buildOfficeManager();
    			useOOOConverter = true;
    		}catch(Exception e){
    			useOOOConverter = false;
    		}
    	}
    	
    	else useOOOConverter = false;
    	
    	// Created but not started here; `main` or `getInstance` starts it once `FOLDER` is set.
    	conversionThread = new ConvertionThread(useMSOConverter, useOOOConverter);
	}
	
	
	static class ConvertionThread extends Thread{
		protected boolean useMSOConverter;
		protected boolean useOOOConverter;
		
		ConvertionThread(boolean useMSOConverter, boolean useOOOConverter){
			this.useMSOConverter = useMSOConverter;
			this.useOOOConverter = useOOOConverter;
		}
		
		/**
		 * Rejects names starting with "~". Uploads still named `.tuf` and the `.pdf`, `.lck`,
		 * `.err` and `.del` files have no accepted suffix, so they are never picked up as sources.
		 */
		private final FilenameFilter filter =  new FilenameFilter() {
	        public boolean accept(File dir, String name) {
	        	for(String ext:acceptedExtensions)
	        		if (name.endsWith(ext) && !name.startsWith("~"))return true;
	            return false;
	        }
	    };

	    
	    class FilenamePair{
	    	private String name;
	    	private String extension;
	    	
	    	FilenamePair(String name, String extension){
	    		this.name = name;
	    		this.extension = extension;
	    	}
	    	
	    	
			public String getName() {
				return name;
			}
			public String getExtension() {
				return extension;
			}
	    	
	    }
	    
	    /**
	     * Splits at the last dot and lower-cases the extension. For example, "a.b.DOCX" gives
	     * ("a.b", "docx"), while ".x" (dot at 0) and "noext" keep the whole name with extension
	     * "".
	     */
	    private FilenamePair getFileNamePair(File file){
        	String filename = file.getName();
            int dotPosition = filename.lastIndexOf(".");
            String extension="";
            if(dotPosition>0){
            	 extension = filename.substring(dotPosition+1).toLowerCase();
            	 filename = filename.substring(0,dotPosition);
            }
            return new FilenamePair(filename, extension);
	    }
		
	    /**
	     * Both sleeps in `run` catch the interrupt, so this flag, not the thread's interrupt
	     * status, is what ends the loop.
	     */
	    private boolean interrupted; 
	    
		public void run(){
			
			while(!interrupted){
				
				if(runningConvertionThreads.size() >=1){
					// a conversion is still running, wait for it to finish
					try{
						Thread.sleep(1000);
					}
					catch(Exception e){
					}
				}
				
				
				else if(FOLDER != null){
					
					File[] files = FOLDER.listFiles(filter);
					
					if(files != null){
						
						for(File f:files){
							
							FilenamePair filenamePair = this.getFileNamePair(f);
							
			                File destinationFile = new File(FOLDER, filenamePair.getName()+".pdf");
							File lockFile = new File(FOLDER, filenamePair.getName()+".lck");
							File errorFile = new File(FOLDER,filenamePair.getName()+".err");
							
							log.debug("Converting file: "+f.getName());
				    		
							// An existing pdf, lock or error file means this base name was already
							// handled, so each source is attempted at most once while those files
							// remain.
							if(destinationFile.exists()||lockFile.exists()||errorFile.exists()){
								continue;
							}
			                convert(f,filenamePair,destinationFile,lockFile,errorFile);

			                // Once a conversion is registered as running, the rest of the files
			                // wait for a later pass.
			                if( runningConvertionThreads.size() >=1){
			                	break;
			                }
						}
					}
					
					// Handles `.del` markers after conversions, in the same pass.
					files = FOLDER.listFiles(new FilenameFilter() {
			        public boolean accept(File dir, String name) {
			        	return name.endsWith(".del");
			        }
			        });
					
					if(files != null){
						for(File file:files){
							final FilenamePair filenamePair = getFileNamePair(file);
							// For marker "abc.del" this deletes "abc.docx", "abc.pdf", "abc.lck"
							// and so on, but not the marker. On the next pass nothing matches, and
							// the marker itself is deleted.
							File[] filesToDelete = FOLDER.listFiles(new FilenameFilter() {
							public boolean accept(File dir, String name) {
					        	return name.startsWith(filenamePair.getName()+".") && !name.endsWith(".del");
					        }
					        });
							if(filesToDelete == null||filesToDelete.length==0){
								file.delete();
							}
							else{
								for(File delFile:filesToDelete)delFile.delete();
							}
						}
						
					}


					files = FOLDER.listFiles(filter);

					if(files != null){
						// 604800000 = 7 × 24 × 3600 × 1000. Only source files are checked; an old
						// one gets a `<base>.del` marker, which later removes its pdf, lock and
						// error files too.
						long cutoffTime = 604800000; //1 week ms
						try {
							FileTime weekAgo = FileTime.fromMillis(System.currentTimeMillis()-cutoffTime);
							log.debug("Week ago: "+weekAgo);
							for (final File file : files) {
								Path p = Paths.get(file.getAbsolutePath());
								BasicFileAttributes attrs = Files.readAttributes(p, BasicFileAttributes.class);
								if (attrs.creationTime().compareTo(weekAgo) < 0) {
									log.debug("Deleting file due to timestamp: " + file.getName());
									File delFile = new File(FOLDER, FilenameUtils.removeExtension(file.getName())+".del");
									delFile.createNewFile();
								}
							}
						} catch (Exception e) {
							// One failing attribute read stops the age check for the remaining
							// files until the next pass.
							log.error(e.getMessage(), e);
						}
					}

				}


				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					log.error(e.getMessage(),e);
				}
				// Watchdog: 310000 ms is 5 min 10 s after the recorded start. The converter is
				// closed here but its entry is not removed.
				synchronized(lock){
					long now = System.currentTimeMillis();
					GenericConverter[] converters = runningConvertionThreads.keySet().toArray(new GenericConverter[0]);
					for(GenericConverter converter:converters){
						Date started = runningConvertionThreads.get(converter);
						long millisAgo = (now-started.getTime());
						if(millisAgo >= 310000L){
							
							converter.close();
							System.out.println("Conversion was interrupted");
						}
					}
				}
			}

			// Reached once `interrupt` has set the flag; closes every converter still registered.
			synchronized(lock){
				GenericConverter[] converters = runningConvertionThreads.keySet().toArray(new GenericConverter[0]);
				for(GenericConverter converter:converters ){
					converter.close();
				}
			}
		}
		
		/**
		 * Sets the loop flag first, because the loop's sleeps swallow the interrupt itself.
		 */
		public void interrupt(){
			interrupted = true;
			super.interrupt();
		}
		
		@SuppressWarnings("unused")
		private boolean convert(File f, FilenamePair filenamePair, File destinationFile, File lockFile, File errorFile) {

	        if(destinationFile.exists() || lockFile.exists()||errorFile.exists()){
	            return !errorFile.exists();
	        }

	        try{
	            // The lock is made before converting so later scans skip this file while the
	            // conversion is still going. createNewFile returning false, meaning the lock
	            // already exists, is ignored.
	            lockFile.createNewFile();
	        }
	        catch (IOException e)
	        {
	            return false;
	        }

	        if(useMSOConverter){

		    	try{
		                // The converter is chosen by the lower-cased extension from
		                // `getFileNamePair`. Any exception lands its message in the `.err` file,
		                // and `get`/`getPart` then report the failure ("null" if the message is
		                // null).
		                MSOConverter.getInstance(filenamePair.getExtension()).convert(f, destinationFile, errorFile);

		            }catch (Exception e){
		                try {
							FileWriter wr = new FileWriter(errorFile);
							wr.write(String.valueOf(e.getMessage()));
							wr.close();
						} catch (IOException e1) {
						}
		                
		                return false;

		            }
	        }
	        // The static initialiser never sets both flags, so at most one backend branch runs.
	        if(useOOOConverter){
		        	try{
	                OOConverter.getInstance().convert(f, destinationFile,errorFile);

		        	}catch (Exception e){
		                try {
							FileWriter wr = new FileWriter(errorFile);
							wr.write(String.valueOf(e.getMessage()));
							wr.close();
						} catch (IOException e1) {
						}
		                
		                return false;

		            }

	        }
	        return true;
	    }

	}
	
	private static final Logger log = LogManager.getLogger(OfficeConverterService.class.getName());
	
	private static OfficeConverterService instance = null;

	/**
	 * Returns the file only if its parent canonicalises to the folder, so a name like "../x.pdf"
	 * or one with a separator gives null. With `FOLDER` null the base is the working directory,
	 * and an IOException also gives null.
	 */
	private static File fileInFolder(String name){
		File file = new File(FOLDER, name);
		try {
			File base = (FOLDER == null ? new File("") : FOLDER).getAbsoluteFile().getCanonicalFile();
			File parent = file.getAbsoluteFile().getParentFile();
			if (parent != null && base.equals(parent.getCanonicalFile())) {
				return file;
			}
		} catch (IOException e) {
		}
		return null;
	}

	/**
	 * Only the first call sets the folder, initialises COM on the calling thread and starts the
	 * thread; later calls ignore `folder`.
	 */
	public static OfficeConverterService getInstance(String folder){
		
		if(instance == null){
			instance = new OfficeConverterService();
			FOLDER = new File(folder);
			ComThread.InitMTA(true);
			conversionThread.start();
		}
		return instance;
	}

	    
	 @WebMethod
	 public boolean canConvert(String extension){
	 
		 if(!useMSOConverter && !useOOOConverter){ 
			 return false;
		 }
		 
		 for(String acceptedExt:acceptedExtensions){
			 if(acceptedExt.equalsIgnoreCase(extension) || acceptedExt.equalsIgnoreCase("."+extension))return true;
	     }
		 
		 return false;
	     
	 }
	    
	
	@WebMethod
	public byte[] send(byte[] data, String extension, int millisToWait){
		
		UUID uuid = UUID.randomUUID();
		
		OutputStream outputStream = null;
		
		// Written under `.tuf` so the thread's filter ignores it until the data is complete.
		File file = new File(FOLDER, uuid.toString()+".tuf");
		if(!file.exists()){
			try{
				if(!file.createNewFile()){
					return null;
				}
			}
			catch (IOException e){
				return null;
			}
		}
		
		try{
			outputStream = new BufferedOutputStream(new FileOutputStream(file)); 
			
			outputStream.write(data);
			
		}catch (Exception ex){
			return null;
		} finally {
			try {
				if (outputStream != null ){
					outputStream.flush();
					outputStream.close(); 
				}
			} catch (Exception e) {
			}
		}
		
		
		if(file.exists()){
			File docFile = fileInFolder(uuid.toString()+"."+extension.toLowerCase());
			// The rename is what hands the file to the thread. fileInFolder rejects an extension
			// that would place it outside the folder.
			if(docFile == null || !file.renameTo(docFile)){
				return null;
			}
		}
		
		long millisAwaited = 0;
		
		int millisDose = 10;
		
		while(true){
		
			try{
				Thread.sleep(millisDose);
			}
			catch(Exception ex){
				
			}
			
			// Only sleep time is counted, so the real wait exceeds `millisToWait` by the time
			// spent in `get`. With 0 there is exactly one check after 10 ms.
			millisAwaited += millisDose;
			
			byte[] result = null;
			
			try{
				result = get(uuid.toString());
			}
			catch(ConversionException ex){
				
				return ex.getMessage().getBytes();
				
			}
	
			if(result != null){
			
				try {
					// Only marks the upload for removal; the thread deletes the files on a later
					// pass.
					delete(uuid.toString());
				} catch (IOException e) {
				}
				
				return result;
			}
			
			if(millisAwaited >= millisToWait){
				// not finished in time: return the uuid so the result can be fetched later
				return uuid.toString().getBytes();
			}
		}
	
	}

	
	
	@WebMethod
	public String sendPart(byte[] data, String id){
		
		String result = id;
		File file;
		if(id == null)
		{
			UUID uuid = UUID.randomUUID();
			result = uuid.toString();
			file = new File(FOLDER, result+".tuf");
			try {
				if (!file.createNewFile())
					return null;
			} catch (IOException e) {
				return null;
			}
		}
		else
		{
			file= fileInFolder(id+".tuf");
			if (file == null)
				return null;
		}
		
		
		try {
			// Append mode also creates the file if it does not exist yet.
			OutputStream os = new FileOutputStream(file, true);
			os.write(data);
			os.flush();
			os.close();
			return result;
		} catch (IOException e) {
			return null;
		}
	}
	
	@WebMethod
	public boolean finishSending(String id, String extension){
		File file = fileInFolder(id + ".tuf");
		if (file == null || !file.exists())
			return false;
		File docFile = fileInFolder(id + "." + extension.toLowerCase());
		if (docFile == null)
			return false;
		return file.renameTo(docFile);
	}
	
	@WebMethod
	public FilePart getPart(String id, int size, long offset, int millisToWait){
		
		long millisAwaited = 0;
		
		int millisDose = 10;
		
		final File file = fileInFolder(id + ".pdf");
		
		final File errFile = fileInFolder(id + ".err");
		
		FilePart filePart = new FilePart();
		
		if (file == null || errFile == null)
		{
			filePart.setStatus((byte)3); //ERROR
			filePart.setError("IO Exception");
			return filePart;
		}
		
		while(true){
			try{
				Thread.sleep(millisDose);
			}
			catch(Exception ex){
				
			}
			
			millisAwaited += millisDose;
			
			if (file.exists() ||  errFile.exists()  || millisAwaited >= millisToWait)
			{
				// The error file is checked before the PDF, so a failure wins over any partial
				// output.
				if (errFile.exists())
				{
					filePart.setStatus((byte)3);	//ERROR
					filePart.setError("IO Exception: ");
					Reader reader = null;
					Writer writer = null;
					try
					{
						reader = new FileReader(errFile);
						writer = new StringWriter();
						char[] buffer = new char[255]; 
						int l;
						while ( (l = reader.read(buffer)) >= 0 )
						{
							writer.write(buffer, 0, l);
						}
						return filePart;
					}
					catch (IOException e )
					{
						return filePart;
					}
					finally
					{
						if (reader != null)
							try{ reader.close(); } catch (IOException e) {}
						if (writer != null)
						{
							try
							{
								writer.flush();
								// Runs after the return expression but changes the same object, so
								// the caller still receives the `.err` contents appended to the
								// error text.
								filePart.setError(filePart.getError()+"\r\n"+writer.toString());
								writer.close();
							}catch(IOException e){}
						}
					}
				}
				else if (file.exists())
				{
					try {
						ByteArrayOutputStream os = new ByteArrayOutputStream (size);
						InputStream is = new FileInputStream(file);
						boolean canRead = false;
						byte[] buffer = new byte[1024];
						int l;
						// A skip past the end leaves the next read at -1, which yields status 1.
						is.skip(offset);
						int readBytes = 0;
						while ( (l = is.read(buffer, 0, buffer.length)) >= 0 && 
									readBytes < size  )
						{
							// Trims the last buffer so no more than `size` bytes are returned.
							int writeBytes =  Math.min(l, size-readBytes);
							os.write(buffer, 0, writeBytes);
							readBytes += writeBytes;
							canRead = true;
						}
						is.close();
						os.flush();
						filePart.setData(os.toByteArray());
						filePart.setStatus( (byte) (canRead ? 0 : 1)); // 0: data returned, 1: nothing left to read
						filePart.setSize( readBytes );
						if (!canRead)
						{
							delete(id);
						}
					} catch (IOException e) {
						filePart.setStatus((byte)3); //ERROR
						filePart.setError("IO Exception");
					}
				}
				else
					filePart.setStatus((byte) 2); //IN_PROGRESS
				
				return filePart;
			}

		}
	}

	@WebMethod
	public byte[] get(String uuid) throws ConversionException{
		
		File file = fileInFolder(uuid+".pdf");
		
		if(file == null){
			return null;
		}
		
		if(file.exists()){
			
			InputStream inputStream = null;
			ByteArrayOutputStream bos = null;
			try {
	            bos = new ByteArrayOutputStream();
	            inputStream =
	                new FileInputStream(file);
	            byte[] buf = new byte[2048];
	            int l;
	            while ( (l = inputStream.read(buf)) >= 0)
	            {
	            	bos.write(buf, 0, l);
	            }
	            return bos.toByteArray();
			} catch (IOException e) {
			} finally {
	            try {
					if (inputStream != null)
						inputStream.close();
					if (bos != null)
						bos.flush();
				} catch (IOException e) {
				} 
	        }
			// Reached only after an IOException; returns whatever bytes were read before it.
			return bos.toByteArray();
		}
		else{
			file = fileInFolder(uuid+".err");
			if(file != null && file.exists()){
				file.delete();
				throw new ConversionException ("Conversion error");
			}
		}
		
		return null;
	}
	
	/**
	 * Only creates the `<uuid>.del` marker; true if the marker exists or was created. The thread
	 * later removes all files with that base name.
	 */
	public boolean delete(String uuid) throws IOException{
		
		File file = fileInFolder(uuid+".del");
		if (file == null)
			return false;
		return file.exists() || file.createNewFile(); 
	}

	/**
	 * Reads settings from the working directory; if that fails the error is logged and the
	 * defaults below apply. Publishes the endpoint, then starts the thread, which must be started
	 * only once.
	 */
	public static void main(String[] args) {
		Object impl = new OfficeConverterService();
		
		Properties props = new Properties();
		try (InputStream in = new FileInputStream("offconverter.properties")) {
			props.load(in);
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
		
		FOLDER = new File(props.getProperty("conversion_folder", "docs"));
		
		String address = props.getProperty("bind_address", "http://localhost:9000/offconverter");

		Endpoint.publish(address, impl);
		
		log.debug("Starting conversion thread");
		
		conversionThread.start();
	}

	/**
	 * Delegates to `main`, which does not read `args`.
	 */
	public static void start(String[] args) {
		main(args);
	}
	
	/**
	 * Closes running converters and ends the thread's loop, then exits the JVM, which runs the
	 * office manager's shutdown hook if one was started.
	 */
	public static void stop(String[] args){
		
		synchronized(lock){
			GenericConverter[] converters = runningConvertionThreads.keySet().toArray(new GenericConverter[0]);
			for(GenericConverter converter:converters ){
				converter.close();
				System.out.println("Conversion was interrupted");
			}
		}
		
		conversionThread.interrupt();
		System.exit(0);
	}
	
}
