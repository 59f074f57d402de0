package yfve.core;

/**
 * Logging tags for Core related items.
 */
public class CoreLibLog {
    public static final String TAG_CORE = "YFVE.CORE.L";
    /**
     * Sub-tags extend the base tag, for example "YFVE.CORE.L.MULTIDISPLAY".
     */
    public static final String TAG_MULTIDISPLAY = TAG_CORE + ".MULTIDISPLAY";
    public static final String TAG_ENGINEERINGMODE = TAG_CORE + ".ENGINEERINGMODE";
}
