package rsea.tool.util;

import android.content.res.Resources;
import android.util.TypedValue;

public class DipUtil {

    /**
     * dp 값을 화면 밀도에 맞는 픽셀로 변환
     */
    public static int toPixel(float dp, Resources resources) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, resources.getDisplayMetrics());
    }
}
