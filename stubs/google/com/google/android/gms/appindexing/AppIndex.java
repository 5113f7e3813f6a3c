// Stand-in for Google's app indexing (stubs/google): there is no index to report to here, so start
// and end record nothing.
package com.google.android.gms.appindexing;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

public class AppIndex {
    public static final Api API = new Api();
    public static final AppIndexApi AppIndexApi = new AppIndexApi();

    public static class AppIndexApi {
        public void start(GoogleApiClient cliente, Action accion) {
        }

        public void end(GoogleApiClient cliente, Action accion) {
        }
    }
}
