/*
 * Drives the screens and commands of a GPS tracking MIDlet. The constructor creates the shared
 * TrackerScreen model and then every command, list, form and field. startApp wires these into
 * screens and picks the first one, and commandAction routes each command by comparing it, and
 * often the source screen, against the instances built here. Lists and choice groups are read by
 * selected index, and that index is then looked up in a model vector (devices, events,
 * trackedItems, markerList, pois, friends and others), so each list must hold its rows in the same
 * order as its vector. Positions are stored as integers in millionths of a degree and are divided
 * by 1000000.0 into "lat,lon" degree strings for directions, searches, weather and accidents. The
 * handle*Action methods serve marker popups, handleMenuAction serves phone keys and handleMapKey
 * serves taps on the bottom button row, and all of them share state kept in fields: the favorite
 * being edited, the directions target and the screen to return to.
 */
package com.soltavex.j2me;

import java.util.Date;
import java.util.Vector;

import javax.microedition.global.ResourceException;
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

import unnamed.ActionHandler;
import unnamed.Address;
import unnamed.ConfirmDialog;
import unnamed.Device;
import unnamed.GeoUtil;
import unnamed.Log;
import unnamed.LonLat;
import unnamed.MapCanvas;
import unnamed.MapManager;
import unnamed.MapMarker;
import unnamed.MapResources;
import unnamed.OverlayRenderer;
import unnamed.Place;
import unnamed.Point;
import unnamed.ResultListener;
import unnamed.Settings;
import unnamed.SmsService;
import unnamed.StringUtil;
import unnamed.TilePoint;
import unnamed.TrackerScreen;

/**
 * Controller of the tracking application's screens and commands.
 */
public final class TrackerMidlet implements MapResources, AgentView, ResultListener, CommandListener, ActionHandler {

    /**
     * Folder taken from the fileconn.dir.photos system property, or null when the platform reports
     * none; startApp adds the upload photo command to the map canvas only when it is not null.
     */
    public String photosDir;
    /**
     * Heading row of aboutForm, appended just before the about text.
     */
    private final StringItem titleItem = new StringItem("gOmniTracker ", "");
    /**
     * Fixed about text for aboutForm; the constructor also writes it to the log once setup has
     * finished without an exception.
     */
    private final StringItem aboutItem = new StringItem("", "Version: 1.2\nBuild ID: 556\nCopyright 2008-2010 by\nBrightpath Labs Inc.\n\nAll the map tiles and satellite images displayed by gOmniTraker are copyright by Yahoo, Microsoft, OpenStreet Maps, and their partners. All searches are performed using Google Maps search.\n\nUses the floating-point library copyright 2002-2005 by Sam Example, http://floatlib.example");
    /**
     * Support text, the last row of aboutForm after the agent and build line.
     */
    private final StringItem supportItem = new StringItem("\nSupport:\n", "   www.tracker.example\n    support@tracker.example\n");
    /**
     * Left x offset in pixels of the first bottom map button. drawMapButtons sets it to 15 or 5 on
     * every paint, and handleMapKey subtracts it before dividing by buttonSpacing, so hit testing
     * always follows the layout drawn last.
     */
    private int zoomX = 5;
    /**
     * Distance in pixels between the left edges of neighbouring bottom map buttons. drawMapButtons
     * multiplies by it to place buttons and handleMapKey divides by it to find the button under a
     * tap, so both stay in step only while a single value serves both.
     */
    private int buttonSpacing = 22;
    /**
     * Scratch index written by selectDevice and selectEvent; after either call it holds the
     * wrapped row that was selected in deviceList or historyList.
     */
    private int listIndex;
    /**
     * Read and written only through the static setSavedIndex and savedIndexOf accessors at the end
     * of the class.
     */
    private int savedIndex;
    /**
     * Screen that Back on directionsForm returns to. showDirections sets it to the list or form
     * that opened directions, and showDeviceDirections sets it to mapCanvas.
     */
    private Displayable directionsReturn;
    /**
     * Screen that the confirm dialog was last opened over, recorded by showConfirmDialog and
     * handed out by getPreviousScreen.
     */
    private Displayable previousScreen;
    /**
     * Directions target in degrees, not millionths. showDirections and showDeviceDirections set
     * it, and the directionsForm branch of commandAction formats it as the "lat,lon" target of the
     * route request.
     */
    private double targetLon;
    private double targetLat;
    /**
     * True when the user asked for directions from the chosen item. The directionsForm branch then
     * passes the target as the origin, swapping the arguments of directionSearch.
     */
    private boolean reversed;
    /**
     * Row of the favorite being edited or deleted. One index serves trackedItems, markerList,
     * favoriteList, favoritePlacesChoice and favoritesChoice together. fillFavoriteEditForm, the
     * delete command and handleFavoriteAction set it, and the edit save branch and
     * handleBackOrDone read it.
     */
    private int favoriteIndex;
    /**
     * Record id of the favorite being edited, copied by fillFavoriteEditForm so that the
     * replacement Place built on save keeps the same id for markerStore.update.
     */
    private int favoriteId;
    /**
     * Address of the item last chosen by showWeatherForecast; its toString goes with the weather
     * request, and it keeps its old value when no branch there matches.
     */
    private Address weatherLocation;
    private static final String SPACE_TEXT = " ";
    private static final String SAVE_TEXT = "Save";
    private static final String UPDATE_STATUS_TEXT = "Update My Status";
    private static final String EMAIL_TEXT = "Email";
    /**
     * Log tag for this class's messages, except the history and business request traces, which are
     * tagged ConfigManager.
     */
    private static final String LOG_TEXT = "gTrakeriRunner";
    /**
     * Default texts for validation alerts, passed to localize together with a text id; each alert
     * appends a period or extra hint to the localized result.
     */
    private static final String USER_NAME_IS_INVALID_PLEASE_TRY_AGAIN = "User name is invalid,\nplease try again.";
    private static final String PHONE_NAME_IS_INVALID_PLEASE_TRY_AGAIN = "Phone name is invalid,\nplease try again.";
    private static final String DEVICE_PHONE_NUMBER_IS_INVALID_PLEASE_TRY_AGAIN = "Device phone number is invalid,\nplease try again.";
    private static final String ACCOUNT_IS_INVALID_PLEASE_TRY_AGAIN = "Account is invalid,\nplease try again.";
    private static final String COUNTRY_CODE_IS_INVALID_PLEASE_TRY_AGAIN = "Country code is invalid,\nplease try again.";
    private static final String GO_TEXT = "Go";
    /**
     * Owning MIDlet, used for the Display, for platformRequest when registering or calling, and
     * for notifyDestroyed, notifyPaused and resumeRequest.
     */
    private MIDlet midlet;
    /**
     * Shared state and network front end. The constructor points model.map and model.display back
     * at this object, and several branches here reach their own lists through model.map, which is
     * the same instance.
     */
    public TrackerScreen model;
    /**
     * Display of the owning MIDlet; every screen change in this class goes through it, and
     * getDisplay returns it.
     */
    private Display display;
    /**
     * True when the microedition.pim.version property exists; only then does the invite form get
     * the Browse Phone Book command.
     */
    private boolean hasPimSupport = false;
    /**
     * Screen of the command now being handled, set first thing in commandAction. The Map Display,
     * place call, save and Back branches and showWeatherForecast choose their data source by
     * comparing it with the known screens.
     */
    public Displayable currentScreen;
    private boolean activationPending = false;
    /**
     * Map canvas, created in startApp rather than the constructor, so it is null before startApp
     * runs. OverlayRenderer, the privacy dialog and every centering call depend on it.
     */
    public MapCanvas mapCanvas;
    /**
     * One confirm dialog shared by the privacy policy and favorite deletion. Callers set the
     * button labels before each use because the two uses need different labels.
     */
    private ConfirmDialog confirmDialog;
    /**
     * SMS sender used by the Send SMS form and by the text message that goes out with a friend
     * invitation.
     */
    private final SmsService smsService = new SmsService();
    /**
     * commandAction matches commands by identity, so each branch only fires for the exact instance
     * created in buildCommandsAndScreens and added to screens in startApp.
     */
    private Command backCommand;
    private Command saveCommand;
    private Command continueCommand;
    private Command exitCommand;
    private Command nextCommand;
    private Command devicesCommand;
    private Command previousCommand;
    private Command myLocationCommand;
    private Command searchCommand;
    private Command favoritePlacesCommand;
    private Command helpCommand;
    private Command settingsCommand;
    private Command deviceHistoryCommand;
    private Command getHistoryCommand;
    private Command detailsCommand;
    private Command eventDetailsCommand;
    private Command trackDeviceCommand;
    private Command sendSmsCommand;
    private Command goCommand;
    private Command selectCommand;
    private Command saveFavoriteCommand;
    private Command editCommand;
    private Command deleteCommand;
    private Command searchFormCommand;
    private Command getDirectionsCommand;
    private Command mapDisplayCommand;
    private Command directionsFromCommand;
    private Command directionsToCommand;
    private Command placeCallCommand;
    private Command clearMapCommand;
    private Command deviceZonesCommand;
    private Command sendSmsFormCommand;
    private Command weatherCommand;
    private Command trafficCommand;
    private Command updateLocationCommand;
    private Command registerCommand;
    private Command manageFriendsCommand;
    private Command inviteFriendCommand;
    private Command uploadPhotoCommand;
    private Command updateStatusCommand;
    private Command sendInviteCommand;
    private Command hideLocationCommand;
    private Command shareLocationCommand;
    private Command removeFriendCommand;
    private Command acceptCommand;
    private Command denyCommand;
    private Command browsePhoneBookCommand;
    private Command chooseContactCommand;
    private Command chooseImageCommand;
    private Command updateStatusSubmitCommand;
    /**
     * Localized From and To captions. They are static, so every instance shares them and each run
     * of buildCommandsAndScreens replaces them. The directions screens put one on the location row
     * and the other on the near choice.
     */
    private static String fromLabel;
    private static String toLabel;
    /**
     * Forms are created once in buildCommandsAndScreens. Fixed forms get their items in startApp,
     * while deviceDetailsForm, directionsForm, searchBusinessForm, placemarkSearchForm and poiForm
     * are emptied with deleteAll and refilled each time they are shown.
     */
    private Form activationForm;
    private Form saveFavoriteForm;
    private Form editFavoriteForm;
    private Form deviceHistoryForm;
    private Form deviceDetailsForm;
    private Form eventDetailsForm;
    private Form accountForm;
    private Form gpsSettingsForm;
    private Form mapSettingsForm;
    private Form trackingSettingsForm;
    private Form findAddressForm;
    private Form searchBusinessForm;
    private Form placemarkSearchForm;
    private Form poiForm;
    private Form getDirectionsForm;
    private Form directionsForm;
    private Form sendSmsForm;
    private Form helpForm;
    private Form fastKeysForm;
    private Form deviceInfoForm;
    private Form historyInfoForm;
    private Form favoritePlacesForm;
    private Form settingsInfoForm;
    private Form searchesForm;
    private Form aboutForm;
    private Form registerForm;
    private Form inviteFriendForm;
    private Form updateStatusForm;
    private Form inviteForm;
    /**
     * Each list below is read by selected index, and the index is used directly in a model vector:
     * deviceList with devices, friendList with friends, favoriteList with trackedItems and
     * markerList, historyList with events, businessList with pois, directionsList with
     * directionResults, deviceZoneList with deviceZones and trafficList with accidentList.
     */
    public List deviceList;
    public List friendList;
    public List favoriteList;
    public List historyList;
    /**
     * Holds one row per entry of settingsItemIds; the settings switch in commandAction opens a
     * settings screen by its row number.
     */
    private List settingsList;
    private List changeLanguageList;
    /**
     * Search menu built from searchItemIds; openSearchScreen opens the screen for the selected
     * row.
     */
    private List searchList;
    public List directionsList;
    public List businessList;
    /**
     * Exclusive lists need an explicit command to act, so both carry Go and Back; Back from either
     * one returns to searchList.
     */
    private List searchResultsList;
    private List searchHistoryList;
    /**
     * Help menu built from helpItemIds; openHelpScreen opens one help form per row.
     */
    private List helpList;
    public List deviceZoneList;
    public List trafficList;
    public List weatherList;
    /**
     * imageList rows line up with model.photoUrls and contactList rows with model.contacts. Both
     * lists are cleared and then filled by loader threads started from commandAction.
     */
    public List imageList;
    public List contactList;

    // Text ids of the menu and choice entries
    private int[] settingsItemIds = {64, 63, 53, 73};
    /**
     * Three entries shared by fromChoice and toChoice. commandAction reads index 0 as the current
     * position, 1 as the map center and 2 as the typed address.
     */
    private int[] fromToChoiceIds = {191, 171, 138};
    /**
     * The same three entries plus 3 for a device taken from deviceChoice and 4 for a favorite
     * taken from favoritePlacesChoice. runSearch and the directionsForm branch switch on these
     * five indices.
     */
    private int[] nearChoiceIds = {191, 171, 138, 155, 161};
    /**
     * Eight ids in the order openHelpScreen expects: rows 0 to 7 open helpForm, fastKeysForm,
     * deviceInfoForm, historyInfoForm, favoritePlacesForm, settingsInfoForm, searchesForm and
     * aboutForm, whose titles use these same ids.
     */
    private int[] helpItemIds = {54, 57, 56, 55, 58, 60, 59, 39};
    /**
     * Row i of searchList opens case i of openSearchScreen; rows 0 to 3 open the find address,
     * business, placemark and get directions forms, whose titles use the first four ids.
     */
    private int[] searchItemIds = {52, 41, 49, 47, 61};
    /**
     * Fields of saveFavoriteForm. fillSavedPlaceForm fills them from model.pendingItem, and the
     * save branch reads them into a new Place.
     */
    private TextField favNameField;
    private TextField favPhoneField;
    private TextField favAddressField;
    private TextField favCityField;
    private TextField favStateField;
    private TextField favCountryField;
    /**
     * Fields of editFavoriteForm. fillFavoriteEditForm fills them from the selected favorite, and
     * the save branch builds the replacement Place from them.
     */
    private TextField editNameField;
    private TextField editPhoneField;
    private TextField editAddressField;
    private TextField editCityField;
    private TextField editStateField;
    private TextField editCountryField;
    /**
     * Account fields of accountForm. They are seeded from the model when built, seeded again when
     * Settings opens without a 12-character account, and copied into the model only after every
     * validation on save passes.
     */
    private TextField accountIdField;
    private TextField countryCodeField;
    private TextField phoneNumberField;
    private TextField userNameField;
    private TextField phoneNameField;
    /**
     * GPS settings fields; save parses them with Integer.parseInt into model.frequency and
     * model.distance.
     */
    private TextField gpsRefreshField;
    private TextField gpsDistanceField;
    /**
     * Tracking refresh field; save parses it into model.refreshInterval.
     */
    private TextField trackRefreshField;
    /**
     * Free text for the address search; an empty value is refused with a validation alert before
     * any request.
     */
    private TextField findAddressField;
    private TextField poiAddressField;
    /**
     * Business name searched for from searchBusinessForm; fillSearchBusinessForm appends it, and
     * an empty value is refused on search.
     */
    public TextField businessField;
    /**
     * Typed origin and destination, read only when fromChoice or toChoice has index 2 selected.
     */
    private TextField directionsFromAddressField;
    private TextField directionsToAddressField;
    /**
     * Typed place read by runSearch and by the directionsForm branch when their near choice has
     * index 2 selected.
     */
    public TextField nearAddressField;
    /**
     * SMS body of up to 500 characters, sent with the number shown in toDeviceItem.
     */
    private TextField messageField;
    /**
     * Forecast day count seeded from model.weaDays; the map settings save parses it back.
     */
    private TextField forecastDaysField;
    /**
     * Accident search range seeded from model.searchRadius; the map settings save parses it back.
     */
    private TextField accidentRangeField;
    /**
     * Fields of registerForm, up to 500 characters each.
     */
    private TextField firstNameField;
    private TextField lastNameField;
    private TextField emailField;
    private TextField passwordField;
    private TextField regAddressField;
    private TextField regCityField;
    private TextField regStateField;
    private TextField regPostalCodeField;
    private TextField regCountryField;
    private TextField mobileNumberField;
    /**
     * Invitee number, typed or filled by Choose Contact; Send Invite refuses an empty value.
     */
    private TextField inviteNumberField;
    /**
     * Status text; Update Status refuses an empty value and otherwise stores the text in
     * model.notes.
     */
    private TextField statusField;
    /**
     * Public coordinate items; startApp gives them a line break after each.
     */
    public StringItem latitudeItem;
    public StringItem longitudeItem;
    private StringItem latitudeInfoItem;
    private StringItem longitudeInfoItem;
    /**
     * Device id shown on deviceHistoryForm; Get History reads it back as the deviceID of the
     * request, so the history is for whatever id it last showed.
     */
    private StringItem deviceIdItem;
    /**
     * idItem through distanceItem are the value rows of deviceDetailsForm, filled and appended in
     * this order by fillDeviceDetails.
     */
    private StringItem idItem;
    private StringItem nameItem;
    private StringItem addressItem;
    private StringItem cityItem;
    private StringItem stateItem;
    private StringItem countryItem;
    private StringItem latitudeDetailItem;
    private StringItem longitudeDetailItem;
    private StringItem altitudeItem;
    private StringItem statusItem;
    public StringItem speedItem;
    public StringItem headingItem;
    public StringItem accuracyItem;
    private StringItem refreshRateItem;
    private StringItem distanceItem;
    /**
     * deviceItem through distanceDeviceItem belong to eventDetailsForm; fillHistoryDetails only
     * changes their texts, since startApp appends them once.
     */
    private StringItem deviceItem;
    private StringItem deviceNameItem;
    private StringItem deviceAddressItem;
    private StringItem cityDetailItem;
    private StringItem stateDetailItem;
    private StringItem countryDetailItem;
    private StringItem latitudeDeviceItem;
    private StringItem longitudeDeviceItem;
    private StringItem altitudeDeviceItem;
    private StringItem statusDeviceItem;
    private StringItem speedDeviceItem;
    private StringItem headingDeviceItem;
    private StringItem accuracyDeviceItem;
    private StringItem refreshRateDeviceItem;
    private StringItem distanceDeviceItem;
    /**
     * Read-only account display, refreshed when Settings opens with a 12-character account.
     */
    private StringItem accountIdItem;
    private StringItem phoneNumberItem;
    /**
     * Blank row in aboutForm that startApp fills with the agent name and build joined by a colon.
     */
    private StringItem emptyItem;
    /**
     * Caption row above the map provider choice on mapSettingsForm.
     */
    private StringItem providerItem;
    /**
     * Hints shown under the address field of findAddressForm, listing the address formats the
     * search accepts.
     */
    private StringItem formatHeaderItem;
    private StringItem formatItem1;
    private StringItem formatItem2;
    private StringItem formatItem3;
    private StringItem formatItem4;
    /**
     * First row of directionsForm: its label is the From or To caption, and its text names the
     * chosen target.
     */
    private StringItem directionsLocationItem;
    /**
     * Number the SMS goes to. It is set to a device id, and Send SMS reads the text back as the
     * destination.
     */
    private StringItem toDeviceItem;
    /**
     * Key legend text shown on fastKeysForm.
     */
    private StringItem helpKeysItem;
    private StringItem helpScrollItem;
    /**
     * Help texts, each alone on its own help form.
     */
    private StringItem deviceInfoItem;
    private StringItem historyInfoItem;
    private StringItem favoriteInfoItem;
    private StringItem settingsInfoItem;
    private StringItem searchesInfoItem;
    /**
     * Heading row of activationForm; the account save replaces its text with registeringMessage.
     */
    private StringItem activationStatusItem;
    private StringItem infoItem;
    /**
     * Message row of activationForm, written by showStatus.
     */
    private StringItem activationInfoItem;
    private StringItem shareInfoItem;
    /**
     * Invite text on inviteForm; showInviteAlert writes the inviting friend's name and id into it.
     */
    private StringItem inviteMessageItem;
    private StringItem updateStatusInfoItem;
    /**
     * Date for the history request. getDate is null until a date is chosen, and Get History
     * refuses that case.
     */
    private DateField historyDateField;
    /**
     * Provider index; it is kept in model.mode and MapManager.mapLayerType, and a change redraws
     * the map.
     */
    private ChoiceGroup mapProviderChoice;
    /**
     * Index 0 is imperial and 1 metric. It is seeded from model.mapSys and saved through
     * model.setUnitSystem.
     */
    private ChoiceGroup unitSystemChoice;
    /**
     * Index 0 is Fahrenheit and 1 Celsius, seeded from and saved to model.pageIndex.
     */
    private ChoiceGroup temperatureChoice;
    /**
     * Index 0 is Yes and 1 is No for model.enableGps and model.friendsTracking respectively.
     */
    private ChoiceGroup trackMeChoice;
    private ChoiceGroup friendsTrackingChoice;
    /**
     * Near choices of the three search forms, filled below with the five nearChoiceIds entries;
     * runSearch switches on their index.
     */
    private ChoiceGroup businessNearChoice;
    private ChoiceGroup placemarkNearChoice;
    private ChoiceGroup poiNearChoice;
    /**
     * Category for the placemark search; runSearch uses its index in poiQueryNames and
     * poiIconNames.
     */
    public ChoiceGroup categoryChoice;
    /**
     * Route method choices, filled from mapTypeIds; their index selects an entry of
     * queryTypeSuffixes.
     */
    private ChoiceGroup methodChoice;
    public ChoiceGroup directionsMethodChoice;
    /**
     * Origin and destination choices of getDirectionsForm, with the three fromToChoiceIds entries.
     */
    private ChoiceGroup fromChoice;
    private ChoiceGroup toChoice;
    /**
     * Origin or destination of directionsForm, depending on reversed, with the five nearChoiceIds
     * entries.
     */
    private ChoiceGroup directionsNearChoice;
    /**
     * Devices for the near option 3; runSearch and directionsForm use its index directly in
     * model.devices.
     */
    public ChoiceGroup deviceChoice;
    /**
     * Favorites for the near option 4, read by index in model.trackedItems. The edit save and
     * handleBackOrDone change row index of this choice and of favoritesChoice together with the
     * vectors.
     */
    public ChoiceGroup favoritePlacesChoice;
    public ChoiceGroup favoritesChoice;
    /**
     * Registering notice with blank lines around it, built once and shown in activationStatusItem
     * while the account is checked.
     */
    private static String registeringMessage;

    /**
     * Initializes the application screens for the given MIDlet.
     */
    public TrackerMidlet(MIDlet mIDlet) {

        // A ResourceException is only logged; any other Throwable is logged and turns into the
        // no-GPS-receiver status on activationForm.
        try {
            this.midlet = mIDlet;
            // The model is created first and given back references, because loadIcons, the locale
            // and the defaults are all read from it below.
            model = new TrackerScreen();
            model.map = this;
            model.display = this;

            // Initialize display
            this.display = Display.getDisplay(this.midlet);
            // Created before startApp, which sets this object as the dialog's controller and
            // listener.
            this.confirmDialog = new ConfirmDialog("Confirm");
            // Only whether the property exists matters, not its value.
            this.hasPimSupport = System.getProperty("microedition.pim.version") != null;
            // Stays null on platforms without a photos folder property, which keeps the upload
            // command off the map canvas.
            this.photosDir = System.getProperty("fileconn.dir.photos");

            // Icons are loaded before the screens are built, because the settings, search and help
            // menus take TrackerScreen.icons[21], [23] and [27] for their rows.
            model.loadIcons();
            // The locale is set before buildCommandsAndScreens, which takes every label through
            // localize.
            model.setLocale("gTrakerMidlet", "");
            // The defaults must exist before buildCommandsAndScreens, which seeds the account,
            // GPS, tracking, forecast and range fields from model values.
            model.initDefaults();
            model.initUrl();
            model.setAgentInfo("traker", 556);
            // Builds the commands and every screen object. A TextField seeded with a model value
            // longer than its maximum size would throw IllegalArgumentException here and land in
            // the catch below.
            buildCommandsAndScreens();

            // Load stored markers
            model.markerStore.load();
            // Reached only when every step above succeeded.
            Log.info(LOG_TEXT, "GTRAKER started - " + aboutItem.getText());
        } catch (ResourceException re) {
            Log.info(LOG_TEXT, "setup - " + re);
        } catch (Throwable t) {
            // showStatus puts this text on activationForm and adds Continue, which leads to the
            // privacy policy.
            showStatus(false, localize(120, "Sorry! No GPS reciever is detected on this device."));
            Log.error(LOG_TEXT, "setup - " + t);
        }
    }

    /**
     * Creates all commands, lists, forms and items.
     */
    private void buildCommandsAndScreens() {
        // Lower priorities come first in the platform menu. The type (BACK, EXIT or SCREEN) lets
        // the platform place each command, for example Back on a soft key.
        backCommand = new Command(localize(3, "Back"), Command.BACK, 0);
        saveCommand = new Command(localize(28, SAVE_TEXT), Command.SCREEN, 3);
        continueCommand = new Command(localize(15, "Continue"), Command.EXIT, 5);
        exitCommand = new Command(localize(15, "Exit"), Command.EXIT, 6);
        nextCommand = new Command(localize(24, "Next"), Command.SCREEN, 7);
        mapDisplayCommand = new Command(localize(12, "Map Display"), Command.SCREEN, 8);
        devicesCommand = new Command(localize(8, "Devices"), Command.SCREEN, 9);
        previousCommand = new Command(localize(26, "Previous"), Command.SCREEN, 10);
        manageFriendsCommand = new Command(localize(254, "Manage Friends"), Command.SCREEN, 11);
        myLocationCommand = new Command(localize(23, "My Location"), Command.SCREEN, 12);
        inviteFriendCommand = new Command(localize(256, "Invite Friend"), Command.SCREEN, 13);
        new Command(localize(12, "Map Display"), Command.SCREEN, 15);
        clearMapCommand = new Command(localize(4, "Clear Map"), Command.SCREEN, 17);
        searchCommand = new Command(localize(30, "Search"), Command.SCREEN, 18);
        uploadPhotoCommand = new Command(localize(257, "Upload My Photo"), Command.SCREEN, 19);
        updateStatusCommand = new Command(localize(255, UPDATE_STATUS_TEXT), Command.SCREEN, 20);
        favoritePlacesCommand = new Command(localize(16, "Favorite Places"), Command.SCREEN, 21);
        helpCommand = new Command(localize(21, "Help"), Command.SCREEN, 24);
        settingsCommand = new Command(localize(34, "Settings"), Command.SCREEN, 27);
        deviceHistoryCommand = new Command(localize(7, "Device History"), Command.SCREEN, 30);
        getHistoryCommand = new Command(localize(19, "Get History"), Command.SCREEN, 31);
        detailsCommand = new Command(localize(6, "Details"), Command.SCREEN, 32);
        eventDetailsCommand = new Command(localize(50, "Details"), Command.SCREEN, 33);
        trackDeviceCommand = new Command(localize(35, "Track Device"), Command.SCREEN, 34);
        sendSmsCommand = new Command(localize(33, "Send SMS"), Command.SCREEN, 35);
        sendSmsFormCommand = new Command(localize(33, "Send SMS"), Command.SCREEN, 36);
        placeCallCommand = new Command(localize(25, "Place Call"), Command.SCREEN, 37);
        new Command(localize(47, "Directions"), Command.SCREEN, 39);
        goCommand = new Command(localize(20, GO_TEXT), Command.SCREEN, 42);
        selectCommand = new Command(localize(31, "Select"), Command.SCREEN, 45);
        saveFavoriteCommand = new Command(localize(29, "Save as Favorite"), Command.SCREEN, 48);
        editCommand = new Command(localize(14, "Edit"), Command.SCREEN, 51);
        deleteCommand = new Command(localize(5, "Delete"), Command.SCREEN, 54);
        new Command(localize(70, "Change Language"), Command.SCREEN, 57);
        searchFormCommand = new Command(localize(30, "Search"), Command.SCREEN, 60);
        getDirectionsCommand = new Command(localize(18, "Get Directions"), Command.SCREEN, 63);
        directionsFromCommand = new Command(localize(9, "Directions from Here"), Command.SCREEN, 69);
        directionsToCommand = new Command(localize(10, "Directions to Here"), Command.SCREEN, 72);
        deviceZonesCommand = new Command(localize(38, "Device Zones"), Command.SCREEN, 78);
        trafficCommand = new Command(localize(1, "Traffic Accidents"), Command.SCREEN, 79);
        weatherCommand = new Command(localize(74, "Weather Forecast"), Command.SCREEN, 80);
        updateLocationCommand = new Command(localize(37, "Update Location"), Command.SCREEN, 81);
        registerCommand = new Command(localize(27, "Register"), Command.SCREEN, 82);
        hideLocationCommand = new Command(localize(258, "Hide My Location"), Command.SCREEN, 83);
        shareLocationCommand = new Command(localize(259, "Share My Location"), Command.SCREEN, 84);
        removeFriendCommand = new Command(localize(260, "Remove Friend"), Command.SCREEN, 85);
        acceptCommand = new Command(localize(265, "Accept"), Command.SCREEN, 86);
        denyCommand = new Command(localize(266, "Deny"), Command.SCREEN, 87);
        sendInviteCommand = new Command(localize(263, "Send Invite"), Command.SCREEN, 88);
        browsePhoneBookCommand = new Command(localize(261, "Browse Phone Book"), Command.SCREEN, 89);
        chooseImageCommand = new Command(localize(262, "Choose Image"), Command.SCREEN, 90);
        updateStatusSubmitCommand = new Command(localize(267, "Update Status"), Command.SCREEN, 92);
        chooseContactCommand = new Command(localize(283, "Choose Contact"), Command.SCREEN, 93);
        // The From and To captions are stored statically for the directions screens, which swap
        // them between rows.
        fromLabel = localize(106, "From");
        toLabel = localize(133, "To");
        localize(137, "Yes");
        localize(124, "No");

        // Lists
        deviceList = new List(localize(46, "Device List"), List.IMPLICIT);
        // IMPLICIT lists fire List.SELECT_COMMAND when a row is picked; commandAction treats that
        // like Select for settingsList, helpList and searchList.
        friendList = new List(localize(268, "Friend List"), List.IMPLICIT);
        favoriteList = new List(localize(51, "Favorite List"), List.IMPLICIT);
        historyList = new List(localize(45, "History Events"), List.IMPLICIT);
        settingsList = new List(localize(72, "Settings"), List.IMPLICIT);
        changeLanguageList = new List(localize(70, "Change Langauge"), List.EXCLUSIVE);
        searchList = new List(localize(68, "Search"), List.IMPLICIT);
        // EXCLUSIVE lists only mark a row and need a command such as Go to act on it.
        searchResultsList = new List(localize(61, "Search Results"), List.EXCLUSIVE);
        searchHistoryList = new List(localize(69, "Search History"), List.EXCLUSIVE);
        directionsList = new List(localize(47, "Directions"), List.IMPLICIT);
        helpList = new List(localize(54, "Help"), List.IMPLICIT);
        businessList = new List(localize(42, "Business List"), List.IMPLICIT);
        directionsList = new List(localize(47, "Directions"), List.IMPLICIT);
        deviceZoneList = new List(localize(75, "Device Zones"), List.IMPLICIT);
        trafficList = new List(localize(40, "Traffic Incidents"), List.IMPLICIT);
        weatherList = new List(localize(74, "Weather Forecast"), List.IMPLICIT);
        imageList = new List(localize(281, "Image List"), List.IMPLICIT);
        contactList = new List(localize(282, "Contact List"), List.IMPLICIT);


        // Now create forms to hold input fields
        saveFavoriteForm = new Form(localize(67, "Save as Favorite"));
        editFavoriteForm = new Form(localize(48, "Edit"));
        deviceHistoryForm = new Form(localize(44, "Device History"));
        deviceDetailsForm = new Form(localize(43, "Device Details"));
        eventDetailsForm = new Form(localize(50, "Event Details"));
        accountForm = new Form(localize(64, "My Account"));
        gpsSettingsForm = new Form(localize(53, "GPS Settings"));
        mapSettingsForm = new Form(localize(63, "Map Settings"));
        trackingSettingsForm = new Form(localize(73, "Tracking Settings"));
        findAddressForm = new Form(localize(52, "Find Address"));
        searchBusinessForm = new Form(localize(41, "Search Business"));
        placemarkSearchForm = new Form(localize(49, "Placemark Search"));
        poiForm = new Form(localize(65, "Point of Interests"));
        getDirectionsForm = new Form(localize(47, "Get Directions"));
        directionsForm = new Form(localize(47, "Directions"));
        sendSmsForm = new Form(localize(71, "Send SMS"));
        helpForm = new Form(localize(54, "Help"));
        fastKeysForm = new Form(localize(57, "Fast Keys"));
        deviceInfoForm = new Form(localize(56, "Device"));
        historyInfoForm = new Form(localize(55, "Device History"));
        favoritePlacesForm = new Form(localize(58, "Favorite Places"));
        settingsInfoForm = new Form(localize(60, "Settings"));
        searchesForm = new Form(localize(59, "Searches"));
        aboutForm = new Form(localize(39, "About"));
        registerForm = new Form(localize(66, "Register"));
        inviteFriendForm = new Form(localize(256, "Invite a Friend"));
        updateStatusForm = new Form(localize(255, UPDATE_STATUS_TEXT));
        inviteForm = new Form(localize(269, "An Invite"));
        // Title is fixed text, while the other forms take theirs from localize.
        activationForm = new Form("gTraker Activation");

        // Favorite input fields
        favNameField = new TextField(localize(238, "Name"), "", 50, TextField.ANY);
        // TextField constructors and setString throw IllegalArgumentException when the text
        // exceeds the maximum size, here 50 characters.
        favPhoneField = new TextField(localize(248, "Phone"), "", 50, TextField.ANY);
        favAddressField = new TextField(localize(138, "Address"), "", 50, TextField.ANY);
        favCityField = new TextField(localize(242, "City"), "", 50, TextField.ANY);
        favStateField = new TextField(localize(249, "State"), "", 50, TextField.ANY);
        favCountryField = new TextField(localize(243, "Country"), "", 50, TextField.ANY);
        editNameField = new TextField(localize(238, "Name"), "", 50, TextField.ANY);
        editPhoneField = new TextField(localize(248, "Phone"), "", 50, TextField.ANY);
        editAddressField = new TextField(localize(138, "Address"), "", 50, TextField.ANY);
        editCityField = new TextField(localize(242, "City"), "", 50, TextField.ANY);
        editStateField = new TextField(localize(249, "State"), "", 50, TextField.ANY);
        editCountryField = new TextField(localize(243, "Country"), "", 50, TextField.ANY);

        // Activation fields
        accountIdField = new TextField(localize(227, "Account ID"), model.account, 50, TextField.ANY);
        // Seeded from model values set by initDefaults; a null value gives an empty field.
        countryCodeField = new TextField(localize(199, "Country Code"), model.companyCode, 50, TextField.ANY);
        phoneNumberField = new TextField(localize(237, "Phone Number"), model.phoneNumber, 50, TextField.ANY);
        userNameField = new TextField(localize(244, "User Name"), model.username, 50, TextField.ANY);
        phoneNameField = new TextField(localize(216, "Phone Name"), model.phoneName, 50, TextField.ANY);
        // Integer settings are shown as decimal text and parsed back with Integer.parseInt on
        // save.
        gpsRefreshField = new TextField(localize(239, "Refresh Rate"), String.valueOf(model.frequency), 50, TextField.ANY);
        gpsDistanceField = new TextField(localize(234, "Distance"), String.valueOf(model.distance), 50, TextField.ANY);
        new TextField(localize(251, "Zoom Level"), String.valueOf(model.searchType), 50, TextField.ANY);
        trackRefreshField = new TextField(localize(239, "Refresh Rate"), String.valueOf(model.refreshInterval), 50, TextField.ANY);
        findAddressField = new TextField(localize(228, "Address"), "", 50, TextField.ANY);
        poiAddressField = new TextField(localize(228, "Address"), "", 50, TextField.ANY);
        businessField = new TextField(localize(231, "Business"), "", 50, TextField.ANY);
        new TextField(localize(228, "Address"), "", 50, TextField.ANY);
        new TextField(localize(123, "Near"), "", 50, TextField.ANY);
        directionsFromAddressField = new TextField(localize(228, "Address"), "", 50, TextField.ANY);
        directionsToAddressField = new TextField(localize(228, "Address"), "", 50, TextField.ANY);
        nearAddressField = new TextField(localize(228, "Address"), "", 50, TextField.ANY);
        // Fields from here on allow up to 500 characters.
        messageField = new TextField(localize(236, "Message"), "", 500, TextField.ANY);
        forecastDaysField = new TextField(localize(222, "Weather Forcase Days"), String.valueOf(model.weaDays), 500, TextField.ANY);
        accidentRangeField = new TextField(localize(207, "Traffic Accidents Range"), String.valueOf(model.searchRadius), 500, TextField.ANY);
        firstNameField = new TextField(localize(245, "First Name"), "", 500, TextField.ANY);
        lastNameField = new TextField(localize(246, "Last Name"), "", 500, TextField.ANY);
        emailField = new TextField(localize(244, EMAIL_TEXT), "", 500, TextField.ANY);
        passwordField = new TextField(localize(247, "Password"), "", 500, TextField.ANY);
        regAddressField = new TextField(localize(241, "Address"), "", 500, TextField.ANY);
        regCityField = new TextField(localize(242, "City"), "", 500, TextField.ANY);
        regStateField = new TextField(localize(249, "State"), "", 500, TextField.ANY);
        regPostalCodeField = new TextField(localize(250, "Postal Code"), "", 500, TextField.ANY);
        regCountryField = new TextField(localize(243, "Country"), "", 500, TextField.ANY);
        mobileNumberField = new TextField(localize(248, "Mobile Phone Number"), "", 500, TextField.ANY);
        inviteNumberField = new TextField(localize(272, "Type or browse Phone Number"), "", 500, TextField.ANY);
        statusField = new TextField(localize(273, "My Status"), "", 500, TextField.ANY);
        // String items
        latitudeItem = new StringItem(localize(213, "Latitude"), "");
        longitudeItem = new StringItem(localize(215, "Longitude"), "");
        latitudeInfoItem = new StringItem(localize(213, "Latitude"), "");
        longitudeInfoItem = new StringItem(localize(215, "Longitude"), "");
        deviceIdItem = new StringItem(localize(209, "Device"), "");
        idItem = new StringItem(localize(209, "ID"), "");
        nameItem = new StringItem(localize(216, "Name"), "");
        addressItem = new StringItem(localize(228, "Address"), "");
        cityItem = new StringItem(localize(242, "City"), "");
        stateItem = new StringItem(localize(249, "State"), "");
        countryItem = new StringItem(localize(243, "Country"), "");
        latitudeDetailItem = new StringItem(localize(213, "Latitude"), "");
        longitudeDetailItem = new StringItem(localize(215, "Longitude"), "");
        altitudeItem = new StringItem(localize(230, "Altitude"), "");
        statusItem = new StringItem(localize(240, "Status"), "");
        speedItem = new StringItem(localize(221, "Speed (MPH)"), "");
        headingItem = new StringItem(localize(212, "Heading"), "");
        accuracyItem = new StringItem(localize(208, "Accuracy"), "");
        refreshRateItem = new StringItem(localize(239, "Refresh Rate (sec)"), "");
        distanceItem = new StringItem(localize(234, "Distance (meters)"), "");
        deviceItem = new StringItem(localize(209, "Device"), "");
        deviceNameItem = new StringItem(localize(216, "Name"), "");
        deviceAddressItem = new StringItem(localize(228, "Address"), "");
        cityDetailItem = new StringItem(localize(242, "City"), "");
        stateDetailItem = new StringItem(localize(249, "State"), "");
        countryDetailItem = new StringItem(localize(243, "Country"), "");
        latitudeDeviceItem = new StringItem(localize(213, "Latitude"), "");
        longitudeDeviceItem = new StringItem(localize(215, "Longitude"), "");
        altitudeDeviceItem = new StringItem(localize(230, "Altitude"), "");
        statusDeviceItem = new StringItem(localize(240, "Status"), "");
        speedDeviceItem = new StringItem(localize(221, "Speed (MPH)"), "");
        headingDeviceItem = new StringItem(localize(212, "Heading"), "");
        accuracyDeviceItem = new StringItem(localize(208, "Accuracy"), "");
        refreshRateDeviceItem = new StringItem(localize(239, "Refresh Rate (sec)"), "");
        distanceDeviceItem = new StringItem(localize(234, "Distance (meters)"), "");
        accountIdItem = new StringItem(localize(227, "Account ID"), "");
        phoneNumberItem = new StringItem(localize(237, "Phone Number"), "");
        emptyItem = new StringItem("", "");
        providerItem = new StringItem(localize(218, "Provider"), "");
        // Hint rows for the address formats; only findAddressForm shows them.
        formatHeaderItem = new StringItem("", localize(97, "Address can be in the following formats:"));
        formatItem1 = new StringItem("", localize(118, "- Address (1 Main St, Miami, FL)"));
        formatItem2 = new StringItem("", localize(115, "- Common name (e.g. SFO, LAX, etc...)"));
        formatItem3 = new StringItem("", localize(116, "- Intersections (e.g. rd1 AND rd2 , city, state)"));
        formatItem4 = new StringItem("", localize(117, "- Latitude, Longitude (40.5,-121.6)"));
        directionsLocationItem = new StringItem("", "");
        toDeviceItem = new StringItem(localize(134, "To Device"), "");

        // Lines joined with newlines into a single item; the fast keys help form shows it.
        helpKeysItem =
                new StringItem("",
                String.valueOf(localize(77, "Use the arrows to scroll map")) + "\n"
                + "[1] - " + localize(81, "Directions List") + "\n"
                + "[2] - " + localize(89, "My Location") + "\n"
                + "[3] - " + localize(79, "Business List") + "\n"
                + "[4] - " + localize(83, "Event List") + "\n"
                + "[5] - " + localize(84, "Fast Keys") + "\n"
                + "[6] - " + localize(4, "Clear Map") + "\n"
                + "[7] - " + localize(95, "Zoom In") + "\n"
                + "[8] - " + localize(93, "Show Traffic") + "\n"
                + "[9] - " + localize(96, "Zoom Out") + "\n"
                + "[0] - " + localize(82, "Quick Search") + "\n"
                + "[*] - " + localize(85, "Favorite Places") + "\n"
                + "[#] - " + localize(90, "Next Map Type") + "\n");
        // Asks for a 200 by 200 pixel area; the platform may still lay it out differently.
        helpKeysItem.setPreferredSize(200, 200);

        helpScrollItem = new StringItem("\n", localize(107, ""));
        deviceInfoItem = new StringItem("\n", localize(102, ""));
        historyInfoItem = new StringItem("\n", localize(103, ""));
        favoriteInfoItem = new StringItem("\n", localize(105, ""));
        settingsInfoItem = new StringItem("\n", localize(132, ""));
        searchesInfoItem = new StringItem("\n", localize(130, ""));
        infoItem = new StringItem("", localize(253, ""));
        // The localized heading plus a newline becomes the label, and the account save fills the
        // text.
        activationStatusItem = new StringItem(String.valueOf(localize(252, "")) + "\n", "");
        activationInfoItem = new StringItem("", "");
        shareInfoItem = new StringItem("", localize(277, "gOmniTracker allows you to share your location with friends. You can hide your visibility to one or all of your friends, or you can remove any of the friends at any time. Type in the phone number or choose a friend from the address book, then click send."));
        inviteMessageItem = new StringItem("", localize(278, "is inviting you to become a friend on gOmniTracker. gOmniTracker allows you to share your location with friends. You can hide your visibility to one or all of your friends at any time. You can also remove any of the friends. Click on Accept to start sharing your location with "));
        updateStatusInfoItem = new StringItem("", localize(276, "gOmniTracker allows you to update your status, which will be visible to your family and friends. Sharing what you are doing, or what you are up to, and click on the Update button."));
        new StringItem("", localize(279, "gOmniTracker allows you to set your photo to be shared by your friends and family. Browse for an image and then click on send."));

        // Date field
        historyDateField = new DateField(localize(232, "Date"), DateField.DATE);

        // Now create choice groups
        mapProviderChoice = new ChoiceGroup("", ChoiceGroup.POPUP, providerNames, tileImages);
        // Each image array must have as many entries as its strings, or ChoiceGroup throws
        // IllegalArgumentException. Null entries mean no icon. The provider choice above likewise
        // needs providerNames and tileImages of equal length.
        unitSystemChoice = new ChoiceGroup(localize(224, "System of Measure"), ChoiceGroup.EXCLUSIVE, new String[]{localize(169, "Imperial"), localize(189, "Metric")}, new Image[2]);
        temperatureChoice = new ChoiceGroup(localize(223, "Temerature Unit"), ChoiceGroup.EXCLUSIVE, new String[]{localize(204, "Fahrenheit"), localize(203, "Celsius")}, new Image[2]);
        trackMeChoice = new ChoiceGroup(localize(229, "Track me"), ChoiceGroup.EXCLUSIVE, new String[]{localize(137, "Yes"), localize(124, "No")}, new Image[2]);
        friendsTrackingChoice = new ChoiceGroup(localize(286, "Enable Friends Tracking"), ChoiceGroup.EXCLUSIVE, new String[]{localize(137, "Yes"), localize(124, "No")}, new Image[2]);
        // The near, category and method choices start empty and are filled by the loops below.
        businessNearChoice = new ChoiceGroup(localize(123, "Near"), ChoiceGroup.EXCLUSIVE);
        placemarkNearChoice = new ChoiceGroup(localize(123, "Near"), ChoiceGroup.EXCLUSIVE);
        poiNearChoice = new ChoiceGroup(localize(123, "Near"), ChoiceGroup.EXCLUSIVE);
        categoryChoice = new ChoiceGroup(localize(235, "Categories"), ChoiceGroup.POPUP);
        methodChoice = new ChoiceGroup(localize(119, "Method"), ChoiceGroup.POPUP);
        directionsMethodChoice = new ChoiceGroup(localize(119, "Method"), ChoiceGroup.POPUP);
        new ChoiceGroup(localize(233, "Device ID"), ChoiceGroup.POPUP);
        favoritesChoice = new ChoiceGroup(localize(85, "Favorites"), ChoiceGroup.POPUP);
        fromChoice = new ChoiceGroup(localize(106, "From"), ChoiceGroup.EXCLUSIVE);
        toChoice = new ChoiceGroup(localize(133, "To"), ChoiceGroup.EXCLUSIVE);
        directionsNearChoice = new ChoiceGroup("", ChoiceGroup.EXCLUSIVE);
        // Start empty. runSearch and the directionsForm branch use deviceChoice's index in
        // model.devices and favoritePlacesChoice's index in model.trackedItems, so rows must be
        // added in vector order.
        deviceChoice = new ChoiceGroup(localize(233, "Devices"), ChoiceGroup.POPUP);
        favoritePlacesChoice = new ChoiceGroup(localize(85, "Favorite Places"), ChoiceGroup.POPUP);

        // Now create settings menu items
        Image settingsImage = TrackerScreen.icons[21];
        // Every settings row gets the same icon; the row order matches the cases of the settings
        // switch in commandAction.
        for (int i = 0; i < settingsItemIds.length; i++) {
            settingsList.append(localize(settingsItemIds[i], ""), settingsImage);
        }
        Image searchImage = TrackerScreen.icons[23];
        // Now create search menu items
        for (int i = 0; i < searchItemIds.length; i++) {
            // Every search row shares one icon; openSearchScreen reads the row number.
            searchList.append(localize(searchItemIds[i], ""), searchImage);
        }
        Image helpImage = TrackerScreen.icons[27];
        // Now create help menu items
        for (int i = 0; i < helpItemIds.length; i++) {
            // Every help row shares one icon; openHelpScreen reads the row number.
            helpList.append(localize(helpItemIds[i], ""), helpImage);
        }
        // Now create choices items
        for (int i = 0; i < fromToChoiceIds.length; i++) {
            // fromChoice and toChoice receive identical entries, so index 0, 1 and 2 mean the same
            // thing for origin and destination.
            fromChoice.append(localize(fromToChoiceIds[i], ""), null);
        }
        for (int i = 0; i < fromToChoiceIds.length; i++) {
            toChoice.append(localize(fromToChoiceIds[i], ""), null);
        }
        for (int i = 0; i < nearChoiceIds.length; i++) {
            // Five entries, so indices 3 and 4 (device and favorite) are available only on the
            // directions form and the search forms.
            directionsNearChoice.append(localize(nearChoiceIds[i], ""), null);
        }
        // runSearch uses the categoryChoice index to pick entries from poiQueryNames and
        // poiIconNames, so those arrays must line up with categoryIds.
        for (int i = 0; i < categoryIds.length; i++) {
            // No icons, so null is passed for each row.
            categoryChoice.append(localize(categoryIds[i], ""), null);
        }
        for (int i = 0; i < nearChoiceIds.length; i++) {
            // All three search forms get the same five near options in the same order, which is
            // what runSearch's switch assumes.
            businessNearChoice.append(localize(nearChoiceIds[i], ""), null);
        }
        for (int i = 0; i < nearChoiceIds.length; i++) {
            poiNearChoice.append(localize(nearChoiceIds[i], ""), null);
        }
        for (int i = 0; i < nearChoiceIds.length; i++) {
            placemarkNearChoice.append(localize(nearChoiceIds[i], ""), null);
        }
        // queryTypeSuffixes[] is indexed by the selection of methodChoice and directionsMethodChoice, so it
        // must line up with mapTypeIds entry for entry.
        for (int i = 0; i < mapTypeIds.length; i++) {
            // Both method choices get the same entries so that either one's index can select from
            // queryTypeSuffixes.
            methodChoice.append(localize(mapTypeIds[i], ""), null);
        }
        for (int i = 0; i < mapTypeIds.length; i++) {
            directionsMethodChoice.append(localize(mapTypeIds[i], ""), null);
        }
        localize(135, "We are validating your account and device information!");
        // Built once and reused on each account save.
        registeringMessage =
                "\n" + localize(129,
                "We are registering your information to create a new account.") + "\n\n";
    }

    /**
     * Builds the screens and shows the account form or, once activated, the privacy policy.
     */
    public final void startApp() {
        // Runs after the constructor, so the commands, lists and forms already exist and only
        // their contents and listeners are set here.
        Log.info(LOG_TEXT, "startApp...");
        // Any exception is logged, and the display keeps whatever screen was current.
        try {
            // Create account screen
            accountForm.append(infoItem);
            accountForm.append(accountIdField);
            accountForm.append(userNameField);
            accountForm.append(countryCodeField);
            accountForm.append(phoneNumberField);
            accountForm.append(phoneNameField);
            // Starts with Save and Register; after activation the settings path replaces Register
            // with Back.
            accountForm.addCommand(saveCommand);
            accountForm.addCommand(registerCommand);
            accountForm.setCommandListener(this);
            // Settings menu with Back to the map and Select; the selected row is read in
            // commandAction.
            settingsList.addCommand(backCommand);
            settingsList.addCommand(selectCommand);
            settingsList.setCommandListener(this);

            // GPS form: two numeric fields plus Back and Save.
            gpsSettingsForm.append(gpsRefreshField);
            gpsSettingsForm.append(gpsDistanceField);
            gpsSettingsForm.addCommand(backCommand);
            gpsSettingsForm.addCommand(saveCommand);
            gpsSettingsForm.setCommandListener(this);
            // Create map settings screen
            mapSettingsForm.append(providerItem);
            // Map settings shows the provider, units, temperature and accident range; the save
            // branch writes these back.
            mapSettingsForm.append(mapProviderChoice);
            mapSettingsForm.append(unitSystemChoice);
            mapSettingsForm.append(temperatureChoice);
            mapSettingsForm.append(accidentRangeField);
            mapSettingsForm.addCommand(backCommand);
            mapSettingsForm.addCommand(saveCommand);
            mapSettingsForm.setCommandListener(this);
            changeLanguageList.addCommand(backCommand);
            changeLanguageList.addCommand(saveCommand);
            changeLanguageList.setCommandListener(this);
            trackingSettingsForm.append(trackRefreshField);
            trackingSettingsForm.append(trackMeChoice);
            trackingSettingsForm.append(friendsTrackingChoice);
            trackingSettingsForm.addCommand(backCommand);
            trackingSettingsForm.addCommand(saveCommand);
            trackingSettingsForm.setCommandListener(this);

            // The canvas is created with this object, and its commands are added right after; the
            // overlay renderer further down needs the canvas to exist.
            mapCanvas = new MapCanvas(this);
            // Add commands to canvas screen
            mapCanvas.addCommand(settingsCommand);
            mapCanvas.addCommand(devicesCommand);
            mapCanvas.addCommand(myLocationCommand);
            mapCanvas.addCommand(clearMapCommand);
            mapCanvas.addCommand(searchCommand);
            mapCanvas.addCommand(manageFriendsCommand);
            mapCanvas.addCommand(inviteFriendCommand);
            // Photo upload is offered only when a photos folder is known.
            if (this.photosDir != null) {
                mapCanvas.addCommand(uploadPhotoCommand);
            }
            mapCanvas.addCommand(updateStatusCommand);
            mapCanvas.addCommand(favoritePlacesCommand);
            mapCanvas.addCommand(helpCommand);
            mapCanvas.addCommand(exitCommand);
            mapCanvas.setCommandListener(this);

            // Favorite list and save favorite form
            favoriteList.addCommand(mapDisplayCommand);
            // Favorites offer map display, save, edit, delete, directions both ways, traffic,
            // weather and Back; each branch reads favoriteList's selected index.
            favoriteList.addCommand(saveFavoriteCommand);
            favoriteList.addCommand(editCommand);
            favoriteList.addCommand(deleteCommand);
            favoriteList.addCommand(directionsToCommand);
            favoriteList.addCommand(directionsFromCommand);
            favoriteList.addCommand(trafficCommand);
            favoriteList.addCommand(weatherCommand);
            favoriteList.addCommand(backCommand);
            favoriteList.setCommandListener(this);

            saveFavoriteForm.append(favNameField);
            saveFavoriteForm.append(favPhoneField);
            saveFavoriteForm.append(favAddressField);
            saveFavoriteForm.append(favCityField);
            saveFavoriteForm.append(favStateField);
            saveFavoriteForm.append(favCountryField);
            saveFavoriteForm.addCommand(saveCommand);
            saveFavoriteForm.addCommand(backCommand);
            saveFavoriteForm.setCommandListener(this);

            // Edit favorites screen
            editFavoriteForm.append(editNameField);
            editFavoriteForm.append(editPhoneField);
            editFavoriteForm.append(editAddressField);
            editFavoriteForm.append(editCityField);
            editFavoriteForm.append(editStateField);
            editFavoriteForm.append(editCountryField);
            editFavoriteForm.addCommand(saveCommand);
            editFavoriteForm.addCommand(backCommand);
            editFavoriteForm.setCommandListener(this);
            // Device list
            this.deviceList.setFitPolicy(List.TEXT_WRAP_ON);
            deviceList.addCommand(mapDisplayCommand);
            deviceList.addCommand(backCommand);
            deviceList.addCommand(detailsCommand);
            deviceList.addCommand(deviceHistoryCommand);
            deviceList.addCommand(updateLocationCommand);
            deviceList.addCommand(trackDeviceCommand);
            deviceList.addCommand(sendSmsCommand);
            deviceList.addCommand(placeCallCommand);
            deviceList.addCommand(directionsToCommand);
            deviceList.addCommand(directionsFromCommand);
            deviceList.addCommand(deviceZonesCommand);
            deviceList.addCommand(trafficCommand);
            deviceList.addCommand(weatherCommand);
            deviceList.setCommandListener(this);

            // Friend actions read the selection through selectFriend; Back returns to the map.
            friendList.setFitPolicy(List.TEXT_WRAP_ON);
            friendList.addCommand(backCommand);
            friendList.addCommand(hideLocationCommand);
            friendList.addCommand(shareLocationCommand);
            friendList.addCommand(removeFriendCommand);
            friendList.setCommandListener(this);

            // Device history form
            deviceHistoryForm.append(deviceIdItem);
            // Device history form: the device id row and a date, then Get History.
            deviceHistoryForm.append(historyDateField);
            deviceHistoryForm.addCommand(getHistoryCommand);
            deviceHistoryForm.addCommand(backCommand);
            deviceHistoryForm.setCommandListener(this);

            // Device history list
            historyList.addCommand(mapDisplayCommand);
            // History rows offer the same actions as device rows; eventDetailsCommand opens the
            // event at the selected row.
            historyList.addCommand(eventDetailsCommand);
            historyList.addCommand(trackDeviceCommand);
            historyList.addCommand(directionsToCommand);
            historyList.addCommand(directionsFromCommand);
            historyList.addCommand(trafficCommand);
            historyList.addCommand(weatherCommand);
            historyList.addCommand(backCommand);
            historyList.setCommandListener(this);
            // Only commands are added here; fillDeviceDetails appends the items each time the form
            // is shown.
            deviceDetailsForm.addCommand(backCommand);
            deviceDetailsForm.addCommand(nextCommand);
            deviceDetailsForm.addCommand(previousCommand);
            deviceDetailsForm.addCommand(mapDisplayCommand);
            deviceDetailsForm.addCommand(deviceZonesCommand);
            deviceDetailsForm.addCommand(trackDeviceCommand);
            deviceDetailsForm.addCommand(directionsToCommand);
            deviceDetailsForm.addCommand(directionsFromCommand);
            deviceDetailsForm.setCommandListener(this);

            // Create event details form
            eventDetailsForm.append(deviceItem);
            // Event details rows are appended once; Next and Previous only change their texts.
            eventDetailsForm.append(deviceNameItem);
            eventDetailsForm.append(deviceAddressItem);
            eventDetailsForm.append(cityDetailItem);
            eventDetailsForm.append(stateDetailItem);
            eventDetailsForm.append(countryDetailItem);
            eventDetailsForm.append(speedDeviceItem);
            eventDetailsForm.append(headingDeviceItem);
            eventDetailsForm.append(statusDeviceItem);
            eventDetailsForm.append(latitudeDeviceItem);
            eventDetailsForm.append(longitudeDeviceItem);
            eventDetailsForm.append(altitudeDeviceItem);
            eventDetailsForm.append(accuracyDeviceItem);
            eventDetailsForm.addCommand(backCommand);
            eventDetailsForm.addCommand(nextCommand);
            eventDetailsForm.addCommand(previousCommand);
            eventDetailsForm.addCommand(mapDisplayCommand);
            eventDetailsForm.addCommand(trackDeviceCommand);
            eventDetailsForm.addCommand(directionsToCommand);
            eventDetailsForm.addCommand(directionsFromCommand);
            eventDetailsForm.setCommandListener(this);
            // Zones, traffic and history lists share Map Display, which picks the vector from
            // currentScreen.
            deviceZoneList.addCommand(backCommand);
            deviceZoneList.addCommand(mapDisplayCommand);
            deviceZoneList.addCommand(trafficCommand);
            deviceZoneList.addCommand(weatherCommand);
            deviceZoneList.setCommandListener(this);

            trafficList.addCommand(backCommand);
            trafficList.addCommand(mapDisplayCommand);
            trafficList.setCommandListener(this);
            // Search menu with Select; List.SELECT_COMMAND is handled the same way.
            searchList.addCommand(selectCommand);
            searchList.addCommand(backCommand);
            searchList.setCommandListener(this);

            // Create search form
            findAddressForm.append(findAddressField);
            // The address field comes first, followed by the format hints.
            findAddressForm.append(formatHeaderItem);
            findAddressForm.append(formatItem1);
            findAddressForm.append(formatItem2);
            findAddressForm.append(formatItem3);
            findAddressForm.append(formatItem4);
            findAddressForm.addCommand(searchFormCommand);
            findAddressForm.addCommand(backCommand);
            findAddressForm.setCommandListener(this);

            // Items are appended each time the form opens, by fillSearchBusinessForm; only the
            // listener and commands are fixed here.
            searchBusinessForm.setItemStateListener(new ItemStateHandler(this));
            searchBusinessForm.addCommand(searchFormCommand);
            searchBusinessForm.addCommand(backCommand);
            searchBusinessForm.setCommandListener(this);

            // Search results list
            businessList.addCommand(backCommand);
            // Business results offer map display, call, save as favorite, directions, traffic and
            // weather, all read from model.pois by row.
            businessList.addCommand(mapDisplayCommand);
            businessList.addCommand(placeCallCommand);
            businessList.addCommand(saveFavoriteCommand);
            businessList.addCommand(directionsToCommand);
            businessList.addCommand(directionsFromCommand);
            businessList.addCommand(trafficCommand);
            businessList.addCommand(weatherCommand);
            businessList.setCommandListener(this);

            // Placemark search form
            placemarkSearchForm.setItemStateListener(new ModeSelectionListener(this));
            // Items are appended by fillPlacemarkSearchForm; a search here needs no typed text.
            placemarkSearchForm.addCommand(searchFormCommand);
            placemarkSearchForm.addCommand(backCommand);
            placemarkSearchForm.setCommandListener(this);

            // POI search form
            poiForm.setItemStateListener(new UnitSelectionListener(this));
            // Only the near choice is appended, by refreshDisplayItems.
            poiForm.addCommand(searchFormCommand);
            poiForm.addCommand(backCommand);
            poiForm.setCommandListener(this);

            // Get directions form
            getDirectionsForm.append(fromChoice);
            // The origin choice and address, then the destination choice and address, then the
            // route method; the directions branch reads them in that order.
            getDirectionsForm.append(directionsFromAddressField);
            getDirectionsForm.append(toChoice);
            getDirectionsForm.append(directionsToAddressField);
            getDirectionsForm.append(methodChoice);
            getDirectionsForm.addCommand(getDirectionsCommand);
            getDirectionsForm.addCommand(backCommand);
            getDirectionsForm.setCommandListener(this);
            // Search results for direction list
            directionsList.addCommand(mapDisplayCommand);
            // Back from directionsList returns to getDirectionsForm.
            directionsList.addCommand(backCommand);
            directionsList.setCommandListener(this);

            // Directions form
            directionsForm.setItemStateListener(new ChoiceSelectionListener(this));
            // Items are appended by showDirections or showDeviceDirections, which rebuild the form
            // for each target.
            directionsForm.addCommand(getDirectionsCommand);
            directionsForm.addCommand(backCommand);
            directionsForm.setCommandListener(this);

            // Invite form
            inviteForm.append(inviteMessageItem);
            // Accept and Deny act on model.selectedFriend, which showInviteAlert shows here.
            inviteForm.addCommand(acceptCommand);
            inviteForm.addCommand(denyCommand);
            inviteForm.setCommandListener(this);

            // Create invite form
            inviteFriendForm.append(shareInfoItem);
            // Explanation text and the number field; the phone book button is added only with PIM
            // support.
            inviteFriendForm.append(inviteNumberField);
            inviteFriendForm.addCommand(backCommand);
            if (this.hasPimSupport) {
                inviteFriendForm.addCommand(browsePhoneBookCommand);
            }
            inviteFriendForm.addCommand(sendInviteCommand);
            inviteFriendForm.setCommandListener(this);

            // Create update status form
            updateStatusForm.append(updateStatusInfoItem);
            // Explanation text, the status field and submit.
            updateStatusForm.append(statusField);
            updateStatusForm.addCommand(backCommand);
            updateStatusForm.addCommand(updateStatusSubmitCommand);
            updateStatusForm.setCommandListener(this);

            // Create image list form
            imageList.addCommand(backCommand);
            // Choose Image uploads the URL at the same index in model.photoUrls.
            imageList.addCommand(chooseImageCommand);
            imageList.setCommandListener(this);
            contactList.addCommand(backCommand);
            // Choose Contact copies the number at the same index in model.contacts into the invite
            // field.
            contactList.addCommand(chooseContactCommand);
            contactList.setCommandListener(this);
            // Search
            searchResultsList.addCommand(goCommand);
            // Both result lists get Go and Back.
            searchResultsList.addCommand(backCommand);
            searchResultsList.setCommandListener(this);
            // Search History
            searchHistoryList.addCommand(goCommand);
            searchHistoryList.addCommand(backCommand);
            searchHistoryList.setCommandListener(this);
            // Weather forecast list
            weatherList.addCommand(backCommand);
            // The weather list only has Back, which returns to deviceList.
            weatherList.setCommandListener(this);

            // Help list
            helpList.addCommand(selectCommand);
            // Help rows open fixed forms through openHelpScreen.
            helpList.addCommand(backCommand);
            helpList.setCommandListener(this);

            // Each help form shows one text and returns to helpList on Back.
            helpForm.append(helpScrollItem);
            helpForm.addCommand(backCommand);
            helpForm.setCommandListener(this);

            fastKeysForm.append(helpKeysItem);
            fastKeysForm.addCommand(backCommand);
            fastKeysForm.setCommandListener(this);
            // The fast keys form also gets an item state listener besides its command listener.
            fastKeysForm.setItemStateListener(new KeyStateListener(this));

            deviceInfoForm.append(deviceInfoItem);
            deviceInfoForm.addCommand(backCommand);
            deviceInfoForm.setCommandListener(this);

            historyInfoForm.append(historyInfoItem);
            historyInfoForm.addCommand(backCommand);
            historyInfoForm.setCommandListener(this);

            favoritePlacesForm.append(favoriteInfoItem);
            favoritePlacesForm.addCommand(backCommand);
            favoritePlacesForm.setCommandListener(this);

            settingsInfoForm.append(settingsInfoItem);
            settingsInfoForm.addCommand(backCommand);
            settingsInfoForm.setCommandListener(this);

            searchesForm.append(searchesInfoItem);
            searchesForm.addCommand(backCommand);
            searchesForm.setCommandListener(this);

            // The destination row and the message, then Back and Send.
            sendSmsForm.append(toDeviceItem);
            sendSmsForm.append(messageField);
            sendSmsForm.addCommand(backCommand);
            sendSmsForm.addCommand(sendSmsFormCommand);
            sendSmsForm.setCommandListener(this);

            // Activation starts with Back only; the account save removes it while the check runs,
            // and showStatus adds Continue.
            activationForm.append(activationStatusItem);
            activationForm.append(activationInfoItem);
            activationForm.addCommand(backCommand);
            activationForm.setCommandListener(this);

            // Create signup form
            registerForm.append(mobileNumberField);
            // Registration fields in display order, then Back and Register.
            registerForm.append(firstNameField);
            registerForm.append(lastNameField);
            registerForm.append(emailField);
            registerForm.append(passwordField);
            registerForm.append(regAddressField);
            registerForm.append(regCityField);
            registerForm.append(regStateField);
            registerForm.append(regPostalCodeField);
            registerForm.append(regCountryField);
            registerForm.addCommand(backCommand);
            registerForm.addCommand(registerCommand);
            registerForm.setCommandListener(this);

            // A line break after each value row stacks the label and value pairs one per line
            // instead of letting them flow side by side.
            this.idItem.setLayout(Item.LAYOUT_NEWLINE_AFTER);
            this.nameItem.setLayout(Item.LAYOUT_NEWLINE_AFTER);
            this.latitudeDetailItem.setLayout(Item.LAYOUT_NEWLINE_AFTER);
            this.longitudeDetailItem.setLayout(Item.LAYOUT_NEWLINE_AFTER);
            this.altitudeItem.setLayout(Item.LAYOUT_NEWLINE_AFTER);
            this.speedItem.setLayout(Item.LAYOUT_NEWLINE_AFTER);
            this.statusItem.setLayout(Item.LAYOUT_NEWLINE_AFTER);
            this.headingItem.setLayout(Item.LAYOUT_NEWLINE_AFTER);
            this.accuracyItem.setLayout(Item.LAYOUT_NEWLINE_AFTER);
            this.refreshRateItem.setLayout(Item.LAYOUT_NEWLINE_AFTER);
            this.distanceItem.setLayout(Item.LAYOUT_NEWLINE_AFTER);
            this.addressItem.setLayout(Item.LAYOUT_NEWLINE_AFTER);
            this.cityItem.setLayout(Item.LAYOUT_NEWLINE_AFTER);
            this.stateItem.setLayout(Item.LAYOUT_NEWLINE_AFTER);
            this.countryItem.setLayout(Item.LAYOUT_NEWLINE_AFTER);
            this.deviceItem.setLayout(Item.LAYOUT_NEWLINE_AFTER);
            this.deviceNameItem.setLayout(Item.LAYOUT_NEWLINE_AFTER);
            this.latitudeDeviceItem.setLayout(Item.LAYOUT_NEWLINE_AFTER);
            this.longitudeDeviceItem.setLayout(Item.LAYOUT_NEWLINE_AFTER);
            this.altitudeDeviceItem.setLayout(Item.LAYOUT_NEWLINE_AFTER);
            this.speedDeviceItem.setLayout(Item.LAYOUT_NEWLINE_AFTER);
            this.headingDeviceItem.setLayout(Item.LAYOUT_NEWLINE_AFTER);
            this.accuracyDeviceItem.setLayout(Item.LAYOUT_NEWLINE_AFTER);
            this.refreshRateDeviceItem.setLayout(Item.LAYOUT_NEWLINE_AFTER);
            this.distanceDeviceItem.setLayout(Item.LAYOUT_NEWLINE_AFTER);
            this.deviceAddressItem.setLayout(Item.LAYOUT_NEWLINE_AFTER);
            this.cityDetailItem.setLayout(Item.LAYOUT_NEWLINE_AFTER);
            this.stateDetailItem.setLayout(Item.LAYOUT_NEWLINE_AFTER);
            this.countryDetailItem.setLayout(Item.LAYOUT_NEWLINE_AFTER);
            this.latitudeItem.setLayout(Item.LAYOUT_NEWLINE_AFTER);
            this.longitudeItem.setLayout(Item.LAYOUT_NEWLINE_AFTER);
            this.latitudeInfoItem.setLayout(Item.LAYOUT_NEWLINE_AFTER);
            this.longitudeInfoItem.setLayout(Item.LAYOUT_NEWLINE_AFTER);
            this.deviceIdItem.setLayout(Item.LAYOUT_NEWLINE_AFTER);
            this.activationStatusItem.setLayout(Item.LAYOUT_NEWLINE_AFTER);
            this.toDeviceItem.setLayout(Item.LAYOUT_NEWLINE_AFTER);
            this.directionsLocationItem.setLayout(Item.LAYOUT_NEWLINE_AFTER);
            this.phoneNumberItem.setLayout(Item.LAYOUT_NEWLINE_AFTER);
            this.accountIdItem.setLayout(Item.LAYOUT_NEWLINE_AFTER);

            // Created after mapCanvas exists, because the renderer is given the canvas.
            model.locationService = new OverlayRenderer(mapCanvas);

            // About form: title, about text, the agent and build row, then support.
            aboutForm.append(titleItem);
            aboutForm.append(aboutItem);
            aboutForm.append(emptyItem);
            aboutForm.append(supportItem);
            aboutForm.addCommand(backCommand);
            aboutForm.setCommandListener(this);

            // The dialog reports back to this object, which implements both roles.
            this.confirmDialog.controller = this;
            this.confirmDialog.confirmListener = this;
            // Shows the agent name and build separated by a colon.
            this.emptyItem.setText(model.agentName + ":" + model.build);
            // Settings are loaded before model.activated is read, so a stored activation skips the
            // account form.
            model.settings.loadSettings();
            // A device that is not yet activated starts on the account form; an activated one
            // first sees the privacy policy over the map canvas.
            if (!model.activated) {
                display.setCurrent(accountForm);
            } else {
                showPrivacyPolicy();
            }
        } catch (Exception ex) {
            // Nothing is shown on failure; the error only goes to the log.
            Log.error(LOG_TEXT, "startApp - " + ex);
        }
    }

    /**
     * Shows the privacy text in the shared dialog over mapCanvas. Because the dialog's previous
     * screen is mapCanvas, acceptTerms and handleBackOrDone take their mapCanvas branch, which
     * shows the map and requests the device list.
     */
    private void showPrivacyPolicy() {
        // Labels are set on every call because deletion reuses the dialog with Yes and No.
        this.confirmDialog.setButtonLabels(localize(11, "Disagree"), localize(2, "Agree"));
        String privacy =
                "Here at Brightpath Labs, we respect your privacy. "
                + "gTraker stores GPS data captured from all devices "
                + "at its remote site. We will not lend, sell or otherwise "
                + "make available, your personal information without "
                + "your permission, unless required by law, subpoenas, "
                + "warrant, or court order. The GPS data is stored in our"
                + " server and may be reviewed by us for troubleshooting"
                + " or support purpose. The history data are deleted "
                + "automatically from the system based on the age "
                + "of the data.";
        // The policy text is the default of a localized text id, so a translation can replace it.
        this.showConfirmDialog(mapCanvas, localize(127, "Privacy Policy"), localize(126, privacy));
    }

    /**
     * Responds to the commands issued on the current screen.
     */
    public final void commandAction(Command command, Displayable screen) {
        // Every command is logged by its label before anything else.
        Log.info(LOG_TEXT, "commandAction - command: " + command.getLabel());
        try {
            // Recorded before any branch, since several branches and showWeatherForecast choose
            // their data from it.
            this.currentScreen = screen;

            // Main application exit
            if (command == exitCommand) {
                // exitApp saves settings and asks the platform to destroy the MIDlet.
                exitApp();
            }
            // Continue exists only on activationForm after showStatus, and leads to the privacy
            // policy.
            if (command == continueCommand) {
                showPrivacyPolicy();
                return;
            }
            // Show settings menu
            if (command == settingsCommand) {
                Log.trace();
                // The list is shown first, then the account display behind it is refreshed.
                this.display.setCurrent(settingsList);
                // An account of exactly 12 characters, the length the save check demands, updates
                // only the read-only items. Any other value reloads the editable fields from the
                // model, which discards unsaved edits on accountForm.
                if (this.model.account != null && this.model.account.length() == 12) {
                    this.phoneNumberItem.setText(this.model.phoneNumber);
                    this.accountIdItem.setText(this.model.account);
                } else {
                    this.countryCodeField.setString(this.model.companyCode);
                    this.phoneNumberField.setString(this.model.phoneNumber);
                    this.phoneNameField.setString(this.model.phoneName);
                    this.userNameField.setString(this.model.username);
                    this.accountIdField.setString(this.model.account);
                }
            } else if (screen == settingsList && (command == selectCommand || command == List.SELECT_COMMAND)) {
                // An empty list gives index -1, which matches no case and leaves the display
                // unchanged.
                Log.trace();
                // Respond to settings menu selection
                int index = this.settingsList.getSelectedIndex();
                switch (index) {
                    // Once activated, Register is swapped for Back so the form returns to
                    // settings; removing a command that is absent, or adding one already present,
                    // has no effect.
                    case 0:
                        if (this.model.activated) {
                            this.accountForm.removeCommand(registerCommand);
                            this.accountForm.addCommand(backCommand);
                        }
                        this.display.setCurrent(accountForm);
                        break;
                    case 1:
                        // Indices stored in the model are restored into the choices; one out of
                        // range throws IndexOutOfBoundsException, which the catch at the end logs.
                        this.mapProviderChoice.setSelectedIndex(model.mode, true);
                        this.unitSystemChoice.setSelectedIndex(model.mapSys, true);
                        this.temperatureChoice.setSelectedIndex(model.pageIndex, true);
                        this.accidentRangeField.setString(String.valueOf(model.searchRadius));
                        this.display.setCurrent(mapSettingsForm);
                        break;
                    case 2:
                        this.gpsRefreshField.setString(String.valueOf(model.frequency));
                        this.gpsDistanceField.setString(String.valueOf(model.distance));
                        this.display.setCurrent(gpsSettingsForm);
                        break;
                    case 3:
                        this.trackRefreshField.setString(String.valueOf(model.refreshInterval));
                        // Booleans map to choice rows as true to 0 (Yes) and false to 1 (No); the
                        // tracking save reverses this.
                        this.trackMeChoice.setSelectedIndex(model.enableGps ? 0 : 1, true);
                        this.friendsTrackingChoice.setSelectedIndex(model.friendsTracking ? 0 : 1, true);
                        this.display.setCurrent(trackingSettingsForm);
                        break;
                }
            } else // Clear the map
            if (command == clearMapCommand) {
                Log.trace();
                // The map state is reset by setting requestType to 0, and then the canvas redraws.
                this.model.requestType = 0;
                this.mapCanvas.repaint();
            } else // Show help menu
            if (command == helpCommand) {
                Log.trace();
                this.display.setCurrent(helpList);
            } else if (screen == helpList && (command == selectCommand || command == List.SELECT_COMMAND)) {
                Log.trace();
                openHelpScreen();
            } else // Show search menu
            if (command == searchCommand) {
                Log.trace();
                this.display.setCurrent(searchList);
            } else if (screen == searchList && (command == selectCommand || command == List.SELECT_COMMAND)) {
                Log.trace();
                openSearchScreen();
            } else if (command == searchFormCommand) { // run the search of the current form
                // Each form validates its own required text and then searches; an alert returns to
                // the same form after it is dismissed.
                Log.trace();
                if (screen == findAddressForm) {
                    // An empty address gives the invalid input alert, and no search starts.
                    if (this.findAddressField.getString().length() == 0) {
                        showErrorAlert(screen, localize(136, "Validation Errors"), new StringBuffer(SPACE_TEXT).append(localize(111, "Invalid input")).append(".").toString(), true);
                    } else {
                        // The address search starts and the map comes to the front to show the
                        // result.
                        model.addressSearch(findAddressField.getString());
                        showMainCanvas();
                    }
                } else if (screen == placemarkSearchForm || screen == searchBusinessForm) {
                    // Only the business search needs typed text; the placemark search uses the
                    // chosen category.
                    if (screen == searchBusinessForm && this.businessField.getString().length() == 0) {
                        showErrorAlert(screen, localize(136, "Validation Errors"), new StringBuffer(SPACE_TEXT).append(localize(111, "Invalid input")).append(".").toString(), true);
                    } else {
                        runSearch(screen);
                    }
                } else if (screen == poiForm) {
                    runSearch(screen);
                }
            } else if (command == getDirectionsCommand) { // Show directions
                Log.trace();
                // Builds origin and destination strings from the two choices, then sends one route
                // request.
                if (screen == getDirectionsForm) { // From
                    String from = "";
                    switch (this.fromChoice.getSelectedIndex()) {
                        case 0: {
                            // Without a current position the handler returns silently, leaving
                            // getDirectionsForm on screen with no alert.
                            if (this.model.getCurrentLocation() == null) {
                                return;
                            }
                            Point addressLocation = this.model.getCurrentLocation();
                            // Millionths become degrees: a stored latitude of 40500000 becomes
                            // 40.5, giving an origin such as 40.5,-121.6.
                            from = new StringBuffer(String.valueOf(addressLocation.latitude / 1000000.0)).append(",").append(addressLocation.longitude / 1000000.0).toString();
                            break;
                        }
                        case 1: {
                            // The map center is read from the canvas, in millionths of a degree
                            // like device positions.
                            LonLat center = this.mapCanvas.map.getCenterCoords();
                            from = new StringBuffer(String.valueOf(center.lat / 1000000.0)).append(",").append(center.lon / 1000000.0).toString();
                            break;
                        }
                        case 2:
                            // Typed text is sent unchanged, so any of the address formats from the
                            // hint rows can be used.
                            from = this.directionsFromAddressField.getString();
                            break;
                    }
                    // Destination location
                    String to = "";
                    // Same three choices and conversions as the origin.
                    switch (this.toChoice.getSelectedIndex()) {
                        case 0: {
                            if (this.model.getCurrentLocation() == null) { // got to have a valid location
                                return;
                            }
                            Point addressLocation = this.model.getCurrentLocation();
                            to = new StringBuffer(String.valueOf(addressLocation.latitude / 1000000.0)).append(",").append(addressLocation.longitude / 1000000.0).toString();
                            break;
                        }
                        case 1: {
                            LonLat center = this.mapCanvas.map.getCenterCoords();
                            to = new StringBuffer(String.valueOf(center.lat / 1000000.0)).append(",").append(center.lon / 1000000.0).toString();
                            break;
                        }
                        case 2:
                            to = this.directionsToAddressField.getString();
                            break;
                    }
                    // The method index selects from queryTypeSuffixes. from and to are either "lat,lon" in
                    // degrees or free address text.
                    String method = queryTypeSuffixes[this.methodChoice.getSelectedIndex()];
                    // After the request the map is shown and the branch returns, skipping the rest
                    // of the handler.
                    model.directionSearch(from, to, method);
                    this.display.setCurrent(mapCanvas);
                    return;
                } else if (screen == this.directionsForm) {
                    // For directionsForm the target is fixed and the user only picks the other end
                    // of the route.
                    String from = "";
                    // targetLat and targetLon are already in degrees, so they are joined directly,
                    // for example 25.7 and -80.2 give 25.7,-80.2.
                    String to = new StringBuffer(String.valueOf(this.targetLat)).append(",").append(this.targetLon).toString();
                    switch (this.directionsNearChoice.getSelectedIndex()) {
                        case 0: {
                            if (this.model.getCurrentLocation() == null) {
                                return;
                            }
                            Point addressLocation = this.model.getCurrentLocation();
                            from = new StringBuffer(String.valueOf(addressLocation.latitude / 1000000.0)).append(",").append(addressLocation.longitude / 1000000.0).toString();
                            break;
                        }
                        case 1: {
                            LonLat center = this.mapCanvas.map.getCenterCoords();
                            from = new StringBuffer(String.valueOf(center.lat / 1000000.0)).append(",").append(center.lon / 1000000.0).toString();
                            break;
                        }
                        case 2:
                            // The typed near address is used as given.
                            from = this.nearAddressField.getString();
                            break;
                        case 3: {
                            // Uses deviceChoice's index in model.devices; screenX holds longitude
                            // and screenY latitude, both in millionths.
                            int i = this.deviceChoice.getSelectedIndex();
                            Device item = (Device) model.devices.elementAt(i);
                            double lon = item.screenX / 1000000.0;
                            double lat = item.screenY / 1000000.0;
                            from = new StringBuffer(String.valueOf(lat)).append(",").append(lon).toString();
                            break;
                        }
                        case 4: {
                            // Uses favoritePlacesChoice's index in model.trackedItems and also
                            // shows the place name on the location row.
                            int fi = this.favoritePlacesChoice.getSelectedIndex();
                            Place place = (Place) model.trackedItems.elementAt(fi);
                            this.directionsLocationItem.setText("Location: " + place.name);
                            // LonLat takes longitude first, so screenX goes in as the longitude
                            // and screenY as the latitude.
                            LonLat center = new LonLat(place.screenX, place.screenY);
                            double lon = center.lon / 1000000.0;
                            double lat = center.lat / 1000000.0;
                            from = new StringBuffer(String.valueOf(lat)).append(",").append(lon).toString();
                            break;
                        }
                    }
                    // Same index rule as the method choice of getDirectionsForm.
                    String method = queryTypeSuffixes[this.directionsMethodChoice.getSelectedIndex()];
                    // For Directions from Here the target is the origin, so to is passed first;
                    // otherwise the chosen place leads to the target.
                    if (this.reversed) {
                        model.directionSearch(to, from, method);
                    } else {
                        model.directionSearch(from, to, method);
                    }
                    // Unlike getDirectionsForm, this form shows the directions list instead of the
                    // map.
                    this.display.setCurrent(this.directionsList);
                }
            } else // Display all favorites
            if (command == this.favoritePlacesCommand) {
                Log.trace();
                this.display.setCurrent(favoriteList);
            } else // Save map marker as favorite
            if (command == saveFavoriteCommand) {
                Log.trace();
                // When model.pendingItem is null the fields keep their previous text but the form
                // is still shown.
                fillSavedPlaceForm();
                this.display.setCurrent(saveFavoriteForm);
            } else // Edit favorite entry
            if (command == this.editCommand) {
                Log.trace();
                // Records the favorite's index and id for the save branch before the form appears.
                fillFavoriteEditForm();
                this.display.setCurrent(editFavoriteForm);
            } else // Delete favorite entry
            if (command == this.deleteCommand) {
                Log.trace();
                // Only the index is kept here; the removal happens in handleBackOrDone for
                // favoriteList once the user confirms.
                this.favoriteIndex = favoriteList.getSelectedIndex();
                Place favorite = (Place) model.trackedItems.elementAt(this.favoriteIndex);
                this.confirmDialog.setButtonLabels(localize(137, "Yes"), localize(124, "No"));
                // Asks with the favorite's name in the question; the dialog returns to
                // favoriteList.
                this.showConfirmDialog(this.favoriteList, localize(101, "Delete Favorite"), new StringBuffer(String.valueOf(localize(99, "Are you sure?"))).append(" ").append(favorite.name).append("?").toString());
            } else // Manage friends
            if (command == this.manageFriendsCommand) {
                Log.trace();
                // Request the friend list from the server
                Log.trace();
                // requestType is set and both the friend vector and friendList are emptied before
                // the request. That way the two start empty and stay index-aligned, as
                // selectFriend requires.
                model.requestType = 12;
                // The vector and the list are emptied together so that rows added by the reply
                // keep the same index in both.
                model.friends.removeAllElements();
                model.map.friendList.deleteAll();
                // The list is shown before the request, so an invite in the reply opens over it.
                this.display.setCurrent(friendList);
                // The request runs with the friend parameter; the reply is handled by the model.
                model.sendRequest("http://www.tracker.example/gTraker/datamgr?", "&friends=true", false, false, true);
            } else // Hide my position from friends
            if (command == this.hideLocationCommand) {
                Log.trace();
                // selectFriend must come first, because the request reads
                // model.selectedFriend.deviceId; with nothing selected, elementAt(-1) throws and
                // the catch logs it.
                this.selectFriend();
                // Hide and share send the same status action and differ only in the last argument,
                // 2 for hide and 1 for share.
                model.requestFriends("status", model.selectedFriend.deviceId, 2);
                this.display.setCurrent(mapCanvas);
            } else // Share my position with friends
            if (command == this.shareLocationCommand) {
                Log.trace();
                this.selectFriend();
                model.requestFriends("status", model.selectedFriend.deviceId, 1);
                this.display.setCurrent(mapCanvas);
            } else // Remove device from friend list
            if (command == this.removeFriendCommand) {
                Log.trace();
                this.selectFriend();
                // Removal reuses the remove action that Deny also sends, here with a final
                // argument of 2.
                model.requestFriends("remove", model.selectedFriend.deviceId, 2);
                this.display.setCurrent(mapCanvas);
            } else // Send a friend Invitation
            if (command == this.inviteFriendCommand) {
                Log.trace();
                this.display.setCurrent(this.inviteFriendForm);
            } else if (command == this.sendInviteCommand) { // send the invitation
                Log.trace();
                // A null or empty number shows a validation alert and sends nothing.
                if (this.inviteNumberField.getString() == null || this.inviteNumberField.getString().length() == 0) {
                    showErrorAlert(screen, localize(136, "Validation Errors"), new StringBuffer(SPACE_TEXT).append(localize(112, PHONE_NAME_IS_INVALID_PLEASE_TRY_AGAIN)).append(".").toString(), true);
                } else {
                    // The invitation request goes first, then the same invitation goes out as a
                    // text message.
                    model.requestFriends("invite", this.inviteNumberField.getString(), 0);
                    try {
                        // The invite also goes out by SMS; any failure is ignored
                        smsService.sendSms(this.inviteNumberField.getString(), new StringBuffer(String.valueOf(this.model.phoneName)).append(SPACE_TEXT).append(localize(278, "is inviting you to become a friend on gOmniTracker. gOmniTracker allows you to share your location with friends. You can hide your visibility to one or all of your friends at any time. You can also remove any of the friends. Click on Accept to start sharing your location with")).append(SPACE_TEXT).append(this.model.phoneName).toString());
                    } catch (Exception any) {
                    }
                    // The map is shown after the request whether or not the text message was sent.
                    this.display.setCurrent(this.mapCanvas);
                }
            } else // Update my status
            if (command == this.updateStatusCommand) {
                Log.trace();
                this.display.setCurrent(this.updateStatusForm);
            } else if (command == this.updateStatusSubmitCommand) { // store the status text
                Log.trace();
                // A null or empty status shows the invalid input alert.
                if (statusField.getString() == null || statusField.getString().length() == 0) {
                    showErrorAlert(screen, localize(136, "Validation Errors"), new StringBuffer(SPACE_TEXT).append(localize(111, "Invalid input")).append(".").toString(), true);
                } else {
                    // The text is read once more after the check and kept in the model.
                    String text = statusField.getString();
                    Log.trace();
                    // The status is only kept in model.notes; this branch sends nothing.
                    model.notes = text;
                    this.display.setCurrent(this.mapCanvas);
                }
            } // Upload my photo
            else if (command == uploadPhotoCommand) {
                Log.trace();
                // The old rows are cleared before the loader starts, so the list and the new
                // photoUrls vector begin empty together.
                imageList.deleteAll();
                // model.photoUrls is replaced before PhotoLoader starts. chooseImageCommand reads it
                // at imageList's selected index, so the two must hold entries in the same order.
                model.photoUrls = new Vector();
                // The loader runs on its own thread, so commandAction returns at once and
                // imageList shows while entries arrive.
                new Thread(new PhotoLoader(this)).start();
                this.display.setCurrent(imageList);
            } else // Upload the chosen photo
            if (command == chooseImageCommand) {
                Log.trace();
                // Fetches the URL at the chosen row; with no row selected, elementAt(-1) throws
                // and the catch logs it.
                model.fetchUrl((String) model.photoUrls.elementAt(imageList.getSelectedIndex()));
                this.display.setCurrent(this.mapCanvas);
            } else // Browse phone book
            if (command == browsePhoneBookCommand) {
                Log.trace();
                // Cleared before the contact loader thread starts, so rows line up with
                // model.contacts from index 0.
                contactList.deleteAll();
                new Thread(new ContactLoader(this)).start();
                this.display.setCurrent(contactList);
            } else // choose contact
            if (command == chooseContactCommand) {
                Log.trace();
                // The chosen number is wrapped in a Device as its id, so the invite field and
                // later friend requests read it through deviceId.
                model.selectedFriend = new Device("", (String) model.contacts.elementAt(contactList.getSelectedIndex()), "", 0);
                this.inviteNumberField.setString(model.selectedFriend.deviceId);
                this.display.setCurrent(this.inviteFriendForm);
            } else // Accept share location invitation
            if (command == this.acceptCommand) {
                Log.trace();
                // Accept and Deny both act on model.selectedFriend, the friend showInviteAlert
                // displayed.
                model.requestFriends("accept", model.selectedFriend.deviceId, 0);
                // After accepting, the map is shown again.
                this.display.setCurrent(mapCanvas);
            } else // Deny share location invitation
            if (command == this.denyCommand) {
                Log.trace();
                // Deny sends the same remove action that Remove Friend uses, with a final argument
                // of 0.
                model.requestFriends("remove", model.selectedFriend.deviceId, 0);
                this.display.setCurrent(mapCanvas);
            } else // Show device list
            if (command == this.devicesCommand) {
                Log.trace();
                // The device list is requested and shown at once; the list fills as the reply
                // arrives.
                model.requestDeviceList();
                this.display.setCurrent(deviceList);
            } else if (command == deviceHistoryCommand) { // show device history form
                // selectDevice(0) keeps the current row and returns its device, whose id becomes
                // the history target.
                this.deviceIdItem.setText(selectDevice(0).deviceId);
                this.display.setCurrent(deviceHistoryForm);
            } else if (command == getHistoryCommand) { // show device history
                // A null date gives the date alert; otherwise the history is requested for the id
                // shown on the form.
                if (historyDateField.getDate() == null) {
                    showErrorAlert(screen, localize(136, "Validation Errors"), new StringBuffer(SPACE_TEXT).append(localize(100, "Date is not valid")).append("\n").append(localize(125, "Choose a valid date")).toString(), true);
                } else {
                    // Request the history list of the device for the chosen date
                    String deviceId = deviceIdItem.getText();
                    // The date is formatted by StringUtil into the request's date parameter.
                    Date date = historyDateField.getDate();
                    Log.info("ConfigManager", "> requestHistoryList - date: " + date.toString());
                    // The request type is set before sending, and the events vector and
                    // historyList are reset together so their rows keep matching indices.
                    model.requestType = 2;
                    model.historyDate = StringUtil.formatDate(date);
                    model.events = new Vector();
                    model.map.historyList.deleteAll();
                    String query = "deviceID=" + deviceId + "&date=" + model.historyDate;
                    model.map.mapCanvas.repaint();
                    model.sendRequest("http://www.tracker.example/gTraker/datamgr?" + query, "", false, false, true);
                    // The history list is shown at once and fills as results arrive.
                    this.display.setCurrent(historyList);
                }
            } else // fetch device zone list
            if (command == this.deviceZonesCommand) {
                // Takes the deviceList row, not the details form, so a zone request from device
                // details uses the same row the list shows.
                this.model.selectedDevice = (Device) model.devices.elementAt(deviceList.getSelectedIndex());
                model.requestDeviceZones();
                this.display.setCurrent(deviceZoneList);
            } else // Show device details
            if (command == this.detailsCommand) {
                // Offset 0 shows the device at the current deviceList row.
                showDeviceDetails(0);
            } else // Show event details
            if (command == this.eventDetailsCommand) {
                // Offset 0 shows the event at the current historyList row.
                showHistoryDetails(0);
            } else // Next entry
            if (command == this.nextCommand) {
                // Next and Previous step through the list behind the form and wrap at either end;
                // see selectDevice and selectEvent.
                if (screen == deviceDetailsForm) {
                    this.showDeviceDetails(1);
                } else if (screen == eventDetailsForm) {
                    this.showHistoryDetails(1);
                }
            } else // Previous entry
            if (command == this.previousCommand) {
                if (screen == deviceDetailsForm) {
                    this.showDeviceDetails(-1);
                } else if (screen == eventDetailsForm) {
                    this.showHistoryDetails(-1);
                }
            } else // Send SMS
            if (command == this.sendSmsCommand) { // show send SMS form
                // The device id is used as the SMS destination number.
                this.toDeviceItem.setText(selectDevice(0).deviceId);
                this.display.setCurrent(sendSmsForm);
            } else // Send the SMS to the device's number
            if (command == this.sendSmsFormCommand) {
                // Sends to whatever toDeviceItem shows, then returns to deviceList.
                smsService.sendSms(this.toDeviceItem.getText(), this.messageField.getString());
                this.display.setCurrent(deviceList);
            } else // Updating the device location takes no action
            if (command == this.updateLocationCommand) {
            } else // Show selection on map
            if (command == this.mapDisplayCommand) {
                // Coordinates start at 0, and every source below supplies millionths of a degree;
                // they are cast back to int for LonLat.
                double lat = 0;
                double lon = 0;
                if (this.currentScreen == this.deviceList) {
                    // Each screen maps to its own vector, looked up with that list's selected
                    // index.
                    Device item = (Device) model.devices.elementAt(this.deviceList.getSelectedIndex());
                    lat = item.screenY;
                    lon = item.screenX;
                } else if (this.currentScreen == this.deviceDetailsForm) {
                    Device item = selectDevice(0);
                    lat = item.screenY;
                    lon = item.screenX;
                } else if (this.currentScreen == this.historyList || this.currentScreen == this.eventDetailsForm) {
                    // The event details form uses historyList's row, which selectEvent keeps in
                    // step with the shown event.
                    Device item = (Device) model.events.elementAt(this.historyList.getSelectedIndex());
                    lat = item.screenY;
                    lon = item.screenX;
                } else if (this.currentScreen == this.favoriteList) {
                    // Favorites, zones, accidents, businesses and directions store a MapMarker
                    // whose location holds latitude and longitude.
                    MapMarker favorite = (MapMarker) model.markerList.elementAt(this.favoriteList.getSelectedIndex());
                    lat = favorite.location.lat;
                    lon = favorite.location.lon;
                } else if (this.currentScreen == this.deviceZoneList) {
                    MapMarker favorite = (MapMarker) model.deviceZones.elementAt(this.deviceZoneList.getSelectedIndex());
                    lat = favorite.location.lat;
                    lon = favorite.location.lon;
                } else if (this.currentScreen == this.trafficList) {
                    MapMarker favorite = (MapMarker) model.accidentList.elementAt(this.trafficList.getSelectedIndex());
                    lat = favorite.location.lat;
                    lon = favorite.location.lon;
                } else if (this.currentScreen == this.businessList) {
                    MapMarker favorite = (MapMarker) model.pois.elementAt(this.businessList.getSelectedIndex());
                    lat = favorite.location.lat;
                    lon = favorite.location.lon;
                } else if (this.currentScreen == this.directionsList) {
                    MapMarker favorite = (MapMarker) model.directionResults.elementAt(this.directionsList.getSelectedIndex());
                    lat = favorite.location.lat;
                    lon = favorite.location.lon;
                }
                // Centers the map on the chosen item; the second argument 4 is the same one every
                // centering call in this class passes.
                this.mapCanvas.map.setCoords(new LonLat((int) lon, (int) lat), 4);
                showMainCanvas();
            } else if (command == this.weatherCommand) { // Show weather forecast
                // showWeatherForecast(false) only sends the weather request; the list is shown
                // here.
                showWeatherForecast(false);
                this.display.setCurrent(weatherList);
            } else if (command == this.trafficCommand) { // Show traffic accidents
                // showWeatherForecast(true) requests accidents and shows the map itself.
                this.showWeatherForecast(true);
            } else // Show my location
            if (command == this.myLocationCommand && model.getCurrentLocation() != null) {
                // This branch matches only when a position exists; without one, no later branch
                // matches this command and nothing happens.
                Point addressLocation = model.getCurrentLocation();
                this.mapCanvas.map.setCoords(new LonLat(addressLocation.longitude, addressLocation.latitude), 4);
                showMainCanvas();
            } else // Track device
            if (command == this.trackDeviceCommand) {
                // Centers on the selected device and then tells the model which device to track.
                Device device = selectDevice(0);
                this.mapCanvas.map.setCoords(new LonLat(device.screenX, device.screenY), 4);
                showMainCanvas();
                model.selectDevice(device);
            } else // Directions from the selection
            if (command == this.directionsFromCommand) {
                Log.trace();
                // true builds directions from the selected item; the false branch below builds
                // them to it.
                showDirections(screen, true);
            } else // Directions to the selection
            if (command == this.directionsToCommand) {
                Log.trace();
                showDirections(screen, false);
            } else // Place call
            if (command == this.placeCallCommand) {
                Log.trace();
                String number;
                // Only deviceList gives a number, the device id. businessList passes null and
                // other screens pass an empty string, and callPhone returns without dialing in
                // both cases.
                if (this.currentScreen == businessList) {
                    model.pois.elementAt(businessList.getSelectedIndex());
                    number = null;
                } else {
                    number = this.currentScreen == deviceList ? ((Device) model.devices.elementAt(deviceList.getSelectedIndex())).deviceId : "";
                }
                callPhone(number);
            } else // register user
            if (command == this.registerCommand) {
                Log.trace();
                // Opens the registration page through the platform, which may leave or pause the
                // MIDlet.
                this.midlet.platformRequest("http://www.tracker.example/content/register/registeration.jsp");
            } else // save data
            if (command == this.saveCommand) {
                Log.trace();
                // Save is shared by several forms, so the branch is chosen by the screen the
                // command came from.
                if (this.currentScreen == saveFavoriteForm) { // save new favorite
                    // A favorite needs a name; the alert returns to the form and nothing is saved.
                    if (favNameField.getString().length() == 0) {
                        showErrorAlert(screen, localize(136, "Validation Errors"), new StringBuffer(SPACE_TEXT).append(localize(111, "Invalid input")).append(".").toString(), true);
                        return;
                    }
                    // A new favorite is built with id 0 and the pending item's coordinates plus
                    // the typed name, phone and address.
                    Place place = new Place(0, model.pendingItem.screenY, model.pendingItem.screenX, favNameField.getString(), favPhoneField.getString(), new Address(favAddressField.getString(), favCityField.getString(), favStateField.getString(), favCountryField.getString()));
                    model.addTrackedItem(place, false);
                    // After adding, the favorite list is shown and the branch returns.
                    this.display.setCurrent(favoriteList);
                    return;
                } else if (currentScreen == editFavoriteForm) { // Edit favorite entry
                    // An empty name is refused before anything is changed.
                    if (editNameField.getString().length() == 0) { // Handle errors - show alert details
                        showErrorAlert(screen, localize(136, "Validation Errors"), new StringBuffer(SPACE_TEXT).append(localize(111, "Invalid input")).append(".").toString(), true);
                        return;
                    }
                    // Replace the stored favorite and refresh every list showing it
                    int index = this.favoriteIndex;
                    // The replacement keeps the stored id and coordinates and takes the typed
                    // texts. favoriteIndex must still point at the favorite that
                    // fillFavoriteEditForm loaded.
                    Place place = new Place(this.favoriteId, ((Place) model.trackedItems.elementAt(index)).screenX, ((Place) model.trackedItems.elementAt(index)).screenY, editNameField.getString(), editPhoneField.getString(), new Address(editAddressField.getString(), editCityField.getString(), editStateField.getString(), editCountryField.getString()));
                    // The vector, the store, the map marker and all three lists are updated at one
                    // index; the marker is changed in place so the map keeps it.
                    model.trackedItems.setElementAt(place, index);
                    model.markerStore.update(place);
                    MapMarker marker = (MapMarker) model.markerList.elementAt(index);
                    marker.label = place.name;
                    marker.annotation = place.address.toString();
                    // The three lists get the same name and favorite icon at the same row, keeping
                    // them aligned with the vectors.
                    model.map.favoritePlacesChoice.set(index, place.name, TrackerScreen.icons[25]);
                    model.map.favoritesChoice.set(index, place.name, TrackerScreen.icons[25]);
                    model.map.favoriteList.set(index, place.name, TrackerScreen.icons[25]);
                    this.display.setCurrent(this.favoriteList);
                    return;
                } else if (currentScreen == accountForm) {
                    // Handle errors - show alert details
                    if (!StringUtil.isDigits(accountIdField.getString()) || accountIdField.getString().length() != 12) {
                        // The account must be exactly 12 digits: 123456789012 passes, while 12345
                        // or 12345678901a fails.
                        showErrorAlert(screen, localize(136, "Validation Errors"), new StringBuffer(SPACE_TEXT).append(localize(108, ACCOUNT_IS_INVALID_PLEASE_TRY_AGAIN)).append(".").toString(), true);
                        return;
                    }
                    // Handle errors - show alert details
                    if (!StringUtil.isDigits(phoneNumberField.getString())) {
                        // The phone number must pass StringUtil.isDigits.
                        showErrorAlert(screen, localize(136, "Validation Errors"), new StringBuffer(SPACE_TEXT).append(localize(113, DEVICE_PHONE_NUMBER_IS_INVALID_PLEASE_TRY_AGAIN)).append(".").toString(), true);
                        return;
                    }
                    // Handle errors - show alert details
                    if (!StringUtil.isDigits(countryCodeField.getString()) || !StringUtil.isValidCountryCode(countryCodeField.getString())) {
                        // The country code must be digits and accepted by
                        // StringUtil.isValidCountryCode; the alert adds a few examples.
                        showErrorAlert(screen, localize(136, "Validation Errors"), new StringBuffer(SPACE_TEXT).append(localize(109, COUNTRY_CODE_IS_INVALID_PLEASE_TRY_AGAIN)).append("\n1 : USA,  44 : UK, ...").toString(), true);
                        return;
                    }
                    // Handle errors - show alert details
                    if (userNameField.getString().length() == 0 || userNameField.getString().indexOf(' ') != -1 || userNameField.getString().indexOf('@') == -1 || userNameField.getString().indexOf('.') == -1) {
                        showErrorAlert(screen, localize(136, "Validation Errors"), new StringBuffer(SPACE_TEXT).append(localize(114, USER_NAME_IS_INVALID_PLEASE_TRY_AGAIN)).append(".").toString(), true);
                        return;
                    }
                    // The phone name only has to be non-empty.
                    if (phoneNameField.getString().length() == 0) {
                        showErrorAlert(screen, localize(136, "Validation Errors"), new StringBuffer(SPACE_TEXT).append(localize(112, PHONE_NAME_IS_INVALID_PLEASE_TRY_AGAIN)).append(".").toString(), true);
                        return;
                    }
                    // Only after every check passes is the registering notice shown and the model
                    // updated.
                    activationStatusItem.setText(registeringMessage);
                    model.companyCode = countryCodeField.getString();
                    model.phoneNumber = phoneNumberField.getString();
                    model.account = accountIdField.getString();
                    model.username = userNameField.getString();
                    model.phoneName = phoneNameField.getString();
                    // Back and Continue are removed, so the activation form has no command while
                    // the check thread runs.
                    activationForm.removeCommand(backCommand);
                    activationForm.removeCommand(continueCommand);
                    this.display.setCurrent(activationForm);
                    this.activationPending = false;
                    // Settings are saved before the check thread starts.
                    model.settings.saveSettings();
                    new ServiceCheckThread(this).start();
                    return;
                } else if (currentScreen == gpsSettingsForm) {
                    // Handle errors - show alert details
                    if (gpsRefreshField.getString().length() == 0) {
                        // Only emptiness is checked here; a non-numeric value fails the parse below.
                        showErrorAlert(screen, localize(136, "Validation Errors"), new StringBuffer(SPACE_TEXT).append(localize(110, "Device refresh rate is zero\n,valid value is greater than 60,\nplease try again.")).append(".").toString(), true);
                        // Alerts return to the same form; nothing is saved.
                        return;
                    }
                    // Handle errors - show alert details
                    if (gpsDistanceField.getString().length() == 0) {
                        // A non-numeric value passes these checks and fails in parseInt below.
                        showErrorAlert(screen, localize(136, "Validation Errors"), new StringBuffer(SPACE_TEXT).append(localize(110, "GPS distance filter is zero,\nvalid value is greater than 100,\nplease try again.")).append(".").toString(), true);
                        return;
                    }
                    // Parsing goes in order, so a bad distance after a good refresh rate leaves
                    // the new rate in memory without reaching saveSettings; the
                    // NumberFormatException is logged by the catch at the end.
                    model.frequency = Integer.parseInt(gpsRefreshField.getString());
                    model.distance = Integer.parseInt(gpsDistanceField.getString());
                    model.settings.saveSettings();
                    this.display.setCurrent(this.settingsList);
                } else if (currentScreen == trackingSettingsForm) {
                    // Handle errors - show alert details
                    if (trackRefreshField.getString().length() == 0) {
                        // Empty refresh is refused; a non-numeric one fails in parseInt and is
                        // logged.
                        showErrorAlert(screen, localize(136, "Validation Errors"), new StringBuffer(SPACE_TEXT).append(localize(111, "Invalid input")).append(".").toString(), true);
                        return;
                    }
                    model.refreshInterval = Integer.parseInt(trackRefreshField.getString());
                    // Row 0 (Yes) turns the setting on, matching how the settings switch fills
                    // these choices.
                    model.enableGps = trackMeChoice.getSelectedIndex() == 0;
                    model.friendsTracking = friendsTrackingChoice.getSelectedIndex() == 0;
                    model.settings.saveSettings();
                    this.display.setCurrent(this.settingsList);
                } else if (currentScreen == mapSettingsForm) {
                    // No empty checks here, so a bad number in either field aborts the save
                    // through the catch.
                    model.setUnitSystem(this.unitSystemChoice.getSelectedIndex());
                    model.pageIndex = this.temperatureChoice.getSelectedIndex();
                    model.searchRadius = Integer.parseInt(accidentRangeField.getString());
                    model.weaDays = Integer.parseInt(forecastDaysField.getString());
                    // The map is refreshed only when the provider really changed; both the model
                    // and MapManager get the new index.
                    if (model.mode != this.mapProviderChoice.getSelectedIndex()) {
                        model.mode = this.mapProviderChoice.getSelectedIndex();
                        MapManager.mapLayerType = this.mapProviderChoice.getSelectedIndex();
                        this.mapCanvas.map.refresh();
                    }
                    model.settings.saveSettings();
                }
                // Every save branch that did not return ends on the settings list.
                this.display.setCurrent(settingsList);
            } else // handle back
            if (command == backCommand) {
                // Top-level screens go back to the map.
                if (currentScreen == settingsList || currentScreen == deviceList || currentScreen == searchList || currentScreen == helpList || currentScreen == favoriteList || currentScreen == friendList || currentScreen == inviteFriendForm || currentScreen == updateStatusForm || currentScreen == imageList) {
                    showMainCanvas();
                } else if (currentScreen == accountForm || currentScreen == gpsSettingsForm || currentScreen == mapSettingsForm || currentScreen == changeLanguageList || currentScreen == trackingSettingsForm) {
                    // Settings sub-screens go back to the settings list.
                    this.display.setCurrent(this.settingsList);
                } else if (currentScreen == deviceDetailsForm || currentScreen == deviceHistoryForm || currentScreen == this.sendSmsForm || currentScreen == this.deviceZoneList || currentScreen == this.weatherList || currentScreen == this.trafficList) {
                    // Screens opened from a device go back to deviceList; weatherList and
                    // trafficList also return there, even when opened from another list.
                    this.display.setCurrent(this.deviceList);
                } else if (currentScreen == this.contactList) {
                    // The contact list returns to the invite form it was opened from.
                    this.display.setCurrent(this.inviteFriendForm);
                } else if (currentScreen == eventDetailsForm) {
                    this.display.setCurrent(historyList);
                } else if (currentScreen == helpForm || currentScreen == fastKeysForm || currentScreen == aboutForm || currentScreen == deviceInfoForm || currentScreen == historyInfoForm || currentScreen == favoritePlacesForm || currentScreen == settingsInfoForm || currentScreen == searchesForm) {
                    // Help pages go back to the help menu.
                    this.display.setCurrent(helpList);
                } else if (currentScreen == editFavoriteForm || currentScreen == saveFavoriteForm) {
                    this.display.setCurrent(favoriteList);
                } else if (currentScreen == findAddressForm || currentScreen == searchHistoryList || currentScreen == searchBusinessForm || currentScreen == getDirectionsForm || currentScreen == poiForm || currentScreen == searchResultsList || currentScreen == placemarkSearchForm) { // show search menu
                    // Search screens go back to the search menu.
                    this.display.setCurrent(searchList);
                } else if (currentScreen == directionsList) { // show directions menu
                    this.display.setCurrent(getDirectionsForm);
                } else if (currentScreen == directionsForm) { // show directions to / from
                    // directionsReturn holds the screen that last opened the directions form.
                    this.display.setCurrent(this.directionsReturn);
                } else if (currentScreen == historyList) { // show history form
                    // History events go back to the date form.
                    this.display.setCurrent(deviceHistoryForm);
                } else if (currentScreen == activationForm) { // show account form
                    this.display.setCurrent(accountForm);
                } else if (currentScreen == this.businessList) {
                    this.display.setCurrent(this.searchList);
                } else {
                    // Any screen not listed returns to the map.
                    this.display.setCurrent(mapCanvas);
                }
            }
        } catch (Exception ex) {
            // A failure in any branch is logged with the command label and screen title, and the
            // display stays where that branch left it.
            Log.error(LOG_TEXT, "commandAction cmd: '" + command.getLabel() + "', display: '" + screen.getTitle() + "', Error: " + ex);
        }
    }

    /**
     * Clears the current screen when the application is paused.
     */
    public final void pauseApp() {
        Log.info(LOG_TEXT, "pauseApp...");
        // Passing null asks the platform to move the application to the background; callPhone
        // calls this before dialing.
        display.setCurrent(null);
    }

    /**
     * Saves the settings and destroys the MIDlet.
     */
    private void exitApp() {
        Log.info(LOG_TEXT, "exit...");
        try {
            // Settings are saved first; if saving throws, notifyDestroyed is skipped and the error
            // is logged.
            model.settings.saveSettings();
            this.midlet.notifyDestroyed();
        } catch (Exception ex) {
            Log.error(LOG_TEXT, "exit - " + ex);
        }
    }

    /**
     * Maps phone keys pressed on the map to shortcuts. Keys without a case, such as 7 and 9, do
     * nothing here.
     */
    public final void handleMenuAction(int id) {
        switch (id) { // handle fast keys
            case Canvas.KEY_POUND:
                // Pound steps through map types 0 to 5 and wraps: from 5 the increment gives 6,
                // which resets to 0.
                if (++MapManager.mapLayerType > 5) { // go over all map types
                    MapManager.mapLayerType = 0;
                }
                mapCanvas.map.refresh();
                break;
            case Canvas.KEY_STAR:
                display.setCurrent(favoriteList);
                break;
            case Canvas.KEY_NUM0:
                // Key 0 selects search row 2, the placemark search, and opens it like Select
                // would.
                searchList.setSelectedIndex(2, true);
                openSearchScreen();
                break;
            case Canvas.KEY_NUM1:
                // Key 1 shows the directions list as it stands, without a new request.
                display.setCurrent(directionsList);
                break;
            case Canvas.KEY_NUM2: {
                Point addressLocation = model.getCurrentLocation();
                // Without a current position nothing happens, as with the tap button and the My
                // Location command.
                if (addressLocation == null) {
                    break;
                }
                // Centers on the current position with the usual second argument 4.
                mapCanvas.map.setCoords(new LonLat(addressLocation.longitude, addressLocation.latitude), 4);
                showMainCanvas();
                break;
            }
            case Canvas.KEY_NUM3:
                display.setCurrent(businessList);
                break;
            case Canvas.KEY_NUM4:
                display.setCurrent(historyList);
                break;
            case Canvas.KEY_NUM5:
                // Key 5 selects help row 1 and opens the fast keys form.
                helpList.setSelectedIndex(1, true);
                openHelpScreen();
                break;
            case Canvas.KEY_NUM6:
                // Key 6 flips a model flag and redraws the map.
                model.toggleFlag();
                mapCanvas.map.refresh();
                break;
            case Canvas.KEY_NUM8:
                // Key 8 shows or hides the map overlays.
                mapCanvas.map.toggleOverlays();
                break;
        }
    }

    /**
     * Opens the help form for the selected row, in helpItemIds order. Index -1 or any index above
     * 7 matches no case and changes nothing.
     */
    private void openHelpScreen() {
        switch (helpList.getSelectedIndex()) {
            case 0:
                display.setCurrent(this.helpForm);
                break;
            case 1:
                display.setCurrent(this.fastKeysForm);
                break;
            case 2:
                display.setCurrent(this.deviceInfoForm);
                break;
            case 3:
                display.setCurrent(this.historyInfoForm);
                break;
            case 4:
                display.setCurrent(this.favoritePlacesForm);
                break;
            case 5:
                display.setCurrent(this.settingsInfoForm);
                break;
            case 6:
                display.setCurrent(this.searchesForm);
                break;
            case 7:
                display.setCurrent(this.aboutForm);
                break;
        }
    }

    /**
     * Builds the near text for one of the three search forms, then starts a business or category
     * search and shows businessList.
     */
    private void runSearch(Displayable screen) {
        // Each form reads its own near choice; any screen other than the business and POI forms
        // falls back to the placemark choice.
        int type =
                screen == searchBusinessForm
                ? businessNearChoice.getSelectedIndex()
                : screen == poiForm
                ? poiNearChoice.getSelectedIndex()
                : placemarkNearChoice.getSelectedIndex();
        String near = "";
        double lon = 0;
        double lat = 0;
        switch (type) {
            case 0: {
                // Without a current position the search returns silently and the form stays on
                // screen.
                if (model.getCurrentLocation() == null) {
                    return;
                }
                Point addressLocation = model.getCurrentLocation();
                // Millionths become degrees, for example latitude 40500000 and longitude
                // -121600000 give 40.5,-121.6.
                near =
                        new StringBuffer(String.valueOf(addressLocation.latitude / 1000000.0)).append(",").append(
                        addressLocation.longitude / 1000000.0).toString();
                break;
            }
            case 1: {
                // The map center comes back in millionths and is divided in the same way.
                LonLat center = this.mapCanvas.map.getCenterCoords();
                lon = center.lon / 1000000.0;
                lat = center.lat / 1000000.0;
                near = new StringBuffer(String.valueOf(lat)).append(",").append(lon).toString();
                break;
            }
            case 2:
                // The typed near address is used unchanged.
                near = this.nearAddressField.getString();
                break;
            case 3: {
                int i = this.deviceChoice.getSelectedIndex();
                // deviceChoice must list devices in model.devices order, because its index is used
                // there directly.
                Device item = (Device) model.devices.elementAt(i);
                lon = item.screenX / 1000000.0;
                lat = item.screenY / 1000000.0;
                near = new StringBuffer(String.valueOf(lat)).append(",").append(lon).toString();
                break;
            }
            case 4: { // favorite place
                int fi = this.favoritePlacesChoice.getSelectedIndex();
                // favoritePlacesChoice must list favorites in model.trackedItems order for the
                // same reason.
                Place place = (Place) model.trackedItems.elementAt(fi);
                LonLat center = new LonLat(place.screenX, place.screenY);
                lon = center.lon / 1000000.0;
                lat = center.lat / 1000000.0;
                near = new StringBuffer(String.valueOf(lat)).append(",").append(lon).toString();
                break;
            }
        }

        // For poiForm only the request type is set; no request is sent, and businessList shows
        // whatever it already holds.
        if (screen == poiForm) {
            Log.trace();
            model.requestType = 4;
        } else {
            // Business searches send the typed name; category searches send the query name at the
            // category's index.
            String what =
                    screen == searchBusinessForm ? this.businessField.getString() : poiQueryNames[this.categoryChoice.getSelectedIndex()];
            // Only category searches have an icon file name, also taken at the category's index.
            String fileName = screen == searchBusinessForm ? null : poiIconNames[this.categoryChoice.getSelectedIndex()];
            Log.info("ConfigManager", "> businessSearch - name:" + what + ", near:" + near);
            // A business search uses request type 4 and a category search type 11.
            model.requestType = fileName == null ? 4 : 11;
            if (fileName != null) {
                // A missing icon is ignored, and TrackerScreen.homeIcon keeps whatever it held
                // before.
                try {
                    // The icon is loaded from the JAR under /images/icons with a .png suffix.
                    TrackerScreen.homeIcon = Image.createImage("/images/icons/" + fileName + ".png");
                } catch (Exception ignored) {
                }
            }
            // pois and businessList are reset together so they stay index-aligned.
            // handlePoiAction and Map Display look up pois by list index.
            model.pois = new Vector();
            // The list is emptied and the map redrawn before the request, so old results disappear
            // at once.
            model.map.businessList.deleteAll();
            model.map.mapCanvas.repaint();
            // The name and near text are both URL-encoded by GeoUtil, so spaces and commas in an
            // address can be sent in the query string.
            model.sendRequestWithData("http://www.tracker.example/gTraker/geo?cmd=bus&name=" + GeoUtil.urlEncode(what)
                    + "&near=" + GeoUtil.urlEncode(near), model.langQuery, "", false, false, true);
        }
        // Results appear in businessList as they arrive.
        this.display.setCurrent(businessList);
    }

    /**
     * Rebuilds directionsForm with the item selected on screen as the target and shows it. from is
     * true for Directions from Here, which makes the target the origin.
     */
    private void showDirections(Displayable screen, boolean from) {
        // deleteAll comes first because appending an item that a form already holds throws
        // IllegalStateException.
        this.directionsForm.deleteAll();
        this.directionsForm.append(this.directionsLocationItem);
        this.directionsForm.append(this.directionsMethodChoice);
        this.directionsForm.append(this.directionsNearChoice);
        this.reversed = from;
        // The location row says From when the target is the origin and To otherwise; the near
        // choice gets the other caption below.
        directionsLocationItem.setLabel(from ? fromLabel : toLabel);
        if (screen == deviceList || screen == deviceDetailsForm) {
            // deviceDetailsForm works from deviceList's row, since selectDevice keeps it on the
            // shown device.
            Device item = selectDevice(0);
            directionsLocationItem.setText("Device: " + item.deviceId);
            // Degrees from millionths: screenX of -80200000 gives a target longitude of -80.2.
            this.targetLon = item.screenX / 1000000.0;
            this.targetLat = item.screenY / 1000000.0;
        } else if (screen == historyList || screen == eventDetailsForm) {
            // selectEvent(0) returns the event at historyList's current row.
            Device item = selectEvent(0);
            directionsLocationItem.setText("Location at: " + item.deviceId);
            this.targetLon = item.screenX / 1000000.0;
            this.targetLat = item.screenY / 1000000.0;
        } else if (screen == favoriteList) {
            int i = this.favoriteList.getSelectedIndex();
            // The favorite list row indexes model.trackedItems directly.
            Place place = (Place) model.trackedItems.elementAt(i);
            directionsLocationItem.setText("Location: " + place.name);
            LonLat center = new LonLat(place.screenX, place.screenY);
            this.targetLon = center.lon / 1000000.0;
            this.targetLat = center.lat / 1000000.0;
        } else if (screen == businessList) {
            // The business row indexes model.pois, whose markers hold latitude and longitude in
            // millionths.
            MapMarker item = (MapMarker) model.pois.elementAt(this.businessList.getSelectedIndex());
            directionsLocationItem.setText("Location: " + item.label);
            this.targetLon = item.location.lon / 1000000.0;
            this.targetLat = item.location.lat / 1000000.0;
        }
        // When the target is the origin, the near choice picks the destination, and the other way
        // round.
        this.directionsNearChoice.setLabel(from ? toLabel : fromLabel);
        this.display.setCurrent(directionsForm);
        // Back on directionsForm will return to the screen the directions were opened from.
        this.directionsReturn = screen;
    }

    /**
     * Copies the friendList selection into model.selectedFriend. An empty selection makes
     * elementAt(-1) throw, which the command handler's catch logs.
     */
    private void selectFriend() {
        int index = this.friendList.getSelectedIndex();
        model.selectedFriend = (Device) model.friends.elementAt(index);
    }

    /**
     * Loads the selected favorite into the edit fields and records its row and id for the save
     * branch.
     */
    private void fillFavoriteEditForm() {
        this.favoriteIndex = this.favoriteList.getSelectedIndex();
        Place place = (Place) model.trackedItems.elementAt(this.favoriteIndex);
        this.favoriteId = place.id;
        editNameField.setString(place.name);
        // The phone field is filled from place.note.
        editPhoneField.setString(place.note);
        // Address parts go in as name to Address, street to City, city to State and country to
        // Country, the same order fillSavedPlaceForm and fillDeviceDetails use.
        this.editAddressField.setString(place.address.name);
        this.editCityField.setString(place.address.street);
        this.editStateField.setString(place.address.city);
        this.editCountryField.setString(place.address.country);
    }

    /**
     * Fills the save form from model.pendingItem and shows it. With no pending item it returns
     * before showing anything, leaving the fields as they were.
     */
    private void fillSavedPlaceForm() {
        if (model.pendingItem == null) {
            return;
        }
        // The phone field is not set here, so it keeps its last text.
        this.favNameField.setString(model.pendingItem.name);
        this.favAddressField.setString(model.pendingItem.address.name);
        this.favCityField.setString(model.pendingItem.address.street);
        this.favStateField.setString(model.pendingItem.address.city);
        this.favCountryField.setString(model.pendingItem.address.country);
        this.display.setCurrent(saveFavoriteForm);
    }

    /**
     * Writes the inviting friend's name and id into the invite text and shows the Accept and Deny
     * form; both commands then act on model.selectedFriend.
     */
    public final void showInviteAlert() {
        this.inviteMessageItem.setText(new StringBuffer(String.valueOf(model.selectedFriend.name)).append(" [").append(model.selectedFriend.deviceId).append("]").append(localize(278, "is inviting you to become a friend on gOmniTracker. gOmniTracker allows you to share your location with friends. You can hide your visibility to one or all of your friends at any time. You can also remove any of the friends. Click on Accept to start sharing your location with")).append(SPACE_TEXT).append(model.selectedFriend.name).toString());
        this.display.setCurrent(this.inviteForm);
    }

    /**
     * Rebuilds the item sets of the search and directions forms; each deleteAll runs before the
     * append so that no item is added to a form twice.
     */
    public final void refreshDisplayItems() {
        fillPlacemarkSearchForm();
        fillSearchBusinessForm();
        this.poiForm.deleteAll();
        this.poiForm.append(poiNearChoice);
        this.directionsForm.deleteAll();
        this.directionsForm.append(this.directionsLocationItem);
        this.directionsForm.append(this.directionsMethodChoice);
        this.directionsForm.append(this.directionsNearChoice);
    }

    /**
     * Category first, then the near choice.
     */
    private void fillPlacemarkSearchForm() {
        placemarkSearchForm.deleteAll();
        placemarkSearchForm.append(categoryChoice);
        placemarkSearchForm.append(placemarkNearChoice);
    }

    /**
     * Business name first, then the near choice.
     */
    private void fillSearchBusinessForm() {
        searchBusinessForm.deleteAll();
        searchBusinessForm.append(businessField);
        searchBusinessForm.append(businessNearChoice);

    }

    /**
     * Opens the screen for the selected search row. The business and placemark forms are rebuilt
     * on every visit so that their items are never appended twice.
     */
    private void openSearchScreen() {
        switch (searchList.getSelectedIndex()) {
            case 0:
                display.setCurrent(findAddressForm);
                break;
            case 1:
                fillSearchBusinessForm();
                display.setCurrent(searchBusinessForm);
                break;
            case 2:
                fillPlacemarkSearchForm();
                display.setCurrent(placemarkSearchForm);
                break;
            case 3:
                display.setCurrent(getDirectionsForm);
                break;
            case 4:
                display.setCurrent(businessList);
                break;
            case 5:
                display.setCurrent(searchHistoryList);
                break;
        }
    }

    /**
     * Finds the item selected on currentScreen, then requests accidents and centers the map, or
     * requests the weather. Both commands are added in startApp only to the five lists checked
     * here, so one branch always matches.
     */
    private void showWeatherForecast(boolean traffic) {
        double lat = 0;
        double lon = 0;
        if (this.currentScreen == this.deviceList) {
            // The device comes from deviceList's row; its address goes with the weather request.
            Device item = selectDevice(0);
            weatherLocation = item.address;
            // The list title names the chosen item.
            weatherList.setTitle(new StringBuffer(String.valueOf(localize(74, "Weather: "))).append(" - ").append(item.name).toString());
            lat = item.screenY;
            lon = item.screenX;
        } else if (this.currentScreen == this.historyList) {
            Device item = (Device) model.events.elementAt(this.historyList.getSelectedIndex());
            weatherLocation = item.address;
            weatherList.setTitle(new StringBuffer(String.valueOf(localize(74, "Weather: "))).append(" - ").append(item.name).toString());
            lat = item.screenY;
            lon = item.screenX;
        } else if (this.currentScreen == this.favoriteList) {
            MapMarker favorite = (MapMarker) model.markerList.elementAt(this.favoriteList.getSelectedIndex());
            // Markers carry only an annotation string, which is turned into an Address for the
            // request.
            weatherLocation = new Address(favorite.annotation);
            weatherList.setTitle(new StringBuffer(String.valueOf(localize(74, "Weather: "))).append(" - ").append(favorite.label).toString());
            lat = favorite.location.lat;
            lon = favorite.location.lon;
        } else if (this.currentScreen == this.deviceZoneList) {
            MapMarker favorite = (MapMarker) model.deviceZones.elementAt(this.deviceZoneList.getSelectedIndex());
            weatherLocation = new Address(favorite.annotation);
            weatherList.setTitle(new StringBuffer(String.valueOf(localize(74, "Weather: "))).append(" - ").append(favorite.label).toString());
            lat = favorite.location.lat;
            lon = favorite.location.lon;
        } else if (this.currentScreen == this.businessList) {
            MapMarker favorite = (MapMarker) model.pois.elementAt(this.businessList.getSelectedIndex());
            weatherLocation = new Address(favorite.annotation);
            weatherList.setTitle(new StringBuffer(String.valueOf(localize(74, "Weather: "))).append(" - ").append(favorite.label).toString());
            lat = favorite.location.lat;
            lon = favorite.location.lon;
        }
        if (traffic) {
            // Accident and weather requests take degrees, so the stored millionths are divided
            // here.
            model.requestAccidents(lat / 1000000.0, lon / 1000000.0);
            // The map is centered on the raw millionths, cast to int for LonLat.
            this.mapCanvas.map.setCoords(new LonLat((int) lon, (int) lat), 4);
            showMainCanvas();
        } else {
            // The weather request also sends the location text; weatherList is shown by the
            // caller.
            model.requestWeather(lat / 1000000.0, lon / 1000000.0, weatherLocation.toString());
        }
    }

    /**
     * Selects the device at the current row plus i (0, 1 or -1, wrapping) and shows its details.
     */
    private void showDeviceDetails(int i) {
        Device item = selectDevice(i);
        fillDeviceDetails(item);
    }

    /**
     * Fills the detail rows from item and rebuilds deviceDetailsForm with the device's marker icon
     * first, then shows the form.
     */
    private void fillDeviceDetails(Device item) {
        this.idItem.setText("\n" + item.deviceId);
        this.nameItem.setText(item.name);
        this.latitudeDetailItem.setText(item.latitudeText);
        this.longitudeDetailItem.setText(item.longitudeText);
        altitudeItem.setText(new StringBuffer(String.valueOf(item.altitude)).toString());
        speedItem.setText(new StringBuffer(String.valueOf(item.speed)).toString());
        // statusOk is shown as OK or Not OK.
        statusItem.setText(item.statusOk ? "OK" : "Not OK");
        // The heading number is turned into a compass direction text by GeoUtil.
        headingItem.setText(GeoUtil.compassDirection(item.heading));
        accuracyItem.setText(new StringBuffer(String.valueOf(item.accuracy)).toString());
        refreshRateItem.setText(new StringBuffer(String.valueOf(item.refreshRate)).toString());
        distanceItem.setText(new StringBuffer(String.valueOf(item.distance)).toString());
        this.addressItem.setText(item.address.name);
        this.cityItem.setText(item.address.street);
        this.stateItem.setText(item.address.city);
        this.countryItem.setText(item.address.country);
        // The form is cleared before appending, since the same items are appended again on every
        // call.
        this.deviceDetailsForm.deleteAll();
        this.deviceDetailsForm.append(item.marker.icon);
        this.deviceDetailsForm.append(idItem);
        this.deviceDetailsForm.append(nameItem);
        this.deviceDetailsForm.append(addressItem);
        this.deviceDetailsForm.append(cityItem);
        this.deviceDetailsForm.append(stateItem);
        this.deviceDetailsForm.append(countryItem);
        this.deviceDetailsForm.append(speedItem);
        this.deviceDetailsForm.append(headingItem);
        this.deviceDetailsForm.append(statusItem);
        this.deviceDetailsForm.append(latitudeDetailItem);
        this.deviceDetailsForm.append(longitudeDetailItem);
        this.deviceDetailsForm.append(altitudeItem);
        this.deviceDetailsForm.append(accuracyItem);
        this.deviceDetailsForm.append(refreshRateItem);
        this.deviceDetailsForm.append(distanceItem);
        display.setCurrent(this.deviceDetailsForm);
    }

    /**
     * Selects the event at the current row plus i, wrapping, and shows its details.
     */
    private void showHistoryDetails(int i) {
        Device item = selectEvent(i);
        fillHistoryDetails(item);
    }

    /**
     * Only texts change here; the rows were appended to eventDetailsForm once in startApp.
     */
    private void fillHistoryDetails(Device item) {
        this.deviceItem.setText(item.deviceId);
        this.deviceNameItem.setText(item.name);
        this.latitudeDeviceItem.setText(item.latitudeText);
        this.longitudeDeviceItem.setText(item.longitudeText);
        this.altitudeDeviceItem.setText(new StringBuffer(String.valueOf(item.altitude)).toString());
        this.speedDeviceItem.setText(new StringBuffer(String.valueOf(item.speed)).toString());
        this.headingDeviceItem.setText(GeoUtil.compassDirection(item.heading));
        this.accuracyDeviceItem.setText(new StringBuffer(String.valueOf(item.accuracy)).toString());
        this.refreshRateDeviceItem.setText(new StringBuffer(String.valueOf(item.refreshRate)).toString());
        this.distanceDeviceItem.setText(new StringBuffer(String.valueOf(item.distance)).toString());
        this.deviceAddressItem.setText(item.address.name);
        this.cityDetailItem.setText(item.address.street);
        this.stateDetailItem.setText(item.address.city);
        this.countryDetailItem.setText(item.address.country);
        display.setCurrent(eventDetailsForm);
    }

    /**
     * Moves deviceList's selection by i and returns the matching device from model.devices. With 5
     * rows, row 4 plus 1 wraps to 0 and row 0 minus 1 wraps to 4; 0 keeps the row.
     */
    private Device selectDevice(int i) {
        listIndex = this.deviceList.getSelectedIndex();
        listIndex += i;
        // Wrapping is checked only for steps of +1 and -1, which are the only non-zero values
        // passed.
        if (i == 1 && this.listIndex == this.deviceList.size()) {
            listIndex = 0;
        } else if (i == -1 && this.listIndex < 0) {
            listIndex = this.deviceList.size() - 1;
        }
        // The list selection is moved too, so the list, the details form and later commands agree
        // on the row. On an empty list the index -1 makes setSelectedIndex throw.
        this.deviceList.setSelectedIndex(listIndex, true);
        return (Device) model.devices.elementAt(listIndex);
    }

    /**
     * Same stepping and wrapping as selectDevice, over historyList and model.events.
     */
    private Device selectEvent(int i) {
        this.listIndex = this.historyList.getSelectedIndex();
        this.listIndex += i;
        if (i == 1 && this.listIndex == this.historyList.size()) {
            this.listIndex = 0;
        } else if (i == -1 && this.listIndex < 0) {
            this.listIndex = this.historyList.size() - 1;
        }
        this.historyList.setSelectedIndex(listIndex, true);
        return (Device) model.events.elementAt(listIndex);
    }

    /**
     * Records the screen to return to, sets the title and message, and shows the dialog. Callers
     * set the button labels beforehand.
     */
    private void showConfirmDialog(Displayable screen, String title, String message) {
        this.previousScreen = screen;
        // A newline after the title and before the message separates the two rows.
        this.confirmDialog.titleItem.setLabel(new StringBuffer(String.valueOf(title)).append("\n").toString());
        this.confirmDialog.detailItem.setText("\n" + message);
        this.display.setCurrent(confirmDialog.form);
    }

    /**
     * Runs the confirmed action for the given screen: deletes the pending favorite, shows the map
     * and requests devices, or exits.
     */
    public final void handleBackOrDone(Displayable screen) {
        if (screen == this.favoriteList) {
            // Remove the favorite from the store and from every list showing it
            int index = this.favoriteIndex;
            // favoriteIndex was set by the delete command or by handleFavoriteAction just before
            // the dialog opened.
            Place place = (Place) model.trackedItems.elementAt(index);
            // The record is deleted from the store by id, then removed at one index from both
            // vectors.
            model.markerStore.delete(place.id);
            model.trackedItems.removeElementAt(index);
            model.markerList.removeElementAt(index);
            // The markers after it move up one place; their popups act on the new index.
            for (int i = index; i < model.markerList.size(); i++)
                ((MapMarker) model.markerList.elementAt(i)).index = i;
            // The same row is deleted from all three favorite lists. For example, deleting row 1
            // of 4 moves the markers at 2 and 3 to 1 and 2, and the loop above renumbers them.
            model.map.favoritePlacesChoice.delete(index);
            model.map.favoritesChoice.delete(index);
            model.map.favoriteList.delete(index);
            this.display.setCurrent(this.favoriteList);
        } else if (screen == mapCanvas) {
            this.display.setCurrent(mapCanvas);
            // The map is shown and the device list requested, the same as after agreeing to the
            // terms.
            model.requestDeviceList();
        } else if (screen == activationForm) {
            // Exits with a settings save.
            this.exitApp();
        }
    }

    private void showMainCanvas() {
        this.display.setCurrent(mapCanvas);
    }

    /**
     * Shows an error alert that stays until the user dismisses it, after which the display returns
     * to screen. The timedCancel argument has no effect on this.
     */
    private void showErrorAlert(Displayable screen, String title, String message, boolean timedCancel) {
        Alert alert = new Alert(title, message, null, AlertType.ERROR);
        alert.setTimeout(Alert.FOREVER);
        this.display.setCurrent(alert, screen);
    }

    /**
     * Every label and message goes through the model's localize with its text id and default text.
     */
    public final String localize(int id, String defaultText) {
        return model.localize(id, defaultText);
    }

    /**
     * Place call to specified phone number
     */
    private void callPhone(String phoneNumber) {
        // A null or empty number returns at once without pausing.
        if (phoneNumber == null || phoneNumber.length() == 0) {
            return;
        }
        try {
            // The MIDlet goes to the background and reports itself paused before handing the tel:
            // URL to the platform, then asks to be resumed.
            this.pauseApp();
            this.midlet.notifyPaused();
            // Start invoking application in native mode.
            this.midlet.platformRequest("tel:" + phoneNumber);
            this.midlet.resumeRequest();
        } catch (ConnectionNotFoundException cnfe) {
            // Thrown when the platform cannot handle tel: URLs; the call is skipped and a warning
            // logged.
            Log.warn(LOG_TEXT, "callPhone - Error ConnectionNotFoundException:" + phoneNumber);
        } catch (Exception ex) {
            Log.warn(LOG_TEXT, "callPhone - Error calling:" + phoneNumber);
        }
    }

    /**
     * Handles agreement to the terms: over mapCanvas it records agreement and requests the device
     * list. The given screen is shown in every case.
     */
    public final void acceptTerms(Displayable screen) {
        if (screen == mapCanvas) {
            model.agreed = true;
            model.requestDeviceList();
        }
        this.display.setCurrent(screen);
    }

    public final Display getDisplay() {
        return this.display;
    }

    public final Displayable getPreviousScreen() {
        return this.previousScreen;
    }

    /**
     * Writes the status message on activationForm, adds Continue and shows the form; repeated
     * calls add Continue only once, since a present command is not added again.
     */
    public final void showStatus(boolean errorCode, String statusMessage) {
        activationInfoItem.setText(statusMessage);
        activationForm.addCommand(this.continueCommand);
        this.display.setCurrent(activationForm);
        if (!errorCode) {
            return;
        }
    }

    /**
     * Draws the zoom buttons and the bottom row of menu buttons; any image that cannot be loaded
     * stops the drawing and is logged.
     */
    public final void drawMapButtons(Graphics g) {
        try {
            // The two zoom images sit at fixed positions, 10 and 35 pixels from the left and 5
            // from the top.
            g.drawImage(Image.createImage("/images/zoomin.png"), 10, 5, Graphics.TOP | Graphics.LEFT);
            g.drawImage(Image.createImage("/images/zoomout.png"), 35, 5, Graphics.TOP | Graphics.LEFT);
            // zoomX is 15 when Settings.platformType is 2 and 5 otherwise. handleMapKey reads this
            // field, so hit testing follows the last drawn layout. Example with platformType 2: button
            // 3 starts at 15 + 22 * 3 = 81.
            this.zoomX = Settings.platformType == 2 ? 15 : 5;
            // Button i is drawn at zoomX + buttonSpacing * i, for example 5 + 22 * 2 = 49 for
            // button 2 when zoomX is 5, and MapManager.markerRadius pixels above the bottom edge.
            for (int i = 0; i < menuItemNames.length; i++) {
                g.drawImage(Image.createImage("/images/map_btn_" + menuItemNames[i] + ".png"), this.zoomX + this.buttonSpacing * i, mapCanvas.getHeight() - MapManager.markerRadius, Graphics.TOP | Graphics.LEFT);
            }
        } catch (Exception ex) {
            Log.error(LOG_TEXT, "drawMenu : " + ex);
        }
    }

    /**
     * Turns a tap's x coordinate into a bottom button number and runs its action; only x is used.
     */
    public final void handleMapKey(int pointerX) {
        // Integer division truncates toward zero. With zoomX 5, x = 60 gives (60 - 5) / 22 = 2, My
        // Location; x = 3 gives -2 / 22 = 0, Help, and only x below -16 reaches -1, which matches
        // no case.
        int index = (pointerX - this.zoomX) / this.buttonSpacing;
        switch (index) {
            case 0:
                display.setCurrent(helpList);
                break;
            case 1:
                model.toggleFlag();
                mapCanvas.map.overlaysVisible = false;
                mapCanvas.repaint();
                break;
            case 2:
                // Without a current position this button does nothing.
                if (model.getCurrentLocation() != null) {
                    Point addressLocation = model.getCurrentLocation();
                    mapCanvas.map.setCoords(new LonLat(addressLocation.longitude, addressLocation.latitude), 4);
                    showMainCanvas();
                }
                break;
            case 3:
                model.busy = true;
                break;
            case 4:
                // Fits the map around all devices in model.devices.
                mapCanvas.map.setMapBounds(model.devices);
                break;
            case 5:
                display.setCurrent(searchList);
                break;
            case 6:
                display.setCurrent(getDirectionsForm);
                break;
            case 7:
                // Map type buttons skip the refresh when that type is already showing.
                if (MapManager.mapLayerType == 0) {
                    break;
                }
                MapManager.mapLayerType = 0;
                mapCanvas.map.refresh();
                break;
            case 8:
                if (MapManager.mapLayerType == 1) {
                    break;
                }
                MapManager.mapLayerType = 1;
                mapCanvas.map.refresh();
                break;
            case 9:
                if (MapManager.mapLayerType == 5) {
                    break;
                }
                MapManager.mapLayerType = 5;
                mapCanvas.map.refresh();
                break;
            case 10:
                mapCanvas.map.toggleOverlays();
                break;
            case 11:
                display.setCurrent(settingsList);
                break;
            case 12:
                display.setCurrent(favoriteList);
                break;
            case 13:
                display.setCurrent(businessList);
                break;
        }
    }

    /**
     * lat and lon are in degrees, as targetLat and targetLon hold them.
     */
    private void showDeviceDirections(int capabilities, int index, String deviceId, double lat, double lon, boolean from) {
        // The form is rebuilt as in showDirections, but the target comes from the arguments.
        // capabilities and index are not read.
        this.directionsForm.deleteAll();
        this.directionsForm.append(this.directionsLocationItem);
        this.directionsForm.append(this.directionsMethodChoice);
        this.directionsForm.append(this.directionsNearChoice);
        // From-mode and both captions follow the same rules as showDirections.
        this.reversed = from;
        directionsLocationItem.setLabel(from ? fromLabel : toLabel);
        directionsLocationItem.setText("Device: " + deviceId);
        this.targetLon = lon;
        this.targetLat = lat;
        this.directionsNearChoice.setLabel(from ? toLabel : fromLabel);
        display.setCurrent(directionsForm);
        // Opened from a marker's popup: Back returns to the map.
        this.directionsReturn = mapCanvas;
    }

    /**
     * The list is cleared before the request. lat and lon are in degrees.
     */
    private void showWeatherAt(double lat, double lon, String location) {
        // Clears the list, requests the forecast for the degree position and location text, then
        // shows the list.
        weatherList.deleteAll();
        this.model.requestWeather(lat, lon, location);
        this.display.setCurrent(weatherList);
    }

    /**
     * Requests accidents around the degree position, then centers the map. 40.5 degrees becomes
     * 40500000 after multiplying and casting, and the cast truncates any fraction below a
     * millionth.
     */
    private void centerOnLocation(double lat, double lon) {
        model.requestAccidents(lat, lon);
        this.mapCanvas.map.setCoords(new LonLat((int) (lon * 1000000.0), (int) (lat * 1000000.0)), 4);
        showMainCanvas();
    }

    /**
     * Runs popup row row for the device at index in model.devices: details, history, track, SMS,
     * call, directions to or from, zones, accidents around it or weather.
     */
    public final void handleDeviceAction(int row, int index) {
        Device item = (Device) model.devices.elementAt(index);
        switch (row) {
            case 0:
                // Shows the device's details without touching deviceList's selection.
                fillDeviceDetails(item);
                break;
            case 1:
                // The history form takes the device id directly, so Get History requests this
                // device.
                this.deviceIdItem.setText(item.deviceId);
                this.display.setCurrent(deviceHistoryForm);
                break;
            case 2:
                this.mapCanvas.map.setCoords(new LonLat(item.screenX, item.screenY), 4);
                showMainCanvas();
                model.selectDevice(item);
                break;
            case 3:
                this.toDeviceItem.setText(item.deviceId);
                this.display.setCurrent(sendSmsForm);
                break;
            case 4:
                this.callPhone(item.deviceId);
                break;
            case 5:
                // Positions go from millionths to degrees; screenY is passed as latitude and
                // screenX as longitude.
                showDeviceDirections(1, index, item.deviceId, item.screenY / 1000000.0, item.screenX / 1000000.0, false);
                break;
            case 6:
                showDeviceDirections(1, index, item.deviceId, item.screenY / 1000000.0, item.screenX / 1000000.0, true);
                break;
            case 7:
                // Recorded as the selected device because requestDeviceZones works from
                // model.selectedDevice.
                model.selectedDevice = item;
                model.requestDeviceZones();
                this.display.setCurrent(deviceZoneList);
                break;
            case 8:
                this.centerOnLocation(item.screenY / 1000000.0, item.screenX / 1000000.0);
                break;
            case 9:
                this.showWeatherAt(item.screenY / 1000000.0, item.screenX / 1000000.0, item.address.toString());
                break;
        }
    }

    /**
     * Runs popup row row for the event at index in model.events. The SMS, call and directions rows
     * use model.selectedDevice for the id rather than the event, so they act on the device last
     * selected.
     */
    public final void handleHistoryAction(int row, int index) {
        Device item = (Device) model.events.elementAt(index);
        switch (row) {
            case 0:
                // Fills the event details without moving historyList's selection.
                this.fillHistoryDetails(item);
                break;
            case 1:
                this.display.setCurrent(historyList);
                break;
            case 2:
                this.toDeviceItem.setText(model.selectedDevice.deviceId);
                this.display.setCurrent(sendSmsForm);
                break;
            case 3:
                this.callPhone(model.selectedDevice.deviceId);
                break;
            case 4:
                showDeviceDirections(1, index, model.selectedDevice.deviceId, item.screenY / 1000000.0, item.screenX / 1000000.0, false);
                break;
            case 5:
                showDeviceDirections(1, index, model.selectedDevice.deviceId, item.screenY / 1000000.0, item.screenX / 1000000.0, true);
                break;
            case 6:
                this.centerOnLocation(item.screenY / 1000000.0, item.screenX / 1000000.0);
                break;
            case 7:
                this.showWeatherAt(item.screenY / 1000000.0, item.screenX / 1000000.0, item.address.toString());
                break;
        }
    }

    /**
     * Runs popup row row for the business at index in model.pois.
     */
    public final void handlePoiAction(int row, int index) {
        MapMarker item = (MapMarker) model.pois.elementAt(index);
        switch (row) {
            case 0:
                // Builds a pending favorite with id 0, no phone and the marker's label and
                // annotation, then opens the save form with it.
                model.pendingItem = new Place(0, item.location.lat, item.location.lon, item.label, null, new Address(item.annotation));
                this.fillSavedPlaceForm();
                break;
            case 1:
                this.display.setCurrent(businessList);
                break;
            case 2:
                // Passing null means callPhone returns without calling.
                this.callPhone(null);
                break;
            case 3:
                showDeviceDirections(1, index, item.label, item.location.lat / 1000000.0, item.location.lon / 1000000.0, false);
                break;
            case 4:
                showDeviceDirections(1, index, item.label, item.location.lat / 1000000.0, item.location.lon / 1000000.0, true);
                break;
            case 5:
                this.centerOnLocation(item.location.lat / 1000000.0, item.location.lon / 1000000.0);
                break;
            case 6:
                this.showWeatherAt(item.location.lat / 1000000.0, item.location.lon / 1000000.0, item.annotation);
                break;
        }
    }

    /**
     * Runs popup row row for the favorite at index; markerList and trackedItems share that index.
     */
    public final void handleFavoriteAction(int row, int index) {
        MapMarker item = (MapMarker) model.markerList.elementAt(index);
        switch (row) {
            case 0:
                // Selecting the row first makes fillFavoriteEditForm load this favorite.
                this.favoriteList.setSelectedIndex(index, true);
                this.fillFavoriteEditForm();
                this.display.setCurrent(editFavoriteForm);
                break;
            case 1: {
                this.confirmDialog.setButtonLabels(localize(137, "Yes"), localize(124, "No"));
                // The index is stored before the dialog so that a confirmation deletes this
                // favorite.
                this.favoriteIndex = index;
                Place favorite = (Place) model.trackedItems.elementAt(index);
                this.showConfirmDialog(this.favoriteList, localize(101, "Delete Favorite"), new StringBuffer(String.valueOf(localize(99, "Are you sure?"))).append(" ").append(favorite.name).append("?").toString());
                break;
            }
            case 2:
                this.display.setCurrent(this.favoriteList);
                break;
            case 3:
                // Passing null means callPhone returns without calling.
                this.callPhone(null);
                break;
            case 4:
                showDeviceDirections(1, index, item.label, item.location.lat / 1000000.0, item.location.lon / 1000000.0, false);
                break;
            case 5:
                showDeviceDirections(1, index, item.label, item.location.lat / 1000000.0, item.location.lon / 1000000.0, true);
                break;
            case 6:
                this.centerOnLocation(item.location.lat / 1000000.0, item.location.lon / 1000000.0);
                break;
            case 7:
                this.showWeatherAt(item.location.lat / 1000000.0, item.location.lon / 1000000.0, item.annotation);
                break;
        }
    }

    /**
     * Runs popup row row for the route point at index in model.routePoints: back to the directions
     * list, accidents around it or weather.
     */
    public final void handleRouteAction(int row, int index) {
        MapMarker item = (MapMarker) model.routePoints.elementAt(index);
        switch (row) {
            case 0:
                this.display.setCurrent(directionsList);
                break;
            case 1:
                this.centerOnLocation(item.location.lat / 1000000.0, item.location.lon / 1000000.0);
                break;
            case 2:
                this.showWeatherAt(item.location.lat / 1000000.0, item.location.lon / 1000000.0, item.annotation);
                break;
        }
    }

    /**
     * Runs popup row row for a device zone: back to the zone list, directions to or from it,
     * accidents around it or weather.
     */
    public final void handleZoneAction(int row, int index) {
        // Actions on model.deviceZones[index].
        MapMarker item = (MapMarker) model.deviceZones.elementAt(index);
        switch (row) {
            case 0:
                this.display.setCurrent(this.deviceZoneList);
                break;
            case 1:
                showDeviceDirections(1, index, item.label, item.location.lat / 1000000.0, item.location.lon / 1000000.0, false);
                break;
            case 2:
                showDeviceDirections(1, index, item.label, item.location.lat / 1000000.0, item.location.lon / 1000000.0, true);
                break;
            case 3:
                this.centerOnLocation(item.location.lat / 1000000.0, item.location.lon / 1000000.0);
                break;
            case 4:
                this.showWeatherAt(item.location.lat / 1000000.0, item.location.lon / 1000000.0, item.annotation);
                break;
        }
    }

    /**
     * Runs popup row row for an accident in model.accidentList: back to the list, directions to or
     * from it, or weather there.
     */
    public final void handleAccidentAction(int row, int index) {
        MapMarker item = (MapMarker) model.accidentList.elementAt(index);
        switch (row) {
            case 0:
                this.display.setCurrent(this.trafficList);
                break;
            case 1:
                showDeviceDirections(1, index, item.label, item.location.lat / 1000000.0, item.location.lon / 1000000.0, false);
                break;
            case 2:
                showDeviceDirections(1, index, item.label, item.location.lat / 1000000.0, item.location.lon / 1000000.0, true);
                break;
            case 3:
                this.showWeatherAt(item.location.lat / 1000000.0, item.location.lon / 1000000.0, item.annotation);
                break;
        }
    }

    /**
     * Static accessors let other code in this package read or change private state of a given
     * instance.
     */
    static void setSavedIndex(TrackerMidlet agent, int index) {
        agent.savedIndex = index;
    }

    static int savedIndexOf(TrackerMidlet agent) {
        return agent.savedIndex;
    }

    static Form searchBusinessFormOf(TrackerMidlet agent) {
        return agent.searchBusinessForm;
    }

    static Form placemarkSearchFormOf(TrackerMidlet agent) {
        return agent.placemarkSearchForm;
    }

    static Form poiFormOf(TrackerMidlet agent) {
        return agent.poiForm;
    }

    static Form directionsFormOf(TrackerMidlet agent) {
        return agent.directionsForm;
    }
}
