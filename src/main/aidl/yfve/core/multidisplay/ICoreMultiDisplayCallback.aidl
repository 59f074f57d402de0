package yfve.core.multidisplay;

interface ICoreMultiDisplayCallback {
    void onInitialized();
    void onDied();
    void onCardComponentListChange(String DisplayName, in List<ComponentName> oldList, in List<ComponentName> newList);
    void onFloatingCardOwnerChange(in ComponentName component);
    void onFloatingCardChange(in ComponentName componentName, String cardName);
    void onCardSizeChange(String cardName, int size);
    void onFloatingFinished(in ComponentName componentName);
}
