/*
 * Gates the first launch behind an agreement dialog. A stored FIRST_IN flag, true by default,
 * decides whether to show the dialog or go straight to MainActivity. The dialog text links to
 * PrivacyActivity for two documents. Agreeing stores false and opens MainActivity; declining keeps
 * true and closes, so the dialog returns on the next launch.
 */
package com.mimero.smartvus3;

import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import app.core.Preferences;

import com.mimero.smartvus.cn.R;

public class WelcomeActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean isFirstIn = Preferences.getInstance(this).getBoolean("FIRST_IN", true);
        if (isFirstIn) {
            // The activity stays open behind the dialog until one of its buttons finishes it.
            showPrivacyDialog();
        } else {
            Intent subIntent = new Intent(WelcomeActivity.this, MainActivity.class);
            startActivity(subIntent);
            // The gate leaves the back stack, so Back in the main screen closes the app.
            finish();

        }
    }
    private void showPrivacyDialog() {
        final AlertDialog dialog = new AlertDialog.Builder(this).create();
        dialog.show();
        // Neither Back nor an outside tap dismisses it, so one of the two buttons must be used.
        dialog.setCancelable(false);
        Window window = dialog.getWindow();
        if (window != null) {
            // The custom layout replaces the dialog's own content and is centred on screen.
            window.setContentView(R.layout.dialog_initmate);
            window.setGravity(Gravity.CENTER);
            TextView tvContent = window.findViewById(R.id.tv_content);
            TextView tvCancel = window.findViewById(R.id.tv_cancel);
            TextView tvAgree = window.findViewById(R.id.tv_agree);
            String a = "\r\r\r\r\r\r\r\r感谢您对本公司的支持!本公司非常重视您的个人信息和隐私保护。为了更好地保障您的个人权益，在您使用我们的产品前，请务必审慎阅读《用户协议》和《隐私政策》内的所有条款，尤其是:\n" +
                    " 1.我们对您的个人信息的收集/保存/使用/对外提供/保护等规则条款，以及您的用户权利等条款;\n" +
                    " 2. 约定我们的限制责任、免责条款;\n" +
                    " 3.其他以颜色或加粗进行标识的重要条款。\n" +
                    "如您对以上协议有任何疑问，可通过人工客服或发邮件至support@company.example与我们联系。您点击“同意并继续”的行为即表示您已阅读完毕并同意以上协议的全部内容。如您同意以上协议内容，请点击“同意”，开始使用我们的产品和服务!";
            SpannableStringBuilder style = new SpannableStringBuilder();
            style.append(a);
            ClickableSpan clickableSpan1 = new ClickableSpan() {
                public void onClick(@NonNull View view) {
                    Intent subIntent = new Intent(WelcomeActivity.this, PrivacyActivity.class);
                    // The USER_PRIVACY extra tells the two links apart: "User" here, "Privacy" in
                    // the second span.
                    subIntent.putExtra("USER_PRIVACY", "User");
                    startActivity(subIntent);
                }

                public void updateDrawState(@NonNull TextPaint ds) {
                    super.updateDrawState(ds);
                    // Link text is drawn in the gaoqing color without an underline; the second
                    // span matches.
                    ds.setColor(getResources().getColor(R.color.gaoqing));
                    ds.setUnderlineText(false);
                }
            };
            ClickableSpan clickableSpan2 = new ClickableSpan() {
                public void onClick(@NonNull View view) {
                    Intent subIntent = new Intent(WelcomeActivity.this, PrivacyActivity.class);
                    subIntent.putExtra("USER_PRIVACY", "Privacy");
                    startActivity(subIntent);
                }

                public void updateDrawState(@NonNull TextPaint ds) {
                    super.updateDrawState(ds);
                    ds.setColor(getResources().getColor(R.color.gaoqing));
                    ds.setUnderlineText(false);
                }
            };
            // Each span covers the first occurrence of its title, six characters including the
            // corner brackets, so both titles must appear in the text for indexOf to give a valid
            // start.
            style.setSpan(clickableSpan1, a.indexOf("《用户协议》"), a.indexOf("《用户协议》") + 6, 0);
            style.setSpan(clickableSpan2, a.indexOf("《隐私政策》"), a.indexOf("《隐私政策》") + 6, 0);
            // Without LinkMovementMethod the TextView would not pass taps on to the clickable
            // spans.
            tvContent.setMovementMethod(LinkMovementMethod.getInstance());
            tvContent.setText(style, TextView.BufferType.SPANNABLE);
            tvCancel.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // getInstance is called with null here, after onCreate has already obtained it
                    // with this activity.
                    Preferences.getInstance(null).putBoolean("FIRST_IN", true);
                    dialog.cancel();
                    // Nothing else is started here, so the app exits.
                    finish();
                }
            });
            tvAgree.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Stored before leaving, so later launches skip the dialog and go straight to
                    // MainActivity.
                    Preferences.getInstance(null).putBoolean("FIRST_IN", false);
                    Intent intent = new Intent(WelcomeActivity.this, MainActivity.class);
                    startActivity(intent);
                    dialog.cancel();
                    finish();
                }
            });
        }
    }
}
