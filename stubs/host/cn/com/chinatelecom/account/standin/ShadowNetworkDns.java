package cn.com.chinatelecom.account.standin;

import android.net.Network;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetwork;

/**
 * Device stand-in: a Network's own name lookup, which the JVM under Robolectric lacks, done with
 * the JVM's resolver, so that Network.openConnection works; sockets are still bound to the
 * network (ShadowNetwork counts them).
 */
@Implements(Network.class)
public class ShadowNetworkDns extends ShadowNetwork {

    /**
     * This uses the JVM's default resolver for every network, unlike Android, which asks this
     * network's own DNS.
     */
    @Implementation
    protected InetAddress[] getAllByName(String host) throws UnknownHostException {
        return InetAddress.getAllByName(host);
    }
}
