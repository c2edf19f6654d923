/*
 * Reads a whole file from the given URI into memory and posts it as a PNG upload to a fixed photo
 * service. The request URL carries fixed size values and a name built from the phone number and
 * session token on the shared TrackerScreen. It runs as a Runnable, and any failure is logged, not
 * thrown.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

final class ImageUploader implements Runnable {
	private TrackerScreen appState;
	private final String uri;

	ImageUploader(TrackerScreen appState, String uri) {
		this.appState = appState;
		this.uri = uri;
	}

	public final void run() {
		FileConnection connection = null;
		InputStream inputStream = null;
		ByteArrayOutputStream byteArrayOutputStream = null;

		try {
			// The cast fails unless the URI opens a file connection, and that failure goes to the
			// catch block like any other.
			connection = ((FileConnection) Connector.open(uri));
			inputStream = connection.openInputStream();
			
			int chunk;
			byteArrayOutputStream = new ByteArrayOutputStream();

			// read until no data left to read
			while ((chunk = inputStream.read()) != -1)
				byteArrayOutputStream.write(chunk);

			byte[] imageBytes = byteArrayOutputStream.toByteArray();
			// Fixed at 50 regardless of the image read.
			int width = 50, height = 50;
			// Extra form fields sent along with the upload.
			Hashtable args = new Hashtable();
			args.put("custom_param", "param_value");
			args.put("custom_param2", "param_value2");
			StringBuffer url = new StringBuffer();
			url.append("http://photos.example/service/UploadImage?");
			url.append("w=" + width);
			url.append("&");
			url.append("h=" + height);
			url.append("&");
			url.append("name=Devices.photo.");
			url.append(appState.phoneNumber);
			// phoneNumber and sessionToken are appended back to back with no separator.
			url.append(appState.sessionToken);		

			HttpUpload post = new HttpUpload(url.toString(), args, "upload_field",
					"original_filename.png", "image/png", imageBytes);
			post.send();
			

		} catch (Exception e) {
			Log.error("ConfigManager", "sendImage - error: " + e);
		} finally {
			// A stream or connection that was never opened stays null and is skipped. If an
			// earlier close throws, the later closes do not run.
			try {
				if (inputStream != null)
					inputStream.close();

				if (byteArrayOutputStream != null)
					byteArrayOutputStream.close();

				if (connection != null)
					connection.close();
			} catch (Exception e) {
				Log.error("ConfigManager", "> sendImage" + e);
				e.printStackTrace();
			}
		}

		return;
	}

}
