/*
 * Shows one level of the tree: the drives at the top, or a folder reached by walking down from
 * them, each level as its own fragment on the back stack with its path carried in the arguments.
 * onCreate rebuilds the path and the shown metadata from the arguments and stored metadata, and
 * onCreateView draws the cached listing. While resumed, local-broadcast receivers react to
 * listing, rename, delete, failure and download news for the shown folder, and listing jobs plus a
 * background poll are queued. onPause unregisters them all and cancels the poll by its uuid.
 * Buttons, the bottom sheet and dialogs queue jobs rather than changing the listing directly.
 */
package com.quaberio.android.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quaberio.android.App;
import com.quaberio.android.DisplayUtils;
import com.quaberio.android.FileUtils;
import com.quaberio.android.R;
import com.quaberio.android.StorageUtils;
import com.quaberio.android.dialog.ShareFileDialog;
import com.quaberio.android.dialog.UploadRenameDialog;
import com.quaberio.android.job.LocalEnumerateJob;
import com.quaberio.android.job.NetCreateFolderJob;
import com.quaberio.android.job.NetEnumerateJob;
import com.quaberio.android.job.NetEnumerateSoftJob;
import com.quaberio.android.network.model.Metadata;

import java.io.File;
import java.util.ArrayList;
import java.util.UUID;
import android.util.Log;
import com.quaberio.android.bottomsheet.BottomSheet;
import com.quaberio.android.dialog.ShareFolderDialog;
import com.quaberio.android.activity.ManageGuestsActivity;
import com.quaberio.android.dialog.RenameDialog;
import com.quaberio.android.dialog.DeleteDialog;
import android.support.v4.app.FragmentManager;
import android.view.MotionEvent;

/**
 * Lists one folder, or at the top the drives, and acts on it. Mode 2 picks a file for another
 * app; an activity started with ACTION_SEND makes it a place to upload the shared file.
 */
public class ContentFragment extends Fragment {

    /**
     * The folder shown, and the folders from the drive root down to it (empty at the top, where md
     * is the ROOT metadata of drives).
     */
    Metadata md;
    /**
     * Whenever it is not empty its last element is md; showCached and onCreate both keep that so.
     */
    ArrayList<Metadata> mdPath;
    /**
     * The extras of the ACTION_SEND intent that started the activity, or null.
     */
    Bundle uploadingToWork;
    /**
     * Read from the arguments, 0 when absent; only the value 2, the pick mode, changes behaviour
     * here.
     */
    private int mode;
    /**
     * Names this fragment's background poll, so that leaving can stop it.
     */
    private String uuid;
    /**
     * The file tapped in mode 2, handed back once downloaded.
     */
    private Metadata picked;
    /**
     * Set in onCreateView; receivers and showCached write to these views, so they assume the view
     * exists.
     */
    private TextView mTitle;
    private LinearLayout mList;
    /**
     * Loading indicator: shown when the folder has no listing yet, hidden once a stored listing is
     * drawn or a failure arrives.
     */
    private View mLoading;

    /**
     * A new stored listing for the shown folder: read it back from storage and redraw.
     */
    BroadcastReceiver brTreeUpdated = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctxt, Intent intent) {
            if (isFor(intent)) {
                showCached();
            }
        }
    };

    /**
     * The shown folder has no listing yet, so the indicator stays up until a stored listing or a
     * failure arrives.
     */
    BroadcastReceiver brTreeUnchartered = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctxt, Intent intent) {
            if (isFor(intent)) {
                mLoading.setVisibility(View.VISIBLE);
            }
        }
    };

    /**
     * Failures of enumerating, downloading and the folder actions, each as a message. Renaming or
     * deleting the shown folder reports to its parent, so the parent's id counts as well.
     */
    BroadcastReceiver brFailed = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctxt, Intent intent) {
            // isFor is not used here, since it accepts only the shown folder's own id.
            String treeId = intent.getStringExtra("treeId");
            // A detached fragment, a missing id or a failure for any other folder is ignored.
            if (!isAdded() || treeId == null || !(treeId.equals(md.treeId) || treeId.equals(md.parentTreeId))) {
                return;
            }
            mLoading.setVisibility(View.GONE);
            String action = intent.getAction();
            int message;
            // The action's suffix picks the message: one ending in _503 shows the busy message,
            // and one ending in none of the listed suffixes, such as _INPUT or _UNKNOWN, shows the
            // unknown-error message.
            if (action.endsWith("_NET")) {
                message = R.string.poor_internet_msg;
            } else if (action.endsWith("_BUSY") || action.endsWith("_503")) {
                message = R.string.server_busy;
            } else if (action.endsWith("_PERMISSION")) {
                message = R.string.note_no_permission;
            } else if (action.endsWith("_NOT_FOUND")) {
                message = R.string.note_file_moved_on_share;
            } else {
                message = R.string.unknown_error_msg;
            }
            App.makeToast(getResources().getString(message));
        }
    };

    /**
     * The rename broadcast carries no name: the folder is listed again to learn it.
     */
    BroadcastReceiver brTreeRenamed = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctxt, Intent intent) {
            if (isFor(intent)) {
                App.getInstance().getActiveJobManager().addJobInBackground(new NetEnumerateJob(md.treeId));
            }
        }
    };

    BroadcastReceiver brTreeDeleted = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctxt, Intent intent) {
            if (isFor(intent)) {
                // The shown folder is gone, so go back to the level that listed it; that fragment
                // resumes and queues its own listing again.
                getFragmentManager().popBackStack();
            }
        }
    };

    BroadcastReceiver brAddHere = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctxt, Intent intent) {
            // The add choice is offered only for the shown folder and only while this fragment is
            // resumed.
            if (isFor(intent)) {
                showAddChoice();
            }
        }
    };

    /**
     * Sent once the shared file's upload into this folder is under way.
     */
    BroadcastReceiver brFinishActivity = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctxt, Intent intent) {
            if (isFor(intent)) {
                // Closes the whole activity, which ends the share flow.
                getActivity().finish();
            }
        }
    };

    /**
     * Mode 2: the picked file is on the device, so the caller gets it through the FileProvider.
     */
    BroadcastReceiver brDownloadComplete = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctxt, Intent intent) {
            // Only the file picked here counts; picked stays null outside mode 2, so other
            // downloads are ignored.
            if (!isAdded() || picked == null || !picked.treeId.equals(intent.getStringExtra("treeId"))) {
                return;
            }
            File file = StorageUtils.getLocalFile(picked);
            // The authority must match a FileProvider declared for the app, or getUriForFile
            // throws.
            Uri uri = FileProvider.getUriForFile(App.getContext(), "com.quaberio.fileprovider", file);
            Intent result = new Intent();
            result.setData(uri);
            // Lets the calling app read the content URI without a storage permission of its own.
            result.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            getActivity().setResult(Activity.RESULT_OK, result);
            // The result is set before finish, so the caller receives it.
            getActivity().finish();
        }
    };

    /**
     * A broadcast sent just before this fragment left its activity may still arrive; only one for
     * the shown folder while attached counts.
     */
    private boolean isFor(Intent intent) {
        return isAdded() && md.treeId.equals(intent.getStringExtra("treeId"));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // Arguments are a precondition: every fragment here must be created with them, or
        // getArguments returns null.
        mode = args.getInt("mode", 0);
        // A copy: the next folder's fragment gets this same list through the arguments.
        mdPath = new ArrayList<>();
        // When the key is absent the path starts empty, which means the top level.
        if (args.getSerializable("mdPath") != null) {
            mdPath.addAll((ArrayList<Metadata>) args.getSerializable("mdPath"));
        }
        String treeId = args.getString("treeId");
        if (treeId != null) {
            // A child of the last folder of the path (of the drives at the top) was opened.
            Metadata parent = mdPath.isEmpty() ? StorageUtils.getMetadata("ROOT") : mdPath.get(mdPath.size() - 1);
            Metadata opened = null;
            if (parent != null && parent.children != null) {
                for (Metadata child : parent.children) {
                    // No break: if ids repeat, the last match wins.
                    if (treeId.equals(child.treeId)) {
                        opened = child;
                    }
                }
            }
            if (opened == null) {
                // Not in the stored parent listing, or no listing yet: a placeholder built from
                // the id and the parent's id, replaced by showCached once a listing is stored.
                opened = new Metadata(treeId, parent == null ? null : parent.treeId, null, null);
            }
            mdPath.add(opened);
        }
        // Example: path [D, F, C] gives md = C; an empty path gives the stored ROOT, which is null
        // when none is stored.
        md = mdPath.isEmpty() ? StorageUtils.getMetadata("ROOT") : mdPath.get(mdPath.size() - 1);

        // Taken from the hosting activity's intent, so every level shown inside a share activity
        // is in share mode.
        Intent intent = getActivity().getIntent();
        if (intent != null && Intent.ACTION_SEND.equals(intent.getAction())) {
            uploadingToWork = intent.getExtras();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_content, container, false);
        mTitle = (TextView) rootView.findViewById(R.id.title);
        mList = (LinearLayout) rootView.findViewById(R.id.list);
        mLoading = rootView.findViewById(R.id.loading);
        boolean top = mdPath.isEmpty();

        // Each mode shows only its own controls; the layout starts with all of them gone.
        if (mode == 2) {
            // Pick mode wins: an ACTION_SEND intent is ignored for the controls when mode is 2.
            show(rootView, R.id.cancel).setOnClickListener(new CancelPickListener(this));
        } else if (uploadingToWork != null) {
            show(rootView, R.id.cancel).setOnClickListener(new CancelShareListener(this));
            show(rootView, R.id.share_bar);
            // At the top only drives are listed, so there is no folder to upload into.
            if (!top) {
                show(rootView, R.id.upload_here).setOnClickListener(new UploadHereListener(this));
            }
            // Only the listener is set; this view's visibility is left as the layout has it.
            rootView.findViewById(R.id.cancel_upload).setOnClickListener(new CancelUploadListener(this));
        } else {
            // Browse mode: the menu always, and folder actions only below the top.
            show(rootView, R.id.menu).setOnClickListener(new MenuListener(this));
            if (!top) {
                show(rootView, R.id.more).setOnClickListener(new MoreListener(this));
                show(rootView, R.id.add).setOnClickListener(new AddListener(this));
            }
        }

        // Cached data first; the jobs started in onResume bring the server's.
        showCached();
        return rootView;
    }

    /**
     * Makes the view visible and returns it so a listener can be chained; an id missing from the
     * layout would throw here.
     */
    private static View show(View rootView, int id) {
        View view = rootView.findViewById(id);
        view.setVisibility(View.VISIBLE);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered only while resumed, so a fragment paused under a newer level on the back
        // stack does not react; onPause removes each one.
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(getActivity());
        lbm.registerReceiver(brTreeUpdated, new IntentFilter(App.TREE_UPDATED));
        lbm.registerReceiver(brTreeUnchartered, new IntentFilter(App.TREE_UNCHARTERED));
        lbm.registerReceiver(brTreeRenamed, new IntentFilter(App.TREE_RENAMED));
        lbm.registerReceiver(brTreeDeleted, new IntentFilter(App.TREE_DELETED));
        lbm.registerReceiver(brAddHere, new IntentFilter(App.ACTION_ADD_HERE));
        lbm.registerReceiver(brFinishActivity, new IntentFilter(App.FINISH_ACTIVITY));
        lbm.registerReceiver(brDownloadComplete, new IntentFilter(App.DOWNLOAD_COMPLETE));
        IntentFilter failed = new IntentFilter();
        // One receiver for every failure kind; brFailed tells them apart by the action's suffix.
        for (String action : new String[] {App.ENUM_FAILED_BUSY, App.ENUM_FAILED_NET, App.ENUM_FAILED_PERMISSION,
                App.ENUM_FAILED_UNKNOWN, App.ACTION_FAILED_BUSY, App.ACTION_FAILED_NET, App.ACTION_FAILED_PERMISSION,
                App.ACTION_FAILED_INPUT, App.ACTION_FAILED_UNKNOWN, App.CREATE_FOLDER_FAILED_UNKNOWN,
                App.RENAME_FAILED_UNKNOWN, App.DELETE_FAILED_UNKNOWN, App.DOWNLOAD_FAILED_UNKNOWN,
                App.DOWNLOAD_FAILED_PERMISSION, App.DOWNLOAD_FAILED_NET, App.DOWNLOAD_FAILED_NOT_FOUND,
                App.DOWNLOAD_FAILED_503}) {
            failed.addAction(action);
        }
        lbm.registerReceiver(brFailed, failed);

        // The drives at the top come from signing in; only folders are asked of the server.
        if (!mdPath.isEmpty()) {
            // Set first, or NetEnumerateJob drops the request as stale.
            App.getInstance().updateLocation(md.treeId);
            // Two one-shot listings of the shown folder, from local storage and from the server,
            // on the active job manager.
            App.getInstance().getActiveJobManager().addJobInBackground(new LocalEnumerateJob(md.treeId));
            App.getInstance().getActiveJobManager().addJobInBackground(new NetEnumerateJob(md.treeId));
            // A fresh id on each resume; onPause broadcasts it so that only this poll is
            // cancelled.
            uuid = UUID.randomUUID().toString();
            // The poll goes to the background job manager, apart from the one-shot jobs.
            App.getInstance().getBackgroundJobManager().addJobInBackground(new NetEnumerateSoftJob(md.treeId, App.getMaxTime(md.treeId), uuid));
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(getActivity());
        lbm.unregisterReceiver(brTreeUpdated);
        lbm.unregisterReceiver(brTreeUnchartered);
        lbm.unregisterReceiver(brTreeRenamed);
        lbm.unregisterReceiver(brTreeDeleted);
        lbm.unregisterReceiver(brAddHere);
        lbm.unregisterReceiver(brFinishActivity);
        lbm.unregisterReceiver(brDownloadComplete);
        lbm.unregisterReceiver(brFailed);
        // uuid is null at the top, where no poll starts, and after an earlier pause already
        // cancelled it.
        if (uuid != null) {
            Intent intent = new Intent(App.BACKGROUND_ENUM_CANCELLED);
            intent.putExtra("uuid", uuid);
            lbm.sendBroadcast(intent);
            uuid = null;
        }
    }

    /**
     * Takes the stored listing of the shown folder, if any, and draws it.
     */
    private void showCached() {
        // At the top the key is always ROOT; below it, the shown folder's id.
        Metadata cached = StorageUtils.getMetadata(mdPath.isEmpty() ? "ROOT" : md.treeId);
        if (cached != null) {
            if (!mdPath.isEmpty()) {
                // The server's listing leaves the parent of a drive's first-level folders empty;
                // the path knows it.
                if (cached.parentTreeId == null && mdPath.size() > 1) {
                    // Example: path [drive D, folder F] with F stored with a null parent id gets
                    // D's id, which brFailed, RenameDialog and DeleteDialog then use.
                    cached.parentTreeId = mdPath.get(mdPath.size() - 2).treeId;
                }
                // Keeps the path's last element equal to md, so a child opened next is found among
                // this listing's children.
                mdPath.set(mdPath.size() - 1, cached);
            }
            // With nothing stored, md and the indicator are left as they were and the old md is
            // redrawn.
            md = cached;
            mLoading.setVisibility(View.GONE);
        }
        draw();
    }

    private void draw() {
        // The app name at the top, and for a placeholder that has no name yet.
        mTitle.setText(mdPath.isEmpty() || md.name == null ? getResources().getString(R.string.app_name) : md.name);
        mList.removeAllViews();
        // md is null at the top when no ROOT is stored; the list then stays empty.
        if (md == null || md.children == null) {
            return;
        }
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        for (final Metadata child : md.children) {
            // Hidden children are skipped unless the display setting shows them.
            if (child.isHidden() && !DisplayUtils.getShowHidden()) {
                continue;
            }
            View row = inflater.inflate(R.layout.content_item, mList, false);
            ((TextView) row.findViewById(R.id.name)).setText(child.name);
            String details = child.modificationTime == null ? "" : DisplayUtils.convertTimeToDateString(child.modificationTime);
            if (child.isFolder) {
                row.findViewById(R.id.icon).setVisibility(View.INVISIBLE);
                // Folders keep the icon's space but show none, and open on touch down rather than
                // on click.
                row.setOnTouchListener(new OpenFolderListener(this, child));
            } else {
                // Example: report.tar.gz gives gz; a name without a dot gives an empty extension.
                int dot = child.name.lastIndexOf('.');
                DisplayUtils.setIconFromExtension((ImageView) row.findViewById(R.id.icon), dot < 0 ? "" : child.name.substring(dot + 1));
                // Example: a file with a time shows its size, a comma and the date; without a
                // time, only the size.
                details = DisplayUtils.convertBytesToHumanSize(child.size) + (details.isEmpty() ? "" : ", " + details);
                row.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openFile(child);
                    }
                });
                row.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        // A long press on a file opens the share dialog instead of downloading it.
                        new ShareFileDialog(child).show(getFragmentManager(), "tag");
                        return true;
                    }
                });
            }
            ((TextView) row.findViewById(R.id.details)).setText(details);
            mList.addView(row);
        }
    }

    /**
     * Downloads the file unless the local copy is current. The dialog opens it; in mode 2 it goes
     * back to the caller instead.
     */
    private void openFile(Metadata file) {
        if (mode == 2) {
            // No dialog here: brDownloadComplete hands the file back once this download completes.
            picked = file;
            App.queueDownload(file, true);
        } else {
            App.queueDownload(file, true);
            new DownloadDialog(file, getResources().getString(R.string.downloading)).show(getFragmentManager(), "tag");
        }
    }

    private void showAddChoice() {
        String[] choices = {getResources().getString(R.string.upload_file), getResources().getString(R.string.take_photo),
                getResources().getString(R.string.new_folder)};
        // The title names the shown folder.
        new AlertDialog.Builder(getActivity())
                .setTitle(getResources().getString(R.string.add_to_blank, md.name))
                .setItems(choices, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which follows the order of choices: 0 upload, 1 photo, any other index
                        // new folder.
                        if (which == 0) {
                            App.showFileUploadDialog(ContentFragment.this);
                        } else if (which == 1) {
                            App.showCameraDialog(ContentFragment.this);
                        } else {
                            showNewFolder();
                        }
                    }
                }).show();
    }

    private void showNewFolder() {
        final EditText name = new EditText(getActivity());
        name.setHint(getResources().getString(R.string.folder_name));
        final AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(getResources().getString(R.string.new_folder))
                .setView(name)
                .setPositiveButton(getResources().getString(R.string.create), null)
                .setNegativeButton(getResources().getString(R.string.cancel), null)
                .show();
        // Set after show, so that an invalid name keeps the dialog open with an inline error.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String folderName = name.getText().toString();
                if (FileUtils.isValidFilename(folderName)) {
                    // Created inside the shown folder; the dialog closes only once the job is
                    // queued.
                    App.getInstance().getActiveJobManager().addJobInBackground(new NetCreateFolderJob(md.treeId, folderName));
                    dialog.dismiss();
                } else {
                    name.setError(getResources().getString(R.string.invalid_name));
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or failed pick or photo does nothing.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        Uri uri = null;
        // A picker result carries its URI in data; for the camera, data is not read and the temp
        // image file is used.
        if (requestCode == App.FILE_UPLOAD && data != null) {
            uri = data.getData();
        } else if (requestCode == App.FILE_UPLOAD_CAMERA) {
            uri = Uri.fromFile(StorageUtils.getExternalTempImage());
        }
        if (uri != null) {
            // Unlike UploadHereListener, passes false as the last argument and keeps the file name
            // as it comes.
            new UploadRenameDialog(md.treeId, FileUtils.getFileNameByUri(uri), uri, false).show(getFragmentManager(), "tag");
        }
    }

    static class MenuListener implements View.OnClickListener {
        final ContentFragment fragment;

        MenuListener(ContentFragment fragment) {
            this.fragment = fragment;
        }

        public void onClick(View view) {
            // Sent locally to whoever listens; this fragment registers no receiver for it.
            Intent intent = new Intent("MENU_TOGGLED");
            LocalBroadcastManager.getInstance(this.fragment.getActivity()).sendBroadcast(intent);
        }
    }

    static class CancelPickListener implements View.OnClickListener {
        final ContentFragment fragment;

        CancelPickListener(ContentFragment fragment) {
            this.fragment = fragment;
        }

        public void onClick(View view) {
            // No result is set, so the calling app gets RESULT_CANCELED.
            this.fragment.getActivity().finish();
        }
    }

    static class CancelShareListener implements View.OnClickListener {
        final ContentFragment fragment;

        CancelShareListener(ContentFragment fragment) {
            this.fragment = fragment;
        }

        public void onClick(View view) {
            // Leaves the share without uploading anything.
            this.fragment.getActivity().finish();
        }
    }

    static class UploadHereListener implements View.OnClickListener {
        final ContentFragment fragment;

        UploadHereListener(ContentFragment fragment) {
            this.fragment = fragment;
        }

        public void onClick(View view) {
            // The shared stream's URI; a share without one makes this button do nothing.
            Uri uri = (Uri) this.fragment.uploadingToWork.getParcelable("android.intent.extra.STREAM");
            if (uri != null) {
                Log.d("VXA", "uri: " + uri);
                // The permission request does not block: the rename dialog below still opens
                // straight after it.
                if (uri.toString().startsWith("file") && !App.hasStoragePermissions()) {
                    App.makeToast(App.getContext().getResources().getString(R.string.app_requires_storage_permission));
                    App.requestStoragePermissions(this.fragment.getActivity());
                }
                // Characters from the set \ / : * ? " < > | are stripped from the name: for
                // example a:b?.txt becomes ab.txt.
                new UploadRenameDialog(this.fragment.md.treeId, FileUtils.getFileNameByUri(uri).replaceAll("[\\\\/:*?\"<>|]*", ""), uri, true).show(this.fragment.getFragmentManager(), "tag");
            }
        }
    }

    static class CancelUploadListener implements View.OnClickListener {
        final ContentFragment fragment;

        CancelUploadListener(ContentFragment fragment) {
            this.fragment = fragment;
        }

        public void onClick(View view) {
            // Same as the share cancel: closes the activity with no upload.
            this.fragment.getActivity().finish();
        }
    }

    static class MoreListener implements View.OnClickListener {
        final ContentFragment fragment;

        MoreListener(ContentFragment fragment) {
            this.fragment = fragment;
        }

        public void onClick(View view) {
            // Each action below gets the sheet so it can close it after starting its own work.
            View inflate = this.fragment.getLayoutInflater(null).inflate(R.layout.bs_location_more, null, false);
            BottomSheet bottomSheet = new BottomSheet(this.fragment.getActivity(), inflate);
            ((TextView) inflate.findViewById(R.id.name)).setText(this.fragment.md.name);
            inflate.findViewById(R.id.invite_guest).setOnClickListener(new InviteGuestListener(this, bottomSheet));
            inflate.findViewById(R.id.manage_guests).setOnClickListener(new ManageGuestsListener(this, bottomSheet));
            inflate.findViewById(R.id.refresh).setOnClickListener(new RefreshListener(this, bottomSheet));
            inflate.findViewById(R.id.rename).setOnClickListener(new RenameListener(this, bottomSheet));
            inflate.findViewById(R.id.delete).setOnClickListener(new DeleteListener(this, bottomSheet));
            bottomSheet.show();
        }
    }

    static class InviteGuestListener implements View.OnClickListener {
        final MoreListener moreListener;
        final BottomSheet sheet;

        InviteGuestListener(MoreListener moreListener, BottomSheet sheet) {
            this.moreListener = moreListener;
            this.sheet = sheet;
        }

        public void onClick(View view) {
            // The dialog opens first, then the sheet closes.
            new ShareFolderDialog(this.moreListener.fragment.md).show(this.moreListener.fragment.getFragmentManager(), "tag");
            this.sheet.dismiss();
        }
    }

    static class ManageGuestsListener implements View.OnClickListener {
        final MoreListener moreListener;
        final BottomSheet sheet;

        ManageGuestsListener(MoreListener moreListener, BottomSheet sheet) {
            this.moreListener = moreListener;
            this.sheet = sheet;
        }

        public void onClick(View view) {
            Intent intent = new Intent(App.getContext(), ManageGuestsActivity.class);
            // The folder's id and name go to the guests screen as extras.
            intent.putExtra("treeId", this.moreListener.fragment.md.treeId);
            intent.putExtra("name", this.moreListener.fragment.md.name);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            this.moreListener.fragment.getActivity().startActivity(intent);
            this.sheet.dismiss();
        }
    }

    static class RefreshListener implements View.OnClickListener {
        final MoreListener moreListener;
        final BottomSheet sheet;

        RefreshListener(MoreListener moreListener, BottomSheet sheet) {
            this.moreListener = moreListener;
            this.sheet = sheet;
        }

        public void onClick(View view) {
            // The same network listing that onResume queues; the result arrives as a broadcast.
            App.getInstance().getActiveJobManager().addJobInBackground(new NetEnumerateJob(this.moreListener.fragment.md.treeId));
            App.makeToast("Refreshing...");
            this.sheet.dismiss();
        }
    }

    static class RenameListener implements View.OnClickListener {
        final MoreListener moreListener;
        final BottomSheet sheet;

        RenameListener(MoreListener moreListener, BottomSheet sheet) {
            this.moreListener = moreListener;
            this.sheet = sheet;
        }

        public void onClick(View view) {
            // Renaming the shown folder: the job reports to its parent id, which brFailed also
            // accepts.
            new RenameDialog(this.moreListener.fragment.md).show(this.moreListener.fragment.getFragmentManager(), "tag");
            this.sheet.dismiss();
        }
    }

    static class DeleteListener implements View.OnClickListener {
        final MoreListener moreListener;
        final BottomSheet sheet;

        DeleteListener(MoreListener moreListener, BottomSheet sheet) {
            this.moreListener = moreListener;
            this.sheet = sheet;
        }

        public void onClick(View view) {
            // On success TREE_DELETED for this folder makes brTreeDeleted go back one level.
            new DeleteDialog(this.moreListener.fragment.md).show(this.moreListener.fragment.getFragmentManager(), "tag");
            this.sheet.dismiss();
        }
    }

    static class OpenFolderListener implements View.OnTouchListener {
        final ContentFragment fragment;
        final Metadata metadata;

        OpenFolderListener(ContentFragment fragment, Metadata metadata) {
            this.fragment = fragment;
            this.metadata = metadata;
        }

        /**
         * Opens the touched item as a new ContentFragment on the touch's first event, so one gesture
         * pushes one fragment.
         */
        public boolean onTouch(View view, MotionEvent motionEvent) {
            // Every other event of the gesture passes through; returning false leaves the view's
            // own touch handling running.
            if (motionEvent.getAction() != MotionEvent.ACTION_DOWN) {
                return false;
            }
            ContentFragment contentFragment = new ContentFragment();
            // A copy of this fragment's arguments, so its own still name its folder.
            Bundle arguments = new Bundle(this.fragment.getArguments());
            // This fragment's path; the new fragment copies it in onCreate and appends the opened
            // child.
            arguments.putSerializable("mdPath", this.fragment.mdPath);
            arguments.putSerializable("treeId", this.metadata.treeId);
            contentFragment.setArguments(arguments);
            FragmentManager fragmentManager = this.fragment.getFragmentManager();
            // The back stack entry is named after the folder being left; Back returns to it.
            fragmentManager.beginTransaction().replace(R.id.content_frame, contentFragment).addToBackStack(this.fragment.md.treeId).commit();
            return false;
        }
    }

    static class AddListener implements View.OnClickListener {
        final ContentFragment fragment;

        AddListener(ContentFragment fragment) {
            this.fragment = fragment;
        }

        public void onClick(View view) {
            Intent intent = new Intent("ACTION_ADD_HERE");
            // Names the shown folder, so that only this fragment's brAddHere acts on it.
            intent.putExtra("treeId", this.fragment.md.treeId);
            LocalBroadcastManager.getInstance(this.fragment.getActivity()).sendBroadcast(intent);
        }
    }
}
