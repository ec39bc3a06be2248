// Stand-in for the zxing barcode integrator (jim.h.common.android.zxinglib.integrator). It
// starts the scan for a result with request code REQUEST_CODE and reads that result. The camera
// is a device: whoever runs the scan activity answers it (RESULT_OK with the text in the
// "SCAN_RESULT" extra).
package jim.h.common.android.zxinglib.integrator;

import android.app.Activity;
import android.content.Intent;

public class IntentIntegrator {
	public static final int REQUEST_CODE = 0x0ba7c0de;
	public static final String ACTION_SCAN = "com.google.zxing.client.android.SCAN";

	/**
	 * The view ids and front-light flag are ignored here; the library passes them to its scan
	 * screen.
	 */
	public static void initiateScan(Activity activity, int layoutId, int viewFinderId, int previewId, boolean useFrontLight) {
		Intent intent = new Intent(ACTION_SCAN);
		activity.startActivityForResult(intent, REQUEST_CODE);
	}

	/** Null for another request code; otherwise the scanned text, or null contents on cancel. */
	public static IntentResult parseActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != REQUEST_CODE) return null;
		if (resultCode == Activity.RESULT_OK && data != null) return new IntentResult(data.getStringExtra("SCAN_RESULT"));
		return new IntentResult(null);
	}
}
