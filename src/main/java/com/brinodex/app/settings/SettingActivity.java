/*
 * Settings screen that binds each row and switch to a stored Settings2 value and pushes changes to
 * the running core service through CoreServiceHandle.instance. initViews finds every view, seeds
 * each label or switch from storage and attaches listeners. It ends with loadModeSelection, whose
 * applyTheme call touches nearly every view field, so that call must stay after the fields are
 * assigned. Row clicks open pickers or dialogs; the chosen values reach private handlers that
 * write the setting, notify the service and refresh the label. The theme choice lives both in
 * modeSelection and in three boolean settings that onClick keeps one-of-three.
 */
package com.brinodex.app.settings;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.ui.BannerController;
import app.base.AppResourceIds;
import app.base.BaseActivity;
import app.base.BaseApplication;
import app.base.DrawableIds;
import app.base.LayoutIds;
import app.base.ProStatus;
import app.base.ResourceIds;
import com.brinodex.app.service.CoreServiceHandle;
import com.brinodex.app.view.CommonTitleView;
import com.brinodex.app.view.CustomSwitch;
import dialog.ConfirmDialog;
import dialog.PortInputDialog;
import ui.AppUtils;
import listener.BatterySwitchListener;
import listener.CancelConfirmListener;
import listener.ConfirmSwitchListener;
import listener.ConnectionLimitListener;
import listener.DownloadLimitListener;
import listener.PortEnteredListener;
import listener.PositiveConfirmListener;
import listener.SaveFolderListener;
import listener.SdkFeatureListener;
import listener.BackgroundVideoSwitchListener;
import listener.ResumeAudioSwitchListener;
import app.dialogs.DirectoryNavigatorView;
import app.ui.dialog.ProgressPickerDialog;
import app.ads.request.StorageLocations;
import app.util2.DownloadFolders;
import app.util2.Settings2;
import app.util2.ThemeColors;
import app.util2.TitledAlertBuilder;

import java.io.File;

public class SettingActivity extends BaseActivity implements View.OnClickListener {
	// 0 = system theme, 1 = light theme, 2 = dark theme
	private int modeSelection;
	private CommonTitleView titleView;
	private LinearLayout rootLayout;
	private View headerBackground;
	/**
	 * Most of these labels and icons are looked up once in initViews and afterwards only recolored
	 * by applyTheme.
	 */
	private TextView sectionHeaderText, sectionTextN, sectionTextO, sectionTextP, themeTextQ, sectionTextR, sectionTextT, sectionTextV, sectionTextX, sdkFeatureLabel, optionLabelJ;
	private TextView secondaryLabel, optionLabelF, optionLabelH, sectionTextZ, optionLabelK, optionLabelM, chevronE;
	private ImageView modeOneIcon, modeTwoIcon, modeZeroIcon, iconU, iconW, iconY, chevronD, chevronG;
	private CustomSwitch confirmSwitch, sdkFeatureSwitch, batteryOptSwitch, switchL, switchN;
    /**
     * Value labels that the update*Text methods and onPortEntered rewrite whenever the stored
     * value changes.
     */
    private TextView uploadLimitText, connectionLimitText, downloadLimitText, portText;

	@Override
	protected int getLayoutRes() {
		return LayoutIds.layoutSettings;
	}

	@Override
	protected void initViews(Bundle savedInstanceState) {
		modeOneIcon = (ImageView) findViewById(ResourceIds.lightModeCheck);
		modeTwoIcon = (ImageView) findViewById(ResourceIds.darkModeCheck);
		modeZeroIcon = (ImageView) findViewById(ResourceIds.systemModeCheck);
		titleView = (CommonTitleView) findViewById(ResourceIds.commonTitle);
		headerBackground = findViewById(ResourceIds.headerBackground);
		titleView.setTitle(getString(AppResourceIds.settingsTitle));
		rootLayout = (LinearLayout) findViewById(ResourceIds.rootLayout);
		sectionHeaderText = (TextView) findViewById(ResourceIds.sectionHeaderText);
		findViewById(ResourceIds.lightModeRow).setOnClickListener(this);
		findViewById(ResourceIds.darkModeRow).setOnClickListener(this);
		findViewById(ResourceIds.systemModeRow).setOnClickListener(this);
		sectionTextN = (TextView) findViewById(ResourceIds.sectionTextN);
		sectionTextO = (TextView) findViewById(ResourceIds.sectionTextO);
		sectionTextP = (TextView) findViewById(ResourceIds.sectionTextP);
		themeTextQ = (TextView) findViewById(ResourceIds.themeTextQ);
		sectionTextR = (TextView) findViewById(ResourceIds.sectionTextR);
		confirmSwitch = (CustomSwitch) findViewById(ResourceIds.confirmSwitch);
		portText = (TextView) findViewById(ResourceIds.portText);
		downloadLimitText = (TextView) findViewById(ResourceIds.downloadLimitText);
		sectionTextT = (TextView) findViewById(ResourceIds.sectionTextT);
		iconU = (ImageView) findViewById(ResourceIds.iconU);
		setupConfirmSwitch();
		findViewById(ResourceIds.downloadLimitRow).setOnClickListener(this);
		updateDownloadLimitText(Settings2.downloadLimit.read(this));
		findViewById(ResourceIds.uploadLimitRow).setOnClickListener(this);
		uploadLimitText = (TextView) findViewById(ResourceIds.uploadLimitText);
		sectionTextV = (TextView) findViewById(ResourceIds.sectionTextV);
		iconW = (ImageView) findViewById(ResourceIds.iconW);
		updateUploadLimitText(Settings2.uploadLimit.read(BaseApplication.getInstance()));
		sectionTextX = (TextView) findViewById(ResourceIds.sectionTextX);
		findViewById(ResourceIds.connectionLimitRow).setOnClickListener(this);
		connectionLimitText = (TextView) findViewById(ResourceIds.connectionLimitText);
		iconY = (ImageView) findViewById(ResourceIds.iconY);
		sectionTextZ = (TextView) findViewById(ResourceIds.sectionTextZ);
		sdkFeatureLabel = (TextView) findViewById(ResourceIds.sdkFeatureLabel);
		sdkFeatureSwitch = (CustomSwitch) findViewById(ResourceIds.sdkFeatureSwitch);
		secondaryLabel = (TextView) findViewById(ResourceIds.secondaryLabel);
		chevronD = (ImageView) findViewById(ResourceIds.chevronD);
		chevronE = (TextView) findViewById(ResourceIds.chevronE);
		optionLabelF = (TextView) findViewById(ResourceIds.optionLabelF);
		chevronG = (ImageView) findViewById(ResourceIds.chevronG);
		optionLabelH = (TextView) findViewById(ResourceIds.optionLabelH);
		batteryOptSwitch = (CustomSwitch) findViewById(ResourceIds.batteryOptSwitch);
		optionLabelJ = (TextView) findViewById(ResourceIds.optionLabelJ);
		optionLabelK = (TextView) findViewById(ResourceIds.optionLabelK);
		switchL = (CustomSwitch) findViewById(ResourceIds.switchL);
		optionLabelM = (TextView) findViewById(ResourceIds.optionLabelM);
		switchN = (CustomSwitch) findViewById(ResourceIds.switchN);
		updateConnectionLimitText(Settings2.autoManageLimit.read(BaseApplication.getInstance()));
		setupSdkFeature();
		setupBatterySwitch();
		findViewById(ResourceIds.downloadFolderRow).setOnClickListener(this);
		findViewById(ResourceIds.portRow).setOnClickListener(this);
		// The port is shown as plain digits, and showPortDialog later seeds its dialog from this
		// text rather than reading storage again.
		portText.setText(String.valueOf(Settings2.tcpPort.read(BaseApplication.getInstance())));
		setupSwitchL();
		setupSwitchN();
		// Runs last because updateModeIcons calls applyTheme, which dereferences almost every
		// field assigned above; calling it earlier would hit null fields.
		loadModeSelection();
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();
		if (id == ResourceIds.lightModeRow && modeSelection != 1) {
			// All three flags are written on each change so that exactly one is true, which
			// matches the priority order loadModeSelection reads them in.
			Settings2.systemThemeEnabled.write(this, false);
			Settings2.darkThemeEnabled.write(this, false);
			Settings2.lightThemeEnabled.write(this, true);
			modeSelection = 1;
			updateModeIcons();
		} else if (id == ResourceIds.darkModeRow && modeSelection != 2) {
			Settings2.systemThemeEnabled.write(this, false);
			Settings2.darkThemeEnabled.write(this, true);
			Settings2.lightThemeEnabled.write(this, false);
			modeSelection = 2;
			updateModeIcons();
		} else if (id == ResourceIds.systemModeRow && modeSelection != 0) {
			Settings2.systemThemeEnabled.write(this, true);
			Settings2.darkThemeEnabled.write(this, false);
			Settings2.lightThemeEnabled.write(this, false);
			modeSelection = 0;
			updateModeIcons();
		} else if (id == ResourceIds.downloadFolderRow) {
			showFolderPicker();
		} else if (id == ResourceIds.portRow) {
			showPortDialog();
		} else if (id == ResourceIds.downloadLimitRow) {
			// Each limit picker starts at the stored value. Download and connection pickers get
			// listener objects holding this activity, while the upload picker uses a lambda that
			// goes straight to onUploadLimitChanged.
			ProgressPickerDialog picker = new ProgressPickerDialog(this);
			picker.setSelectedValue(Settings2.downloadLimit.read(this));
			picker.setListener(new DownloadLimitListener(this));
			picker.show();
		} else if (id == ResourceIds.uploadLimitRow) {
			ProgressPickerDialog picker = new ProgressPickerDialog(this);
			picker.setSelectedValue(Settings2.uploadLimit.read(this));
			picker.setListener(limit -> onUploadLimitChanged(limit));
			picker.show();
		} else if (id == ResourceIds.connectionLimitRow) {
			ProgressPickerDialog progressPicker = new ProgressPickerDialog(this);
			progressPicker.setSelectedValue(Settings2.autoManageLimit.read(this));
			progressPicker.setListener(new ConnectionLimitListener(this));
			progressPicker.show();
		}
	}

	/**
	 * Reads the flags in a fixed priority of light, dark, then system, so if several are true the
	 * first one wins. If none is set it falls back to 1 (light); for example, all three false
	 * gives light.
	 */
	private void loadModeSelection() {
		if (Settings2.lightThemeEnabled.read(this)) {
			modeSelection = 1;
		} else if (Settings2.darkThemeEnabled.read(this)) {
			modeSelection = 2;
		} else if (Settings2.systemThemeEnabled.read(this)) {
			modeSelection = 0;
		} else {
			modeSelection = 1;
		}
		updateModeIcons();
	}

	/**
	 * Exactly one check icon stays visible, and GONE removes the other two from layout. Every call
	 * also re-applies the theme, so a theme-row click restyles the open screen in place.
	 */
	private void updateModeIcons() {
		modeOneIcon.setVisibility(modeSelection == 1 ? View.VISIBLE : View.GONE);
		modeTwoIcon.setVisibility(modeSelection == 2 ? View.VISIBLE : View.GONE);
		modeZeroIcon.setVisibility(modeSelection == 0 ? View.VISIBLE : View.GONE);
		applyTheme();
	}

	private void setupConfirmSwitch() {
		confirmSwitch.setChecked(Settings2.restrictToWifi.read(this));
		confirmSwitch.setOnCheckedChangeListener(new ConfirmSwitchListener(this));
	}

	private void setupSwitchL() {
		switchL.setChecked(Settings2.playVideoInBackground.read(BaseApplication.getInstance()));
		switchL.setOnCheckedChangeListener(new BackgroundVideoSwitchListener());
	}

	private void setupSwitchN() {
		switchN.setChecked(Settings2.resumeAudioQueueAfterVideo.read(BaseApplication.getInstance()));
		switchN.setOnCheckedChangeListener(new ResumeAudioSwitchListener());
	}

	/**
	 * Pro users don't see the row, but the switch is still seeded and wired in both cases.
	 */
	private void setupBatterySwitch() {
		if (ProStatus.isPro()) {
			findViewById(ResourceIds.batteryOptRow).setVisibility(View.GONE);
		} else {
			findViewById(ResourceIds.batteryOptRow).setVisibility(View.VISIBLE);
		}

		batteryOptSwitch.setChecked(Settings2.trySilenceAds.read(this));
		batteryOptSwitch.setOnCheckedChangeListener(new BatterySwitchListener(this));
	}
	
    private void setupSdkFeature() {
        // only offered on Android 9 to 11
        boolean visible = Build.VERSION.SDK_INT >= 28 && Build.VERSION.SDK_INT < 31;

		RelativeLayout sdkFeatureLayout = (RelativeLayout) findViewById(ResourceIds.sdkFeatureRow);
		sdkFeatureLayout.setVisibility(visible? View.VISIBLE : View.GONE);

        // Returning early leaves the hidden switch unseeded and without a listener, so on other
        // API levels it cannot change autoStartOnBoot.
        if (!visible) {
            return;
        }

		sdkFeatureSwitch.setChecked(Settings2.autoStartOnBoot.read(this));
        sdkFeatureSwitch.setOnCheckedChangeListener(new SdkFeatureListener(this));
    }

    /**
     * Opens a directory browser rooted at the downloads directory; if that directory comes back
     * null, nothing is shown. Select hands the navigator to SaveFolderListener, and Cancel only
     * hides the keyboard.
     */
    private void showFolderPicker() {
        File root = DownloadFolders.getDownloadsDir(this);
        if (root == null) {
            return;
        }

        DirectoryNavigatorView navigator = new DirectoryNavigatorView(this);
        navigator.setCurrentFolder(root);

        new TitledAlertBuilder(this)
            .setTitle(AppResourceIds.folderPickerTitle)
            .setView(navigator)
            .setPositiveButton(AppResourceIds.select, new SaveFolderListener(this, navigator))
            .setNegativeButton(AppResourceIds.cancel, (dialog, which) -> 
                cancelFolderPicker(navigator, dialog, which))
            .show();
    }

    /**
     * The dialog starts from the label text rather than storage, so label and stored port must
     * stay in step; onPortEntered updates both together.
     */
    private void showPortDialog() {
        PortInputDialog dialog = new PortInputDialog(this);
        dialog.setValue(portText.getText().toString());
        dialog.setListener(new PortEnteredListener(this));
        dialog.show();
    }

    private void hideSoftInput(View view) {
        // "input_method" is the value of Context.INPUT_METHOD_SERVICE, and flag 0 asks for no
        // special hide behaviour.
        InputMethodManager imm = (InputMethodManager) getSystemService("input_method");
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

	/**
	 * Stores four related settings from the navigator's current storage location and folder.
	 * Nothing is saved unless both are non-null and AppUtils.validateFile accepts the path. The
	 * keyboard is hidden in every case.
	 */
	private void saveSelectedFolder(DirectoryNavigatorView navigator, DialogInterface dialog, int which) {
		StorageLocations.StorageLocation location = navigator.getCurrentItem();
		if (location != null) {
			File currentFolder = navigator.getCurrentFolder();
			if (currentFolder != null) {
				String absolutePath = currentFolder.getAbsolutePath();
				if (AppUtils.validateFile(this, absolutePath)) {
					// path relative to the storage root, without the leading separator
					String folderPath = null;
					// Assumes the folder lies under location.dir. Example: root
					// /storage/emulated/0 and folder /storage/emulated/0/Download/x give
					// Download/x, where the +1 skips the separator. Choosing the root itself keeps
					// folderPath null.
					if (absolutePath.length() > location.dir.getAbsolutePath().length()) {
						folderPath = absolutePath.substring(location.dir.getAbsolutePath().length() + 1);
					}

					logDebug("changeDownloadDir(): " + absolutePath);
					if (location.removable) {
						logDebug("  removable: " + location.uuid);
					}
					logDebug("  type: " + location.type);
					logDebug("  root: " + location.dir.getAbsolutePath());
					logDebug("  path: " + folderPath);

					// The four writes describe a single choice (full path, relative path, volume
					// uuid, root) and are meant to change together.
					Settings2.downloadDirectory.write(this, absolutePath);
					Settings2.downloadFolderPath.write(this, folderPath);
					Settings2.downloadFolderRemovableVolume.write(this, location.uuid);
					Settings2.downloadFolderRoot.write(this, location.dir.getAbsolutePath());
				}
			}
		}
		hideSoftInput(navigator);
	}
	private void cancelFolderPicker(DirectoryNavigatorView navigator, DialogInterface dialog, int which) {
		hideSoftInput(navigator);
	}

	/**
	 * Stores the value first, then tells the core service, then refreshes the label. The download
	 * and upload handlers do the same three steps but call the service first.
	 */
	private void onConnectionLimitChanged(Integer limit) {
		Settings2.autoManageLimit.write(this, limit);
		CoreServiceHandle.instance.setConnectionLimit(limit);
		updateConnectionLimitText(limit);
	}

	/**
	 * limit must be non-null, because equals is called on it. A value equal to the last
	 * PICKER_VALUES entry shows noLimit; any other value is formatted into connectionLimitFormat,
	 * so a limit of 4 shows that string with 4 filled in.
	 */
	private void updateConnectionLimitText(Integer limit) {
		if (limit.equals(ProgressPickerDialog.PICKER_VALUES.get(ProgressPickerDialog.PICKER_VALUES.size() - 1))) {
			connectionLimitText.setText(AppResourceIds.noLimit);
		} else {
			connectionLimitText.setText(getString(AppResourceIds.connectionLimitFormat, limit));
		}
	}

	/**
	 * An off state is not kept: the switch is checked again and restrictToWifi is stored as true.
	 * Turning it on only asks the core service to reload settings; the value itself is not written
	 * here.
	 */
	private void onConfirmToggled(boolean enabled) {
		if (!enabled) {
			confirmSwitch.setChecked(true);
			Settings2.restrictToWifi.write(this, true);
		} else {
			CoreServiceHandle.instance.refreshSettings();
		}
	}

	private void onDownloadLimitChanged(Integer limit) {
		CoreServiceHandle.instance.setDownloadLimit(limit);
		Settings2.downloadLimit.write(this, limit);
		updateDownloadLimitText(limit);
	}

	private void onUploadLimitChanged(Integer limit) {
		CoreServiceHandle.instance.setUploadLimit(limit);
		Settings2.uploadLimit.write(this, limit);
		updateUploadLimitText(limit);
	}

	private void updateDownloadLimitText(Integer limit) {
		// As with connections, the last ProgressPickerDialog.PICKER_VALUES entry means "no limit".
		if (limit.equals(ProgressPickerDialog.PICKER_VALUES.get(ProgressPickerDialog.PICKER_VALUES.size() - 1))) {
			downloadLimitText.setText(AppResourceIds.noSpeedLimit);
		} else {
			downloadLimitText.setText(getString(AppResourceIds.speedLimitFormat, limit));
		}
	}

	@SuppressLint("RestrictedApi")
	private void applyTheme() {
		boolean isDarkTheme = ThemeColors.isDarkTheme(this);

		rootLayout.setBackgroundColor(ThemeColors.getPrimaryTextColor(this));
		getWindow().setStatusBarColor(ThemeColors.getPrimaryTextColor(this));
		// Light status-bar icons are requested only when the theme is not dark. The RestrictedApi
		// suppression covers this call into the material library's internal package.
		com.google.android.material.internal.EdgeToEdgeUtils.setLightStatusBar(getWindow(), !ThemeColors.isDarkTheme(this));

		titleView.updateTheme();
		headerBackground.setBackgroundColor(ThemeColors.getLinkColor(this));

		ThemeColors.setStartDrawable(this, sectionHeaderText, isDarkTheme ? DrawableIds.startIconDark : DrawableIds.startIconLight);

		ThemeColors.setPrimaryTextColors(this, sectionHeaderText, downloadLimitText, uploadLimitText, connectionLimitText, themeTextQ, sectionTextZ, chevronE, portText, optionLabelJ);
		ThemeColors.setItemTextColors(this, sectionTextN, sectionTextO, sectionTextP, sectionTextR, sectionTextT, sectionTextV, sectionTextX, sdkFeatureLabel, secondaryLabel, optionLabelF, optionLabelH, optionLabelK, optionLabelM);

        setRadioBackgrounds(isDarkTheme, modeOneIcon, modeTwoIcon, modeZeroIcon);

		ThemeColors.setStartDrawable(this, themeTextQ, isDarkTheme ? DrawableIds.startIconDarkA : DrawableIds.startIconLightA);

		ThemeColors.setIconColors(this, iconU, iconW, iconY, chevronD, chevronG);

		ThemeColors.setStartDrawable(this, sectionTextZ, isDarkTheme ? DrawableIds.startIconDarkB : DrawableIds.startIconLightB);

        ThemeColors.setSwitchOpenColors(this, confirmSwitch, sdkFeatureSwitch, batteryOptSwitch, switchL, switchN);

		ThemeColors.setStartDrawable(this, optionLabelJ, isDarkTheme ? DrawableIds.startIconDarkC : DrawableIds.startIconLightC);
	}

    /**
     * All three check icons get the same radio drawable; their visibility is handled separately by
     * updateModeIcons.
     */
    private void setRadioBackgrounds(boolean isDarkTheme, ImageView... imageViews) {
        for (ImageView imageView : imageViews) {
            imageView.setBackgroundResource(isDarkTheme ? DrawableIds.radioDark : DrawableIds.radioLight);
        }
    }

	private void updateUploadLimitText(Integer limit) {
		// The last ProgressPickerDialog.PICKER_VALUES entry means "no limit".
		if (limit.equals(ProgressPickerDialog.PICKER_VALUES.get(ProgressPickerDialog.PICKER_VALUES.size() - 1))) {
			uploadLimitText.setText(AppResourceIds.noSpeedLimit);
		} else {
			uploadLimitText.setText(getString(AppResourceIds.speedLimitFormat, limit));
		}
	}

	/**
	 * Empty input is ignored. Text that isn't an int, such as "80a", throws before setText, so
	 * label, storage and service stay unchanged and the error is only logged. "8080" updates the
	 * label, stores 8080 and asks the service to reload.
	 */
	private void onPortEntered(String portStr) {
		if (!TextUtils.isEmpty(portStr)) {
			try {
				int port = Integer.parseInt(portStr);
				portText.setText(portStr);
				Settings2.tcpPort.write(this, port);
				refreshCoreSettings();
            } catch (NumberFormatException e) {
				logError(e);
            }
        }
    }
	private void refreshCoreSettings() {
        CoreServiceHandle.instance.refreshSettings();
    }

	/**
	 * Static because they need no activity state; they write through the application instance
	 * instead.
	 */
	private static void persistResumeAudio(boolean enabled) {
		Settings2.resumeAudioQueueAfterVideo.write(BaseApplication.getInstance(), enabled);
	}

	private static void persistBackgroundVideo(boolean enabled) {
		Settings2.playVideoInBackground.write(BaseApplication.getInstance(), enabled);
	}

	/**
	 * These public static methods forward to the private handlers, giving code outside the class a
	 * way to reach them. The target activity is passed in explicitly wherever the handler needs
	 * one.
	 */
	public static void invokeStopOnFinish(SettingActivity activity, boolean enabled) {
		activity.onStopOnFinishChanged(enabled);
	}

	public static void invokeSdkToggle(SettingActivity activity, boolean enabled) {
		activity.setBackgroundRestricted(enabled);
	}

	public static void invokeBatteryToggle(SettingActivity activity, boolean enabled) {
		activity.applyBatteryOptimization(enabled);
	}

	public static void invokePersistResumeAudio(boolean enabled) {
		persistResumeAudio(enabled);
	}

	public static void invokeChooseFolder(SettingActivity activity, DirectoryNavigatorView navigator, DialogInterface dialog, int which) {
		activity.saveSelectedFolder(navigator, dialog, which);
	}

	public static void invokeConfirmCancel(SettingActivity activity, DialogInterface dialog) {
		activity.onConfirmCancelled(dialog);
	}

	/**
	 * Restores both the switch and the stored restrictToWifi to true, undoing the false that
	 * onStopOnFinishChanged wrote before showing its dialog.
	 */
	private void onConfirmCancelled(DialogInterface dialog) {
		confirmSwitch.setChecked(true);
		Settings2.restrictToWifi.write(this, true);
	}

	/**
	 * The new value is written first. On true the core service reloads; on false a confirmation
	 * dialog is shown, with listeners that hold this activity, and cancelling it restores true
	 * through onConfirmCancelled.
	 */
	private void onStopOnFinishChanged(boolean enabled) {
		Settings2.restrictToWifi.write(this, enabled);
		if (enabled) {
			refreshCoreSettings();
		} else {
			ConfirmDialog dialog = new ConfirmDialog(this);
			dialog.setOnConfirmListener(new PositiveConfirmListener(this));
			dialog.setOnCancelListener(new CancelConfirmListener(this));
			dialog.show();
		}
	}

	public static void invokeConnectionLimit(SettingActivity activity, Integer limit) {
		activity.onConnectionLimitChanged(limit);
	}
	
	public static void invokePortEntered(SettingActivity activity, String port) {
		activity.onPortEntered(port);
	}

	public static void invokeDownloadLimit(SettingActivity activity, Integer limit) {
		activity.onDownloadLimitChanged(limit);
	}

	public static void invokePersistBackgroundVideo(boolean enabled) {
		persistBackgroundVideo(enabled);
	}

	public static void invokeConfirmToggle(SettingActivity activity, boolean enabled) {
		activity.onConfirmToggled(enabled);
	}

	private void applyBatteryOptimization(boolean enabled) {
        // The banner controller can be null, in which case only the setting is stored.
        BannerController bannerController = BaseApplication.getInstance().getManager();
        if (bannerController != null) {
            bannerController.bind(this, enabled);
        }

		Settings2.trySilenceAds.write(this, enabled);
	}

	private void setBackgroundRestricted(boolean enabled) {
		Settings2.autoStartOnBoot.write(this, enabled);
	}
}
