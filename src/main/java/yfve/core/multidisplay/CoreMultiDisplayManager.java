/*
 * Forwards calls for named cards to a multi-display service and returns its answers unchanged. The
 * constructor turns the given IBinder into an ICoreMultiDisplay proxy, and each public method logs
 * its arguments and makes one call on that proxy. A RemoteException is logged and rethrown as
 * CoreNotConnectedException. Events come back through one private stub, which is registered with
 * the service each time a listener is added and which passes three of its events to the listeners
 * in a shared copy-on-write list. The registration methods share that list and that stub, and the
 * stub is unregistered once the list becomes empty.
 */
package yfve.core.multidisplay;

import android.annotation.SystemApi;
import android.content.ComponentName;
import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.view.Surface;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import yfve.core.CoreManagerBase;
import yfve.core.CoreNotConnectedException;

/**
 * Holds no state of its own apart from the service proxy, the callback stub and the listener list,
 * so it can be driven from several threads.
 */
public final class CoreMultiDisplayManager implements CoreManagerBase {

    private static final String TAG = "YFVE.CORE.L.MULTIDISPLAY";
    /**
     * A compile-time constant, so when it is false javac drops every Log.d that it guards.
     */
    private static final boolean VERBOSE = true;

    /**
     * These card names are instance fields, not static, so reading them needs a manager instance.
     */
    public final String VIRTUAL_DISPLAY_CARD1 = "Card1";
    public final String VIRTUAL_DISPLAY_CARD2 = "Card2";
    public final String VIRTUAL_DISPLAY_CARD3 = "Card3";
    public final String VIRTUAL_DISPLAY_CARD4 = "Card4";
    public final String VIRTUAL_DISPLAY_CARDFLOATING = "CardFloating";
    public final String VIRTUAL_DISPLAY_CARDARNAVI = "CardARNavi";



    /**
     * The stub below calls these methods in the order the listeners were added, on the thread that
     * delivers the service's binder call. Only three of the stub's events reach this interface.
     */
    public interface OnMultiDisplayChangedListener {
        /**
         * call back for floating card change.
         * @param componentName
         * @param cardName
         * @hide
         */
        @SystemApi
        void onFloatingCardChange(ComponentName componentName, String cardName);

        /**
         * call back for card size change.
         * @param cardName
         * @param size
         * @hide
         */
        @SystemApi
        void onCardSizeChange(String cardName, int size);

        /**
         * call back for finish floating.
         * @param componentName
         * @hide
         */
        @SystemApi
        void onFloatingFinished(ComponentName componentName);
    }

    /**
     * get display id of the card.
     * @param displayName
     * @return int
     * @hide
     */
    @SystemApi
    public int getDisplayId(String displayName) throws CoreNotConnectedException {
        // Nothing checks displayName here; an unknown name reaches the service as it is.
        if (VERBOSE) Log.d(TAG, "getDisplayId displayName:" + displayName);
        try {
            // The service's integer result is returned as is, and this class adds no value of its
            // own for a missing card.
            return mService.getDisplayId(displayName);
        } catch (RemoteException e) {
            Log.e(TAG, "getDisplayId failed", e);
            throw new CoreNotConnectedException(e);
        }
    }

    /**
     * Returns the service's type code for the card unchanged and fails in the same way as
     * getDisplayId.
     */
    @SystemApi
    public int getCardType(String displayName) throws CoreNotConnectedException {
        if (VERBOSE) Log.d(TAG, "getCardType displayName:" + displayName);
        try {
            return mService.getCardType(displayName);
        } catch (RemoteException e) {
            Log.e(TAG, "getCardType failed", e);
            throw new CoreNotConnectedException(e);
        }
    }

    /**
     * use new startActivity instead of this function.
     * @param component
     * @param displayName
     * @hide
     */
    @SystemApi
    @Deprecated
    public void startActivity(ComponentName component, String displayName) throws CoreNotConnectedException {
        // Passes false, so this deprecated overload always launches a non-floating activity with
        // no launch bundle.
        startActivity(component, displayName, false);
    }


    /**
     * @param component
     * @param displayName
     * @hide
     */
    @SystemApi
    public void startActivity(ComponentName component, String displayName,boolean isFloating) throws CoreNotConnectedException {
        // The null Bundle goes through the four-argument overload to the service, so the service
        // gets null whenever a caller uses this form.
        startActivity(component, displayName, isFloating,null/* no launch bundle */);
    }


    /**
     * start an activity by bundle.
     * @param component
     * @param displayName
     * @param isFloating
     * @param bundle
     * @hide
     */
    @SystemApi
    public void startActivity(ComponentName component, String displayName,boolean isFloating,Bundle bundle) throws CoreNotConnectedException {
        // Logs the word bundle and not its contents.
        if (VERBOSE) Log.d(TAG, "startActivity component:" + component + " displayName:" + displayName + " isFloating:" + isFloating + " bundle");
        try {
            // The bundle may be null when the call comes through the shorter overloads.
            mService.startActivity(component, displayName, isFloating,bundle);
        } catch (RemoteException e) {
            Log.e(TAG, "startActivity failed", e);
            throw new CoreNotConnectedException(e);
        }
    }


    /**
     * resize card to size of param bound.
     * @param displayName
     * @param bound
     * @hide
     */
    @SystemApi
    public void resizeCard(String displayName, Rect bound,boolean allowResizeInDockedMode,boolean preserveWindows,boolean animate, int animationDuration ) throws CoreNotConnectedException {
        // Only the name and the bound are logged; the four mode arguments are not.
        if (VERBOSE) Log.d(TAG, "resizeCard displayName:" + displayName + " bound:" + bound);
        try {
            // Sends all six arguments to the service in their original order. Unlike resize, it
            // takes a bounds Rect and animation options rather than a width, height and density.
            mService.resizeCard(displayName, bound, allowResizeInDockedMode,preserveWindows,animate, animationDuration);
        } catch (RemoteException e) {
            Log.e(TAG, "getDisplayStackList failed", e);
            throw new CoreNotConnectedException(e);
        }
    }


    /**
     * getDisplayStackList
     * @param displayName
     * @return components
     * @hide
     */
    @SystemApi
    public List<ComponentName> getDisplayStackList(String displayName) throws CoreNotConnectedException {
        if (VERBOSE) Log.d(TAG, "getDisplayStackList displayName:" + displayName);
        try {
            // Returns the list that the binder proxy unmarshalled, with no copy or filtering on
            // this side.
            return mService.getDisplayStackList(displayName);
        } catch (RemoteException e) {
            Log.e(TAG, "getDisplayStackList failed", e);
            throw new CoreNotConnectedException(e);
        }
    }
    /**
     * remove stack of param component.
     * @param component
     * @hide
     */
    @SystemApi
    public void removeStack(ComponentName component) throws CoreNotConnectedException {
        if (VERBOSE) Log.d(TAG, "removeStack component:" + component);
        try {
            // The stack is chosen by component, not by card name.
            mService.removeStack(component);
        } catch (RemoteException e) {
            Log.e(TAG, "removeStack failed", e);
            throw new CoreNotConnectedException(e);
        }
    }


    /**
     * remove task of param component.
     * @param component
     * @hide
     */
    @SystemApi
    public void removeTask(ComponentName component) throws CoreNotConnectedException {
        if (VERBOSE) Log.d(TAG, "removeTask component:" + component);
        try {
            mService.removeTask(component);
        } catch (RemoteException e) {
            Log.e(TAG, "removeTask failed", e);
            throw new CoreNotConnectedException(e);
        }
    }

    /**
     * finish floating component
     * @param component
     * @hide
     */
    @SystemApi
    public void finishFloating(ComponentName component)  throws CoreNotConnectedException {
        if (VERBOSE) Log.d(TAG, "finishFloating component:" + component);
        try {
            // Ends floating for the component named by the caller.
            mService.finishFloating(component);
        } catch (RemoteException e) {
            Log.e(TAG, "removeTask failed", e);
            throw new CoreNotConnectedException(e);
        }
    }

    /**
     * get current floating component
     * @return component
     * @hide
     */
    @SystemApi
    public ComponentName getFloatingComponent() throws CoreNotConnectedException {
        ComponentName  componentName = null;
        try {
            // The call is logged after it returns, so the log shows the service's result. A null
            // from the service is returned to the caller as null.
            componentName = mService.getFloatingComponent();
            if (VERBOSE)
                Log.d(TAG, "getFloatingComponent = " + componentName);
        } catch (RemoteException e) {
            Log.e(TAG, "removeTask failed", e);
            throw new CoreNotConnectedException(e);
        }
        return componentName;
    }

    /**
     * clear all stack on the display
     * @param displayName
     * @hide
     */
    @Deprecated
    @SystemApi
    public void removeStackByCard(String displayName) throws CoreNotConnectedException {
        if (VERBOSE) Log.d(TAG, "removeStackByCard displayName:" + displayName);
        try {
            // Clears by card name, whereas removeStack chooses the stack by component.
            mService.removeStackByCard(displayName);
        } catch (RemoteException e) {
            Log.e(TAG, "removeStackByCard failed", e);
            throw new CoreNotConnectedException(e);
        }
    }


    /**
     * exchange the stacks of two components.
     * @param component1
     * @param component2
     * @hide
     */
    @SystemApi
    public void exchangeStack(ComponentName component1,ComponentName component2) throws CoreNotConnectedException {
        if (VERBOSE) Log.d(TAG, "exchangeStack component1:" + component1 + " component2:" + component2);
        try {
            // Both components go to the service as given, with no check that they differ or are
            // non-null.
            mService.exchangeStack(component1, component2);
        } catch (RemoteException e) {
            Log.e(TAG, "exchangeStack failed", e);
            throw new CoreNotConnectedException(e);
        }
    }


    /**
     * exchange two card.
     * @param displayName1
     * @param displayName2
     * @hide
     */
    @Deprecated
    @SystemApi
    public void exchangeStackByCard(String displayName1,String displayName2) throws CoreNotConnectedException {
        if (VERBOSE) Log.d(TAG, "exchangeStackByCard displayName1:" + displayName1 + " displayName2:" + displayName2);
        try {
            mService.exchangeStackByCard(displayName1,displayName2);
        } catch (RemoteException e) {
            Log.e(TAG, "exchangeStackByCard   failedddddd", e);
            throw new CoreNotConnectedException(e);
        }
    }

    /**
     * get top activity in specified displayId.
     * @param displayId
     * @hide
     */
    @SystemApi
    public ComponentName getTopActivityByDisplay(int displayId) throws CoreNotConnectedException {
        if (VERBOSE) Log.d(TAG, "getComponentByDisplay displayId:" + displayId);
        try {
          // Takes a numeric display id, such as one returned by getDisplayId, rather than a card
          // name.
          return mService.getTopActivityByDisplay(displayId);
        } catch (RemoteException e) {
            Log.e(TAG, "getComponentByDisplay  fail_e:", e);
            throw new CoreNotConnectedException(e);
        }
    }

    /**
     * start view animation of the card.
     * @param displayName
     * @hide
     */
    @Deprecated
    @SystemApi
    public void startViewAnimation(String displayName) throws CoreNotConnectedException {
        if (VERBOSE) Log.d(TAG, "startViewAnimation displayName:" + displayName);
        try {
            mService.startViewAnimation(displayName);
        } catch (RemoteException e) {
            Log.e(TAG, "startViewAnimation failed", e);
            throw new CoreNotConnectedException(e);
        }
    }


    /**
     * set surface of param displayName.
     * @param displayName
     * @param surface
     * @hide
     */
    @SystemApi
    public void setSurface(String displayName, Surface surface) throws  CoreNotConnectedException {
        if (VERBOSE) Log.d(TAG, "setSurface displayName:" + displayName);
        try {
            // The Surface is sent across the binder to the service together with the card name.
            mService.setSurface(displayName,surface);
        } catch (RemoteException e) {
            Log.e(TAG, "setSurface failed", e);
            throw new CoreNotConnectedException(e);
        }
    }


    /**
     * resize a card to a new size.
     * @param displayName
     * @param width
     * @param height
     * @param densityDpi
     * @hide
     */
    @SystemApi
    public void resize(String displayName, int width, int height, int densityDpi) throws CoreNotConnectedException {
        if (VERBOSE) Log.d(TAG, "resize displayName:" + displayName + " width:" + width + " height:" + height + " densityDpi:" + densityDpi);
        try {
            // Sends the width, height and density unchanged. For example, resize("Card1", 800,
            // 480, 160) reaches the service as those same four values.
            mService.resize(displayName, width, height, densityDpi);
        } catch (RemoteException e) {
            Log.e(TAG, "resize failed", e);
            throw new CoreNotConnectedException(e);
        }
    }

    /**
     * register callback to multi display service
     * @param listener
     * @hide
     */
    @SystemApi
    public void registerMultiDisplayCallback(OnMultiDisplayChangedListener listener)
            throws CoreNotConnectedException {
        // The listener is added before the service call and there is no check for duplicates. A
        // listener added twice is notified twice for each event, and it stays in the list even if
        // the call below throws.
        callbacklist.add(listener);
        try {
            // The same stub instance is sent on every registration, so the service sees one binder
            // for this manager however many listeners are added.
            mService.registerMultiDisplayCallback(mMultiDisplayCallback);
        } catch (RemoteException e) {
            Log.e("YFVE.CORE.L", "registerMultiDisplayCallback failed", e);
            throw new CoreNotConnectedException(e);
        }
    }

    /**
     * set visibility of the card
     * @param cardName
     * @param isVisible
     * @hide
     */
    @SystemApi
    public void setCardVisible(String cardName, boolean isVisible) throws CoreNotConnectedException {
        if (VERBOSE) Log.d(TAG, "setCardVisible cardName:" + cardName + " isVisible:" + isVisible);
        try {
            mService.setCardVisible(cardName,isVisible);
        } catch (RemoteException e) {
            Log.e(TAG, "setCardVisible failed", e);
            throw new CoreNotConnectedException(e);
        }
    }

    /**
     * unRegister callback to multi display service
     * @param listener
     * @hide
     */
    @SystemApi
    public void unregisterMultiDisplayCallback(OnMultiDisplayChangedListener listener)
            throws CoreNotConnectedException {
        // remove drops only the first equal entry, so a listener added twice keeps one entry. The
        // shared callback is unregistered from the service only when no listener is left.
        callbacklist.remove(listener);
        // While any listener remains, the stub stays registered so that the other listeners keep
        // getting events.
        if (!callbacklist.isEmpty()) {
            return;
        }
        try {
            // If this call throws, the listener has already been removed from the list.
            mService.unregisterMultiDisplayCallback(mMultiDisplayCallback);
        } catch (RemoteException e) {
            Log.e("YFVE.CORE.L", "unregisterMultiDisplayCallback failed", e);
            throw new CoreNotConnectedException(e);
        }
    }

    /**
     * Nothing is cleared here: the listeners stay in the list and the stub stays as it is.
     */
    @Override
    public void onCoreDisconnected() {

    }


    /**
     * Set once in the constructor. Every public method goes through this proxy.
     */
    private final ICoreMultiDisplay mService;
    private MultiDisplayCallback mMultiDisplayCallback;

    public CoreMultiDisplayManager(IBinder service, Context context) {
        // asInterface returns the local implementation when the binder belongs to this process and
        // a proxy otherwise.
        mService = ICoreMultiDisplay.Stub.asInterface(service);

        // One stub for each manager, so registration and unregistration always pass the same
        // binder to the service.
        mMultiDisplayCallback = new MultiDisplayCallback();
    }
    /**
     * Shared by the three dispatch loops below. The order of addition is the order of
     * notification. Each loop walks a snapshot, so listeners may be added or removed meanwhile.
     */
    List<OnMultiDisplayChangedListener> callbacklist = new CopyOnWriteArrayList<>();

    /**
     * Receives the service's events. Four of its seven callbacks do nothing, and the other three
     * pass their arguments on to every listener in callbacklist.
     */
    private class MultiDisplayCallback extends ICoreMultiDisplayCallback.Stub {
        public MultiDisplayCallback() {
        }

        @Override
        public void onInitialized() throws RemoteException {
        }

        @Override
        public void onDied() throws RemoteException {
        }

        @Override
        public void onCardComponentListChange(String displayName, List<ComponentName> oldList,  List<ComponentName> newList) throws RemoteException {
        }

        @Override
        public void onFloatingCardOwnerChange(ComponentName component) throws RemoteException {
        }

        @Override
        public void onFloatingCardChange(ComponentName componentName, String cardName) throws RemoteException {
            if (VERBOSE)
                Log.d(TAG,"onFloatingCardChange: cardname: " + cardName);
            // A RuntimeException thrown by a listener leaves the loop, so the listeners after it
            // miss this event.
            for(OnMultiDisplayChangedListener l : callbacklist){
                l.onFloatingCardChange(componentName, cardName);
            }

        }

        @Override
        public void onCardSizeChange(String cardName, int size) throws RemoteException {
            if (VERBOSE)
                Log.d(TAG,"onCardSizeChange: cardname: " + cardName);
            // The size goes to each listener as the service sent it, with no conversion here.
            for(OnMultiDisplayChangedListener l : callbacklist){
                l.onCardSizeChange(cardName, size);
            }

        }

        @Override
        public void onFloatingFinished(ComponentName componentName) throws RemoteException {
            if (VERBOSE)
                Log.d(TAG,"onFloatingFinished: componentName: "  + componentName);
            // Like the other two loops, this walks a snapshot of the list, so a listener that
            // unregisters during its callback does not disturb the rest of this event.
            for(OnMultiDisplayChangedListener l : callbacklist){
                l.onFloatingFinished(componentName);
            }
        }
    }
}
