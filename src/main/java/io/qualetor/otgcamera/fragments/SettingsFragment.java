/*
 * Builds the settings screen: a toolbar with back controls over a nested fragment frame that first
 * holds a main list (camera entries, hospital names, cloud sync provider and, when kiosk choice is
 * unlocked, kiosk level and system settings shortcuts) and can push a per-camera page with a live
 * preview, pane choice, frame format spinners and video control sliders. Both pages are ListViews
 * backed by SettingsListAdapter, whose rows are either header strings or custom items that hand
 * binding and clicks to handler objects. Camera hardware work is posted to the camera operation
 * queue, and UI work is posted back with runOnUiThread. Camera list changes arrive through
 * onCameraListUpdated, which only acts between onStart and onStop and merges the new list into the
 * rows already shown.
 */
package io.qualetor.otgcamera.fragments;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import io.qualetor.otgcamera.GlobalSettings;
import io.qualetor.otgcamera.KioskMode;
import io.qualetor.otgcamera.MainActivity;
import io.qualetor.otgcamera.R;
import io.qualetor.otgcamera.camera.USBCamera;
import io.qualetor.otgcamera.camera.USBCameraPreferences;
import io.qualetor.otgcamera.camera.USBCameraPreview;
import io.qualetor.otgcamera.camera.UVCDevice;
import io.qualetor.otgcamera.cloudsync.CloudSync;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Arrays;

public class SettingsFragment extends MainActivity.FragmentBase {
	/**
	 * Picks a camera title: the product name if it is non-null and non-empty, else the
	 * manufacturer name under the same test, else the formatted vid/pid string. An empty product
	 * name with manufacturer "X" yields "X".
	 */
	private static String getCameraHumanReadableName(Context context, UVCDevice uvcDevice) {
		if (uvcDevice.productName != null && !uvcDevice.productName.isEmpty()) {
			return uvcDevice.productName;
		}
		if (uvcDevice.manufacturerName != null && !uvcDevice.manufacturerName.isEmpty()) {
			return uvcDevice.manufacturerName;
		}
		return context.getString(R.string.settings_camera_vidpid, uvcDevice.vid, uvcDevice.pid);
	}


	private MainActivity mMainActivity;
	private KioskMode mKioskMode;
	/**
	 * True between onStart and onStop; onCameraListUpdated drops updates while it is false.
	 */
	private boolean mIsActive;
	private SettingsListAdapter mMainSettingsAdapter;
	/**
	 * Set when a camera page is launched and cleared when it is popped; both back controls and
	 * onBackPressed test it to choose between closing the camera page and leaving settings.
	 */
	private SettingsSubfragment mCameraSubfragment;
	/**
	 * Device and preferences for the open camera page; onSubfragmentCreateView reads both when
	 * building that page, so launchCameraSubfragment assigns them before committing the
	 * transaction.
	 */
	private UVCDevice mCameraSubfragmentDevice;
	private USBCameraPreferences mCameraPrefs;
	private LinearLayout mCameraSubfragmentLayout;
	private USBCameraPreview mCameraPreview;
	/**
	 * Cameras currently shown as rows, in the same order as the adapter rows that start at
	 * mCameraListStartIndex.
	 */
	private ArrayList<UVCDevice> mCameras;
	/**
	 * Adapter position right after the camera header; camera rows are inserted from here so they
	 * sit between that header and the hospital header.
	 */
	private int mCameraListStartIndex;

	private Toolbar mToolbar;
	private FragmentManager mNestedFragmentManager;

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			if (rightBackBtn != null)
				rightBackBtn.setVisibility(View.VISIBLE);
		} else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			if (rightBackBtn != null)
				rightBackBtn.setVisibility(View.GONE);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		mMainActivity = MainActivity.getSharedMainActivity();

		mIsActive = false;
		mKioskMode = new KioskMode(mMainActivity);
		View outerLayout = inflater.inflate(R.layout.fragment_settings, container, false);

		SettingsSubfragment mainSettingsFragment = new SettingsSubfragment();
		// The subfragment gets this parent and its layout id before it is committed; its
		// onCreateView calls onSubfragmentCreateView, which builds the main list adapter.
		mainSettingsFragment.initializeSubfragment(this, R.layout.fragment_settings_main);
		mNestedFragmentManager = getChildFragmentManager();
		FragmentTransaction transaction = mNestedFragmentManager.beginTransaction();
		transaction.add(R.id.settings_frame, mainSettingsFragment);
		transaction.commit();

		// Starts empty on each view creation; camera rows are only added by onCameraListUpdated.
		mCameras = new ArrayList<>();

		mToolbar = (Toolbar) outerLayout.findViewById(R.id.settings_toolbar);
		mToolbar.setTitle(R.string.settings_toolbar_title);
		mToolbar.setTitleTextColor(ContextCompat.getColor(getContext(), R.color.settings_text_foreground));
		mToolbar.setNavigationIcon(R.drawable.nav_back_arrow);

		rightBackBtn = outerLayout.findViewById(R.id.rightBackBtn);
		// Both back controls share this rule: close the camera page if one is open, otherwise
		// leave settings through popFragment.
		rightBackBtn.setOnClickListener((view) -> {
			if (mCameraSubfragment != null) {
				popCameraSubfragment();
			} else {
				popFragment();
			}
		});
		mToolbar.setNavigationOnClickListener(view -> {
			if (mCameraSubfragment != null) {
				popCameraSubfragment();
			} else {
				popFragment();
			}
		});
		return outerLayout;
	}

	private View rightBackBtn = null;

	@Override
	public void onResume() {
		super.onResume();
		if (mMainSettingsAdapter != null) {
			mMainSettingsAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Bundles a camera, its preferences and its frame data format list, which is queried once
	 * here. initialized starts false and is set on the first bind, so the format handler runs its
	 * change callback exactly once for that first bind.
	 */
	private static class CameraFrameFormat {
		UVCDevice camera;
		USBCameraPreferences preferences;
		USBCamera.FrameDataFormat[] frameDataFormats;
		boolean initialized;

		CameraFrameFormat(UVCDevice uvcDevice, USBCameraPreferences usbCameraPreferences) {
			camera = uvcDevice;
			preferences = usbCameraPreferences;
			frameDataFormats = uvcDevice.usbCamera.getFrameDataFormatList(uvcDevice.streamingInterface);
			initialized = false;
		}
	}

	/**
	 * Binds one VideoControl to a row with an auto checkbox and a seek bar. User changes are
	 * applied to the control on the camera queue, saved into the shared preferences, and then the
	 * callback runs on the UI thread.
	 */
	private static class ControlHandler extends SettingsListAdapter.CustomItemHandler<USBCamera.VideoControl> {
		USBCameraPreferences mPreferences;
		Runnable mOnPreferencesUpdated;

		public ControlHandler(USBCameraPreferences preferences, Runnable onPreferencesUpdated) {
			mPreferences = preferences;
			mOnPreferencesUpdated = onPreferencesUpdated;
		}

		/**
		 * getCurrent() returning Long.MAX_VALUE is treated as auto mode: the box is checked and
		 * the slider is disabled and parked at the default. Slider positions count steps of getRes
		 * above the minimum, e.g. min 0, res 10, current 50 gives progress 5.
		 */
		private void updateValue(final USBCamera.VideoControl control, CheckBox autoCheckBox, SeekBar seekBar) {
			long val = control.getCurrent();
			if (val == Long.MAX_VALUE) {
				autoCheckBox.setChecked(true);
				seekBar.setEnabled(false);
				seekBar.setProgress((int) ((control.getDefault() - control.getMinValue()) / control.getRes()));
			} else {
				autoCheckBox.setChecked(false);
				seekBar.setEnabled(true);
				seekBar.setProgress((int) ((val - control.getMinValue()) / control.getRes()));
			}
		}

		@Override
		public void setupItemView(View parent, USBCamera.VideoControl control) {

			((TextView) parent.findViewById(R.id.settings_camera_value_editor_title)).setText(control.getTextDescription(parent.getContext()));
			CheckBox autoCheckBox = (CheckBox) parent.findViewById(R.id.settings_camera_value_editor_auto);
			SeekBar seekBar = (SeekBar) parent.findViewById(R.id.settings_camera_value_editor_seekbar);
			// The slider range is the number of steps, e.g. min -10, max 10, res 2 gives a max of
			// 10.
			seekBar.setMax((int) ((control.getMaxValue() - control.getMinValue()) / control.getRes()));
			updateValue(control, autoCheckBox, seekBar);
			// setChecked inside updateValue fires this listener too; the check on the camera queue
			// returns early when the control is already in the requested mode, which stops that
			// echo from writing again.
			autoCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> postOnCameraOperationQueue(() -> {
				if (isChecked == (control.getCurrent() == Long.MAX_VALUE)) {
					return;
				}
				control.setAutoMode(isChecked);
				control.saveToPreferences(mPreferences);
				runOnUiThread(() -> {
					updateValue(control, autoCheckBox, seekBar);
					mOnPreferencesUpdated.run();
				});
			}));
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// Only drags by the user are applied; setProgress calls from updateValue
					// report fromUser false and would otherwise write the value straight back.
					if (!fromUser) {
						return;
					}
					postOnCameraOperationQueue(() -> {
						// Converts the slider step back to a raw value, e.g. min 0, res 10,
						// progress 5 sets 50, then persists it into the preferences object.
						control.setCurrent(control.getMinValue() + progress * control.getRes());
						control.saveToPreferences(mPreferences);
						runOnUiThread(mOnPreferencesUpdated);
					});
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}
			});
		}
	}

	/**
	 * Groups a camera's formats into data format, then frame size, then fps lists, drives three
	 * linked spinners from that tree, and keeps the preferences' format, width, height and fps
	 * pointing at a combination the camera lists.
	 */
	private static class CameraFrameFormatHandler extends SettingsListAdapter.CustomItemHandler<CameraFrameFormat> {
		/**
		 * One data format name with its frame sizes in listed order.
		 */
		private static class CompactFrameDataFormat {
			public String frameDataFormat;
			public ArrayList<CompactFrameFormat> frameFormats;
		}

		/**
		 * One frame size with the fps values listed for it, in the camera's order.
		 */
		private static class CompactFrameFormat {
			public int width;
			public int height;
			public ArrayList<Integer> fpsList;
		}

		private ArrayList<CompactFrameDataFormat> mCompactFrameDataFormats;
		private CompactFrameDataFormat mCurrentFrameDataFormatSelection = null;
		private CompactFrameFormat mCurrentFrameFormatSelection = null;
		USBCameraPreferences mPreferences;
		Runnable mOnPreferencesUpdated;

		private Spinner mDataFormatSpinner;
		private Spinner mFrameSizeSpinner;
		private Spinner mFPSSpinner;

		public CameraFrameFormatHandler(Runnable onPreferencesUpdated) {
			mOnPreferencesUpdated = onPreferencesUpdated;
		}

		/**
		 * Rebuilds the grouped tree from the camera's list and reconciles the preferences with it.
		 * The fallback chain ends at allFormats[0], so the camera must list at least one data
		 * format.
		 */
		private void initialize(CameraFrameFormat frameFormats) {
			mPreferences = frameFormats.preferences;
			USBCamera.FrameDataFormat[] allFormats = frameFormats.frameDataFormats;

			mCurrentFrameDataFormatSelection = null;
			mCurrentFrameFormatSelection = null;
			boolean savePrefs = false;

			// Prefer the saved format, then MJPEG, then the first available one
			USBCamera.FrameDataFormat selectedFormat = null;
			USBCamera.FrameDataFormat defaultFormat = null;
			for (USBCamera.FrameDataFormat format : allFormats) {
				if (format.dataFormat.equals(mPreferences.mFormat)) {
					selectedFormat = format;
				} else if (format.dataFormat.equals("MJPEG")) {
					defaultFormat = format;
				}
			}
			if (selectedFormat == null) {
				if (defaultFormat != null) {
					selectedFormat = defaultFormat;
				} else {
					selectedFormat = allFormats[0];
				}
			}
			mCompactFrameDataFormats = new ArrayList<>();
			for (USBCamera.FrameDataFormat frameDataFormat : allFormats) {
				CompactFrameDataFormat cff = new CompactFrameDataFormat();
				cff.frameDataFormat = frameDataFormat.dataFormat;
				cff.frameFormats = new ArrayList<>();
				CompactFrameFormat cf = null;
				for (USBCamera.FrameFormat frameFormat : frameDataFormat.frameFormats) {
					// Only consecutive entries with the same width and height are merged:
					// 640x480@30, 640x480@15, 1280x720@30 give two sizes, the first with fps [30,
					// 15]. A size that reappears later after a different one becomes a separate
					// entry.
					if (cf == null || frameFormat.getWidth() != cf.width || frameFormat.getHeight() != cf.height) {
						cf = new CompactFrameFormat();
						cf.width = frameFormat.getWidth();
						cf.height = frameFormat.getHeight();
						cf.fpsList = new ArrayList<>();
						cff.frameFormats.add(cf);
					}
					cf.fpsList.add(frameFormat.getFps());
				}
				// Data formats with no frames are kept out of the spinner, and the current
				// selection is only taken from a format that was kept.
				if (cff.frameFormats.size() > 0) {
					if (selectedFormat.dataFormat.equals(cff.frameDataFormat)) {
						mCurrentFrameDataFormatSelection = cff;
					}
					mCompactFrameDataFormats.add(cff);
				}
			}
			// Writes the chosen format back when the stored one was null or not offered by this
			// camera.
			if (mPreferences.mFormat == null || !selectedFormat.dataFormat.equals(mPreferences.mFormat)) {
				mPreferences.mFormat = selectedFormat.dataFormat;
				savePrefs = true;
			}

			// updateFrameFormatSelection comes first in the condition so it always runs; with
			// savePrefs first, a true value would short-circuit it and leave the size and fps
			// unreconciled.
			if (updateFrameFormatSelection() || savePrefs) {
				mOnPreferencesUpdated.run();
			}
		}

		/**
		 * Returns true when it changed the preferences. The saved size is searched in the current
		 * data format; if found, its fps is kept when listed, else the first fps is taken. If the
		 * size is absent, the first size and its first fps are used, e.g. saved 800x600@25 against
		 * [640x480: 30, 15] becomes 640x480@30 and returns true.
		 */
		private boolean updateFrameFormatSelection() {
			for (CompactFrameFormat frameFormat : mCurrentFrameDataFormatSelection.frameFormats) {
				if (mPreferences.mFrameWidth == frameFormat.width && mPreferences.mFrameHeight == frameFormat.height) {
					mCurrentFrameFormatSelection = frameFormat;
					int fpsIdx = mCurrentFrameFormatSelection.fpsList.indexOf(mPreferences.mFps);
					if (fpsIdx < 0) {
						mPreferences.mFps = mCurrentFrameFormatSelection.fpsList.get(0);
						return true;
					}
					return false;
				}
			}
			mCurrentFrameFormatSelection = mCurrentFrameDataFormatSelection.frameFormats.get(0);
			mPreferences.mFrameWidth = mCurrentFrameFormatSelection.width;
			mPreferences.mFrameHeight = mCurrentFrameFormatSelection.height;
			mPreferences.mFps = mCurrentFrameFormatSelection.fpsList.get(0);
			return true;
		}

		/**
		 * Lists the current data format's sizes and selects the current size by its position in
		 * that list; indexOf matches the same CompactFrameFormat object because the class does not
		 * override equals.
		 */
		private void updateSizeSpinner(View itemView) {
			ArrayList<String> allSizes = new ArrayList<>();
			for (CompactFrameFormat cf : mCurrentFrameDataFormatSelection.frameFormats) {
				String resolutionTxt = itemView.getContext().getString(R.string.settings_resolution, cf.width, cf.height);
				allSizes.add(resolutionTxt);
			}
			ArrayAdapter<String> adapter = new ArrayAdapter<>(itemView.getContext(), R.layout.settings_spinner_item, R.id.settings_spinner_text, allSizes);
			adapter.setDropDownViewResource(R.layout.settings_spinner_item);
			mFrameSizeSpinner.setAdapter(adapter);
			mFrameSizeSpinner.setSelection(mCurrentFrameDataFormatSelection.frameFormats.indexOf(mCurrentFrameFormatSelection));
		}

		/**
		 * Selects the fps equal to the saved one; when none matches, position 0 is selected and
		 * its value is written into the preferences so the spinner and the preferences agree.
		 */
		private void updateFpsSpinner(View itemView) {
			ArrayList<String> allFps = new ArrayList<>();
			int selectedFPS = -1;
			for (int idx = 0; idx < mCurrentFrameFormatSelection.fpsList.size(); ++idx) {
				int fps = mCurrentFrameFormatSelection.fpsList.get(idx);
				String fpsTxt = itemView.getContext().getString(R.string.settings_fps, fps);
				allFps.add(fpsTxt);
				if (fps == mPreferences.mFps) {
					selectedFPS = idx;
				}
			}
			if (selectedFPS < 0) {
				selectedFPS = 0;
				mPreferences.mFps = mCurrentFrameFormatSelection.fpsList.get(0);
			}
			ArrayAdapter<String> adapter = new ArrayAdapter<>(itemView.getContext(), R.layout.settings_spinner_item, R.id.settings_spinner_text, allFps);
			mFPSSpinner.setAdapter(adapter);
			mFPSSpinner.setSelection(selectedFPS);
		}

		/**
		 * Runs initialize on every bind, so the grouped lists and current selections are rebuilt
		 * from the item each time the row is shown, before the spinners are filled.
		 */
		@Override
		public void setupItemView(View itemView, CameraFrameFormat frameFormat) {

			initialize(frameFormat);

			mDataFormatSpinner = (Spinner) itemView.findViewById(R.id.settings_camera_data_format_spinner);
			mFrameSizeSpinner = (Spinner) itemView.findViewById(R.id.settings_camera_resolution_spinner);
			mFPSSpinner = (Spinner) itemView.findViewById(R.id.settings_camera_fps_spinner);

			ArrayList<String> allDataFormatNames = new ArrayList<>();
			for (CompactFrameDataFormat dataFormat : mCompactFrameDataFormats) {
				allDataFormatNames.add(dataFormat.frameDataFormat);
			}
			ArrayAdapter<String> adapter = new ArrayAdapter<>(itemView.getContext(), R.layout.settings_spinner_item, R.id.settings_spinner_text, allDataFormatNames);
			adapter.setDropDownViewResource(R.layout.settings_spinner_item);
			mDataFormatSpinner.setAdapter(adapter);
			mDataFormatSpinner.setSelection(allDataFormatNames.indexOf(mCurrentFrameDataFormatSelection.frameDataFormat));

			updateSizeSpinner(itemView);

			updateFpsSpinner(itemView);

			// Selection callbacks can also arrive for the programmatic selections made above, so
			// each listener compares old and new values and only runs the callback on a real
			// change.
			mDataFormatSpinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					// A new data format also picks a size and fps inside it and refills both
					// dependent spinners before the callback runs. The selected row view is passed
					// on only for its context.
					CompactFrameDataFormat prevSelection = mCurrentFrameDataFormatSelection;
					mCurrentFrameDataFormatSelection = mCompactFrameDataFormats.get(position);
					if (prevSelection == mCurrentFrameDataFormatSelection) {
						return;
					}
					mPreferences.mFormat = mCurrentFrameDataFormatSelection.frameDataFormat;
					updateFrameFormatSelection();
					updateSizeSpinner(view);
					updateFpsSpinner(view);
					mOnPreferencesUpdated.run();
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {

				}
			});
			mFrameSizeSpinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					// Snapshots the old values because updateFpsSpinner may also rewrite the fps
					// when the new size does not offer it.
					int prefWidth = mPreferences.mFrameWidth,
							prefHeight = mPreferences.mFrameHeight,
							prefFPS = mPreferences.mFps;
					mCurrentFrameFormatSelection = mCurrentFrameDataFormatSelection.frameFormats.get(position);
					mPreferences.mFrameWidth = mCurrentFrameFormatSelection.width;
					mPreferences.mFrameHeight = mCurrentFrameFormatSelection.height;
					updateFpsSpinner(view);
					if (mPreferences.mFrameWidth != prefWidth || mPreferences.mFrameHeight != prefHeight || mPreferences.mFps != prefFPS) {
						mOnPreferencesUpdated.run();
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {

				}
			});
			mFPSSpinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					int prefFPS = mPreferences.mFps;
					// Positions in the fps spinner match the current size's fpsList, which
					// updateFpsSpinner used to build its labels.
					mPreferences.mFps = mCurrentFrameFormatSelection.fpsList.get(position);
					if (mPreferences.mFps != prefFPS) {
						mOnPreferencesUpdated.run();
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {

				}
			});

			// The first bind of this item runs the callback even without a change; on the camera
			// page that callback is resetCamera, so the camera restarts with the reconciled
			// preferences.
			if (!frameFormat.initialized) {
				frameFormat.initialized = true;
				mOnPreferencesUpdated.run();
			}

		}
	}

	/**
	 * Binds the pane spinner. Positions map to Pane.values()[position] and back through ordinal(),
	 * so the three labels are taken to follow the enum's declaration order.
	 */
	private static class VideoPaneHandler extends SettingsListAdapter.CustomItemHandler<UVCDevice> {
		USBCameraPreferences mPreferences;
		Runnable mOnPreferencesUpdated;

		public VideoPaneHandler(USBCameraPreferences preferences, Runnable onPreferencesUpdated) {
			mPreferences = preferences;
			mOnPreferencesUpdated = onPreferencesUpdated;
		}

		@Override
		public void setupItemView(View itemView, UVCDevice uvcDevice) {
			Spinner videoPaneSpinner = (Spinner) itemView.findViewById(R.id.settings_camera_pane_spinner);
			String[] panes = new String[]{
					itemView.getContext().getString(R.string.settings_pane_auto),
					itemView.getContext().getString(R.string.settings_pane_first),
					itemView.getContext().getString(R.string.settings_pane_second)
			};
			ArrayAdapter<String> adapter = new ArrayAdapter<>(itemView.getContext(), R.layout.settings_spinner_item, R.id.settings_spinner_text, panes);
			videoPaneSpinner.setAdapter(adapter);
			videoPaneSpinner.setSelection(mPreferences.mPane.ordinal());
			videoPaneSpinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					USBCameraPreferences.Pane prevPane = mPreferences.mPane;
					mPreferences.mPane = USBCameraPreferences.Pane.values()[position];
					if (mPreferences.mPane != prevPane) {
						mOnPreferencesUpdated.run();
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});
		}
	}

	/**
	 * One shared handler for all system shortcut rows. Each item is a "label:class" string: the
	 * text before the first colon is shown, and a click launches that activity class in the
	 * com.android.settings package as a launcher main intent.
	 */
	private static class SystemSettingsItemHandler extends SettingsListAdapter.CustomItemHandler<String> {
		private Context context;

		@Override
		public void setupItemView(View itemView, String item) {
			// The context is captured while binding and used later in onClicked.
			context = itemView.getContext();
			// For an item "Display:.DisplaySettings" the row shows "Display", and a click targets
			// the class ".DisplaySettings".
			String settingName = item.split(":")[0];
			TextView settingsName = (TextView) itemView.findViewById(R.id.settings_system_text_view);
			settingsName.setText(settingName);
		}

		@Override
		public void onClicked(String item) {
			Intent intent = new Intent(Intent.ACTION_MAIN, null);
			intent.addCategory(Intent.CATEGORY_LAUNCHER);
			ComponentName cn = new ComponentName("com.android.settings", item.split(":")[1]);
			intent.setComponent(cn);
			context.startActivity(intent);
		}
	}

	/**
	 * Last provider recorded after a successful cloud login; the cloud handler reverts the spinner
	 * to it when a login fails.
	 */
	CloudSync.Provider mCurrentProvider = null;
	CloudSync.ProviderType mCurrentProviderType = null;
	int mAuthCallbackCounter = 0;

	/**
	 * Adapter whose rows are header strings, which are shown but not clickable, or CustomItem
	 * entries. Each distinct custom layout id gets its own view type, so ListView only recycles a
	 * view into a row that uses the same layout.
	 */
	static class SettingsListAdapter extends ArrayAdapter<Object> {

		private static final int ITEM_TYPE_HEADER = 0;
		private static final int ITEM_TYPE_PREDEFINED_COUNT = ITEM_TYPE_HEADER + 1;
		/**
		 * Type 0 is the header and custom types start at 1; getViewTypeCount reports this value,
		 * so types up to 19 fit, which allows at most 19 distinct custom layouts.
		 */
		private static final int ITEM_TYPE_MAX = 20;
		private Context mContext;
		private LayoutInflater mInflater;
		private ArrayList<Integer> mCustomLayoutIds = new ArrayList<>();

		SettingsListAdapter(Context context, Object[] objects) {
			// The array is copied into a new ArrayList because Arrays.asList is fixed-size, and
			// the add, insert and remove calls this adapter relies on need a growable list.
			super(context, -1, new ArrayList<>(Arrays.asList(objects)));
			mContext = context;
			mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getItemViewType(int position) {
			Object object = getItem(position);
			if (object instanceof String) {
				return ITEM_TYPE_HEADER;
			}
			if (object instanceof CustomItem) {
				return ((CustomItem) object).mItemType;
			}
			return -1;
		}

		@Override
		public boolean isEnabled(int position) {
			return getItemViewType(position) != ITEM_TYPE_HEADER;
		}

		/**
		 * setupItemView runs on every bind, including recycled views, so handlers must fully
		 * re-bind or guard one-time setup with a view tag, as the hospital and cloud handlers do.
		 */
		static abstract class CustomItemHandler<T> {
			public abstract void setupItemView(View parent, T item);

			public void onClicked(T item) {
			}
		}

		/**
		 * Pairs a layout id, its view type, a handler and the payload handed to that handler; the
		 * payload cast is unchecked.
		 */
		private static class CustomItem<T> {
			final int mLayoutId;
			final int mItemType;
			final CustomItemHandler<T> mHandler;
			final T mItem;

			CustomItem(int layoutId, int itemType, CustomItemHandler<T> handler, Object item) {
				mLayoutId = layoutId;
				mItemType = itemType;
				mHandler = handler;
				mItem = (T) item;
			}

			void setupItemView(View parent) {
				mHandler.setupItemView(parent, mItem);
			}

			void onClicked() {
				mHandler.onClicked(mItem);
			}
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View itemView = convertView;
			Object itemObject = getItem(position);
			if (itemObject instanceof String) {
				if (convertView == null) {
					itemView = mInflater.inflate(R.layout.settings_header, parent, false);
				}
				((TextView) itemView.findViewById(R.id.settings_header_text)).setText((String) itemObject);
			} else if (itemObject instanceof CustomItem) {
				CustomItem customItem = (CustomItem) itemObject;
				if (convertView == null) {
					itemView = mInflater.inflate(customItem.mLayoutId, parent, false);
				}
				customItem.setupItemView(itemView);
			} else {
				throw new InvalidParameterException("Invalid class");
			}
			return itemView;
		}

		/**
		 * itemType advances together with lid, so a match at index k gives type k + 1, and a new
		 * layout appended at index size also gets size + 1. With layouts [A, B], adding B gives
		 * type 2 and adding C gives type 3. A negative position appends; otherwise the row is
		 * inserted and later rows shift down.
		 */
		void addCustomItem(int itemPosition, int layoutId, CustomItemHandler<?> handler, Object o) {
			// Each distinct layout gets its own view type, numbered after the header type
			int itemType = ITEM_TYPE_HEADER + 1;
			boolean found = false;
			for (int lid = 0; lid < mCustomLayoutIds.size(); ++lid, ++itemType) {
				if (mCustomLayoutIds.get(lid) == layoutId) {
					found = true;
					break;
				}
			}
			if (!found) {
				itemType = mCustomLayoutIds.size() + 1;
				mCustomLayoutIds.add(layoutId);
			}

			CustomItem customItem = new CustomItem(layoutId, itemType, handler, o);
			if (itemPosition < 0) {
				add(customItem);
			} else {
				insert(customItem, itemPosition);
			}
		}

		/**
		 * Matches the payload by identity, removes only the first match, and reports whether a row
		 * was removed.
		 */
		boolean removeCustomItem(Object o) {
			for (int itemIdx = 0; itemIdx < getCount(); ++itemIdx) {
				Object item = getItem(itemIdx);
				if (item == null) {
					continue;
				}
				if (item instanceof CustomItem) {
					CustomItem customItem = (CustomItem) item;
					if (customItem.mItem == o) {
						remove(item);
						return true;
					}
				}
			}
			return false;
		}

		/**
		 * Returns the payload's class, or null for headers and for items without a payload.
		 */
		Class getCustomItemClass(int index) {
			Object item = getItem(index);
			if (item instanceof CustomItem) {
				CustomItem customItem = (CustomItem) item;
				if (customItem.mItem != null) {
					return customItem.mItem.getClass();
				}
			}
			return null;
		}

		/**
		 * Returns the payload itself, or null for headers and for items without a payload.
		 */
		Object getCustomItem(int index) {
			Object item = getItem(index);
			if (item instanceof CustomItem) {
				CustomItem customItem = (CustomItem) item;
				if (customItem.mItem != null) {
					return customItem.mItem;
				}
			}
			return null;
		}

		/**
		 * Headers are ignored; custom items forward to their handler, whose default onClicked does
		 * nothing.
		 */
		void customItemClicked(int index) {
			Object item = getItem(index);
			if (item instanceof CustomItem) {
				CustomItem customItem = (CustomItem) item;
				customItem.onClicked();
			}
		}

		@Override
		public int getViewTypeCount() {
			return ITEM_TYPE_MAX;
		}
	}


	/**
	 * Spinner position p stands for KioskLevel.values()[p + 1], so the level at ordinal 0 is never
	 * offered. When the level is none, the spinner is hidden and a text is shown instead.
	 */
	SettingsListAdapter.CustomItemHandler<Object> mKioskModeLevelHandler = new SettingsListAdapter.CustomItemHandler<Object>() {

		@Override
		public void setupItemView(View parent, Object item) {
			String[] kioskModeLevelNames = new String[]{
					getString(R.string.kiosk_mode_level_device_admin),
					getString(R.string.kiosk_mode_level_lock_task),
					getString(R.string.kiosk_mode_level_autostart)
			};

			Spinner kioskModeSpinner = (Spinner) parent.findViewById(R.id.settings_kiosk_mode_spinner);
			kioskModeSpinner.setAdapter(new ArrayAdapter<>(parent.getContext(), R.layout.settings_spinner_item, R.id.settings_spinner_text, kioskModeLevelNames));

			TextView kioskModeText = (TextView) parent.findViewById(R.id.settings_kiosk_mode_none_text);

			KioskMode.KioskLevel kioskMode = mKioskMode.getKioskLevel();
			if (kioskMode == KioskMode.KioskLevel.none) {
				kioskModeSpinner.setVisibility(View.GONE);
				kioskModeText.setVisibility(View.VISIBLE);
			} else {
				kioskModeSpinner.setVisibility(View.VISIBLE);
				kioskModeText.setVisibility(View.GONE);
				kioskModeSpinner.setSelection(kioskMode.ordinal() - 1);
				kioskModeSpinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
						KioskMode.KioskLevel prevMode = mKioskMode.getKioskLevel();
						KioskMode.KioskLevel latestMode = KioskMode.KioskLevel.values()[position + 1];
						if (latestMode == prevMode) {
							return;
						}
						// When setKioskLevel refuses the change, the spinner is put back on the
						// previous level; on success the level is saved and the lock is applied to
						// the activity.
						if (mKioskMode.setKioskLevel(latestMode)) {
							mKioskMode.saveKioskLevelToPreferences();
							mKioskMode.setActivityLock(mMainActivity);
						} else {
							kioskModeSpinner.setSelection(prevMode.ordinal() - 1);
						}
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
					}
				});
			}
		}
	};


	/**
	 * Both fields are refilled from GlobalSettings on every bind, but the text watchers are
	 * attached only once per row view, as marked by the tag; without that guard a recycled view
	 * would gather duplicate watchers. On later binds, setText triggers the existing watchers,
	 * which write the same value back.
	 */
	SettingsListAdapter.CustomItemHandler<Object> mHospitalNameHandler = new SettingsListAdapter.CustomItemHandler<Object>() {

		@Override
		public void setupItemView(View parent, Object item) {
			EditText hospitalNameEditText = (EditText) parent.findViewById(R.id.settings_hospital_name);
			EditText hospitalUnitNameEditText = (EditText) parent.findViewById(R.id.settings_hospital_unit_name);
			hospitalNameEditText.setText(GlobalSettings.getString(getContext(), GlobalSettings.Name.Hospital, ""));
			hospitalUnitNameEditText.setText(GlobalSettings.getString(getContext(), GlobalSettings.Name.HospitalUnit, ""));

			if (parent.getTag(R.id.settings_hospital_name) != null) {
				return;
			}

			hospitalNameEditText.addTextChangedListener(new TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {

				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {

				}

				@Override
				public void afterTextChanged(Editable s) {
					// Every edit persists the whole current text, so there is no separate save
					// step.
					GlobalSettings.putString(getContext(), GlobalSettings.Name.Hospital, s.toString());
				}
			});
			hospitalUnitNameEditText.addTextChangedListener(new TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {

				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {

				}

				@Override
				public void afterTextChanged(Editable s) {
					GlobalSettings.putString(getContext(), GlobalSettings.Name.HospitalUnit, s.toString());
				}
			});

			parent.setTag(R.id.settings_hospital_name, new Object());
		}
	};

	/**
	 * All setup runs once per row view, guarded by the tag, so later rebinds do not reset the
	 * spinner. Spinner positions serve as provider indices, both in ui_login(index) and in
	 * setSelection(provider.ordinal()).
	 */
	SettingsListAdapter.CustomItemHandler<Object> mCloudSyncHandler = new SettingsListAdapter.CustomItemHandler<Object>() {

		@Override
		public void setupItemView(View parent, Object item) {
			if (parent.getTag(R.id.settings_sp_spinner) != null) {
				return;
			}

			Spinner spinner = (Spinner) parent.findViewById(R.id.settings_sp_spinner);
			String cloudLabels[] = CloudSync.ui_get_providers(parent.getContext());
			ArrayAdapter<String> adapter = new ArrayAdapter<>(parent.getContext(), R.layout.settings_spinner_item, R.id.settings_spinner_text, cloudLabels);
			spinner.setAdapter(adapter);

			Button logOutBtn = (Button) parent.findViewById(R.id.settings_logout_button);
			// Logging out moves the spinner back to position 0, which the selection listener
			// treats as the entry without a logout button.
			logOutBtn.setOnClickListener((view) -> {
				CloudSync.logout();

				spinner.setSelection(0);
				spinner.setEnabled(true);
				logOutBtn.setVisibility(View.GONE);
			});

			spinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> adapterView, View view, int index, long l) {
					// A failed login reverts to the last recorded provider, or to position 0 if
					// none was recorded; a successful one records the provider and shows the
					// logout button unless index 0 was chosen.
					if (!CloudSync.ui_login(index, parent.getContext())) {
						spinner.setSelection(mCurrentProvider == null ? 0 : mCurrentProvider.ordinal());
					} else {
						mCurrentProvider = CloudSync.ui_get_current_provider();
						logOutBtn.setVisibility(index == 0 ? View.GONE : View.VISIBLE);
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> adapterView) {
				}
			});

			// The listener is attached first, so the callback for this initial selection can go
			// through ui_login just like a user's choice.
			CloudSync.Provider currProvider = CloudSync.ui_get_current_provider();
			if (currProvider != CloudSync.Provider.None) {
				logOutBtn.setVisibility(View.VISIBLE);
			}
			spinner.setSelection(currProvider.ordinal());

			parent.setTag(R.id.settings_sp_spinner, new Object());
		}
	};

	/**
	 * Camera list row: the title comes from getCameraHumanReadableName and the subtitle combines
	 * vid/pid with the serial number, or a not-available text when the serial is null or empty. A
	 * click opens that camera's page.
	 */
	SettingsListAdapter.CustomItemHandler<UVCDevice> mCameraItemHandler = new SettingsListAdapter.CustomItemHandler<UVCDevice>() {
		@Override
		public void setupItemView(View parent, UVCDevice uvcDevice) {
			String cameraVIDPIDText = getContext().getString(R.string.settings_camera_vidpid,
					uvcDevice.vid, uvcDevice.pid);
			String cameraTitleText = getCameraHumanReadableName(getContext(), uvcDevice);
			String cameraSubtitleText = getContext().getString(R.string.settings_camera_subtitle,
					cameraVIDPIDText,
					uvcDevice.serialNumber == null || uvcDevice.serialNumber.isEmpty() ? getContext().getString(R.string.settings_camera_na) : uvcDevice.serialNumber);
			((TextView) parent.findViewById(R.id.settings_main_list_item_camera_name)).setText(cameraTitleText);
			((TextView) parent.findViewById(R.id.settings_main_list_item_camera_subtitle)).setText(cameraSubtitleText);
		}

		@Override
		public void onClicked(UVCDevice item) {
			launchCameraSubfragment(item);
		}
	};

	/**
	 * Saves all preferences, then restarts streaming on the camera queue. The fields are copied
	 * into locals first because the queued task runs later, after popCameraSubfragment may have
	 * cleared them.
	 */
	private void resetCamera() {
		UVCDevice uvcDevice = mCameraSubfragmentDevice;
		USBCameraPreferences preferences = mCameraPrefs;
		USBCameraPreview preview = mCameraPreview;
		USBCameraPreferences.saveToPreferences(mMainActivity);
		postOnCameraOperationQueue(() -> {
			preview.setUSBCamera(null);
			switch (uvcDevice.state) {
				case stateVideoStarted:
					// A started camera is stopped and marked initialized, then falls through so
					// the restart below runs.
					uvcDevice.usbCamera.stopStreaming();
					uvcDevice.state = UVCDevice.State.stateVideoInitialized;
				case stateVideoInitialized:
					break;
				case stateVideoError:
					// For a camera in error, streaming only restarts if cameraResetError succeeds
					// and leaves the state initialized; any other state skips the restart.
					if (!mMainActivity.cameraResetError(uvcDevice)) {
						return;
					}
					break;
				default:
			}
			if (uvcDevice.state == UVCDevice.State.stateVideoInitialized) {
				uvcDevice.startStreaming(preferences, null, 1);
				uvcDevice.usbCamera.readPreferences(preferences);
				preview.setUSBCamera(uvcDevice.usbCamera);
			}
		});
	}

	/**
	 * Builds the adapter for whichever page was inflated; called from
	 * SettingsSubfragment.onCreateView with that page's layout id.
	 */
	private void onSubfragmentCreateView(int layoutId, View view) {
		if (layoutId == R.layout.fragment_settings_main) {
			ListView mainSettingsList = (ListView) view.findViewById(R.id.settings_main_list);

			mMainSettingsAdapter = new SettingsListAdapter(getContext(), new Object[]{});


			mMainSettingsAdapter.add(getString(R.string.settings_camera_header));
			// The count right after the camera header is the insertion point for camera rows; the
			// sections added next follow it, and camera inserts shift them down.
			int index = mMainSettingsAdapter.getCount();
			mCameraListStartIndex = index;
			mMainSettingsAdapter.add(getString(R.string.settings_hospital_header));
			mMainSettingsAdapter.addCustomItem(-1, R.layout.settings_hospital_item, mHospitalNameHandler, null);
			mMainSettingsAdapter.add(getString(R.string.settings_cloud_header));
			mMainSettingsAdapter.addCustomItem(-1, R.layout.settings_cloud_sync_item, mCloudSyncHandler, null);
			// The kiosk and system sections are decided when the view is built; a later change to
			// mIsChoiceUnlocked only shows up once the page is rebuilt.
			if (KioskMode.mIsChoiceUnlocked) {
				mMainSettingsAdapter.add(getString(R.string.settings_kiosk_mode_header));
				mMainSettingsAdapter.addCustomItem(-1, R.layout.settings_kiosk_mode_item, mKioskModeLevelHandler, null);
				mMainSettingsAdapter.add(getString(R.string.settings_system_header));
				SystemSettingsItemHandler systemSettingsItemHandler = new SystemSettingsItemHandler();
				for (String systemSetting : getResources().getStringArray(R.array.settings_system_items)) {
					mMainSettingsAdapter.addCustomItem(-1, R.layout.settings_system_item, systemSettingsItemHandler, systemSetting);
				}
			}

			mainSettingsList.setAdapter(mMainSettingsAdapter);

			// Clicks are forwarded by position; header rows are disabled and customItemClicked
			// ignores them anyway.
			mainSettingsList.setOnItemClickListener((parent, v, position, id) -> {
				mMainSettingsAdapter.customItemClicked(position);
			});
		} else if (layoutId == R.layout.fragment_settings_camera) {
			// Camera page: relies on mCameraSubfragmentDevice and mCameraPrefs, which
			// launchCameraSubfragment set before committing this page.
			mCameraPreview = (USBCameraPreview) view.findViewById(R.id.settings_camera_preview_pane);
			mCameraSubfragmentLayout = (LinearLayout) view.findViewById(R.id.settings_camera_layout);
			ListView cameraSettingsList = (ListView) view.findViewById(R.id.settings_camera_list);

			SettingsListAdapter cameraSettingsAdapter = new SettingsListAdapter(getContext(), new Object[]{});

			// A pane change only saves preferences, while a frame format change restarts the
			// camera through resetCamera. Control rows only save, since ControlHandler has already
			// applied the value to the control.
			cameraSettingsAdapter.addCustomItem(-1, R.layout.settings_camera_pane_item, new VideoPaneHandler(mCameraPrefs, () -> {
				USBCameraPreferences.saveToPreferences(mMainActivity);
			}), mCameraSubfragmentDevice);

			cameraSettingsAdapter.addCustomItem(-1, R.layout.settings_camera_frame_format_item,
					new CameraFrameFormatHandler(() -> {
						resetCamera();
					}), new CameraFrameFormat(mCameraSubfragmentDevice, mCameraPrefs));


			cameraSettingsAdapter.add(getString(R.string.settings_camera_controls_header));
			// One value editor row per control, each with its own handler over the same
			// preferences object.
			for (USBCamera.VideoControl control : mCameraSubfragmentDevice.usbCamera.getVideoControls()) {
				cameraSettingsAdapter.addCustomItem(-1, R.layout.settings_camera_value_editor,
						new ControlHandler(mCameraPrefs, () -> {
							USBCameraPreferences.saveToPreferences(mMainActivity);
						}), control);
			}

			cameraSettingsList.setAdapter(cameraSettingsAdapter);

			// Sets the initial layout direction; later rotations are handled by
			// onOrientationChanged.
			mCameraSubfragmentLayout.setOrientation(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);

			View resetButton = view.findViewById(R.id.settings_camera_defaults);
			// Resets the preferences, restarts the camera, then rebinds the rows through the
			// camera queue and the UI thread, so the refresh is queued after the restart task that
			// resetCamera posted.
			resetButton.setOnClickListener((v) -> {
				mCameraPrefs.resetToDefaults();
				resetCamera();
				postOnCameraOperationQueue(() -> runOnUiThread(cameraSettingsAdapter::notifyDataSetChanged));
			});
		}
	}

	@Override
	public void onStart() {
		// Marks the fragment active before asking the activity to resend the camera list, since
		// onCameraListUpdated ignores calls while inactive.
		super.onStart();
		mIsActive = true;

		mMainActivity.sendCameraUpdateToFragment();
	}

	@Override
	public void onStop() {
		// Cleared before the parent's onStop so updates that arrive during teardown are already
		// dropped.
		mIsActive = false;
		super.onStop();
	}

	@Override
	public void onCameraListUpdated(ArrayList<UVCDevice> uvcDevices) {
		if (!mIsActive) {
			return;
		}
		ArrayList<UVCDevice> streamingCameras = new ArrayList<>();
		ArrayList<UVCDevice> allCameras = new ArrayList<>();
		for (UVCDevice entry : uvcDevices) {
			switch (entry.state) {
				case statePermissionNotAsked:
				case statePermissionAsked:
				case statePermissionGranted:
				case statePermissionDenied:
					break;
				case stateVideoError:
					if (entry.errorCode != 12) {
						allCameras.add(entry);
					}
					break;
				case stateVideoInitialized:
					// No break here: initialized devices fall through into default and are also
					// added to allCameras.
					streamingCameras.add(entry);
				default:
					allCameras.add(entry);
			}
		}
		runOnUiThread(() -> {
			if (mCameraSubfragmentDevice != null) {
				int index = allCameras.indexOf(mCameraSubfragmentDevice);
				if (index < 0) {
					popCameraSubfragment();
				}
			}
			// The index only advances when nothing was removed, since removal shifts the next
			// camera into the same slot.
			for (int camIdx = 0; camIdx < mCameras.size(); ) {
				UVCDevice camera = mCameras.get(camIdx);
				int index = allCameras.indexOf(camera);
				if (index < 0) {
					mMainSettingsAdapter.removeCustomItem(camera);
					mCameras.remove(camIdx);
				} else {
					++camIdx;
				}
			}

			// Walks the new list and inserts wherever the shown camera at idx differs. Shown [A,
			// C] with new [A, B, C]: idx 0 matches A, idx 1 inserts B at mCameraListStartIndex +
			// 1, and idx 2 matches C.
			int idx = 0;
			for (UVCDevice uvcDevice : allCameras) {
				if (idx >= mCameras.size() || uvcDevice != mCameras.get(idx)) {
					mMainSettingsAdapter.addCustomItem(mCameraListStartIndex + idx, R.layout.settings_camera_list_item, mCameraItemHandler, uvcDevice);
					mCameras.add(idx, uvcDevice);
				}
				++idx;
			}

			// If the open page's device is initialized, streaming restarts on the queue with
			// locals captured now, so the task does not depend on fields that can change before it
			// runs.
			if (mCameraSubfragmentDevice != null) {
				int index = streamingCameras.indexOf(mCameraSubfragmentDevice);
				if (index >= 0) {
					UVCDevice uvcDevice = mCameraSubfragmentDevice;
					USBCameraPreferences preferences = mCameraPrefs;
					USBCameraPreview preview = mCameraPreview;
					postOnCameraOperationQueue(() -> {
						if (uvcDevice.state == UVCDevice.State.stateVideoError) {
							if (!mMainActivity.cameraResetError(uvcDevice)) {
								return;
							}
						}
						uvcDevice.startStreaming(preferences, null, 1);
						uvcDevice.usbCamera.readPreferences(preferences);
						preview.setUSBCamera(uvcDevice.usbCamera);
					});
				}
			}
		});
	}

	/**
	 * Hides the keyboard, then does nothing if a camera page is already open or the device has no
	 * USB camera. Otherwise it sets up the page state and the title, applies the preferences to
	 * the camera on the queue, and only then commits the page on the UI thread under the "camera"
	 * back stack entry that popBackStack removes.
	 */
	private void launchCameraSubfragment(UVCDevice uvcDevice) {
		dismissVirtualKeyboard();
		if (mCameraSubfragment != null || uvcDevice == null || uvcDevice.usbCamera == null) {
			return;
		}

		mCameraSubfragment = new SettingsSubfragment();
		mCameraSubfragment.initializeSubfragment(this, R.layout.fragment_settings_camera);

		mCameraSubfragmentDevice = uvcDevice;
		mCameraPrefs = USBCameraPreferences.getPreferencesForCamera(uvcDevice.vid, uvcDevice.pid, uvcDevice.serialNumber, true);

		// Device defaults are applied to the freshly loaded preferences before anything reads
		// them.
		uvcDevice.setDefaultPreferences(mCameraPrefs);

		mToolbar.setTitle(getContext().getString(R.string.settings_camera_title,
				getCameraHumanReadableName(getContext(), uvcDevice),
				uvcDevice.serialNumber == null || uvcDevice.serialNumber.isEmpty() ? getContext().getString(R.string.settings_camera_na) : uvcDevice.serialNumber));

		USBCameraPreferences usbCameraPreferences = mCameraPrefs;
		postOnCameraOperationQueue(() -> {
			if (uvcDevice.usbCamera != null) {
				uvcDevice.usbCamera.readPreferences(usbCameraPreferences);
			}
			runOnUiThread(() -> {
				FragmentTransaction transaction = mNestedFragmentManager.beginTransaction();
				transaction.add(R.id.settings_frame, mCameraSubfragment);
				transaction.addToBackStack("camera");
				transaction.commit();
			});
		});
	}

	/**
	 * Detaches the preview and clears the page state at once, so the back controls again leave
	 * settings. Streaming is stopped on the queue through a local copy of the device, because the
	 * field is cleared before that task runs.
	 */
	private void popCameraSubfragment() {
		mCameraPreview.setUSBCamera(null);
		mCameraSubfragment = null;
		mCameraSubfragmentLayout = null;
		UVCDevice camera = mCameraSubfragmentDevice;
		postOnCameraOperationQueue(() -> {
			if (camera.usbCamera != null && camera.state == UVCDevice.State.stateVideoStarted) {
				camera.usbCamera.stopStreaming();
				camera.state = UVCDevice.State.stateVideoInitialized;
			}
		});
		mCameraSubfragmentDevice = null;
		mNestedFragmentManager.popBackStack();
		mToolbar.setTitle(R.string.settings_toolbar_title);
	}

	@Override
	public boolean onBackPressed() {
		if (mCameraSubfragment != null) {
			popCameraSubfragment();
			return true;
		}
		return false;
	}

	@Override
	public void onOrientationChanged(boolean isPortrait) {
		// Only the camera page has this layout, and the field is null whenever that page is
		// closed.
		if (mCameraSubfragmentLayout != null) {
			mCameraSubfragmentLayout.setOrientation(isPortrait ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
		}
	}

	private void dismissVirtualKeyboard() {
		// Nothing is done when no view has focus, since hiding the keyboard needs a window token
		// from a focused view.
		View focusedView = getActivity().getCurrentFocus();
		if (focusedView != null) {
			InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
		}
	}

	@Override
	public void onFragmentBecameInvisible() {
		super.onFragmentBecameInvisible();
		dismissVirtualKeyboard();
	}

	/**
	 * Plain child fragment that inflates the layout it was given and hands the view to its parent
	 * to populate. The parent and layout id are set by initializeSubfragment before the fragment
	 * is added.
	 */
	public static class SettingsSubfragment extends Fragment {
		private SettingsFragment mParentFragment;
		private int mLayoutId;

		public void initializeSubfragment(SettingsFragment parent, int layoutId) {
			mParentFragment = parent;
			mLayoutId = layoutId;
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View view = inflater.inflate(mLayoutId, container, false);
			if (mParentFragment != null) {
				mParentFragment.onSubfragmentCreateView(mLayoutId, view);
			}
			return view;
		}
	}

}
