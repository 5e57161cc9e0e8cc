/*
 * Page that shows the remote connection status and a button that logs out or triggers a reload.
 * onCreateView builds the views and creates statusListener. It then registers coreListener with
 * CoreServiceHandle, whose onStateChanged attaches statusListener to the service binder as a
 * monitor. State events reach updateStatus, and then RefreshRunnable updates the button label on
 * the UI thread. onResume posts PostLayoutRunnable to set up the toolbar. onDestroy unregisters
 * both listeners.
 */
package app.ui3;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.base.AppResourceIds;
import app.base.BaseApplication;
import app.base.LayoutIds;
import app.base.ResourceIds;
import app.base.ResourceIds2;
import app.service.ServiceCallbackHelpers;
import app.main.BasePage;
import app.main.MainTabs;
import app.picker.ConnectionState;
import app.picker.RemotePreferences;
import app.ads.request.InfoHash;
import app.ads.request.MediaType2;
import app.util2.ThemeColors;

import com.brinodex.app.service.CoreService;
import com.brinodex.app.service.CoreServiceCallback;
import com.brinodex.app.service.CoreServiceHandle;
import com.google.android.material.tabs.TabLayout;

public class ConnectionStatusFragment extends BasePage implements View.OnClickListener {

    /**
     * Holds the view with the infoText id; it is used only as the context source and as a themed
     * text target in setupToolbar.
     */
    private TextView actionText;
    /**
     * Holds the view with the actionButton id. It shows the connect or disconnect label and
     * receives clicks.
     */
    private TextView statusText;
    private TextView messageText;
    private ImageView iconView;
    /**
     * Created in onCreateView, attached to the binder in onStateChanged, and removed in onDestroy.
     */
    @NonNull
    private ConnectionListener statusListener;

    @NonNull
    private final CoreServiceCallback coreListener = new CoreServiceCallback() {
        @Override
        public void onStarted() {
            ServiceCallbackHelpers.onStarted(this);
        }

        @Override
        public void onStopped() {
            ServiceCallbackHelpers.onStopped(this);
        }

        @Override
        public void onReady() {
            ServiceCallbackHelpers.onReady(this);
        }

        @Override
        @MainThread
        public void onStateChanged(@NonNull CoreService.LocalBinder binder) {
            // statusListener is set before addCallback runs in onCreateView, so it exists by the
            // time this fires.
            binder.addMonitor(statusListener);
        }

        @Override
        public void onProgress(long infoHash) {
            ServiceCallbackHelpers.onProgress(this, infoHash);
        }

        @Override
        public void setPaused(boolean paused) {
            ServiceCallbackHelpers.setPaused(this, paused);
        }

        @Override
        public void onTorrentUpdated(InfoHash infoHash) {
            ServiceCallbackHelpers.onTorrentUpdated(this, infoHash);
        }

        @Override
        public void onTorrentAdded(MediaType2 torrentId) {
            ServiceCallbackHelpers.onTorrentAdded(this, torrentId);
        }

        @Override
        public void onError(String errorMessage) {
            ServiceCallbackHelpers.onError(this, errorMessage);
        }

        @Override
        public void onFinished() {
            ServiceCallbackHelpers.onFinished(this);
        }
    };
    /**
     * Runs on the main looper. It is used to retry updateStatus until the views exist.
     */
    Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Static entry point used by PostLayoutRunnable to reach the private setupToolbar.
     */
    public static void refreshUi(ConnectionStatusFragment fragment) {
        fragment.setupToolbar();
    }

    /**
     * A saved login counts as connected; no live connection is checked.
     */
    private boolean isConnected() {
        BaseApplication host = BaseApplication.getInstance();
        return RemotePreferences.hasSavedLogin(host.mainActivity);
    }

    /**
     * Uses actionText, statusText and messageText, so it must run only after onCreateView has
     * assigned them. The theme chooses the dark or light drawable and background.
     */
    private void setupToolbar() {
        getMainActivity().setToolbarTitle(AppResourceIds.connectionTitle);
        getMainActivity().setBackButtonVisible(true);
        getMainActivity().setMoreVisible(false);
        getMainActivity().setSearchMode("", false);
        getMainActivity().setSubtitle("", false);
        getMainActivity().setHomeEnabled(true);
        boolean dark = ThemeColors.isDarkTheme(actionText.getContext());
        ThemeColors.setStartDrawable(actionText.getContext(), actionText, dark ? ResourceIds.drawableStartDark : ResourceIds.drawableStartLight);
        ThemeColors.setHighlightTextColors(actionText.getContext(), statusText);
        statusText.setBackgroundResource(dark ? ResourceIds.backgroundDark : ResourceIds.backgroundLight);
        ThemeColors.setDisabledTextColors(actionText.getContext(), messageText, actionText);
    }

    /**
     * Shows the disconnect label when a login is saved, and the connect label otherwise.
     */
    final void updateActionText() {
        boolean isConnected = isConnected();
        statusText.setText(isConnected ? AppResourceIds.disconnectLabel : AppResourceIds.connectLabel);
    }

    /**
     * A retry recaptures the same state and message and tries again every 2000 ms until iconView
     * is assigned.
     */
    public void updateStatus(@NonNull final ConnectionState state, @Nullable final String message) {
        String str;
        if (iconView == null) {
            // Views are not created yet; retry later.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    updateStatus(state, message);
                }
            }, 2000);
            return;
        }

        // Only CONNECTED shows the connected icon; CONNECTING and any other state show the
        // disconnected icon.
        iconView.setImageResource(ConnectionState.CONNECTED.equals(state) ? ResourceIds.iconConnected : ResourceIds.iconDisconnected);

        // CONNECTING with a null or empty message shows connectingMessage. CONNECTING with any
        // other text shows that text.
        if (ConnectionState.CONNECTING.equals(state) && TextUtils.isEmpty(message)) {
            str = getString(AppResourceIds.connectingMessage);
        } else {
            str = message;
        }

        // Empty text hides both the message and the icon, so the icon is visible only when there
        // is a message.
        if (!TextUtils.isEmpty(str)) {
            this.messageText.setText(str);
            this.messageText.setVisibility(View.VISIBLE);
            iconView.setVisibility(View.VISIBLE);
        } else {
            this.messageText.setVisibility(View.GONE);
            iconView.setVisibility(View.GONE);
        }
    }

    /** The top bar's back arrow leads back to the Torrents tab. */
    @Override
    public void onCancelled() {
        TabLayout tabs = getMainActivity().findViewById(ResourceIds2.tab_layout);
        tabs.selectTab(tabs.getTabAt(0));
    }

    @Override
    public void onClick(View v) {
        // Only the actionButton view, held in statusText, is handled. A saved login means log out;
        // otherwise the main activity reloads its data.
        if (v.getId() == ResourceIds2.actionButton) {
            if (isConnected()) {
                CoreServiceHandle.instance.logout();
            } else {
                getMainActivity().reloadData();
            }
        }
    }

    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(LayoutIds.layoutConnectionStatus, container, false);
        // Created before coreListener is registered, so onStateChanged always has a listener to
        // add.
        this.statusListener = new ConnectionListener(this);
        this.statusText = view.findViewById(ResourceIds2.actionButton);
        this.statusText.setOnClickListener(this);
        this.messageText = view.findViewById(ResourceIds2.messageText);
        this.iconView = view.findViewById(ResourceIds2.statusIcon);
        this.actionText = view.findViewById(ResourceIds2.infoText);
        // Sets the button label from the saved login right away, before any state event arrives.
        updateActionText();
        CoreServiceHandle.instance.addCallback(this.coreListener);
        // Registered under key 3, the same tab index onResume checks.
        MainTabs.fragments.put(3, this);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        CoreServiceHandle service = CoreServiceHandle.instance;
        service.removeListener(statusListener);
        service.removeCallback(coreListener);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The toolbar is set up only when tab 3 is selected and the view exists. Posting to
        // statusText runs setupToolbar later through the view's message queue.
        if (getMainActivity().getSelectedTabIndex() == 3 && this.statusText != null) {
            this.statusText.post(new PostLayoutRunnable(this));
        }
    }

    /**
     * Static nested class that holds the fragment explicitly and turns
     * app.picker.ConnectionListener events into calls on that fragment.
     */
    static class ConnectionListener implements app.picker.ConnectionListener {

        final ConnectionStatusFragment fragment;

        ConnectionListener(ConnectionStatusFragment fragment) {
            this.fragment = fragment;
        }

        /**
         * Static entry point used by RefreshRunnable to reach the private refreshActions.
         */
        public static void refresh(ConnectionListener listener) {
            listener.refreshActions();
        }

        private void refreshActions() {
            fragment.updateActionText();
        }

        @Override
        public void onStateChanged(@NonNull ConnectionState connectionState, @Nullable String message) {
            // Events are dropped while the fragment has no main activity. updateStatus runs on the
            // calling thread, and the label refresh is queued on the UI thread.
            if (fragment.getMainActivity() != null) {
                fragment.updateStatus(connectionState, message);
                fragment.getMainActivity().runOnUiThread(new RefreshRunnable(this));
            }
        }

        @Override
        public void onMessage(String str) {
            // Shows the message text as a short toast in the main activity.
            Toast.makeText(fragment.getMainActivity(), str, Toast.LENGTH_SHORT).show();
        }
    }
}
