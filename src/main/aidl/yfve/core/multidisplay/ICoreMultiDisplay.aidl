package yfve.core.multidisplay;

import yfve.core.multidisplay.ICoreMultiDisplayCallback;

interface ICoreMultiDisplay {
    int getDisplayId(String displayName);
    int getCardType(String displayName);
    void startActivity(in ComponentName component, String displayName, boolean isFloating, in Bundle bundle);
    void resizeCard(String displayName, in Rect bound, boolean allowResizeInDockedMode, boolean preserveWindows, boolean animate, int animationDuration);
    List<ComponentName> getDisplayStackList(String displayName);
    void removeStack(in ComponentName component);
    void removeTask(in ComponentName component);
    void finishFloating(in ComponentName component);
    ComponentName getFloatingComponent();
    void removeStackByCard(String displayName);
    void exchangeStack(in ComponentName component1, in ComponentName component2);
    void exchangeStackByCard(String displayName1, String displayName2);
    ComponentName getTopActivityByDisplay(int displayId);
    void startViewAnimation(String displayName);
    void setSurface(String displayName, in Surface surface);
    void resize(String displayName, int width, int height, int densityDpi);
    void registerMultiDisplayCallback(ICoreMultiDisplayCallback callback);
    void unregisterMultiDisplayCallback(ICoreMultiDisplayCallback callback);
    void setCardVisible(String cardName, boolean isVisible);
}
