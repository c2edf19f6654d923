/*
 * Stores data in two MIDP record stores: strings appended to OOC_DATABASE, and a single settings
 * record in USER_PREFERENCES whose bytes the attached Callback writes and reads. Every operation
 * opens its store, does one job and closes it in finally, so no store stays open between calls.
 * attachSettings must run before saveSettings or loadSettings, since both call into the settings
 * object.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class RecordStoreAdapter extends RecordStoreHelper {
	
	private RecordStore prefStore; // user preferences
	private RecordStore dataStore; // OOC data
	private Callback settings; // reads and writes the settings record
	/**
	 * Last record count read; getCount returns this old value unchanged when opening or counting
	 * fails.
	 */
	private int count; // counter
	private int status; // 1 once a status request was answered
  	
	public RecordStoreAdapter() {
		super();
	}

	/**
	 * @param s settings to attach; they are loaded right away
	 */
	public final void attachSettings(Callback s) { settings = s; loadSettings(); }
	
	public final long insert(String data) {
		Log.flush();
		long result = -1;
		
		try {
			dataStore = openStore("OOC_DATABASE");
					
			// With 1000 records one more is still added, so the store peaks at 1001; the early
			// return still runs finally, which closes the store.
			if (dataStore.getNumRecords() > 1000) return -1;
			
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			DataOutputStream dataOut = new DataOutputStream(out);	
			// getBytes encodes with the platform default character encoding.
			dataOut.write(data.getBytes());
			dataOut.flush();
			byte[] byteOut = out.toByteArray();
			
			// addRecord returns the new record id, which becomes the result; any failure leaves
			// -1.
			result = dataStore.addRecord(byteOut, 0, byteOut.length);
					
			out.close();
			dataOut.close();
			
		} catch (Exception ex) {
			Log.warn("OmniDBAdapter",new StringBuffer("insert - Exception: ").append(ex).toString()); 
		} finally {
			closeStore(dataStore);	
		}
		return result;
	}
	
	public final boolean delete(int id) {
		Log.flush();
		boolean result = false;
		
		try {
			dataStore = openStore("OOC_DATABASE");
			dataStore.deleteRecord(id);
			// Reached only when deleteRecord did not throw, so an id that is unknown or already
			// deleted yields false.
			result = true;
		} catch (Exception e) {
			Log.error("OmniDBAdapter",new StringBuffer("delete - Exception: ").append(e).append(", id: ")
					.append(id).toString()); 
		} finally {
			closeStore(dataStore);	
		}
		return result;
	
	}
	
	public final int getStatus() { return status; }

	public final void setStatus(int status) { this.status = status; }

	public final int getCount() {
		
		try {
			dataStore = openStore("OOC_DATABASE");
			count = dataStore.getNumRecords();
		} catch (Exception e) {			
			Log.error("OmniDBAdapter",new StringBuffer("getCount - Exception: ").append(e).toString()); 
		} finally {
			closeStore(dataStore);	
		}
		
		Log.flush();
		
		return count;		
	}
			
	/** 
	 * write the settings record.
	 */
	public final void saveSettings() { 
		
		try {
			prefStore = openStore("USER_PREFERENCES");
				
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			
			DataOutputStream dataOut = new DataOutputStream(out);
			
			settings.writeState(dataOut);
			
			dataOut.flush();
			
			byte[] byteOut = out.toByteArray();
			
			int num = prefStore.getNumRecords();
			
			// The settings always live in record id 1: it is overwritten when the store has any
			// record, otherwise added as the first record of a fresh store, which RMS numbers 1.
			if (num > 0) prefStore.setRecord(1, byteOut, 0, byteOut.length);
			else prefStore.addRecord( byteOut, 0, byteOut.length );
					
			prefStore.getNumRecords();
					
			out.close();
			dataOut.close();
		} catch (IOException ex) {
			Log.warn("OmniDBAdapter",new StringBuffer("> writeSettings - IOException: ").append(ex).toString()); 
		} catch (RecordStoreFullException e) {
			Log.warn("OmniDBAdapter",new StringBuffer("> writeSettings - RecordStoreFullException: ").append(e).toString());
		} catch (RecordStoreNotFoundException e) {
			Log.warn("OmniDBAdapter",new StringBuffer("> writeSettings - RecordStoreNotFoundException: ").append(e).toString());
		} catch (RecordStoreException e) {
			closeStore(prefStore);	
			deleteStore("USER_PREFERENCES");
			Log.warn("OmniDBAdapter",new StringBuffer("> writeSettings - RecordStoreException: ").append(e).toString());
		} catch (Exception e) {
			Log.warn("OmniDBAdapter",new StringBuffer("> writeSettings - Exception: ").append(e).toString());			
		} finally {
			closeStore(prefStore);	
		}
	}


	/**
	 * Load the settings record.
	 */
	public final void loadSettings() {		
		
		try {
			// The settings record must fit in 250 bytes; the stream reads this array directly, so
			// getRecord filling it after the stream is built still feeds readState.
			byte[] recData = new byte[250];
			ByteArrayInputStream in = new ByteArrayInputStream(recData);
			DataInputStream dataIn = new DataInputStream(in);		
				
			prefStore = openStore("USER_PREFERENCES");

			int numRecords = prefStore.getNumRecords();
			// An empty store leaves the settings object as it was.
			if (numRecords != 0) {
				prefStore.getRecord(1, recData, 0);
				settings.readState(dataIn);
				
			}		
			
			in.close();
			dataIn.close();
		} catch (RecordStoreNotOpenException e) {
			Log.warn("OmniDBAdapter",new StringBuffer("readSettings - RecordStoreNotOpenException: ").append(e).toString());
		} catch (InvalidRecordIDException e) {
			closeStore(prefStore);	
			deleteStore("USER_PREFERENCES");
			Log.warn("OmniDBAdapter",new StringBuffer("readSettings - InvalidRecordIDException: ").append(e).toString());			
		} catch (Exception e) {
			Log.warn("OmniDBAdapter",new StringBuffer("readSettings - Exception: ").append(e).toString());			
		} finally {
			closeStore(prefStore);	
		}

	}
    

}
