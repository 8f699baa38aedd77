/*
 * Runs a chain of HttpBaseResource requests one after another on a new worker thread and reports
 * the outcome on the main looper. session() creates an instance, progress/showError/callback
 * configure it, and req() starts the work. A modal spinner is shown during the run and a failure
 * alert afterwards, but only when the context is an Activity. The callback receives every resource
 * passed to req(), whatever the outcome.
 */
package rsea.tool.http;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;

import rsea.tool.http.resource.HttpBaseResource;

/**
 * 리소스 요청 : 작업 스레드에서 차례로 요청하고 결과를 메인 스레드의 콜백으로 돌려준다.
 * 사용 예) RSHttp.session(context, "name").progress(false).callback(cb).req(resource);
 */
public class RSHttp {

    private Context context;
    private String procName;
    private boolean progress = true;//요청중 진행 표시
    private boolean showError = true;//실패시 알림 표시
    private RSHttpCallback callback;

    private RSHttp(Context context, String procName) {
        this.context = context;
        this.procName = procName;
    }

    public static RSHttp session(Context context, String procName) {
        return new RSHttp(context, procName);
    }

    public RSHttp progress(boolean progress) {
        this.progress = progress;
        return this;
    }

    public RSHttp showError(boolean showError) {
        this.showError = showError;
        return this;
    }

    public RSHttp callback(RSHttpCallback callback) {
        this.callback = callback;
        return this;
    }

    public void req(final HttpBaseResource... resources) {
        final Handler main = new Handler(Looper.getMainLooper());
        // The dialog is built on the calling thread, so req() must be called from the main thread
        // when a spinner is wanted.
        final Dialog dialog = progress && context instanceof Activity
                ? new AlertDialog.Builder(context).setView(new ProgressBar(context)).setCancelable(false).show()
                : null;
        new Thread(() -> {
            // If no resources are given, code stays 0 and success is reported with an empty array.
            int code = 0;
            for (HttpBaseResource resource : resources) {
                code = resource.request(RSHttpInfo.TIMEOUT);
                // The first non-zero code stops the chain, so later resources are never requested.
                // For example, a 404 on the first resource goes to cbRSHttpFail with code 404 and
                // the unsent ones still in the array.
                if (code != 0) break;
            }
            final int result = code;
            main.post(() -> {
                if (dialog != null) dialog.dismiss();
                // The isFinishing check keeps the alert off an activity that is closing.
                if (result != 0 && showError && context instanceof Activity && !((Activity) context).isFinishing()) {
                    new AlertDialog.Builder(context).setMessage("요청에 실패하였습니다. (" + result + ")")
                            .setPositiveButton(android.R.string.ok, null).show();
                }
                // Without a callback, the dialog and alert are the only visible effects.
                if (callback == null) return;
                if (result == 0) callback.cbRSHttpSuccess(procName, resources);
                else callback.cbRSHttpFail(procName, result, resources);
            });
        }).start();
    }

    public interface RSHttpCallback {
        void cbRSHttpSuccess(String procName, HttpBaseResource... resource);

        void cbRSHttpFail(String procName, int code, HttpBaseResource... resource);
    }
}
