package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The state RecordStoreAdapter writes to and reads from the settings record.
 */
public interface Callback {

	public void writeState(DataOutputStream ostr) throws IOException;

	public void readState(DataInputStream istr) throws IOException;
}
