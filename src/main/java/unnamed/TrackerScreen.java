/*
 * Holds the tracker's settings and session state and builds the query strings for the friends,
 * device, zone, weather, accident, address and direction endpoints, sending them through the
 * inherited sendRequest and sendRequestWithData. Most request methods first set requestType and
 * clear the matching result Vector and on-screen list. addMarker and setRoute then file incoming
 * results into the collections that the current requestType selects, so requestType is shared
 * state that links a request to its results. startSession must run before the searches that append
 * langQuery or mapsysStr. The settings are saved and restored by writeState and readState after
 * the superclass's own fields.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Date;
import java.util.Vector;

import com.soltavex.j2me.TrackerMidlet;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.pim.PIM;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParserException;

public final class TrackerScreen extends Settings implements Callback
{
   /**
    * Midlet whose lists, choices and canvas the request methods clear, fill and repaint.
    */
   public TrackerMidlet map;
   public Device selectedDevice;
   public Vector devices, friends;
   public Device selectedFriend;
   public Vector zones;
   public Vector trackedItems;
   public Place pendingItem;

   public boolean buttonPressed;
   public String sessionToken = "";
   public long lastUpdate;
   public String langQuery;
   /**
    * Selects where addMarker files results: 4 address search, 5 directions, 7 accidents, 11 home;
    * 1, 3 and 6 are set by device list, device selection and zone requests.
    */
   public int requestType;
   public Vector pois;
   public Vector deviceZones;
   public Vector accidentList;
   public Vector routePoints;
   public Vector directionResults;
   public Vector markerList;

   public static Image[] icons;
   public static Image naIcon;
   public static Image blankIcon;
   public static Image selectedIcon;
   public static Image homeIcon;
   public static Image pinButtonIcon;

   public int mode;
   public int mapSys;
   public int pageIndex;
   public int weaDays;
   public int searchRadius;
   public int searchType;
   public int refreshInterval;
   public boolean autoRefresh = true;
   public boolean friendsTracking = true;

   public boolean dialogBoolean = false;
   public PoiManager markerStore;
   public OverlayRenderer locationService;
   EventPoller refreshThread;
   public Vector photoUrls;
   public Vector events;
   public PIM pim = PIM.getInstance();
   private String mapsysStr;
   private ServerResponseParser parser;
   public boolean busy;
   public String historyDate;
   public Vector contacts;

   public TrackerScreen()
   {
      // Runs before the poller is built, so EventPoller receives the default interval of 60.
      initDefaults();

      trackedItems = new Vector();
      markerStore = new PoiManager(this);

      markerList = new Vector();
      devices = new Vector();
      events = new Vector();
      friends = new Vector();

      refreshThread = new EventPoller(this, refreshInterval);
   }

   public final void initDefaults()
   {
      super.initDefaults();

      mode = 0;
      mapSys = 1;
      pageIndex = 0;
      weaDays = 5;
      searchRadius = 10;
      searchType = 4;
      refreshInterval = 60;
      autoRefresh = true;
   }

   public final void startSession()
   {
      // With languageCode "en" this gives "&lang=en", which weather, address and direction
      // requests append.
      langQuery = new StringBuffer("&lang=").append(languageCode).toString();
      setUnitSystem(mapSys);
   }

   public final void setUnitSystem(int sType)
   {
      Log.debug("ConfigManager", new StringBuffer("> setMapSys - sType:").append(sType).toString());

      mapSys = sType;
      // mapSys indexes MapResources.tileFormats, so it must be below that array's length; the
      // default 1 gives "&units=" followed by tileFormats[1].
      mapsysStr = new StringBuffer("&units=").append(MapResources.tileFormats[mapSys]).toString();
   }

   public final void loadIcons()
   {
      // Sized to markerIcons.length, but the loops below fill indices 0 to 45, so that array needs
      // at least 46 names.
      icons = new Image[MapResources.markerIcons.length];

      try
      {
         naIcon = Image.createImage("/images/na.png");
         pinButtonIcon = Image.createImage("/images/map_btn_pin.png");

         blankIcon = Image.createImage("/images/blank.png");

         int i;

         // Indices 0 to 19 load from /images/ and 20 to 45 from /images/icons/.
         for (i = 0; i <= 19; i++)
         {
            icons[i] = Image.createImage(new StringBuffer("/images/").append(MapResources.markerIcons[i]).append(".png").toString());
         }

         for (i=20; i <= 45; i++)
         {
            Log.trace();
            icons[i] = Image.createImage(new StringBuffer("/images/icons/").append(MapResources.markerIcons[i]).append(".png").toString());
         }

         // Any failed load jumps to the catch, leaving later icons null and selectedIcon unset.
         selectedIcon = icons[30];
      }
      catch (Exception ex)
      {
         Log.error("ConfigManager", new StringBuffer("Error: ").append(ex).toString());
      }

      Log.debug("ConfigManager", new StringBuffer("readIcons: icons:").append(MapResources.markerIcons.length).toString());
   }

   /**
    * Synchronized because parser and document are shared fields replaced on every call. Parse
    * errors are logged and swallowed, so callers get no failure signal.
    */
   public final synchronized void parseResponse(InputStream istr)
   {
      try
      {
         parser = new ServerResponseParser(this);

         document = new KXmlParser();
         // InputStreamReader without a charset decodes with the platform default encoding.
         InputStreamReader reader = new InputStreamReader(istr);
         document.setInput(reader);

         parser.parse(document);
      }
      catch (XmlPullParserException e)
      {
         Log.warn("ConfigManager", new StringBuffer("parseResponse - XmlPullParserException: ").append(e).toString());
      }
      catch (Exception e1)
      {
         Log.warn("ConfigManager", new StringBuffer("parseResponse - Exception: ").append(e1).toString());
      }
   }

   public final void requestFriends(String cmd, String email, int status)
   {
      StringBuffer sBuffer = new StringBuffer();
      sBuffer.append("http://www.service.example/api/friends?")
             .append("type=").append("A")
             .append("&amode=").append("T")
             .append("&cmd=").append(cmd)
             .append("&account=").append(account)
             .append("&coco=").append(companyCode)
             .append("&deviceID=").append(phoneNumber)
             .append("&friend=").append(email);

      // A status of 0 leaves the status parameter out of the query.
      if (status != 0)
      {  sBuffer.append("&status="); sBuffer.append(status); }

      sendRequest(sBuffer.toString(), "", false, false, false);
   }

   public final void fetchUrl(String url)
   {
      Log.trace();
      // The upload runs on its own thread, so this returns at once.
      Thread t = new Thread(new ImageUploader(this, url));
      t.start();
   }

   public final void requestDeviceList()
   {
      Log.debug("ConfigManager", "> requestDeviceList");
      requestType = 1;

      // The stored devices and both on-screen lists are emptied before the request, so no entries
      // from an earlier list remain.
      devices.removeAllElements();

      map.deviceList.deleteAll();
      map.deviceChoice.deleteAll();

      sendRequest("http://www.service.example/api/datamgr?ver=", "", false, false, true);
   }

   public final void requestDeviceZones()
   {
      Log.debug("ConfigManager", "requestDeviceZones");
      requestType = 6;
      deviceZones = new Vector();
      map.deviceZoneList.deleteAll();

      // The zones parameter is sent with an empty value; selectedDevice must be set, or reading
      // deviceId throws.
      String json = new StringBuffer()
                        .append("zones=").append("")
                        .append("&deviceID=").append(selectedDevice.deviceId)
                        .toString();

      map.mapCanvas.repaint();
      sendRequest(new StringBuffer("http://www.service.example/api/datamgr?").append(json).toString(), "", false, false, true);
   }

   public final void requestWeather(double lat, double lon, String location)
   {
      String dateString = StringUtil.formatDate(new Date());
      Log.debug("ConfigManager", new StringBuffer("> requestWeather - lat:").append(lat).append(", lng:").append(lon).append(", date:").append(dateString).append(", days:").append(weaDays).toString());
      // A position of exactly 0,0 is treated as no position: the call is logged and nothing is
      // sent. Unlike the other searches, requestType is left unchanged.
      if (lat == 0 && lon == 0) return;
      
      map.weatherList.deleteAll();
      // The location label becomes the first entry of the freshly cleared weather list.
      map.weatherList.append(location, null);
      map.mapCanvas.repaint();

      sendRequestWithData("http://www.service.example/api/geo?cmd=wea&lat=" + lat + "&lng=" + lon, langQuery, "", false, false, true);
   }

   public final void requestAccidents(double lat, double lon)
   {
      Log.debug("ConfigManager", new StringBuffer("> requestAccidents - lat:").append(lat).append(", lng:").append(lon).toString());
      if (lat == 0 && lon == 0) return;

      // A new Vector is needed because addMarker adds markers to accidentList while requestType is
      // 7.
      accidentList = new Vector();
      requestType = 7;
      map.trafficList.deleteAll();
      map.mapCanvas.repaint();

      sendRequest("http://www.service.example/api/geo?cmd=acc" , "&lat=" + lat + "&lng=" + lon + "&radius=" +  searchRadius, false, false, true);
   }

   public final void addressSearch(String addr)
   {
      Log.debug("ConfigManager", new StringBuffer("> addressSearch - address:").append(addr).toString());
      // Results with requestType 4 go to pois and the business list through addMarker.
      requestType = 4;
      map.mapCanvas.repaint();

      // MapResources.ADDRESS_SEARCH is the value recorded for this search.
      searchType = MapResources.ADDRESS_SEARCH;
      sendRequestWithData("http://www.service.example/api/geo?cmd=add&q=" + GeoUtil.urlEncode(addr), langQuery, "", false, false, true);
   }

   public final void directionSearch(String fromAddr, String toAddr, String options)
   {
      Log.trace();
      requestType = 5;

      // Both vectors are replaced here because setRoute and addMarker append to them without
      // creating them.
      routePoints = new Vector();
      directionResults = new Vector();
      map.directionsList.deleteAll();

      map.mapCanvas.repaint();

      sendRequest(new StringBuffer()
                  .append("http://www.service.example/api/geo?cmd=dir")
                  .append("&from=").append(GeoUtil.urlEncode(fromAddr))
                  .append("&to=").append(GeoUtil.urlEncode(toAddr))
                  .append(options)
                  .append(mapsysStr)
                  .append(langQuery).toString(), "", false, false, true);
   }

   public final void addMarker(int pinType, int reliability, String id, String desc,
                         double lat, double lng)
   {
      Log.trace();

      Image icon;
      // Default icon; request types 11 and 7 override it below.
      icon = icons[10];
      if (requestType == 11)    icon = homeIcon;
      if (requestType == 7)  icon = icons[5];

      // The double coordinates are cast to int, truncating toward zero, e.g. 12345678.9 becomes
      // 12345678.
      MapMarker marker = new MapMarker(reliability, new GeoPoint((int)lat, (int)lng), id, icon, requestType);
      marker.annotation = desc;

      // request types: 4 address search, 5 directions, 7 accidents
      switch (requestType)
      {
         // Request types other than 11, 4, 5 and 7 build a marker but store it nowhere.
         case 11:
            pois.addElement(marker);
            map.businessList.append(desc, homeIcon);
            break;

         case 4:
            pois.addElement(marker);
            map.businessList.append(desc, icons[24]);
            break;

         case 5:
            directionResults.addElement(marker);
            map.directionsList.append(desc, icons[26]);
            break;

         case 7:
            accidentList.addElement(marker);
            map.trafficList.append(desc, icons[0]);
            break;
      }
   }

   public final void setRoute(String[] coords)
   {
      Log.trace();

      for (int i = 0; i < coords.length; i++)
      {
         String[] loc;
         // Each entry is expected as "lat,lng"; entries that split to null are skipped, and the
         // marker id is the entry's position i, so ids may have gaps.
         if ((loc = StringUtil.split(coords[i], ",")) == null) continue;

         // Scaling by 1,000,000 and truncating turns "1.5,-2.25" into 1500000 and -2250000.
         double lat = Double.parseDouble(loc[0]) * 1000000;
         double lng = Double.parseDouble(loc[1]) * 1000000;

         Log.trace();

         MapMarker gp = new MapMarker(i, new GeoPoint((int)lat, (int)lng), "", icons[4], requestType);
         gp.annotation = coords[i];
         routePoints.addElement(gp);

      }
   }

   public final Device findDevice(String serial, boolean locr)
   {
      // locr true searches the owned devices, false the friends list.
      Vector devs = locr? devices : friends;

      for (int i = 0; i < devs.size(); i++)
      {
         Device dev = (Device)devs.elementAt(i);
         if (dev.deviceId.equals(serial))
         {
            // The match's list position is written into the device before it is returned, and the
            // first match wins; null means no entry's deviceId equals serial.
            dev.index = i;
            return dev;
         }
      }
      return null;
   }

   public final void selectDevice(Device device)
   {
      selectedDevice = device;
      requestType = 3;
      // requestType 3 marks the request that the restarted poller sends for the newly selected
      // device.
      refreshThread.restart();
   }

   public final void writeState(DataOutputStream ostr) throws IOException
   {
      // Fields are written after the superclass's own fields and must keep the same order and
      // types as readState, or restored settings land in the wrong fields.
      super.writeState(ostr);

      ostr.writeInt(mode);
      ostr.writeInt(mapSys);
      ostr.writeInt(pageIndex);
      ostr.writeInt(weaDays);
      ostr.writeInt(searchRadius);
      ostr.writeInt(searchType);
      ostr.writeInt(refreshInterval);
      ostr.writeBoolean(autoRefresh);
      ostr.writeBoolean(friendsTracking);
   }

   public final void readState(DataInputStream istr) throws IOException
   {
      super.readState(istr);

      // Reads back in exactly the order writeState uses.
      mode = istr.readInt();
      mapSys = istr.readInt();
      pageIndex = istr.readInt();
      weaDays = istr.readInt();
      searchRadius = istr.readInt();
      searchType = istr.readInt();
      refreshInterval = istr.readInt();
      autoRefresh = istr.readBoolean();
      friendsTracking = istr.readBoolean();
   }

   public final void onDestroy()
   {
   }

   public final void toggleFlag()
   {
      buttonPressed = !buttonPressed;
   }


   public final void addTrackedItem(Place item, boolean fromStore)
   {
      if (!fromStore)
      {
         // New items are stored in markerStore and take the id it returns; items that come from
         // the store keep their existing id.
         item.id = markerStore.add(item);
      }

      trackedItems.addElement(item);

      // The marker id is the count before appending, giving 0, 1, 2 and so on; GeoPoint receives
      // screenY then screenX, and the marker type is 8.
      MapMarker trackedItem = new MapMarker(markerList.size(), new GeoPoint(item.screenY, item.screenX), item.name, icons[25], 8);
      trackedItem.annotation = item.address.toString();
      markerList.addElement(trackedItem);

      // The same name and icon go to all three lists, so their positions stay aligned with
      // trackedItems.
      map.favoritePlacesChoice.append(item.name, icons[25]);
      map.favoritesChoice.append(item.name, icons[25]);
      map.favoriteList.append(item.name, icons[25]);
   }

   public static Font defaultFont()
   {
      Font font = MapResources.labelFont;
      // Platform type 2 uses the system default font instead of MapResources.labelFont.
      if (platformType == 2)
      {
         font = Font.getDefaultFont();
      }
      return font;
   } 
}
