/*
 * Round-trips EngineeringModeEvent and UpdateEventCallbackEvent through an android Parcel and
 * checks that every field comes back unchanged. roundTrip writes the event, rewinds, reads it back
 * with the class's CREATOR and recycles the Parcel in finally, so it is released even when reading
 * throws. The last test pins that a null or empty byte array arrives as the three-byte
 * PLACEHOLDER.
 */
package yfve.core.EngineeringMode;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.os.Parcel;
import android.os.Parcelable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Events cross the binder whole. */
@RunWith(RobolectricTestRunner.class)
public class EventParcelTest {
    /**
     * The content that a null or empty byteValue turns into. Tests compare contents only, never
     * identity.
     */
    private static final byte[] PLACEHOLDER = {0x01, 0x02, 0x03};

    private static <T> T roundTrip(Parcelable event, Parcelable.Creator<T> creator) {
        Parcel parcel = Parcel.obtain();
        try {
            event.writeToParcel(parcel, 0);
            // Without the rewind, reading would start where writing ended and find no data.
            parcel.setDataPosition(0);
            return creator.createFromParcel(parcel);
        } finally {
            parcel.recycle();
        }
    }

    @Test
    public void engineeringModeEventSurvivesParcel() {
        // Constructor arguments map in order to CommandProp, CommandValue, reply, num, type,
        // stringValue and byteValue, as the read-back checks show.
        EngineeringModeEvent in = new EngineeringModeEvent(7, 42, "ok", 3, 2, "text", new byte[]{9, 8});
        EngineeringModeEvent out = roundTrip(in, EngineeringModeEvent.CREATOR);
        assertEquals(7, out.CommandProp);
        assertEquals(42, out.CommandValue);
        assertEquals("ok", out.reply);
        assertEquals(3, out.num);
        assertEquals(2, out.type);
        assertEquals("text", out.stringValue);
        assertArrayEquals(new byte[]{9, 8}, out.byteValue);
    }

    @Test
    public void updateEventCallbackEventSurvivesParcel() {
        UpdateEventCallbackEvent in = new UpdateEventCallbackEvent(5, 6, null, 1, 0, null, new byte[]{2, 0, 0, 0, 1});
        UpdateEventCallbackEvent out = roundTrip(in, UpdateEventCallbackEvent.CREATOR);
        assertEquals(5, out.CommandProp);
        assertEquals(6, out.CommandValue);
        assertEquals(null, out.reply);
        assertEquals(1, out.num);
        assertEquals(null, out.stringValue);
        assertArrayEquals(new byte[]{2, 0, 0, 0, 1}, out.byteValue);
    }

    @Test
    public void nullOrEmptyBytesArriveAsPlaceholder() {
        EngineeringModeEvent engineering = new EngineeringModeEvent(1, 0, null, 0, 0, null, null);
        engineering.byteValue = null;
        assertArrayEquals(PLACEHOLDER, roundTrip(engineering, EngineeringModeEvent.CREATOR).byteValue);
        UpdateEventCallbackEvent update = new UpdateEventCallbackEvent(1, 0, null, 0, 0, null, new byte[0]);
        // The UpdateEventCallbackEvent constructor already swaps an empty array for the
        // placeholder before any parceling. The field is then emptied again to check that writing
        // to the Parcel does the same.
        assertArrayEquals(PLACEHOLDER, update.byteValue);
        update.byteValue = new byte[0];
        assertArrayEquals(PLACEHOLDER, roundTrip(update, UpdateEventCallbackEvent.CREATOR).byteValue);
    }
}
