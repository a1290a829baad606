/*
 * Runs the main screen for preparing and uploading a YouTube video from device storage, with a
 * side drawer for mail, sharing, rating, policy, tag tools and logout. On start it reads an access
 * token from the launching intent and asynchronously loads the channel's avatar, name and
 * long-upload permission into the drawer header. Picking a video fills a path, file name and
 * thumbnail; the title, description, tag chips, privacy mode and category then form a
 * VideoUploadInfo that YoutubeApiController uploads. Upload progress flows back through a listener
 * into a progress dialog. Back presses are gated by a rating dialog and a press-twice-to-exit
 * counter.
 */
package dev.brasano.videouploader;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.material.navigation.NavigationView;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.http.HttpStatusCodes;
import com.squareup.picasso.Picasso;

import dev.brasano.videouploader.model.ChannelResult;
import dev.brasano.videouploader.model.VideoUploadInfo;
import dev.brasano.videouploader.tags.SimilarTagActivity;
import dev.brasano.videouploader.tags.VideoTagActivity;
import dev.brasano.videouploader.utils.MyLog;
import dev.brasano.videouploader.utils.PreferenceUtil;
import dev.brasano.videouploader.utils.Utils;
import dev.brasano.videouploader.view.CustomDialogBuilder;
import dev.brasano.videouploader.view.UploadProgressDialog;
import dev.brasano.videouploader.youtube.RequestListener;
import dev.brasano.videouploader.youtube.UploadVideoListener;
import dev.brasano.videouploader.youtube.YoutubeApiController;
import dev.brasano.videouploader.youtube.YoutubeTokenHolder;

import java.io.File;
import java.util.ArrayList;

import org.apmem.tools.layouts.FlowLayout;

public class MainActivity extends BaseActivity implements
		NavigationView.OnNavigationItemSelectedListener, View.OnClickListener {
	private static final int REQUEST_TAKE_GALLERY_VIDEO = 1000;
	private Context mContext;
	private NavigationView navigationView;
	private DrawerLayout drawer;
	private ImageView photo;

	private TextView channelName;

	/**
	 * False until the channel lookup succeeds, so videos longer than the limit are rejected until
	 * the channel result says long uploads are allowed.
	 */
	private boolean isUploadLongVideo = false;

	/**
	 * Receives the asynchronous channel lookup started in onCreate and fills the drawer header
	 * views bound there.
	 */
	private RequestListener mRequestListener = new RequestListener<ChannelResult>() {

		@Override
		public void onStart() {
			Log.d("dung", "Get channel detail onStart");
		}

		@Override
		public void onUpdate() {
			Log.d("dung", "Get channel detail onUpdate");
		}

		@Override
		public void onException(Exception e) {
			Log.d("dung", "Get channel detail onException");
			// Only a 403 response leads to the quota dialog; other exceptions are just logged.
			if (e != null && e instanceof GoogleJsonResponseException
					&& ((GoogleJsonResponseException) e).getStatusCode() == HttpStatusCodes.STATUS_CODE_FORBIDDEN) {
				Utils.showDialogQuotaLimit(MainActivity.this);
			}

		}

		@Override
		public void onSuccess(ChannelResult result, YoutubeTokenHolder token) {
			Log.d("dung", "Get channel detail onSuccess");
			if (result != null) {
				isUploadLongVideo = result.getLongUploadStatus();

				// The avatar is loaded only for a non-empty URL, so the header keeps its layout
				// image otherwise.
				if (!TextUtils.isEmpty(result.getThumbUrl())) {
					Picasso.with(mContext).load(result.getThumbUrl()).into(photo);
				}
				channelName.setText(result.getChannelName());
				Log.d("dung", "isUploadLongVideo : " + isUploadLongVideo);
			}

		}
	};

	private ImageView imgThumb;
	private TextView tvFileName;
	private EditText edtTitle;
	private TextView tv_tag_guide;
	private EditText edtAddTag;
	private EditText edtDes;
	private TextView tvPublic;
	private TextView tvPrivate;
	private TextView tvUnlisted;
	private ImageView btnAddTag;
	private TextView clearTags;
	private ImageView des_zoom;
	private FlowLayout flowTags;
	private Button pickVideo;
	private Spinner categorySpinner;
	private String mCategorySelected;
	private TextView tvPrivacyContent;
	private Button btnUpload;
	private String[] mCategoryId;

	/**
	 * Shows the add-tag button only while the tag field holds at least one character.
	 */
	private TextWatcher mTagChangeListener = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			if (s.length() > 0) {
				btnAddTag.setVisibility(View.VISIBLE);
			} else {
				btnAddTag.setVisibility(View.GONE);
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	};

	/**
	 * Maps a spinner position to the category id at the same index, so the category_id array must
	 * list entries in the same order as the spinner.
	 */
	private AdapterView.OnItemSelectedListener mSpinnerItemSelectedListener = new AdapterView.OnItemSelectedListener() {

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			Log.d("dung", "OnItemSelectedListener : " + position);
			// mCategorySelected is set only here and stays null until the spinner reports a
			// selection.
			mCategorySelected = mCategoryId[position];
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {

		}
	};

	private UploadProgressDialog mUploadProgressDialog;

	/**
	 * Forwards upload progress to the progress dialog. Each callback acts only while the dialog is
	 * showing, so events that arrive after it is dismissed are dropped.
	 */
	private UploadVideoListener mUploadVideoListener = new UploadVideoListener() {

		@Override
		public void onUploadStart() {
			if (mUploadProgressDialog != null && mUploadProgressDialog.isShowing()) {
				mUploadProgressDialog.start();
			}
		}

		@Override
		public void onFinish() {

		}

		@Override
		public void onError() {

		}

		@Override
		public void initiation_started() {
			if (mUploadProgressDialog != null && mUploadProgressDialog.isShowing()) {
				mUploadProgressDialog.setText("Start");
			}

		}

		@Override
		public void initiation_complete() {
			if (mUploadProgressDialog != null && mUploadProgressDialog.isShowing()) {
				mUploadProgressDialog.setText("Initiation completed");
			}
		}

		@Override
		public void media_in_progress(int progress) {
			if (mUploadProgressDialog != null && mUploadProgressDialog.isShowing()) {
				mUploadProgressDialog.setText(progress + " %");
				// Rescales the percentage to the 0 to 360 range that media_complete also uses at
				// its end; 25 gives 90, and 33 gives 118 because of integer division.
				mUploadProgressDialog.updateProgress(progress * 360 / 100);
			}
		}

		@Override
		public void media_complete() {
			if (mUploadProgressDialog != null && mUploadProgressDialog.isShowing()) {
				mUploadProgressDialog.setText("Successed.");
				mUploadProgressDialog.updateProgress(360);
			}
		}

		@Override
		public void not_started() {
			if (mUploadProgressDialog != null && mUploadProgressDialog.isShowing()) {
				mUploadProgressDialog.setText("Not start");
			}
		}

		@Override
		public void onException(Exception e) {
			if (e != null && e instanceof GoogleJsonResponseException
					&& ((GoogleJsonResponseException) e).getStatusCode() == HttpStatusCodes.STATUS_CODE_FORBIDDEN) {
				Utils.showDialogQuotaLimit(MainActivity.this);
			}
		}
	};
	private UploadProgressDialog.UploadProgressDialogListener mProgressListener = new UploadProgressDialog.UploadProgressDialogListener() {

		@Override
		public void onCancel() {
		}

		@Override
		public void onRunInBackground() {

		}
	};

	/**
	 * One of "public", "private" or "unlisted", sent as-is in the upload request; the default
	 * matches tvPrivate being pre-selected in onCreate.
	 */
	private String mPrivacyMode = "private";
	/**
	 * An empty string means no acceptable video has been picked yet; the upload click checks this.
	 */
	private String mFilePath = "";
	private String accessToken;
	private static final int REQUEST_ADS = 5000;

	/**
	 * Binds all views before attaching their listeners, and builds the progress dialog before any
	 * upload can start so the upload listener has a dialog to update.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		mContext = this;

		drawer = findViewById(R.id.drawer_layout);
		ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open,
				R.string.navigation_drawer_close);
		drawer.addDrawerListener(toggle);
		toggle.syncState();

		navigationView = findViewById(R.id.nav_view);
		navigationView.setNavigationItemSelectedListener(this);

		photo = navigationView.getHeaderView(0).findViewById(R.id.photo);
		channelName = navigationView.getHeaderView(0).findViewById(R.id.account_name);

		imgThumb = findViewById(R.id.thumbnail);
		tvFileName = findViewById(R.id.fileName);
		edtTitle = findViewById(R.id.edtTitle);
		edtAddTag = findViewById(R.id.edtAddTag);
		tv_tag_guide = findViewById(R.id.tv_tag_guide);
		edtAddTag.addTextChangedListener(mTagChangeListener);
		edtDes = findViewById(R.id.edtDes);
		categorySpinner = findViewById(R.id.categorySpinner);
		categorySpinner.setOnItemSelectedListener(mSpinnerItemSelectedListener);
		tvPublic = findViewById(R.id.tvPublic);
		tvPrivate = findViewById(R.id.tvPrivate);
		tvUnlisted = findViewById(R.id.tvUnlisted);

		tvPublic.setOnClickListener(this);
		tvPrivate.setOnClickListener(this);
		tvUnlisted.setOnClickListener(this);

		tvPrivate.setSelected(true);
		clearTags = findViewById(R.id.clearTags);
		clearTags.setOnClickListener(this);
		tvPrivacyContent = findViewById(R.id.privacy_content);
		pickVideo = findViewById(R.id.pickVideo);
		pickVideo.setOnClickListener(this);
		btnAddTag = findViewById(R.id.btnAddTag);
		btnAddTag.setOnClickListener(this);
		des_zoom = findViewById(R.id.des_zoom);
		des_zoom.setOnClickListener(this);
		flowTags = findViewById(R.id.taglist_layout);

		mCategoryId = mContext.getResources().getStringArray(R.array.category_id);
		btnUpload = findViewById(R.id.btnUpload);
		btnUpload.setOnClickListener(this);

		mUploadProgressDialog = new UploadProgressDialog(mContext);
		mUploadProgressDialog.setProgressUploadListener(mProgressListener);

		mUploadProgressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
			}
		});

		AdView mAdView = findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder().build();
		mAdView.loadAd(adRequest);

		Intent intent = getIntent();
		accessToken = intent.getStringExtra("token");
		// The channel lookup is asynchronous, so the header and isUploadLongVideo update later
		// through mRequestListener.
		YoutubeApiController.getChannelDetail(accessToken, mRequestListener);
		showSimilarTagDialog();
	}

	/**
	 * Opens a chooser over MediaStore videos; the result comes back in onActivityResult under
	 * REQUEST_TAKE_GALLERY_VIDEO.
	 */
	private void onPickVideoUpload() {
		if (isStoragePermissionGranted()) {
			Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
			intent.setType("video/*");
			startActivityForResult(Intent.createChooser(intent, "Select Video"), REQUEST_TAKE_GALLERY_VIDEO);
		}
	}

	/**
	 * Below Android M the permission is granted at install time, so it returns true. On M and
	 * later it returns true only if already granted; otherwise it asks with request code 1 and
	 * returns false, so this call does not open the picker.
	 */
	public boolean isStoragePermissionGranted() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (checkSelfPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
				Log.v(TAG, "Permission is granted");
				return true;
			} else {
				Log.v(TAG, "Permission is revoked");
				ActivityCompat.requestPermissions(this,
						new String[] { android.Manifest.permission.READ_EXTERNAL_STORAGE }, 1);
				return false;
			}
		} else {
			Log.v(TAG, "Permission is granted");
			return true;
		}
	}

	/**
	 * Each branch handles one drawer entry; returning true marks the item as selected.
	 */
	@Override
	public boolean onNavigationItemSelected(@NonNull MenuItem item) {
		// Handle navigation view item clicks here.
		int id = item.getItemId();
		Intent intent = null;
		switch (id) {
			case R.id.nav_mail:
				Intent mail = new Intent(Intent.ACTION_SEND);
				mail.setType("message/rfc822");
				mail.putExtra(Intent.EXTRA_EMAIL, new String[] { "support@uploader-app.example" });
				mail.putExtra(Intent.EXTRA_SUBJECT, "Video Uploader application question");
				mail.putExtra(Intent.EXTRA_TEXT, "Question : ");

				try {
					startActivity(Intent.createChooser(mail, "Send mail..."));
				} catch (android.content.ActivityNotFoundException ex) {
					Toast.makeText(MainActivity.this, "There are no email clients installed.", Toast.LENGTH_SHORT)
							.show();
				}
				drawer.closeDrawer(Gravity.LEFT);
				break;
			case R.id.nav_share:
				intent = new Intent();
				intent.setAction(Intent.ACTION_SEND);
				intent.putExtra(
						Intent.EXTRA_TEXT,
						"https://play.google.com/store/apps/details?id=" + mContext.getPackageName());
				intent.setType("text/plain");
				startActivity(intent);
				drawer.closeDrawer(Gravity.LEFT);
				break;
			// Clears stored preferences, then starts the login screen on a cleared top of the
			// stack and finishes this activity so back does not return here.
			case R.id.nav_logout:
				drawer.closeDrawer(Gravity.LEFT);
				PreferenceUtil.clearPref();
				Intent logoutIntent = new Intent(this, LoginActivity.class);
				logoutIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(logoutIntent);
				finish();
				break;
			case R.id.nav_rate:
				rateApp();
				drawer.closeDrawer(Gravity.LEFT);
				break;
			case R.id.nav_policy:
				startActivity(new Intent(
						Intent.ACTION_VIEW,
						Uri.parse("https://policy.uploader-app.example/privacy")));
				drawer.closeDrawer(Gravity.LEFT);
				break;
			case R.id.nav_video_tags:
				startActivity(new Intent(this, VideoTagActivity.class));
				break;
			case R.id.nav_simlar_tags:
				startActivity(new Intent(this, SimilarTagActivity.class));
				break;
		}
		return true;
	}

	/**
	 * Tries the store app through a market: URI first; if no app handles it, the
	 * ActivityNotFoundException falls back to the web listing. NO_HISTORY keeps the store page out
	 * of the back stack, and NEW_DOCUMENT with MULTIPLE_TASK opens it in its own task.
	 */
	private void rateApp() {
		Uri uri = Uri.parse("market://details?id=" + mContext.getPackageName());
		Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
		goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT
				| Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
		MyLog.d(TAG, "package Name  :" + mContext.getPackageName());
		try {
			startActivity(goToMarket);
		} catch (ActivityNotFoundException e) {
			startActivity(new Intent(
					Intent.ACTION_VIEW,
					Uri.parse("http://play.google.com/store/apps/details?id=" + mContext.getPackageName())));
		}
	}

	/**
	 * Accepts a picked video only when a path resolves and either long uploads are allowed or the
	 * video is under the length limit. Only then do the upload button, mFilePath, name and
	 * thumbnail change; a rejected video leaves the earlier pick in place.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			if (requestCode == REQUEST_TAKE_GALLERY_VIDEO) {
				String filepath = getPath(data.getData());
				if (filepath != null) {
					if (isUploadLongVideo || !isLongTimeVideo(filepath)) {
						btnUpload.setVisibility(View.VISIBLE);
						mFilePath = filepath;
						// Keeps the text after the last slash; "/sdcard/Movies/clip.mp4" shows as
						// "clip.mp4".
						String sub = filepath.substring(filepath.lastIndexOf("/") + 1);
						tvFileName.setText(sub);
						Bitmap thumb = ThumbnailUtils.createVideoThumbnail(filepath,
								MediaStore.Video.Thumbnails.MICRO_KIND);
						if (thumb != null) {
							imgThumb.setImageBitmap(thumb);
						} else {
							// The error image stands in when no thumbnail can be built from the
							// file.
							imgThumb.setImageDrawable(getResources().getDrawable(R.drawable.error_image));
						}
					} else {
						Toast.makeText(mContext, getString(R.string.video_more_than_15min), Toast.LENGTH_LONG).show();
						return;
					}
				}
			}
		}
	}

	/**
	 * Returns true when the video is 15 whole minutes or longer. Duration metadata is in
	 * milliseconds and is cut down to whole minutes: 899000 ms gives 14 minutes and passes, while
	 * 900000 ms gives 15 and is rejected. Any failure, such as missing metadata that makes
	 * parseLong throw, also returns true, so unreadable files count as long.
	 */
	private boolean isLongTimeVideo(String filepath) {
		long duration = 15;
		try {
			MediaMetadataRetriever retriever = new MediaMetadataRetriever();
			retriever.setDataSource(mContext, Uri.fromFile(new File(filepath)));
			String time = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
			duration = Long.parseLong(time) / 1000 / 60;
			retriever.release();
		} catch (Exception e) {
			e.printStackTrace();
			return true;
		}
		if (duration > 14) {
			return true;
		}
		return false;
	}

	/**
	 * Resolves a content URI to a file path. It first treats the URI path as a file path and
	 * returns it if that file exists. Otherwise it reads the MediaStore DATA column of the first
	 * query row, and returns null only when the query gives no cursor.
	 */
	public String getPath(Uri uri) {

		File f = new File(uri.getPath());
		if (f.exists()) {
			return f.getAbsolutePath();
		} else {
			String[] projection = { MediaStore.Video.Media.DATA };
			Cursor cursor = getContentResolver().query(uri, projection, null, null, null);
			if (cursor != null) {
				int column_index = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA);
				cursor.moveToFirst();
				String path = cursor.getString(column_index);
				cursor.close();
				return path;
			} else {
				return null;
			}
		}
	}

	/**
	 * Routes clicks for every view registered with this activity in onCreate.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.pickVideo:
				onPickVideoUpload();
				break;
			case R.id.des_zoom:
				showEditDescriptionDialog();
				break;
			case R.id.btnAddTag:
				// Splits on commas and trims each piece, so " a, b ,c" adds the tags "a", "b" and
				// "c". Empty pieces between commas become empty chips, and trailing empty pieces
				// are dropped by String.split.
				String tagStr = edtAddTag.getText().toString().trim();
				String[] tags = tagStr.split(",");
				for (int i = 0; i < tags.length; i++) {
					addVideoTag(tags[i].trim());
				}
				tv_tag_guide.setVisibility(View.VISIBLE);
				// Clearing the field triggers mTagChangeListener, which hides the add button
				// again.
				edtAddTag.setText("");
				break;
			case R.id.clearTags:
				if (flowTags != null) {
					flowTags.removeAllViews();
				}
				break;
			case R.id.tvPublic:
				updateStatus(v);
				mPrivacyMode = "public";
				tvPrivacyContent.setText(R.string.public_explain);
				break;
			case R.id.tvPrivate:
				updateStatus(v);
				mPrivacyMode = "private";
				tvPrivacyContent.setText(R.string.private_explain);
				break;
			case R.id.tvUnlisted:
				updateStatus(v);
				mPrivacyMode = "unlisted";
				tvPrivacyContent.setText(R.string.unlisted_explain);
				break;
			case R.id.btnUpload:
				// The network check runs before the file check, so with no connection the
				// no-internet message shows even when no video is picked.
				if (!Utils.hasNetworkConnection(this)) {
					Toast.makeText(this, getString(R.string.no_internet), Toast.LENGTH_SHORT).show();
					return;
				}
				if (mFilePath.length() > 0) {
					VideoUploadInfo videoInfo = new VideoUploadInfo(edtTitle.getText()
							.toString(), edtDes.getText().toString(), getTagList(), mPrivacyMode, mCategorySelected,
							mFilePath);
					// The upload starts first, then the dialog is shown. Callbacks fired before
					// show() returns are skipped by the isShowing guards.
					YoutubeApiController.uploadVideo(mContext, accessToken, videoInfo, mUploadVideoListener);
					if (mUploadProgressDialog != null && !mUploadProgressDialog.isShowing()) {
						mUploadProgressDialog.show();
						mUploadProgressDialog.setVideoTitle(edtTitle.getText().toString());
					}
				} else {
					Toast.makeText(this, getString(R.string.notice_pick_video), Toast.LENGTH_SHORT).show();
					return;
				}
				break;
		}
	}

	/**
	 * Edits the description in a larger dialog. It copies the current text in, OK copies the
	 * edited text back, and cancel leaves edtDes unchanged.
	 */
	private void showEditDescriptionDialog() {
		final CustomDialogBuilder mCustomDialogBuilder = new CustomDialogBuilder(this);
		mCustomDialogBuilder.setTitle(mContext.getString(R.string.description));
		mCustomDialogBuilder.showHideEditText(true);
		mCustomDialogBuilder.setEditTextContent(edtDes.getText().toString());
		mCustomDialogBuilder.addLeftButton(getString(R.string.string_cancel), new View.OnClickListener() {
			@Override
			public void onClick(View view) {

			}
		});
		mCustomDialogBuilder.addRightButton(getString(R.string.string_ok), new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				String content = mCustomDialogBuilder.getEditTextContent();
				edtDes.setText(content);
			}
		});
		mCustomDialogBuilder.build().show();
	}

	/**
	 * Adds one tappable chip to flowTags. Sizes are converted from dp to pixels by screen density;
	 * at density 2.0 the margins are 20 px and the vertical padding is 10 px.
	 */
	private void addVideoTag(String tag) {
		int s_10dp = (int) (10 * getResources().getDisplayMetrics().density);
		int s_5dp = (int) (5 * getResources().getDisplayMetrics().density);
		int p_10dp = (int) (10 * getResources().getDisplayMetrics().density);
		TextView tvTag = new TextView(this);
		FlowLayout.LayoutParams params = new FlowLayout.LayoutParams(FlowLayout.LayoutParams.WRAP_CONTENT,
				FlowLayout.LayoutParams.WRAP_CONTENT);
		params.setMargins(0, s_10dp, s_10dp, 0);
		tvTag.setPadding(p_10dp, s_5dp, p_10dp, s_5dp);
		tvTag.setBackgroundColor(Color.BLUE);
		tvTag.setTextColor(Color.WHITE);
		tvTag.setText(tag);
		tvTag.setLayoutParams(params);
		// The background resource replaces the blue color set above, so the chip ends up with the
		// tag_shape drawable.
		tvTag.setBackgroundResource(R.drawable.tag_shape);
		flowTags.addView(tvTag);

		tvTag.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Log.d("dung", "click view");
				// removeViewInLayout does not request a new layout itself, so requestLayout
				// follows to reflow the remaining chips.
				flowTags.removeViewInLayout(v);
				flowTags.requestLayout();
				int childCnt = flowTags.getChildCount();
				// The guide text is hidden once the last chip is removed by tapping it.
				if (childCnt == 0) {
					tv_tag_guide.setVisibility(View.GONE);
				}
			}
		});

	}

	/**
	 * Builds the upload's tag list in chip order. It casts every child to TextView, so flowTags
	 * must hold only views added by addVideoTag.
	 */
	private ArrayList<String> getTagList() {
		ArrayList<String> tags = new ArrayList<String>();
		if (flowTags != null && flowTags.getChildCount() > 0) {
			for (int i = 0; i < flowTags.getChildCount(); i++) {
				tags.add(((TextView) flowTags.getChildAt(i)).getText().toString());
			}
		}
		return tags;
	}

	/**
	 * Makes the three privacy labels act as a single-choice group by clearing all of them before
	 * selecting the clicked one.
	 */
	private void updateStatus(View v) {
		tvPublic.setSelected(false);
		tvPrivate.setSelected(false);
		tvUnlisted.setSelected(false);
		v.setSelected(true);
	}

	/**
	 * Set by the vote dialog's checkbox; while false, every back press shows the vote dialog
	 * instead of leaving.
	 */
	private boolean appVoted = false;
	private int pressedBack = 0;

	/**
	 * With appVoted true, the first press shows a toast and schedules a reset 2000 ms later; a
	 * second press within that window brings the count to 2 and exits. Each press below 2
	 * schedules its own reset.
	 */
	@Override
	public void onBackPressed() {
		if (appVoted) {
			pressedBack++;
			if (pressedBack < 2) {
				showToast(R.string.press_again_to_exit);
				new Handler().postDelayed(new Runnable() {

					@Override
					public void run() {
						pressedBack = 0;
					}
				}, 2000);
			} else {
				super.onBackPressed();
			}
		} else {
			showVoteAppDialog();
		}
	}

	/**
	 * Builds the rating prompt from a custom layout used as the dialog title. Checking the box
	 * sets appVoted, agree saves that flag in preferences and opens the store page, and dismiss
	 * closes both the dialog and the activity.
	 */
	private void showVoteAppDialog() {
		final AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		LayoutInflater inflater = LayoutInflater.from(mContext);
		View content = inflater.inflate(R.layout.activity_vote_dialog, null);

		final Button btnAgree = content.findViewById(R.id.agree);
		final CheckBox btnHideMessage = content.findViewById(R.id.checkbox);
		final Button btnDismiss = content.findViewById(R.id.dismiss);

		builder.setCustomTitle(content);

		final Dialog dialog = builder.create();
		dialog.show();

		// handle checkbox
		btnHideMessage.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				appVoted = isChecked;
			}
		});

		// handle click for btn agree
		btnAgree.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				SharedPreferences mPref = MainActivity.this.getSharedPreferences(
						MainActivity.this.getString(R.string.pref_show_vote), MODE_PRIVATE);
				SharedPreferences.Editor mEditor = mPref.edit();
				// Stores the current checkbox state, so agreeing with the box unchecked saves
				// false.
				mEditor.putBoolean(MainActivity.this.getString(R.string.str_show_vote_dialog), appVoted);
				mEditor.apply();
				rateApp();
			}
		});

		// handle click for btn dismiss
		btnDismiss.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Log.d("dung", "click dismiss");
				dialog.dismiss();
				MainActivity.this.finish();
			}
		});
	}

	/**
	 * Shown from onCreate on each creation of the activity. It offers a shortcut to the
	 * similar-tag screen or a plain OK, and either button dismisses it.
	 */
	private void showSimilarTagDialog() {
		final AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		LayoutInflater inflater = LayoutInflater.from(mContext);
		View content = inflater.inflate(R.layout.dialog_show_similar_tag, null);
		builder.setView(content);
		final Dialog dialog = builder.create();

		TextView tvContent = content.findViewById(R.id.tvContent);
		// The notice text is read through the application-wide context rather than this activity.
		tvContent.setText(Application.getGlobalContext().getString(R.string.app_notice));

		Button btnSimilarTag = content.findViewById(R.id.btnSimilarTags);
		Button btnOk = content.findViewById(R.id.btnOk);

		btnSimilarTag.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				mContext.startActivity(new Intent(MainActivity.this, SimilarTagActivity.class));
				dialog.dismiss();
			}
		});

		btnOk.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				dialog.dismiss();
			}
		});
		// Touching outside the dialog also dismisses it, as the OK button does.
		dialog.setCanceledOnTouchOutside(true);

		dialog.show();
	}

}
