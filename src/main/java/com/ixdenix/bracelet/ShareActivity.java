package com.ixdenix.bracelet;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ScrollView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Shows a screen snapshot saved by SendViewSnapShot and sends it to another app. The extras are
 * keyed by string resources: share_type (0 sport, 1 sleep) and share_image_uri_key (the file's
 * name in getFilesDir()).
 */
public class ShareActivity extends BaseActivity implements View.OnClickListener {

	private int mType;
	/**
	 * Null when no readable snapshot was given; the share button is then disabled.
	 */
	private File mImageFile;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setCustomContentView(R.layout.share);
		setupLeftNavigator(true, R.drawable.nav_back, this);
		setupMiddleNavigator(true, R.drawable.nav_share_normal, R.string.share_to,
				R.string.share_title_string_zh, null);

		Intent intent = getIntent();
		mType = intent.getIntExtra(getString(R.string.share_type), 0);
		setBackground(mType == 1 ? R.drawable.sleep_bg_s : R.drawable.sport_bg_s);

		String fileName = intent.getStringExtra(getString(R.string.share_image_uri_key));
		Bitmap bitmap = fileName != null ? loadImage(fileName) : null;
		if (bitmap != null) {
			mImageFile = new File(getFilesDir(), fileName);
			ImageView image = new ImageView(this);
			image.setAdjustViewBounds(true);
			image.setImageBitmap(bitmap);
			((ScrollView) findViewById(R.id.share_scroll)).addView(image);
		}

		View shareBtn = findViewById(R.id.share_to);
		shareBtn.setOnClickListener(this);
		shareBtn.setEnabled(mImageFile != null);
	}

	private Bitmap loadImage(String fileName) {
		InputStream in = null;
		try {
			in = openFileInput(fileName);
			return BitmapFactory.decodeStream(in);
		} catch (IOException e) {
			return null;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					// nothing more to do
				}
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.nav_left:
			finish();
			break;
		case R.id.share_to:
			// SendViewSnapShot writes the file private to this app, so the receiving app reads it
			// through ShareProvider, with the read grant given here.
			Intent send = new Intent(Intent.ACTION_SEND);
			send.setType("image/png");
			send.putExtra(Intent.EXTRA_STREAM, ShareProvider.getUri(mImageFile.getName()));
			send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			send.putExtra(Intent.EXTRA_SUBJECT, getString(mType == 1
					? R.string.share_title_string_sleep : R.string.share_title_string_sport));
			send.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_body_string));
			startActivity(Intent.createChooser(send, getString(R.string.share_to)));
			break;
		default:
			break;
		}
	}
}
