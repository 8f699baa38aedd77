package rsea.tool.util;

import android.content.Context;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;

import java.util.Locale;

public class PhoneManager {

    /**
     * 국제 형식 번호(+82 10-1234-5678)를 기기 국가의 일반 번호(01012345678)로 바꾼다.
     * 다른 나라 번호는 국제 형식 그대로 둔다.
     *
     * @param context 컨텍스트
     * @param phone   전화번호
     * @return 숫자만 남은 번호, 없으면 ""
     */
    public static String getGeneralPhone(Context context, String phone) {
        if (phone == null) return "";
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String country = tm.getNetworkCountryIso();
        if (country == null || country.isEmpty()) country = Locale.getDefault().getCountry();
        String formatted = PhoneNumberUtils.formatNumber(phone, country.toUpperCase(Locale.ROOT));
        return PhoneNumberUtils.normalizeNumber(formatted != null ? formatted : phone);
    }
}
