package com.sellerex.adzanmp3;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens. The subclass supplies its layout through setContentView() and is told
 * the toolbar colours once its own onCreate has run, so that the views it inflates there can be
 * tinted.
 */
public abstract class AndromoActivity extends AppCompatActivity {

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract boolean getHandleCustomWindowColor();

	public abstract String[] getParentClassNamesArray();

	protected abstract boolean isDetailActivity();

	protected abstract boolean isParentReachable();

	protected abstract boolean isToolbarEnabled();

	/**
	 * Called once, from onPostCreate, with the theme's colorPrimary as toolbarColor and -1 as
	 * titleColor.
	 */
	protected abstract void onToolbarSwatchReady(int toolbarColor, int titleColor);

	protected abstract void setContentView();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView();
		// The action bar is read only after the subclass's setContentView(), so it is the one that
		// layout ends up with.
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			if (isToolbarEnabled()) {
				// Up is offered only when a parent screen of this app can be reached.
				actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
			} else {
				actionBar.hide();
			}
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Called here and not in onCreate, because the subclass inflates its views after super.onCreate.
		onToolbarSwatchReady(ThemeUtils.getColorAttr(this, R.attr.colorPrimary), -1);
	}

	protected void setToolbarTitle(int resId) {
		setTitle(resId);
	}

	public void onDelayedAdLoad() {
	}

	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showSearch) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Home is handled here only while a parent is reachable; otherwise it goes to the
		// platform's handling.
		if ((item.getItemId() == android.R.id.home) && isParentReachable()) {
			Intent intent = new Intent();
			// Up always goes to the first parent name. CLEAR_TOP brings back an instance already
			// in the task instead of stacking a new one, and finish() removes this screen.
			intent.setClassName(this, getParentClassNamesArray()[0]);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
