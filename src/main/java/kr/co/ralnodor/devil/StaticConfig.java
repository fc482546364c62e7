package kr.co.ralnodor.devil;

/**
 * View tag keys used with View.setTag(int, Object)/getTag(int). They are the framework's own
 * R.id values, so a tag set through StaticConfig.RidwcMeta is the one read through R.id.wcMeta.
 */
public class StaticConfig {
    public static final int RidwcMeta = R.id.wcMeta;
    public static final int RidwcName = R.id.wcName;
    public static final int RidwcVpPosition = R.id.wcVpPosition;
    public static final int RidwcCorrespondingData = R.id.wcCorrespondingData;
}
