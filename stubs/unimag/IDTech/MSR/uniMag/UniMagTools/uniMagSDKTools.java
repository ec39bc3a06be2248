// Stand-in for the IDTech uniMag card reader SDK's uniMagSDKTools (firmware tools). The app only
// links it to the reader; no tool is ever run, so it just keeps what it is given.
package IDTech.MSR.uniMag.UniMagTools;

import android.content.Context;

import IDTech.MSR.uniMag.uniMagReader;

public class uniMagSDKTools {
	private uniMagReaderToolsMsg callback;
	private uniMagReader reader;

	public uniMagSDKTools(Context context, uniMagReaderToolsMsg callback) {
		this.callback = callback;
	}

	public void setUniMagReader(uniMagReader reader) {
		this.reader = reader;
	}

	/** What the reader is given through setSDKToolProxy: this tools instance itself. */
	public Object getSDKToolProxy() {
		return this;
	}
}
