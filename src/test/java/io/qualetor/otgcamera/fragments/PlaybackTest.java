/*
 * Plays a recording through PlaybackFragment against a shadow MediaExtractor that serves one
 * 30-frame video track at 30 fps. The shadow logs every seek time and every frame index it reads,
 * in lists that other threads can append to while the test reads them. The single test writes one
 * recording, opens it from the recordings list, and then follows the play/pause icon and the
 * growth of those logs across real sleeps. This checks pausing, running to the end, scrubbing, and
 * restarting from the start.
 */
package io.qualetor.otgcamera.fragments;

import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;

import io.qualetor.otgcamera.AppTest;
import io.qualetor.otgcamera.R;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@Config(shadows = PlaybackTest.ShadowVideoExtractor.class)
public class PlaybackTest extends AppTest {

    /** The host's part: a video track of 30 one-byte frames at 30 fps that can be sought. */
    @Implements(MediaExtractor.class)
    public static class ShadowVideoExtractor {
        static final int FRAMES = 30;
        /**
         * One frame lasts 33333 µs, so the 30-frame track lasts 30 × 33333 = 999990 µs, just under
         * one second, as reported in KEY_DURATION.
         */
        static final long FRAME_US = 33333;
        /**
         * Static and shared by every extractor instance, so the test clears both lists before it
         * starts.
         */
        static final List<Long> seeks = new CopyOnWriteArrayList<>();
        static final List<Integer> reads = new CopyOnWriteArrayList<>();
        /**
         * Position in the track, kept per instance; seekTo sets it and advance moves it on.
         */
        private int mFrame;

        @Implementation
        protected void setDataSource(String path) {
        }

        @Implementation
        protected int getTrackCount() {
            return 1;
        }

        @Implementation
        protected MediaFormat getTrackFormat(int index) {
            MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 640, 480);
            format.setLong(MediaFormat.KEY_DURATION, FRAMES * FRAME_US);
            return format;
        }

        @Implementation
        protected void selectTrack(int index) {
        }

        @Implementation
        protected int readSampleData(ByteBuffer buffer, int offset) {
            // Past the last frame, -1 reports that no sample is left.
            if (mFrame >= FRAMES) {
                return -1;
            }
            reads.add(mFrame);
            // Each sample is a single byte holding the frame index.
            buffer.put(offset, (byte) mFrame);
            return 1;
        }

        @Implementation
        protected long getSampleTime() {
            return mFrame * FRAME_US;
        }

        @Implementation
        protected boolean advance() {
            // Returns false once the position reaches frame 30, which marks the end of the track.
            return ++mFrame < FRAMES;
        }

        @Implementation
        protected void seekTo(long timeUs, int mode) {
            seeks.add(timeUs);
            // Integer division maps a time to the frame that starts at or before it: 499995 µs
            // gives 499995 / 33333 = 15.
            mFrame = (int) (timeUs / FRAME_US);
        }

        @Implementation
        protected void release() {
        }
    }

    /**
     * Which drawable resource the play/pause button shows: playback_pause while playing,
     * playback_play while stopped or paused.
     */
    private int playPauseImage() {
        ImageButton button = activity.findViewById(R.id.playback_playpause);
        return shadowOf(button.getDrawable()).getCreatedFromResId();
    }

    private void clickPlayPause() {
        activity.findViewById(R.id.playback_playpause).performClick();
        settle();
    }

    private void touchScrubBar(int action, float x) {
        View bar = activity.findViewById(R.id.playback_scrub_bar);
        long now = SystemClock.uptimeMillis();
        // Touch at height / 2 so that only the x coordinate selects the position on the bar.
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, bar.getHeight() / 2f, 0));
    }

    @Test
    public void tappedRecordingPlaysPausesSeeksAndRestartsAtTheEnd() throws IOException {
        ShadowVideoExtractor.seeks.clear();
        ShadowVideoExtractor.reads.clear();
        File movies = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "OTGCamera");
        // One second of video from a single camera, which PlaybackFragment shows in pane 1 only.
        RecordingListTest.writeRecording(movies, "Clip", 1000L, 1, true, 1);
        start();
        openFromMenu(R.id.main_menu_recordings);
        ListView list = activity.findViewById(R.id.recording_list_list_view);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        settle();
        assertTrue(top() instanceof PlaybackFragment);
        assertTrue(shown(activity.findViewById(R.id.playback_pane1)));
        assertEquals(View.GONE, activity.findViewById(R.id.playback_pane2).getVisibility());
        // Playback starts by itself on opening, so the button offers pause.
        assertEquals(R.drawable.playback_pause, playPauseImage());
        sleep(200);
        assertTrue(ShadowVideoExtractor.reads.size() > 0);

        clickPlayPause();
        assertEquals(R.drawable.playback_play, playPauseImage());
        int reads = ShadowVideoExtractor.reads.size();
        sleep(300);
        // After pausing, at most one more frame may be read, one that was already under way.
        assertTrue(ShadowVideoExtractor.reads.size() - reads <= 1);

        clickPlayPause();
        assertEquals(R.drawable.playback_pause, playPauseImage());
        // 1.5 s is longer than the one-second clip, so playback has reached the end and the button
        // offers play again.
        sleep(1500);
        assertEquals(R.drawable.playback_play, playPauseImage());

        // Scrubbing to the middle seeks there.
        float middle = activity.findViewById(R.id.playback_scrub_bar).getWidth() / 2f;
        touchScrubBar(MotionEvent.ACTION_DOWN, middle);
        sleep(200);
        touchScrubBar(MotionEvent.ACTION_UP, middle);
        // The middle of the bar is half the duration: 30 × 33333 / 2 = 499995 µs, that is, frame
        // 15.
        assertTrue(ShadowVideoExtractor.seeks.contains(ShadowVideoExtractor.FRAMES * ShadowVideoExtractor.FRAME_US / 2));
        // Playing from frame 15 for a second runs to the end again.
        clickPlayPause();
        sleep(1000);

        // At the end, play starts again from the beginning.
        assertEquals(R.drawable.playback_play, playPauseImage());
        // Only the seeks and reads made after this point count, which is why their sizes are taken
        // first.
        int seeks = ShadowVideoExtractor.seeks.size();
        reads = ShadowVideoExtractor.reads.size();
        clickPlayPause();
        sleep(300);
        // Play pressed at the end seeks back to 0.
        assertTrue(ShadowVideoExtractor.seeks.subList(seeks, ShadowVideoExtractor.seeks.size()).contains(0L));
        // Frame 5 comes about 167 ms into the clip, inside the 300 ms wait, and lies before the
        // frame 15 where the last play started, so reading it shows playback went on from the
        // start.
        assertTrue(ShadowVideoExtractor.reads.subList(reads, ShadowVideoExtractor.reads.size()).contains(5));

        // Back from playback returns to the recordings list.
        activity.onBackPressed();
        settle();
        assertTrue(top() instanceof RecordingListFragment);
    }
}
