/*
 * Shows the recordings saved under the public Movies directory in three folders (normal, trash and
 * archive), each with its own list view, and lets the user play, rename, trash, restore and
 * permanently delete them. Each recording is a pair of files, NAME.metadata and NAME.mp4, in the
 * same directory, and every file operation moves or deletes both. onStart (once write permission
 * is granted) reads all three directories into VideoFolder objects, builds one adapter per folder
 * and opens the normal page. After that, the search text and the duration spinner narrow the
 * current folder's full metadata list into its filtered list, which is the list its adapter
 * displays. goToPage switches the visible folder and resets both filters.
 */
package io.qualetor.otgcamera.fragments;

import android.content.Context;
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
 * This Fragment contains a list view of all previously recorded videos,
 * each with some extra information, and the ability to search.
 * The list is sorted by date descending.
 */
public class RecordingListFragment extends MainActivity.FragmentBase {
    /**
     * Only shown in landscape, through onConfigurationChanged. It acts like the toolbar back
     * arrow: it leaves the fragment from the normal folder, or returns to the normal folder from
     * trash or archive.
     */
    View rightBackBtn = null;

    private Spinner mDurationSpinner;
    /**
     * Parallel to the spinner labels built in onCreateView, so a spinner position indexes straight
     * into this array to get a minimum duration in seconds.
     */
    private float[] mTimeSelectionThresholds;
    private EditText mSearchText;

    private enum Folder {
        normal,
        deleted,
        archive
    }

    /**
     * Holds per-folder state. metadata is every readable recording in the folder's directory.
     * filteredMetadata is the subset that passes the current filters and is the backing list of
     * the folder's adapter.
     */
    private class VideoFolder {
        VideoMetadataAdapter adapter;
        ArrayList<VideoMetadata> metadata = new ArrayList<>();
        /**
         * Never reassigned: the adapter keeps a reference to this exact list, so filtering must
         * clear and refill it in place rather than replace it.
         */
        ArrayList<VideoMetadata> filteredMetadata = new ArrayList<>();
        ListView listView;
    }

    /**
     * Lower-cased search text and minimum duration in seconds that filterRecordings() applies to
     * the current folder; empty text and 0 keep every item with a non-negative running time.
     */
    private String mCurrentTextFilter = "";
    private float mCurrentTimeSelectionThreshold = 0.0f;

    private VideoFolder mNormalFolder;
    private VideoFolder mDeletedFolder;
    private VideoFolder mArchiveFolder;
    /**
     * Points at one of the three folders above. Back navigation, clearing and filtering use it,
     * and it is compared by identity.
     */
    private VideoFolder mCurrentFolder;

    private LinearLayout mBottomBarArchiveLayout;
    private LinearLayout mBottomBarTrashLayout;
    private LinearLayout mBottomBarClearTrashLayout;

    private Toolbar mToolbar;

    /**
     * Set by every dialog this fragment shows and reset to null by each dialog's dismiss listener,
     * so onFragmentBecameInvisible can cancel whichever dialog is still open.
     */
    private AlertDialog mCurrentOnScreenDialog;


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Checks the orientation of the screen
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
        mNormalFolder = new VideoFolder();
        mDeletedFolder = new VideoFolder();
        mArchiveFolder = new VideoFolder();
        mCurrentFolder = mNormalFolder;

        final View layout = inflater.inflate(R.layout.fragment_recording_list, container, false);

        mToolbar = layout.findViewById(R.id.recording_list_toolbar);
        rightBackBtn = layout.findViewById(R.id.rightBackBtn);
        // From the normal folder this leaves the fragment; from trash or archive it only switches
        // back to the normal folder.
        rightBackBtn.setOnClickListener(v -> {
            if (mCurrentFolder == mNormalFolder)
                popFragment();
            else
                goToPage(Folder.normal);
        });


        mToolbar.setTitle("");

        mToolbar.setNavigationIcon(R.drawable.nav_back_arrow);
        mToolbar.setNavigationOnClickListener((view) -> {
            if (mCurrentFolder == mNormalFolder)
                popFragment();
            else
                goToPage(Folder.normal);
        });

        // The resource is a "/"-separated list of "label:seconds" entries; for example "A:0/B:30"
        // gives spinner labels A and B with thresholds 0 and 30. An entry without ":" or with a
        // non-numeric threshold throws here.
        final String[] timeSelectionEntries = getString(R.string.recording_list_time_selection_list).split("/");

        String[] labels = new String[timeSelectionEntries.length];
        mTimeSelectionThresholds = new float[timeSelectionEntries.length];

        for (int i = 0; i < timeSelectionEntries.length; ++i) {
            String split[] = timeSelectionEntries[i].split(":");

            labels[i] = split[0];
            mTimeSelectionThresholds[i] = Float.valueOf(split[1]);
        }

        ArrayAdapter<String> timeSelectionAdapter = new ArrayAdapter<String>(
                getContext(),
                R.layout.recording_list_time_selection_spinner_item,
                R.id.recording_list_time_selection_text,
                labels);
        mDurationSpinner = layout.findViewById(R.id.recording_list_time_selection);
        mDurationSpinner.setAdapter(timeSelectionAdapter);
        mDurationSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Uses the parallel threshold array and refilters only the current folder.
                mCurrentTimeSelectionThreshold = mTimeSelectionThresholds[position];

                filterRecordings();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        mSearchText = layout.findViewById(R.id.recording_list_search_text);
        mSearchText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Lower-cased so the match in filterRecordings, which also lower-cases names, is
                // case-insensitive.
                mCurrentTextFilter = s.toString().toLowerCase();

                filterRecordings();
            }
        });

        layout.findViewById(R.id.recording_list_search_clear).setOnClickListener(v -> {
            mSearchText.setText("");

            dismissVirtualKeyboard();

            mSearchText.clearFocus();

            // No need to call filterRecordings, the above text-changed callback
            // will handle that.
        });

        // All three list views come from the same layout; goToPage keeps exactly one of them
        // visible.
        mNormalFolder.listView = layout.findViewById(R.id.recording_list_list_view);
        mDeletedFolder.listView = layout.findViewById(R.id.recording_list_list_view_deleted);
        mArchiveFolder.listView = layout.findViewById(R.id.recording_list_list_view_archive);

        mBottomBarArchiveLayout = layout.findViewById(R.id.recording_list_bottom_bar_archive_layout);
        mBottomBarTrashLayout = layout.findViewById(R.id.recording_list_bottom_bar_trash_layout);
        mBottomBarClearTrashLayout = layout.findViewById(R.id.recording_list_bottom_bar_clear_trash_layout);

        mBottomBarTrashLayout.setOnClickListener(v -> goToPage(Folder.deleted));
        layout.findViewById(R.id.recording_list_go_to_trash).setOnClickListener(v -> goToPage(Folder.deleted));

        mBottomBarArchiveLayout.setOnClickListener(v -> goToPage(Folder.archive));
        layout.findViewById(R.id.recording_list_go_to_archive).setOnClickListener(v -> goToPage(Folder.archive));


        // Shared by the bar and the button. It clears whichever of archive or trash is showing; on
        // the normal page it does nothing.
        View.OnClickListener clearTrashListener = v -> {
            if (mCurrentFolder == mArchiveFolder)
                confirmAndClearTrash(Folder.archive);
            else if (mCurrentFolder == mDeletedFolder)
                confirmAndClearTrash(Folder.deleted);
        };

        mBottomBarClearTrashLayout.setOnClickListener(clearTrashListener);
        layout.findViewById(R.id.recording_list_clear_trash).setOnClickListener(clearTrashListener);

        return layout;
    }

    /**
     * Resets both filters and refilters the current folder. setText("") already triggers a
     * refilter through the text watcher. The fields are then set explicitly so the state is reset
     * even if the spinner's selection callback has not run yet.
     */
    private void clearFilter(){
        mSearchText.setText("");

        dismissVirtualKeyboard();

        mSearchText.clearFocus();

        mDurationSpinner.setSelection(0);

        mCurrentTextFilter = "";
        mCurrentTimeSelectionThreshold = 0.0f;

        filterRecordings();
    }

    /**
     * Maps a folder to its directory; any value other than deleted or archive maps to the main
     * recordings directory.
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

    /*
    The metadata and video files have the same base filename.

    If you successfully rename the metadata file, and not the video file,
    then the metadata file is renamed back.
    */
    private boolean renameItem(String name, String newName, String sourceDirectory, String targetDirectory) {

        // Same name rules as the rename dialog checks: not empty, no path separator and no leading
        // dot, so the name stays a single visible file in the target directory.
        if (newName.isEmpty() || newName.contains("/") || newName.startsWith("."))
            return false;

        File metadataFile = new File(sourceDirectory, name + ".metadata");
        File videoFile = new File(sourceDirectory, name + ".mp4");

        // Creates the target directory on demand, which is how the Deleted and Archive
        // subdirectories come into existence the first time an item is moved there.
        File directory = new File(targetDirectory);

        if (!directory.exists()) {
            if (!directory.mkdirs())
                return false;
        } else if (!directory.isDirectory())
            return false;

        File destinationMetadataFile = new File(targetDirectory, newName + ".metadata");
        File destinationVideoFile = new File(targetDirectory, newName + ".mp4");

        // Refuses to overwrite: if either destination file already exists, nothing is moved. A
        // trash or restore move fails the same way when a recording with the same name is already
        // in the target folder.
        if (destinationMetadataFile.exists() || destinationVideoFile.exists())
            return false;

        // The metadata file is moved first. The video file is moved only if that succeeded, and
        // the metadata move is undone if the video move fails, so a failure leaves both files
        // where they were as far as that undo succeeds.
        if (metadataFile.renameTo(destinationMetadataFile)) {
            if (videoFile.renameTo(destinationVideoFile))
                return true;

            destinationMetadataFile.renameTo(metadataFile);
        }

        return false;
    }

    /*
    The metadata and video files have the same base filename.

    If the delete succeeds on metadata but fails on video,
    the orphaned video file will be inaccessible through
    this interface and just take up space.
    */
    private boolean deleteItem(String name, String directory) {
        // Both files share the base name. Because && short-circuits, the video file is only
        // deleted after the metadata delete has succeeded.
        File metadataFile = new File(directory, name + ".metadata");
        File videoFile = new File(directory, name + ".mp4");

        return metadataFile.delete() && videoFile.delete();
    }

    /**
     * Callbacks the adapter invokes from the per-row buttons. The adapter passes itself, so the
     * handler knows which folder the row belongs to and can remove the row from the visible list.
     */
    private interface ItemAction {
        void onRenameItem(VideoMetadataAdapter adapter, VideoMetadata metadata);

        void onDeleteItem(VideoMetadataAdapter adapter, VideoMetadata metadata);

        void onUndeleteItem(VideoMetadataAdapter adapter, VideoMetadata metadata);
    }

    /**
     * Rereads all three directories, then connects each list view to an adapter over that folder's
     * filteredMetadata. It runs on every onStart with permission, so the lists are rebuilt from
     * disk each time.
     */
    private void initializeListViews() {
        readMetadata();

        ItemAction itemAction = new ItemAction() {
            @Override
            public void onDeleteItem(VideoMetadataAdapter adapter, VideoMetadata metadata) {
                // Deletion is not offered for archived items; the adapter still shows the button,
                // but it does nothing there.
                if (adapter.getFolder() == Folder.archive)
                    return;

                mCurrentOnScreenDialog = new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.recording_list_delete_confirmation_title)
                        .setMessage(getString((adapter.getFolder() == Folder.deleted) ? R.string.recording_list_permanently_delete_confirmation : R.string.recording_list_delete_confirmation, metadata.mName))
                        .setPositiveButton(R.string.general_yes,
                                (dialog, which) -> {
                                    dialog.dismiss();

                                    // In the trash folder, "delete" removes the files for good.
                                    // Elsewhere it moves them into the Deleted directory.
                                    if (adapter.getFolder() == Folder.deleted) {
                                        // Permanently delete

                                        if (deleteItem(metadata.mName, getBaseDirectory(Folder.deleted))) {
                                            mDeletedFolder.metadata.remove(metadata);

                                            adapter.remove(metadata);
                                        }
                                    } else {
                                        // Move to trash

                                        if (renameItem(metadata.mName, metadata.mName, getBaseDirectory(Folder.normal), getBaseDirectory(Folder.deleted))) {
                                            // The item is removed from the full list and, through
                                            // adapter.remove, from the filtered backing list, so
                                            // both stay in step without a full refilter.
                                            mNormalFolder.metadata.remove(metadata);

                                            adapter.remove(metadata);

                                            // The trash folder's filtered list is not refreshed
                                            // here; it is rebuilt by clearFilter when the user
                                            // next opens that page.
                                            mDeletedFolder.metadata.add(metadata);

                                            Collections.sort(mDeletedFolder.metadata, mSortMostRecentFirst);

                                            // The trash shortcut is shown only on the normal page
                                            // when the trash is non-empty, and it now has at least
                                            // one item.
                                            mBottomBarTrashLayout.setVisibility(View.VISIBLE);
                                        } else {
                                            // This would have to be because a deleted recording
                                            // has been renamed to something that is in conflict
                                            // with a normal recording.
                                            mCurrentOnScreenDialog = new AlertDialog.Builder(getActivity())
                                                    .setTitle(R.string.recording_list_delete_confirmation_title)
                                                    .setMessage(getString(R.string.recording_list_permanently_delete_because_of_name_conflict, metadata.mName))
                                                    .setPositiveButton(R.string.general_yes,
                                                            (d, i) -> {
                                                                // Permanently delete

                                                                if (deleteItem(metadata.mName, getBaseDirectory(Folder.normal))) {
                                                                    mNormalFolder.metadata.remove(metadata);

                                                                    adapter.remove(metadata);
                                                                }
                                                            })
                                                    .setNegativeButton(R.string.general_no, (d, i) -> dialog.cancel())
                                                    .setOnDismissListener((d) -> {
                                                        mCurrentOnScreenDialog = null;
                                                    })
                                                    .show();
                                        }
                                    }
                                })
                        .setNegativeButton(R.string.general_no, (dialog, which) -> dialog.cancel())
                        .setOnDismissListener((dialog) -> {
                            mCurrentOnScreenDialog = null;
                        })
                        .show();

            }

            @Override
            public void onRenameItem(VideoMetadataAdapter adapter, VideoMetadata metadata) {
                EditText input = new EditText(getContext());
                input.setInputType(InputType.TYPE_CLASS_TEXT);
                input.setText(metadata.mName);

                int horizontalPadding = getResources().getDimensionPixelSize(R.dimen.dialog_box_input_padding);
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                lp.setMargins(horizontalPadding, horizontalPadding, horizontalPadding, horizontalPadding);

                FrameLayout frameLayout = new FrameLayout(getContext());
                frameLayout.addView(input);
                input.setLayoutParams(lp);

                mCurrentOnScreenDialog = new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.recording_list_rename_title)
                        .setView(frameLayout)
                        .setPositiveButton(R.string.general_ok,
                                (dialog, which) -> {
                                    dialog.dismiss();

                                    boolean error = false;
                                    boolean success = false;

                                    String destinationFolder = getBaseDirectory(adapter.getFolder());

                                    String newName = input.getText().toString();

                                    // The name is checked here so an invalid name gets the generic
                                    // renaming error, while a rename that fails for another reason
                                    // (for example, the name is already taken) gets the "already
                                    // exists" message.
                                    if (newName.isEmpty() || newName.contains("/") || newName.startsWith("."))
                                        error = true;

                                    if (!error) {
                                        // Renames inside the item's own folder directory, so
                                        // source and target are the same.
                                        success = renameItem(metadata.mName, newName, destinationFolder, destinationFolder);
                                    }

                                    if (success) {
                                        // The existing metadata object is updated in place and the
                                        // list is refiltered, because the new name may no longer
                                        // match the current search text.
                                        metadata.mName = newName;

                                        filterRecordings();
                                    } else {
                                        mCurrentOnScreenDialog = new AlertDialog.Builder(getActivity())
                                                .setTitle(R.string.recording_list_rename_title)
                                                .setMessage(error ? R.string.recording_list_error_renaming : R.string.recording_list_error_video_exisist)
                                                .setNegativeButton(R.string.general_ok,
                                                        (d, w) -> dialog.cancel())
                                                .setOnDismissListener((d) -> {
                                                    mCurrentOnScreenDialog = null;
                                                })
                                                .show();
                                    }
                                })
                        .setNegativeButton(R.string.general_cancel, (dialog, which) -> dialog.cancel())
                        .setOnDismissListener((dialog) -> {
                            mCurrentOnScreenDialog = null;
                        })
                        .show();
            }

            @Override
            public void onUndeleteItem(VideoMetadataAdapter adapter, VideoMetadata metadata) {
                // Restore only applies to items in the trash.
                if (adapter.getFolder() != Folder.deleted)
                    return;

                // Moves the files back to the main directory. This fails, for example, when a
                // normal recording with the same name now exists there.
                if (renameItem(metadata.mName, metadata.mName, getBaseDirectory(Folder.deleted), getBaseDirectory(Folder.normal))) {
                    mDeletedFolder.metadata.remove(metadata);

                    adapter.remove(metadata);

                    mNormalFolder.metadata.add(metadata);

                    Collections.sort(mNormalFolder.metadata, mSortMostRecentFirst);
                } else {
                    mCurrentOnScreenDialog = new AlertDialog.Builder(getActivity())
                            .setTitle(R.string.recording_list_restore_title)
                            .setMessage(R.string.recording_list_restore_error)
                            .setPositiveButton(R.string.general_ok,
                                    (dialog, which) -> dialog.cancel())
                            .setOnDismissListener((dialog) -> {
                                mCurrentOnScreenDialog = null;
                            })
                            .show();
                }
            }
        };

        // Shared by all three lists. The folder is taken from the clicked list's adapter, so the
        // playback path points into the right directory, for example
        // Movies/OTGCamera/Archive/trip.mp4 for an archived "trip".
        AdapterView.OnItemClickListener itemClickListener = (parent, view, position, id) -> {
            VideoMetadataAdapter adapter = (VideoMetadataAdapter) parent.getAdapter();
            VideoMetadata clickedItem = adapter.getItem(position);

            if (clickedItem == null)
                return;

            PlaybackFragment playbackFragment = new PlaybackFragment();
            playbackFragment.setVideoSource(getBaseDirectory(adapter.getFolder()) + File.separator + clickedItem.mName + ".mp4", clickedItem);

            pushFragment(playbackFragment);
        };

        // Each adapter wraps its folder's filteredMetadata, so the lists start empty until
        // goToPage below runs clearFilter and fills the normal folder.
        mNormalFolder.adapter = new VideoMetadataAdapter(getContext(), mNormalFolder.filteredMetadata, itemAction, Folder.normal);
        mNormalFolder.listView.setAdapter(mNormalFolder.adapter);
        mNormalFolder.listView.setOnItemClickListener(itemClickListener);

        mDeletedFolder.adapter = new VideoMetadataAdapter(getContext(), mDeletedFolder.filteredMetadata, itemAction, Folder.deleted);
        mDeletedFolder.listView.setAdapter(mDeletedFolder.adapter);
        mDeletedFolder.listView.setOnItemClickListener(itemClickListener);

        mArchiveFolder.adapter = new VideoMetadataAdapter(getContext(), mArchiveFolder.filteredMetadata, itemAction, Folder.archive);
        mArchiveFolder.listView.setAdapter(mArchiveFolder.adapter);
        mArchiveFolder.listView.setOnItemClickListener(itemClickListener);

        goToPage(Folder.normal);
    }

    /**
     * Changes which folder is current, adjusts the bottom bar and toolbar title, shows only that
     * folder's list view, then resets the filters. That reset is what refills the new folder's
     * filtered list.
     */
    private void goToPage(Folder folder) {

        switch(folder){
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
            default:
                mCurrentFolder = mNormalFolder;

                mBottomBarArchiveLayout.setVisibility(View.VISIBLE);
                // The trash shortcut appears on the normal page only when the trash holds at least
                // one recording.
                mBottomBarTrashLayout.setVisibility(mDeletedFolder.metadata.size() > 0 ? View.VISIBLE : View.GONE);
                mBottomBarClearTrashLayout.setVisibility(View.GONE);

                mToolbar.setTitle("");

                break;
        }

        VideoFolder folders[] = new VideoFolder[]{mNormalFolder, mDeletedFolder, mArchiveFolder};

        for (VideoFolder vf : folders)
            vf.listView.setVisibility((mCurrentFolder == vf) ? View.VISIBLE : View.GONE);

        // Must run after mCurrentFolder is updated, because filtering always acts on the current
        // folder.
        clearFilter();
    }

    /**
     * Permanently deletes every item in the trash or the archive after confirmation. Items whose
     * files cannot be deleted stay in the list.
     */
    private void confirmAndClearTrash(Folder folder) {
        mCurrentOnScreenDialog = new AlertDialog.Builder(getActivity())
                .setMessage(R.string.recording_list_clear_trash_confirmation)
                .setPositiveButton(R.string.general_yes,
                        (dialog, which) -> {
                            VideoFolder cleared = (folder == Folder.archive) ? mArchiveFolder : mDeletedFolder;
                            // The index only advances when a delete fails. After a successful
                            // remove, the next item shifts into slot i; for three items where only
                            // the second fails, the loop ends with just that item left.
                            for(int i = 0; i < cleared.metadata.size();){
                                VideoMetadata metadata = cleared.metadata.get(i);

                                if(deleteItem(metadata.mName, getBaseDirectory(folder))) {
                                    cleared.metadata.remove(i);

                                    continue;
                                }

                                ++i;
                            }

                            // Rebuilds the visible list from what remains in the full list.
                            filterRecordings();
                        })
                .setNegativeButton(R.string.general_no, (dialog, which) -> dialog.cancel())
                .setOnDismissListener((dialog) -> {
                    mCurrentOnScreenDialog = null;
                })
                .show();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Listing and moving files needs write access. Without it, the fragment asks. If the
        // request is refused, the fragment is popped on the UI thread, since the callback may not
        // run there.
        if (isWritePermissionGranted())
            initializeListViews();
        else
            askForWritePermission(() -> initializeListViews(),
                    () -> runOnUiThread(() -> popFragment()));
    }

    private final String mVideoDirectory;
    private final String mDeletedVideoDirectory;
    private final String mArchiveVideoDirectory;

    {
        // Resolves to Movies/OTGCamera under the public external storage directory, with Deleted
        // and Archive as subdirectories; getBaseDirectory maps the folders onto these paths.
        mVideoDirectory =
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES)
                        + File.separator + "OTGCamera";
        mDeletedVideoDirectory = mVideoDirectory + File.separator + "Deleted";
        mArchiveVideoDirectory = mVideoDirectory + File.separator + "Archive";
    }

    private String[] listFilesByMask(String folder, final String extension) {
        File file = new File(folder);

        // File.list returns null when the folder does not exist or is not a directory, so callers
        // must check for null.
        return file.list((directory, name) -> name.endsWith("." + extension));
    }

    /**
     * Orders newest first by date taken, then by name in ascending order for equal dates, so two
     * recordings from the same moment named "b" and "a" list as "a", "b".
     */
    private Comparator<VideoMetadata> mSortMostRecentFirst = (VideoMetadata lhs, VideoMetadata rhs) -> {
        int result = -lhs.mDateTimeTaken.compareTo(rhs.mDateTimeTaken);

        if (result != 0)
            return result;

        return lhs.mName.compareTo(rhs.mName);
    };

    /**
     * Replaces each folder's full list with a fresh read. The filtered lists are left alone until
     * the next filter pass.
     */
    private void readMetadata() {
        mNormalFolder.metadata = readMetadataFromDirectory(mVideoDirectory);
        mDeletedFolder.metadata = readMetadataFromDirectory(mDeletedVideoDirectory);
        mArchiveFolder.metadata = readMetadataFromDirectory(mArchiveVideoDirectory);
    }

    /**
     * Builds the sorted list for one directory. A missing directory yields an empty list, and only
     * recordings whose metadata parses and whose video file can be read are included.
     */
    private ArrayList<VideoMetadata> readMetadataFromDirectory(String folder) {
        String[] list = listFilesByMask(folder, "metadata");

        ArrayList<VideoMetadata> result = new ArrayList<VideoMetadata>();

        if (list != null) {
            for (String file : list) {
                VideoMetadata metadata = new VideoMetadata();

                if (metadata.readFromFile(folder + File.separator + file)) {
                    // The name is the file name without its extension, for example "trip.metadata"
                    // gives "trip", which is then used to find "trip.mp4".
                    metadata.mName = file.substring(0, file.length() - ".metadata".length());

                    File videoFile = new File(folder, metadata.mName + ".mp4");

                    if (videoFile.canRead())
                        result.add(metadata);
                }
            }
        }

        Collections.sort(result, mSortMostRecentFirst);

        return result;
    }

    /**
     * Rebuilds vf's filtered list from its full list, keeping items whose lower-cased name
     * contains the text filter and whose running time in seconds is at least the time filter.
     */
    private void filterRecordings(VideoFolder vf, String textFilter, float timeFilter) {
        vf.filteredMetadata.clear();

        for (VideoMetadata metadata : vf.metadata) {
            if (!textFilter.isEmpty()) {
                if (metadata.mName == null || !metadata.mName.toLowerCase().contains(textFilter))
                    continue;
            }

            // Converts nanoseconds to seconds. With a 30 s threshold, a 29.9 s recording is
            // dropped and a 30.0 s one is kept.
            if (!(metadata.mRunningTimeInNs / 1000000000.0f >= timeFilter))
                continue;

            vf.filteredMetadata.add(metadata);
        }

        // The adapter is null before initializeListViews has run, for example when the search text
        // changes before permission is granted.
        if (vf.adapter != null)
            vf.adapter.notifyDataSetChanged();
    }

    /**
     * Filters only the current folder with the current filter state; the other folders are
     * refiltered when goToPage switches to them.
     */
    private void filterRecordings() {
        filterRecordings(mCurrentFolder, mCurrentTextFilter, mCurrentTimeSelectionThreshold);
    }

    /**
     * Renders one row per recording and wires the row's rename, restore and delete buttons to the
     * ItemAction. Its folder decides which buttons are visible.
     */
    private static class VideoMetadataAdapter extends ArrayAdapter<VideoMetadata> {
        private LayoutInflater mInflater;
        private ItemAction mItemAction;
        private Context mContext;
        private Folder mFolder;

        VideoMetadataAdapter(Context context, ArrayList<VideoMetadata> items, ItemAction itemAction, Folder folder) {
            // The -1 resource id is never used for inflation, because getView inflates its own row
            // layout.
            super(context, -1, items);
            mContext = context;
            mInflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mItemAction = itemAction;
            mFolder = folder;
        }

        Folder getFolder() {
            return mFolder;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled, so everything below (texts, listeners, visibility) is reset on
            // every bind instead of only when the view is first created.
            if (convertView == null)
                convertView = mInflater.inflate(R.layout.recording_list_item, parent, false);

            VideoMetadata metadata = getItem(position);

            // Rounds to the nearest second: 90.6 s becomes 91 s, shown as 1 minute 31 seconds by
            // the /60 and %60 arguments below.
            long runningTimeInSeconds = (metadata.mRunningTimeInNs + 500000000L) / 1000000000L;
            long framesPerSecond = 0;

            // N frames span N-1 intervals, so at least two frames are needed to get a duration per
            // frame. With fewer, 0 is shown.
            if (metadata.mNumberOfFrames >= 2) {
                long avgFrameDurationInNs = metadata.mRunningTimeInNs / (metadata.mNumberOfFrames - 1);
                // Rounds 1e9 divided by the average frame duration to the nearest integer. For 31
                // frames over 1 s, the average is 33,333,333 ns and the result is 30.
                framesPerSecond = (avgFrameDurationInNs / 2 + 1000000000L) / avgFrameDurationInNs;
            }

            ((TextView) convertView.findViewById(R.id.recording_list_name)).setText(metadata.mName);

            ((TextView) convertView.findViewById(R.id.recording_list_subtitle)).setText(mContext.getString(
                    R.string.recording_list_subtitle_template,
                    mContext.getString((metadata.mCameraFrameFormats.length > 1) ? R.string.recording_list_two_cameras : R.string.recording_list_single_camera),
                    SimpleDateFormat.getDateTimeInstance(SimpleDateFormat.FULL, SimpleDateFormat.FULL, Locale.US)
                            .format(metadata.mDateTimeTaken),
                    runningTimeInSeconds / 60,
                    runningTimeInSeconds % 60,
                    framesPerSecond));

            // getItem(position) is looked up when the button is clicked, not when the row is
            // bound.
            convertView.findViewById(R.id.recording_list_change_name).setOnClickListener((view) -> {
                if (mItemAction != null)
                    mItemAction.onRenameItem(this, getItem(position));
            });

            convertView.findViewById(R.id.recording_list_undelete).setOnClickListener((view) -> {
                if (mItemAction != null)
                    mItemAction.onUndeleteItem(this, getItem(position));
            });

            convertView.findViewById(R.id.recording_list_delete).setOnClickListener((view) -> {
                if (mItemAction != null)
                    mItemAction.onDeleteItem(this, getItem(position));
            });

            // Rename is hidden in the archive, and restore is shown only in the trash; the delete
            // button is always visible.
            convertView.findViewById(R.id.recording_list_change_name).setVisibility((mFolder != Folder.archive) ? View.VISIBLE : View.GONE);
            convertView.findViewById(R.id.recording_list_undelete).setVisibility((mFolder == Folder.deleted) ? View.VISIBLE : View.GONE);

            return convertView;
        }
    }

    /**
     * Hides the soft keyboard using the window token of the currently focused view; if nothing has
     * focus, it does nothing.
     */
    private void dismissVirtualKeyboard() {
        View view = getActivity().getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    @Override
    public void onFragmentBecameInvisible() {
        super.onFragmentBecameInvisible();

        dismissVirtualKeyboard();

        // Cancelling also fires the dialog's dismiss listener, which clears the field as well. The
        // explicit null covers the case where that listener has not run yet.
        if (mCurrentOnScreenDialog != null){
            mCurrentOnScreenDialog.cancel();
            mCurrentOnScreenDialog = null;
        }
    }

    @Override
    public boolean onBackPressed() {
        // Returning true consumes the back press so it only leaves trash or archive; from the
        // normal folder it falls through to the default handling.
        if(mCurrentFolder != mNormalFolder) {
            goToPage(Folder.normal);
            return true;
        }

        return false;
    }

    @Override
    public void onFragmentBecameVisible() {
        super.onFragmentBecameVisible();

        // Reloads only the current folder from disk, for example when returning from playback. The
        // null check skips this before onCreateView has set up the folders.
        if (isWritePermissionGranted() && mCurrentFolder != null) {
            mCurrentFolder.metadata = readMetadataFromDirectory(getBaseDirectory(mCurrentFolder.adapter.getFolder()));
            filterRecordings();
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Stores the selected minimum duration in a Session each time the fragment stops.
        new Session(getActivity())
                .setPRIFDuration(mCurrentTimeSelectionThreshold);
    }
}
