package com.nortazo.wowvideoapp.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;

import com.nortazo.wowvideoapp.scaling.ViewUtils;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

public class WOWAppActivity extends AppCompatActivity {

	private CompositeDisposable disposables = new CompositeDisposable();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		hideSystemUi();
	}

	@Override
	protected void onDestroy() {
		clearDisposables();
		super.onDestroy();
	}

	private CompositeDisposable getDisposables() {
		// A fresh container is made when the old one is null or isDisposed() is true, so disposables added
		// after clearDisposables are still held.
		if (disposables == null || disposables.isDisposed()) {
			disposables = new CompositeDisposable();
		}
		return disposables;
	}


	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Hiding is reapplied whenever focus returns, since the bars can come back while the
		// window is unfocused.
		if (hasFocus) {
			hideSystemUi();
		}
	}

	protected void addDisposable(Disposable disposable) {
		// Null disposables are ignored.
		if (disposable != null) {
			getDisposables().add(disposable);
		}
	}


	protected void navigateToIntro() {
		startActivity(createClearTaskIntent(IntroActivity.class));
	}


	private Intent createClearTaskIntent(Class<?> cls) {
		Intent intent = new Intent(this, cls);
		// With these flags an existing instance on the stack is brought to the front and
		// activities above it are closed.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		return intent;
	}


	protected Intent createClearTopIntent(Class<?> activityClass) {
		Intent intent = new Intent(this, activityClass);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		return intent;
	}


	protected void hideSystemUi() {
		getWindow().getDecorView().setSystemUiVisibility(
				View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
				// Set the content to appear under the system bars, so that the content
				// doesn't resize when the system bars hide or show.
				| View.SYSTEM_UI_FLAG_LAYOUT_STABLE
				| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
				// Hide the nav bar and status bar
				| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_FULLSCREEN
		);
	}


	void clearDisposables() {
		// Called from both exitPlayer and onDestroy; the check avoids acting a second time on the
		// same container.
		if (disposables != null && !disposables.isDisposed()) {
			disposables.dispose();
		}
	}


	protected void adjustContentPadding() {
		ViewGroup parentView = findViewById(android.R.id.content);
		ViewUtils.scaleHierarchy(parentView);
	}
}
