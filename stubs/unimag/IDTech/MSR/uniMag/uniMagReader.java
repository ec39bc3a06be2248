// Stand-in for the IDTech uniMag card reader SDK's uniMagReader (the headset-jack magnetic card
// reader). The reader is a device: this plays one that is attached. It keeps the reader's state
// (listening, connected, swipe running, auto-config running, XML config file, profile) and
// delivers its callbacks on the main thread: registerListen (or connectWithProfile while
// listening) posts onReceiveMsgToConnect and then onReceiveMsgConnected. A card swipe is the
// device's part: whoever plays the device calls onReceiveMsgCardData on the app.
package IDTech.MSR.uniMag;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import IDTech.MSR.XMLManager.StructConfigParameters;

import java.io.File;

public class uniMagReader {
	public enum ReaderType {
		UNKNOWN
	}

	private uniMagReaderMsg callback;
	private Handler mainHandler = new Handler(Looper.getMainLooper());
	private boolean connectWithCommand;
	private boolean listening = false;
	private boolean connected = false;
	private boolean swipeRunning = false;
	private boolean autoConfigRunning = false;
	private boolean verboseLogging = false;
	private boolean saveLog = false;
	private String xmlFileNameWithPath = null;
	private StructConfigParameters profile = null;
	private Object sdkToolProxy = null;

	public uniMagReader(Context context, uniMagReaderMsg callback) {
		this(context, callback, false);
	}

	public uniMagReader(Context context, uniMagReaderMsg callback, boolean connectWithCommand) {
		this.callback = callback;
		this.connectWithCommand = connectWithCommand;
	}

	public void setVerboseLoggingEnable(boolean enable) {
		verboseLogging = enable;
	}

	public void setSaveLogEnable(boolean enable) {
		saveLog = enable;
	}

	/** No log is written by this stand-in, so there is nothing to delete. */
	public void deleteLogs() {
	}

	public void registerListen() {
		listening = true;
		connect();
	}

	/** Stops listening: the reader is no longer connected, and pending callbacks are dropped. */
	public void unregisterListen() {
		listening = false;
		connected = false;
		swipeRunning = false;
		autoConfigRunning = false;
		mainHandler.removeCallbacksAndMessages(null);
	}

	public void release() {
		unregisterListen();
	}

	public void setXMLFileNameWithPath(String path) {
		xmlFileNameWithPath = path;
	}

	/** True when the XML config file set by setXMLFileNameWithPath exists. */
	public boolean loadingConfigurationXMLFile(boolean loadFromDevice) {
		return xmlFileNameWithPath != null && new File(xmlFileNameWithPath).exists();
	}

	public boolean connectWithProfile(StructConfigParameters profile) {
		this.profile = profile;
		if (!listening) return false;
		connect();
		return true;
	}

	/** A swipe can start only on a connected reader; it runs until stopSwipeCard. */
	public boolean startSwipeCard() {
		if (!connected) return false;
		swipeRunning = true;
		return true;
	}

	public void stopSwipeCard() {
		swipeRunning = false;
	}

	public boolean isSwipeCardRunning() {
		return swipeRunning;
	}

	/** Auto-config runs while the reader listens, until stopAutoConfig; finding a profile is the device's part. */
	public boolean startAutoConfig(String xmlFileNameWithPath, boolean searchFromBeginning) {
		if (!listening) return false;
		autoConfigRunning = true;
		return true;
	}

	public boolean startAutoConfig(boolean searchFromBeginning) {
		return startAutoConfig(xmlFileNameWithPath, searchFromBeginning);
	}

	public void stopAutoConfig() {
		autoConfigRunning = false;
	}

	/**
	 * Always UNKNOWN in this stub, unlike the real SDK, which reports the attached reader's type.
	 */
	public ReaderType getAttachedReaderType() {
		return ReaderType.UNKNOWN;
	}

	public String getInfoManufacture() {
		return "IDTech";
	}

	public String getInfoModel() {
		return "UniMag";
	}

	/**
	 * Fixed text in this stub, unlike the real SDK, which returns its own version string.
	 */
	public String getSDKVersionInfo() {
		return "stand-in";
	}

	public void setSDKToolProxy(Object proxy) {
		sdkToolProxy = proxy;
	}

	private void connect() {
		if (connected) return;
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (listening && !connected) callback.onReceiveMsgToConnect();
			}
		});
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (!listening || connected) return;
				connected = true;
				callback.onReceiveMsgConnected();
			}
		});
	}
}
