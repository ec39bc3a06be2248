// Stand-in for the IDTech uniMag card reader SDK's uniMagReaderToolsMsg: the callbacks of the
// SDK tools (firmware update and challenge).
package IDTech.MSR.uniMag.UniMagTools;

public interface uniMagReaderToolsMsg {
	void onReceiveMsgUpdateFirmwareResult(int result);

	void onReceiveMsgUpdateFirmwareProgress(int currentPackage);

	void onReceiveMsgChallengeResult(int result, byte[] response);
}
