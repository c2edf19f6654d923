/*
 * Holds the tracking agent's account details, preferences and platform type, and attaches them to
 * requests sent to the server. The constructor sets defaults and creates the GPS manager and two
 * HTTP senders; startLocationTracking then starts both senders, a tracking thread and the locator.
 * Requests are queued only after the user has agreed and been activated. writeState and readState
 * move preferences in one fixed order through the record store adapter created in initUrl.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import com.soltavex.j2me.TrackerMidlet;
import com.soltavex.j2me.AgentView;

import javax.microedition.global.ResourceManager;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Settings implements Callback {

	// 1 = generic, 2 = BlackBerry, 3 = Nokia
	public static int platformType = 1;
	public static String platformName;
	private ResourceManager resourceManager;
	public AgentView display;
	public TrackerMidlet gui;
	public String serviceUrl;
	protected XmlPullParser document;
	private ServerResponseParser parser;
	public HttpSender sender;
	private HttpSender receiver;
	public GpsManager locator;
	public String phoneNumber;
	public String account;
	public String username;
	public String locale;
	protected String languageCode;
	public String phoneName;
	public String companyCode;
	/**
	 * sendRequest and sendRequestWithList append notes, but only sendRequest clears it after
	 * queueing.
	 */
	public String notes = "";
	public String latitudeText;
	public String longitudeText;
	public String speedText;
	public String accuracyText;
	public String headingText;
	/**
	 * frequency becomes the location listener interval; distance is forced back to 100 whenever it
	 * falls outside 100 to 5000 on read or write.
	 */
	public int frequency = 60;
	public int distance = 100;
	public boolean enableGps;
	public boolean agreed;
	public boolean activated;
	public String gpsProvider = "gps";
	/**
	 * Only setAgentInfo raises this value, and it saves settings when it does.
	 */
	public int build = 550;
	public String agentName = "agent";
	public RecordStoreAdapter settings;

	/**
	 * Log.settings points at this instance once construction ends. initUrl must still run before
	 * setAgentInfo or activate, because both save through settings, and only initUrl creates it.
	 */
	public Settings() {
		initDefaults();
		sender = new HttpSender(this);
		receiver = new HttpSender(this);
		Log.settings = this;
	}

	public void initDefaults() {
		locator = new GpsManager();
		locator.init(this,this);
		platformType = 1;
		// platformType stays 1 when the platform property is absent or contains neither marker.
		if ((platformName = System.getProperty("microedition.platform")) != null) {
			if (platformName.indexOf("BlackBerry") != -1) {
				platformType = 2;
			} else if (platformName.indexOf("Nokia") != -1) {
				platformType = 3;
			}
		}
		frequency = 60;
		distance = 100;
		enableGps = false;
		agreed = false;
		activated = false;
		latitudeText = "";
		longitudeText = "";
		speedText = "";
		accuracyText = "";
		headingText = "";
		// Saved before the account form is filled in, so none may be null.
		account = username = phoneNumber = companyCode = phoneName = "";
	}

	public void initUrl() {
	 	this.serviceUrl = "http://www.service.example/gTraker/gps?ver=1.1";
		this.settings = new RecordStoreAdapter();
		this.settings.attachSettings(this);
	}

	/**
	 * A null or empty s falls back to the device locale, and languageCode falls back to en. If the
	 * resource manager cannot be created, locale becomes null, which makes localize return its
	 * defaults. A locale starting with he is rewritten as iw.
	 */
	public final void setLocale(String appName, String s) {
		Log.info("ConfigAgent", "> setLocale: " + appName + ", locale:" + s);	
		try {
			locale = s != null && s.length() > 0 ? s : System.getProperty("microedition.locale");
			languageCode = locale == null ? "en" : locale;
			resourceManager = ResourceManager.getManager(appName, locale);
		} catch (Throwable _ex) {
			locale = null;
		}
		locale = locale == null || !locale.startsWith("he") ? locale : "iw";
	}

	/**
	 * build only moves upward: an equal or lower i leaves it unchanged and skips saving, while
	 * agentName is replaced in every case.
	 */
	public final void setAgentInfo(String s, int i) {
		if (i > build) {
			build = i;
			settings.saveSettings();
		}
		agentName = s;
	}

	public final void startLocationTracking() {
		sender.start();
		receiver.start();
		new TrackingThread(this).start();
		Log.info("ConfigAgent", "> startLocTracking..");
		locator.start();
	}

	public final Point getCurrentLocation() {
		return locator.getCurrentLocation();
	}

	/**
	 * Appends the encoded identity parameters and notes, queues the message on sender, then clears
	 * notes; nothing is queued unless isReady returns true.
	 */
	public final void sendRequest(String reqUrl, String text, boolean flag, boolean flag1, boolean flag2) {
		Log.debug();
		if (!isReady())
			return;
		reqUrl = reqUrl + "&coco=" + param(companyCode) + "&dev=" + param(phoneNumber) + "&account=" + param(account) + "&lang=" + param(languageCode) + "&notes=" + param(notes);
		sender.enqueue(new PendingMessage(reqUrl, text, false, flag2, flag1));
		notes = "";
	}

	public final void sendRequestWithList(String reqUrl, List pathsList, String title, Device device) {
		Log.debug();
		if (!isReady())
			return;
		reqUrl = reqUrl + "&coco=" + param(companyCode) + "&dev=" + param(phoneNumber) + "&account=" + param(account) + "&lang=" + param(languageCode) + "&notes=" + param(notes);
		sender.enqueue(new PendingMessage(reqUrl, pathsList, device, title, true));
	}

	/**
	 * Unlike the other send methods, this one adds no language or notes, and s2 is appended
	 * exactly as given, without encoding.
	 */
	public final void sendRequestWithData(String reqUrl, String s2, String s3, boolean flag, boolean flag1, boolean flag2) {
		Log.debug();
		if (!isReady())
			return;
		reqUrl = reqUrl + "&coco=" + param(companyCode) + "&dev=" + param(phoneNumber) + "&account=" + param(account) + s2;
		sender.enqueue(new PendingMessage(reqUrl, s3, false, true, false));
	}

	private final boolean isReady() {
		return activated && agreed;
	}

	/**
	 * A null value stays null, and string concatenation turns it into the text null in the URL.
	 */
	private static String param(String value) {
		return value == null ? null : GeoUtil.urlEncode(value);
	}

	/**
	 * Synchronized so that replies are parsed one at a time; each call builds a fresh parser pair,
	 * and parse errors are only logged.
	 */
	public synchronized void parseResponse(InputStream inputStream) {
		try {
			this.parser = new ServerResponseParser((TrackerScreen) this);
			this.document = new KXmlParser();

			InputStreamReader inputReader = new InputStreamReader(inputStream);
			this.document.setInput(inputReader);
			this.parser.parse(this.document);
		} catch (XmlPullParserException parseException) {
			Log.error("ConfigAgent", "parseResponse: XmlPullParserException: " + parseException);
		} catch (Exception exception) {
			Log.error("ConfigAgent", "parseResponse: Exception: " + exception);
		}
	}

	/**
	 * The error alert stays until it is dismissed, after which the display returns to displayable.
	 */
	public final void showError(Displayable displayable, String s, String s1, boolean flag) {
		Alert alert = new Alert(s, s1, null, AlertType.ERROR);
		alert.setTimeout(Alert.FOREVER);
		display.getDisplay().setCurrent(alert, displayable);
	}

	/**
	 * Stores the activation state, shows it in the status view and saves all preferences.
	 */
	public final void activate(boolean flag, String s) {
		Log.info("ConfigAgent", "> activate: " + flag + ", msg: " + s);
		activated = flag;
		display.showStatus(flag, s);
		settings.saveSettings();
	}

	/**
	 * Sends identity and current position to the validation endpoint; positions are divided by
	 * 1E6, so a latitude of 1234567 is sent as 1.234567.
	 */
	public final boolean validate() {
		Point point = locator.getCurrentLocation();
		boolean flag = false;
		String reqUrl = "http://www.service.example/gTraker/validate?" + "dev=" + param(phoneNumber) + "&coco=" + param(companyCode) + "&account=" + param(account) + 
		"&username=" + param(username) + "&phonename=" + GeoUtil.urlEncode(phoneName) + "&lang=" + param(languageCode) + "&lat=" + point.latitude / 1E6D + "&lng=" + point.longitude / 1E6D;
		flag = validateUrl(reqUrl);
		return flag;
	}

	/**
	 * Returns true only when the server answers HTTP 200 and the body has been passed to
	 * parseResponse; any exception, or an IOException on the final close, gives false.
	 */
	private final boolean validateUrl(String reqUrl) {
		boolean flag = false;
		HttpConnection httpConnection = null;
		try {
			Log.debug();
			httpConnection = (HttpConnection) Connector.open(reqUrl);
			if (httpConnection.getResponseCode() == HttpConnection.HTTP_OK) {
				InputStream inputStream = httpConnection.openInputStream();
				parseResponse(inputStream);
				inputStream.close();
				flag = true;
			}
			httpConnection.close();
		} catch (Exception e) {
			Log.error("ConfigAgent", "validate: Exception: " + e);
		} finally {
			try {
				httpConnection.close();
			} catch (IOException ioexception) {
				flag = false;
				Log.warn("ConfigAgent", "validate: IOException: " + ioexception);
			} catch (Exception exceptionClose) {
				Log.warn("ConfigAgent", "validate: Exception closing connection: " + exceptionClose);
			}
		}
		return flag;
	}

	/**
	 * Field order must match readState exactly. Distance is reset before writing, so the stored
	 * value lies within 100 to 5000.
	 */
	public void writeState(DataOutputStream dataOutputStream) throws IOException {
		Log.info("ConfigAgent", "setUserPref - account: " + account + ", " + "username=" + username + ", " + "phone#: " + phoneNumber + ", " + 
				"phoneName: " + phoneName + ", " + "build: " + build + ", " + "freq: " + frequency + ", " + "dist: " + distance + ", " + 
				"enableGPS: " + enableGps + ", " + "agreed: " + agreed + ", " + "activated: " + activated);
		if (distance < 100 || distance > 5000)
			distance = 100;
		dataOutputStream.writeUTF(account);
		dataOutputStream.writeUTF(username);
		dataOutputStream.writeUTF(phoneNumber);
		dataOutputStream.writeUTF(companyCode);
		dataOutputStream.writeUTF(phoneName);
		dataOutputStream.writeInt(build);
		dataOutputStream.writeInt(frequency);
		dataOutputStream.writeInt(distance);
		dataOutputStream.writeBoolean(enableGps);
		dataOutputStream.writeBoolean(agreed);
		dataOutputStream.writeBoolean(activated);
	}

	/**
	 * A failing read throws after the earlier fields have already been replaced.
	 */
	public void readState(DataInputStream dataInputStream) throws IOException {
		account = dataInputStream.readUTF();
		username = dataInputStream.readUTF();
		phoneNumber = dataInputStream.readUTF();
		companyCode = dataInputStream.readUTF();
		phoneName = dataInputStream.readUTF();
		build = dataInputStream.readInt();
		frequency = dataInputStream.readInt();
		distance = dataInputStream.readInt();
		enableGps = dataInputStream.readBoolean();
		agreed = dataInputStream.readBoolean();
		activated = dataInputStream.readBoolean();
		if (distance < 100 || distance > 5000)
			distance = 100;
		Log.info("ConfigAgent", "getUserPref - account: " + account + ", " + "username=" + username + ", " + "phone: " + phoneNumber + ", " + 
				"phoneName: " + phoneName + ", " + "build: " + build + ", " + "freq: " + frequency + ", " + "dist: " + distance + ", " + 
				"enableGPS: " + enableGps + ", " + "agreed: " + agreed + ", " + "activated: " + activated);
	}

	/**
	 * Returns s when no locale is set, when the lookup throws, or when the key has no string.
	 */
	public final String localize(int i, String s) {
		if (locale == null)
			return s;
		String s1 = null;
		try {
			s1 = resourceManager.getString(i);
		} catch (Throwable _ex) {
			Log.warn("ConfigAgent", "R - ERROR - key:" + i);
		}
		if (s1 == null) {
			return s;
		}
		return s1;
	}

	/**
	 * Copies the five cached position strings into the gui labels, so gui must already be set.
	 */
	public void updateLabels() {
		gui.latitudeItem.setText(latitudeText);
		gui.longitudeItem.setText(longitudeText);
		gui.accuracyItem.setText(accuracyText);
		gui.speedItem.setText(speedText);
		gui.headingItem.setText(headingText);
	}
}
