/*
 * Exercises the recordings list, its trash and archive pages, and the PRIF list that shares its
 * controls, against files in the OTGCamera folder of the public movies directory. Before each
 * test, three recordings are written there: Alpha (90 s, one camera), beta (5 s, two cameras) and
 * Gamma (5 s, metadata but no video), with increasing timestamps. Helpers read names from the list
 * adapters, click buttons in rows built by the adapter, and answer the latest AlertDialog. The
 * trash is the Deleted subfolder and the archive is the Archive subfolder. writeRecording is also
 * used by PlaybackTest.
 */
package io.qualetor.otgcamera.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import io.qualetor.otgcamera.AppTest;
import io.qualetor.otgcamera.R;
import io.qualetor.otgcamera.video.VideoMetadata;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class RecordingListTest extends AppTest {

    private File movies;

    /** Writes a recording as the camera screen leaves it: metadata and, unless told not to, video. */
    static VideoMetadata writeRecording(File directory, String name, long date, long seconds, boolean withVideo, int cameras) throws IOException {
        // The directory is created first because saveToFile and createNewFile write into it.
        directory.mkdirs();
        VideoMetadata metadata = new VideoMetadata();
        metadata.mDateTimeTaken = new Date(date);
        metadata.mHospital = "";
        metadata.mHospitalUnit = "";
        // One frame more than seconds × 30: 90 s gives 2701 frames.
        metadata.mNumberOfFrames = seconds * 30 + 1;
        metadata.mRunningTimeInNs = seconds * 1000000000L;
        metadata.mCameraFrameFormats = new VideoMetadata.CameraFrameFormat[cameras];
        for (int i = 0; i < cameras; ++i) {
            metadata.mCameraFrameFormats[i] = new VideoMetadata.CameraFrameFormat();
            metadata.mCameraFrameFormats[i].mWidth = 640;
            metadata.mCameraFrameFormats[i].mHeight = 480;
            metadata.mCameraFrameFormats[i].mFps = 30;
        }
        // The test fails at once if the metadata file cannot be written.
        assertTrue(metadata.saveToFile(new File(directory, name + ".metadata").getPath()));
        if (withVideo) {
            // The video is an empty .mp4, so the list sees a recording with video, though there is
            // nothing to play.
            assertTrue(new File(directory, name + ".mp4").createNewFile());
        }
        return metadata;
    }

    @Before
    public void writeRecordings() throws IOException {
        movies = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "OTGCamera");
        // The timestamps increase from Alpha to beta to Gamma, so newest-first order among listed
        // recordings is beta, then Alpha.
        writeRecording(movies, "Alpha", 1767225600000L, 90, true, 1);
        writeRecording(movies, "beta", 1769904000000L, 5, true, 2);
        writeRecording(movies, "Gamma", 1772323200000L, 5, false, 1);
    }

    private ListView list(int id) {
        return activity.findViewById(id);
    }

    private List<String> names(int listId) {
        ListView list = list(listId);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); ++i) {
            // Names come from the adapter's VideoMetadata items, not from the text shown in the
            // rows.
            names.add(((VideoMetadata) list.getAdapter().getItem(i)).mName);
        }
        return names;
    }

    private android.view.View row(int listId, int position) {
        ListView list = list(listId);
        // A fresh row is built with no view to reuse; its buttons act through the adapter's
        // handlers just as an on-screen row would.
        return list.getAdapter().getView(position, null, list);
    }

    private void clickInRow(int listId, int position, int buttonId) {
        row(listId, position).findViewById(buttonId).performClick();
        settle();
    }

    private AlertDialog dialog() {
        // The cast assumes the latest dialog is a support AlertDialog; any other kind of dialog
        // would throw here.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private String dialogMessage() {
        return ((TextView) dialog().findViewById(android.R.id.message)).getText().toString();
    }

    private void answer(int button) {
        dialog().getButton(button).performClick();
        settle();
    }

    private void rename(int position, String newName) {
        clickInRow(R.id.recording_list_list_view, position, R.id.recording_list_change_name);
        // The name field is found by its type within the dialog's window rather than by an id.
        find(dialog().getWindow().getDecorView(), EditText.class).setText(newName);
        answer(DialogInterface.BUTTON_POSITIVE);
    }

    private void select(int spinnerPosition) {
        ((Spinner) activity.findViewById(R.id.recording_list_time_selection)).setSelection(spinnerPosition);
        settle();
    }

    private boolean pair(File directory, String name) {
        // True only when both the metadata file and the video file of that name exist.
        return new File(directory, name + ".metadata").exists() && new File(directory, name + ".mp4").exists();
    }

    @Test
    public void listsRecordingsWithVideoNewestFirst() {
        start();
        openFromMenu(R.id.main_menu_recordings);
        assertTrue(top() instanceof RecordingListFragment);
        // Gamma has no .mp4 and is left out; the others are newest first.
        assertEquals(List.of("beta", "Alpha"), names(R.id.recording_list_list_view));
        android.view.View row = row(R.id.recording_list_list_view, 1);
        assertEquals("Alpha", ((TextView) row.findViewById(R.id.recording_list_name)).getText().toString());
        // The date in the row uses the FULL date and time style in US English; the other template
        // arguments are those for Alpha, with one camera, 90 seconds and 30 fps.
        String date = SimpleDateFormat.getDateTimeInstance(SimpleDateFormat.FULL, SimpleDateFormat.FULL, Locale.US).format(new Date(1767225600000L));
        assertEquals(activity.getString(R.string.recording_list_subtitle_template,
                        activity.getString(R.string.recording_list_single_camera), date, 1L, 30L, 30L),
                ((TextView) row.findViewById(R.id.recording_list_subtitle)).getText().toString());
    }

    @Test
    public void searchAndDurationFilterTheList() {
        start();
        openFromMenu(R.id.main_menu_recordings);
        ((EditText) activity.findViewById(R.id.recording_list_search_text)).setText("ALP");
        // The search matches regardless of case: "ALP" keeps Alpha.
        assertEquals(List.of("Alpha"), names(R.id.recording_list_list_view));
        activity.findViewById(R.id.recording_list_search_clear).performClick();
        settle();
        assertEquals(List.of("beta", "Alpha"), names(R.id.recording_list_list_view));

        Spinner durations = activity.findViewById(R.id.recording_list_time_selection);
        // Four duration entries; index 2, "Over 1 min", keeps Alpha (90 s) and drops beta (5 s).
        assertEquals(4, durations.getAdapter().getCount());
        assertEquals("Over 1 min", durations.getAdapter().getItem(2));
        select(2);
        assertEquals(List.of("Alpha"), names(R.id.recording_list_list_view));
        // The first entry takes its threshold again after another one.
        select(0);
        assertEquals(List.of("beta", "Alpha"), names(R.id.recording_list_list_view));
    }

    @Test
    public void renameChecksTheNewName() {
        start();
        openFromMenu(R.id.main_menu_recordings);
        // Position 1 is Alpha. After the rename both of its files carry the new name, and its
        // place in the list is unchanged because its date is the same.
        rename(1, "Delta");
        assertTrue(pair(movies, "Delta"));
        assertFalse(new File(movies, "Alpha.metadata").exists());
        assertEquals(List.of("beta", "Delta"), names(R.id.recording_list_list_view));

        // An empty name, a name with a slash, and a name starting with a dot each end in the
        // renaming error; the negative button closes that dialog.
        for (String bad : new String[]{"", "a/b", ".hidden"}) {
            rename(1, bad);
            assertEquals(activity.getString(R.string.recording_list_error_renaming), dialogMessage());
            answer(DialogInterface.BUTTON_NEGATIVE);
        }
        // A name already used by another recording gets its own error, and the recording keeps its
        // current name.
        rename(1, "beta");
        assertEquals(activity.getString(R.string.recording_list_error_video_exisist), dialogMessage());
        assertTrue(pair(movies, "Delta"));
    }

    @Test
    public void trashTakesRestoresDeletesAndClears() throws IOException {
        // The trash already holds Old, whose timestamp 1000 is older than any recording written
        // before the test.
        File trash = new File(movies, "Deleted");
        writeRecording(trash, "Old", 1000L, 5, true, 1);
        start();
        openFromMenu(R.id.main_menu_recordings);
        // Row 0 is beta. On confirmation its pair moves into the trash, and the trash bar appears.
        clickInRow(R.id.recording_list_list_view, 0, R.id.recording_list_delete);
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(pair(trash, "beta"));
        assertEquals(List.of("Alpha"), names(R.id.recording_list_list_view));
        assertTrue(shown(activity.findViewById(R.id.recording_list_bottom_bar_trash_layout)));

        activity.findViewById(R.id.recording_list_go_to_trash).performClick();
        settle();
        // The trash list is also newest first: beta, then Old.
        assertEquals(List.of("beta", "Old"), names(R.id.recording_list_list_view_deleted));
        clickInRow(R.id.recording_list_list_view_deleted, 0, R.id.recording_list_undelete);
        assertTrue(pair(movies, "beta"));
        // With beta restored, row 0 is Old. Deleting from the trash asks before removing the files
        // for good.
        clickInRow(R.id.recording_list_list_view_deleted, 0, R.id.recording_list_delete);
        assertEquals(activity.getString(R.string.recording_list_permanently_delete_confirmation, "Old"), dialogMessage());
        answer(DialogInterface.BUTTON_POSITIVE);
        assertFalse(new File(trash, "Old.metadata").exists());

        activity.onBackPressed();
        settle();
        // Back on the main list, row 0 is deleted twice, emptying it into the trash before the
        // trash is cleared.
        clickInRow(R.id.recording_list_list_view, 0, R.id.recording_list_delete);
        answer(DialogInterface.BUTTON_POSITIVE);
        clickInRow(R.id.recording_list_list_view, 0, R.id.recording_list_delete);
        answer(DialogInterface.BUTTON_POSITIVE);
        activity.findViewById(R.id.recording_list_go_to_trash).performClick();
        settle();
        activity.findViewById(R.id.recording_list_clear_trash).performClick();
        settle();
        answer(DialogInterface.BUTTON_POSITIVE);
        // Clearing empties the trash folder but leaves the folder itself in place.
        assertEquals(0, trash.list().length);
        assertEquals(List.of(), names(R.id.recording_list_list_view_deleted));
    }

    @Test
    public void nameTakenInTrashOffersPermanentDeletion() throws IOException {
        // A recording named Alpha is already in the trash, so moving the listed Alpha there would
        // clash.
        writeRecording(new File(movies, "Deleted"), "Alpha", 1000L, 5, true, 1);
        start();
        openFromMenu(R.id.main_menu_recordings);
        clickInRow(R.id.recording_list_list_view, 1, R.id.recording_list_delete);
        answer(DialogInterface.BUTTON_POSITIVE);
        // The clash is not resolved by overwriting: the dialog offers to delete Alpha permanently
        // instead, and confirming removes it from the main folder.
        assertEquals(activity.getString(R.string.recording_list_permanently_delete_because_of_name_conflict, "Alpha"), dialogMessage());
        answer(DialogInterface.BUTTON_POSITIVE);
        assertFalse(new File(movies, "Alpha.metadata").exists());
        assertEquals(List.of("beta"), names(R.id.recording_list_list_view));
    }

    @Test
    public void archivePageListsArchiveKeepsRowsAndClearsOnlyTheArchive() throws IOException {
        // The recordings screen and the PRIF screen run the same archive checks through
        // archivePage.
        archivePage(R.id.main_menu_recordings);
    }

    @Test
    public void prifArchivePageClearsOnlyTheArchive() throws IOException {
        archivePage(R.id.main_menu_prif);
    }

    private void archivePage(int menuButtonId) throws IOException {
        // One recording in the archive and one in the trash, to show that clearing the archive
        // leaves the trash alone.
        File archive = new File(movies, "Archive");
        writeRecording(archive, "Kept", 1000L, 5, true, 1);
        writeRecording(new File(movies, "Deleted"), "Trashed", 1000L, 5, true, 1);
        start();
        openFromMenu(menuButtonId);
        activity.findViewById(R.id.recording_list_go_to_archive).performClick();
        settle();
        assertEquals(List.of("Kept"), names(R.id.recording_list_list_view_archive));
        // Archive rows hide the rename button.
        assertFalse(shown(row(R.id.recording_list_list_view_archive, 0).findViewById(R.id.recording_list_change_name)));
        // The delete button in an archive row opens no dialog, so the latest dialog is still the
        // one from before the click.
        Dialog before = ShadowDialog.getLatestDialog();
        clickInRow(R.id.recording_list_list_view_archive, 0, R.id.recording_list_delete);
        assertEquals(before, ShadowDialog.getLatestDialog());

        // On the archive page this button clears only the archive; the recording in the trash is
        // still there afterwards.
        activity.findViewById(R.id.recording_list_clear_trash).performClick();
        settle();
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, archive.list().length);
        assertEquals(List.of(), names(R.id.recording_list_list_view_archive));
        assertTrue(pair(new File(movies, "Deleted"), "Trashed"));
    }

    @Test
    public void prifListStartsFromTheDurationChosenInTheRecordingsList() {
        start();
        openFromMenu(R.id.main_menu_recordings);
        // Choosing "Over 1 min" here carries over to the PRIF list, which opens already filtered
        // to Alpha.
        select(2);
        activity.onBackPressed();
        settle();
        activity.findViewById(R.id.main_menu_prif).performClick();
        settle();
        assertTrue(top() instanceof PrifFragment);
        Spinner durations = activity.findViewById(R.id.recording_list_time_selection);
        assertEquals("Over 2 min", durations.getAdapter().getItem(3));
        assertEquals("Over 1 min", durations.getSelectedItem());
        assertEquals(List.of("Alpha"), names(R.id.recording_list_list_view));
    }
}
