package com.norterix.net.microsearchdoctor.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.norterix.net.microsearchdoctor.R;

import java.util.Map;

/**
 * A vertical A–Z and "#" index bar beside a letter-grouped list. Touching or sliding over a
 * letter scrolls the list to the first row of that letter's section, if there is one, and shows
 * the letter in a TextView with id floating_header in the same parent, if the layout has one.
 * Without a list (setListView never called) it only draws.
 */
public class Sidebar extends View {
	private static final String[] SECTIONS = { "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K",
			"L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "#" };

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private ListView listView;

	public Sidebar(Context context) {
		super(context);
		init();
	}

	public Sidebar(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		paint.setColor(Color.parseColor("#8C8C8C"));
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTextSize(12 * getResources().getDisplayMetrics().scaledDensity);
	}

	public void setListView(ListView listView) {
		this.listView = listView;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float cell = (float) getHeight() / SECTIONS.length;
		float baseline = (cell - paint.ascent() - paint.descent()) / 2;
		for (int i = 0; i < SECTIONS.length; i++) {
			canvas.drawText(SECTIONS[i], getWidth() / 2f, i * cell + baseline, paint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		View header = getParent() instanceof View ? ((View) getParent()).findViewById(R.id.floating_header) : null;
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_MOVE:
			int index = (int) (event.getY() * SECTIONS.length / Math.max(1, getHeight()));
			String letter = SECTIONS[Math.max(0, Math.min(SECTIONS.length - 1, index))];
			if (header instanceof TextView) {
				((TextView) header).setText(letter);
				header.setVisibility(View.VISIBLE);
			}
			scrollTo(letter);
			return true;
		default:
			if (header != null) {
				header.setVisibility(View.GONE);
			}
			return true;
		}
	}

	/** Selects the first row of the letter's section; a letter with no rows leaves the list as is. */
	private void scrollTo(String letter) {
		if (listView == null || listView.getAdapter() == null) {
			return;
		}
		ListAdapter adapter = listView.getAdapter();
		if (adapter instanceof HeaderViewListAdapter) {
			adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
		}
		int position = -1;
		if (adapter instanceof SectionIndexer) {
			Object[] sections = ((SectionIndexer) adapter).getSections();
			for (int i = 0; sections != null && i < sections.length; i++) {
				if (letter.equalsIgnoreCase(String.valueOf(sections[i]))) {
					position = ((SectionIndexer) adapter).getPositionForSection(i);
					break;
				}
			}
		} else {
			for (int i = 0; i < adapter.getCount(); i++) {
				Object row = adapter.getItem(i);
				if (row instanceof Map && letter.equalsIgnoreCase(String.valueOf(((Map<?, ?>) row).get("letter")))) {
					position = i;
					break;
				}
			}
		}
		if (position >= 0) {
			listView.setSelection(position + listView.getHeaderViewsCount());
		}
	}
}
