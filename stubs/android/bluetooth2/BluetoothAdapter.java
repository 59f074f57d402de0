package android.bluetooth2;

/**
 * Stand-in for the head unit platform's second Bluetooth adapter, which no package serves.
 * It reports the address held by the Java system property android.bluetooth2.address.
 */
public final class BluetoothAdapter {
    private static final BluetoothAdapter sAdapter = new BluetoothAdapter();

    public static BluetoothAdapter getDefaultAdapter() {
        return sAdapter;
    }

    public String getAddress() {
        return System.getProperty("android.bluetooth2.address");
    }
}
