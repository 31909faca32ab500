/*
 * Runs the same key exchange as its parent, but every request targets the secure network named
 * "hub1".
 */
package calsator.client.security.crypto;

import calsator.client.core.net.Network;

public class HubSecureLayerKeyProvider extends SecureLayerKeyProvider {

    @Override
    public Network.Builder instanceNetworkParams(String paramName) {
       return Network.secure("hub1");
    }

}
