// Stand-in for Robolectric's android.net.Network.getAllByName, which calls a libcore method that
// the JVM lacks: this shadow resolves names with the JVM's own InetAddress.getAllByName.
package org.draritro.stubs

import android.net.Network
import java.net.InetAddress
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowNetwork

@Implements(Network::class)
class ShadowJvmNetwork : ShadowNetwork() {
    @Implementation
    fun getAllByName(host: String): Array<InetAddress> = InetAddress.getAllByName(host)
}
