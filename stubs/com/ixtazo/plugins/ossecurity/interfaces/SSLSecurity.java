// Stand-in for the maker's security plug-in, which the app installs.
package com.ixtazo.plugins.ossecurity.interfaces;

import okhttp3.CertificatePinner;

public interface SSLSecurity {
    CertificatePinner getCertificatePinner();
}
