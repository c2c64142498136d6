package oss.taskscheduler.dao;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Hashtable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SimpleDB {
	private static final Log LOG = LogFactory.getLog(SimpleDB.class);
	/**
	 * Maps table name to table; the whole map is serialized and replaced by load.
	 */
	public static Hashtable<String, Hashtable<String, Serializable>> data = new Hashtable<String, Hashtable<String, Serializable>>();
	private static DataStoreManager dsm;
	private static String file1 = "data1"; 
	private static String file2 = "data2";

	static {
		// restore runs before any load, so half-written copies are removed first.
		dsm = new DataStoreManager("/home/taskscheduler");
		try {
			dsm.restore();
		} catch (Exception e1) {
			LOG.error("Error while restoring datastore.", e1);
		}
	}
	
	/**
	 * Returns the table with all clients, creating it if it does not yet exist.
	 */
	public static Hashtable<String, Serializable> getClientTable() {
		// Missing tables are created lazily, so callers never get null.
		Hashtable<String, Serializable> result = data.get("client");
		if (result == null) {
			result = new Hashtable<String, Serializable>();
			data.put("client", result);
		} 
		return result;
	}
	
	/**
	 * Returns the table with all task data, creating it if it does not yet exist.
	 */
	public static Hashtable<String, Serializable> getTaskdataTable() {
		Hashtable<String, Serializable> result = data.get("taskdata");
		if (result == null) {
			result = new Hashtable<String, Serializable>();
			data.put("taskdata", result);
		} 
		return result;
	}

	/**
	 * Loads the data from permanent storage.
	 */
	public static synchronized void load() {
		// Try to read newest version...
		try {
			// "data2" is the freshly written copy; it survives here only if a save stopped after
			// storing it and before renaming it.
			byte[] inbuf = dsm.read(file2);
			ByteArrayInputStream ba = new ByteArrayInputStream(inbuf);
			ObjectInputStream reader = new ObjectInputStream(ba);
			data = (Hashtable<String, Hashtable<String, Serializable>>) reader.readObject();
		} catch (Exception e) {
			// ... and if it doesn't work read previous version.
			try {
				// "data1" is the last copy that finished a full save cycle.
				byte[] inbuf = dsm.read(file1);
				ByteArrayInputStream ba = new ByteArrayInputStream(inbuf);
				ObjectInputStream reader = new ObjectInputStream(ba);
				data = (Hashtable<String, Hashtable<String, Serializable>>) reader.readObject();
			} catch (Exception e2) {
				LOG.error("", e2);
			}
		}
		
	}
	
	/**
	 * Stores the double buffered data to permanent storage; a failure is logged and thrown.
	 */
	public static synchronized void save() throws Exception {
		try {
			ByteArrayOutputStream ba = new ByteArrayOutputStream();
			ObjectOutputStream writer = new ObjectOutputStream(ba);
			writer.writeObject(data);
			byte[] bytes = ba.toByteArray();
			
			// Write new version...
			dsm.store(file2, bytes);
			// ... and delete old version.
			dsm.remove(file1);
			// Rename the new version to the old name.
			dsm.rename(file2, file1);
		} catch (Exception e) {
			LOG.error("", e);
			throw e;
		}
	}

}
