/*
 * Wraps the DCloud entry screen with a privacy dialog shown only while a first-entry flag stored
 * through SPUtil is still true. Agreeing writes false to that flag, so later launches skip the
 * dialog. Refusing closes the dialog and finishes the activity without saving, so the dialog
 * returns next time. The dialog body becomes a spannable in which three character ranges open
 * protocol pages through Privacy.showProtocol. The dialog and the span builder live in fields
 * because the click handlers and setLinkSpan use them after showPrivacyDialog returns.
 */
package coach.elrozo.cn;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.gardevo.privacysupport.Privacy;

import io.dcloud.PandoraEntryActivity;

public class MyPandoraEntryActivity extends PandoraEntryActivity {
    private static String TAG = "MyPandoraEntryActivity";
    /**
     * Held so that agreePrivacy and exitApp cancel the same dialog that showPrivacyDialog created.
     */
    AlertDialog dialog;

    public MyApplication application() {
        return (MyApplication) getApplication();
    }

    public boolean isFirstEnterApp() {
        // A missing key means the app was never entered, hence the default true; the cast expects
        // SPUtil to hand back a Boolean.
        return (boolean) SPUtil.get(this, "SP_IS_FIRST_ENTER_APP", true);
    }

    public boolean saveFirstEnterApp() {
        SPUtil.put(this, "SP_IS_FIRST_ENTER_APP", false);
        // Returns false no matter what the write did; the shown caller ignores the result.
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.e(TAG, "onCreate: 启动页");
        super.onCreate(savedInstanceState);
        boolean firstEnterApp = isFirstEnterApp();
        Log.i(TAG, "onCreate: firstEnterApp"+firstEnterApp);
        if (firstEnterApp){
            //show dialog
            showPrivacyDialog();

        }
    }

    /**
     * Assigned in showPrivacyDialog and read by setLinkSpan, so it must be built before any
     * setLinkSpan call.
     */
    SpannableStringBuilder protocolText;
    private void showPrivacyDialog() {
         dialog = new AlertDialog.Builder(getContext()).create();
        // The dialog is shown first and its window content is replaced afterwards, which swaps out
        // the default AlertDialog layout.
        dialog.show();
        // Back presses and outside touches do nothing, so the user must choose agree or refuse.
        dialog.setCancelable(false);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setContentView(R.layout.dialog_intimate);
            window.setGravity(Gravity.CENTER);
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            WindowManager.LayoutParams attributes = window.getAttributes();
            attributes.width = WindowManager.LayoutParams.MATCH_PARENT;
            // Plain assignment replaces every existing window flag with dim-behind alone rather
            // than adding it.
            attributes.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;

            //设置透明度为0.5f
            attributes.dimAmount = 0.5f;
            window.setAttributes(attributes);
            TextView tv1 = window.findViewById(R.id.tv_1);
            TextView tvCancel = window.findViewById(R.id.tv_cancel);
            TextView tvAgree = window.findViewById(R.id.tv_agree);

            tvCancel.setOnClickListener(this::onRefuseClick);
            tvAgree.setOnClickListener(this::onAgreeClick);
            String s = " 为了给您提更好的服务，特向您说明如下：\n" +
                    "1.浏览时，我们可能会申请系统设备权限手机国际移动设备识别码（设备序列号），以及手机其他设备如网络设备硬件地址（MAC 地址）、日志信息，用于识别设备，进行信息推送和安全风控，并申请存储权限，用于下载及缓存相关文件；\n" +
                    "2.未经您同意，我们不会从第三方处获取、共享或向其通过您的信息；第三方授权时我们会申请获取您的软件安装列表，仅用于检测该应用是否安装；\n" +
                    "3.基于您的授权，我们可能会获取您的位置等信息，您有权拒绝或取消授权；\n" +
                    "4.上述权限以及摄像头、相册、存储空间、GPS，敏感权限均不会默认或强制开启收集信。\n" +
                    "5.您可以查询、更正、删除您的个人信息，我们也提供账户注销的渠道。\n\n" +
                    "我们依据最新的监管要求更新了百分教练《用户服务协议》和《隐私政策》,《第三方 SDK 服务商目录》。";
            tv1.setText(s);
            protocolText = new SpannableStringBuilder();
            protocolText.append(s);

            // The offsets are fixed character positions in s with exclusive ends, so any edit to
            // the text shifts which characters become links.
            setLinkSpan(330, 338, "user");
            setLinkSpan(339, 345, "policy");
            setLinkSpan(346, 361, "third");
            // Without this movement method, taps on a ClickableSpan never reach its onClick.
            tv1.setMovementMethod(LinkMovementMethod.getInstance());
            // Replaces the plain text set earlier with the spanned copy.
            tv1.setText(protocolText, TextView.BufferType.SPANNABLE);


        }

    }
    private void setLinkSpan(int start,int end,String protocol){
        protocolText.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                // getContext() is cast to Activity, and showProtocol receives the key captured by
                // this span: user, policy or third.
                Privacy privacy = new Privacy(((Activity) getContext()));
                privacy.showProtocol(protocol);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                // Keeps the default link drawing, then recolors the text and removes the
                // underline.
                ds.setColor(getContext().getResources().getColor(R.color.text_click_yellow));
                ds.setUnderlineText(false);
            }
        }, start, end, 0);
    }


    private void onAgreeClick(View view) {
        agreePrivacy();
    }

    private void onRefuseClick(View view) {
            exitApp();
    }





    private void agreePrivacy(){
        //save first enter app info
        saveFirstEnterApp();
        //read it back
        boolean firstEnterApp = isFirstEnterApp();
        // The read-back is only logged and does not change the flow.
        Log.i(TAG, "onCreate: firstEnterApp"+firstEnterApp);

        // Cancelling removes the dialog but leaves the activity running, so startup continues.
        dialog.cancel();
    }
    private void exitApp(){
        // The first-entry flag is never written here, so the dialog appears again on the next
        // launch.
        dialog.cancel();
        finish();
    }
    /**
     * These lifecycle overrides only delegate to the base class.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
