/*
 * Parcelable command event holding a property id, a value, reply text, two more ints, a string and
 * a byte payload. writeToParcel and the Parcel constructor handle the fields in one fixed order. A
 * null or empty payload is replaced by a default three-byte array, so an array is always present.
 */
package yfve.core.EngineeringMode;

import android.os.Parcel;
import android.os.Parcelable;

public class EngineeringModeEvent implements Parcelable {
    public int CommandProp;
    public int CommandValue;
    public String reply;
    public int num;
    public int type;
    public String stringValue;
    public byte[] byteValue = new byte[]{0x01,0x02,0x03};

    public EngineeringModeEvent(){
        byteValue = new byte[]{0x01,0x02,0x03};
    }

    /**
     * A null or empty byteValue falls back to the default three-byte array; a non-empty one is
     * kept by reference.
     */
    public EngineeringModeEvent(int prop, int value, String reply, int num, int type,String stringValue, byte[] byteValue){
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
     * Reads int, int, string, int, int, string, then byte array, in the order writeToParcel writes
     * them. Changing one side without the other misreads every later field.
     */
    protected EngineeringModeEvent(Parcel in) {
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

    public static final Creator<EngineeringModeEvent> CREATOR = new Creator<EngineeringModeEvent>() {
        @Override
        public EngineeringModeEvent createFromParcel(Parcel in) {
            return new EngineeringModeEvent(in);
        }

        @Override
        public EngineeringModeEvent[] newArray(int size) {
            return new EngineeringModeEvent[size];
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
        // Always writes a non-empty array, so the reading side gets at least three bytes.
        if(null != byteValue && byteValue.length > 0){
            dest.writeByteArray(byteValue);
        }else {
            dest.writeByteArray(new byte[]{0x01,0x02,0x03});
        }
    }
}
