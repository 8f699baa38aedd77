package rsea.app.core;

import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

/**
 * 앱 액티비티 공통 기반
 */
public class WBaseActivity extends AppCompatActivity {

    /**
     * 짧은 안내 메시지 출력
     *
     * @param message 메시지
     */
    public void toast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }
}
