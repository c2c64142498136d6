package oss.taskscheduler.dao;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.UUID;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * To store, access and manage data in an OS filesystem
 * 
 */
public class DataStoreManager {
	private static final Log LOG = LogFactory.getLog(DataStoreManager.class);
	private String baseDir;
	private File baseDirFile; 
	
	public DataStoreManager(String baseDir) {
		this.baseDir = baseDir;
		baseDirFile = new File(this.baseDir); 
	}
	
	/** 
	 * Creates a new file in the datastore 
	 * @param object item to store
	 */
	public String store(byte[] object) throws Exception {
		// A random UUID name, so independent stores do not collide.
		String filename = UUID.randomUUID().toString();
		return store(filename, object);		
	}
	
	public String store(String filename, byte[] object) throws Exception {
		// Refuses when the payload would use up the remaining usable space, so an equal size is
		// rejected as well.
		if (object.length >= baseDirFile.getUsableSpace()) {
			throw new Exception("Filesystem full?");
		}
		File f = new File(baseDir + "/" + filename);
		f.createNewFile();
		FileOutputStream fos = new FileOutputStream(f);
		try {
			fos.write(object);
			fos.close();
		} catch (Exception e) {
			LOG.error("Store: store operation failed.", e);
			fos.close();
			f.delete();
			throw e;
		}
		// The "-ready" marker is created only after the data file is fully written and closed, so
		// its presence means a complete store.
		f = new File(baseDir + "/" + filename + "-ready");
		f.createNewFile();
		return filename;
	}
	
	public byte[] read(String filename) throws Exception {
		// Without the marker the data file may be partial, so reading is refused.
		if (!(new File(baseDir + "/" + filename + "-ready")).exists()) {
			throw new Exception("Read: store operation was not completed.");
		}
		File f = new File(baseDir + "/" + filename);
		// The buffer is sized from the file length once; the cast assumes the file is under 2 GB.
		byte[] buffer = new byte[(int) f.length()];
		FileInputStream fis = new FileInputStream(f);
		try {
			fis.read(buffer);
			fis.close();
		} catch (Exception e) {
			LOG.error("Read: read operation failed.", e);
			fis.close();
			throw e;
		}
		return buffer;
	}

	/** Performs a check to delete all files without a state file.*/
	public void restore() throws Exception {
		// Deletes any data file without its marker and any marker without its data file, which
		// clears leftovers of an interrupted store.
		File[] filelist = baseDirFile.listFiles();
		for(int i = 0; i < filelist.length; i++) {
			File entry = filelist[i];
			if(!entry.isFile()) continue;
			if(!entry.canRead()) continue; 
			String filename = entry.getName();
			try {
				if (!filename.endsWith("-ready")) {
					if (!(new File(baseDir + "/" + filename + "-ready")).exists()) {
						entry.delete();
					}
				} else {
					if (!(new File(baseDir + "/" + filename.replace("-ready", ""))).exists()) {
						entry.delete();
					}					
				}
			}
			catch(Exception exception) {
				LOG.error("", exception);
			}
		}
	}
	
	/**
	 * Remove the data entry 
	 * 
	 * @param filename name of the file to remove from the datastore
	 */
	public void remove(String filename) {
		(new File(baseDir + "/" + filename)).delete();
		(new File(baseDir + "/" + filename + "-ready")).delete();
	}
		
	/**
	 * Creates the new marker, renames the data file, then deletes the old marker, so a stop between
	 * any two steps leaves the data file with its marker under one of the names.
	 */
	public void rename(String oldname, String newname) throws Exception {
		(new File(baseDir + "/" + newname + "-ready")).createNewFile();
		(new File(baseDir + "/" + oldname)).renameTo(new File(baseDir + "/" + newname));
		(new File(baseDir + "/" + oldname + "-ready")).delete();
	}

}
