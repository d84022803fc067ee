/*
 * Runs one ad session for a MIDlet on a worker thread: run picks a flow from
 * AdManager.requestType, either the start flow in runSession, the offering flow in
 * processOffering, or phone-number entry in readNumberInput. The start flow loads texts and server
 * URLs, restores counters from RMS record stores and fetches campaign details. processOffering
 * then parses a '|'-separated offering, loads each item's media, shows it and reports the steps
 * taken. Requests use HTTP or a socket per AdManager.connectionMode, and unsent reports are queued
 * for a later '~'-joined batch. State is static, shared with AdManager, and this thread pauses on
 * AdManager.lock while the UI collects input.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.SocketConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import ads.AdManager;

public final class AdClient implements Runnable {

	/**
	 * Game period, level and score captured alongside the empty and banner update counters;
	 * saveMaxValues writes them with the reachability flag and a timestamp to
	 * IAMaxValuesOffReport.
	 */
	private static int savedPeriod = 0;
	private static int savedLevel = 0;
	private static int savedScore = 0;
	/**
	 * The same values as read back by loadMaxValues at the next start and put into the aggregated
	 * reports as pe, le, sc and d; clearOfflineReports sets them back to zero once a batch is
	 * accepted.
	 */
	private static int loadedPeriod = 0;
	private static int loadedLevel = 0;
	private static int loadedScore = 0;
	private static long loadedTime;
	/**
	 * Counts of banner-only and empty status updates made during this run, each persisted as a
	 * single int by saveUpdateStatus(2) and saveUpdateStatus(1).
	 */
	private static int bannerUpdates = 0;
	private static int emptyUpdates = 0;
	/**
	 * Persisted counts read by loadUpdateStatus; a non-zero count becomes one queued report
	 * carrying n=count, so a single entry per kind is queued however many updates occurred.
	 */
	private static int pendingBannerUpdates = 0;
	private static int pendingEmptyUpdates = 0;
	/**
	 * Reachability flag saved with the max values; its negation is passed as keepSession, so
	 * counts recorded while the server was unreachable are queued without the s= segment.
	 */
	private static boolean loadedOffline;

	/**
	 * Socket and streams kept open between sendSocketRequest calls; processOffering closes them
	 * when the session ends offline or cancelled.
	 */
	public SocketConnection socket;
	public DataOutputStream socketOut;
	public DataInputStream socketIn;
	public InputStreamReader socketReader;
	/**
	 * When true, the next sendSocketRequest discards any open socket and opens a new one with
	 * fresh streams; it is cleared once that request has opened the input side.
	 */
	private static boolean reconnect;
	/**
	 * Host part of the first URL and, in socketHost, the same host with port 82 appended; both are
	 * set by setServerUrl, and socketHost stays unset when the URL has no '/' after the host.
	 */
	private String host;
	private String socketHost;
	/**
	 * Prefix for socket request paths and for the link built for menu action 6; setServerUrl cuts
	 * it from the first URL.
	 */
	public static String socketBasePath;
	/**
	 * First URL with its scheme and host removed; socket requests for the start page use it as the
	 * request path.
	 */
	private static String urlPath;
	/**
	 * First URL up to "ClientStart"; page names from the texts are appended to it for HTTP
	 * requests.
	 */
	public static String httpBaseUrl;
	/**
	 * Lets request type 3 show the stored last offering once; after that, while the server is
	 * unreachable, an empty offering is used. Game-over handling resets it.
	 */
	private static boolean lastOfferingShown = false;
	/**
	 * Raw start offering text (cached as record 6), the offering text being shown, and the raw
	 * campaign header text (record 5).
	 */
	private String startOffering = "";
	private String offering = "";
	private String campaignDetails = "";
	/**
	 * Campaign id sent as ca; "0" until a stored or parsed offering supplies offeringInfo[0].
	 */
	private String campaignId;
	private DataLoader loader = null;
	public static boolean loaderStarted = false;
	private boolean couponEntered = false;
	/**
	 * Parsed offering items: each slot holds a Vector with one entry Vector of the item type
	 * string and its tokens, menu entries adding a count; a slot stays null for an unknown type.
	 */
	private Vector[] offeringItems;
	/**
	 * Step slots of the status report: slot 0 holds the step count, later slots hold item type
	 * codes, the chosen menu line and any entered phone numbers; they are joined with '-' into the
	 * ed value.
	 */
	private String[] statusParts;
	/**
	 * Image names listed after the offering fields when it is parsed with withImages; used to
	 * download and cache the images of a new start offering.
	 */
	private static String[] imageNames;
	private static int stepCount;
	/**
	 * Lines of the last menu item parsed; each starts with a single action digit, then the label,
	 * then an optional part beginning at "http".
	 */
	private static String[] menuItems;
	/**
	 * Image and audio bytes of the item just downloaded, written as one record; cachedMedia is the
	 * same pair read back from a record.
	 */
	private static Vector mediaParts;
	private static Vector cachedMedia;
	/**
	 * Result of parseHeader; false means the server has no age and gender for this client, so the
	 * profile is asked for.
	 */
	private static boolean profileKnown;
	/**
	 * Cursor of the '|' tokenizer used on this thread; DataLoader keeps its own pair so both
	 * threads can parse independently.
	 */
	private static int tokenEnd;
	private static int tokenStart;
	/**
	 * Campaign header fields as used here: [0] is sent as s and -1 ends the session, [1] is the
	 * client id, [2] non-zero skips phone entry, [3] language, [4] text version, [5] "0" means no
	 * profile, [6] "0" forces a fresh offering, [7] connection cycles.
	 */
	public static String[] header = new String[8];
	/**
	 * Offering fields as used here: [0] campaign id (ca), [1] sent as oi, [3] the game period from
	 * which request type 3 shows items, [4] a message text, [6] item count, [7] image name count.
	 */
	public static String[] offeringInfo = new String[8];
	/**
	 * Set when a non-start request handled an item; the offline or cancelled ending then calls
	 * AdManager.resumeApp.
	 */
	private static boolean resumeNeeded = false;
	/**
	 * Text version stored with the cached header and the one the server reports; a mismatch
	 * triggers a language file download, and storedVersion is "-1" for a new client so the
	 * download happens.
	 */
	private static String storedVersion;
	private static String serverVersion;
	private static String language;
	private static String cachedClientId;
	/**
	 * Which stored offering the text came from: 0 network or start offering, 1 first, 2 game over,
	 * 3 last. Only source 0 is parsed with image names.
	 */
	private static int offeringSource;

	/**
	 * Sets the texts and server settings used by every later request, trying three sources in
	 * order: the cached IALanguageTexts record, the IA-X-* JAD properties, then the bundled
	 * /Strings.txt. Any exception ends the constructor, leaving the fields set so far.
	 */
	public AdClient() {
		AdManager.state = 0;
		try {
			// load strings file
			String[] texts;
			// readLanguageTexts yields null when the record store does not exist yet, as on the
			// first run.
			if ((texts = readLanguageTexts()) == null) {

				AdManager.disclaimerErrorText = AdManager.midlet.getAppProperty("IA-X-errorInDisclaimerNotice");
				AdManager.disclaimerTitle = AdManager.midlet.getAppProperty("IA-X-disclaimerTitle");
				AdManager.disclaimerText = AdManager.midlet.getAppProperty("IA-X-disclaimerText");

				String okLabel = AdManager.midlet.getAppProperty("IA-X-cmdOK");
				AdManager.okCommand = okLabel != null ? new Command(okLabel, Command.OK, 1)
						: new Command("OK", Command.OK, 1);

				String exitLabel = AdManager.midlet.getAppProperty("IA-X-cmdExit");
				AdManager.exitCommand = exitLabel != null ? new Command(exitLabel, Command.EXIT, 1)
						: new Command("EXIT", Command.EXIT, 1);

				AdManager.disclaimerErrorText = AdManager.midlet.getAppProperty("IA-X-errorInDisclaimerNotice");
				AdManager.offlineReportPage = AdManager.midlet.getAppProperty("IA-X-offlineReportPageStr");
				AdManager.getOfferingPage = AdManager.midlet.getAppProperty("IA-X-getOfferingPageStr");
				AdManager.mediaPage = AdManager.midlet.getAppProperty("IA-X-mediaPageStr");
				AdManager.updateStatusPage = AdManager.midlet.getAppProperty("IA-X-updateStatusPageStr");
				AdManager.languageFilePage = AdManager.midlet.getAppProperty("IA-X-languageFilePageStr");
				AdManager.socketPort = AdManager.midlet.getAppProperty("IA-X-socketPort");
				AdManager.firstUrl = AdManager.midlet.getAppProperty("IA-X-firstURL");

				// One missing property is enough to fall back to the bundled file, whose lines are
				// applied and cached; with all properties present only the URL is parsed.
				if (AdManager.firstUrl == null || AdManager.disclaimerErrorText == null
						|| AdManager.disclaimerTitle == null || AdManager.disclaimerText == null
						|| okLabel == null || exitLabel == null || AdManager.disclaimerErrorText == null
						|| AdManager.offlineReportPage == null || AdManager.getOfferingPage == null
						|| AdManager.mediaPage == null || AdManager.updateStatusPage == null
						|| AdManager.languageFilePage == null || AdManager.socketPort == null) {

					texts = readStringsResource();
					applyConfig(texts);
				} else {
					setServerUrl(AdManager.firstUrl);
				}

				// On the property path texts is still null and saveLanguageTexts writes nothing,
				// so only bundled or downloaded lines get cached.
				saveLanguageTexts(texts);
				return;
			}

			applyConfig(texts);
			return;
		} catch (Exception e) {
			return;
		}
	}

	/**
	 * Copies the text entries to AdManager by fixed position; an array of fewer than 42 entries
	 * throws ArrayIndexOutOfBoundsException, which every caller catches. Entry 24 is the first URL
	 * and entries 36 to 41 are the page names and socket port.
	 */
	private void applyConfig(String[] texts) {

		AdManager.connectionErrorText = trimLine(texts[0]);
		AdManager.disclaimerErrorText = trimLine(texts[1]);
		AdManager.messageTitle = trimLine(texts[2]);
		AdManager.disclaimerTitle = trimLine(texts[3]);
		AdManager.disclaimerText = trimLine(texts[4]);
		AdManager.languageText5 = trimLine(texts[5]);
		AdManager.languageText6 = trimLine(texts[6]);
		AdManager.languageText7 = trimLine(texts[7]);
		AdManager.languageText8 = trimLine(texts[8]);
		AdManager.languageText9 = trimLine(texts[9]);
		AdManager.languageText10 = trimLine(texts[10]);
		AdManager.languageText11 = trimLine(texts[11]);
		AdManager.languageText12 = trimLine(texts[12]);
		AdManager.okCommand = new Command(trimLine(texts[13]), Command.OK, 1);
		AdManager.exitCommand = new Command(trimLine(texts[14]), Command.EXIT, 1);
		AdManager.selectCommand = new Command(trimLine(texts[15]), Command.OK, 1);
		AdManager.languageText16 = trimLine(texts[16]);
		trimLine(texts[17]);
		AdManager.languageText18 = trimLine(texts[18]);
		AdManager.languageText19 = trimLine(texts[19]);
		AdManager.languageChoices = new String[2];
		AdManager.languageChoices[0] = trimLine(texts[20]);
		AdManager.languageChoices[1] = trimLine(texts[21]);
		AdManager.languageText22 = trimLine(texts[22]);
		AdManager.languageText23 = trimLine(texts[23]);
		setServerUrl(trimLine(texts[24]));
		AdManager.retryFailedText = trimLine(texts[25]);
		AdManager.textDirection = trimLine(texts[26]);
		AdManager.rightToLeft = false;
		// Any occurrence of "right-to-left" in entry 26 turns on right-to-left layout; otherwise
		// it is reset to off.
		if (AdManager.textDirection.indexOf("right-to-left") != -1) {
			AdManager.rightToLeft = true;
		}
		// An empty or non-numeric retry count keeps the current maxRetries.
		String value = trimLine(texts[27]);
		if (!value.equals("")) {
			try {
				AdManager.maxRetries = Integer.valueOf(value);
			} catch (Exception e) {
			}
		}

		AdManager.languageText28 = trimLine(texts[28]);
		AdManager.reportErrorTitle = trimLine(texts[29]);
		AdManager.reportErrorText = trimLine(texts[30]);
		AdManager.languageText31 = trimLine(texts[31]);
		AdManager.languageText32 = trimLine(texts[32]);
		// A connection mode already set to 0 or 1 wins over the text; otherwise entry 33 is used,
		// non-numeric text gives 0 and empty text leaves the mode as it was.
		if (AdManager.connectionMode == -1
				|| AdManager.connectionMode != 0 && AdManager.connectionMode != 1) {
			value = trimLine(texts[33]);
			if (!value.equals("")) {
				try {
					AdManager.connectionMode = Integer.valueOf(value);
				} catch (Exception e) {
					AdManager.connectionMode = 0;
				}
			}
		}

		AdManager.languageText34 = trimLine(texts[34]);
		AdManager.keyLayout = trimLine(texts[35]);
		AdManager.invertedKeys = false;
		// Same substring test for the key layout: "inverted" anywhere in entry 35 sets
		// invertedKeys.
		if (AdManager.keyLayout.indexOf("inverted") != -1) {
			AdManager.invertedKeys = true;
		}

		AdManager.offlineReportPage = trimLine(texts[36]);
		AdManager.getOfferingPage = trimLine(texts[37]);
		AdManager.mediaPage = trimLine(texts[38]);
		AdManager.updateStatusPage = trimLine(texts[39]);
		AdManager.languageFilePage = trimLine(texts[40]);
		AdManager.socketPort = trimLine(texts[41]);
	}

	/**
	 * Derives the hosts and base paths from the first URL after dropping any query; it relies on a
	 * seven-character scheme prefix and a path containing "ClientStart". Example with host h and
	 * path /a/ClientStart: host h, socketHost h:82, httpBaseUrl ending at /a/, urlPath
	 * /a/ClientStart, socketBasePath /a/.
	 */
	private void setServerUrl(String url) {

		int index = url.indexOf("?");
		AdManager.firstUrl = url;
		if (index >= 0) {
			AdManager.firstUrl = url.substring(0, index);
		}

		// substring(7) skips the scheme prefix; index is reused below to cut urlPath at the end of
		// the host.
		this.host = AdManager.firstUrl.substring(7);
		index = this.host.indexOf("/");
		if (index != -1) {
			this.host = this.host.substring(0, index);
			this.socketHost = this.host + ":82";
		}

		httpBaseUrl = AdManager.firstUrl.substring(0, AdManager.firstUrl.indexOf("ClientStart"));
		urlPath = AdManager.firstUrl.substring(7).substring(index);
		url = urlPath.substring(1);
		socketBasePath = urlPath.substring(0, url.indexOf("/") + 2);
	}

	/**
	 * Returns "" for null or empty input. When the line contains '\r' anywhere its last character
	 * is dropped, which strips the carriage return left by splitting CRLF text on '\n'.
	 */
	private static String trimLine(String line) {

		if (line == null || line.equals("")) {
			return "";
		} else {
			int index = line.indexOf("\r");
			return index != -1 ? line.substring(0, line.length() - 1) : line;
		}
	}

	/**
	 * Start flow: restores status and cached campaign data, decides whether to contact the server
	 * or keep using the cached start offering, handles language and profile updates, then hands
	 * over to processOffering. The result is also left in AdManager.state; any Throwable ends in
	 * an error message.
	 */
	private byte runSession() {

		try {
			// Forces a new socket for the first socket request of this session.
			reconnect = true;
			loadSdkStatus();
			// "-1" from readClientId means no id is stored, so the client is treated as new.
			if (!(AdManager.clientId = readClientId()).equals("-1")) {
				AdManager.freshStart = false;
				// From the second cycle on, the cur_/next_ record set is swapped at every start
				// and the choice persisted at once, so the reads below use the other set.
				if (AdManager.cycleCount >= 2) {
					AdManager.useNextSet = !AdManager.useNextSet;
					saveSdkStatus();
				}

				// The cached header (record 5) and start offering (record 6) let a returning
				// client show its offering without contacting the server.
				this.campaignDetails = readStringRecord(5);
				if (this.campaignDetails != null && !this.campaignDetails.equals("")) {
					profileKnown = parseHeader(this.campaignDetails);
					AdManager.freshStart = false;
					storedVersion = header[4];
					AdManager.connectionCycles = Integer.parseInt(header[7]);
					this.startOffering = readStringRecord(6);
					parseOffering(this.startOffering, true, false);
					AdManager.hasStartOffering = false;
					this.campaignId = "0";
					if (!this.startOffering.equals("")) {
						AdManager.hasStartOffering = true;
						this.campaignId = offeringInfo[0];
					}
				} else {
					AdManager.freshStart = true;
					AdManager.hasStartOffering = false;
					AdManager.actionSelected = false;
					AdManager.failedAttempts = 0;
					saveSdkStatus();
					this.campaignId = "0";
				}
			} else {
				AdManager.hasStartOffering = false;
				AdManager.actionSelected = false;
				AdManager.failedAttempts = 0;
				saveSdkStatus();
				this.campaignId = "0";
			}

			// Example: connectionCycles 3 and failedAttempts 2 give 3-2-1 = 0, so the
			// showDisclaimer screen appears and the server is contacted below. A state of 1 after
			// the wait ends the session before any request.
			if (AdManager.freshStart || !AdManager.hasStartOffering || AdManager.retryMode
					|| AdManager.connectionCycles - AdManager.failedAttempts - 1 <= 0) {
				AdManager.showDisclaimer();
				AdManager.showScreen();
				AdManager.waitOn(AdManager.lock, -1L);
				if (AdManager.state == 1) {
					return AdManager.state;
				}
			}

			loadMaxValues();
			loadUpdateStatus(2);
			loadUpdateStatus(1);
			// Base of the aggregated reports; the first pair is joined with '&' and the rest with
			// '/', e.g. pe=3&le=2/sc=100/d=<saved time>.
			String values = new StringBuffer().append("pe=").append(loadedPeriod).append("&")
					.append("le").append("=").append(loadedLevel).append("/")
					.append("sc").append("=").append(loadedScore).append("/").append("d")
					.append("=").append(loadedTime).toString();
			// Pending banner updates become one queued report with steps "1-2" and n=count; the
			// count is zeroed and persisted right away so a later start does not queue it again.
			if (pendingBannerUpdates > 0) {
				saveOfflineReport(new StringBuffer().append(values).append("/").append("s")
						.append("=").append(header[0]).append("/").append("oi")
						.append("=1/").append("n").append("=").append(pendingBannerUpdates)
						.toString(), "1-2", false, !loadedOffline);
				pendingBannerUpdates = 0;
				saveUpdateStatus(2);
			}

			if (pendingEmptyUpdates > 0) {
				saveOfflineReport(new StringBuffer().append(values).append("/").append("s")
						.append("=").append(header[0]).append("/").append("oi")
						.append("=1/").append("n").append("=").append(pendingEmptyUpdates)
						.toString(), "", false, !loadedOffline);
				pendingEmptyUpdates = 0;
				saveUpdateStatus(1);
			}

			// Returning client with a cached start offering: while cycles remain it skips the
			// network and queues the start request, otherwise it fetches fresh campaign details.
			if (!AdManager.freshStart && AdManager.hasStartOffering) {
				String[] params = new String[]{"ca", this.campaignId, "cn", AdManager.clientName, "w",
						AdManager.screenWidth, "h", AdManager.screenHeight, "v", "1896", "po",
						AdManager.portal, "ci", AdManager.clientId};

				try {
					// Example: connectionCycles 4 with failedAttempts 1 gives 2 > 0, so
					// queueStartRequest runs and raises failedAttempts to 2; once it is 3 the
					// expression reaches 0 and that start connects.
					if (!AdManager.retryMode && AdManager.connectionCycles - AdManager.failedAttempts - 1 > 0) {
						queueStartRequest(params, false);
					} else {
						if (AdManager.connectionMode == 1) {
							byte[] response;
							if ((response = this.sendSocketRequest(AdManager.buildUrl(urlPath, params,
									false), "")) != null) {
								this.campaignDetails = new String(response, "UTF-8");
							}
						} else {
							this.campaignDetails = fetchText(AdManager.buildUrl(AdManager.firstUrl, params, false));
						}

						profileKnown = parseHeader(this.campaignDetails);
						AdManager.serverUnreachable = false;
						AdManager.mediaShown = false;
						AdManager.setDisplayMode((byte) 3);
					}
				} catch (Exception e) {
					// A failed fetch counts toward maxRetries; outside retry mode the count
					// restarts from 0, and queueStartRequest then raises it to 1.
					AdManager.serverUnreachable = true;
					if (!AdManager.retryMode) {
						AdManager.failedAttempts = 0;
					}

					// Example: maxRetries 3 with failedAttempts 3 gives 0, so the retry-failed
					// text is shown and the session ends with state 1 instead of queueing again.
					if (AdManager.maxRetries - AdManager.failedAttempts <= 0) {
						AdManager.setMessage(AdManager.retryFailedText);
						AdManager.showScreen();
						AdManager.stopAnimation();
						AdManager.waitOn(AdManager.lock, 4000L);
						AdManager.state = 1;
						return 1;
					}

					queueStartRequest(params, true);
				}
			} else {
				// New client or no cached start offering: the request carries eci instead of ci
				// and goes over HTTP; storedVersion "-1" forces the language download below.
				String[] params = new String[]{"ca", this.campaignId, "cn", AdManager.clientName, "w",
						AdManager.screenWidth, "h", AdManager.screenHeight, "v", "1896", "po",
						AdManager.portal, "eci", AdManager.externalClientId};
				this.campaignDetails = fetchText(AdManager.buildUrl(AdManager.firstUrl, params, false));
				profileKnown = parseHeader(this.campaignDetails);
				AdManager.serverUnreachable = false;
				storedVersion = "-1";
			}

			// The server-assigned id from header[1] replaces the local one and is saved before
			// later steps can fail.
			AdManager.clientId = header[1];
			saveClientId(AdManager.clientId);
			// A header starting with -1 means no campaign: the session ends with state 0 without
			// showing anything.
			if (profileKnown && Integer.parseInt(header[0]) == -1) {
				AdManager.state = 0;
				return 0;
			}

			language = header[3];
			// Downloads the text file for the header's language and version. A "FileNotFound" or
			// "InvalidParameters" reply or a failed request falls back to /Strings.txt, and if
			// that also fails the session ends with state 1; an exception while applying
			// downloaded lines is ignored and the current texts stay.
			if (!(serverVersion = header[4]).equals(storedVersion)) {
				String[] params = new String[]{"la", language, "sv", serverVersion};
				int index = AdManager.firstUrl.indexOf("ClientStart");
				String base = AdManager.firstUrl.substring(0, index);
				String url = new StringBuffer().append(base).append(AdManager.languageFilePage).append("?")
						.toString();

				try {
					String[] lines;
					if (!(lines = readLines(openHttpReader(AdManager.buildUrl(url, params, false), "")))[0]
							.equals("FileNotFound") && !lines[0].equals("InvalidParameters")) {
						try {
							applyConfig(lines);
							saveLanguageTexts(lines);
						} catch (Exception e) {
						}
					} else {
						String[] defaults = readStringsResource();
						applyConfig(defaults);
						saveLanguageTexts(defaults);
					}
				} catch (Exception e) {
					try {
						String[] defaults = readStringsResource();
						applyConfig(defaults);
						saveLanguageTexts(defaults);
					} catch (Exception e2) {
						AdManager.state = 1;
						return 1;
					}
				}
			}

			// Profile missing on the server: age and gender come from the IA-X-age and IA-X-gender
			// properties when valid (gender "girl" or "boy", age 1 to 120), otherwise from the
			// profile form.
			if (!profileKnown) {
				int selected = -1;
				String gender = AdManager.midlet.getAppProperty("IA-X-gender");
				String age = AdManager.midlet.getAppProperty("IA-X-age");
				int ageValue = 0;
				if (age != null || gender != null) {
					try {
						ageValue = Integer.parseInt(age);
						// A missing gender with an age present throws here and is caught, leaving
						// gender null so the form is used.
						if (!gender.equals("girl") && !gender.equals("boy")) {
							gender = "";
						}
					} catch (Exception e) {
					}
				}

				if (gender == null || age == null || gender.equals("")
						|| ageValue <= 0 || ageValue > 120) {
					// Clearing age makes the loop below run at least once.
					age = "";

					// ask until an age and a gender are given
					while (age.equals("") || selected == -1 || ageValue <= 0
							|| ageValue > 120) {
						AdManager.showProfileForm();
						AdManager.showScreen();
						AdManager.waitOn(AdManager.lock, -1L);
						age = AdManager.ageField.getString();

						try {
							ageValue = Integer.parseInt(age);
						} catch (Exception e) {
						}

						// -1 means no gender selected, which keeps the form showing.
						selected = AdManager.choiceGroup.getSelectedIndex();
					}

					// Choice index 0 maps to "boy", any other index to "girl".
					gender = "girl";
					if (selected == 0) {
						gender = "boy";
					}
				}

				// Profile request: ni is sent as "a", the age as a, the gender as g and the
				// current header[0] as s.
				String[] params = new String[]{"ca", "0", "w", AdManager.screenWidth, "h",
						AdManager.screenHeight, "v", "1896", "cn", AdManager.clientName, "ni", "a", "a",
						age, "g", gender, "s", header[0], "po", AdManager.portal, "ci",
						AdManager.clientId};
				AdManager.freshStart = true;
				if (AdManager.connectionMode == 1) {
					byte[] response;
					if ((response = this.sendSocketRequest(AdManager.buildUrl(urlPath, params,
							false), "")) != null) {
						this.campaignDetails = new String(response, "UTF-8");
					}
				} else {
					this.campaignDetails = fetchText(AdManager.buildUrl(AdManager.firstUrl, params, false));
				}

				if (profileKnown = parseHeader(this.campaignDetails)) {
					AdManager.mediaShown = false;
					AdManager.setDisplayMode((byte) 3);
				}

				AdManager.clientId = header[1];
			}

			if (profileKnown && Integer.parseInt(header[0]) == -1) {
				AdManager.state = 0;
				return 0;
			}

			// Header and client id are cached only when the server answered; while unreachable the
			// previous cache stays.
			if (!AdManager.serverUnreachable) {
				saveRecord(AdManager.useNextSet, this.campaignDetails, 5);
				saveClientId(AdManager.clientId);
			}

			return AdManager.state = processOffering();
		} catch (Throwable t) {
			if (AdManager.firstLaunch) {
				AdManager.setMessage(AdManager.disclaimerErrorText);
				AdManager.showScreen();
				AdManager.stopAnimation();
				AdManager.waitOn(AdManager.lock, 4000L);
				AdManager.state = 1;
				return 1;
			} else {
				AdManager.setMessage(AdManager.connectionErrorText);
				AdManager.showScreen();
				AdManager.stopAnimation();
				AdManager.waitOn(AdManager.lock, 4000L);
				return AdManager.state;
			}
		}
	}

	/**
	 * Records a start request that was not sent: marks the server unreachable, counts the attempt,
	 * persists status and queues the ClientStart URL. With no start report stored it becomes the
	 * start report; otherwise only a timestamp entry is appended, which readOfflineReport expands
	 * with the start report's prefix.
	 */
	private static void queueStartRequest(String[] params, boolean retry) {
		AdManager.serverUnreachable = true;
		AdManager.retryMode = retry;
		++AdManager.failedAttempts;
		AdManager.startQueued = true;
		saveSdkStatus();
		String startReport = readStartReport();
		String url = AdManager.buildUrl("ClientStart", params, false);
		if (!startReport.equals("")) {
			saveOfflineReport(url, "", true, false);
			return;
		}
		saveStartReport(url);
	}

	/**
	 * Offering flow: sends queued reports when online, picks the offering text for the request
	 * type, parses it, fetches or reloads each item's media, shows the items and reports the steps
	 * taken. Network failures mostly turn into queued reports; other exceptions end with an error
	 * message for start requests and the current state otherwise.
	 */
	private byte processOffering() {

		try {
			if (!AdManager.serverUnreachable && AdManager.requestType == 1) {
				String report;
				// The batch joins the stored start report and all queued entries with '~'.
				if ((report = readOfflineReport(readStartReport())) != null
						&& !report.equals("")) {
					String[] params = new String[]{"d",
							Long.toString(System.currentTimeMillis()),
							"ci", AdManager.clientId};
					if (AdManager.requestType == 1) {
						try {
							byte[] response = AdManager.connectionMode == 1
									? sendSocketRequest(AdManager.buildUrl(new StringBuffer().append(socketBasePath)
											.append(AdManager.offlineReportPage).toString(), params, false), report)
									: httpRequest(AdManager.buildUrl(new StringBuffer().append(httpBaseUrl)
											.append(AdManager.offlineReportPage).toString(), params, false), report);

							// Bookkeeping after a successful send: while cached cycles remain the
							// attempt is counted unless queueStartRequest already counted it this
							// session; otherwise the counters and retry mode are reset.
							if (!AdManager.retryMode && AdManager.connectionCycles - AdManager.failedAttempts - 1 > 0) {
								AdManager.retryMode = false;
								if (!AdManager.startQueued) {
									++AdManager.failedAttempts;
								}

								saveSdkStatus();
							} else if (AdManager.failedAttempts != 0 || AdManager.retryMode) {
								AdManager.failedAttempts = 0;
								AdManager.retryMode = false;
								saveSdkStatus();
							}

							// Queued reports are deleted only when the reply contains
							// "offlineReportOK"; any other reply keeps them for the next batch.
							if (response != null && new String(response).indexOf("offlineReportOK") != -1) {
								clearOfflineReports();
							}

							AdManager.workOffline = false;
						} catch (Exception e) {
							// A failed batch switches the session to offline and retry mode, so
							// later reports are queued instead of sent.
							reconnect = false;
							AdManager.workOffline = true;
							if (!AdManager.retryMode) {
								AdManager.failedAttempts = 0;
							}

							AdManager.retryMode = true;
							++AdManager.failedAttempts;
							saveSdkStatus();
						}
					} else {
						byte[] response = AdManager.connectionMode == 1
								? sendSocketRequest(AdManager.buildUrl(new StringBuffer().append(socketBasePath)
										.append(AdManager.offlineReportPage).toString(), params, false), report)
								: httpRequest(AdManager.buildUrl(new StringBuffer().append(httpBaseUrl)
										.append(AdManager.offlineReportPage).toString(), params, false), report);

						AdManager.workOffline = false;
						if (response != null && new String(response).indexOf("offlineReportOK") != -1) {
							clearOfflineReports();
						}
					}
				}
			} else {
				// Non-start requests keep the socket opened earlier in the run.
				reconnect = false;
			}

			switch (AdManager.requestType) {
			case 1:
				// A new offering is fetched when no campaign is cached or header[6] is "0";
				// otherwise the cached start offering is reused. A null socket reply leaves the
				// text empty, which parseOffering rejects.
				if (!AdManager.serverUnreachable && !AdManager.workOffline
						&& (this.campaignId.equals("0") || header[6].equals("0"))) {
					String[] params = new String[]{"ca", "0", "oi", "0", "w", AdManager.screenWidth, "h",
							AdManager.screenHeight, "v", "1896", "cn", AdManager.clientName, "s", header[0], "ci",
							AdManager.clientId};
					byte[] response = AdManager.connectionMode == 1
							? sendSocketRequest(AdManager.buildUrl(new StringBuffer().append(socketBasePath)
									.append(AdManager.getOfferingPage).toString(), params, false), "")
							: httpRequest(AdManager.buildUrl(new StringBuffer().append(httpBaseUrl)
									.append(AdManager.getOfferingPage).toString(), params, false), "");

					AdManager.workOffline = false;
					this.offering = "";
					if (response != null) {
						this.offering = new String(response, "UTF-8");
					}
				} else {
					this.offering = this.startOffering;
				}
				offeringSource = 0;
				AdManager.firstLaunch = false;
				break;
			// Request type 3 works from stored records: the first offering (record 7) when
			// AdManager.firstOffering is set, else the last offering (record 9). Because
			// workOffline was just set, the test below reduces to: server reachable or last
			// offering not yet shown.
			case 3: {
				AdManager.workOffline = true;
				AdManager.previousScreen = Display.getDisplay(AdManager.midlet).getCurrent();
				this.campaignDetails = readStringRecord(5);
				profileKnown = parseHeader(this.campaignDetails);
				int source;
				if (AdManager.firstOffering) {
					this.offering = readStringRecord(7);
					source = 1;
				} else {
					if (!AdManager.serverUnreachable || AdManager.serverUnreachable && !lastOfferingShown
							|| AdManager.workOffline && !lastOfferingShown) {
						this.offering = readStringRecord(9);
						offeringSource = 3;
						lastOfferingShown = true;
						break;
					}
					// Reaching here means the server is unreachable and the last offering was
					// already shown, so this test is false and an empty offering with source 3 is
					// used, which leads to the empty status update at the end.
					if (!AdManager.serverUnreachable && !AdManager.workOffline || !lastOfferingShown) {
						break;
					}
					this.offering = "";
					source = 3;
				}
				offeringSource = source;
				break;
			}
			// Game-over requests use the stored offering of record 8 with source 2.
			case 4:
				AdManager.workOffline = true;
				AdManager.previousScreen = Display.getDisplay(AdManager.midlet).getCurrent();
				this.offering = readStringRecord(8);
				offeringSource = 2;
				break;
			default:
				break;
			}

			// parseOffering returns false for empty text or "NoMoreOfferings", which leads to the
			// else-if branches for request types 3 and 4 at the end.
			if (parseOffering(this.offering, offeringSource == 0, false)) {
				// A newly fetched start offering is cached as record 6 for later starts that skip
				// the network.
				if (AdManager.requestType == 1 && !AdManager.serverUnreachable && !AdManager.workOffline
						&& (AdManager.freshStart || !AdManager.hasStartOffering)) {
					saveRecord(AdManager.useNextSet, this.offering, 6);
				}

				this.campaignId = offeringInfo[0];
				// A DataLoader thread runs alongside online start sessions; loaderStarted keeps
				// later branches from starting a second one.
				if (AdManager.requestType == 1 && !AdManager.serverUnreachable && !AdManager.workOffline) {
					this.loader = new DataLoader();
					(new Thread(this.loader)).start();
					loaderStarted = true;
				}

				// A message in offeringInfo[4] is shown only when offline; an online fresh start
				// with a message skips both this and the loading screen.
				if (AdManager.requestType == 1 && !offeringInfo[4].equals("")
						&& (AdManager.freshStart || AdManager.serverUnreachable || AdManager.workOffline)) {
					if (AdManager.serverUnreachable || AdManager.workOffline) {
						AdManager.setTitledMessage(AdManager.messageTitle, offeringInfo[4]);
						AdManager.showScreen();
						AdManager.waitOn(AdManager.lock, 2500L);
						AdManager.stopAnimation();
					}
				} else if (AdManager.requestType == 1 && (AdManager.freshStart || !AdManager.hasStartOffering)) {
					AdManager.showLoading();
					AdManager.showScreen();
					AdManager.waitOn(AdManager.lock, 2500L);
				}

				AdManager.resetView();
				// For a new start offering every listed image is downloaded now and stored as one
				// separator-joined record in the cur_ or next_ image store, which loadImages reads
				// later.
				if (AdManager.requestType == 1 && (AdManager.freshStart || !AdManager.hasStartOffering)) {
					Vector images = new Vector();
					for (int index = 0; index < imageNames.length; index++) {
						String[] params = new String[]{"cn", AdManager.clientName, "ca", offeringInfo[0], "in",
								imageNames[index], "w", AdManager.screenWidth, "h", AdManager.screenHeight};
						images.insertElementAt(AdManager.connectionMode == 1
								? sendSocketRequest(AdManager.buildUrl(new StringBuffer().append(socketBasePath)
										.append(AdManager.mediaPage).toString(), params, false), "")
								: httpRequest(AdManager.buildUrl(new StringBuffer().append(httpBaseUrl)
										.append(AdManager.mediaPage).toString(), params, false), ""),
								index);
					}

					if (imageNames.length != 0) {
						saveImageRecords(images, AdManager.useNextSet);
					}
				}

				// Online sessions wait on the lock here before handling the items.
				if (!AdManager.cancelled && !AdManager.serverUnreachable && !AdManager.workOffline) {
					AdManager.waitOn(AdManager.lock, -1L);
				}

				// Entered for request type 3 when gamePeriod is below offeringInfo[3], so no item
				// is shown. Example: offeringInfo[3] "5" and period 3 send an empty status update,
				// save the game values and raise emptyUpdates; types 1, 4 and type 3 at or past
				// the period take the item branch.
				if (AdManager.requestType != 1
						&& (AdManager.requestType != 3 || AdManager.gamePeriod < Integer.parseInt(offeringInfo[3]))
						&& AdManager.requestType != 4) {
					if (AdManager.requestType == 3 && AdManager.gamePeriod < Integer.parseInt(offeringInfo[3])) {
						String[] params = buildReportParams(String.valueOf(System.currentTimeMillis()));
						if (!AdManager.serverUnreachable && !AdManager.workOffline) {
							try {
								if (AdManager.connectionMode == 1) {
									sendSocketRequest(AdManager.buildUrl(new StringBuffer().append(socketBasePath)
											.append(AdManager.updateStatusPage).toString(), params, true), "");
								} else {
									httpRequest(AdManager.buildUrl(new StringBuffer().append(httpBaseUrl)
											.append(AdManager.updateStatusPage).toString(), params, true), "");
								}
							} catch (Exception e) {
								// A failed send is queued keeping the s= segment.
								saveOfflineReport(AdManager.buildUrl("", params, true), "", false, true);
							}
						}

						savedPeriod = AdManager.gamePeriod;
						savedLevel = AdManager.gameLevel;
						savedScore = AdManager.gameScore;
						saveMaxValues();
						++emptyUpdates;
						saveUpdateStatus(1);
					} else {
						String[] params = buildReportParams(String.valueOf(System.currentTimeMillis()));
						if (!AdManager.serverUnreachable && !AdManager.workOffline) {
							try {
								if (AdManager.connectionMode == 1) {
									sendSocketRequest(AdManager.buildUrl(new StringBuffer().append(socketBasePath)
											.append(AdManager.updateStatusPage).toString(), params, true), "1-5");
								} else {
									httpRequest(AdManager.buildUrl(new StringBuffer().append(httpBaseUrl)
											.append(AdManager.updateStatusPage).toString(), params, true), "1-5");
								}
							} catch (Exception e) {
								saveOfflineReport(AdManager.buildUrl("", params, true), "1-5", false, true);
							}
						} else if (AdManager.serverUnreachable) {
							saveOfflineReport(AdManager.buildUrl("", params, true), "1-5", false, false);
						} else {
							saveOfflineReport(AdManager.buildUrl("", params, true), "1-5", false, true);
						}
					}
				} else {
					int itemCount;
					// With items to show, 30 empty step slots are prepared. Game-over requests
					// pre-fill slot 0 with "1" and slot 1 with "5", and position moves past slot 1
					// on the first item.
					if ((itemCount = Integer.parseInt(offeringInfo[6])) > 0) {
						this.statusParts = new String[30];

						for (int index = 0; index < this.statusParts.length; ++index) {
							this.statusParts[index] = "";
						}

						stepCount = 0;
						if (AdManager.requestType == 4) {
							this.statusParts[0] = String.valueOf(stepCount + 1);
							stepCount++;
							this.statusParts[stepCount] = String.valueOf(5);
						}
					}

					// position is the slot for the current item's type code; phone numbers and
					// menu choices take further slots, and the increment at the end of each pass
					// moves to the next free one.
					int item = 0;
					int position = 1;
					while (item < itemCount) {
						if (item == 0 && AdManager.requestType == 4) {
							position++;
						}

						Vector entry = (Vector) this.offeringItems[item].elementAt(0);

						switch (Integer.parseInt((String) entry.elementAt(0))) {
						// Image item: entry[2] is the image id and entry[3] the audio id, "-1"
						// meaning none; no step is recorded when there is no image.
						case 1: {
							AdManager.reportStatus = true;
							if (!entry.elementAt(2).equals("-1")) {
								// New start offering: image and audio are downloaded now, state
								// moving to 2 and then 3 during the requests, and the bytes are
								// cached in media store 0.
								if (AdManager.requestType == 1 && (AdManager.freshStart || !AdManager.hasStartOffering)) {
									AdManager.state = 2;
									String[] params = new String[]{"cn", AdManager.clientName, "ca", offeringInfo[0],
											"ii", (String) entry.elementAt(2), "w", AdManager.screenWidth, "h",
											AdManager.screenHeight};
									if ((AdManager.imageData = AdManager.connectionMode == 1
											? sendSocketRequest(AdManager.buildUrl(new StringBuffer()
													.append(socketBasePath).append(AdManager.mediaPage).toString(),
													params, false), "")
											: httpRequest(AdManager.buildUrl(new StringBuffer().append(httpBaseUrl)
													.append(AdManager.mediaPage).toString(), params, false),
													"")) != null) {
										AdManager.getInstance().offerImage = AdManager.createImage(AdManager.imageData);
									}

									if (!entry.elementAt(3).equals("-1")) {
										AdManager.state = 3;
										String[] audioParams = new String[]{"cn", AdManager.clientName, "ca",
												offeringInfo[0], "ai", (String) entry.elementAt(3), "w",
												AdManager.screenWidth, "h", AdManager.screenHeight};
										AdManager.setAudio(AdManager.audioData = AdManager.connectionMode == 1
												? sendSocketRequest(AdManager.buildUrl(new StringBuffer()
														.append(socketBasePath).append(AdManager.mediaPage)
														.toString(), audioParams, false), "")
												: httpRequest(AdManager.buildUrl(new StringBuffer()
														.append(httpBaseUrl).append(AdManager.mediaPage)
														.toString(), audioParams, false), ""));
									}

									AdManager.mediaShown = true;
									AdManager.stopAnimation();
									AdManager.prepareOfferScreen();
									AdManager.setTitledMessage(AdManager.messageTitle, offeringInfo[4]);
									AdManager.showScreen();
									AdManager.waitOn(AdManager.lock, 2500L);
									if (AdManager.getInstance().offerImage != null) {
										AdManager.activeInstance = AdManager.getInstance();
										if (AdManager.imageData != null || AdManager.audioData != null) {
											mediaParts = new Vector();
											if (AdManager.imageData != null) {
												mediaParts.addElement(AdManager.imageData);
											}
											if (AdManager.audioData != null) {
												mediaParts.addElement(AdManager.audioData);
											}
											// state becomes 0 only when the image arrived and the
											// audio was either not requested or also arrived.
											if (AdManager.imageData != null && (!entry.elementAt(3).equals("-1")
													&& AdManager.audioData != null || entry.elementAt(3).equals("-1"))) {
												AdManager.state = 0;
											}
											// The first item replaces the media store and later
											// items add records to it; splitRecord later picks a
											// record by item index.
											if (item == 0) {
												saveVectorRecord(AdManager.useNextSet, 0, true, mediaParts);
											} else {
												saveVectorRecord(AdManager.useNextSet, 0, false, mediaParts);
											}
										}
										if (!entry.elementAt(3).equals("-1")) {
											AdManager.playAudio();
										}
										AdManager.setDisplayMode((byte) 1);
									}
								} else {
									// Cached path: media comes from the store for the request
									// type, 0 for start, 1 or 3 for request type 3 depending on
									// firstOffering, 2 for game over; element 0 is the image and
									// element 1 the audio.
									cachedMedia = new Vector();
									switch (AdManager.requestType) {
									case 1:
										cachedMedia = splitRecord(this.loadRecordList(0), item);
										AdManager.mediaShown = true;
										AdManager.stopAnimation();
										AdManager.prepareOfferScreen();
										AdManager.setTitledMessage(AdManager.messageTitle, offeringInfo[4]);
										AdManager.showScreen();
										AdManager.waitOn(AdManager.lock, 2500L);
										break;
									case 3:
										AdManager.mediaPending = false;
										cachedMedia = splitRecord(loadRecordList(AdManager.firstOffering ? 1 : 3), item);
										if (!loaderStarted && !AdManager.serverUnreachable && !AdManager.workOffline) {
											this.loader = new DataLoader();
											(new Thread(this.loader)).start();
											loaderStarted = true;
										}
										break;
									case 4:
										cachedMedia = splitRecord(this.loadRecordList(2), item);
										break;
									default:
										break;
									}

									if (cachedMedia.size() > 0) {
										AdManager.imageData = (byte[]) cachedMedia.elementAt(0);
										if (cachedMedia.size() > 1) {
											AdManager.setAudio(AdManager.audioData = (byte[]) cachedMedia.elementAt(1));
										}
									}

									AdManager.waitOn(AdManager.lock, 3000L);
									if (AdManager.imageData != null) {
										AdManager.getInstance().offerImage = AdManager.createImage(AdManager.imageData);
									}
									if (AdManager.getInstance().offerImage != null) {
										if (!entry.elementAt(3).equals("-1")) {
											AdManager.playAudio();
										}
										if (AdManager.state != 3) {
											AdManager.state = 0;
										}
										AdManager.activeInstance = AdManager.getInstance();
										AdManager.setDisplayMode((byte) 1);
									}
								}

								// The shared buffers are cleared after each image item; the step
								// count grows by one and this item's slot gets type code "1".
								AdManager.imageData = null;
								AdManager.audioData = null;
								stepCount++;
								this.statusParts[0] = String.valueOf(stepCount);
								this.statusParts[position] = String.valueOf(1);
							}

							if (AdManager.requestType != 1) {
								resumeNeeded = true;
							}
							break;
						}
						// Banner item: same download-and-cache flow as images but into bannerData;
						// state is 4 while the banner downloads and again after the audio arrives.
						case 2: {
							if (AdManager.requestType == 1 && (AdManager.freshStart || !AdManager.hasStartOffering)) {
								AdManager.state = 4;
								String[] params = new String[]{"cn", AdManager.clientName, "ca", offeringInfo[0],
										"ii", (String) entry.elementAt(2), "w", AdManager.screenWidth, "h",
										AdManager.screenHeight};
								AdManager.getInstance().bannerData = AdManager.connectionMode == 1
										? sendSocketRequest(AdManager.buildUrl(new StringBuffer().append(socketBasePath)
												.append(AdManager.mediaPage).toString(), params, false), "")
										: httpRequest(AdManager.buildUrl(new StringBuffer().append(httpBaseUrl)
												.append(AdManager.mediaPage).toString(), params, false), "");

								mediaParts = new Vector();
								if (AdManager.getInstance().bannerData != null) {
									mediaParts.addElement(AdManager.getInstance().bannerData);
								}

								if (!entry.elementAt(3).equals("-1")) {
									AdManager.state = 3;
									String[] audioParams = new String[]{"cn", AdManager.clientName, "ca",
											offeringInfo[0], "ai", (String) entry.elementAt(3), "w",
											AdManager.screenWidth, "h", AdManager.screenHeight};
									AdManager.setAudio(AdManager.audioData = AdManager.connectionMode == 1
											? sendSocketRequest(AdManager.buildUrl(new StringBuffer()
													.append(socketBasePath).append(AdManager.mediaPage).toString(),
													audioParams, false), "")
											: httpRequest(AdManager.buildUrl(new StringBuffer().append(httpBaseUrl)
													.append(AdManager.mediaPage).toString(), audioParams, false),
													""));
									if (AdManager.audioData != null) {
										mediaParts.addElement(AdManager.audioData);
										AdManager.state = 4;
									}
								}

								if (item == 0) {
									saveVectorRecord(AdManager.useNextSet, 0, true, mediaParts);
								} else {
									saveVectorRecord(AdManager.useNextSet, 0, false, mediaParts);
								}
							} else {
								cachedMedia = new Vector();
								switch (AdManager.requestType) {
								case 1:
									AdManager.waitOn(AdManager.lock, 2500L);
									cachedMedia = splitRecord(this.loadRecordList(0), item);
									break;
								case 3:
									// Banners in request type 3 are not reported one by one:
									// reportStatus is cleared, and instead the game values are
									// saved and bannerUpdates counted, later queued as one "1-2"
									// report with n=count by the next start.
									AdManager.reportStatus = false;
									AdManager.mediaPending = false;
									cachedMedia = splitRecord(loadRecordList(AdManager.firstOffering ? 1 : 3), item);
									if (!loaderStarted && !AdManager.serverUnreachable && !AdManager.workOffline) {
										this.loader = new DataLoader();
										(new Thread(this.loader)).start();
										loaderStarted = true;
									}
									savedPeriod = AdManager.gamePeriod;
									savedLevel = AdManager.gameLevel;
									savedScore = AdManager.gameScore;
									saveMaxValues();
									++bannerUpdates;
									saveUpdateStatus(2);
									break;
								case 4:
									cachedMedia = splitRecord(this.loadRecordList(2), item);
									break;
								default:
									break;
								}

								if (cachedMedia.size() > 0) {
									AdManager.getInstance().bannerData = (byte[]) cachedMedia.elementAt(0);
									if (cachedMedia.size() > 1) {
										AdManager.setAudio(AdManager.audioData = (byte[]) cachedMedia.elementAt(1));
									}
								}
							}

							AdManager.mediaShown = true;
							if (AdManager.getInstance().bannerData != null) {
								if (!entry.elementAt(3).equals("-1")) {
									AdManager.playAudio();
								}

								AdManager.setDisplayMode((byte) 2);
								if (AdManager.state != 3) {
									AdManager.state = 0;
								}
							}

							// Every banner item waits on the lock (5000 ms) and is recorded as
							// type code "2", whether or not bannerData is present.
							AdManager.waitOn(AdManager.lock, 5000L);
							stepCount++;
							this.statusParts[0] = String.valueOf(stepCount);
							this.statusParts[position] = String.valueOf(2);
							if (AdManager.requestType != 1) {
								resumeNeeded = true;
							}
							break;
						}
						case 4: {
							// Menu item: entry[2] and entry[3] go to showMenu with the labels;
							// after the wait the selected line's leading digit decides the action.
							AdManager.menuActive = true;
							AdManager.reportStatus = true;
							if (AdManager.requestType == 3 && !loaderStarted && !AdManager.serverUnreachable
									&& !AdManager.workOffline) {
								this.loader = new DataLoader();
								(new Thread(this.loader)).start();
								loaderStarted = true;
							}

							// each menu item: action digit, label and an optional link
							String[] links = new String[menuItems.length];
							String[] labels = new String[menuItems.length];
							for (int index = 0; index < menuItems.length; ++index) {
								int linkStart;
								if ((linkStart = menuItems[index].indexOf("http")) == -1) {
									labels[index] = menuItems[index].substring(1);
									links[index] = "";
								} else {
									// Example: the line "2Call http12345" gives label "Call " and
									// link "http12345"; action 2 later requests "tel:12345" after
									// dropping the first four characters of the link.
									labels[index] = menuItems[index].substring(1, linkStart);
									links[index] = menuItems[index].substring(linkStart);
								}
							}

							AdManager.showMenu((String) entry.elementAt(2), (String) entry.elementAt(3), labels);
							AdManager.showScreen();
							AdManager.waitOn(AdManager.lock, -1L);
							byte action = Byte.parseByte(menuItems[AdManager.choiceGroup.getSelectedIndex()]
									.substring(0, 1));
							// The menu takes two slots: type code "4" and the chosen line as a
							// 1-based index.
							stepCount++;
							this.statusParts[0] = String.valueOf(stepCount);
							this.statusParts[position] = String.valueOf(4);
							position++;
							this.statusParts[position] = String.valueOf(AdManager.choiceGroup.getSelectedIndex() + 1);
							// Actions 1 and 7 ask for an SMS or coupon phone number, each adding
							// one slot; actions 6 and 2 report at once and end through a platform
							// request; other actions only record the choice.
							if (action != 6 && action != 2) {
								if (action == 1) {
									position = enterSmsPhone(position);
								} else if (action == 7) {
									position = enterCouponPhone(position);
								}
							} else {
								AdManager.actionSelected = true;
								// steps joins slot 0 up to the current position with '-'; example:
								// slots "1", "4", "2" with position 2 give "1-4-2".
								StringBuffer steps = new StringBuffer();
								steps.append(String.valueOf(this.statusParts[0]));

								for (int index = 1; index <= position; ++index) {
									steps.append('-').append(String.valueOf(this.statusParts[index]));
								}

								if (AdManager.requestType == 3) {
									AdManager.firstOffering = false;
								}

								if (AdManager.requestType == 4) {
									AdManager.firstOffering = true;
									lastOfferingShown = false;
								}

								AdManager.showLoading();
								AdManager.showScreen();
								AdManager.waitOn(AdManager.lock, 1000L);

								String time = String.valueOf(System.currentTimeMillis());
								// Key=value pairs joined with '/', used only in the action-6 link;
								// s is added only when the server was reached, and ni for
								// game-over requests with a nickname.
								String query = new StringBuffer()
										.append("cn=").append(AdManager.clientName)
										.append("/").append("ca")
										.append("=").append(offeringInfo[0])
										.append("/").append("oi")
										.append("=").append(offeringInfo[1])
										.append("/").append("v")
										.append("=").append("1896")
										.append("/").append("pe")
										.append("=").append(AdManager.gamePeriod)
										.append("/").append("sc")
										.append("=").append(AdManager.gameScore)
										.append("/").append("le")
										.append("=").append(AdManager.gameLevel)
										.append("/").append("w")
										.append("=").append(AdManager.screenWidth)
										.append("/").append("h")
										.append("=").append(AdManager.screenHeight)
										.append("/").append("d")
										.append("=").append(time)
										.append("/").append("ci")
										.append("=").append(AdManager.clientId)
										.toString();
								if (!AdManager.serverUnreachable) {
									query = new StringBuffer().append(query).append("/s=").append(header[0]).toString();
								}
								if (AdManager.requestType == 4 && AdManager.nickname != null
										&& !AdManager.nickname.equals("")) {
									query = new StringBuffer().append(query).append("/ni=").append(AdManager.nickname)
											.toString();
								}

								String[] params = buildReportParams(time);
								// Offline reports for request type 3 are not queued here.
								if (!AdManager.serverUnreachable && !AdManager.workOffline) {
									if (AdManager.connectionMode == 1) {
										sendSocketRequest(AdManager.buildUrl(new StringBuffer().append(socketBasePath)
												.append(AdManager.updateStatusPage).toString(), params, true),
												new String(steps));
									} else {
										httpRequest(AdManager.buildUrl(new StringBuffer().append(httpBaseUrl)
												.append(AdManager.updateStatusPage).toString(), params, true),
												new String(steps));
									}
								} else if (AdManager.workOffline && AdManager.requestType != 3) {
									saveOfflineReport(AdManager.buildUrl("", params, true), new String(steps), false,
											true);
								} else if (AdManager.serverUnreachable && AdManager.requestType != 3) {
									saveOfflineReport(AdManager.buildUrl("", params, true), new String(steps), false,
											false);
								}

								this.statusParts = null;

								try {
									AdManager.resumeApp();
									boolean launched = true;
									if (!AdManager.cancelled && !AdManager.serverUnreachable && !AdManager.workOffline) {
										AdManager.waitOn(AdManager.lock, -1L);
									}

									if (action == 6) {
										String link = new StringBuffer().append("http://").append(this.host)
												.append(socketBasePath).append(AdManager.updateStatusPage).append("?")
												.append(query).append("/").append("ed").append("=").append(steps)
												.toString();
										// platformRequest returns true when the MIDlet must exit
										// before the request can be handled; the session is then
										// closed and the current state returned, otherwise 0.
										launched = AdManager.midlet.platformRequest(link);
									}

									if (action == 2) {
										String number = links[AdManager.choiceGroup.getSelectedIndex()]
												.substring(4);
										launched = AdManager.midlet.platformRequest(new StringBuffer().append("tel:")
												.append(number).toString());
									}

									if (launched) {
										AdManager.closeSdk();
										return AdManager.state;
									}
									return 0;
								} catch (Exception e) {
								}
							}

							// Actions 6 and 2 reach this point only if the platform request threw.
							// Action 8 clears menuActive.
							if (action == 8) {
								AdManager.menuActive = false;
							}

							if (AdManager.actionSelected) {
								AdManager.actionSelected = false;
							}

							// Actions 6 and 2 and start requests leave resumeNeeded unchanged;
							// other menu actions make the offline ending resume the app.
							if (action == 6 || action == 2 || AdManager.requestType == 1) {
								break;
							}
							resumeNeeded = true;
							break;
						}
						default:
							break;
						}
						// Advance to the next item and to the next free slot.
						item++;
						position++;
					}

					// Request type 3 moves past the first offering once a menu was shown while
					// media was still pending.
					if (AdManager.requestType == 3 && AdManager.mediaPending && AdManager.menuActive) {
						AdManager.firstOffering = false;
					}

					if (AdManager.requestType == 4) {
						AdManager.firstOffering = true;
						lastOfferingShown = false;
					}

					if (AdManager.requestType == 4 && !AdManager.serverUnreachable && !AdManager.workOffline) {
						AdManager.showLoading();
						AdManager.showScreen();
						AdManager.waitOn(AdManager.lock, 2500L);
					}

					// Final report: slots 0 to position-1 joined with '-', trailing '|' removed.
					// Example for a game-over request with one image item: slots "2", "5", "1" and
					// position 3 give "2-5-1".
					StringBuffer steps = new StringBuffer();
					if (position - 1 > 0) {
						steps.append(String.valueOf(this.statusParts[0]));

						for (int index = 1; index < position; ++index) {
							steps.append('-').append(String.valueOf(this.statusParts[index]));
						}

						String report = new String(steps);

						while (report.substring(report.length() - 1).equals("|")) {
							report = report.substring(0, report.length() - 1);
						}

						String[] params = buildReportParams(String.valueOf(System.currentTimeMillis()));
						// Sent only when an image or menu item set reportStatus; offline reports
						// are queued, with the s= segment removed when the server was unreachable.
						if (AdManager.reportStatus) {
							if (AdManager.serverUnreachable) {
								saveOfflineReport(AdManager.buildUrl("", params, true), report, false, false);
							} else if (AdManager.workOffline) {
								saveOfflineReport(AdManager.buildUrl("", params, true), report, false, true);
							} else {
								try {
									if (AdManager.connectionMode == 1) {
										sendSocketRequest(AdManager.buildUrl(new StringBuffer().append(socketBasePath)
												.append(AdManager.updateStatusPage).toString(), params, true), report);
									} else {
										httpRequest(AdManager.buildUrl(new StringBuffer().append(httpBaseUrl)
												.append(AdManager.updateStatusPage).toString(), params, true), report);
									}
								} catch (Exception e) {
									saveOfflineReport(AdManager.buildUrl("", params, true), report, false, true);
								}
							}

							// After a coupon number was entered offline, one attempt is made to
							// reconnect and flush the whole queue including the pending counts;
							// those counts stay stored until the server confirms the batch. A
							// failure shows the report error alert.
							if ((AdManager.serverUnreachable || AdManager.workOffline) && this.couponEntered) {
								String startReport;
								if (!readOfflineReport(startReport = readStartReport()).equals("")) {
									try {
										reconnect = true;
										loadMaxValues();
										loadUpdateStatus(2);
										loadUpdateStatus(1);
										String values = new StringBuffer()
												.append("pe=")
												.append(loadedPeriod)
												.append("&")
												.append("le")
												.append("=")
												.append(loadedLevel)
												.append("/")
												.append("sc")
												.append("=")
												.append(loadedScore).toString();
										if (pendingBannerUpdates > 0) {
											saveOfflineReport(new StringBuffer().append(values).append("/")
													.append("s").append("=").append(header[0]).append("/")
													.append("oi").append("=1/").append("n").append("=")
													.append(pendingBannerUpdates).toString(),
													"1-2", false, !loadedOffline);
										}

										if (pendingEmptyUpdates > 0) {
											saveOfflineReport(new StringBuffer().append(values).append("/")
													.append("s").append("=").append(header[0]).append("/")
													.append("oi").append("=1/").append("n").append("=")
													.append(pendingEmptyUpdates).toString(),
													"", false, !loadedOffline);
										}

										String offlineReport = readOfflineReport(startReport);
										String[] reportParams = new String[]{"d",
												Long.toString(System.currentTimeMillis())};
										byte[] response;
										if ((response = AdManager.connectionMode == 1
												? sendSocketRequest(AdManager.buildUrl(new StringBuffer()
														.append(socketBasePath).append(AdManager.offlineReportPage)
														.toString(), reportParams, false), offlineReport)
												: httpRequest(AdManager.buildUrl(new StringBuffer()
														.append(httpBaseUrl).append(AdManager.offlineReportPage)
														.toString(), reportParams, false), offlineReport)) != null
												&& new String(response).indexOf("offlineReportOK") != -1) {
											clearOfflineReports();
										}
									} catch (Exception e) {
										AdManager.setAlert(AdManager.reportErrorTitle, AdManager.reportErrorText);
										AdManager.showScreen();
										AdManager.waitOn(AdManager.lock, 2500L);
									}
								}
							}

							this.statusParts = null;
						}
					}
				}
			} else if (AdManager.requestType == 3) {
				String[] params = buildReportParams(String.valueOf(System.currentTimeMillis()));
				if (!AdManager.serverUnreachable && !AdManager.workOffline) {
					try {
						if (AdManager.connectionMode == 1) {
							sendSocketRequest(AdManager.buildUrl(new StringBuffer()
									.append(socketBasePath).append(AdManager.updateStatusPage).toString(),
									params, true), "");
						} else {
							httpRequest(AdManager.buildUrl(new StringBuffer()
									.append(httpBaseUrl).append(AdManager.updateStatusPage).toString(),
									params, true), "");
						}
					} catch (Exception e) {
						saveOfflineReport(AdManager.buildUrl("", params, true), "", false, true);
					}
				}

				savedPeriod = AdManager.gamePeriod;
				savedLevel = AdManager.gameLevel;
				savedScore = AdManager.gameScore;
				saveMaxValues();
				++emptyUpdates;
				saveUpdateStatus(1);
			} else if (AdManager.requestType == 4) {
				String[] params = buildReportParams(String.valueOf(System.currentTimeMillis()));
				if (!AdManager.serverUnreachable && !AdManager.workOffline) {
					try {
						if (AdManager.connectionMode == 1) {
							sendSocketRequest(AdManager.buildUrl(new StringBuffer()
									.append(socketBasePath).append(AdManager.updateStatusPage).toString(),
									params, true), "1-5");
						} else {
							httpRequest(AdManager.buildUrl(new StringBuffer()
									.append(httpBaseUrl).append(AdManager.updateStatusPage).toString(),
									params, true), "1-5");
						}
					} catch (Exception e) {
						saveOfflineReport(AdManager.buildUrl("", params, true), "1-5", false, true);
					}
				} else if (AdManager.serverUnreachable) {
					saveOfflineReport(AdManager.buildUrl("", params, true), "1-5", false, false);
				} else {
					saveOfflineReport(AdManager.buildUrl("", params, true), "1-5", false, true);
				}
			}

			// Online sessions wait on the lock; otherwise the socket and streams are closed,
			// errors ignored, and phase 3 is signalled before the app is resumed if needed.
			if (!AdManager.cancelled && !AdManager.serverUnreachable && !AdManager.workOffline) {
				AdManager.waitOn(AdManager.lock, -1L);
			} else {
				try {
					if (this.socket != null) {
						this.socket.close();
					}
					if (this.socketReader != null) {
						this.socketReader.close();
					}
					if (this.socketIn != null) {
						this.socketIn.close();
					}
					if (this.socketOut != null) {
						this.socketOut.close();
					}
				} catch (Exception e) {
				}

				AdManager.notifyPhase(3);
				if (resumeNeeded) {
					AdManager.resumeApp();
				}
			}

			return AdManager.state;
		} catch (Exception e) {
			// Start requests signal phase 1 and show an error; other request types return the
			// current state without a message.
			if (AdManager.requestType == 1) {
				AdManager.notifyPhase(1);
				if (AdManager.firstLaunch) {
					AdManager.setMessage(AdManager.disclaimerErrorText);
					AdManager.showScreen();
					AdManager.stopAnimation();
					AdManager.waitOn(AdManager.lock, 4000L);
					AdManager.state = 1;
					return 1;
				} else {
					AdManager.setMessage(AdManager.connectionErrorText);
					AdManager.showScreen();
					AdManager.stopAnimation();
					AdManager.waitOn(AdManager.lock, 4000L);
					return AdManager.state;
				}
			} else {
				return AdManager.state;
			}
		}
	}

	/**
	 * Asks for the coupon phone number unless header[2] is non-zero, then puts the number into the
	 * next step slot. A number must parse as a long, with an optional leading '+'; valid numbers
	 * are saved as IACouponPhone. A skip records "0" and resets the skip flag; otherwise
	 * couponEntered enables the immediate flush after the final report.
	 */
	private int enterCouponPhone(int position) {

		String number = "";
		if (Integer.parseInt(header[2]) == 0) {
			long value = -1L;
			if (!number.equals("")) {
				value = parsePhoneNumber(number);
			}

			while ((number.equals("") || value == -1L) && !AdManager.couponSkipped) {
				AdManager.showNumberForm(true);
				AdManager.showScreen();
				AdManager.waitOn(AdManager.lock, -1L);
				value = parsePhoneNumber(number = AdManager.numberField.getString());
				if (!number.equals("") && value != -1L) {
					saveRecord(AdManager.useNextSet, number, 1);
				}
			}
		} else {
			number = "0";
		}

		if (AdManager.couponSkipped) {
			number = "0";
			AdManager.couponSkipped = false;
		} else {
			this.couponEntered = true;
			AdManager.couponPending = false;
		}

		++position;
		this.statusParts[position] = number;
		return position;
	}

	/**
	 * Same as enterCouponPhone for the SMS number, saved as IASMSPhone; it does not set
	 * couponEntered.
	 */
	private int enterSmsPhone(int position) {

		String number = "";
		if (Integer.parseInt(header[2]) == 0) {
			long value = -1L;
			if (!number.equals("")) {
				value = parsePhoneNumber(number);
			}

			while ((number.equals("") || value == -1L) && !AdManager.smsSkipped) {
				AdManager.showNumberForm(false);
				AdManager.showScreen();
				AdManager.waitOn(AdManager.lock, -1L);
				value = parsePhoneNumber(number = AdManager.numberField.getString());
				if (!number.equals("") && value != -1L) {
					saveRecord(AdManager.useNextSet, number, 11);
				}
			}
		} else {
			number = "0";
		}

		if (AdManager.smsSkipped) {
			number = "0";
			AdManager.smsSkipped = false;
		} else {
			AdManager.smsPending = false;
		}

		++position;
		this.statusParts[position] = number;
		return position;
	}

	/**
	 * Request type 5: asks until the phone field holds a number with an optional '+', returning at
	 * once if state is 1 after a wait. The number is reported as steps "1-6-<number>-"; because
	 * workOffline is set on entry, the report is queued unless that flag is cleared during the
	 * waits. Send errors are ignored and the session closes with state 0.
	 */
	private byte readNumberInput() {

		reconnect = false;
		AdManager.workOffline = true;
		AdManager.previousScreen = Display.getDisplay(AdManager.midlet).getCurrent();
		String number = "";
		long value = -1L;

		while (number.equals("") || value == -1L) {
			AdManager.showPhoneEntry();
			AdManager.showScreen();
			AdManager.waitOn(AdManager.lock, -1L);
			if (AdManager.state == 1) {
				return AdManager.state;
			}

			if (!(number = AdManager.phoneField.getString()).equals("")) {
				try {
					if (number.startsWith("+")) {
						value = Long.parseLong(number.substring(1, number.length()));
						// continue re-tests the loop condition with the parsed value.
						continue;
					}
					value = Long.parseLong(number);
				} catch (Exception e) {
					value = -1L;
				}
			}
		}

		if (!number.equals("")) {
			try {
				AdManager.setPhoneNumber(number);
				String steps = new StringBuffer().append("1-6-").append(number).append("-").toString();
				String[] params = new String[]{"cn", AdManager.clientName, "s", header[0], "ca", offeringInfo[0],
						"oi", offeringInfo[1], "v", "1896", "w", AdManager.screenWidth, "h", AdManager.screenHeight,
						"d", String.valueOf(System.currentTimeMillis())};
				if (AdManager.serverUnreachable) {
					saveOfflineReport(AdManager.buildUrl("", params, true), steps, false, false);
				} else if (AdManager.workOffline) {
					saveOfflineReport(AdManager.buildUrl("", params, true), steps, false, true);
				} else if (AdManager.connectionMode == 1) {
					sendSocketRequest(AdManager.buildUrl(new StringBuffer().append(socketBasePath)
							.append(AdManager.updateStatusPage).toString(), params, true), steps);
				} else {
					httpRequest(AdManager.buildUrl(new StringBuffer().append(httpBaseUrl)
							.append(AdManager.updateStatusPage).toString(), params, true), steps);
				}
			} catch (Exception e) {
			}

			AdManager.showConfirmation();
			AdManager.showScreen();
			AdManager.waitOn(AdManager.lock, 5000L);
		}

		AdManager.closeSdk();
		AdManager.state = 0;
		return 0;
	}

	/**
	 * Reads the cached images of the current set and decodes only the one named
	 * AdManager.splashImageName, if it fits maxImageSize; AdManager.resumeApp is called whether or
	 * not that succeeds.
	 */
	public static void loadImages() {

		try {
			AdManager.previousScreen = Display.getDisplay(AdManager.midlet).getCurrent();
			if (imageNames != null && imageNames.length > 0) {
				Vector images = readImageRecords(AdManager.useNextSet);

				for (int index = 0; index < imageNames.length; ++index) {
					byte[] data;
					if (AdManager.splashImageName.equals(imageNames[index])
							&& (data = (byte[]) images.elementAt(index)).length <= AdManager.maxImageSize) {
						AdManager.splashImage = Image.createImage(data, 0, data.length);
					}
				}
			}
			AdManager.resumeApp();
			return;
		} catch (Exception e) {
		} catch (Throwable t) {
		}
		AdManager.resumeApp();
	}

	/**
	 * Worker entry point: runs the flow for the request type and signals phase 2 afterwards, also
	 * after any Throwable. Start sessions also clear the DataLoader cache if a loader was created.
	 */
	public final void run() {

		try {
			switch (AdManager.requestType) {
			case 1:
				this.runSession();
				if (this.loader != null) {
					DataLoader.clearCache();
					this.loader = null;
				}
				AdManager.notifyPhase(2);
				return;
			case 3:
				this.processOffering();
				AdManager.notifyPhase(2);
				return;
			case 4:
				AdManager.state = this.processOffering();
				AdManager.notifyPhase(2);
				return;
			case 5:
				this.readNumberInput();
				AdManager.notifyPhase(2);
				return;
			case 6:
				AdManager.notifyPhase(2);
				break;
			default:
				break;
			}
			return;
		} catch (Throwable t) {
			AdManager.notifyPhase(2);
			return;
		}
	}

	/**
	 * Reads the cached texts back into at most 42 strings, decoding as UTF-8, then "UTF8", then
	 * the platform default. Returns null when the record is missing; a decoding or bounds error
	 * returns the array filled so far.
	 */
	private static synchronized String[] readLanguageTexts() {

		String[] texts = null;
		try {
			ByteArrayInputStream stream = readRecord("IALanguageTexts");
			int available;
			byte[] data = new byte[available = stream.available()];
			stream.read(data);
			texts = new String[42];
			int pos = 0;
			int start = 0;
			int count = 0;

			// entries are separated by "$*sep*$"
			while (count < 42 && pos < available) {
				// The seven comparisons match the separator bytes; the segment after the last
				// separator is copied after the loop.
				if (data[pos] == 36 && data[pos + 1] == '*' && data[pos + 2] == 's' && data[pos + 3] == 'e'
						&& data[pos + 4] == 'p' && data[pos + 5] == '*' && data[pos + 6] == '$') {
					byte[] part = new byte[pos - start];
					System.arraycopy(data, start, part, 0, pos - start);

					try {
						texts[count] = new String(part, "UTF-8");
					} catch (Exception e) {
						try {
							texts[count] = new String(part, "UTF8");
						} catch (Exception e2) {
							texts[count] = new String(part);
						}
					}

					pos += 7;
					start = pos;
					count++;
					continue;
				}
				pos++;
			}

			byte[] part = new byte[pos - start];
			System.arraycopy(data, start, part, 0, pos - start);

			try {
				texts[count] = new String(part, "UTF-8");
			} catch (Exception e) {
				texts[count] = new String(part, "UTF8");
			}
		} catch (Exception e) {
		}
		return texts;
	}

	/**
	 * Splits the image store of the chosen set into byte arrays in stored order: a first pass
	 * counts separators, the second copies the parts between them. A missing store gives an empty
	 * Vector.
	 */
	private static synchronized Vector readImageRecords(boolean next) {

		Vector images = new Vector();
		String prefix = "cur_";
		if (next) {
			prefix = "next_";
		}

		try {
			ByteArrayInputStream stream;
			if ((stream = readRecord(new StringBuffer().append(prefix)
					.append("IAloadImages").toString())) != null) {
				int available = stream.available();
				int pos = 0;
				int count = 0;
				byte[] data = new byte[available];
				stream.read(data);

				while (pos < available) {
					if (data[pos] == 36 && data[pos + 1] == '*' && data[pos + 2] == 's' && data[pos + 3] == 'e'
							&& data[pos + 4] == 'p' && data[pos + 5] == '*' && data[pos + 6] == '$') {
						pos += 7;
						count++;
						continue;
					}
					pos++;
				}
				count++;

				int index = 0;
				int start = 0;
				int part = 0;
				while (part < count && index < available) {
					if (data[index] == 36 && data[index + 1] == '*' && data[index + 2] == 's'
							&& data[index + 3] == 'e' && data[index + 4] == 'p' && data[index + 5] == '*'
							&& data[index + 6] == '$') {
						byte[] image = new byte[index - start];
						System.arraycopy(data, start, image, 0, index - start);
						if (next) {
							images.insertElementAt(image, part);
						} else {
							images.addElement(image);
						}

						index += 7;
						start = index;
						part++;
						continue;
					}
					index++;
				}

				byte[] image = new byte[index - start];
				System.arraycopy(data, start, image, 0, index - start);
				if (next) {
					images.insertElementAt(image, part);
				} else {
					images.addElement(image);
				}
			}
		} catch (Exception e) {
		}

		return images;
	}

	/**
	 * Replaces a record store with one record holding the stream's bytes. Returns 0 on success or
	 * for a null stream, 5 on any failure; closing errors are ignored.
	 */
	private static synchronized byte writeRecordStore(String name,
			ByteArrayOutputStream stream) {

		if (stream != null) {
			RecordStore store = null;

			try {
				try {
					RecordStore.deleteRecordStore(name);
				} catch (Exception e) {
				}

				store = RecordStore.openRecordStore(name, true);
				byte[] data = stream.toByteArray();
				store.addRecord(data, 0, data.length);
			} catch (Exception e) {
				return 5;
			} finally {
				try {
					if (store != null) {
						store.closeRecordStore();
					}
				} catch (Exception e) {
				}
			}

			return 0;
		} else {
			return 0;
		}
	}

	/**
	 * Returns the bytes of the last record the enumeration yields as a stream, or null when the
	 * store is missing or empty.
	 */
	private static synchronized ByteArrayInputStream readRecord(String name) {

		ByteArrayInputStream stream = null;
		RecordStore store = null;

		try {
			store = RecordStore.openRecordStore(name, false);
			RecordEnumeration records = store.enumerateRecords(null, null, false);

			while (records.hasNextElement()) {
				byte[] data = records.nextRecord();
				stream = new ByteArrayInputStream(data);
			}
		} catch (Exception e) {
		} finally {
			if (store != null) {
				try {
					store.closeRecordStore();
				} catch (Exception e) {
				}
			}
		}

		return stream;
	}

	/**
	 * A null id is stored as "-1", which readClientId treats as no id.
	 */
	private synchronized byte saveClientId(String id) {

		if (id == null) {
			id = "-1";
		}

		return saveRecord(AdManager.useNextSet, id, 0);
	}

	private static synchronized String readClientId() {

		try {
			if ((cachedClientId = readStringRecord(0)) == null || cachedClientId.equals("")) {
				return "-1";
			}
			return cachedClientId;
		} catch (Exception e) {
			return "-1";
		}
	}

	public static synchronized void loadCouponPhone() {

		AdManager.couponPhone = readStringRecord(1);
	}

	public static synchronized void loadSmsPhone() {

		AdManager.smsPhone = readStringRecord(11);
	}

	/**
	 * Joins all texts as UTF-8 with the separator between them and replaces IALanguageTexts. The
	 * first pass sizes the buffer as total bytes plus 7 per gap, e.g. 42 texts totalling 1000
	 * bytes give 1000 + 41*7 = 1287. A null entry fails with 5; a null array writes nothing and
	 * returns 0.
	 */
	private synchronized byte saveLanguageTexts(String[] texts) {

		int result;
		if (texts != null) {
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			int total = 0;
			byte[] separator = "$*sep*$".getBytes();

			try {
				for (int index = 0; index < texts.length; ++index) {
					byte[] bytes = texts[index].getBytes();

					try {
						bytes = texts[index].getBytes("UTF-8");
					} catch (UnsupportedEncodingException e) {
						try {
							bytes = texts[index].getBytes("UTF8");
						} catch (UnsupportedEncodingException e2) {
						}
					}

					total += bytes.length;
				}

				byte[] data = new byte[total
						+ (texts.length - 1) * separator.length];
				int pos = 0;

				for (int index = 0; index < texts.length; ++index) {
					byte[] bytes = texts[index].getBytes();

					try {
						bytes = texts[index].getBytes("UTF-8");
					} catch (UnsupportedEncodingException e) {
						try {
							bytes = texts[index].getBytes("UTF8");
						} catch (UnsupportedEncodingException e2) {
						}
					}

					for (int i = 0; i < bytes.length; ++i) {
						data[pos++] = bytes[i];
					}

					if (index != texts.length - 1) {
						for (int i = 0; i < separator.length; ++i) {
							data[pos++] = separator[i];
						}
					}
				}

				stream.write(data);
				return writeRecordStore("IALanguageTexts", stream);
			} catch (Exception e) {
				result = 5;
			}
		} else {
			result = 0;
		}

		return (byte) result;
	}

	/**
	 * Same separator format for image bytes, written to cur_ or next_IAloadImages. An empty Vector
	 * gives a negative buffer size, caught as failure 5, so the caller checks that images were
	 * listed.
	 */
	public final synchronized byte saveImageRecords(Vector images, boolean next) {

		if (images != null) {
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			int total = 0;
			byte[] separator = "$*sep*$".getBytes();

			try {
				for (int index = 0; index < images.size(); ++index) {
					total += ((byte[]) images.elementAt(index)).length;
				}

				byte[] data = new byte[total
						+ (images.size() - 1) * separator.length];
				int pos = 0;

				for (int index = 0; index < images.size(); ++index) {
					byte[] image = (byte[]) images.elementAt(index);

					for (int i = 0; i < image.length; ++i) {
						data[pos++] = image[i];
					}

					if (index != images.size() - 1) {
						for (int i = 0; i < separator.length; ++i) {
							data[pos++] = separator[i];
						}
					}
				}

				stream.write(data);
				String prefix = "cur_";
				if (next) {
					prefix = "next_";
				}

				return writeRecordStore(new StringBuffer().append(prefix)
						.append("IAloadImages").toString(), stream);
			} catch (Exception e) {
				return 5;
			}
		} else {
			return 0;
		}
	}

	/**
	 * Writes a string as UTF-8 into the store named by kind: 0 client id, 1 coupon phone, 5
	 * campaign header, 10 and 11 fixed stores, 4 and 6 to 9 per set with the cur_/next_ prefix.
	 * Unknown kinds return -5 without writing; null is stored as "-1".
	 */
	public final synchronized byte saveRecord(boolean next, String value,
			int kind) {

		byte result = -5;
		if (value == null) {
			value = "-1";
		}

		byte[] bytes = value.getBytes();
		try {
			bytes = value.getBytes("UTF-8");
		} catch (Exception e) {
			try {
				bytes = value.getBytes("UTF8");
			} catch (Exception e2) {
			}
		}

		ByteArrayOutputStream stream = new ByteArrayOutputStream();

		try {
			stream.write(bytes);
		} catch (IOException e) {
			return 5;
		}

		// "cur_"/"next_" select one of the two stored offering sets
		String prefix = "cur_";
		if (next) {
			prefix = "next_";
		}

		String name;
		switch (kind) {
		case 0:
			name = "IAClientID";
			break;
		case 1:
			name = "IACouponPhone";
			break;
		case 4:
			name = new StringBuffer().append(prefix)
					.append("IANoOfConnectionCycle").toString();
			break;
		case 5:
			name = "IACampaignStartDetails";
			break;
		case 6:
			name = new StringBuffer().append(prefix)
					.append("IAStartOfferingDetails").toString();
			break;
		case 7:
			name = new StringBuffer().append(prefix)
					.append("IAFirstOfferingDetails").toString();
			break;
		case 8:
			name = new StringBuffer().append(prefix)
					.append("IAGameOverOfferingDetails").toString();
			break;
		case 9:
			name = new StringBuffer().append(prefix)
					.append("IALastOfferingDetails").toString();
			break;
		case 10:
			name = "IALeftOfflineCampaigns";
			break;
		case 11:
			name = "IASMSPhone";
			break;
		default:
			return result;
		}

		result = writeRecordStore(name, stream);
		return result;
	}

	/**
	 * Reads a string record by the same kind numbers, always from the set selected by
	 * AdManager.useNextSet, whereas saveRecord takes the set as a parameter. A missing store or
	 * unknown kind yields "".
	 */
	private static synchronized String readStringRecord(int kind) {

		ByteArrayInputStream stream = null;
		String value = "";

		try {
			String prefix = "cur_";
			if (AdManager.useNextSet) {
				prefix = "next_";
			}

			switch (kind) {
			case 0:
				stream = readRecord("IAClientID");
				break;
			case 1:
				stream = readRecord("IACouponPhone");
				break;
			case 4:
				stream = readRecord(new StringBuffer().append(prefix)
						.append("IANoOfConnectionCycle").toString());
				break;
			case 5:
				stream = readRecord("IACampaignStartDetails");
				break;
			case 6:
				stream = readRecord(new StringBuffer().append(prefix)
						.append("IAStartOfferingDetails").toString());
				break;
			case 7:
				stream = readRecord(new StringBuffer().append(prefix)
						.append("IAFirstOfferingDetails").toString());
				break;
			case 8:
				stream = readRecord(new StringBuffer().append(prefix)
						.append("IAGameOverOfferingDetails").toString());
				break;
			case 9:
				stream = readRecord(new StringBuffer().append(prefix)
						.append("IALastOfferingDetails").toString());
				break;
			case 11:
				stream = readRecord("IASMSPhone");
				break;
			default:
				break;
			}

			byte[] data = new byte[stream.available()];
			stream.read(data);

			try {
				value = new String(data, "UTF-8");
			} catch (Exception e) {
				try {
					value = new String(data, "UTF8");
				} catch (Exception e2) {
					value = new String(data);
				}
			}
		} catch (Exception e) {
		}

		return value;
	}

	/**
	 * Splits the bundled /Strings.txt into lines: the first loop counts '\n' plus one, the second
	 * cuts at each '\n'. Example: "a\r\nb" gives "a\r" and "b", and trimLine later removes the
	 * '\r'. A missing resource throws.
	 */
	private synchronized String[] readStringsResource() throws IOException {

		InputStream in = this.getClass().getResourceAsStream("/Strings.txt");
		byte[] data = new byte[in.available()];
		in.read(data);
		in.close();
		String text = new String(data, "UTF-8");
		int count = 0;
		int found = 0;
		int next = 0;

		while (found != -1) {
			++count;
			found = text.indexOf('\n', next);
			next = found + 1;
		}

		String[] lines = new String[count];
		int index = 0;
		int start = 0;
		int end = 0;

		while (end != -1) {
			if ((end = text.indexOf('\n', start)) == -1) {
				lines[index] = text.substring(start);
				continue;
			}
			lines[index] = text.substring(start, end);
			++index;
			start = end + 1;
		}

		return lines;
	}

	/**
	 * Same line split for a downloaded reader, which it reads to the end and closes; a null reader
	 * gives null.
	 */
	private static synchronized String[] readLines(InputStreamReader reader)
			throws IOException {

		String[] lines = null;
		if (reader != null) {
			StringBuffer buffer = new StringBuffer();
			int read;
			while ((read = reader.read()) >= 0) {
				buffer.append((char) read);
			}

			if (reader != null) {
				reader.close();
			}

			String text = buffer.toString();
			int count = 0;
			int found = 0;
			int next = 0;

			while (found != -1) {
				++count;
				found = text.indexOf('\n', next);
				next = found + 1;
			}

			lines = new String[count];
			int index = 0;
			int start = 0;
			int end = 0;

			while (end != -1) {
				if ((end = text.indexOf('\n', start)) == -1) {
					lines[index] = text.substring(start);
					return lines;
				}

				lines[index] = text.substring(start, end);
				++index;
				start = end + 1;
			}
		}

		return lines;
	}

	/**
	 * Returns the token between the cursors and moves them past the next '|'. Every token, the
	 * last included, must end with '|': without one, a connection error message is shown and the
	 * substring call throws. Example: in "7|3|" two calls return "7" then "3".
	 */
	private static String nextToken(String text,
			boolean fromLoader) {

		if (!fromLoader) {
			if (text.indexOf('|', tokenStart) == -1) {
				AdManager.setMessage(AdManager.connectionErrorText);
				AdManager.showScreen();
				AdManager.waitOn(AdManager.lock, 4000L);
			}

			String token = text.substring(tokenStart, tokenEnd);
			tokenStart = tokenEnd + 1;
			tokenEnd = findSeparator(text, fromLoader);
			return token;
		}

		if (text.indexOf('|', DataLoader.tokenStart) == -1) {
			AdManager.setMessage(AdManager.connectionErrorText);
			AdManager.showScreen();
			AdManager.waitOn(AdManager.lock, 4000L);
		}

		String token = text.substring(DataLoader.tokenStart, DataLoader.tokenEnd);
		DataLoader.tokenStart = DataLoader.tokenEnd + 1;
		DataLoader.tokenEnd = findSeparator(text, fromLoader);
		return token;
	}

	/**
	 * Position of the next '|' at or after the cursor chosen by fromLoader, or -1.
	 */
	private static int findSeparator(String text, boolean fromLoader) {

		if (!fromLoader) {
			return text.indexOf('|', tokenStart);
		} else {
			return text.indexOf('|', DataLoader.tokenStart);
		}
	}

	/**
	 * Parses an offering: eight fields where field 6 is the item count followed directly by the
	 * items, each a type token plus three tokens, with menu items (type 4) adding a count and that
	 * many lines. With withImages, field 7 is followed by that many image names. fromLoader writes
	 * into DataLoader's fields and cursors instead.
	 */
	public final boolean parseOffering(String text, boolean withImages,
			boolean fromLoader) {

		if (text.indexOf("NoMoreOfferings") != -1) {
			return false;
		}
		if (text.equals("")) {
			return false;
		}

		if (!fromLoader) {
			tokenStart = 0;
			tokenEnd = findSeparator(text, false);

			// Example: "5|9|0|2|m|x|1|2|t|7|-1|1|logo|" gives campaign 5, one banner item with
			// image id "7" and no audio, and image name "logo".
			for (int field = 0; field < 8; ++field) {
				if (field == 6) {
					offeringInfo[field] = nextToken(text, fromLoader);
					int itemCount = parseCount(offeringInfo[field], text);
					this.offeringItems = new Vector[itemCount];

					for (int item = 0; item < itemCount; ++item) {
						int type = Integer.parseInt(nextToken(text, fromLoader));
						Vector entry = new Vector();
						// An unknown type consumes only its type token and leaves its slot null.
						switch (type) {
						case 1:
							entry.addElement(Integer.toString(type));

							for (int part = 0; part < 3; ++part) {
								entry.addElement(nextToken(text, fromLoader));
							}

							this.offeringItems[item] = new Vector();
							this.offeringItems[item].addElement(entry);
							break;
						case 2:
							entry.addElement(Integer.toString(type));

							for (int part = 0; part < 3; ++part) {
								entry.addElement(nextToken(text, fromLoader));
							}

							this.offeringItems[item] = new Vector();
							this.offeringItems[item].addElement(entry);
							break;
						case 4: {
							entry.addElement(Integer.toString(type));
							int menuCount = 0;

							for (int part = 0; part < 4; ++part) {
								if (part == 3) {
									menuCount = parseCount(nextToken(text, fromLoader), text);
									entry.addElement(Integer.toString(menuCount));
								} else {
									entry.addElement(nextToken(text, fromLoader));
								}
							}

							this.offeringItems[item] = new Vector();
							this.offeringItems[item].addElement(entry);
							if (menuCount > 0) {
								menuItems = new String[menuCount];

								for (int index = 0; index < menuCount; ++index) {
									menuItems[index] = nextToken(text, fromLoader);
								}
							}
							break;
						}
						default:
							break;
						}
					}
				} else {
					offeringInfo[field] = nextToken(text, fromLoader);
				}
			}

			if (withImages) {
				int imageCount;
				imageNames = new String[imageCount = parseCount(offeringInfo[7], text)];

				for (int index = 0; index < imageCount; ++index) {
					imageNames[index] = nextToken(text, fromLoader);
				}
			}

			return true;
		}

		DataLoader.tokenStart = 0;
		DataLoader.tokenEnd = findSeparator(text, fromLoader);
		DataLoader.offeringInfo = new String[8];

		for (int field = 0; field < 8; ++field) {
			if (field == 6) {
				DataLoader.offeringInfo[field] = nextToken(text, fromLoader);
				int itemCount;
				DataLoader.offeringItems = new Vector[itemCount = parseCount(DataLoader.offeringInfo[field], text)];

				for (int item = 0; item < itemCount; ++item) {
					int type = Integer.parseInt(nextToken(text, fromLoader));
					Vector entry = new Vector();

					switch (type) {
					case 1:
						entry.addElement(Integer.toString(type));

						for (int part = 0; part < 3; ++part) {
							entry.addElement(nextToken(text, fromLoader));
						}

						DataLoader.offeringItems[item] = new Vector();
						DataLoader.offeringItems[item].addElement(entry);
						break;
					case 2:
						entry.addElement(Integer.toString(type));

						for (int part = 0; part < 3; ++part) {
							entry.addElement(nextToken(text, fromLoader));
						}

						DataLoader.offeringItems[item] = new Vector();
						DataLoader.offeringItems[item].addElement(entry);
						break;
					case 4: {
						entry.addElement(Integer.toString(type));
						int menuCount = 0;

						for (int part = 0; part < 4; ++part) {
							if (part == 3) {
								menuCount = parseCount(nextToken(text, fromLoader), text);
								entry.addElement(Integer.toString(menuCount));
							} else {
								entry.addElement(nextToken(text, fromLoader));
							}
						}

						DataLoader.offeringItems[item] = new Vector();
						DataLoader.offeringItems[item].addElement(entry);
						if (menuCount > 0) {
							DataLoader.menuItems = new String[menuCount];

							for (int index = 0; index < menuCount; ++index) {
								DataLoader.menuItems[index] = nextToken(text, fromLoader);
							}
						}
						break;
					}
					default:
						break;
					}
				}
			} else {
				DataLoader.offeringInfo[field] = nextToken(text, fromLoader);
			}
		}

		if (withImages) {
			int imageCount;
			DataLoader.imageNames = new String[imageCount = parseCount(DataLoader.offeringInfo[7], text)];

			for (int index = 0; index < imageCount; ++index) {
				DataLoader.imageNames[index] = nextToken(text, fromLoader);
			}
		}

		return true;
	}

	// a count cannot exceed the number of tokens the text can hold
	private static int parseCount(String token, String text) {
		// A non-numeric token throws NumberFormatException, which the callers' handlers catch.
		int count = Integer.parseInt(token);
		if (count > text.length()) {
			throw new IllegalArgumentException(token);
		}
		return count;
	}

	/**
	 * Fills the eight header fields from campaign text. A first field of -1 returns true at once
	 * and leaves the other fields from the previous parse; otherwise the result is whether
	 * header[5] differs from "0".
	 */
	private boolean parseHeader(String text) {

		tokenStart = 0;
		tokenEnd = findSeparator(text, false);

		for (int field = 0; field < 8; ++field) {
			header[field] = nextToken(text, false);
			if (field == 0 && Integer.parseInt(header[field]) == -1) {
				return true;
			}
		}

		return isProfileKnown();
	}

	private static boolean isProfileKnown() {
		return !header[5].equals("0");
	}

	/**
	 * Sends a GET, or a POST when body is non-empty, and returns the whole reply body; a non-200
	 * code or any I/O error is rethrown unchecked. With a known length the buffer grows in steps
	 * of downloadBufferSize/10 up to that length, e.g. length 2500 and buffer size 10000 give
	 * 1000, 2000, then 2500 bytes.
	 */
	public static synchronized byte[] httpRequest(String url, String body) {

		HttpConnection connection = null;
		try {
			connection = (HttpConnection) Connector.open(url, Connector.READ_WRITE);
			if (!body.equals("")) {
				String length = Integer.toString(body.length());
				connection.setRequestMethod("POST");
				connection.setRequestProperty("Content-Length", length);
				OutputStream out = connection.openOutputStream();
				out.write(body.getBytes());
				out.close();
			} else {
				connection.setRequestMethod("GET");
			}

			int responseCode;
			if ((responseCode = connection.getResponseCode()) != HttpConnection.HTTP_OK) {
				throw new IOException(new StringBuffer().append(
						"HTTP response code: ").append(responseCode).toString());
			}

			InputStream stream = connection.openInputStream();
			int length = (int) connection.getLength();
			boolean unknownLength = false;
			if (length <= 0) {
				length = AdManager.downloadBufferSize / 10;
				unknownLength = true;
			}

			int read = 0;
			int total = 0;
			int step = Math.max(AdManager.downloadBufferSize / 10, 1);
			byte[] data = new byte[unknownLength ? length : Math.min(length, step)];

			while (read != -1) {
				if ((read = stream.read(data, total, data.length - total)) > 0) {
					total += read;
				}

				// Unknown length: the buffer grows by the same step each time it fills, and
				// reading stops at end of stream.
				if (unknownLength) {
					if (total == data.length) {
						byte[] larger = new byte[data.length + AdManager.downloadBufferSize / 10];
						System.arraycopy(data, 0, larger, 0, data.length);
						data = larger;
						length = AdManager.downloadBufferSize;
						continue;
					}
					length = data.length - total;
					continue;
				}

				if (total == length) {
					read = -1;
				} else if (total == data.length) {
					byte[] larger = new byte[Math.min(length, data.length + step)];
					System.arraycopy(data, 0, larger, 0, total);
					data = larger;
				}
			}

			if (stream != null) {
				stream.close();
			}

			if (connection != null) {
				connection.close();
			}

			// without a content length the buffer has grown past the data
			if (total < data.length) {
				byte[] exact = new byte[total];
				System.arraycopy(data, 0, exact, 0, total);
				data = exact;
			}

			return data;
		} catch (Throwable t) {
			throw AdClient.<RuntimeException>rethrow(t);
		} finally {
			if (connection != null) {
				try {
					connection.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * Decodes an HTTP reply as UTF-8; a request failure propagates to the caller.
	 */
	private synchronized String fetchText(String url)
			throws UnsupportedEncodingException {

		String text = "";
		byte[] data;
		if ((data = httpRequest(url, "")) != null) {
			text = new String(data, "utf-8");
		}

		return text;
	}

	/**
	 * Opens a request like httpRequest but returns a UTF-8 reader over the reply stream, which
	 * readLines consumes and closes.
	 */
	private static synchronized InputStreamReader openHttpReader(String url,
			String body) {

		try {
			HttpConnection connection = (HttpConnection) Connector.open(url);
			if (body != null && !body.equals("")) {
				connection.setRequestMethod("POST");
				connection.setRequestProperty("Content-Length",
						Integer.toString(body.length()));
				connection.openOutputStream().write(body.getBytes());
			} else {
				connection.setRequestMethod("GET");
			}

			int responseCode;
			if ((responseCode = connection.getResponseCode()) != HttpConnection.HTTP_OK) {
				throw new IOException(new StringBuffer().append(
						"HTTP response code: ").append(responseCode).toString());
			}

			InputStream stream = connection.openInputStream();
			return new InputStreamReader(stream, "UTF-8");
		} catch (Throwable t) {
			throw AdClient.<RuntimeException>rethrow(t);
		}
	}

	/**
	 * Sends one HTTP/1.1 POST over the kept socket and returns the reply body, or null when the
	 * status is not 200 or the stream ends before the headers. Headers are read one character at a
	 * time until the blank line, then exactly Content-Length body bytes are read, so the next
	 * reply starts at its status line on the same connection.
	 */
	public final synchronized byte[] sendSocketRequest(String path,
			String body) {

		try {
			try {
				if (reconnect || this.socket == null) {
					if (this.socket != null) {
						try {
							this.socket.close();
							if (this.socketReader != null) {
								this.socketReader.close();
							}
							this.socketOut.close();
						} catch (Exception e) {
						}
					}
					this.socket = (SocketConnection) Connector.open(new StringBuffer()
							.append("socket://").append(this.socketHost).toString(),
							Connector.READ_WRITE, true);
					this.socketOut = this.socket.openDataOutputStream();
				}

				byte[] request = (body == null && body.equals("")
						? new StringBuffer().append("POST ").append(path).append(" HTTP/1.1\r\nHost: ")
								.append(this.socketHost)
						: new StringBuffer().append("POST ").append(path).append(" HTTP/1.1\r\nHost: ")
								.append(this.socketHost).append("\r\n").append("Content-Length: ")
								.append(body.length())).append("\r\n\r\n").append(body)
						.toString().getBytes();

				this.socketOut.write(request);
				this.socketOut.flush();
				// Input streams are created only together with a new socket, so replies on a kept
				// connection reuse the same reader.
				if (reconnect || this.socket == null) {
					this.socketIn = new DataInputStream(this.socket.openInputStream());
					this.socketReader = new InputStreamReader(this.socketIn);
					reconnect = false;
				}

				int contentLength = 0;
				StringBuffer response = new StringBuffer(150000);
				int ch = 0;
				while (ch != -1) {
					ch = this.socketReader.read();
					response.append((char) ch);
					if (response.toString().indexOf("\r\n\r\n") > 0) {
						Vector lines = splitString(response.toString(), "\r\n");

						for (int index = 0; index < lines.size(); ++index) {
							String line = lines.elementAt(index).toString();
							// The number after "Content-Length:" is parsed; a reply without it is
							// treated as having no body.
							if (line.indexOf("Content-Length") >= 0) {
								contentLength = Integer.parseInt(line.substring(
										line.indexOf("Content-Length:") + 15, line.length()).trim());
							}
						}

						if (lines.elementAt(0).toString().indexOf("HTTP") != -1
								&& lines.elementAt(0).toString().indexOf("200") != -1) {
							ByteArrayOutputStream content = new ByteArrayOutputStream();

							for (int index = 0; index < contentLength; ++index) {
								content.write(this.socketIn.readByte());
							}

							return content.toByteArray();
						}

						// any other status: skip its body, the socket stays open for the next request
						for (int index = 0; index < contentLength; ++index) {
							this.socketIn.readByte();
						}

						return null;
					}
				}

				return null;
			} catch (InterruptedIOException e) {
				throw e;
			}
		} catch (Throwable t) {
			throw AdClient.<RuntimeException>rethrow(t);
		}
	}

	private static Vector splitString(String text, String separator) {

		Vector parts = new Vector();
		if (text != null) {
			int start = 0;
			int index;

			while ((index = text.indexOf(separator, start)) != -1) {
				parts.addElement(text.substring(start, index));
				start = index + 1;
			}

			if (start < text.length()) {
				parts.addElement(text.substring(start));
			}
		}

		return parts;
	}

	/**
	 * Joins the byte arrays with the separator into one record of the media store named by kind
	 * and set; replace deletes the store first, otherwise the record is appended. Returns 5 on
	 * failure, 0 otherwise.
	 */
	public final synchronized byte saveVectorRecord(boolean next, int kind,
			boolean replace, Vector parts) {

		String name = recordName(kind, next);
		ByteArrayOutputStream stream = new ByteArrayOutputStream();

		int index = 0;
		while (index < parts.size()) {
			try {
				if (index > 0) {
					stream.write("$*sep*$".getBytes("UTF-8"));
				}

				stream.write((byte[]) parts.elementAt(index));
				index++;
			} catch (IOException e) {
				return 5;
			}
		}

		RecordStore store = null;

		try {
			if (replace) {
				try {
					RecordStore.deleteRecordStore(name);
				} catch (Exception e) {
				}
			}

			store = RecordStore.openRecordStore(name, true);
			byte[] data = stream.toByteArray();
			store.addRecord(data, 0, data.length);
		} catch (Exception e) {
			return 5;
		} finally {
			try {
				if (store != null) {
					store.closeRecordStore();
				}
			} catch (Exception e) {
			}
		}

		return 0;
	}

	/**
	 * Reads every record of a media store of the current set, inserting each at index 0 so the
	 * Vector is in reverse enumeration order; a missing store gives an empty Vector.
	 */
	private synchronized Vector loadRecordList(int kind) {

		String name = recordName(kind, AdManager.useNextSet);
		Vector records = new Vector();
		RecordStore store = null;

		try {
			store = RecordStore.openRecordStore(name, false);
			RecordEnumeration enumeration = store.enumerateRecords(null, null, false);

			while (enumeration.hasNextElement()) {
				records.insertElementAt(enumeration.nextRecord(), 0);
			}
		} catch (Exception e) {
		} finally {
			if (store != null) {
				try {
					store.closeRecordStore();
				} catch (Exception e) {
				}
			}
		}

		return records;
	}

	/**
	 * Splits the record at index into its separator-joined parts, e.g. image bytes, separator,
	 * audio bytes give [image, audio]. An index past the end gives an empty Vector.
	 */
	private static Vector splitRecord(Vector records, int index) {

		Vector parts = new Vector();
		if (index >= records.size()) {
			return parts;
		}

		byte[] data = (byte[]) records.elementAt(index);
		int count = 0;
		int pos = 0;
		int start = 0;

		while (pos < data.length) {
			if (pos + 7 < data.length) {
				if (data[pos] != 36 || data[pos + 1] != '*' || data[pos + 2] != 's' || data[pos + 3] != 'e'
						|| data[pos + 4] != 'p' || data[pos + 5] != '*' || data[pos + 6] != '$') {
					pos++;
					continue;
				}
			} else {
				pos = data.length;
			}

			byte[] part = new byte[pos - start];
			System.arraycopy(data, start, part, 0, pos - start);
			start = pos + 7;
			pos += 7;
			parts.insertElementAt(part, count);
			count++;
		}

		return parts;
	}

	/**
	 * Maps media kinds 0 start, 1 first, 2 game over and 3 last to per-set store names; other
	 * kinds give "".
	 */
	private static String recordName(int kind, boolean next) {

		String name = "";
		String prefix = "cur_";
		if (next) {
			prefix = "next_";
		}

		switch (kind) {
		case 0:
			name = new StringBuffer().append(prefix).append("IAStartOfferingMedia")
					.toString();
			break;
		case 1:
			name = new StringBuffer().append(prefix).append("IAFirstOfferingMedia")
					.toString();
			break;
		case 2:
			name = new StringBuffer().append(prefix).append("IAGameOverOfferingMedia")
					.toString();
			break;
		case 3:
			name = new StringBuffer().append(prefix).append("IALastOfferingMedia")
					.toString();
			break;
		default:
			return name;
		}

		return name;
	}

	/**
	 * Persists cycleCount, useNextSet, failedAttempts and retryMode in this order; loadSdkStatus
	 * reads the same order, so both must change together. Returns 5 on failure.
	 */
	public static synchronized byte saveSdkStatus() {

		byte result = 0;
		RecordStore store = null;

		try {
			try {
				RecordStore.deleteRecordStore("IASDKstatus");
			} catch (Exception e) {
			}

			store = RecordStore.openRecordStore("IASDKstatus", true);
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeInt(AdManager.cycleCount);
			out.writeBoolean(AdManager.useNextSet);
			out.writeInt(AdManager.failedAttempts);
			out.writeBoolean(AdManager.retryMode);
			out.close();
			byte[] data = bytes.toByteArray();
			store.addRecord(data, 0, data.length);
		} catch (Exception e) {
			result = 5;
		} finally {
			try {
				if (store != null) {
					store.closeRecordStore();
				}
			} catch (Exception e) {
				result = 5;
			}
		}

		return result;
	}

	/**
	 * Reads period, level, score, the reachability flag and the time in the order saveMaxValues
	 * writes them; a missing store returns 5 and leaves the previous values.
	 */
	private static synchronized byte loadMaxValues() {

		try {
			RecordStore store = RecordStore.openRecordStore(
					"IAMaxValuesOffReport", false);
			RecordEnumeration records = store.enumerateRecords(null, null, false);

			while (records.hasNextElement()) {
				byte[] data = records.nextRecord();
				DataInputStream in = new DataInputStream(
						new ByteArrayInputStream(data));

				try {
					loadedPeriod = in.readInt();
					loadedLevel = in.readInt();
					loadedScore = in.readInt();
					loadedOffline = in.readBoolean();
					loadedTime = in.readLong();
				} catch (Exception e) {
					return 5;
				}

				in.close();
			}

			store.closeRecordStore();
			return 0;
		} catch (Exception e) {
			return 5;
		}
	}

	/**
	 * Stores the saved game values with the current reachability and time, replacing the earlier
	 * record.
	 */
	private static synchronized byte saveMaxValues() {

		byte result = 0;
		RecordStore store = null;

		try {
			try {
				RecordStore.deleteRecordStore("IAMaxValuesOffReport");
			} catch (Exception e) {
			}

			store = RecordStore.openRecordStore("IAMaxValuesOffReport",
					true);
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeInt(savedPeriod);
			out.writeInt(savedLevel);
			out.writeInt(savedScore);
			out.writeBoolean(AdManager.serverUnreachable);
			out.writeLong(System.currentTimeMillis());
			out.close();
			byte[] data = bytes.toByteArray();
			store.addRecord(data, 0, data.length);
		} catch (Exception e) {
			result = 5;
		} finally {
			try {
				if (store != null) {
					store.closeRecordStore();
				}
			} catch (Exception e) {
				result = 5;
			}
		}

		return result;
	}

	/**
	 * Replaces the banner counter store (kind 2) or the empty counter store (any other kind) with
	 * a single int.
	 */
	private static synchronized byte saveUpdateStatus(int kind) {

		byte result = 0;
		RecordStore store = null;

		try {
			try {
				if (kind == 2) {
					RecordStore.deleteRecordStore("IABannerUpdateStatusOffRep");
				} else {
					RecordStore.deleteRecordStore("IAEmptyUpdateStatusOffRep");
				}
			} catch (Exception e) {
			}

			store = RecordStore.openRecordStore(
					kind == 2 ? "IABannerUpdateStatusOffRep"
							: "IAEmptyUpdateStatusOffRep", true);
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			if (kind == 2) {
				out.writeInt(bannerUpdates);
			} else {
				out.writeInt(emptyUpdates);
			}

			out.close();
			byte[] data = bytes.toByteArray();
			store.addRecord(data, 0, data.length);
		} catch (Exception e) {
			result = 5;
		} finally {
			try {
				if (store != null) {
					store.closeRecordStore();
				}
			} catch (Exception e) {
				result = 5;
			}
		}

		return result;
	}

	/**
	 * Reads the counter of the same store into the matching pending field; a missing store returns
	 * 5 and keeps the previous value.
	 */
	private static synchronized byte loadUpdateStatus(int kind) {

		try {
			RecordStore store = RecordStore.openRecordStore(
					kind == 2 ? "IABannerUpdateStatusOffRep"
							: "IAEmptyUpdateStatusOffRep",
					false);
			RecordEnumeration records = store.enumerateRecords(null, null, false);

			while (records.hasNextElement()) {
				byte[] data = records.nextRecord();
				DataInputStream in = new DataInputStream(
						new ByteArrayInputStream(data));

				try {
					if (kind == 2) {
						pendingBannerUpdates = in.readInt();
					} else {
						pendingEmptyUpdates = in.readInt();
					}
				} catch (Exception e) {
					return 5;
				}

				in.close();
			}

			store.closeRecordStore();
			return 0;
		} catch (Exception e) {
			return 5;
		}
	}

	/**
	 * Restores the status written by saveSdkStatus; a missing store returns 5 and leaves the
	 * current AdManager values.
	 */
	private static synchronized byte loadSdkStatus() {

		try {
			RecordStore store = RecordStore.openRecordStore("IASDKstatus",
					false);
			RecordEnumeration records = store.enumerateRecords(null, null, false);

			while (records.hasNextElement()) {
				byte[] data = records.nextRecord();
				DataInputStream in = new DataInputStream(
						new ByteArrayInputStream(data));

				try {
					AdManager.cycleCount = in.readInt();
					AdManager.useNextSet = in.readBoolean();
					AdManager.failedAttempts = in.readInt();
					AdManager.retryMode = in.readBoolean();
				} catch (Exception e) {
					return 5;
				}

				in.close();
			}

			store.closeRecordStore();
			return 0;
		} catch (Exception e) {
			return 5;
		}
	}

	/**
	 * Builds the '~'-joined batch: the start report first when given, then the queued entries
	 * walking back from the last record. Timestamp-only entries get the start report's text before
	 * "&d"; e.g. start report U&ed=&d=T1 and entry $*sep*$&d=T2 give U&ed=&d=T2. A missing store
	 * or unreadable record gives "".
	 */
	private static synchronized String readOfflineReport(String startReport) {

		String report = "";

		try {
			RecordStore store = RecordStore.openRecordStore(
					"IAOfflineReport", false);
			RecordEnumeration records = store.enumerateRecords(null, null, false);
			String prefix = "";
			boolean first = true;
			byte[] record = null;

			while (records.hasNextElement()) {
				record = records.nextRecord();
			}

			if (!startReport.equals("")) {
				prefix = startReport.substring(0, startReport.indexOf("&d"));
				report = new StringBuffer().append(startReport).append("~").toString();
			}

			// walk the records backwards, joining them with "~"
			while (records.hasPreviousElement() || first) {
				if (!first) {
					record = records.previousRecord();
				}

				DataInputStream in = new DataInputStream(
						new ByteArrayInputStream(record));

				try {
					String entry = in.readUTF();
					if (first) {
						first = false;
					} else {
						report = new StringBuffer().append(report).append("~")
								.toString();
					}

					if (entry.indexOf("$*sep*$") != -1) {
						report = new StringBuffer().append(report).append(prefix)
								.append(entry.substring("$*sep*$".length()))
								.toString();
					} else {
						report = new StringBuffer().append(report).append(entry)
								.toString();
					}
				} catch (Exception e) {
					return "";
				}

				in.close();
			}

			store.closeRecordStore();
			return report;
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * Appends the start URL with an empty ed and the current time as d; readStartReport returns
	 * the last such record.
	 */
	private static synchronized byte saveStartReport(String url) {

		byte result = 0;
		RecordStore store = null;

		try {
			store = RecordStore.openRecordStore("IAStartOffReport",
					true);
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeUTF(new StringBuffer().append(url).append("&").append("ed")
					.append("=").append("&").append("d").append("=")
					.append(System.currentTimeMillis()).toString());
			out.close();
			byte[] data = bytes.toByteArray();
			store.addRecord(data, 0, data.length);
		} catch (Exception e) {
			result = 5;
		} finally {
			try {
				if (store != null) {
					store.closeRecordStore();
				}
			} catch (Exception e) {
				result = 5;
			}
		}

		return result;
	}

	/**
	 * Returns the last record's string, or "" when the store is missing or cannot be read.
	 */
	private static synchronized String readStartReport() {

		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore(
					"IAStartOffReport", false);
			RecordEnumeration records = store.enumerateRecords(null, null, false);
			byte[] record = null;

			while (records.hasNextElement()) {
				record = records.nextRecord();
			}

			DataInputStream in = new DataInputStream(
					new ByteArrayInputStream(record));
			String report;

			try {
				report = in.readUTF();
			} catch (Exception e) {
				return "";
			}

			in.close();
			return report;
		} catch (Exception e) {
			return "";
		} finally {
			try {
				if (store != null) {
					store.closeRecordStore();
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Queues one report entry. Unless appendTimeOnly or keepSession is set, the s= segment is cut
	 * up to the next '/', e.g. cn=x/s=42/ca=5 becomes cn=x/ca=5. appendTimeOnly on a non-empty
	 * store writes only the separator and the current time; otherwise url/ed=steps is stored.
	 * Returns 5 on failure.
	 */
	private static synchronized byte saveOfflineReport(String url,
			String steps, boolean appendTimeOnly, boolean keepSession) {

		byte result = 0;
		RecordStore store = null;

		try {
			int sessionIndex;
			if (!appendTimeOnly && !keepSession && (sessionIndex = url.indexOf("s=")) != -1) {
				String head = url.substring(0, sessionIndex);
				String tail = url.substring(sessionIndex);
				int slash = tail.indexOf("/");
				if (slash != -1) {
					url = new StringBuffer().append(head)
							.append(tail.substring(slash + 1))
							.toString();
				} else {
					url = head;
				}
			}

			store = RecordStore.openRecordStore("IAOfflineReport", true);
			boolean empty = true;
			if (store.getNumRecords() > 0) {
				empty = false;
			}

			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			String entry;
			if (!empty && appendTimeOnly) {
				long now = System.currentTimeMillis();
				entry = new StringBuffer().append("$*sep*$&d=").append(now)
						.toString();
			} else {
				entry = new StringBuffer().append(url).append("/").append("ed")
						.append("=").append(steps).toString();
			}

			out.writeUTF(entry);
			out.close();
			byte[] data = bytes.toByteArray();
			store.addRecord(data, 0, data.length);
		} catch (Exception e) {
			result = 5;
		} finally {
			try {
				if (store != null) {
					store.closeRecordStore();
				}
			} catch (Exception e) {
				result = 5;
			}
		}

		return result;
	}

	/**
	 * Runs after the server confirmed a batch: deletes the five report stores, only printing each
	 * failure, and zeroes the loaded and pending values.
	 */
	private static void clearOfflineReports() {

		try {
			RecordStore.deleteRecordStore("IAOfflineReport");
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			RecordStore.deleteRecordStore("IAStartOffReport");
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			RecordStore.deleteRecordStore("IABannerUpdateStatusOffRep");
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			RecordStore.deleteRecordStore("IAEmptyUpdateStatusOffRep");
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			RecordStore.deleteRecordStore("IAMaxValuesOffReport");
		} catch (Exception e) {
			e.printStackTrace();
		}

		loadedPeriod = 0;
		loadedLevel = 0;
		loadedScore = 0;
		pendingBannerUpdates = 0;
		pendingEmptyUpdates = 0;
	}

	/**
	 * Example: "+123" gives 123 and "12a" gives -1, the value callers treat as invalid.
	 */
	private static long parsePhoneNumber(String text) {

		long value;
		try {
			if (!text.startsWith("+")) {
				value = Long.parseLong(text);
			} else {
				value = Long.parseLong(text.substring(1, text.length()));
			}
		} catch (Exception e) {
			value = -1L;
		}

		return value;
	}

	/**
	 * Key/value pairs for status updates; ni is included only for game-over requests with a
	 * non-empty nickname.
	 */
	private static String[] buildReportParams(String time) {

		if (AdManager.requestType == 4 && AdManager.nickname != null
				&& !AdManager.nickname.equals("")) {
			return new String[]{"cn", AdManager.clientName, "s", header[0], "ca",
					offeringInfo[0], "oi", offeringInfo[1], "v", "1896", "pe",
					Integer.toString(AdManager.gamePeriod), "sc", Integer.toString(AdManager.gameScore), "le",
					Integer.toString(AdManager.gameLevel), "w", AdManager.screenWidth, "h",
					AdManager.screenHeight, "ni", AdManager.nickname, "d", time, "ci", AdManager.clientId};
		}
		return new String[]{"cn", AdManager.clientName, "s", header[0],
				"ca", offeringInfo[0], "oi", offeringInfo[1], "v", "1896", "pe",
				Integer.toString(AdManager.gamePeriod), "sc", Integer.toString(AdManager.gameScore),
				"le", Integer.toString(AdManager.gameLevel), "w", AdManager.screenWidth, "h",
				AdManager.screenHeight, "d", time, "ci", AdManager.clientId};
	}

	// rethrows checked exceptions without declaring them
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// T is inferred as RuntimeException at the call sites, so the cast is unchecked and the
		// original Throwable propagates unchanged; the return type only lets callers write throw.
		throw (T) thrown;
	}
}
