package rsea.tool.http;

public class RSHttpInfo {

    /**
     * The value is in milliseconds: 15 * 1000 = 15000.
     */
    public static final int TIMEOUT = 15 * 1000;                 // 연결 유지 시간 설정 (15 초)
}
