/*
 * Shows a form for one ConfigItem record passed in the "Patient" extra and returns the edited
 * record in that same extra with RESULT_OK. onCreate finds the views and registers listeners, then
 * loadPatientFromIntent fills the form through bindPatientToViews. After that, the radio group,
 * the buttons and the icon popup all write into the shared patient field. Type and icon choices
 * change the record at once, while the four text fields are copied into it only when the confirm
 * button is pressed.
 */
package com.mimero.smartvus3;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.mimero.smartvus.cn.R;

/**
 * Patient信息对话框
 */
public class PatientActivity extends Activity implements View.OnClickListener, RadioGroup.OnCheckedChangeListener {

    private EditText idEdit;
    private EditText batchEdit;
    private EditText weightEdit;
    private EditText farrowEdit;

    private TextView farrowLabel;
    private TextView cancelButton, sureButton, resetButton;

    // 点击图标弹出框
    View popupView;
    /**
     * Holds the icon picker only while it is shown; each icon pick and each touch on the popup
     * dismisses it and sets this back to null.
     */
    PopupWindow popupWindow;
    private ImageView iconView;

    /**
     * The record being edited. It is non-null once loadPatientFromIntent has run, and the confirm
     * button sends this same object back.
     */
    protected ConfigItem patient;

    // 加载从外部传入的Patient
    protected void loadPatientFromIntent() {
        Intent intent = getIntent();
        // When the extra is absent, bindPatientToViews leaves every view as the layout defines it,
        // and a fresh record then takes what the user enters.
        patient = (ConfigItem) intent.getSerializableExtra("Patient");

        // Binding comes before the fallback record is made; swapping the two steps would fill the
        // views from the fresh record instead.
        bindPatientToViews();
        if (patient == null) {
            patient = new ConfigItem();
        }
    }

    // 将Patient显示在界面上
    protected void bindPatientToViews() {
        if (patient == null) {
            return;
        }

        idEdit.setText(patient.getName());
        // Each setSelection puts the cursor after the text just set, so typing continues at the
        // end.
        idEdit.setSelection(patient.getName().length());
        batchEdit.setText(patient.getTitle());
        batchEdit.setSelection(patient.getTitle().length());
        weightEdit.setText(patient.getLabel());
        weightEdit.setSelection(patient.getLabel().length());
        farrowEdit.setText(patient.getUnit());
        farrowEdit.setSelection(patient.getUnit().length());

        // The swine icon is the fallback, so any interval outside 2 to 5 shows the same icon as 3.
        Bitmap bm = BitmapFactory.decodeResource(getResources(), R.mipmap.swine_icon);
        switch (patient.getInterval()) {
            case 2:
                bm = BitmapFactory.decodeResource(getResources(), R.mipmap.sheep_icon);
                break;
            case 3:
                bm = BitmapFactory.decodeResource(getResources(), R.mipmap.swine_icon);
                break;
            case 4:
                bm = BitmapFactory.decodeResource(getResources(), R.mipmap.bovine_icon);
                break;
            case 5:
                bm = BitmapFactory.decodeResource(getResources(), R.mipmap.unknow);
                break;
            default:
                break;
        }
        iconView.setImageBitmap(bm);

        RadioButton maleButton = this.findViewById(R.id.patient_radiom);
        RadioButton femaleButton = this.findViewById(R.id.patient_radiow);
        // Each setChecked here also reaches onCheckedChanged, because the group listener is
        // registered before loading. That is what makes farrowEdit and its label visible again in
        // the else branch, for example after a reset from type 1.
        if (patient.getType() == 1) {
            maleButton.setChecked(true);
            femaleButton.setChecked(false);

            farrowEdit.setVisibility(View.INVISIBLE);
            farrowLabel.setVisibility(View.INVISIBLE);
        } else {
            maleButton.setChecked(false);
            femaleButton.setChecked(true);
        }
    }

    /**
     * Maps the checked button back onto the record: patient_radiow gives type 0 and shows
     * farrowEdit with its label, and any other id gives type 1 and hides both. Runs for user taps
     * and for the setChecked calls in bindPatientToViews.
     */
    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        int v;
        if (checkedId == R.id.patient_radiow) {
            patient.setType(0);
            v = View.VISIBLE;
        } else {
            patient.setType(1);
            v = View.INVISIBLE;
        }

        farrowEdit.setVisibility(v);
        farrowLabel.setVisibility(v);
    }

    @Override
    public void onClick(View v) {
        Bitmap bm;
        switch (v.getId()) {
            // Copies the four text fields into the record and sets it as the result on the
            // launching intent. With no break, control falls through to finish(), so confirm and
            // cancel both close the screen, and cancel sets no result.
            case R.id.patient_sure:
                Intent intent = getIntent();
                patient.setName(idEdit.getText().toString());
                patient.setTitle(batchEdit.getText().toString());
                patient.setLabel(weightEdit.getText().toString());
                patient.setUnit(farrowEdit.getText().toString());
                intent.putExtra("Patient", patient);
                setResult(RESULT_OK, intent);
                // 保存后关闭界面
            case R.id.patient_cancel:
                finish();
                break;
            case R.id.patient_reset:
                // Reset replaces the record with a fresh one and redraws every field from it,
                // discarding typed text and earlier choices.
                patient = new ConfigItem();
                bindPatientToViews();
                break;
            case R.id.patient_icon:
                // Builds a new focusable popup on every tap of the icon and shows it at the top of
                // iconView's window; its four buttons report back to this same onClick.
                popupView = getLayoutInflater().inflate(R.layout.patient_icon, null, false);
                popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
                popupWindow.showAtLocation(iconView, Gravity.TOP, 0, 0);

                popupView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (popupWindow != null && popupWindow.isShowing()) {
                            popupWindow.dismiss();
                            popupWindow = null;
                        }

                        // Leaves the touch unconsumed after closing the popup.
                        return false;
                    }
                });

                ImageButton imgButton = popupView.findViewById(R.id.sheep);
                imgButton.setOnClickListener(this);
                imgButton = popupView.findViewById(R.id.swine);
                imgButton.setOnClickListener(this);
                imgButton = popupView.findViewById(R.id.bovine);
                imgButton.setOnClickListener(this);
                imgButton = popupView.findViewById(R.id.unknow);
                imgButton.setOnClickListener(this);
                break;

            // Each icon button shows its icon, stores its interval code (the same codes 2 to 5
            // that bindPatientToViews reads) and closes the popup.
            case R.id.sheep:
                bm = BitmapFactory.decodeResource(getResources(), R.mipmap.sheep_icon);
                iconView.setImageBitmap(bm);
                patient.setInterval(2);
                popupWindow.dismiss();
                popupWindow = null;
                break;
            case R.id.swine:
                bm = BitmapFactory.decodeResource(getResources(), R.mipmap.swine_icon);
                iconView.setImageBitmap(bm);
                patient.setInterval(3);
                popupWindow.dismiss();
                popupWindow = null;
                break;
            case R.id.bovine:
                bm = BitmapFactory.decodeResource(getResources(), R.mipmap.bovine_icon);
                iconView.setImageBitmap(bm);
                patient.setInterval(4);
                popupWindow.dismiss();
                popupWindow = null;
                break;
            case R.id.unknow:
                bm = BitmapFactory.decodeResource(getResources(), R.mipmap.unknow);
                iconView.setImageBitmap(bm);
                patient.setInterval(5);
                popupWindow.dismiss();
                popupWindow = null;
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_patient);

        // 为界面控件添加事件处理方法
        idEdit = this.findViewById(R.id.patient_id);
        batchEdit = this.findViewById(R.id.patient_batch);
        weightEdit = this.findViewById(R.id.patient_weight);
        farrowEdit = this.findViewById(R.id.patient_farrow);
        farrowLabel = this.findViewById(R.id.patient_farraw_label);

        cancelButton = this.findViewById(R.id.patient_cancel);
        cancelButton.setOnClickListener(this);
        sureButton = this.findViewById(R.id.patient_sure);
        sureButton.setOnClickListener(this);
        resetButton = this.findViewById(R.id.patient_reset);
        resetButton.setOnClickListener(this);

        iconView = this.findViewById(R.id.patient_icon);
        iconView.setOnClickListener(this);

        RadioGroup radioGroup = findViewById(R.id.patient_radioGroup);
        radioGroup.setOnCheckedChangeListener(this);

        // Runs last because bindPatientToViews writes into the views found above, and its radio
        // checks need the group listener already in place.
        loadPatientFromIntent();
    }
}
