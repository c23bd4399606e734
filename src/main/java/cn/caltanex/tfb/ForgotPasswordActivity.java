/*
 * Drives a three-step password reset screen: step 1 takes a phone number and requests a
 * verification code, step 2 collects the code, and step 3 takes the new password twice and submits
 * it with that code. The int nowPage is the shared state that both picks which of three layouts is
 * visible and tells the background request's result handler how to read a successful reply.
 * Requests run through an AsyncTask that shows a blocking dialog while posting. Successes at steps
 * 1 and 2 disable the re-request button and start a Handler countdown that re-enables it after 60
 * seconds.
 */
package cn.caltanex.tfb;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.torvozo.dialog.BlockDialog;
import cn.torvozo.dialog.TishiDialogButton;
import cn.torvozo.utlis.DefaultConfigs;
import cn.torvozo.utlis.HttpUtil;
import cn.torvozo.utlis.SharedPreferencesUtil;
import cn.torvozo.utlis.Utils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 忘记密码
 */
public class ForgotPasswordActivity extends Activity{

    /**
     * The three step layouts; changeLayout shows exactly one of them for nowPage 1, 2 or 3.
     */
    private LinearLayout layout_a,layout_b,layout_c;
    /**
     * Starts as the phone saved in preferences, or null if none is saved. getCaptcha replaces it
     * with the typed number once that passes the mobile check, and later requests send this value,
     * not the field text.
     */
    private String phoneNumber;
    private TextView edtUserPhone,txtCaptchaPhone;
    private Button btnGetCaptcha;
    private EditText edtCaptcha,edtNewPassword,edtRePassword;
    private Button btnCaptchaNext;
    private Button btnRegetCaptcha, btnConfirm;

    /**
     * Created by the first request and reused for all later ones.
     */
    private BlockDialog bldia;
    private TishiDialogButton tsdia;
    /**
     * Filled only when Next is pressed with a non-empty entry; the server checks it when the
     * password is submitted, not at step 2.
     */
    private String captchaCode;//验证码
    /**
     * Step number from 1 to 3. Besides picking the layout, it decides how onPostExecute treats a
     * code 1 reply, so it must change only together with changeLayout.
     */
    private int nowPage = 1;//当前页

    /**
     * Seconds left in the countdown; reset to 60 before each code request and lowered by one on
     * each Handler tick.
     */
    private int seconds = 60;//60秒
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forgot_password);
        initValue();
    }

    /**
     * 初始组件
     */
    private void initValue(){
        layout_a = (LinearLayout)findViewById(R.id.forgot_password_layout_a);
        layout_b = (LinearLayout)findViewById(R.id.forgot_password_layout_b);
        layout_c = (LinearLayout)findViewById(R.id.forgot_password_layout_c);
        phoneNumber = SharedPreferencesUtil.getString(
                ForgotPasswordActivity.this, DefaultConfigs.USER_PHONE_NUMBER, null);
        edtUserPhone = (TextView)findViewById(R.id.forgot_password_edt_phone_number);
        edtUserPhone.setText(phoneNumber);
        btnGetCaptcha = (Button)findViewById(R.id.forgot_password_btn_get_captcha);
        btnGetCaptcha.setText("获取手机验证码");
        btnGetCaptcha.setOnClickListener(mOnclickListener);
        txtCaptchaPhone = (TextView)findViewById(R.id.forgot_password_txt_captcha_phone_number);
        edtCaptcha = (EditText)findViewById(R.id.forgot_password_edt_captcha);
        btnRegetCaptcha = (Button)findViewById(R.id.forgot_password_btn_reget_captcha);
        btnRegetCaptcha.setTextColor(getResources().getColor(R.color.white));
        btnRegetCaptcha.setText("重新获取验证码");
        btnRegetCaptcha.setBackgroundResource(R.color.button_background_clicked_blue);
        btnRegetCaptcha.setClickable(true);
        btnRegetCaptcha.setEnabled(true);
        btnRegetCaptcha.setOnClickListener(mOnclickListener);

        btnCaptchaNext = (Button)findViewById(R.id.forgot_password_btn_next);
        btnCaptchaNext.setText("下一步");
        btnCaptchaNext.setOnClickListener(mOnclickListener);
        edtNewPassword = (EditText)findViewById(R.id.forgot_password_edt_new_password);
        edtRePassword = (EditText)findViewById(R.id.forgot_password_edt_repassword);
        btnConfirm = (Button)findViewById(R.id.forgot_password_btn_confirm);
        btnConfirm.setText("确定");
        btnConfirm.setOnClickListener(mOnclickListener);
    }

    public void onAction(View v){
        switch (v.getId()){
            case R.id.btn_return:
                finish();
                break;
            default:
                break;
        }
    }

    /**
     * Routes the four flow buttons. Next accepts any non-empty code and moves from step 2 to 3
     * without a server round trip, stopping the countdown and hiding the re-request button.
     */
    private View.OnClickListener mOnclickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()){
                case R.id.forgot_password_btn_get_captcha:
                    getCaptcha();
                    break;

                case R.id.forgot_password_btn_reget_captcha:
                    getCaptcha();

                    break;
                case R.id.forgot_password_btn_next:
                    String originCaptcha = edtCaptcha.getText().toString();
                    if(!Utils.isEmpty(originCaptcha)){
                        captchaCode = originCaptcha;//服务器在修改密码时核对验证码
                        nowPage=nowPage+1;
                        changeLayout(nowPage);
                        mHandler.removeMessages(1);
                        btnRegetCaptcha.setVisibility(View.GONE);
                    }else{
                        tsdia=new TishiDialogButton(ForgotPasswordActivity.this, "验证码错误");
                        tsdia.show();
                    }

                    break;
                case R.id.forgot_password_btn_confirm:
                    confirmUpdate();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * 请求获取验证码
     */
    private void getCaptcha(){
        // The number is read from the field, so the user may edit the preloaded value; an invalid
        // number aborts before any state changes.
        String phone= edtUserPhone.getText().toString();
        if(!Utils.isMobile(phone)){
            tsdia=new TishiDialogButton(ForgotPasswordActivity.this, "请输入正确的手机号码！");
            tsdia.show();
            return;
        }

        phoneNumber = phone;
        seconds = 60;//初始化60
        // Cancels any running countdown so that a second request does not start a second chain of
        // ticks, which would lower seconds twice per second.
        mHandler.removeMessages(1);
        String timeStamps = System.currentTimeMillis()+"";//时间戳
        Map<String, String> map = new HashMap<String, String>();
        map.put("userCode", phoneNumber);//用户名
        map.put("isPayPass", "1");//是否是支付密码的验证码
        map.put("timeStamps", timeStamps);
        // The request is only queued here; the page change and the countdown wait for a code 1
        // reply in onPostExecute.
        new MyAsyncTask("pc/authcode.html")
                .execute(map);
        // Masks the digits at indexes 3 to 6, so 13812345678 becomes 138****5678. The text is set
        // at once, before the server has answered.
        String number1 = phoneNumber.substring(0,3)+"****";
        String number2 = phoneNumber.substring(7);
        String phoneStr = number1+number2;//中间四位以****遮盖
        txtCaptchaPhone.setText("验证码已发送到："+phoneStr);

    }

    /**
     * 修改新密码
     */
    private void confirmUpdate(){
        String newPassword = edtNewPassword.getText().toString();
        String rePassword = edtRePassword.getText().toString();
        // The empty check comes first, so the mismatch branch only sees two filled entries.
        if(Utils.isEmpty(newPassword)||Utils.isEmpty(rePassword)){
            tsdia=new TishiDialogButton(ForgotPasswordActivity.this, "请输入完整");
            tsdia.show();
            return;
        }
        if(!newPassword.equals(rePassword)){
            // Both entries are cleared on a mismatch so the user types them again.
            edtNewPassword.setText("");
            edtRePassword.setText("");
            tsdia=new TishiDialogButton(ForgotPasswordActivity.this, "两次输入密码不一致！请重新设置支付密码");
            tsdia.show();
            return;
        }
        Map<String, String> map = new HashMap<String, String>();
        map.put("userCode", phoneNumber);
        map.put("securityCode", captchaCode);  //验证码
        // The password is passed through DefaultConfigs.md5 rather than sent as typed; phoneNumber
        // and captchaCode come from steps 1 and 2.
        map.put("pwd",DefaultConfigs.md5(newPassword));//提交密码
        new MyAsyncTask("pc/lossPass.html")
                .execute(map);
    }

    /**
     * 显示相应的步骤
     * @param nowPage 当前页
     */
    private void changeLayout(int nowPage){
        // Hiding all three first means a value outside 1 to 3 leaves no step visible.
        layout_a.setVisibility(View.GONE);
        layout_b.setVisibility(View.GONE);
        layout_c.setVisibility(View.GONE);
        switch (nowPage){
            case 1:
                layout_a.setVisibility(View.VISIBLE);
                break;

            case 2:
                layout_b.setVisibility(View.VISIBLE);
                break;

            case 3:
                layout_c.setVisibility(View.VISIBLE);
                break;

            default:
                break;

        }

    }

    /**
     * Each instance posts one parameter map to one action path appended to
     * DefaultConfigs.ServiceAddress, with the map passed through DefaultConfigs.get before
     * sending.
     */
    private class MyAsyncTask extends AsyncTask<Map<String, String>, String, String> {
        private String actionUrl = null;

        public MyAsyncTask(String actionUrl) {
            this.actionUrl = actionUrl;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (bldia == null)
                bldia = new BlockDialog(ForgotPasswordActivity.this);
            bldia.show();


        }

        @Override
        protected String doInBackground(Map<String, String>... params) {
            String result = null;
            // Any exception, from the network or elsewhere, leaves result null, which
            // onPostExecute reports as no server connection.
            try {
                result = HttpUtil.sendPostMapData(
                        DefaultConfigs.ServiceAddress
                                + actionUrl,
                        DefaultConfigs
                                .get(params[0]));

            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            bldia.dismiss();

            if (result == null) {
                tsdia=new TishiDialogButton(ForgotPasswordActivity.this, "无法连接服务器");
                tsdia.show();

            } else {
                try {

                    // A malformed body, or a code 1 reply missing key or cipherText, throws here
                    // and is shown in a dialog with the exception message.
                    JSONObject obj = new JSONObject(result);
                    int code = obj.getInt("code");
                    if (code == 1) {
                        String key = obj.getString("key");
                        String data = obj.getString("cipherText");
                        String base64Key = key+data;
                        byte [] bs = Base64.decode(base64Key, Base64.DEFAULT);
                        String result1 = new String(bs);
                        Log.i("tfb", "修改密码：code:"+code);
                        // The same code 1 reply means different things per step. At step 1 it
                        // advances to step 2 and starts the countdown, at step 2 it only restarts
                        // the countdown after a re-request, and at step 3 it confirms the change
                        // and closes the screen.
                        switch (nowPage){
                            case 1://获取验证码成功

                                if(nowPage==1){
                                    nowPage=nowPage+1;
                                    changeLayout(nowPage);
                                }
                                btnRegetCaptcha.setTextColor(getResources().getColor(R.color.black_txt));
                                btnRegetCaptcha.setBackgroundResource(R.color.rectangle_border);
                                btnRegetCaptcha.setClickable(false);
                                btnRegetCaptcha.setEnabled(false);

                                // The first tick runs at once, turning 60 into 59, and the button
                                // comes back 60 seconds later, on the tick that sees 0.
                                mHandler.sendEmptyMessage(1);//发送消息，开始启动计时器
                                break;
                            case 2://重新获取验证码
                                btnRegetCaptcha.setTextColor(getResources().getColor(R.color.black_txt));
                                btnRegetCaptcha.setBackgroundResource(R.color.rectangle_border);
                                btnRegetCaptcha.setClickable(false);
                                btnRegetCaptcha.setEnabled(false);
                                mHandler.sendEmptyMessage(1);//发送消息，开始启动计时器

                                break;
                            case 3://修改密码
                                Toast.makeText(ForgotPasswordActivity.this, "修改成功", Toast.LENGTH_LONG).show();
                                finish();
                                break;

                            default:
                                break;

                        }
                    } else if (code == 2) {
                        // Codes 2, 4 and 5 each show a dialog; any other code shows nothing and
                        // leaves the step unchanged.
                        tsdia=new TishiDialogButton(ForgotPasswordActivity.this, "系统处理异常");
                        tsdia.show();

                    } else if(code==4){
                        tsdia=new TishiDialogButton(ForgotPasswordActivity.this, "超过有效时间");
                        tsdia.show();
                    }else if(code==5){
                        tsdia=new TishiDialogButton(ForgotPasswordActivity.this, "验证码错误");
                        tsdia.show();
                        // A wrong code sends the user back to step 2. The re-request button stays
                        // hidden there, since Next hid it and nothing shows it again.
                        nowPage=2;//回到填写验证码
                        changeLayout(nowPage);
                    }
                } catch (Exception e) {
                    tsdia=new TishiDialogButton(ForgotPasswordActivity.this, "异常:"+e.getMessage());
                    tsdia.show();
                    e.printStackTrace();
                }


            }


        }

    }
    @Override
    protected void onDestroy() {
        // Removing pending ticks stops the Handler from touching the button after the screen is
        // gone.
        mHandler.removeMessages(1);//停止倒计时
        super.onDestroy();
    }

    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            if (msg.what == 1) {
                // Trace: ticks at 0s through 59s show 59 down to 0, and the tick at 60s sees 0 and
                // restores the blue, clickable button.
                if (seconds <= 0) {// 倒计时结束，恢复重新获取按钮
                    removeMessages(1);
                    btnRegetCaptcha.setTextColor(getResources().getColor(R.color.white));
                    btnRegetCaptcha.setText("重新获取验证码");
                    btnRegetCaptcha.setBackgroundResource(R.color.button_background_clicked_blue);
                    btnRegetCaptcha.setClickable(true);
                    btnRegetCaptcha.setEnabled(true);
                } else {
                    // The decrement comes before the label update, so the first tick shows 59;
                    // each tick schedules the next one second later.
                    seconds= seconds - 1;
                    btnRegetCaptcha.setText(" （"+seconds+"）秒后           重新获取验证码");
                    sendEmptyMessageDelayed(1, 1000);
                }

            }
        }
    };
}
