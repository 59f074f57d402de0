/*
 * Parcelable with the same fields and parceling as EngineeringModeEvent: two command ints, reply
 * text, two more ints, a string and a byte payload. Writing and reading follow one fixed field
 * order. A null or empty payload is replaced by a default three-byte array, so an array is always
 * present.
 */
package yfve.core.EngineeringMode;

import android.os.Parcel;
import android.os.Parcelable;

public class UpdateEventCallbackEvent implements Parcelable {
    public int CommandProp;
    public int CommandValue;
    public String reply;
    public int num;
    public int type;
    public String stringValue;
    public byte[] byteValue = new byte[]{0x01,0x02,0x03};

    public UpdateEventCallbackEvent(){
        byteValue = new byte[]{0x01,0x02,0x03};
    }

    /**
     * A null or empty byteValue becomes the default three-byte array; a non-empty one is kept by
     * reference.
     */
    public UpdateEventCallbackEvent(int prop, int value, String reply, int num, int type,String stringValue, byte[] byteValue){
        this.CommandProp = prop;
        this.CommandValue = value;
        this.reply = reply;
        this.num = num;
        this.type = type;
        this.stringValue = stringValue;
        if(null != byteValue && byteValue.length > 0){
            this.byteValue = byteValue;
        }else {
            this.byteValue = new byte[]{0x01,0x02,0x03};
        }
    }

    /**
     * Field order here must stay the same as in writeToParcel: int, int, string, int, int, string,
     * byte array. Otherwise later fields are read from the wrong position.
     */
    protected UpdateEventCallbackEvent(Parcel in) {
        CommandProp = in.readInt();
        CommandValue = in.readInt();
        reply = in.readString();
        num = in.readInt();
        type = in.readInt();
        stringValue = in.readString();
        if(null != byteValue && byteValue.length > 0){
            byteValue = in.createByteArray();
        }else {
            byteValue = new byte[]{0x01,0x02,0x03};
        }

    }

    public static final Creator<UpdateEventCallbackEvent> CREATOR = new Creator<UpdateEventCallbackEvent>() {
        @Override
        public UpdateEventCallbackEvent createFromParcel(Parcel in) {
            return new UpdateEventCallbackEvent(in);
        }

        @Override
        public UpdateEventCallbackEvent[] newArray(int size) {
            return new UpdateEventCallbackEvent[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(CommandProp);
        dest.writeInt(CommandValue);
        dest.writeString(reply);
        dest.writeInt(num);
        dest.writeInt(type);
        dest.writeString(stringValue);
        // Writes the default array in place of a null or empty payload, so the reader always gets
        // at least three bytes.
        if(null != byteValue && byteValue.length > 0){
            dest.writeByteArray(byteValue);
        }else {
            dest.writeByteArray(new byte[]{0x01,0x02,0x03});
        }

    }
}
