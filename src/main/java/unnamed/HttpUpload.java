/*
 * Builds a multipart/form-data body once, in the constructor, and posts it with send. Each entry
 * of args becomes a text part, then one part carries the file bytes under fileField, and a closing
 * boundary ends the body.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * One multipart/form-data POST: the text fields of args, then the file.
 */
public final class HttpUpload {

	private static final String BOUNDARY = "----------TrackerUploadBoundary";
	private String url;
	private byte[] body;

	public HttpUpload(String url, Hashtable args, String fileField, String fileName, String fileType, byte[] fileBytes) throws IOException {
		this.url = url;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (Enumeration keys = args.keys(); keys.hasMoreElements();) {
			String key = (String) keys.nextElement();
			// For args {a=1} this writes --, the boundary, CRLF, Content-Disposition: form-data;
			// name="a", a blank line, 1 and CRLF; the parts follow the Hashtable's enumeration
			// order.
			out.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + key + "\"\r\n\r\n" + args.get(key) + "\r\n").getBytes());
		}
		out.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + fileField + "\"; filename=\"" + fileName
				+ "\"\r\nContent-Type: " + fileType + "\r\n\r\n").getBytes());
		out.write(fileBytes);
		// The last boundary carries two trailing dashes, which ends the multipart body.
		out.write(("\r\n--" + BOUNDARY + "--\r\n").getBytes());
		body = out.toByteArray();
	}

	/**
	 * Sends the request and gives the reply's body.
	 */
	public final String send() throws IOException {
		HttpConnection connection = (HttpConnection) Connector.open(url);
		try {
			connection.setRequestMethod(HttpConnection.POST);
			connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
			connection.setRequestProperty("Content-Length", String.valueOf(body.length));
			OutputStream os = connection.openOutputStream();
			os.write(body);
			os.close();
			// Any status other than 200 becomes an IOException naming the code; the finally block
			// still closes the connection.
			if (connection.getResponseCode() != HttpConnection.HTTP_OK)
				throw new IOException("upload refused: " + connection.getResponseCode());
			InputStream is = connection.openInputStream();
			ByteArrayOutputStream reply = new ByteArrayOutputStream();
			int b;
			while ((b = is.read()) != -1)
				reply.write(b);
			is.close();
			return new String(reply.toByteArray());
		} finally {
			connection.close();
		}
	}
}
