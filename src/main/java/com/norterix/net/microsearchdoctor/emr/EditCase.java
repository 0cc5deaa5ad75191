/*
 * Edits one block of text: OK returns the trimmed text under "data" in the launching intent with
 * RESULT_OK, and cancel closes the screen without setting a result, so the caller gets
 * RESULT_CANCELED.
 */
package com.norterix.net.microsearchdoctor.emr;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.norterix.net.microsearchdoctor.R;

/**
 * 电子病历编辑的界面
 */
public class EditCase extends Activity implements View.OnClickListener {


    Button okbtn;
    Button nobtn;
    String et;
    EditText contentet;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.editcase);
        okbtn = (Button) this.findViewById(R.id.ok);
        nobtn = (Button) this.findViewById(R.id.no);
        contentet = (EditText) this.findViewById(R.id.content_et);
        okbtn.setOnClickListener(this);
        nobtn.setOnClickListener(this);

    }

    String mref;

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ok:

                Intent intent = getIntent();
                // Trimming means input made only of spaces comes back as an empty string.
                intent.putExtra("data", contentet.getText().toString().trim());
                setResult(RESULT_OK, getIntent());
                finish();
                break;
            case R.id.no:
                mref = et;
                finish();
                break;
            default:
                break;
        }

    }

}
