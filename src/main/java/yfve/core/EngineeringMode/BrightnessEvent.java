/*
 * Holds the on/off state, brightness and auto-brightness flag for three displays in fixed arrays
 * indexed by display. Setters copy into those arrays, while getters return the arrays themselves,
 * so callers share them and can change them.
 */
package yfve.core.EngineeringMode;

public class BrightnessEvent {
    //定义亮灭状态，0表示灭，1表示亮
    private final Boolean[] displayState = {false,false,false};
    //定义屏亮度（0~255）
    private final int[] displayBrightness = {0,0,0};
    //定义当前亮度是否为自动亮度
    private final Boolean[] displayBrightnessIsAuto = {true,true,true};

    public Boolean[] getDisplayState() {
        return displayState;
    }

    public int[] getDisplayBrightness() {
        return displayBrightness;
    }

    public Boolean[] getDisplayBrightnessIsAuto() {
        return displayBrightnessIsAuto;
    }

    /**
     * Copies as many entries as the input holds, so the input must have at most three values.
     */
    public void setDisplayState(Boolean[] displayState) {
        System.arraycopy(displayState,0,this.displayState,0,displayState.length);
    }

    /**
     * Needs at least six bytes, or nothing changes; bytes past the sixth are ignored. Example:
     * input[0]=0xFF and input[1]=0x00 give display 0 the value 255.
     */
    public void setDisplayBrightness(byte[] displayBrightness) {
        if(displayBrightness.length >= this.displayBrightness.length * 2)   {
            for(int i = 0; i < this.displayBrightness.length;i++){
                // two bytes per display, low byte first
                this.displayBrightness[i] = (displayBrightness[2*i] & 0xFF) | ((displayBrightness[2*i + 1] & 0xFF) << 8);
            }
        }
    }

    /**
     * A shorter input leaves all flags unchanged; entries past the third are ignored.
     */
    public void setDisplayBrightnessIsAuto(Boolean[] displayBrightnessIsAuto) {
        if(displayBrightnessIsAuto.length >= this.displayBrightnessIsAuto.length){
            System.arraycopy(displayBrightnessIsAuto,0,this.displayBrightnessIsAuto,0,this.displayBrightnessIsAuto.length);
        }
    }
}
