package com.selreno.soundeffects;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.Button;
import android.widget.GridView;

import com.selreno.soundeffects.host.MediaStoreHost;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Play, and set as ringtone/notification/alarm, on the grid a tab starts. */
@RunWith(RobolectricTestRunner.class)
public class GridActivityTest {

    /**
     * Every MediaPlayer the app creates, in creation order, collected by the shadow's create
     * listener.
     */
    private final List<MediaPlayer> players = new ArrayList<MediaPlayer>();

    @Before
    public void setUp() {
        // Host configuration: every clip is a playable 150 ms sound; the device's media store.
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                // A length of 150 ms means the 200 ms idle below reaches the end of playback.
                return new ShadowMediaPlayer.MediaInfo(150, 0);
            }
        });
        ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
            public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
                players.add(player);
            }
        });
        MediaStoreHost.install();
    }

    /**
     * tabindex chooses which soundboard the grid shows. setup runs the activity through to resume.
     */
    private static ActivityController<GridActivity> grid(int tabindex) {
        return Robolectric.buildActivity(GridActivity.class,
                new Intent().putExtra("tabindex", tabindex)).setup();
    }

    /**
     * getChildAt counts laid-out children, so only buttons on screen can be reached.
     */
    private static Button button(GridActivity activity, int position) {
        GridView grid = (GridView) activity.findViewById(R.id.grid);
        return (Button) grid.getChildAt(position);
    }

    @Test
    public void buttonsPlayOneClipAtATimeUntilPaused() {
        // Clip counts for tabs 0, 1 and 2. Titles are checked only for the children that are laid
        // out.
        int[] counts = { 49, 50, 33 };
        for (int tab = 0; tab < 3; tab++) {
            GridActivity activity = grid(tab).get();
            GridView grid = (GridView) activity.findViewById(R.id.grid);
            assertEquals(counts[tab], grid.getAdapter().getCount());
            Soundboard clips = new Soundboard(tab);
            for (int i = 0; i < grid.getChildCount(); i++) {
                assertEquals(clips.get(i).getTitle(), button(activity, i).getText().toString());
            }
        }
        ActivityController<GridActivity> controller = grid(0);
        // Players made by the three activities above are dropped, so indexes 0, 1 and 2 match the
        // clicks below.
        players.clear();
        button(controller.get(), 0).performClick();
        MediaPlayer normalRing = players.get(0);
        assertTrue(normalRing.isPlaying());
        button(controller.get(), 1).performClick();
        MediaPlayer oldFashion = players.get(1);
        // Starting another clip releases the previous player (END) instead of only pausing it.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(normalRing).getState());
        assertTrue(oldFashion.isPlaying());
        assertEquals(R.raw.old_fashion_ring, shadowOf(oldFashion).getSourceResId());
        // a clip that has finished is released too when the next one starts
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(ShadowMediaPlayer.State.PLAYBACK_COMPLETED, shadowOf(oldFashion).getState());
        button(controller.get(), 2).performClick();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(oldFashion).getState());

        MediaPlayer last = players.get(2);
        // Pausing stops playback; destroying releases the player.
        controller.pause();
        assertFalse(last.isPlaying());
        controller.stop().destroy();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(last).getState());
    }

    @Test
    public void contextMenuCopiesClipAndMakesItTheDefault() throws Exception {
        GridActivity activity = grid(0).get();
        Button normalRing = button(activity, 0);
        // The copy goes under external storage in media/audio/ringtones and takes its name from
        // the clip's title.
        File copy = new File(Environment.getExternalStorageDirectory(), "media/audio/ringtones/Normal Ring.mp3");
        int[] types = { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM };
        // Every item reuses the same copy, so flags add up. IS_RINGTONE is always 1,
        // IS_NOTIFICATION is 1 from the second item on, and IS_ALARM is 1 only on the third. At i
        // = 2 all three are 1.
        for (int i = 0; i < 3; i++) {
            assertTrue(normalRing.performLongClick());
            AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
            shadowOf(menu).clickOnItem(i);
            shadowOf(Looper.getMainLooper()).idle();

            // The copied bytes must equal src/main/res/raw/ring_ring.wav.
            assertArrayEquals(Files.readAllBytes(Paths.get("src/main/res/raw/ring_ring.wav")), Files.readAllBytes(copy.toPath()));
            Uri media = MediaStore.Audio.Media.getContentUriForPath(copy.getAbsolutePath());
            Cursor row = activity.getContentResolver().query(media, null, MediaStore.MediaColumns.DATA + " = ?",
                    new String[] { copy.getAbsolutePath() }, null);
            assertEquals(1, row.getCount());
            row.moveToFirst();
            assertEquals(1, row.getInt(row.getColumnIndex(MediaStore.Audio.Media.IS_RINGTONE)));
            assertEquals(i >= 1 ? 1 : 0, row.getInt(row.getColumnIndex(MediaStore.Audio.Media.IS_NOTIFICATION)));
            assertEquals(i >= 2 ? 1 : 0, row.getInt(row.getColumnIndex(MediaStore.Audio.Media.IS_ALARM)));
            long id = row.getLong(row.getColumnIndex(MediaStore.MediaColumns._ID));
            row.close();
            // The default for this item's type must point at the very row just found.
            assertEquals(id, ContentUris.parseId(RingtoneManager.getActualDefaultRingtoneUri(activity, types[i])));
        }
    }

    @Test
    public void unwritableStorageShowsMessage() throws Exception {
        GridActivity activity = grid(0).get();
        // A plain file named media blocks the directory the copy needs, so writing fails.
        new File(Environment.getExternalStorageDirectory(), "media").createNewFile();
        button(activity, 0).performLongClick();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Could not write to the memory card!", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
    }
}
