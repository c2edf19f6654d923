package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Image;

/**
 * The <code>TileLoader</code> downloads the queued tiles from the server in its own thread
 * and notifies the <code>MapCanvas</code> after each download.
 */
public final class TileLoader extends Thread {
    /**
     * queue is a FIFO queue of the tiles to download
     */
    private ObjectList queue;

    /**
     * running is a flag that indicates if the loader is running
     */
    private boolean running;

    /**
     * the canvas that will be notified of the loaded tiles
     */
    private MapCanvas canvas;

    /**
     * Creates a new TileLoader with its own queue.
     *
     * @param canvas the MapCanvas instance reference.
     */
    public TileLoader(MapCanvas canvas) {
        // create a queue in FIFO order
        queue = new ObjectList();
        // Nothing in this class clears running, so the loop ends only when an exception escapes.
        running = true;
        this.canvas = canvas;
    }


    /**
     * Takes the tiles from the queue, downloads them and notifies the canvas;
     * this method loops while the running flag is set
     */
    public final void run() {
        Object obj;
        Log.trace();
        try {
            while (running) {
                synchronized (this) {
                    // The wait sits in a loop so a spurious wakeup or interrupt on an empty queue
                    // waits again.
                    while (queue.isEmpty()) {
                        try {
                            wait();
                        } catch (InterruptedException ex) {
                        }
                    }
                    obj = queue.removeFirst();
                }

                // The download runs outside the lock, so enqueue and clearQueue never block on the
                // network.
                if (obj != null) {
                    TileSource tileSource = (TileSource) obj;
                    downloadTile(tileSource);
                    // The canvas is notified even when the download failed and the image was
                    // reset.
                    this.canvas.onTileLoaded(tileSource);
                }
            }
            Log.warn("HttpMap", "> stop running");
        } catch (Exception e) {
            // Any exception ends the thread, and no later tile is downloaded.
            Log.warn("HttpMap", "run stop running ...");
        }
    }

    /**
     * Clears the pending downloads
     */
    public final synchronized void clearQueue() {
        Log.trace();
        // A download already taken from the queue still completes and is delivered.
        queue.clear();
    }

    /**
     * Adds a tile to the download queue, preceded by an overlay copy when overlays are visible
     *
     * @param tileSource tile added to the queue.
     */
    public final synchronized void enqueue(TileSource tileSource) {
        Log.trace();
        // The overlay copy is queued before its base tile, so it downloads first.
        if (canvas.map.overlaysVisible) {
            Tile t = ((Tile) tileSource).copy();
            t.mapType = 6;
            queue.add(t);
        }

        queue.add(tileSource);
        // This wakes the loader if it is waiting on an empty queue.
        notify();
    }

    /**
     * Downloads the image of the tile; on a response other than HTTP OK the tile image is reset.
     */
    private static void downloadTile(TileSource tile) {
        Log.trace();
        HttpConnection connection = null;
        InputStream istrm = null;
        int red = -1;

        try {
            connection = (HttpConnection) Connector.open(tile.getUrl());
            connection.setRequestMethod(HttpConnection.GET);
            int status = connection.getResponseCode();

            if (status == HttpConnection.HTTP_OK) {
                // load istrm from the http
                istrm = connection.openInputStream();
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                while ((red = istrm.read()) != -1)
                    buffer.write(red);

                byte[] bytes = buffer.toByteArray();
                buffer.close();
                istrm.close();
                // createImage throws on data it cannot decode. The exception is caught below, and
                // the tile keeps its previous image.
                tile.setImage(Image.createImage(bytes, 0, bytes.length));
            } else {
                // reset the tile instance
                // for allow that this request
                // will be done automatically in the future
                tile.resetImage();
            }
            connection.close();
        } catch (Exception e) {
            Log.error("HttpMap", "> downloadObject" + e);
        } finally {
            // The stream and connection are closed here also when an exception cut the download
            // short.
            try {
                if (istrm != null) istrm.close();
                if (connection != null) connection.close();
            } catch (Exception e) {
                Log.error("HttpMap", "> downloadObject" + e);
                e.printStackTrace();
            }
        }
    }
}
