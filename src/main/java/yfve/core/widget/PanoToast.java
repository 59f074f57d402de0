package yfve.core.widget;

import android.os.IBinder;

/**
 * Client side of the Core service's pano toast. Core.initPanoToast hands it the service binder.
 */
public class PanoToast {
    private static IBinder sService;

    public static void init(IBinder service) {
        sService = service;
    }
}
