/*
 * Integer request codes passed with permission requests and activity-result calls; the file-input
 * code is the GPS code minus one, 36999.
 */
package rsea.app.core;

public class ActivityReq {
    public static final int REQUEST_PERMISSION = 0x55;
    public static final int REQUEST_GPS = 0x56;
    /* 스크립트문 호출위한 퍼미션 */
    public static final int REQUEST_PERMISSION_SCRIPT = 0x56;
    public static final int REQUEST_CODE_GPS = 37000;
    public static final int REQUEST_CODE_INPUT_FILE = REQUEST_CODE_GPS - 1;


}
