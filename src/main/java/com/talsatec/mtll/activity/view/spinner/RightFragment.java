/*
 * Builds the right-hand menu panel. onCreateView inflates the layout and gives each row, the
 * avatar container and the night toggle a listener object that holds this fragment. It also
 * registers a receiver for the install-package broadcast action. startVersionDownload passes a URL
 * to VersionDownloadService along with that same action string. installDownloadedApk opens the
 * stored mtll.apk in the package installer, and unregisterDownloadReceiver undoes the
 * registration.
 */
package com.talsatec.mtll.activity.view.spinner;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TableRow;
import android.widget.ToggleButton;

import com.talsatec.mtll.R;
import com.talsatec.mtll.activity.MainActivity;
import com.talsatec.mtll.service.VersionDownloadService;

// Referenced classes of package com.talsatec.mtll.activity.view.spinner:
//            UpdateRowClickListener, AboutRowClickListener, FeedbackRowClickListener, ShareRowClickListener, 
//            CacheRowClickListener, ClearRowClickListener, HelpRowClickListener, ExitRowClickListener, 
//            AvatarClickListener, SettingsRowClickListener, AccountRowClickListener, NightToggleClickListener, 
//            DownloadBroadcastReceiver

public class RightFragment extends Fragment
{

    AlertDialog.Builder dialogBuilder;
    /**
     * Created in onCreateView only when null and reused otherwise; null means no receiver is held,
     * which is the state unregisterDownloadReceiver restores.
     */
    private DownloadBroadcastReceiver downloadReceiver;
    private TableRow updateRow;
    private TableRow aboutRow;
    private TableRow feedbackRow;
    private TableRow shareRow;
    private TableRow cacheRow;
    private TableRow clearRow;
    private TableRow helpRow;
    private TableRow settingsRow;
    private TableRow accountRow;
    private TableRow exitRow;
    ImageView avatarImage;
    ToggleButton nightToggle;
    /**
     * Set in onCreateView; installDownloadedApk, startVersionDownload and the receiver calls all
     * dereference it, so they must not run before the view has been created.
     */
    MainActivity activity;

    public RightFragment()
    {
    }

    // Opens the downloaded package in the system installer and closes the activity
    static void installDownloadedApk(RightFragment fragment)
    {
        Intent intent = new Intent();
        intent.addFlags(0x10000000);
        intent.setAction("android.intent.action.VIEW");
        // The file is read from the activity's private file storage under the fixed name mtll.apk
        // and typed as an Android package archive, so the installer handles it.
        intent.setDataAndType(Uri.fromFile(fragment.activity.getFileStreamPath("mtll.apk")), "application/vnd.android.package-archive");
        fragment.activity.startActivity(intent);
        fragment.activity.finish();
    }

    public final void unregisterDownloadReceiver()
    {
        // The null check makes repeated calls harmless. Clearing the field makes the next
        // onCreateView build a new receiver instead of reusing the one just unregistered.
        if(downloadReceiver != null)
        {
            activity.unregisterReceiver(downloadReceiver);
            downloadReceiver = null;
        }
    }

    public final void startVersionDownload(String s)
    {
        Intent intent = new Intent(activity, VersionDownloadService.class);
        intent.setAction("com.talsatec.mtll.action.action_version_update_service");
        intent.putExtra("downloadUrl", s);
        // This action string is the one added to the filter in onCreateView, so a broadcast sent
        // with it is delivered to downloadReceiver.
        intent.putExtra("receiverAction", "gt.action.MOREINSTALLAPK");
        activity.startService(intent);
    }

    public void onActivityResult(int i, int j, Intent intent)
    {
        // Only request code 36 paired with result -1 triggers the activity callback; every other
        // combination is ignored.
        if(-1 == j && 36 == i)
            activity.e();
    }

    public View onCreateView(LayoutInflater layoutinflater, ViewGroup viewgroup, Bundle bundle)
    {
        // The cast requires the host to be MainActivity; any other host throws ClassCastException
        // here, before any row is bound.
        activity = (MainActivity)getActivity();
        View view = layoutinflater.inflate(2130903095, null);
        updateRow = (TableRow)view.findViewById(R.id.check_update_row);
        updateRow.setOnClickListener(new UpdateRowClickListener(this));
        aboutRow = (TableRow)view.findViewById(R.id.about_row);
        aboutRow.setOnClickListener(new AboutRowClickListener(this));
        feedbackRow = (TableRow)view.findViewById(R.id.feedback_row);
        feedbackRow.setOnClickListener(new FeedbackRowClickListener(this));
        shareRow = (TableRow)view.findViewById(R.id.share_row);
        shareRow.setOnClickListener(new ShareRowClickListener(this));
        cacheRow = (TableRow)view.findViewById(R.id.cacheRow);
        cacheRow.setOnClickListener(new CacheRowClickListener(this));
        clearRow = (TableRow)view.findViewById(R.id.clearRow);
        clearRow.setOnClickListener(new ClearRowClickListener(this));
        helpRow = (TableRow)view.findViewById(R.id.help_row);
        helpRow.setOnClickListener(new HelpRowClickListener(this));
        avatarImage = (ImageView)view.findViewById(R.id.minetitle_usericon);
        // When the check on activity.b returns false, the avatar gets a fixed background image;
        // otherwise it keeps the layout's own.
        if(!activity.b.k())
            avatarImage.setBackgroundResource(2130838049);
        exitRow = (TableRow)view.findViewById(R.id.btn_exit);
        exitRow.setOnClickListener(new ExitRowClickListener(this));
        view.findViewById(R.id.container).setOnClickListener(new AvatarClickListener(this));
        settingsRow = (TableRow)view.findViewById(R.id.settingsRow);
        settingsRow.setOnClickListener(new SettingsRowClickListener(this));
        accountRow = (TableRow)view.findViewById(R.id.accountRow);
        accountRow.setOnClickListener(new AccountRowClickListener(this));
        nightToggle = (ToggleButton)view.findViewById(R.id.nightModeToggle);
        // The toggle is set checked only when activity.b.N() is true; otherwise it keeps the state
        // from the layout.
        if(activity.b.N())
            nightToggle.setChecked(true);
        nightToggle.setOnClickListener(new NightToggleClickListener(this));
        // A receiver left over from an earlier view creation is reused rather than replaced.
        if(downloadReceiver == null)
            downloadReceiver = new DownloadBroadcastReceiver(this);
        IntentFilter intentfilter = new IntentFilter();
        intentfilter.addAction("gt.action.MOREINSTALLAPK");
        // The receiver is registered on the activity rather than the view, so it stays registered
        // until unregisterDownloadReceiver is called.
        activity.registerReceiver(downloadReceiver, intentfilter);
        return view;
    }
}
