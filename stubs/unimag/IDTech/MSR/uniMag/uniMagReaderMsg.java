// Stand-in for the IDTech uniMag card reader SDK's uniMagReaderMsg: the callbacks the reader
// delivers to the app (connection, card data, timeouts, auto-config).
package IDTech.MSR.uniMag;

import IDTech.MSR.XMLManager.StructConfigParameters;

public interface uniMagReaderMsg {
	void onReceiveMsgToConnect();

	void onReceiveMsgConnected();

	void onReceiveMsgDisconnected();

	void onReceiveMsgCommandResult(int commandID, byte[] result);

	void onReceiveMsgCardData(byte cardDataFlag, byte[] cardData);

	void onReceiveMsgProcessingCardData();

	void onReceiveMsgToCalibrateReader();

	void onReceiveMsgSDCardDFailed(String desp);

	void onReceiveMsgTimeout(String strTimeoutMsg);

	void onReceiveMsgFailureInfo(int nFailureReason, String fault);

	void onReceiveMsgAutoConfigProgress(int percent);

	void onReceiveMsgAutoConfigProgress(int percent, double result, String profileName);

	void onReceiveMsgAutoConfigCompleted(StructConfigParameters profile);

	boolean getUserGrant(int option, String msg);
}
