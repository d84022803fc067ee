/*
 * Stand-in for the InnerActive ad SDK's entry points (an ad service, not rebuilt here).
 * Each call runs one AdClient session through the AdManager stand-in.
 */
package iasdk;

import javax.microedition.midlet.MIDlet;

import ads.AdManager;

public final class Iasdk {

	// 0: go on, 1: the SDK refused to start and the game must quit
	public static byte start(MIDlet midlet) {
		AdManager.midlet = midlet;
		return AdManager.runSession(1);
	}

	public static void gameOver(int period, int score, int level) {
		AdManager.reportGame(4, period, score, level);
	}

	public static void exit() {
		AdManager.closeSdk();
	}
}
