/*
 * Stand-in for the InnerActive ad SDK's AdManager (an ad service, not rebuilt here).
 * It keeps the SDK state that AdClient and DataLoader read and write, shows no screens,
 * and its waits return at once. Only the members the game's files call are here.
 */
package ads;

import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

import unnamed.AdClient;
import unnamed.RepaintTask;

public final class AdManager {

	public static MIDlet midlet;
	public static AdClient adClient;
	public static final Object lock = new Object();
	public static byte state;
	public static int requestType;
	public static boolean dataReady;

	// identity of this client, sent with every request
	public static String clientName;
	public static String clientId;
	public static String externalClientId = "";
	public static String portal;
	public static String screenWidth;
	public static String screenHeight;

	// server settings and texts (JAD properties or /Strings.txt)
	public static String firstUrl;
	public static String offlineReportPage;
	public static String getOfferingPage;
	public static String mediaPage;
	public static String updateStatusPage;
	public static String languageFilePage;
	public static String socketPort;
	public static int connectionMode = -1;
	public static int maxRetries = 3;
	public static int downloadBufferSize = 10240;
	public static String connectionErrorText;
	public static String disclaimerErrorText;
	public static String disclaimerTitle;
	public static String disclaimerText;
	public static String messageTitle;
	public static String retryFailedText;
	public static String reportErrorTitle;
	public static String reportErrorText;
	public static String textDirection;
	public static boolean rightToLeft;
	public static String keyLayout;
	public static boolean invertedKeys;
	public static String[] languageChoices;
	public static String languageText5;
	public static String languageText6;
	public static String languageText7;
	public static String languageText8;
	public static String languageText9;
	public static String languageText10;
	public static String languageText11;
	public static String languageText12;
	public static String languageText16;
	public static String languageText18;
	public static String languageText19;
	public static String languageText22;
	public static String languageText23;
	public static String languageText28;
	public static String languageText31;
	public static String languageText32;
	public static String languageText34;
	public static Command okCommand;
	public static Command exitCommand;
	public static Command selectCommand;

	// session state kept by AdClient
	public static boolean firstLaunch = true;
	public static boolean freshStart = true;
	public static boolean hasStartOffering;
	public static boolean useNextSet;
	public static int cycleCount;
	public static int connectionCycles;
	public static int failedAttempts;
	public static boolean retryMode;
	public static boolean startQueued;
	public static boolean serverUnreachable;
	public static boolean workOffline;
	public static boolean cancelled;
	public static boolean actionSelected;
	public static boolean firstOffering;
	public static boolean mediaShown;
	public static boolean mediaPending;
	public static boolean menuActive;
	public static boolean reportStatus;
	public static boolean couponPending;
	public static boolean couponSkipped;
	public static String couponPhone;
	public static boolean smsPending;
	public static boolean smsSkipped;
	public static String smsPhone;
	public static String nickname;

	// the game's last result, reported with the session
	public static int gamePeriod;
	public static int gameScore;
	public static int gameLevel;

	// offer media
	public static byte[] imageData;
	public static byte[] audioData;
	public static String splashImageName;
	public static int maxImageSize;
	public static Image splashImage;
	public static Displayable previousScreen;
	public static AdManager activeInstance;
	public Image offerImage;
	public byte[] bannerData;

	// the SDK's forms; this stand-in shows none of them
	public static TextField ageField;
	public static TextField numberField;
	public static TextField phoneField;
	public static ChoiceGroup choiceGroup;

	private static final AdManager instance = new AdManager();
	private static Display display;
	private static Timer animation;

	public static AdManager getInstance() {
		return instance;
	}

	// runs one AdClient session of the given type and answers its state
	public static byte runSession(int type) {
		requestType = type;
		if (adClient == null) {
			display = Display.getDisplay(midlet);
			Canvas screen = new Canvas() {
				protected void paint(Graphics g) {
				}
			};
			screen.setFullScreenMode(true);
			clientName = midlet.getAppProperty("MIDlet-Name");
			portal = midlet.getAppProperty("MIDlet-Vendor");
			screenWidth = String.valueOf(screen.getWidth());
			screenHeight = String.valueOf(screen.getHeight());
			adClient = new AdClient();
		}
		adClient.run();
		return state;
	}

	public static byte reportGame(int type, int period, int score, int level) {
		gamePeriod = period;
		gameScore = score;
		gameLevel = level;
		return runSession(type);
	}

	public static void reportLevelWon(int period, int score, int level) {
		reportGame(3, period, score, level);
	}

	public static void reportTrainingEnd(int period, int score, int level) {
		reportGame(3, period, score, level);
	}

	// joins name/value pairs: "a=1&b=2" after a base URL, or "a=1/b=2" for status reports
	public static String buildUrl(String base, String[] params, boolean slashed) {
		StringBuffer url = new StringBuffer(base);
		if (base.length() > 0 && !base.endsWith("?")) {
			url.append('?');
		}
		for (int i = 0; i + 1 < params.length; i += 2) {
			if (i > 0) {
				url.append(slashed ? '/' : '&');
			}
			url.append(params[i]).append('=').append(params[i + 1]);
		}
		return url.toString();
	}

	public static Image loadImage(String name, int maxSize) {
		splashImageName = name;
		maxImageSize = maxSize;
		splashImage = null;
		AdClient.loadImages();
		return splashImage;
	}

	public static Image createImage(byte[] data) {
		return Image.createImage(data, 0, data.length);
	}

	public static Displayable currentCanvas() {
		return display.getCurrent();
	}

	public static void showLoading() {
		stopAnimation();
		animation = new Timer();
		animation.schedule(new RepaintTask(), 0L, 100L);
	}

	public static void stopAnimation() {
		if (animation != null) {
			animation.cancel();
			animation = null;
		}
	}

	public static void closeSdk() {
		stopAnimation();
	}

	public static void waitOn(Object monitor, long millis) {
	}

	public static void notifyPhase(int phase) {
	}

	public static void resumeApp() {
	}

	public static void resetView() {
	}

	public static void showScreen() {
	}

	public static void showDisclaimer() {
	}

	public static void showProfileForm() {
	}

	public static void showNumberForm(boolean coupon) {
	}

	public static void showPhoneEntry() {
	}

	public static void showConfirmation() {
	}

	public static void showMenu(int menu) {
	}

	public static void showMenu(String title, String text, String[] labels) {
	}

	public static void setMessage(String text) {
	}

	public static void setTitledMessage(String title, String text) {
	}

	public static void setAlert(String title, String text) {
	}

	public static void setPhoneNumber(String number) {
	}

	public static void setDisplayMode(byte mode) {
	}

	public static void prepareOfferScreen() {
	}

	public static void setAudio(byte[] data) {
	}

	public static void playAudio() {
	}
}
