// Stand-in for Google Mobile Ads' InitializationStatus (not served here).
package com.google.android.gms.ads.initialization;

import java.util.Map;

public final class InitializationStatus {
    /** Adapter class name to its initialization state. */
    private final Map<String, String> adapterStatusMap;

    public InitializationStatus(Map<String, String> adapterStatusMap) {
        this.adapterStatusMap = adapterStatusMap;
    }

    public Map<String, String> getAdapterStatusMap() {
        return adapterStatusMap;
    }
}
