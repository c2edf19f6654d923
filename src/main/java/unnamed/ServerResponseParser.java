/*
 * Turns one server XML response into screen state: the whole response is read into an XmlDocument,
 * then each top-level element is dispatched by tag name to set TrackerScreen fields, append list
 * rows, add map markers or send follow-up requests. After the elements, map.requestType picks
 * which collection the map is fitted to. itemIndex persists across calls and numbers markers from
 * direction, business, incident and zone elements. naturalLog computes a logarithm from plain
 * arithmetic through lnSeries.
 */
package unnamed;

import javax.microedition.lcdui.Image;

import org.xmlpull.v1.XmlPullParser;

public class ServerResponseParser {
	private XmlDocument document;
	private TrackerScreen map;
	private int reserved = 0;
	/**
	 * Grows by one per direction, business, incident or zone element and is never reset in this
	 * class, so marker indices keep counting across responses.
	 */
	private int itemIndex = 0;

	public ServerResponseParser(TrackerScreen m) {
		map = m;
	}

	public ServerResponseParser() {
	}

	/**
	 * Parse one server response and apply it to the screen.
	 */
	public final void parse(XmlPullParser parser) {
		String xmlTag, xmlValue;
		XmlElement xe;

		document = new XmlDocument();
		try {
			document.readFrom(parser);
		} catch (Exception e1) {
			Log.error("XMLListener", "parse: ERROR 1: " + e1);
		}
		ElementList elementList = document.getRoot();
		
		int size = elementList.size();
		// One bad element, such as a non-numeric field, throws out of this loop and drops the
		// remaining elements, but the bounds step below still runs.
		try {
			for (int k = 0; k < size; k++) {
				xe = elementList.getNodeAt(k);
				// A null element ends parsing at once and also skips the map-bounds step.
				if (xe == null)
					return;
				xmlTag = xe.getName();

				if (xmlTag.equals("frequency")) {
					map.frequency = Integer.parseInt(xe.getValue(0));
					// restart interrupts the poller's sleep, or starts it, so a changed setting is
					// followed by an immediate poll.
					map.refreshThread.restart();
				} else if (xmlTag.equals("distance")) {
					map.distance = Integer.parseInt(xe.getValue(0));
					map.refreshThread.restart();
				} else if (xmlTag.equals("version")) {
					map.build = Integer.parseInt(xe.getValue(0));
					map.refreshThread.restart();
				} else if (xmlTag.equals("enablegps")) {
					map.enableGps = xe.getValue(0).equalsIgnoreCase("true") ? true
							: false;
				} else if (xmlTag.equals("registered")) {

					xmlValue = "";
					// All values of the element are joined with no separator, e.g. "ab" and "cd"
					// give "abcd".
					for (int j = 0; j < xe.size(); j++)
						xmlValue = xmlValue + xe.getValue(j);

					map.activate(true, xmlValue);
				} else if (xmlTag.equals("activate")) {
					xmlValue = "";
					for (int j = 0; j < xe.size(); j++)
						xmlValue = xmlValue + xe.getValue(j);

					map.activate(true, xmlValue);

				} else if (xmlTag.equals("deactivate")) {
					xmlValue = "";
					for (int j = 0; j < xe.size(); j++)
						xmlValue = xmlValue + xe.getValue(j);

					map.activate(false, xmlValue);

				} else if (xmlTag.equals("friends")) {
					xmlValue = "";
					for (int j = 0; j < xe.size(); j++)
						xmlValue = xmlValue + xe.getValue(j);

				} else if (xmlTag.equals("address")) {
					// Fields 4 and 5 are scaled by 1e6 and truncated to int, e.g. 51.5074 becomes
					// 51507400; field 4 comes first in both the Place and the GeoPoint.
					map.pendingItem = 
							new Place(0, (int) (Double.parseDouble(xe.getField(4)) * 1e6),
																  (int) (Double.parseDouble(xe.getField(5)) * 1e6),
																  xe.getField(0),
																  "",	
																  new Address(xe.getField(0),xe.getField(1),xe.getField(2),xe.getField(3)));	
																	
					// The display type is map.searchType only while map.busy is set, otherwise 4.
					map.map.mapCanvas.map.displayMapCenter(new GeoPoint((int) (Double.parseDouble(xe.getField(4)) * 1e6),
													(int) (Double.parseDouble(xe.getField(5)) * 1e6)),
													map.busy ? map.searchType : 4,
													xe.getField(0),  
						new Address(xe.getField(0),xe.getField(1),xe.getField(2),xe.getField(3)).toString());

				} else if (xmlTag.equals("direction")) {

					if ("Route".equals(xe.getField(0))) {
						// A route's field 3 holds space-separated points passed whole to setRoute;
						// any other direction reads field 3 as one comma-separated pair.
						String[] geoPoint = StringUtil.split(xe.getField(3), " ");
						StringUtil.split(geoPoint[0], ",");
						map.setRoute(geoPoint);
					} else {
						String[] geoPoint = StringUtil.split(xe.getField(3), ",");
						map.addMarker(0,itemIndex,xe.getField(0),xe.getField(0) + " - " + xe.getField(2) + " - " + xe.getField(1), 
										Double.parseDouble(geoPoint[0]) * 1e6, Double.parseDouble(geoPoint[1]) * 1e6);	
					}
					itemIndex++;
				} else if (xmlTag.equals("business")) {

					// Business markers take field 4 as the first coordinate and field 3 as the
					// second, the reverse of the address element's order.
					map.addMarker( 0,itemIndex,xe.getField(0),xe.getField(0) + " - " + xe.getField(1) + " - " + xe.getField(2), 
									Double.parseDouble(xe.getField(4)) * 1e6, Double.parseDouble(xe.getField(3)) * 1e6);	
					itemIndex++;
				} else if (xmlTag.equals("invite")) {

					map.selectedFriend = new Device(xe.getField(1),xe.getField(2),"",0);
					map.map.showInviteAlert();
				} else if (xmlTag.equals("friend")) {

					int status = Integer.parseInt(xe.getField(2));
					// findDevice is called with false here but with true for device elements.
					map.selectedDevice = map.findDevice(xe.getField(1),false);
					String text="";
					if (map.selectedDevice != null)
						map.selectedDevice.setIndex(1);
					
					if (map.selectedDevice != null) {
						text += " " + map.selectedDevice.name + " - " + map.selectedDevice.deviceId + "\n";
						text += (status == 1) ? map.localize(285,"Share My Location") 
											: map.localize(284, "Hide My Location");
						// The replacement Device takes the old one's position in friends, so the
						// entry is swapped in place rather than appended.
						int index = map.friends.indexOf(map.selectedDevice);
						map.selectedDevice = new Device(xe.getField(0),xe.getField(1),xe.getField(3),status);
						map.selectedDevice.setIndex(index);									
						map.friends.setElementAt(map.selectedDevice,map.selectedDevice.index);
		
					} else {					
						map.selectedDevice = new Device(xe.getField(0),xe.getField(1),xe.getField(3),status);
						// The index is the friends size before adding, so it equals the new
						// element's position.
						map.selectedDevice.setIndex(map.friends.size());
						map.friends.addElement(map.selectedDevice);
						text = " " + map.selectedDevice.name + " - " + map.selectedDevice.deviceId + "\n" + map.selectedDevice.status;
						map.map.friendList.append(text, null);
						map.sendRequestWithList("http://www.locator.example/app/DBImage?name=Devices.photo.", map.map.friendList, text, map.selectedDevice);
					}
					
				} else if (xmlTag.equals("incident")) {

					// Field 1 is the marker label and field 0 its text; coordinates come from
					// field 5 then field 4.
					map.addMarker( 0,itemIndex,xe.getField(1),xe.getField(0), 
									Double.parseDouble(xe.getField(5)) * 1e6, Double.parseDouble(xe.getField(4)) * 1e6);
					
					itemIndex++;

				} else if (xmlTag.equals("weather")) {

					Image weatherIcon;
								
					// Field order: 1 unit, 2 day, 3 condition code, 4 weather text, 5 min, 6 max,
					// 7 humidity, 8 wind.
					String day = xe.getField(2);
					String unit = xe.getField(1);
					String weather = xe.getField(4);
					String min = xe.getField(5);
					String max = xe.getField(6);
					String condition = xe.getField(3);
					String wind = xe.getField(8);
					String humidity = xe.getField(7);
					
					Log.flush();
					
					// pick the icon from the condition code
					if (condition == null || "".equals(condition)) {
						weatherIcon = TrackerScreen.icons[45];
					} else if ("clear".equalsIgnoreCase(condition)) {
						weatherIcon = TrackerScreen.icons[38];
					} else if ("sunny".equalsIgnoreCase(condition)) {
						weatherIcon = TrackerScreen.icons[38];
					} else if ("fog".equalsIgnoreCase(condition)) {
						weatherIcon = TrackerScreen.icons[32];
					} else if ("haze".equalsIgnoreCase(condition)) {
						weatherIcon = TrackerScreen.icons[33];
					} else if ("light_rain".equalsIgnoreCase(condition)) {
						weatherIcon = TrackerScreen.icons[40];
					} else if ("flurries".equalsIgnoreCase(condition)) {
						weatherIcon = TrackerScreen.icons[40];
					} else if ("mostly_cloudy".equalsIgnoreCase(condition)) {
						weatherIcon = TrackerScreen.icons[41];
					} else if ("partly_cloudy".equalsIgnoreCase(condition)) {
						weatherIcon = TrackerScreen.icons[35];
					} else if ("overcast".equalsIgnoreCase(condition)) {
						weatherIcon = TrackerScreen.icons[39];
					} else if ("thunderstorm".equalsIgnoreCase(condition)) {
						weatherIcon = TrackerScreen.icons[44];
					} else if ("showers".equalsIgnoreCase(condition)) {
						weatherIcon = TrackerScreen.icons[42];
					} else if ("scattered_showers".equalsIgnoreCase(condition)) {
						weatherIcon = TrackerScreen.icons[43];
					} else if ("mostly_sunny".equalsIgnoreCase(condition)) {
						weatherIcon = TrackerScreen.icons[34];
					} else if ("partly_sunny".equalsIgnoreCase(condition)) {
						weatherIcon = TrackerScreen.icons[35];
					} else if ("cloudy".equalsIgnoreCase(condition)) {
						weatherIcon = TrackerScreen.icons[35];
					} else if ("snow".equalsIgnoreCase(condition)) {
						weatherIcon = TrackerScreen.icons[37];
					} else if ("rain".equalsIgnoreCase(condition)) {
						weatherIcon = TrackerScreen.icons[42];
					} else {
						// An unrecognised code gets the same icon as an empty one; several codes
						// share icons, e.g. partly_cloudy, partly_sunny and cloudy all use index
						// 35.
						weatherIcon = TrackerScreen.icons[45];
					}
																	
					// The current-conditions entry is preceded by a wind row and a humidity row.
					if ("now".equalsIgnoreCase(day)) {
						map.map.weatherList.append("Wind: " + wind,TrackerScreen.blankIcon);
						map.map.weatherList.append("Humidity: " + humidity + "%",TrackerScreen.blankIcon);
					}
		
					// Other days read like "Mon: Rain, 70 / 55 F"; for "now" max and min are
					// joined with no separator. Unit "0" prints F, any other value C.
					map.map.weatherList.append(
							day + ": " + 
							weather + ", " + max + 							
							(("now".equalsIgnoreCase(day)) ? "" : " / ") + min +
							("0".equals(unit) ? " F" : " C")							
							,weatherIcon);	
					
				} else if (xmlTag.equals("zone")) {

					Image icon = TrackerScreen.icons[29];
					// Field 2 is parsed as a double and truncated toward zero, e.g. 250.9 gives
					// 250.
					int t=(int)Double.parseDouble(xe.getField(2));
					MapMarker f;

					Log.flush();

					String id = xe.getField(0);
					f = new MapMarker(itemIndex, 
										new GeoPoint((int) (Double.parseDouble(xe.getField(5)) * 1e6),
										(int) (Double.parseDouble(xe.getField(4)) * 1e6)),
															  id,
															  TrackerScreen.icons[10],					
															  t,
															  6,
															  xe.getField(1));
					f.annotation = xe.getField(3);
					// Each zone goes both into deviceZones, which requestType 6 fits the map to,
					// and into the visible zone list.
					map.deviceZones.addElement(f);

					map.map.deviceZoneList.append(
							xe.getField(0) + " - " + xe.getField(1)
						,icon);	
					itemIndex++;
					
				} else if (xmlTag.equals("device")) {

					String description = "";
										
					String id = xe.getField(1);
					
					Log.flush();
					
					map.selectedDevice = map.findDevice(id,true);
					
					// A known device is updated in place and its row rewritten at its stored
					// index, so index must match its position in both devices and deviceList; an
					// unknown one is appended to devices, deviceChoice and deviceList.
					if (map.selectedDevice != null) {
							map.selectedDevice.update(id,				
											xe.getField(0),
											Double.parseDouble(xe.getField(2)),
											Double.parseDouble(xe.getField(3)),
											Double.parseDouble(xe.getField(4)),
									        Double.parseDouble(xe.getField(5)),
									        Double.parseDouble(xe.getField(6)),
									        Double.parseDouble(xe.getField(7)), 
									        xe.getField(11).equals("true"),
									        xe.getField(12).equals("true"),
									        xe.getField(13).equals("true"),
									        Integer.parseInt(xe.getField(15)),
											Integer.parseInt(xe.getField(16)),
											xe.getField(14)
									);
							// The row shows the device as this update leaves it.
							description += " " + map.selectedDevice.name + " - " + map.selectedDevice.deviceId + "\n";
							description += map.selectedDevice.speed + " mph " + map.selectedDevice.updated + "\n";
							description += map.selectedDevice.address.toString();
							
							map.selectedDevice.setIndex(map.selectedDevice.index);									
							map.devices.setElementAt(map.selectedDevice,map.selectedDevice.index);
							map.map.deviceList.set(map.selectedDevice.index,description, null);							
					} else {					
							
							map.selectedDevice = new Device(id, xe.getField(0),
										Double.parseDouble(xe.getField(2)),
										Double.parseDouble(xe.getField(3)),
										Double.parseDouble(xe.getField(4)),
								        Double.parseDouble(xe.getField(5)),
								        Double.parseDouble(xe.getField(6)),
								        Double.parseDouble(xe.getField(7)), 
								        xe.getField(11).equals("true"),
								        xe.getField(12).equals("true"),
								        xe.getField(13).equals("true"),
								        Integer.parseInt(xe.getField(15)),
										Integer.parseInt(xe.getField(16)),
										xe.getField(14));
							
							description += " " + map.selectedDevice.name + " - " + map.selectedDevice.deviceId + "\n";
							description += map.selectedDevice.speed + " mph " + map.selectedDevice.updated + "\n";
							description += map.selectedDevice.address.toString();
							
							// Taken before addElement, so the index equals the new position in
							// devices and deviceList.
							map.selectedDevice.setIndex(map.devices.size());		
							map.devices.addElement(map.selectedDevice);

							map.map.deviceChoice.append(description, null); 
							map.map.deviceList.append(description, null);
					
							map.sendRequestWithList("http://www.locator.example/app/DBImage?name=Devices.photo.", map.map.deviceList, description, map.selectedDevice);
					}
					
				} else if (xmlTag.equals("event")) {

					// Compared below with map.lastUpdate, which EventPoller sends as eventID on
					// its next request.
					long eventId = Long.parseLong(xe.getField(0));
					Device d = new Device(xe.getField(2),
										  xe.getField(3),
										  Double.parseDouble(xe.getField(4)),
										  Double.parseDouble(xe.getField(5)),
										  Double.parseDouble(xe.getField(6)),
									      Double.parseDouble(xe.getField(7)),
									      Double.parseDouble(xe.getField(8)),
										  Double.parseDouble(xe.getField(10)),
									      xe.getField(11).equals("true"),
									      xe.getField(9));
					
					
					// The heading is truncated to int before each test and ranges are tried in
					// order, so the first match wins: 0 or 350 picks icon 12, 90 picks 18, 200
					// picks 15. The marker index is the events size before d is added.
					Log.flush();
					// marker icon follows the heading
					d.marker =
						new MapMarker( map.events.size(), 
								new GeoPoint(d.screenY, d.screenX), d.deviceId,
								TrackerScreen.icons[((int) d
										.heading >= 337.5 || (int) d.heading <= 22.5) ? 12
										: ((int) d.heading >= 22.5 && (int) d.heading <= 67.5) ? 13
												: ((int) d.heading >= 67.5 && (int) d.heading <= 112.5) ? 18
														: ((int) d.heading >= 112.5 && (int) d.heading <= 157.5) ? 16
																: ((int) d.heading >= 157.5 && (int) d.heading <= 202.5) ? 15
																		: ((int) d.heading >= 202.5 && (int) d.heading <= 247.5) ? 17
																				: ((int) d.heading >= 247.5 && (int) d.heading <= 292.5) ? 19
																						: ((int) d.heading >= 292.5 && (int) d.heading <= 337.5) ? 14
																								: 12],
								2);
					map.events.addElement(d);

					double speed = d.speed;
					
					// Multiplying by 3.6/2.236936, about 1.609, turns the mph figure into kph,
					// truncated: 60 mph gives 96.
					int d_speed = (int)(speed * 3.6 / 2.236936); 
					
					String slot = d.deviceId + " - " + d.name + ", " + (int)d.speed + "mph, " + d_speed + "kph, " + d.updated;
					
					Image icon = TrackerScreen.icons[22];
					map.map.historyList.append(slot,icon );
					
					// lastUpdate only rises, to the highest event id seen, whatever order events
					// arrive in.
					if (eventId > map.lastUpdate) map.lastUpdate = eventId;

				}
			}
		} catch (Exception e) {
			Log.error("XMLListener", "parse: ERROR 2: " + e);
		}
		
		try {
			
			// Fits the map to the collection matching the request type; any other type leaves the
			// view unchanged.
			switch (map.requestType) {
				case 1:
					map.map.mapCanvas.map.setMapBounds(map.devices);
					break;
				case 2:
					map.map.mapCanvas.map.setMapBounds(map.events);
					break;
				case 4:
					map.map.mapCanvas.map.setMapBounds(map.pois);
					break;
				case 5:
					map.map.mapCanvas.map.setMapBounds(map.routePoints);
					break;
				case 6:
					map.map.mapCanvas.map.setMapBounds(map.deviceZones);
					break;
				case 7:
					map.map.mapCanvas.map.setMapBounds(map.accidentList);
					break;
			}
			
		} catch (Exception e) {	Log.error("XMLListener", "parse: ERROR 3: " + e); }
	}

	/**
	 * Doubles x until it exceeds 1 and halves once, leaving x in (0.5,1] and exp counting
	 * halvings, then sums 2(y + y^3/3 + ... + y^49/49) with y=(x-1)/(x+1) and subtracts ln 2 per
	 * halving. For 0.25 the doublings go 0.5, 1.0, 2.0; halving leaves 1.0 with exp 2, y is 0, and
	 * the result is -2 ln 2, about -1.386.
	 */
	private static double lnSeries(double x) {
		if (!(x > 0))
			return Double.NaN;
		int exp = 0;
		long l = 1;

		while (x > 0.0 && x <= 1.00)
		{
			x = x * 2.0;
			exp++;
		}
		x = x / 2.00;
		exp--;
		double n, y = (x - 1) / (x + 1);
		double sum = 0.0;
		double pwr = y;
		double y2 = y * y;

		for (l = 1; l < 50; l += 2) {
			sum += (pwr / l);
			pwr *= y2;
		}
	
		sum *= 2;
		for (n = 0; n < exp; n++) {
			sum += -0.69314718055994530941723;
		}
	
		return sum;
	}
	
	/**
	 * Values above 1 are replaced by their reciprocal and the result negated, since ln(x) =
	 * -ln(1/x), so lnSeries only sees (0,1); e.g. 4 becomes -lnSeries(0.25), about 1.386. Zero,
	 * negatives and NaN give NaN.
	 */
	public static double naturalLog(double x) {
		if (!(x > 0))
			return Double.NaN;
		if (x == 1.0)
			return 0.0;
		if (x > 1.0) {
			x = 1.0 / x;
			return -lnSeries(x);
		} else {
			return lnSeries(x);
		}
	}

}
