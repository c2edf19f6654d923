package unnamed;

import com.soltavex.j2me.TrackerMidlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Canvas that renders the map tiles, markers and popups and handles the user input.
 */
public final class MapCanvas extends Canvas implements MapResources {

    /** rendering engine */
    public MapManager map;

    /** user interface section: info popup information */
    private PopupMenu popup;

    /** user interface section: indicates the visibility of the markers popup information */
    private boolean infoShown = false;

    /** user interface section: indicates that a pointer event occurred */
    private boolean pointerDown = false;

    /** tracker main application instance */
    TrackerMidlet app;

    /** tile loader */
    TileLoader loader;

    /** center point of the screen */
    private LonLat centre;

    /** remember the last tapped time */
    private long lastTapTime;

    /**
     * Creates new MapCanvas instance
     * @param app TrackerMidlet
     */
    public MapCanvas(TrackerMidlet app) {
        // The centre is computed last, after the screen mode is set, so that getWidth and
        // getHeight give the canvas size. Full-screen mode stays off: a full-screen canvas gets
        // the soft keys as plain keys, and the map's commands could not be reached.
        this.app = app;
        Log.info("OmniMap", "> init...");
        this.setFullScreenMode(false);

        // create mapManager manager
        this.map = new MapManager(this, app.model);

        // create a tile loader
        loader = new TileLoader(this);
        // The loader thread starts before the first displayMapCenter, so tiles queued by that call
        // are picked up at once.
        loader.start();

        map.displayMapCenter(map.center, MapManager.zoom, "", "");
        this.repaint();
        lastTapTime = System.currentTimeMillis();
        // The screen centre in pixels is kept in the lon and lat fields, for example (120, 160) on
        // a 240x320 screen.
        this.centre = new LonLat(getWidth() / 2, getHeight() / 2);
    }

    // DEVICE EVENT(S)
    /**
     * Handles key repeated event: only the directional keys are repeated
     * @param keyCode keyCode
     */
    protected final void keyRepeated(int keyCode) {
        int action;
        // getGameAction throws for key codes that are not valid, so the raw key code is used as
        // the action instead.
        try {
            action = this.getGameAction(keyCode);
        } catch (Exception e) {
            action = keyCode;
        }

        // Only panning repeats, so holding FIRE does not zoom in over and over.
        if ((action == UP) || (action == DOWN) || (action == LEFT) || (action == RIGHT)) {
            keyPressed(keyCode);
        }
    }

    /**
     * Handles key pressed event
     * @param keyCode int
     */
    public final void keyPressed(int keyCode) {
        Log.trace();
        int action = this.getGameAction(keyCode);
        // Any key press hides the marker popup.
        infoShown = false;

        // manage motion actions
        switch (action) {
            case UP:
                map.moveUp(1);
                this.repaint();
                return;
            case DOWN:
                map.moveDown(1);
                this.repaint();
                return;
            case LEFT:
                map.moveLeft(1);
                this.repaint();
                return;
            case RIGHT:
                map.moveRight(1);
                this.repaint();
                return;
            case FIRE:
                map.zoomIn(1);
                this.repaint();
                return;
        }

        // manage menu actions
        char chr = (char) keyCode;
        switch (chr) {
            case '#':
            case '*':
            case '0':
            case '1':
            case '2':
            case '3':
            case '4':
            case '5':
            case '6':
            case '8':
                app.handleMenuAction(chr);
                return;
            case '7':
                map.zoomIn(1);
                this.repaint();
                return;
            case '9':
                map.zoomOut(1);
                this.repaint();
                break;
        }
    }

    /**
     * Handles pointer pressed event
     * @param x x
     * @param y y
     */
    protected final void pointerPressed(int x, int y) {
        Log.trace();
        pointerDown = true;
    }

    /**
     * Handles pointer dragged event
     * @param x x
     * @param y y
     */
    protected final void pointerDragged(int x, int y) {
    }

    /**
     * Handles pointer released event
     * @param x x
     * @param y y
     */
    protected final void pointerReleased(int x, int y) {
        Log.trace();
        long currentTime = System.currentTimeMillis();
        // This is the offset of the tap from the screen centre in pixels, and it is zero only for
        // a tap on the exact centre pixel.
        int exceedX = (x - centre.lon);
        int exceedY = (y - centre.lat);

        if (infoShown) {
            // A tap inside an open popup closes it without panning. It is checked first, so no
            // marker or map button under the popup takes the tap.
            if (popup.handlePointer(x, y)) {
                popup.dispatchAction();
                infoShown = false;
                this.repaint();
                return;
            }
        }

        // verify if a marker is clicked
        MapMarker mapMarker = map.findOverlayAt(x, y);
        if (mapMarker == null) {
            // A tap in the bottom strip, markerRadius pixels high, goes to the map keys unless it
            // hits a marker.
            if (y > this.getHeight() - MapManager.markerRadius) {
                app.handleMapKey(x);
                return;
            }
        }

        // The top 30-pixel strip holds the zoom buttons. An x of exactly 30 matches neither
        // button; a tap on either one only zooms.
        if (y < 30) {
            if ((x > 5) && (x < 30)) {
                map.zoomIn(1);
                return;
            } else if ((x > 30) && (x < 55)) {
                map.zoomOut(1);
                return;
            }
        }

        // calculate pointed location
        if (app.model.busy) {
            TilePoint tilePointCenter = map.getPixelCenter();
            LonLat lonlat = new LonLat(x, y);
            Log.trace();
            // The tap's offset from the screen centre in map units. Integer division truncates
            // toward zero: on a 240-pixel-wide screen a tap at x=200 gives (200-120)/16 = 5.
            TilePoint tilePoint = new TilePoint(tilePointCenter.x + (lonlat.lon - this.getWidth() / 2) / 16,
                    tilePointCenter.y + (lonlat.lat - this.getHeight() / 2) / 16, tilePointCenter.z);
            // geo coordinates are in millionths of a degree
            LonLat geo = LonLat.toLonLat(tilePoint);
            // For example, 45500000 becomes 45.5 degrees.
            double lon = geo.lon / 1E06;
            double lat = geo.lat / 1E06;

            // Latitude comes first.
            String coord = lat + "," + lon;
            app.model.addressSearch(coord);
        }

        // determine if a marker is clicked
        if (mapMarker != null) {
            Log.trace();
            // A marker tap opens its popup and returns before any panning.
            popup = new PopupMenu(app, mapMarker.styleId, mapMarker.index, x, y);
            infoShown = true;
            this.repaint();
            return;
        }

        // disable information showed
        infoShown = false;
        // validate the distance between this event and the last one
        if ((currentTime - lastTapTime < 500) &&
                (exceedX == 0) && (exceedY == 0)) {
            Log.trace();
            int left = (7 - (centre.lon / 16));
            int up = (7 - (centre.lat / 16));
            if (left > 0) {
                map.moveLeft(left);
            } else {
                map.moveRight(left * -1);
            }
            if (up > 0) {
                map.moveUp(up);
            } else {
                map.moveDown(up * -1);
            }
            map.zoomIn(1);
        }

        // This is updated after the check, so the next tap is timed against this one.
        lastTapTime = System.currentTimeMillis();
        // No change
        if (exceedY == 0 && exceedX == 0) {
            this.repaint();
            return;
        }

        // Each 16 pixels of offset is one step, for example 40 px right gives moveLeft(2). Offsets
        // under 16 px give zero steps.
        if (exceedX > 0) {
            map.moveLeft(exceedX / 16);
        } else {
            map.moveRight(Math.abs(exceedX / 16));
        }

        if (exceedY > 0) {
            map.moveUp(exceedY / 16);
        } else {
            map.moveDown(Math.abs(exceedY / 16));
        }

        this.repaint();
    }

    // RENDERING

    /**
     * Handles paint
     * @param g Graphics
     */
    protected final void paint(Graphics g) {
        Log.trace();
        // Outside the scope nothing is drawn, not even the background.
        if (!map.inScope()) {
            return;
        }

        // clean
        g.setColor(0xffffff);
        g.fillRect(0, 0, getWidth(), getHeight());
        int nbTile = map.mapItems.count();

        // paintObject base tiles
        for (int i = 0; i < nbTile; i++) {
            Tile me = (Tile) map.mapItems.get(i);
            // Tiles with mapType 6 are the overlay copies made by TileLoader.enqueue, and they are
            // left out of the base layer.
            if ((me != null) && (me.mapType != 6) && (map.isVisible(me))) {
                // Tile units are 16 pixels, for example me.x=10 with pixelX=150 gives 160-150=10
                // before the DIV_LOG shift.
                int x = ((me.x << 4) - MapManager.pixelX) << DIV_LOG;
                int y = ((me.y << 4) - MapManager.pixelY) << DIV_LOG;
                Log.trace();
                try {
                    // drawImage throws on a null image, so a tile without an image is logged and
                    // skipped while the others still draw.
                    g.drawImage(me.image, x, y, Graphics.TOP | Graphics.LEFT);
                } catch (Exception e) {
                    Log.error("OmniMap", "Invalid image data :" + e.getMessage());
                }
            }
        }
        // paintObject map elements
        map.paint(g);

        // paintObject markers
        app.model.locationService.draw(g, this.getHeight());

        // In this class pointerDown is never cleared, so after the first touch the buttons are
        // always drawn.
        if (pointerDown) {
            app.drawMapButtons(g);
        }

        if (infoShown) {
            popup.paint(g);
        }
    }

    /**
     * Called by the tile loader when a tile has been downloaded
     * @param obj Object
     */
    public final synchronized void onTileLoaded(Object obj) {
        // This is called on the loader thread.
        Tile tile = (Tile) obj;
        Log.trace();
        this.setFullScreenMode(false);
        // The body runs once, since tile is set to null after the add.
        while (tile != null) {
            map.mapItems.add(tile);
            tile = null;
        }
        this.repaint();
    }

  /**
   * Hide the popup information popup
   */
  public final synchronized void hideInfo(){
    // This does not repaint, so the popup stays visible until the next paint.
    this.infoShown = false;
  }
}
