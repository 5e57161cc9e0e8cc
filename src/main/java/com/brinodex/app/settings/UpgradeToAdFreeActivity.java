/*
 * Shows either an upgrade pitch or, for pro users, an auto-shutdown switch and a battery-level
 * picker, choosing between them with ProStatus.isPro(). initViews finds the views, sets the title
 * by the same pro check and attaches click handling. It then calls setupAdFreeSection and
 * applyTheme, both of which need the fields already assigned. Upsell clicks record a click and an
 * analytics event, and a picked value reaches savePrice through invokeSetPrice.
 */
package com.brinodex.app.settings;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.material.internal.EdgeToEdgeUtils;

import app.analytics.EventTracker;
import app.base.AppResourceIds;
import app.base.BaseActivity;
import app.base.BaseApplication;
import app.base.LayoutIds;
import app.base.ProStatus;
import app.base.ResourceIds;
import com.brinodex.app.service.CoreServiceHandle;
import com.brinodex.app.view.CommonTitleView;
import com.brinodex.app.view.CustomSwitch;
import app.ui.dialog.ProgressPickerDialog;
import listener.AdFreeSwitchListener;
import listener.ClickTracker;
import listener.PriceSelectListener;
import app.util2.Settings2;
import app.util2.ThemeColors;

public class UpgradeToAdFreeActivity extends BaseActivity implements View.OnClickListener {
    private CommonTitleView titleView;
	private TextView adFreeTitle, descriptionText, footerText;
	private TextView upsellLabel, priceText, batteryLabel;
    private TextView autoShutdownLabel;
    private CustomSwitch adFreeSwitch;
    private LinearLayout rootLayout;
    private View headerBackground;
    private RelativeLayout upsellContainer;

	/**
	 * Static entry points for code outside the class: one stores the switch value, the other
	 * forwards a picked value to savePrice.
	 */
	public static void invokeAdFreeFlag(boolean enabled) {
        persistAdFree(enabled);
    }

	public static void invokeSetPrice(UpgradeToAdFreeActivity activity, Integer price) {
        activity.savePrice(price);
    }

	/**
	 * The picked value is stored as powerManagerBatteryLevel. The core service is only told to
	 * reload its settings, not handed the value, and then the label is refreshed.
	 */
	private void savePrice(Integer price) {
		Settings2.powerManagerBatteryLevel.write(BaseApplication.getInstance(), price);
		CoreServiceHandle.instance.refreshSettings();
		updatePriceText(price);
	}

    private static void persistAdFree(boolean enabled) {
        Settings2.autoShutdownEnabled.write(BaseApplication.getInstance(), enabled);
    }

	@SuppressLint("RestrictedApi")
	private void applyTheme() {
		titleView.updateTheme();
		rootLayout.setBackgroundColor(ThemeColors.getPrimaryTextColor(this));
        getWindow().setStatusBarColor(ThemeColors.getPrimaryTextColor(this));
        EdgeToEdgeUtils.setLightStatusBar(getWindow(), !ThemeColors.isDarkTheme(this));
        
		headerBackground.setBackgroundColor(ThemeColors.getLinkColor(this));

		ThemeColors.setPrimaryTextColors(this, adFreeTitle, descriptionText, footerText);
        ThemeColors.setLabelTextColors(this, upsellLabel, autoShutdownLabel, batteryLabel);
        ThemeColors.setThemedBackgrounds(this, upsellLabel, autoShutdownLabel, batteryLabel);
		ThemeColors.setSwitchOpenColors(this, adFreeSwitch);
		ThemeColors.setSecondaryTextColors(this, priceText);
    }
	
	/**
	 * The last ProgressPickerDialog.PICKER_VALUES entry is shown as "no limit".
	 */
	private void updatePriceText(Integer price) {
		// price must be non-null. A value equal to the last entry shows noLimit; any other value,
		// say 20, is formatted into batteryLevelFormat.
		if (price.equals(ProgressPickerDialog.PICKER_VALUES.get(ProgressPickerDialog.PICKER_VALUES.size() - 1))) {
			priceText.setText(AppResourceIds.noLimit);
        } else {
			priceText.setText(getString(AppResourceIds.batteryLevelFormat, price));
        }
    }

	/**
	 * For pro users the upsell is hidden, the switch and price label are shown and wired, and the
	 * two upsell labels become INVISIBLE so they keep their layout space. Otherwise the reverse
	 * holds, with switch and price label GONE. In this class the priceRow listener is attached
	 * only in the pro branch, so onClick's priceRow case is reached only for pro users.
	 */
	private void setupAdFreeSection() {
		if (ProStatus.isPro()) {
			upsellContainer.setVisibility(View.GONE);
            
			// The casts assume the settings read back as Boolean and Integer.
			adFreeSwitch.setChecked((Boolean) Settings2.autoShutdownEnabled.read(BaseApplication.getInstance()));            
			adFreeSwitch.setOnCheckedChangeListener(new AdFreeSwitchListener());
            adFreeSwitch.setVisibility(View.VISIBLE);

            autoShutdownLabel.setVisibility(View.INVISIBLE);
            priceText.setVisibility(View.VISIBLE);

			updatePriceText((Integer) Settings2.powerManagerBatteryLevel.read(BaseApplication.getInstance()));

			findViewById(ResourceIds.priceRow).setOnClickListener(this);
            
            batteryLabel.setVisibility(View.INVISIBLE);
        } else {
            upsellContainer.setVisibility(View.VISIBLE);
            
            adFreeSwitch.setVisibility(View.GONE);
            autoShutdownLabel.setVisibility(View.VISIBLE);
            batteryLabel.setVisibility(View.VISIBLE);

            priceText.setVisibility(View.GONE);
        }
    }

    @Override
	protected int getLayoutRes() {
        return LayoutIds.layoutUpgrade;
    }

	@Override
	protected void initViews(Bundle savedInstanceState) {
		upsellContainer = (RelativeLayout) findViewById(ResourceIds.upsellContainer);
		headerBackground = findViewById(ResourceIds.headerBackground);
		rootLayout = (LinearLayout) findViewById(ResourceIds.rootLayout);
		footerText = (TextView) findViewById(ResourceIds.footerText);
        adFreeTitle = (TextView) findViewById(ResourceIds.adFreeTitle);
		adFreeSwitch = (CustomSwitch) findViewById(ResourceIds.adFreeSwitch);
		autoShutdownLabel = (TextView) findViewById(ResourceIds.autoShutdownLabel);
		priceText = (TextView) findViewById(ResourceIds.priceText);
		batteryLabel = (TextView) findViewById(ResourceIds.batteryLabel);
		titleView = (CommonTitleView) findViewById(ResourceIds.commonTitle);
        
        if (ProStatus.isPro()) {
            titleView.setTitle(getString(AppResourceIds.proSettingsTitle));
        } else {
            titleView.setTitle(getString(AppResourceIds.upgradeTitle));
        }
	    
        upsellLabel = (TextView) findViewById(ResourceIds.upsellLabel);
        descriptionText = (TextView) findViewById(ResourceIds.descriptionText);
        // These labels get this activity as their click listener even for pro users. There they
        // are INVISIBLE, and invisible views take no clicks.
        upsellLabel.setOnClickListener(this);
	    
        autoShutdownLabel.setOnClickListener(this);
        batteryLabel.setOnClickListener(this);
	    
        setupAdFreeSection();
        applyTheme();
    }

    @Override
	public void onClick(View view) {
        int id = view.getId();
        if (id == ResourceIds.upsellLabel) {
			ClickTracker.track(this, "upsell_settings");
			EventTracker.reportEvent(this, "upgrade_upsell_settings", "started");
		} else if (id == ResourceIds.autoShutdownLabel) {
			ClickTracker.track(this, "auto_shutdown");
			EventTracker.reportEvent(this, "upgrade_auto_shutdown", "started");
		} else if (id == ResourceIds.batteryLabel) {
			// Before tracking, this label stores the value 2 in the first-time notice setting and
			// sets the enable-after-upgrade flag, so both are in place when the upgrade flow
			// starts.
			Settings2.powerManagerProNoticeFirstTime.write(BaseApplication.getInstance(), 2);
			Settings2.powerManagerProEnableAfterUpgrade.write(BaseApplication.getInstance(), true);
			ClickTracker.track(this, "battery_settings");
			EventTracker.reportEvent(this, "upgrade_battery_settings", "started");
        } else if (id == ResourceIds.priceRow) {
			// The picker starts at the stored level, and PriceSelectListener is given this
			// activity.
			ProgressPickerDialog pricePicker = new ProgressPickerDialog(this);
			pricePicker.setSelectedValue((Integer) Settings2.powerManagerBatteryLevel.read(BaseApplication.getInstance()));
			pricePicker.setListener(new PriceSelectListener(this));
			pricePicker.show();
        }
    }
}
