/*
 * Keeps one component list per card name, in memory, and launches no activity; surfaces,
 * visibility and animations are only logged. startActivity first removes the component from
 * whichever list holds it and then puts it at the front of the target list, which is the floating
 * card whenever isFloating is set. An unknown card name is logged and ignored. State changes run
 * under the object's lock, and the registered callbacks are called after the lock is released. A
 * resize tells callbacks only the new width.
 */
package com.yfve.core;

import android.content.ComponentName;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;
import android.view.Surface;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import yfve.core.multidisplay.ICoreMultiDisplay;
import yfve.core.multidisplay.ICoreMultiDisplayCallback;

/**
 * Stand-in for the Core service's multi-display part, the head unit's window manager. It keeps
 * each card's components, newest first, and the cards' sizes, and reports changes to the
 * registered callbacks.
 */
class MultiDisplayService extends ICoreMultiDisplay.Stub {
    private static final String TAG = "CoreService.MultiDisplay";
    private static final String CARD_FLOATING = "CardFloating";
    private static final String CARD_AR_NAVI = "CardARNavi";
    /** A card's display id is its place in this list, from 1. */
    private static final List<String> CARDS =
            Arrays.asList("Card1", "Card2", "Card3", "Card4", CARD_FLOATING, CARD_AR_NAVI);

    private final Map<String, List<ComponentName>> mStacks = new HashMap<>();
    private final Map<String, int[]> mSizes = new HashMap<>();
    private final CopyOnWriteArrayList<ICoreMultiDisplayCallback> mCallbacks =
            new CopyOnWriteArrayList<>();

    MultiDisplayService() {
        for (String card : CARDS) {
            mStacks.put(card, new ArrayList<>());
        }
    }

    @Override
    public int getDisplayId(String displayName) {
        int index = CARDS.indexOf(displayName);
        return index < 0 ? -1 : index + 1;
    }

    @Override
    public int getCardType(String displayName) {
        if (!CARDS.contains(displayName)) {
            return -1;
        }
        return CARD_FLOATING.equals(displayName) ? 1 : CARD_AR_NAVI.equals(displayName) ? 2 : 0;
    }

    @Override
    public void startActivity(ComponentName component, String displayName, boolean isFloating,
            Bundle bundle) throws RemoteException {
        synchronized (this) {
            List<ComponentName> stack = mStacks.get(isFloating ? CARD_FLOATING : displayName);
            if (stack == null) {
                Log.w(TAG, "startActivity unknown card:" + displayName);
                return;
            }
            removeComponent(component);
            stack.add(0, component);
        }
        if (isFloating) {
            for (ICoreMultiDisplayCallback callback : mCallbacks) {
                callback.onFloatingCardChange(component, displayName);
            }
        }
    }

    @Override
    public void resizeCard(String displayName, Rect bound, boolean allowResizeInDockedMode,
            boolean preserveWindows, boolean animate, int animationDuration)
            throws RemoteException {
        resize(displayName, bound.width(), bound.height(), 0);
    }

    @Override
    public void resize(String displayName, int width, int height, int densityDpi)
            throws RemoteException {
        synchronized (this) {
            mSizes.put(displayName, new int[]{width, height});
        }
        for (ICoreMultiDisplayCallback callback : mCallbacks) {
            callback.onCardSizeChange(displayName, width);
        }
    }

    @Override
    public synchronized List<ComponentName> getDisplayStackList(String displayName) {
        List<ComponentName> stack = mStacks.get(displayName);
        return stack == null ? new ArrayList<>() : new ArrayList<>(stack);
    }

    @Override
    public synchronized void removeStack(ComponentName component) {
        removeComponent(component);
    }

    @Override
    public synchronized void removeTask(ComponentName component) {
        removeComponent(component);
    }

    @Override
    public void finishFloating(ComponentName component) throws RemoteException {
        synchronized (this) {
            mStacks.get(CARD_FLOATING).remove(component);
        }
        for (ICoreMultiDisplayCallback callback : mCallbacks) {
            callback.onFloatingFinished(component);
        }
    }

    /** The floating component is the newest one on CardFloating. */
    @Override
    public synchronized ComponentName getFloatingComponent() {
        return top(CARD_FLOATING);
    }

    @Override
    public synchronized void removeStackByCard(String displayName) {
        List<ComponentName> stack = mStacks.get(displayName);
        if (stack != null) {
            stack.clear();
        }
    }

    @Override
    public synchronized void exchangeStack(ComponentName component1, ComponentName component2) {
        List<ComponentName> stack1 = stackOf(component1);
        List<ComponentName> stack2 = stackOf(component2);
        if (stack1 == null || stack2 == null) {
            return;
        }
        int index1 = stack1.indexOf(component1);
        int index2 = stack2.indexOf(component2);
        stack1.set(index1, component2);
        stack2.set(index2, component1);
    }

    @Override
    public synchronized void exchangeStackByCard(String displayName1, String displayName2) {
        List<ComponentName> stack1 = mStacks.get(displayName1);
        List<ComponentName> stack2 = mStacks.get(displayName2);
        if (stack1 != null && stack2 != null) {
            mStacks.put(displayName1, stack2);
            mStacks.put(displayName2, stack1);
        }
    }

    @Override
    public synchronized ComponentName getTopActivityByDisplay(int displayId) {
        return displayId < 1 || displayId > CARDS.size() ? null : top(CARDS.get(displayId - 1));
    }

    @Override
    public void startViewAnimation(String displayName) {
        Log.i(TAG, "startViewAnimation displayName:" + displayName);
    }

    @Override
    public void setSurface(String displayName, Surface surface) {
        Log.i(TAG, "setSurface displayName:" + displayName + " surface:" + surface);
    }

    @Override
    public void setCardVisible(String cardName, boolean isVisible) {
        Log.i(TAG, "setCardVisible cardName:" + cardName + " isVisible:" + isVisible);
    }

    @Override
    public void registerMultiDisplayCallback(ICoreMultiDisplayCallback callback) {
        // The manager hands in its one callback for each listener: it is kept once.
        mCallbacks.addIfAbsent(callback);
    }

    @Override
    public void unregisterMultiDisplayCallback(ICoreMultiDisplayCallback callback) {
        mCallbacks.removeIf(registered -> registered.asBinder() == callback.asBinder());
    }

    private ComponentName top(String card) {
        List<ComponentName> stack = mStacks.get(card);
        return stack.isEmpty() ? null : stack.get(0);
    }

    private List<ComponentName> stackOf(ComponentName component) {
        for (List<ComponentName> stack : mStacks.values()) {
            if (stack.contains(component)) {
                return stack;
            }
        }
        return null;
    }

    private void removeComponent(ComponentName component) {
        List<ComponentName> stack = stackOf(component);
        if (stack != null) {
            stack.remove(component);
        }
    }
}
