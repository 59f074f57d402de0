package com.yfve.core;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import java.io.File;

import yfve.core.Core;
import yfve.core.ICore;

/**
 * Stand-in for the head unit's Core service, which can't be had here. It answers the ICore bind
 * with its own engineering-mode and multi-display stand-ins, so the library's calls run against it.
 */
public class CoreService extends Service {
    private EngineeringModeService mEngineeringMode;
    private MultiDisplayService mMultiDisplay;
    private final IBinder mPanoToast = new Binder();

    @Override
    public void onCreate() {
        super.onCreate();
        mEngineeringMode = new EngineeringModeService(new File(getFilesDir(), "vbf"));
        mMultiDisplay = new MultiDisplayService();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ICore.Stub() {
            @Override
            public IBinder getCoreService(String serviceName) {
                switch (serviceName) {
                    case Core.ENGINEERING_MODE:
                        return mEngineeringMode;
                    case Core.MULTIDISPLAY_SERVICE:
                        return mMultiDisplay;
                    case Core.PANO_TOAST:
                        return mPanoToast;
                    default:
                        return null;
                }
            }
        };
    }
}
