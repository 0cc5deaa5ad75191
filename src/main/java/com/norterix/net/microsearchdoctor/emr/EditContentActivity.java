/*
 * Shows a title and an editable text taken from the launch intent's "title" and "content" extras.
 * The ok button returns the trimmed text to the caller as the "data" extra with RESULT_OK, and the
 * no button closes the screen without setting a result.
 */
package com.norterix.net.microsearchdoctor.emr;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.norterix.net.microsearchdoctor.R;

public class EditContentActivity extends Activity implements OnClickListener {

	Button okbtn;
	Button nobtn;
	EditText contentet;
	TextView titleTv;
	String et;

	String mref;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent thisIntent = getIntent();
		setContentView(R.layout.editcase);

		okbtn = (Button) findViewById(R.id.ok);
		nobtn = (Button) findViewById(R.id.no);
		contentet = (EditText) findViewById(R.id.content_et);
		titleTv = (TextView) findViewById(R.id.tittle_tv);
		okbtn.setOnClickListener(this);
		nobtn.setOnClickListener(this);

		initViewData(thisIntent);
	}

	/**
	 * If an extra is absent, the matching view is set to null text.
	 */
	private void initViewData(Intent thisIntent) {

		if (thisIntent != null) {
			Bundle bundle = thisIntent.getExtras();
			if (bundle != null) {
				String title = bundle.getString("title");
				String content = bundle.getString("content");
				titleTv.setText(title);
				contentet.setText(content);
			}
		}

	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		// Without a setResult call, the caller receives the default cancelled result.
		case R.id.no:
			mref = et;
			finish();
			break;
		case R.id.ok:
			// The text goes back on the launch intent itself, so that intent's other extras are
			// returned too.
			getIntent().putExtra("data", contentet.getText().toString().trim());
			setResult(Activity.RESULT_OK, getIntent());
			finish();
			break;
		}
	}

}
