// Stand-in for the IDTech uniMag card reader SDK's StructConfigParameters: the reader's
// configuration profile that auto-config finds. The app only passes it around and stores it, so
// it is an opaque, serializable value here.
package IDTech.MSR.XMLManager;

import java.io.Serializable;

public class StructConfigParameters implements Serializable {
	private static final long serialVersionUID = 1L;
}
