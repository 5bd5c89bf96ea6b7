// Stand-in for the maker's security plug-in, which the app installs: the settings a client asks for.
package com.ixtazo.plugins.ossecurity.enums;

public enum NetworkSetting {
    CERTIFICATE_PINNER("certificatePinner:"),
    NETWORK_INSPECTOR("networkInspector:");

    private final String id;

    NetworkSetting(String id) {
        this.id = id;
    }

    public String getId() {
        return this.id;
    }
}
