/*
 * Shows recordings stored as pairs of NAME.metadata and NAME.mp4 files in three directories under
 * the public Movies directory: the root, its Deleted subdirectory and its Archive subdirectory,
 * each with its own VideoFolder and ListView. readMetadataFromDirectory loads a folder's full
 * list. filterRecordings copies the items that pass the search text and the minimum duration into
 * that folder's filteredMetadata, which the folder's adapter displays. Row buttons call one shared
 * ItemAction, whose handlers rename, move or delete files on disk and then update the in-memory
 * lists. onCreateView must run first to build the folders and views, onStart then loads and binds
 * the lists once write permission is granted, and goToPage switches which folder is current and
 * visible.
 */
package io.qualetor.otgcamera.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import io.qualetor.otgcamera.MainActivity;
import io.qualetor.otgcamera.R;
import io.qualetor.otgcamera.util.Session;
import io.qualetor.otgcamera.video.VideoMetadata;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

/**
 * Only one VideoFolder is current at a time; navigation, filtering and the clear-trash button all
 * act on mCurrentFolder, which is compared by identity with the three folder fields.
 */
public class PrifFragment extends MainActivity.FragmentBase {

    private EditText mSearchText;
    private Spinner mDurationSpinner;

    /**
     * Minimum durations in seconds, parallel to the spinner entries: spinner index i selects
     * mTimeSelectionThresholds[i].
     */
    private float[] mTimeSelectionThresholds;
    /**
     * Lowercased search text; the empty string means names are not filtered.
     */
    private String mCurrentTextFilter = "";
    // Threshold are in seconds.
    private float mCurrentTimeSelectionThreshold = 0;
    /**
     * Duration read from the Session in onResume, used only to find which spinner entry to select.
     */
    private float mCurrentTimeSelectionThreshold_status = 0;
    /**
     * The dialog currently on screen, if any, kept so it can be cancelled when the fragment
     * becomes invisible; each dialog's dismiss listener resets this to null.
     */
    private AlertDialog mCurrentOnScreenDialog;
    /**
     * Root directory for normal recordings. Deleted and Archive below are subdirectories of it,
     * and because listing keeps only names ending in ".metadata", those subdirectories never
     * appear among the root's recordings.
     */
    private final String mVideoDirectory =
            Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_MOVIES) + File.separator + "OTGCamera";

    private final String mDeletedVideoDirectory = mVideoDirectory + File.separator + "Deleted";
    private final String mArchiveVideoDirectory = mVideoDirectory + File.separator + "Archive";

    /**
     * Orders the newest recordings first by negating the date comparison, and breaks ties by
     * ascending name so the order is deterministic. Example: two clips with the same timestamp
     * named "b" and "a" sort as "a", "b".
     */
    private final Comparator<VideoMetadata> mSortMostRecentFirst =
            (a, b) -> {
                int cmp = -a.mDateTimeTaken.compareTo(b.mDateTimeTaken);
                return (cmp == 0) ? a.mName.compareTo(b.mName) : cmp;
            };

    /**
     * Names one of the three storage directories and its matching VideoFolder; getBaseDirectory
     * maps it to a path.
     */
    private enum Folder {normal, deleted, archive}

    /**
     * Per-directory state: metadata holds everything read from disk, and filteredMetadata holds
     * the subset shown. The adapter is built around filteredMetadata, so that list object must be
     * refilled in place and never replaced.
     */
    private class VideoFolder {
        ListView listView;
        ArrayList<VideoMetadata> metadata = new ArrayList<VideoMetadata>();
        VideoMetadataAdapter adapter;
        ArrayList<VideoMetadata> filteredMetadata = new ArrayList<VideoMetadata>();
    }

    private VideoFolder mCurrentFolder;
    private VideoFolder mNormalFolder;
    private VideoFolder mDeletedFolder;
    private VideoFolder mArchiveFolder;

    private LinearLayout mBottomBarTrashLayout;
    private LinearLayout mBottomBarArchiveLayout;
    private LinearLayout mBottomBarClearTrashLayout;
    private Toolbar mToolbar;

    @Override
    public void onResume(){
        super.onResume();
        Session mSession = new Session(getActivity());
        mCurrentTimeSelectionThreshold_status = mSession.getPRIFDuration();
        // Selects the entry whose threshold equals the saved duration exactly. With no match the
        // spinner keeps its selection, and with duplicates the last match wins. The loop only
        // moves the spinner; mCurrentTimeSelectionThreshold changes in the spinner's selection
        // listener.
        for(int i=0; i < mTimeSelectionThresholds.length; i++) {
            if(mTimeSelectionThresholds[i] == mCurrentTimeSelectionThreshold_status){
                mDurationSpinner.setSelection(i);
            }
        }
        // Refreshes the current folder's shown list with whatever filters are active.
        filterRecordings();

    }
    /**
     * Same navigation as the toolbar and rightBackBtn handlers: from the normal folder it leaves
     * the fragment, otherwise it returns to the normal folder. Its View parameter gives it the
     * signature of a click handler.
     */
    public void back(View v){
        if(mCurrentFolder == mNormalFolder) {
            popFragment();
        } else {
            goToPage(Folder.normal);
        }
    }
    @Override
    public void onConfigurationChanged(android.content.res.Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The side back button is shown only in landscape and hidden in portrait. The orientation
        // is read from the current resources rather than from newConfig, and the null checks cover
        // calls made before onCreateView has looked the button up.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if(rightBackBtn!=null) {
                rightBackBtn.setVisibility(View.VISIBLE);
            }
        }
        else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            if(rightBackBtn!=null) {
                rightBackBtn.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Looked up in onCreateView and null until then, which onConfigurationChanged checks for.
     */
    View rightBackBtn = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The normal folder starts as current; mCurrentFolder and mNormalFolder refer to the same
        // object, which the identity checks elsewhere depend on. All three folders are recreated
        // each time the view is created.
        mCurrentFolder = mNormalFolder = new VideoFolder();
        mDeletedFolder = new VideoFolder();
        mArchiveFolder = new VideoFolder();
        View view = inflater.inflate(R.layout.fragment_prif_list, container, false);
        mToolbar = view.findViewById(R.id.recording_list_toolbar);
        // back btn
        rightBackBtn = view.findViewById(R.id.rightBackBtn);
        rightBackBtn.setOnClickListener((v)-> {
            if(mCurrentFolder == mNormalFolder) {
                popFragment();
            } else {
                goToPage(Folder.normal);
            }
        });

        mToolbar.setTitle("");
        mToolbar.setNavigationIcon(R.drawable.nav_back_arrow);
        mToolbar.setNavigationOnClickListener((v)-> {
            if(mCurrentFolder == mNormalFolder) {
                popFragment();
            } else {
                goToPage(Folder.normal);
            }
        });

        // The resource holds entries separated by "/", each written as "label:seconds". For
        // example "A:0/B:30" gives spinner labels A and B with thresholds 0 and 30. An entry
        // without ":" or with a non-numeric second part throws while the view is being created.
        final String[] times =
                getString(R.string.recording_list_time_selection_list_eify).split("/");
        String[] entries = new String[times.length];
        mTimeSelectionThresholds = new float[times.length];
        for (int i = 0; i < times.length; ++i) {
            String[] parts = times[i].split(":");
            entries[i] = parts[0];
            mTimeSelectionThresholds[i] = Float.valueOf(parts[1]);
        }
        ArrayAdapter<String> timeSelectionAdapter = new ArrayAdapter<String>(getContext(), R.layout.recording_list_time_selection_spinner_item, R.id.recording_list_time_selection_text, entries);
        mDurationSpinner = view.findViewById(R.id.recording_list_time_selection);
        mDurationSpinner.setAdapter(timeSelectionAdapter);
        mDurationSpinner.setOnItemSelectedListener(
                new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(
                            AdapterView<?> parent, View view, int position, long id) {
                        // position indexes the same array the entries were built from, so each
                        // label stays paired with its threshold.
                        mCurrentTimeSelectionThreshold = mTimeSelectionThresholds[position];
                        filterRecordings();
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });

        mSearchText = view.findViewById(R.id.recording_list_search_text);
        mSearchText.addTextChangedListener(
                new TextWatcher() {
                    @Override
                    public void afterTextChanged(Editable s) {
                        // Lowercased here and compared against lowercased names in
                        // filterRecordings, which makes the search case-insensitive.
                        mCurrentTextFilter = s.toString().toLowerCase();
                        filterRecordings();
                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }
                });
        view.findViewById(R.id.recording_list_search_clear).setOnClickListener((v) -> {
            // Setting empty text goes through the TextWatcher above, which resets
            // mCurrentTextFilter and refilters; the keyboard is then hidden and focus is dropped.
            mSearchText.setText("");
            dismissVirtualKeyboard();
            mSearchText.clearFocus();
        });

        mNormalFolder.listView = view.findViewById(R.id.recording_list_list_view);
        mDeletedFolder.listView = view.findViewById(R.id.recording_list_list_view_deleted);
        mArchiveFolder.listView = view.findViewById(R.id.recording_list_list_view_archive);

        mBottomBarArchiveLayout = view.findViewById(R.id.recording_list_bottom_bar_archive_layout);
        mBottomBarTrashLayout = view.findViewById(R.id.recording_list_bottom_bar_trash_layout);
        mBottomBarClearTrashLayout = view.findViewById(R.id.recording_list_bottom_bar_clear_trash_layout);

        // The bottom-bar layout and its inner control open the same page, so a tap on either one
        // works.
        mBottomBarTrashLayout.setOnClickListener((v) -> goToPage(Folder.deleted));
        view.findViewById(R.id.recording_list_go_to_trash).setOnClickListener((v) -> goToPage(Folder.deleted));
        mBottomBarArchiveLayout.setOnClickListener((v) -> goToPage(Folder.archive));
        view.findViewById(R.id.recording_list_go_to_archive).setOnClickListener((v) -> goToPage(Folder.archive));

        // Clears whichever of the archive or deleted folders is current. On the normal page it
        // does nothing, and goToPage hides the clear-trash bar there.
        View.OnClickListener clearTrashFn =
                (v) -> {
                    if (mCurrentFolder == mArchiveFolder) {
                        confirmAndClearTrash(Folder.archive);
                    } else if (mCurrentFolder == mDeletedFolder){
                        confirmAndClearTrash(Folder.deleted);
                    }
                };
        mBottomBarClearTrashLayout.setOnClickListener(clearTrashFn);
        view.findViewById(R.id.recording_list_clear_trash).setOnClickListener(clearTrashFn);
        return view;
    }

    /**
     * Works like the search clear button, except that the search field keeps its focus.
     */
    private void clearFilter() {
        mSearchText.setText("");
        dismissVirtualKeyboard();
    }

    /**
     * Maps a Folder to its directory; anything other than deleted or archive falls through to the
     * root directory.
     */
    private String getBaseDirectory(Folder folder) {
        switch (folder) {
            case deleted:
                return mDeletedVideoDirectory;
            case archive:
                return mArchiveVideoDirectory;
            default:
                return mVideoDirectory;
        }
    }

    /**
     * Moves NAME.metadata and NAME.mp4 from oldDir to newDir under newName. It serves both to
     * rename in place (same directory) and to move between folders (same name). It returns false
     * for an invalid name, when newDir cannot be created or is a file, when either target already
     * exists, or when a rename fails. Example: renaming "a" to "a" in the same directory fails
     * because a.metadata already exists.
     */
    private boolean renameItem(String oldName, String newName, String oldDir, String newDir) {
        // A "/" would place the files in another directory, and a leading "." would hide them from
        // normal listings.
        if (newName.isEmpty() || newName.contains("/") || newName.startsWith(".")) {
            return false;
        }
        File oldMetadata = new File(oldDir, oldName + ".metadata");
        File oldVideo = new File(oldDir, oldName + ".mp4");
        File d = new File(newDir);
        if (!d.exists()) {
            if (!d.mkdirs()) {
                return false;
            }
        } else if (!d.isDirectory()) {
            return false;
        }
        File newMetadata = new File(newDir, newName + ".metadata");
        File newVideo = new File(newDir, newName + ".mp4");
        // Checking both targets first stops a move from overwriting an existing pair. The metadata
        // moves first; if the video then fails to move, the metadata is moved back so the pair
        // normally stays together under the old name.
        if (!newMetadata.exists() && !newVideo.exists() && oldMetadata.renameTo(newMetadata)) {
            if (oldVideo.renameTo(newVideo)) {
                return true;
            } else {
                // Rename the metadata file back to the former name.
                newMetadata.renameTo(oldMetadata);
            }
        }
        return false;
    }

    /**
     * Returns true only if both files were deleted. Because && short-circuits, the video is
     * deleted only after the metadata delete has succeeded.
     */
    private boolean deleteItem(String name, String baseDir) {
        File eifyMetadata = new File(baseDir, name + ".metadata");
        File eifyVideo = new File(baseDir, name + ".mp4");
        return eifyMetadata.delete() && eifyVideo.delete();
    }

    /**
     * Reloads all three directories, builds one ItemAction shared by all adapters, binds each
     * ListView and resets to the normal page. It runs from onStart, so every start rereads the
     * disk and returns to the normal folder.
     */
    private void initializeListViews() {
        readMetadata();
        final ItemAction itemAction =
                new ItemAction() {
                    @Override
                    public void onRenameItem(VideoMetadataAdapter adapter, VideoMetadata item) {
                        // The rename dialog uses an EditText prefilled with the current name,
                        // placed inside a FrameLayout so the margins in params pad it within the
                        // dialog.
                        EditText editView = new EditText(getContext());
                        editView.setInputType(InputType.TYPE_CLASS_TEXT);
                        editView.setText(item.mName);
                        int padding =
                                getResources()
                                        .getDimensionPixelSize(R.dimen.dialog_box_input_padding);
                        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                        params.setMargins(padding, padding, padding, padding);
                        FrameLayout frame = new FrameLayout(getContext());
                        frame.addView(editView);
                        editView.setLayoutParams(params);
                        mCurrentOnScreenDialog =
                                new AlertDialog.Builder(getActivity())
                                        .setTitle(R.string.recording_list_rename_title)
                                        .setView(frame)
                                        .setPositiveButton(
                                                R.string.general_ok,
                                                (dialog, button) -> {
                                                    dialog.dismiss();
                                                    String baseDir = getBaseDirectory(adapter.getFolder());
                                                    String newName = editView.getText().toString();
                                                    boolean renameSuccess = true;
                                                    int renameFailedCode = R.string.recording_list_error_renaming;
                                                    // Names that fail the same checks renameItem makes
                                                    // get the general rename error. Any other renameItem
                                                    // failure, such as an existing file with the new
                                                    // name, gets the already-exists message.
                                                    if (newName.isEmpty()
                                                            || newName.contains("/")
                                                            || newName.startsWith(".")) {
                                                        renameSuccess = false;
                                                    } else {
                                                        // Old and new directory are both the folder's own
                                                        // directory, so only the name changes.
                                                        if(renameItem(item.mName, newName, baseDir, baseDir)){
                                                            renameSuccess = true;
                                                        } else {
                                                            renameSuccess = false;
                                                            renameFailedCode = R.string.recording_list_error_video_exisist;
                                                        }

                                                    }
                                                    if (renameSuccess) {
                                                        // The same VideoMetadata object sits in both
                                                        // metadata and filteredMetadata, so updating its
                                                        // name updates both lists; refiltering then applies
                                                        // the search text to the new name.
                                                        item.mName = newName;
                                                        filterRecordings();
                                                    } else {
                                                        mCurrentOnScreenDialog =
                                                                new AlertDialog.Builder(getActivity())
                                                                        .setTitle(R.string.recording_list_rename_title)
                                                                        .setMessage(renameFailedCode)
                                                                        .setNegativeButton(R.string.general_ok,(DialogInterface d, int i) -> dialog.cancel())
                                                                        .setOnDismissListener(
                                                                                dialog1 -> mCurrentOnScreenDialog = null)
                                                                        .show();
                                                    }
                                                })
                                        .setNegativeButton(
                                                R.string.general_cancel,
                                                (DialogInterface d, int i) -> d.cancel())
                                        .setOnDismissListener(dialog -> mCurrentOnScreenDialog = null)
                                        .show();
                    }

                    @Override
                    public void onDeleteItem(VideoMetadataAdapter adapter, VideoMetadata item) {
                        // Archived recordings are not deleted through this handler, although the
                        // delete button is still shown in that folder.
                        if (adapter.getFolder() == Folder.archive) {
                            return;
                        }
                        // The message includes the item's name. In the deleted folder it warns of
                        // permanent deletion; elsewhere it confirms moving the item to trash.
                        mCurrentOnScreenDialog =
                                new AlertDialog.Builder(getActivity())
                                        .setTitle(R.string.recording_list_delete_confirmation_title)
                                        .setMessage(
                                                getString(
                                                        adapter.getFolder() == Folder.deleted
                                                                ? R.string.recording_list_permanently_delete_confirmation
                                                                : R.string.recording_list_delete_confirmation,
                                                        item.mName))
                                        .setPositiveButton(
                                                R.string.general_yes,
                                                (dialog, button) -> {
                                                    dialog.dismiss();
                                                    // In the deleted folder the files are removed from
                                                    // disk. adapter.remove drops the item from
                                                    // filteredMetadata, the adapter's list, and
                                                    // refreshes the view. The metadata list is updated
                                                    // separately so that a later refilter does not bring
                                                    // the item back.
                                                    if (adapter.getFolder() == Folder.deleted) {
                                                        if (deleteItem(item.mName, getBaseDirectory(Folder.deleted))) {
                                                            mDeletedFolder.metadata.remove(item);
                                                            adapter.remove(item);
                                                        }
                                                    } else {
                                                        // Moving to trash keeps the name and moves the pair
                                                        // from the root directory into Deleted. On success
                                                        // the item moves between the in-memory lists, the
                                                        // deleted list is re-sorted to keep newest-first
                                                        // order, and the trash shortcut is shown because
                                                        // trash is now non-empty.
                                                        if (renameItem(
                                                                item.mName, item.mName, getBaseDirectory(Folder.normal), getBaseDirectory(Folder.deleted))) {
                                                            mNormalFolder.metadata.remove(item);
                                                            adapter.remove(item);
                                                            mDeletedFolder.metadata.add(item);
                                                            Collections.sort(mDeletedFolder.metadata, mSortMostRecentFirst);
                                                            mBottomBarTrashLayout.setVisibility(View.VISIBLE);
                                                        } else {
                                                            // The move fails when, for example, Deleted already
                                                            // holds a recording with the same name. The user is
                                                            // then offered to delete the files from the root
                                                            // directory outright.
                                                            mCurrentOnScreenDialog = new AlertDialog.Builder(getActivity())
                                                                    .setTitle(R.string.recording_list_delete_confirmation_title)
                                                                    .setMessage(getString(R.string.recording_list_permanently_delete_because_of_name_conflict, item.mName))
                                                                    .setPositiveButton(
                                                                            R.string.general_yes,
                                                                            (d, c) -> {
                                                                                if (deleteItem(item.mName, getBaseDirectory(Folder.normal))) {
                                                                                    mNormalFolder.metadata.remove(item);
                                                                                    adapter.remove(item);
                                                                                }
                                                                            })
                                                                    .setNegativeButton(
                                                                            R.string.general_no,
                                                                            (d, c) -> dialog.cancel())
                                                                    .setOnDismissListener(
                                                                            dialog1 -> mCurrentOnScreenDialog = null)
                                                                    .show();
                                                        }
                                                    }
                                                })
                                        .setNegativeButton(
                                                R.string.general_no,
                                                (dialog, button) -> dialog.cancel())
                                        .setOnDismissListener(
                                                dialog -> mCurrentOnScreenDialog = null)
                                        .show();
                    }

                    @Override
                    public void onUndeleteItem(VideoMetadataAdapter adapter, VideoMetadata item) {
                        // Restoring applies only to items shown in the deleted folder.
                        if (adapter.getFolder() != Folder.deleted) {
                            return;
                        }
                        // Moves the pair back to the root directory under the same name, which
                        // fails if the root already holds that name. The normal list is re-sorted
                        // so it is in order the next time that page is filtered.
                        if (renameItem(
                                item.mName, item.mName, getBaseDirectory(Folder.deleted), getBaseDirectory(Folder.normal))) {
                            mDeletedFolder.metadata.remove(item);
                            adapter.remove(item);
                            mNormalFolder.metadata.add(item);
                            Collections.sort(mNormalFolder.metadata, mSortMostRecentFirst);
                        } else {
                            mCurrentOnScreenDialog =
                                    new AlertDialog.Builder(getActivity())
                                            .setTitle(R.string.recording_list_restore_title)
                                            .setMessage(R.string.recording_list_restore_error)
                                            .setPositiveButton(
                                                    R.string.general_ok, (d, c) -> d.cancel())
                                            .setOnDismissListener(
                                                    dialog -> mCurrentOnScreenDialog = null)
                                            .show();
                            return;
                        }
                    }
                };
        // Plays the clicked row. position indexes the adapter's filtered list, and the path is the
        // folder's directory plus NAME.mp4, passed with its metadata to a new PlaybackFragment.
        AdapterView.OnItemClickListener onPlayVideo =
                (parent, view, position, id) -> {
                    VideoMetadataAdapter a = (VideoMetadataAdapter) parent.getAdapter();
                    VideoMetadata data = a.getItem(position);
                    if (data != null) {
                        PlaybackFragment p = new PlaybackFragment();
                        p.setVideoSource(getBaseDirectory(a.getFolder()) + File.separator + data.mName + ".mp4", data);
                        pushFragment(p);
                    }
                };

        // Each adapter shows its folder's filteredMetadata and carries its Folder, which the
        // handlers use to choose directories and behaviour.
        mNormalFolder.adapter = new VideoMetadataAdapter(getContext(), mNormalFolder.filteredMetadata, itemAction, Folder.normal);
        mNormalFolder.listView.setAdapter(mNormalFolder.adapter);
        mNormalFolder.listView.setOnItemClickListener(onPlayVideo);

        mDeletedFolder.adapter = new VideoMetadataAdapter(getContext(), mDeletedFolder.filteredMetadata, itemAction, Folder.deleted);
        mDeletedFolder.listView.setAdapter(mDeletedFolder.adapter);
        mDeletedFolder.listView.setOnItemClickListener(onPlayVideo);

        mArchiveFolder.adapter = new VideoMetadataAdapter(getContext(), mArchiveFolder.filteredMetadata, itemAction, Folder.archive);
        mArchiveFolder.listView.setAdapter(mArchiveFolder.adapter);
        mArchiveFolder.listView.setOnItemClickListener(onPlayVideo);

        // Selecting the normal page also runs the first filtering pass, which fills the list that
        // was just bound.
        goToPage(Folder.normal);
    }

    /**
     * Makes folder current: it sets the bottom bars and toolbar title, shows only that folder's
     * ListView and refilters it. Refiltering is needed because filterRecordings updates only the
     * current folder, so another folder's shown list may be stale from the last time it was
     * current.
     */
    private void goToPage(Folder folder) {
        switch (folder) {
            case deleted:
                mCurrentFolder = mDeletedFolder;
                mBottomBarArchiveLayout.setVisibility(View.GONE);
                mBottomBarTrashLayout.setVisibility(View.GONE);
                mBottomBarClearTrashLayout.setVisibility(View.VISIBLE);
                mToolbar.setTitle(R.string.recording_list_toolbar_deleted_title);
                break;
            case archive:
                mCurrentFolder = mArchiveFolder;
                mBottomBarArchiveLayout.setVisibility(View.GONE);
                mBottomBarTrashLayout.setVisibility(View.GONE);
                mBottomBarClearTrashLayout.setVisibility(View.VISIBLE);
                mToolbar.setTitle(R.string.recording_list_toolbar_archive);
                break;
            case normal:
                mCurrentFolder = mNormalFolder;
                mBottomBarArchiveLayout.setVisibility(View.VISIBLE);
                // The trash shortcut appears only while the deleted folder holds at least one
                // recording.
                mBottomBarTrashLayout.setVisibility(mDeletedFolder.metadata.size() > 0 ? View.VISIBLE : View.GONE);
                mBottomBarClearTrashLayout.setVisibility(View.GONE);
                mToolbar.setTitle("");
                break;
        }
        for (VideoFolder vf : new VideoFolder[] {mNormalFolder, mDeletedFolder, mArchiveFolder}) {
            vf.listView.setVisibility(mCurrentFolder == vf ? View.VISIBLE : View.GONE);
        }
        filterRecordings();
    }

    /**
     * After confirmation, deletes every recording of the archive or deleted folder from disk and
     * from its list.
     */
    private void confirmAndClearTrash(Folder folder) {
        mCurrentOnScreenDialog =
                new AlertDialog.Builder(getActivity())
                        .setMessage(R.string.recording_list_clear_trash_confirmation)
                        .setPositiveButton(
                                R.string.general_yes,
                                (dialog, button) -> {
                                    VideoFolder cleared = (folder == Folder.archive) ? mArchiveFolder : mDeletedFolder;
                                    // The index advances only when a deletion fails, because a
                                    // successful remove shifts the next item into slot i. Example:
                                    // with [a, b, c] and b failing, a is removed giving [b, c], b
                                    // stays and i becomes 1, then c is removed, leaving [b]. Items
                                    // that could not be deleted stay listed.
                                    for (int i = 0; i < cleared.metadata.size(); ) {
                                        if (deleteItem(cleared.metadata.get(i).mName, getBaseDirectory(folder))) {
                                            cleared.metadata.remove(i);
                                        } else {
                                            ++i;
                                        }
                                    }
                                    filterRecordings();
                                })
                        .setNegativeButton(R.string.general_no, (dialog, button) -> dialog.cancel())
                        .setOnDismissListener(dialog -> mCurrentOnScreenDialog = null)
                        .show();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Loading the folders reads from external storage, so it waits for write permission.
        if (isWritePermissionGranted()) {
            initializeListViews();
        } else {
            // The first callback loads the lists; the second pops this fragment, posted to the UI
            // thread.
            askForWritePermission(() -> initializeListViews(), () -> {runOnUiThread(()->{popFragment();}); });
        }
    }

    /** Returns an array of file names in directory matching the given file extension. */
    private String[] listFilesByMask(String directory, String fileExtension) {
        // File.list returns null when the directory does not exist or cannot be read, so callers
        // must handle null.
        return new File(directory)
                .list((dir, name) -> name.endsWith("." + fileExtension));
    }

    /**
     * Replaces each folder's full list; the filtered lists stay as they are until the next
     * filterRecordings.
     */
    private void readMetadata() {
        mNormalFolder.metadata = readMetadataFromDirectory(mVideoDirectory);
        mDeletedFolder.metadata = readMetadataFromDirectory(mDeletedVideoDirectory);
        mArchiveFolder.metadata = readMetadataFromDirectory(mArchiveVideoDirectory);
    }

    /**
     * Builds the list for one directory, newest first. A recording is listed only when its
     * metadata file parses and the matching video file is readable. Example: "clip1.metadata"
     * gives the name "clip1" and requires "clip1.mp4". A missing directory yields an empty list.
     */
    private ArrayList<VideoMetadata> readMetadataFromDirectory(String baseDir) {
        String[] metadataFileNames = listFilesByMask(baseDir, "metadata");
        ArrayList<VideoMetadata> metadata = new ArrayList<VideoMetadata>();
        if (metadataFileNames != null) {
            for (String fileName : metadataFileNames) {
                VideoMetadata item = new VideoMetadata();
                if (item.readFromFile(baseDir + File.separator + fileName)) {
                    item.mName = fileName.substring(0, fileName.length() - ".metadata".length());
                    File videoFile = new File(baseDir, item.mName + ".mp4");
                    if (videoFile.canRead()) {
                        metadata.add(item);
                    }
                }
            }
        }
        Collections.sort(metadata, mSortMostRecentFirst);
        return metadata;
    }

    /**
     * Refills vf.filteredMetadata in place with the items that pass both filters, in metadata
     * order. With a non-empty filter an item's name must contain it, so items with no name are
     * dropped. The adapter is notified only if it exists, since this can run before
     * initializeListViews.
     */
    private void filterRecordings(VideoFolder vf, String textFilter, float threshold) {
        vf.filteredMetadata.clear();
        for (VideoMetadata item : vf.metadata) {
            if (!textFilter.isEmpty()
                    && (item.mName == null || !item.mName.toLowerCase().contains(textFilter))) {
                continue;
            }
            // Converts nanoseconds to seconds: 45,000,000,000 ns is 45.0 s, kept at a threshold of
            // 30 but not at 60. A threshold of 0 keeps every recording with a non-negative running
            // time.
            if (item.mRunningTimeInNs / 1e9f >= threshold) {
                vf.filteredMetadata.add(item);
            }
        }
        if (vf.adapter != null) {
            vf.adapter.notifyDataSetChanged();
        }
    }

    /**
     * Applies the active text and duration filters to the current folder only.
     */
    private void filterRecordings() {
        filterRecordings(mCurrentFolder, mCurrentTextFilter, mCurrentTimeSelectionThreshold);
    }

    /**
     * Hides the soft keyboard from the focused view's window; with no focused view it does
     * nothing.
     */
    private void dismissVirtualKeyboard() {
        Activity activity = getActivity();
        View view = activity.getCurrentFocus();
        if (view != null) {
            InputMethodManager inputManager =
                    (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(
                    view.getWindowToken(), 0);
        }
    }

    @Override
    public void onFragmentBecameInvisible() {
        super.onFragmentBecameInvisible();
        dismissVirtualKeyboard();
        // Cancels any open dialog so it does not stay on screen after the fragment leaves.
        if (mCurrentOnScreenDialog != null) {
            mCurrentOnScreenDialog.cancel();
            mCurrentOnScreenDialog = null;
        }
    }

    @Override
    public boolean onBackPressed() {
        // Returns true when the press was used to go back to the normal folder; false leaves the
        // press to the caller.
        if (mCurrentFolder != mNormalFolder) {
            goToPage(Folder.normal);
            return true;
        }
        return false;
    }

    @Override
    public void onFragmentBecameVisible() {
        super.onFragmentBecameVisible();
        // Rereads only the current folder from disk when the fragment becomes visible again, then
        // refilters it. It relies on the adapter created in initializeListViews to know which
        // directory the current folder maps to.
        if (isWritePermissionGranted() && (mCurrentFolder != null)) {
            mCurrentFolder.metadata =
                    readMetadataFromDirectory(getBaseDirectory(mCurrentFolder.adapter.getFolder()));
            filterRecordings();
        }
    }

    /**
     * Row button callbacks; the adapter is passed so the handler knows the folder and can remove
     * the row.
     */
    private interface ItemAction {
        void onRenameItem(VideoMetadataAdapter adapter, VideoMetadata item);

        void onUndeleteItem(VideoMetadataAdapter adapter, VideoMetadata item);

        void onDeleteItem(VideoMetadataAdapter adapter, VideoMetadata item);
    }

    /**
     * Binds VideoMetadata rows for one folder, wrapping that folder's filteredMetadata list.
     */
    private static class VideoMetadataAdapter extends ArrayAdapter<VideoMetadata> {
        private LayoutInflater mInflater;
        private ItemAction mItemAction;
        private Context mContext;
        private Folder mFolder;

        Folder getFolder() {
            return mFolder;
        }

        VideoMetadataAdapter(
                Context context, ArrayList<VideoMetadata> data, ItemAction itemAction, Folder folder) {
            // getView inflates its own row layout, so no layout id is given to the base class.
            super(context, -1, data);
            mContext = context;
            mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mItemAction = itemAction;
            mFolder = folder;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View item;
            // Reuses a recycled row when one is given. Listeners and visibilities are set on every
            // bind, so a reused row never keeps another row's state.
            if (convertView == null) {
                item = mInflater.inflate(R.layout.recording_list_item, parent, false);
            } else {
                item = convertView;
            }
            VideoMetadata data = getItem(position);
            // Running time rounded to the nearest second: 90,600,000,000 ns plus half a second
            // gives 91 s, shown as 1 minute 31 seconds.
            long rounded_time = (data.mRunningTimeInNs + 500000000L) / 1000000000L;

            long fps = 0;
                /* guard against division by zero for videos with fewer than two frames */
            if (data.mNumberOfFrames >= 2) {
                // Frame rate from the mean gap between frames, rounded to the nearest integer by
                // adding half the interval before dividing. Example: 31 frames over 1,000,000,000
                // ns give an interval of 33,333,333 ns, and (16,666,666 + 1,000,000,000) /
                // 33,333,333 = 30 fps.
                long mean_frame_interval_in_ns = data.mRunningTimeInNs / (data.mNumberOfFrames - 1);
                fps = (mean_frame_interval_in_ns / 2 + 1000000000L) / mean_frame_interval_in_ns;
            }

            ((TextView) item.findViewById(R.id.recording_list_name)).setText(data.mName);
            TextView date_time_taken = ((TextView) item.findViewById(R.id.recording_list_subtitle));
            // The subtitle holds the camera count (more than one frame format reads as two
            // cameras), the date and time in the US locale's default style, then minutes, seconds
            // and fps.
            date_time_taken.setText(
                    mContext.getString(
                            R.string.recording_list_subtitle_template,
                            mContext.getString(
                                    data.mCameraFrameFormats.length > 1
                                            ? R.string.recording_list_two_cameras
                                            : R.string.recording_list_single_camera),
                            SimpleDateFormat.getDateTimeInstance(
                                    SimpleDateFormat.DEFAULT,
                                    SimpleDateFormat.DEFAULT,
                                    Locale.US).format(data.mDateTimeTaken),
                            rounded_time / 60,
                            rounded_time % 60,
                            fps));
            // The handler calls getItem(position) when the button is clicked, so it receives the
            // item at that position at click time.
            item.findViewById(R.id.recording_list_change_name)
                    .setOnClickListener((v) -> {
                                if (mItemAction != null) {
                                    mItemAction.onRenameItem(this, getItem(position));
                                }
                            });
            item.findViewById(R.id.recording_list_undelete)
                    .setOnClickListener((v) -> {
                                if (mItemAction != null) {
                                    mItemAction.onUndeleteItem(this, getItem(position));
                                }
                            });
            item.findViewById(R.id.recording_list_delete)
                    .setOnClickListener((v) -> {
                                if (mItemAction != null) {
                                    mItemAction.onDeleteItem(this, getItem(position));
                                }
                            });
            // The rename button is hidden in the archive, and the restore button is shown only in
            // the deleted folder; the delete button stays visible in every folder.
            item.findViewById(R.id.recording_list_change_name).setVisibility(mFolder == Folder.archive
                    ? View.GONE : View.VISIBLE);
            item.findViewById(R.id.recording_list_undelete).setVisibility(mFolder == Folder.deleted
                    ? View.VISIBLE : View.GONE);

            return item;
        }
    }
}
