/*
 * Callback that receives one fragment of direct-channel data with its position.
 */
package nl.peldevel.servicetoolapp.bridge;

public interface DirectChannelListener {

    void receive(byte[] data, long fragmentIndex, long numberOfFragments);
}
