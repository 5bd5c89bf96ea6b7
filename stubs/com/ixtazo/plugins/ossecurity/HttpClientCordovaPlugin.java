// Stand-in for the maker's security plug-in, which the app installs: the base class of an HTTP
// client plug-in, to which the security plug-in hands its settings.
package com.ixtazo.plugins.ossecurity;

import com.ixtazo.plugins.ossecurity.interfaces.NetworkInspector;
import com.ixtazo.plugins.ossecurity.interfaces.SSLSecurity;

import org.apache.cordova.CordovaPlugin;

public abstract class HttpClientCordovaPlugin extends CordovaPlugin {

    public abstract void applyCertificatePinner(SSLSecurity security);

    public abstract void applyNetworkInspector(NetworkInspector networkInspector);
}
