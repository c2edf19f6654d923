/*
 * Runs a background thread that takes queued pending messages one at a time and sends each over
 * HTTP. Callers hand messages to enqueue, which appends them to a shared queue and wakes the
 * thread, while run blocks on the same monitor until the queue holds something. Image requests
 * download a device photo and set it on the matching rows of a target list. Other requests open
 * the message URL with its content appended, then either give the body of a 200 reply to the
 * settings context for parsing or mark the status as set. Failed sends that allow retry have their
 * content stored through the settings.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Image;

public final class HttpSender extends Thread {
    private Settings context;
    /**
     * Checked at the top of each loop pass; once it is false, run returns before taking another
     * message.
     */
    private boolean running;
    /**
     * Shared by enqueue and run, which both touch it only while holding this object's monitor.
     */
    private ObjectList queue;

    public HttpSender(Settings context) {
        Log.trace();
        this.running = true;
        this.context = context;
        this.queue = new ObjectList();
    }

    /**
     * Loops until running is false; any exception escaping the outer try is logged and ends the
     * thread.
     */
    public final void run() {
        Log.trace();
        try {
        	while (true) {
        		if (!running) {
                    Log.info("HttpSender", "> stop running");
                    return;
        		}
        		
                PendingMessage pend;

                // The emptiness check and the removal sit in one synchronized block, so a message
                // added by enqueue cannot be missed between them. wait releases the monitor so
                // enqueue can add and notify, and a swallowed interrupt just loops back to
                // re-check emptiness.
                synchronized (this) {
	                while (queue.isEmpty())
	                    try {
	                        wait();
	                    } catch (InterruptedException e) {
	                    }
	
	                pend = (PendingMessage) queue.removeFirst();
                }
                
                // Null entries in the queue are skipped without any request.
                if (pend == null)
                    continue;

                // Image requests fetch the device photo, store it on the device and put that image
                // on the target row that shows content; a non-200 reply leaves the device unchanged.
                if (pend.isImageRequest) {
                    Log.debug( "HttpSender", "> downloadImage: msg:"
                            + pend.toString());

                    HttpConnection connection = null;
                    InputStream downloadStream = null;
                    try {
                        connection = (HttpConnection) Connector
                                .open("http://images.example/app/DBImage?name=Devices.photo." + pend.device.getName());
                        connection.setRequestMethod(HttpConnection.GET);

                        int i = connection.getResponseCode();
                        if (i == HttpConnection.HTTP_OK) {
                            downloadStream = connection.openInputStream();
                            ByteArrayOutputStream image = new ByteArrayOutputStream();

                            int j = 0;
                            // Reads one byte at a time until read returns -1, then decodes the
                            // whole buffered array as a single image.
                            while ((j = downloadStream.read()) != -1) {
                                image.write(j);
                            }

                            byte imageBytes[] = image.toByteArray();
                            image.close();
                            downloadStream.close();
                            pend.device.setImage(Image.createImage(imageBytes, 0, imageBytes.length));

                            // The row was put in the list when its entry was parsed; if the list was
                            // cleared since the request, no row shows content and the photo is dropped.
                            for (int row = 0; row < pend.target.size(); row++)
                                if (pend.target.getString(row).equals(pend.content))
                                    pend.target.set(row, pend.content, pend.device.getImage());
                        }
                        connection.close();
                    } catch (Exception e) {
                        Log.error("HttpSender", "downloadImage - error: device:"
                                + pend.device.getName() + ", " + e);
                    } finally {
                        try {
                            if (downloadStream != null)
                                downloadStream.close();
                            if (connection != null)
                                connection.close();
                        } catch (Exception e) {
                            Log.error("HttpSender", "> downloadImage" + e );
                            e.printStackTrace();
                        }
                    }
                    continue;
                }

                HttpConnection httpConnection = null;
                InputStream httpInputStream = null;
                try {
	                Log.debug("HttpSender", "> sentRequest: request: ["
	                                + pend.toString() + "]");
                    // The content is concatenated straight onto the base url with no separator
                    // added, so the url must already end where the content belongs.
                    httpConnection = (HttpConnection) Connector
                            .open(pend.url + pend.content);
                    int statusCode = httpConnection.getResponseCode();
                    if (statusCode == HttpConnection.HTTP_OK) {
                        // On a 200 reply, a message that expects a response has its body parsed by
                        // the context, while a status request that expects none sets the status to
                        // 1.
                        if (pend.expectsResponse) {
                            httpInputStream = httpConnection.openInputStream();
                            if (httpInputStream == null)
                                continue;
                            context.parseResponse(httpInputStream);
                            httpInputStream.close();
                        } else if (pend.isStatusRequest)
                            context.settings.setStatus(1);
                    }
                    httpConnection.close();
                    // Content is stored again only when the reply was not 200, the message is not
                    // a status request and retryOnFailure is set. For example, a 500 reply to a
                    // retryable ordinary message inserts its content, but a 200 reply never does.
                    if ((statusCode != HttpConnection.HTTP_OK || context.settings
                            .getStatus() <= 0)
                            && (statusCode != HttpConnection.HTTP_OK)
                            && (!pend.isStatusRequest) && (pend.retryOnFailure)) {
                        context.settings.insert(pend.content);
                    }
                } catch (IOException ioe) {
                    Log.error( "HttpSender",
                            "sendMessage: IOException: " + ioe);
                    // Unsent for want of a network: recorded as failed, as a non-200 reply is.
                    if (!pend.isStatusRequest && pend.retryOnFailure)
                        context.settings.insert(pend.content);
                } catch (Exception e) {
                    // Other exceptions are only logged, and the message is dropped without its
                    // content being stored.
                    Log.error( "HttpSender",
                            "sendMessage: Exception: " + e);
                } finally {
                    // Closes whatever was opened, even after the success path has already closed
                    // it; errors while closing are logged and not rethrown.
                    try {
                        if (httpConnection != null)
                            httpConnection.close();
                        if (httpInputStream != null)
                            httpInputStream.close();
                    } catch (Exception e) {
                        Log.error( "HttpSender",
                                "sendMessage: error closing connection: " + e);
                    }
                }
        	}
        } catch (Exception e) {
        	Log.info("HttpSender", "Exception while runing: " + e);
        }
    }

    /**
     * Synchronized on the same monitor that run waits on, so notify wakes the sender thread if it
     * is blocked on an empty queue.
     */
    public final synchronized void enqueue(PendingMessage pendingMessage) {
        Log.trace();

        this.queue.addElement(pendingMessage);
        notify();
    }

}
