// Stand-in for the zxing barcode integrator's IntentResult: the text a scan returned.
package jim.h.common.android.zxinglib.integrator;

/**
 * Holds only the text; the library's result also gives the barcode format.
 */
public class IntentResult {
	private final String contents;

	IntentResult(String contents) {
		this.contents = contents;
	}

	public String getContents() {
		return contents;
	}
}
