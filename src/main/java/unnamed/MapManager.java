package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Map manager class manages the navigation of the map.
 * The position is kept in map units: a tile spans 16 units and a unit
 * spans 16 pixels.
 */
public final class MapManager implements MapResources
{
    /** Map Types */
    public static int mapLayerType, mapLayerSubtype;

    /** screen height in pixels. */
    public static int viewHeight, viewHeightAlt;
    /** radius for drawing markers */
    public static int markerRadius;    
    
    /** current coordinates */
    public LonLat center;
    
    /** top-left map coordinates of the view, in map units */
    public static int pixelX, pixelY;
    
    /** current zoom level*/
    public static int zoom;
    /** half the view dimensions in map units */
    private static int halfViewTilesX, halfViewTilesY;
    
    /**
     * Position state (pixelX, pixelY, zoom, the half-view sizes) is static, so every MapManager
     * instance shares one view.
     */
    private MapCanvas canvas;
    private TrackerScreen model;
    
    /** direction of the last move */
    private int deltaX, deltaY;
    
    /** marker of the last displayed location */
    private MapMarker currentOverlay;
    
	public boolean overlaysVisible = false;
	
	public ObjectList mapItems;
	
	 /**
     * Class Constructor.
     *  
     * @param canvas the canvas the map is drawn on.
     * @param model the application state.
     */
    public MapManager(MapCanvas canvas, TrackerScreen model)    
    {    	
    	// Called only so the cache singleton exists before any tile is requested; the result is
    	// not kept.
    	MapCache.getInstance();
        this.canvas = canvas;
        viewHeight = canvas.getHeight();
        viewHeightAlt = canvas.getHeight();
        // Device type 2 gets the larger 50-pixel marker radius; all others get 35.
        markerRadius = Settings.platformType == 2 ? 50 : 35;
        this.model = model;
        // Layer type, subtype and starting zoom are copied once from the model fields mode,
        // mapSys and searchType; later changes to those fields are not picked up here.
        mapLayerType = model.mode;
        mapLayerSubtype = model.mapSys;
        zoom = model.searchType;
        // Default center until setCoords or setMapBounds runs, in the same millionths-of-a-degree
        // units that setMapBounds uses.
        center = new LonLat(-121480000, 38404000);
        mapItems = new ObjectList();
    }
    
    public final void toggleOverlays()
    {
    	// Only flips the flag; refresh reloads tiles so mapItems is refilled before paint checks
    	// the flag.
    	overlaysVisible = !overlaysVisible;
    	refresh();
    }
    
    private void loadTiles()
    {
    	// Pixel offset of the first tile column's left edge from the view's left edge. Rounding
    	// pixelX down to a tile boundary keeps this at zero or below. Example: pixelX 37 rounds to
    	// 32, giving (32 - 37) * 16 = -80.
    	int x0 = ((pixelX & ~0xf) - pixelX) << 4, y0 = ((pixelY & ~0xf) - pixelY) << 4;    	

    	if(x0 > 0) x0 -= 256;
        if(y0 > 0) y0 -= 256;
        
        for(int x = x0; x < canvas.getWidth(); x += 256)
        {
            for(int y = y0; y < canvas.getHeight(); y += 256)
            {            	
                	// (x - x0) >> 8 is the column index, since columns are 256 pixels apart; it is
                	// added to the tile index of the top-left tile.
                	canvas.loader.enqueue(new Tile((pixelX >> 4) + ((x-x0) >> 8), (pixelY >> 4) + ((y-y0) >> 8), zoom));            	
            }
        }
    }
    
    /**
     * Refreshes the map by clearing the loaded tiles, loading them again
     * and repainting the map.
     */
    public final void refresh()
    {    	
    	Log.trace();
        viewHeight = canvas.getHeight();
        viewHeightAlt = canvas.getHeight();
        // Both the loader and mapItems are emptied before reloading, so the map never shows tiles
        // from a previous zoom or position.
        canvas.loader.clearQueue();
        mapItems.clear();
        loadTiles();    	        
        if(model.locationService != null)
        	model.locationService.update();    	
    	canvas.repaint();
    }
    
    private void updateTileMetrics()
    {
    	// Width / 16 gives the view size in map units, and halving it gives width >> 5. Example:
    	// 240 pixels gives 7 units.
    	halfViewTilesX = canvas.getWidth() >> 5;
        halfViewTilesY = canvas.getHeight() >> 5;
    }
      
    public final void zoomIn(int delta)    
    {
    	Log.trace();
    	// Half-view sizes are refreshed first because the pixel rescaling below depends on them.
    	updateTileMetrics();
    	// map types 3, 4 and 5 allow two more zoom levels
    	if(zoom == ((mapLayerType != 5 && mapLayerType != 4 && mapLayerType != 3) ? 0 : -2)) return;
    	zoom--;
        // The map doubles in size per level. The center moves from p+h to 2p+2h, so the new
        // top-left is 2p+h. Example: p 100 and h 7 give 207.
        pixelX = pixelX<<1; pixelX += halfViewTilesX; // base change : factor 2^1       
        pixelY = pixelY<<1; pixelY += halfViewTilesY; // base change : factor 2^1
        refresh();
    }    
    
    public final void zoomOut(int delta)    
    {
    	Log.trace();
    	updateTileMetrics();
    	// Zoom 16 is the coarsest level; inScope shows the whole map is then two tiles wide.
    	if(zoom == 16) return;
    	zoom++;
        // Inverse of zoomIn: the center moves from p+h to (p+h)/2, so the new top-left is (p-h)/2.
        // Values of 1 or less are pinned to 0.
        if( pixelX > 1 ) { pixelX -= halfViewTilesX; pixelX = pixelX>>1; } // base change : factor 2^(-1)
        else pixelX = 0;
        if( pixelY > 1 ) { pixelY -= halfViewTilesY; pixelY = pixelY>>1; } // base change : factor 2^(-1)
        else pixelY = 0;
        refresh();
    }

    public final boolean isVisible(Tile tile)
    {
    	Log.trace();
		// Converts the tile index to map units (<<4), makes it relative to the view, then converts
		// to pixels (<<4).
		int x = ((tile.x << 4) - pixelX) << 4;
        int y = ((tile.y << 4) - pixelY) << 4;        
        // A tile overlaps the view when its left or top edge is within 256 pixels before the view.
        // Tiles whose image has not arrived count as not visible.
        if(x < -256 || y < -256 ||
           x >= canvas.getWidth() || y >= canvas.getHeight() ||
           tile.image == null)
        {
            return false;
        }

        return true;
    }
    
    /**
     * Moves the center of the map to the left
     * @param delta the distance to move, in map units
     */
    public final void moveLeft(int delta)
    {    
    	// deltaX and deltaY must be set before inScope, which tests one step in this direction.
    	deltaX = -1; deltaY = 0;
    	Log.trace();
    	if(!inScope()) return;
    	pixelX -= delta;
        // An offset over 15 - delta inside the tile means the left edge has just crossed into a new tile
        // column. Only that column is requested, one tile per row, skipping tiles already in
        // mapItems.
        if(pixelX - (pixelX & ~0xf) > 15 - delta)
        {
        	int y0 = ((pixelY & ~0xf) - pixelY) << 4;
            if(y0 > 0) y0 -= 256;
            for(int y = y0; y < canvas.getHeight(); y += 256)
            {            	
            	int dx = y - y0;
            	Tile tile = new Tile((pixelX >> 4), (pixelY >> 4) + (dx >> 8), zoom);    
            	if(mapItems.find(tile) == null)
            		canvas.loader.enqueue(tile);            		
            }
        }
        
        if(model.locationService != null)
        	model.locationService.update();
    }
    
    /**
     * Moves the center of the map to the right
     * @param delta the distance to move, in map units
     */
    public final void moveRight(int delta)
    {    	
    	deltaX = 1; deltaY = 0;
    	Log.trace();
    	if(!inScope()) return;
    	// Screen width is not necessarily a multiple of a Tile width
    	pixelX += delta;
        int x0 = ((pixelX & ~0xf) - pixelX) << 4;
        if(x0 > 0) x0 -= 256;
        int x;
        // Leaves x at the left edge of the rightmost column that reaches the right edge of the
        // view.
        for(x = x0; x < canvas.getWidth() - 256; x += 256)
        {
            ;
        }
        int padding = canvas.getWidth() - x;
        // padding is reduced to its value mod 256. A load happens only when that column shows 1 to
        // 16 * delta pixels, i.e. it has just scrolled in. Example: width 240 and pixelX 2 give x0 -32, x
        // 224 and padding 16, so the next column is loaded.
        if((padding = (padding - (padding & ~0xff))) <= 16 * delta && padding != 0)
        {
        	int y0 = ((pixelY & ~0xf) - pixelY) << 4;
            if(y0 > 0) y0 -= 256;
            for(int y = y0; y < canvas.getHeight(); y += 256)
            {            	            	            
            		int dx = x - x0, dy = y - y0;            		
                	Tile tile = new Tile((pixelX >> 4) + (dx >> 8), (pixelY >> 4) + (dy >> 8), zoom);
                	if(mapItems.find(tile) == null)
                		canvas.loader.enqueue(tile);
            }
        }
        
        if(model.locationService != null)
        	model.locationService.update();
    }
   
    /**
     * Moves the center of the map upwards
     * @param delta the distance to move, in map units
     */
    public final void moveUp(int delta)
    {    
    	deltaX = 0; deltaY = -1;
    	Log.trace();
    	if(!inScope()) return;
    	pixelY -= delta;
        // Same rule as moveLeft, applied to the top row.
        if(pixelY - (pixelY & ~0xf) > 15 - delta)
        {
        	int x0 = ((pixelX & ~0xf) - pixelX) << 4;
            if(x0 > 0) x0 -= 256;
            for(int x = x0; x < canvas.getWidth(); x += 256)
            {            	
            	int dx = x - x0;
            	Tile tile = new Tile((pixelX >> 4) + (dx >> 8), pixelY >> 4, zoom);
            	if(mapItems.find(tile) == null)
                	canvas.loader.enqueue(tile);
            }
        }
        
        if(model.locationService != null)
        	model.locationService.update();
    }
    
    /**
     * Moves the center of the map downwards
     * @param delta the distance to move, in map units
     */
    public final void moveDown(int delta)
    {
    	deltaX = 0; deltaY = 1;
    	Log.trace();
    	if(!inScope()) return;    	
    	
    	// Screen height is not necessarily a multiple of a Tile height
    	pixelY += delta;
        int y0 = ((pixelY & ~0xf) - pixelY) << 4, y;
        if(y0 > 0) y0 -= 256;
        // Vertical counterpart of the column search in moveRight.
        for(y = y0; y < canvas.getHeight() - 256; y += 256)
        {
            ;
        }
        
        int padding = canvas.getHeight() - y;
        // Loads the bottom row only while it shows 1 to 16 * delta pixels.
        if((padding = (padding - (padding & ~0xff))) <= 16 * delta && padding != 0)
        { 
        	int x0 = ((pixelX & ~0xf) - pixelX) << 4;
            if(x0 > 0) x0 -= 256;
            for(int x = x0; x < canvas.getWidth(); x += 256)
            {       
	            int dx = x - x0, dy = y - y0;            	
	        	Tile tile = new Tile((pixelX >> 4) + (dx >> 8), (pixelY >> 4) + (dy >> 8), zoom);
	        	if(mapItems.find(tile) == null)
	            	canvas.loader.enqueue(tile);
            }
        }
        
        if(model.locationService != null)
        	model.locationService.update();
    }
    
    public final boolean inScope()
    {
    	Log.trace();
    	// server map size
        int m = 1 << (17-zoom+4);                   
        // Largest top-left position that keeps the view inside the map. X has one extra unit of
        // margin.
        int limitX = m - 2 * halfViewTilesX - 1, limitY = m - 2 * halfViewTilesY;
        // Clamps the position in place as a side effect, even when this method returns false.
        pixelX = pixelX < 0 ? 0 : pixelX > limitX ? limitX : pixelX;
        pixelY = pixelY < 0 ? 0 : pixelY > limitY ? limitY : pixelY;
        Log.trace();
        
        // Checks only a single step in the last move direction, not the full delta.
        if( ( (pixelX + deltaX >= 0) && (pixelX + deltaX <= limitX) )&&
            ( (pixelY + deltaY >= 0) && (pixelY + deltaY <= limitY) ) ) return true;
        return false;
    }
    
    /**
     * Sets new map coordinates.
     * 
     * @param c the coordinates of the new center
     * @param z the zoom level
     */
    public final void setCoords(LonLat c, int z)
    {
    	Log.trace();
    	updateTileMetrics();
    	// origin is the center point in map units at zoom z; subtracting half the view gives the
    	// top-left.
    	TilePoint origin = LonLat.fromLonLat(c, z);
        pixelX = origin.x - halfViewTilesX;
        pixelY = origin.y - halfViewTilesY;
        
        zoom = z;
        Log.trace();
        // Adds tiles without clearing the loader or mapItems, unlike refresh.
        loadTiles();
        if(model.locationService != null)
        	model.locationService.update();
    }
       
    public final void displayMapCenter(LonLat c, int z, String label, String annotation)
    {
    	Log.trace();
        setCoords(c, z);
        // An empty or null label only recenters; a non-empty one also adds a marker to pois and to
        // the list.
        if(label != null && label.length() > 0)
        {
        	Log.trace();
        	Image image;
        	// While busy, the pin icon is used and busy is reset, so only one marker gets the pin.
        	image = model.busy ? TrackerScreen.pinButtonIcon : TrackerScreen.icons[11];
        	if(model.busy) model.busy = false;
        	if(model.pois == null) model.pois = new Vector();
        	currentOverlay = new MapMarker(model.pois.size(), c, label, image, model.requestType);
            currentOverlay.annotation = annotation;
        	model.pois.addElement(currentOverlay);
        	model.map.businessList.append(currentOverlay.label, image);
        	canvas.repaint();
        }
    }
    
    public final TilePoint getPixelCenter()
    {    	
    	Log.trace();
    	updateTileMetrics();
    	// Center = top-left + half view, the inverse of setCoords.
    	return new TilePoint(pixelX + halfViewTilesX, pixelY + halfViewTilesY, zoom);
    }
    
    public final LonLat getCenterCoords()
    {
    	Log.trace();
    	return LonLat.toLonLat(getPixelCenter());
    }

    public final void paint(Graphics g)        
    {
        // draw the cached images using the current coordinates
        
    	int count, i;
    	MapMarker marker = null;
    	TilePoint pixelCenter;
    	    	
    	if(overlaysVisible)
    	{   	
	    	Log.trace();
	    	count = mapItems.count();
	    	for(i=0; i<count; i++)
	        {        	
	        	Tile me = (Tile)mapItems.get(i);
	        	// Only tiles of map type 6 are drawn as overlays, and only when visible with a
	        	// loaded image.
	        	if(me == null || me.mapType != 6 || !isVisible(me))
	        		continue;  
	        	int x = ((me.x << 4) - pixelX) << 4;
		        int y = ((me.y << 4) - pixelY) << 4;
		        Log.trace();
		    	// Errors are caught per tile, so one failing image does not stop the remaining
		    	// overlays.
		    	try
		    	{
		    		g.drawImage(me.image, x, y, Graphics.LEFT|Graphics.TOP);         		    		        
		    	}catch(Exception e)
		    	{
		    		Log.error("MapManager", "overlayTraffic - " + e);
		    	}
	        }
    	}
    
	    if(model.requestType != 0 && currentOverlay != null) {
	    	currentOverlay.draw(canvas, g, getPixelCenter());
	    }
	    
	    pixelCenter = getPixelCenter();
	    
	    // always draw the devices
	    if(model.devices != null)
        {
	    	
            for(i=0; i<model.devices.size(); i++)
            {
                Device device = (Device)model.devices.elementAt(i);
                device.marker.draw(canvas, g, pixelCenter);
            }        	                                             
        }
	    
	    // When toggled, only devices (and the current overlay) are drawn; markers and request-type
	    // layers are skipped.
	    if(model.buttonPressed) return;
        if(model.markerList !=  null && model.markerList.size() > 0)
        	for(i=0; i<model.markerList.size(); i++) {
        		marker = (MapMarker)model.markerList.elementAt(i);
        		marker.draw(canvas, g, pixelCenter);
        	}

        switch(model.requestType)
        {
        	
	        case 4:
	        case 11:                
	        	
	        	if(model.pois != null)
	            	{
	            		for(i=0; i<model.pois.size(); i++) {
	            			marker = (MapMarker)model.pois.elementAt(i);
	            			marker.draw(canvas, g, pixelCenter);
	            		}
	
	            		return;
	            	}
	        	
	        	return;
	        
	        case 5:
	        	
	        	// draw the direction markers only below zoom level 4
	        	if(zoom < 4 && model.directionResults != null && model.routePoints != null && model.routePoints.size() > 0)
	        	{
	        		for(int k=0; k<model.directionResults.size(); k++) {
	        			// Reassigns currentOverlay, so the requestType check at the top of the
	        			// next paint draws the last direction marker.
	        			currentOverlay = (MapMarker)model.directionResults.elementAt(k);        			
	            		if(currentOverlay != null)
	                	{
	        				currentOverlay.draw(canvas, g, pixelCenter);
	                	}
	        	    }
	        	}
	        	
	            if(model.routePoints != null && model.routePoints.size() != 0)
	            {
	            	MapMarker prev = null;
	            	count = model.routePoints.size();
	            	// paint origin
	            	marker = (MapMarker)model.routePoints.elementAt(0);
            		marker.draw(canvas, g, pixelCenter);
	            	  // Every fifth point gets a marker, but every consecutive pair is joined.
	            	  // Origin and destination are also drawn explicitly.
	            	  for(i=0; i<count; i++)
	            	  {
	            		  marker = (MapMarker)model.routePoints.elementAt(i);
	            		  if(marker != null && (i % 5) == 0) marker.draw(canvas, g, pixelCenter);
			  		      // draw the segment from the previous point
			  		      // to the current one
				  		  if(i > 0) {
				  			  // The high byte of the color is ignored by MIDP setColor, so the
				  			  // route is drawn red.
				  			  drawSegment(g, prev.locate(canvas, pixelCenter), marker.locate(canvas, pixelCenter), 0xFFFF0000);
				  		  }
				  		  prev = marker;
	            	    }
	            	  // paint destination
            		  marker = (MapMarker)model.routePoints.elementAt(count-1);
	            	  marker.draw(canvas, g, pixelCenter);
	            }
	           
	            return;
	            
	        case 2:
	        	
	        	if(model.events != null)
				{
					MapMarker last = null;
					for(i=0; i<model.events.size(); i++)
					{
						Device zone = (Device)model.events.elementAt(i);					
						zone.marker.draw(canvas, g, pixelCenter);
						// Zones are joined in list order by blue segments.
						if(i > 0) drawSegment(g, zone.marker.locate(canvas, pixelCenter), last.locate(canvas, pixelCenter), 0xFF0000FF);
						last = zone.marker;							
					}
					return;
				} 	
	        	
				break;
		  
	        case 7:
	        	
	        	if(model.accidentList != null)
	        	{	        		
	        		for(i=0; i<model.accidentList.size(); i++) {
	        			marker = (MapMarker)model.accidentList.elementAt(i);
	        			marker.draw(canvas, g, pixelCenter);
	        	    }
	        		return;
	        	}
	        	return;
	        // With no weather list this falls through to default and returns.
	        case 6:
	        	
	        	if(model.deviceZones != null)
	        	{	        		
	        		for(i=0; i<model.deviceZones.size(); i++) {	        			
	        			marker = (MapMarker)model.deviceZones.elementAt(i);
	        			marker.draw(canvas, g, pixelCenter);
	        	    }
	        		return;
	        	}
	            
	        default: return;
        }      	            
    }
    
    /**
     * Draw a segment with an arbitrary starting and ending 
     * on the currently loaded tiles. Nothing is drawn when both
     * ends are out of the screen bounds.
     */
    private void drawSegment(Graphics g, LonLat first, LonLat second, int color)
	{     
        // Points with identical ends draw nothing. The LonLat fields here are used directly as
        // screen pixel coordinates.
        if(first == null || second == null) return;
        if(first.lon == second.lon && first.lat == second.lat) return;                          
        boolean truth1 = TilePoint.checkBounds(canvas, first.lon, first.lat, 15, 15);
        boolean truth2 = TilePoint.checkBounds(canvas, second.lon, second.lat, 15, 15);        
    	// if both the start and end of this line are both out of bounds; return
        if( !(truth1 || truth2) ) return;
        g.setColor(color);
        g.drawLine(first.lon, first.lat, second.lon, second.lat);
	}
    
    
    /**
     * Determines if there is an Overlay over the given coordinates
     * and returns it.
     * 
     * @param x the x coord.
     * @param y the y coord.
     * @return the overlay if found, null otherwise.
     */
    public final MapMarker findOverlayAt(int x, int y) {

    	// First hit wins, in this order: devices, history events, pois, zones, accidents,
    	// markers, route points.
    	if(model.devices != null)
    	{
    		Device device;
    		for(int i=0; i<model.devices.size(); i++)
   		    {
   		       // The size comes from model but the elements from canvas.app.model, so both must
   		       // refer to the same list.
   		       device = (Device)canvas.app.model.devices.elementAt(i);
   		       if(device.marker.hitTest(x, y)) return device.marker;
   		    }
    	}
    	if(model.events != null)
       	{	
       		Device zone;
        	for(int i=0; i<model.events.size(); i++)
       		{
       			zone = (Device)canvas.app.model.events.elementAt(i);
       			if(zone.marker.hitTest(x, y)) return zone.marker;
       		}
       	}
    	
    	if(model.pois != null)
    	{
    		MapMarker marker;
        	for(int i=0; i<model.pois.size(); i++)
       		{
       			marker = (MapMarker)model.pois.elementAt(i);
       			if(marker.hitTest(x, y))
       				return marker;
       		}
    	}
    	
    	if(model.deviceZones != null)
    	{
    		MapMarker marker;
        	for(int i=0; i<model.deviceZones.size(); i++)
       		{
       			marker = (MapMarker)model.deviceZones.elementAt(i);
       			if(marker.hitTest(x, y))
       				return marker;
       		}
    	}
    	
    	if(model.accidentList != null)
    	{
    		MapMarker marker;
        	for(int i=0; i<model.accidentList.size(); i++)
       		{
       			marker = (MapMarker)model.accidentList.elementAt(i);
       			if(marker.hitTest(x, y))
       				return marker;
       		}
    	}
    	
    	if(model.markerList != null)
    	{
    		MapMarker marker;
        	for(int i=0; i<model.markerList.size(); i++)
        	{
        		marker = (MapMarker)model.markerList.elementAt(i);
        		if(marker.hitTest(x, y))
        			return marker;
        	}
    	}
    	
    	if(model.routePoints != null)
        {
        	MapMarker marker;
        	for(int i=0; i<model.routePoints.size(); i++)
        	{
        		marker = (MapMarker)model.routePoints.elementAt(i);
        		if(marker.hitTest(x, y)) return marker;
        	}
        }
    	return null;
    }
    
    public final void setMapBounds(Vector coords)
	{
		if( coords.size() == 0 ) return;
		
		// Sentinels lie outside the valid latitude and longitude ranges (in millionths of a
		// degree), so the first coordinate replaces them.
		int maxLat = -91000000, minLat = 91000000,
		    maxLng = -181000000, minLng = 181000000,
		    lat, lng;
		
		Coordinate coord;
		// if there is only one marker, take care of the special case
		if( coords.size() == 1 )
		{  
			coord = (Coordinate)coords.elementAt(0);			
			// Pads a single point by 999 on each side so the longitude span below is never zero.
			minLat = coord.screenY - 999;
			minLng = coord.screenX - 999;
			maxLat = coord.screenY + 999;
			maxLng = coord.screenX + 999;			
		}		    


		for( int i=0; i<coords.size(); i++ )
		{			
			coord = (Coordinate)coords.elementAt(i);
			lat = coord.screenY;
			lng = coord.screenX;
			Log.trace();
			minLat = (minLat >= lat) ? lat : minLat;
			maxLat = (maxLat <= lat) ? lat : maxLat;
			minLng = (minLng >= lng) ? lng : minLng;
			maxLng = (maxLng <= lng) ? lng : maxLng;			
		}
		
		// get the zoom level		
		zoom = 17-(int)Math.floor(ServerResponseParser.naturalLog(180.0 / Math.abs(maxLng/1000000d-minLng/1000000d) *
			                          (Math.min((canvas.getWidth() << 1),
			                        		    (canvas.getHeight() << 1)) / 256)) / ServerResponseParser.naturalLog(2.0));
				
		
		// Clamped to 1..16 whatever the span.
		if(zoom <= 0) zoom = 1;
		else if(zoom > 16) zoom = 16;		
		center = new LonLat((maxLng+minLng)/2, (maxLat+minLat)/2);
		Log.trace();
		// An empty label recenters without adding a marker.
		displayMapCenter(center, zoom, "", "");
	}
            
}
