/*
 * Wraps the MIDP record store calls: opening passes its RecordStoreException on, while closing and
 * deleting absorb theirs.
 */
package unnamed;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Opens, closes and deletes the application's record stores.
 */
public class RecordStoreHelper {

	protected final RecordStore openStore(String name) throws RecordStoreException {
		// true creates the store when it does not exist yet.
		return RecordStore.openRecordStore(name, true);
	}

	protected final void closeStore(RecordStore store) {
		if (store == null)
			return;
		try {
			store.closeRecordStore();
		} catch (RecordStoreException e) {
			// already closed
		}
	}

	protected final void deleteStore(String name) {
		try {
			RecordStore.deleteRecordStore(name);
		} catch (RecordStoreException e) {
			// A missing or still open store makes the delete fail, and that is only logged.
			Log.warn("RecordStoreHelper", "deleteStore " + name + ": " + e);
		}
	}
}
