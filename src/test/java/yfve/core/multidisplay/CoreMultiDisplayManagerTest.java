/*
 * Tests CoreMultiDisplayManager against the CoreService that StandInHost installs. Card names map
 * to display ids and card types, activities started on a card stack newest first, stacks can be
 * swapped or removed, and changes reach OnMultiDisplayChangedListener. Recorder turns each
 * callback into a short string, so one List equality checks a whole sequence, and mEvents aliases
 * the recorder's own list. Card names are read from the manager's instance fields rather than
 * written as literals.
 */
package yfve.core.multidisplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.ComponentName;
import android.graphics.Rect;
import android.os.Bundle;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import yfve.core.Core;
import yfve.core.StandInHost;

/** The multi-display manager against the stand-in Core service. */
@RunWith(RobolectricTestRunner.class)
public class CoreMultiDisplayManagerTest {
    private static final ComponentName MAPS = new ComponentName("com.example", "com.example.Maps");
    private static final ComponentName MUSIC = new ComponentName("com.example", "com.example.Music");
    private static final ComponentName PHONE = new ComponentName("com.example", "com.example.Phone");
    private final Recorder mListener = new Recorder();
    private final List<String> mEvents = mListener.mEvents;
    private CoreMultiDisplayManager mManager;
    private String mCard1;
    private String mCard2;

    /**
     * getShortClassName gives ".Phone" for com.example.Phone because the class lies in the
     * component's package, which is why the expected strings start with a dot.
     */
    private static class Recorder implements CoreMultiDisplayManager.OnMultiDisplayChangedListener {
        final List<String> mEvents = new ArrayList<>();

        @Override
        public void onFloatingCardChange(ComponentName componentName, String cardName) {
            mEvents.add("floating " + componentName.getShortClassName() + " " + cardName);
        }

        @Override
        public void onCardSizeChange(String cardName, int size) {
            mEvents.add("size " + cardName + " " + size);
        }

        @Override
        public void onFloatingFinished(ComponentName componentName) {
            mEvents.add("finished " + componentName.getShortClassName());
        }
    }

    @Before
    public void setUp() throws Exception {
        Core core = StandInHost.connect(new StandInHost.Listener());
        mManager = (CoreMultiDisplayManager) core.getCoreManager(Core.MULTIDISPLAY_SERVICE);
        mCard1 = mManager.VIRTUAL_DISPLAY_CARD1;
        mCard2 = mManager.VIRTUAL_DISPLAY_CARD2;
    }

    @Test
    public void cardFactsComeFromTheCardName() throws Exception {
        // Card1 maps to id 1 and CARDARNAVI to id 6. Card2 has type 0, the floating card type 1
        // and CARDARNAVI type 2. The unknown name "Card9" gives -1 for both.
        assertEquals(1, mManager.getDisplayId(mCard1));
        assertEquals(6, mManager.getDisplayId(mManager.VIRTUAL_DISPLAY_CARDARNAVI));
        assertEquals(0, mManager.getCardType(mCard2));
        assertEquals(1, mManager.getCardType(mManager.VIRTUAL_DISPLAY_CARDFLOATING));
        assertEquals(2, mManager.getCardType(mManager.VIRTUAL_DISPLAY_CARDARNAVI));
        assertEquals(-1, mManager.getDisplayId("Card9"));
        assertEquals(-1, mManager.getCardType("Card9"));
    }

    @Test
    public void startActivityPutsTheComponentOnTopOfItsCard() throws Exception {
        mManager.registerMultiDisplayCallback(mListener);
        mManager.startActivity(MAPS, mCard1);
        mManager.startActivity(MUSIC, mCard1, false, new Bundle());
        mManager.startActivity(PHONE, mCard2, true);
        // The newest start goes on top, so MUSIC after MAPS gives [MUSIC, MAPS]. Display 2 has no
        // top activity because PHONE was started floating. Only that floating start produces a
        // callback.
        assertEquals(List.of(MUSIC, MAPS), mManager.getDisplayStackList(mCard1));
        assertEquals(MUSIC, mManager.getTopActivityByDisplay(1));
        assertNull(mManager.getTopActivityByDisplay(2));
        assertEquals(PHONE, mManager.getFloatingComponent());
        assertEquals(List.of("floating .Phone Card2"), mEvents);
    }

    @Test
    public void stacksCanBeRearranged() throws Exception {
        mManager.startActivity(MAPS, mCard1);
        mManager.startActivity(MUSIC, mCard1);
        mManager.startActivity(PHONE, mCard2);
        // exchangeStack swaps MAPS on Card1 with PHONE on Card2, leaving Card1 as [MUSIC, PHONE].
        // exchangeStackByCard then swaps the whole stacks, so Card1 holds [MAPS] and Card2 holds
        // [MUSIC, PHONE]. Removing MAPS and MUSIC leaves [PHONE], and removeStackByCard empties
        // Card2.
        mManager.exchangeStack(MAPS, PHONE);
        assertEquals(List.of(MUSIC, PHONE), mManager.getDisplayStackList(mCard1));
        mManager.exchangeStackByCard(mCard1, mCard2);
        assertEquals(List.of(MAPS), mManager.getDisplayStackList(mCard1));
        mManager.removeStack(MAPS);
        mManager.removeTask(MUSIC);
        assertEquals(List.of(PHONE), mManager.getDisplayStackList(mCard2));
        mManager.removeStackByCard(mCard2);
        assertEquals(List.of(), mManager.getDisplayStackList(mCard2));
    }

    @Test
    public void finishFloatingEndsTheFloatingWindow() throws Exception {
        mManager.registerMultiDisplayCallback(mListener);
        mManager.startActivity(MAPS, mCard1, true);
        mManager.finishFloating(MAPS);
        assertNull(mManager.getFloatingComponent());
        // finishFloating clears the floating component and reports finished right after the
        // earlier floating event.
        assertEquals(List.of("floating .Maps Card1", "finished .Maps"), mEvents);
    }

    @Test
    public void cardSizeChangesAreReported() throws Exception {
        mManager.registerMultiDisplayCallback(mListener);
        mManager.resizeCard(mCard1, new Rect(0, 0, 800, 480), false, true, true, 300);
        mManager.resize(mCard2, 640, 360, 160);
        mManager.setSurface(mCard1, null);
        mManager.setCardVisible(mCard1, false);
        mManager.startViewAnimation(mCard1);
        // Only resizeCard and resize report, each giving the width as size: 800 from the Rect and
        // 640 from the argument. setSurface, setCardVisible and startViewAnimation produce no
        // callback.
        assertEquals(List.of("size Card1 800", "size Card2 640"), mEvents);
    }

    @Test
    public void eachListenerIsToldOnceUntilUnregistered() throws Exception {
        Recorder second = new Recorder();
        mManager.registerMultiDisplayCallback(mListener);
        mManager.registerMultiDisplayCallback(second);
        mManager.startActivity(MAPS, mCard1, true);
        assertEquals(List.of("floating .Maps Card1"), mEvents);
        assertEquals(mEvents, second.mEvents);
        // Unregistering one listener leaves the other still registered. The second floating start
        // therefore reaches only the second recorder, which ends with two events against one.
        mManager.unregisterMultiDisplayCallback(mListener);
        mManager.startActivity(MUSIC, mCard1, true);
        assertEquals(1, mEvents.size());
        assertEquals(2, second.mEvents.size());
    }
}
