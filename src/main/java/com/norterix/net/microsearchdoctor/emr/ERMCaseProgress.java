/*
 * Collects a date shown in a text view, a treatment description and a done/not-done flag, then
 * returns them to the caller as a HashMap under the extra "dd" with RESULT_OK. onCreate registers
 * the listener only on save_btn, so state stays null unless the tata case runs.
 */
package com.norterix.net.microsearchdoctor.emr;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.norterix.net.microsearchdoctor.R;

import java.util.HashMap;

/**
 * 电子病历治疗进度的界面
 */
public class ERMCaseProgress extends Activity implements View.OnClickListener {

    TextView timetView;
    EditText zhiliaet;

    Button tata;
    Button save_btn;
    private static final Object Object = null;
    String timesStr;
    String zhiliaStr;
    /**
     * "1" after toggling to done, "0" after toggling to not done, and null before any toggle.
     */
    String state;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.erm_progresss);
        timetView = (TextView) this.findViewById(R.id.time);
        zhiliaet = (EditText) this.findViewById(R.id.zhiliaet);
        tata = (Button) this.findViewById(R.id.tata);
        save_btn = (Button) this.findViewById(R.id.save_btn);
        save_btn.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tata:
                //切换完成状态
                if (tata.getText().toString().trim().equals("未完成")) {
                    tata.setText("完成");
                    state = "1";
                } else {
                    tata.setText("未完成");
                    state = "0";
                }

                break;
            case R.id.save_btn:
                timesStr = timetView.getText().toString().trim();
                zhiliaStr = zhiliaet.getText().toString().trim();
                HashMap<String, String> map = new HashMap<String, String>();
                // Each pass writes the same three keys, so the map ends with exactly three
                // entries.
                for (int i = 0; i < 3; i++) {
                    map.put("date", timesStr);
                    map.put("treatment", zhiliaStr);
                    map.put("treatment_state", state);
                }
                // The result reuses the launching intent, so its original extras go back to the
                // caller along with "dd".
                getIntent().putExtra("dd", map);
                setResult(RESULT_OK, getIntent());
                this.finish();
                break;
            default:
                break;
        }

    }

}
