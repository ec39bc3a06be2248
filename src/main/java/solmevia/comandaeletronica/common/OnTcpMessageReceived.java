package solmevia.comandaeletronica.common;

import java.net.InetAddress;

/**
 * Interface for capturing stream based events
 */
public interface OnTcpMessageReceived {
    /**
     * Event raised when stream data has been received
     *
     * @param message    The data that was read
     * @param remoteAddr The address the data came from
     */
    void messageReceived(String message, InetAddress remoteAddr);
}
