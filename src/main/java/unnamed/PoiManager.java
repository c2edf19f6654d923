/*
 * Stores places as records in one record store and loads them into the screen's tracked items.
 * add, update and delete each open the store, perform one record operation and close it in
 * finally, sharing the recordStore field. A record holds, in order, the name, the note, four
 * address strings and two ints, so add, update and load must keep this layout identical. When load
 * finds the store empty it seeds a fixed list of cities instead, skipping names already tracked.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;

public final class PoiManager extends RecordStoreHelper implements MapResources {

	/**
	 * Reassigned by every operation and closed in that operation's finally block.
	 */
	private RecordStore recordStore;
	private TrackerScreen screen;

	public PoiManager(TrackerScreen screen) {
		this.screen = screen;
	}

	/**
	 * Returns the new record id, or -1 if opening, serializing or adding fails.
	 */
	public final int add(Place data) {

		Log.debug();

		int id = -1;
		try {
			recordStore = openStore("POI_DATABASE2");

			// Serialize data to byte array
			ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

			DataOutputStream dos = new DataOutputStream(byteArrayOutputStream);
			// A null field makes writeUTF throw, which is caught below and leaves id at -1.
			dos.writeUTF(data.name);
			dos.writeUTF(data.note);
			dos.writeUTF(data.address.name);
			dos.writeUTF(data.address.street);
			dos.writeUTF(data.address.city);
			dos.writeUTF(data.address.country);
			dos.writeInt(data.screenX);
			dos.writeInt(data.screenY);

			// Add data to RecordStore
			dos.flush();
			byte[] bytes = byteArrayOutputStream.toByteArray();
			id = recordStore.addRecord(bytes, 0, bytes.length);
			
			byteArrayOutputStream.close();
			dos.close();

		} catch (Exception e) {
			Log.warn("POIManager", "> add - Exception: " + e.getMessage());
		} finally {
			// Close database
			closeStore(recordStore);
		}

		return id;
	}
	
	/**
	 * Overwrites the record at cardData.id using the same layout as add; failures are only logged,
	 * so the caller cannot tell whether the write happened.
	 */
	public final void update(Place cardData) {

		Log.debug();
		try {
			recordStore = openStore("POI_DATABASE2");

			ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(byteArrayOutputStream);
			dos.writeUTF(cardData.name);
			dos.writeUTF(cardData.note);
			dos.writeUTF(cardData.address.name);
			dos.writeUTF(cardData.address.street);
			dos.writeUTF(cardData.address.city);
			dos.writeUTF(cardData.address.country);
			dos.writeInt(cardData.screenX);
			dos.writeInt(cardData.screenY);

			// Add data to RecordStore
			dos.flush();
			byte[] data = byteArrayOutputStream.toByteArray();
			recordStore.setRecord(cardData.id, data, 0, data.length);

			byteArrayOutputStream.close();
			dos.close();

		} catch (Exception e) {
			Log.warn("POIManager", "> update - Exception: " + e.getMessage());
		} finally {
			closeStore(recordStore);
		}
	}
	
	public final void delete(int id) {
		Log.debug();
		
		try {
			recordStore = openStore("POI_DATABASE2");
			// Delete record from recordstore
			recordStore.deleteRecord(id);

		} catch (Exception e) {
			Log.warn("POIManager", "delete - Error deleting record id: " + id + " - " + e.getMessage());
		} finally {
			closeStore(recordStore);
		}
	}
	

	/**
	 * Builds one Place per entry of the parallel city arrays, all read at index i, so the four
	 * arrays must stay the same length. Each place gets id 0 and is handed to the screen with flag
	 * false, whereas load passes true.
	 */
	private void seedDefaults() {
		Place data;
		
		Log.debug();

		for (int i = 0; i < cityNames.length; i++) {
			data = new Place(0, cityCoordinates[i].lon,
					cityCoordinates[i].lat, cityNames[i], "", new Address(cityNames[i], cityNames[i], cityShortNames[i], countryNames[i]));
			
			//Find if Item exists 
			boolean alreadyExists = false;
			// A case-insensitive name match with any tracked item skips the city, so seeding again
			// adds no duplicates.
			for ( int k = 0; k < screen.trackedItems.size(); k++ ) {
				Place trackingData  = (Place) screen.trackedItems.elementAt(k);
				if ( trackingData != null )    {
					if ( trackingData.name.equalsIgnoreCase(data.name) )  {
						alreadyExists = true;
						break;
					}
				}
			}
			
			if ( alreadyExists == false ) {
				screen.addTrackedItem(data, false);
			}

			Log.info("POIManager", ("> init.."+ "id=" + data.id + ", name=" + data.name + "," + "x:" + data.screenX
							+ ", y:" + data.screenY));
		}
	}

	/**
	 * An empty store triggers seeding instead of reading. Any exception other than a missing
	 * record id aborts the loop, and the whole store is then deleted.
	 */
	public final void load() {
		Place cardData;
		ByteArrayInputStream bais;
		DataInputStream dis;
		int x, y;

		// One 256-byte buffer and its two streams are reused for every record; a larger record
		// replaces all three.
		byte[] data_dat = new byte[256];
		bais = new ByteArrayInputStream(data_dat);
		dis = new DataInputStream(bais);

		try {
			recordStore = openStore("POI_DATABASE2");
			int count = recordStore.getNumRecords();
			if (count == 0) {
				seedDefaults();
				return;
			}

			// Record ids of deleted favorites are not reused, so ids are tried until count are read.
			for (int i = 0, id = 1; i < count; id++) {
				// Fetch record
				try {
					// A record longer than the buffer gets a buffer of its size.
					if (recordStore.getRecordSize(id) > data_dat.length) {
						data_dat = new byte[recordStore.getRecordSize(id)];
						bais = new ByteArrayInputStream(data_dat);
						dis = new DataInputStream(bais);
					}
					recordStore.getRecord(id, data_dat, 0);
				} catch (InvalidRecordIDException deleted) {
					continue;
				}
				// i advances only after a successful getRecord; for example, with count 3 and id 2
				// deleted, ids 1, 3 and 4 are read.
				i++;

				// Create card data and populate it from data record store
				cardData = new Place();
				cardData.id = id;
				cardData.name = dis.readUTF();
				cardData.note = dis.readUTF();

				String eName = dis.readUTF();
				String eStreet = dis.readUTF();
				String eCity = dis.readUTF();
				String eCountry = dis.readUTF();

				cardData.address = new Address(eName, eStreet, eCity, eCountry);
				x = dis.readInt();
				y = dis.readInt();

				cardData.screenX = x;			
				cardData.screenY = y;

				screen.addTrackedItem(cardData, true);
				Log.info("POIManager", "> load - " + "id=" + cardData.id
						+ ", name=" + cardData.name + "," + "x:"
						+ cardData.screenX + ", y:" + cardData.screenY);
				// Rewinds the shared stream to offset 0, where the next getRecord writes its
				// bytes.
				bais.reset();
			}

			// Cleanup
			bais.close();
			dis.close();
			data_dat = null;

		} catch (Exception e) {
			Log.warn("POIManager", "> load - ERROR:" + e.getMessage());
			closeStore(recordStore);
			// if record store got corrupted, delete it
			deleteStore("POI_DATABASE2");
		} finally {
			closeStore(recordStore);
		}
	}

	/**
	 * Parallel arrays indexed by city: name, short name used as the address city, country, and
	 * coordinates. An empty short name yields an address with an empty city.
	 */
	private static String[] cityNames = { "Sydney", "London", "Paris",
			"New York", "Cairo", "Dubai", "Stockholm", "Jakarta", "Tokyo",
			"Rio de Janeiro" };
	private static String[] cityShortNames = { "Sydney", "", "",
			"New York", "", "", "Stockholm", "Jakarta", "Tokyo",
			"Rio de Janeiro" };
	private static String[] countryNames = { "Australia", "UK", "France",
			"New York", "Egypt", "UAE", "Sweden", "Indonesia", "Japan",
			"Brazil" };
	private static LonLat[] cityCoordinates = 
		{ 
			new LonLat(151207415,-33867388), 
			new LonLat(-44049,51499752),
			new LonLat(2351245,48856385),
			new LonLat(-74005715,40713586), 
			new LonLat(31253038,30055327), 
			new LonLat(55307743,25270557), 
			new LonLat(18064789,59332635),
			new LonLat(106845430,-6212055),
			new LonLat(139691836,35689139),
			new LonLat(-43213406,-22909271) 
		};
}
