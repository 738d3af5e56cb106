import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class SettingsStore {
	static SettingsStore instance;
	RecordStore store = null;
	byte[] savedBytes = new byte[35];
	byte[] recordBytes = new byte[35];
	/**
	 * 35 bytes, one per setting; index 7 holds zero-based difficulty and index 8 the
	 * crash-limited run flag.
	 */
	int[] defaults = new int[]{0, 0, 1, 0, 0, 0, 0, 2, 1, 0, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 1, 110, 115, 120, 0, 0, 0};

	public SettingsStore() {
		instance = this;

		try {
			this.load();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private void load() throws Exception {
		try {
			// If opening fails, store stays null and later calls throw, caught by the constructor.
			this.store = RecordStore.openRecordStore("sfhfh", true);
		} catch (RecordStoreNotFoundException e) {
		} catch (RecordStoreException e) {
		}

		// Read the newest record; on first run write the defaults and read them back
		try {
			// Reads the newest record, which each save overwrites; an empty store gives an
			// invalid id and triggers defaults.
			this.store.getRecord(this.store.getNumRecords(), this.recordBytes, 0);
		} catch (ArrayIndexOutOfBoundsException e) {
		} catch (InvalidRecordIDException e) {
			for (int i = 0; i < this.savedBytes.length; ++i) {
				this.savedBytes[i] = (byte) this.defaults[i];
			}

			this.store.addRecord(this.savedBytes, 0, this.savedBytes.length);
			this.store.getRecord(this.store.getNumRecords(), this.recordBytes, 0);
		} catch (RecordStoreNotOpenException e) {
		} catch (RecordStoreException e) {
		}

		for (int i = 0; i < this.savedBytes.length; ++i) {
			this.savedBytes[i] = this.recordBytes[i];
		}

	}

	public static SettingsStore getInstance() {
		return instance;
	}

	final void save() {
		for (int i = 0; i < this.savedBytes.length; ++i) {
			this.recordBytes[i] = this.savedBytes[i];
		}

		try {
			// Overwrites the newest record, so the store keeps its size however often it saves.
			this.store.setRecord(this.store.getNumRecords(), this.recordBytes, 0, this.recordBytes.length);
		} catch (RecordStoreFullException e) {
		} catch (RecordStoreNotOpenException e) {
		} catch (RecordStoreException e) {
		}

	}
}
