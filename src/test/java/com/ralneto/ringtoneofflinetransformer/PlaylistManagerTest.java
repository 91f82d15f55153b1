/*
 * Runs one test per screen against that screen's playlist manager, an IntentService, calling
 * onHandleIntent directly so each request finishes before its broadcasts are checked. Each
 * parameter row names the screen, the manager class and the static accessors it uses for the
 * current playlist and its status. The screen name also prefixes the resource arrays, the asset
 * folder, the saved file and the actions. The steps share the saved JSON file and the current
 * playlist, so they must run in order. EXPAND writes the file, and LOAD reads it while fresh,
 * after its time stamp is pushed back, and after it is deleted. A cancel and a SAVE with no
 * playlist then end in errors.
 */
package com.ralneto.ringtoneofflinetransformer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/**
 * Drives each screen's playlist manager through its own intents, as its screen does: EXPAND of
 * the screen's arrays, LOAD of the saved file fresh, stale and missing, SAVE without a playlist.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Extra keys share one prefix for all managers, while action names carry the screen.
     */
    private static final String EXTRA = "com.ralneto.ringtoneofflinetransformer.PlaylistManager.extra.";

    @Parameters(name = "{0}")
    public static Collection<Object[]> managers() {
        // Each row holds the screen name, the manager class, the getter and setter of its current
        // playlist, and its status reader; the name fills {0} in the test's name.
        return Arrays.asList(new Object[][] {
            {"Audio325995", Audio325995_PlaylistManager.class,
                (Supplier<Playlist>) Audio325995_PlaylistManager::getCachedPlaylist,
                (Consumer<Playlist>) Audio325995_PlaylistManager::setCachedPlaylist,
                (Function<ContextWrapper, PlaylistStatus>) Audio325995_PlaylistManager::getStatus},
            {"Audio326032", Audio326032_PlaylistManager.class,
                (Supplier<Playlist>) Audio326032_PlaylistManager::getCurrentPlaylist,
                (Consumer<Playlist>) Audio326032_PlaylistManager::setCurrentPlaylist,
                (Function<ContextWrapper, PlaylistStatus>) Audio326032_PlaylistManager::readStatus},
            {"Audio326052", Audio326052_PlaylistManager.class,
                (Supplier<Playlist>) Audio326052_PlaylistManager::getCurrentPlaylist,
                (Consumer<Playlist>) Audio326052_PlaylistManager::setCurrentPlaylist,
                (Function<ContextWrapper, PlaylistStatus>) Audio326052_PlaylistManager::readStatus},
            {"Audio326099", Audio326099_PlaylistManager.class,
                (Supplier<Playlist>) Audio326099_PlaylistManager::getCurrentPlaylist,
                (Consumer<Playlist>) Audio326099_PlaylistManager::setCurrentPlaylist,
                (Function<ContextWrapper, PlaylistStatus>) Audio326099_PlaylistManager::readStatus},
        });
    }

    private final String screen;
    private final Class<? extends IntentService> manager;
    private final Supplier<Playlist> getPlaylist;
    private final Consumer<Playlist> setPlaylist;
    private final Function<ContextWrapper, PlaylistStatus> readStatus;
    private final Application app = RuntimeEnvironment.getApplication();

    public PlaylistManagerTest(String screen, Class<? extends IntentService> manager,
            Supplier<Playlist> getPlaylist, Consumer<Playlist> setPlaylist,
            Function<ContextWrapper, PlaylistStatus> readStatus) {
        this.screen = screen;
        this.manager = manager;
        this.getPlaylist = getPlaylist;
        this.setPlaylist = setPlaylist;
        this.readStatus = readStatus;
    }

    @Test
    public void expandLoadAndSaveThroughTheManager() throws Exception {
        final String[] files = array("files");
        // ShadowMediaMetadataRetriever answers only what is registered for the data source the
        // code sets: the asset's file descriptor and offset, named here by the offset alone.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // Metadata is registered only for the first file, so only item 0 gets artist, album and
        // year, and item 1's artist stays null.
        try (AssetFileDescriptor afd = app.getAssets().openFd(screen + "/" + files[0])) {
            final DataSource source = DataSource.toDataSource(afd.getFileDescriptor(),
                    afd.getStartOffset(), afd.getLength());
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Maker");
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, screen + " Tones");
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        }
        final String filename = screen + "_playlist.json";
        final File file = app.getFileStreamPath(filename);
        assertTrue(Playlist.isExpandable(app, id("types"), id("files")));

        // EXPAND, seeded as the screen seeds it.
        final Playlist.PlaylistExpander seed = new Playlist.PlaylistExpander(app);
        // "Audio" is five characters long, so for Audio325995 the id ends in "_325995".
        seed.id = screen + "/playlist_807317_245788_" + screen.substring(5);
        seed.updatePolicy = Playlist.UpdatePolicy.AUTOMATIC;
        seed.ownerClassName = screen;
        // The seed goes in through the screen's own setter, and the expanded playlist is expected
        // to keep its id.
        setPlaylist.accept(seed.build());
        final Intent expand = intent("EXPAND").putExtra(EXTRA + "FILENAME", filename)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true)
                .putExtra(EXTRA + "FILES_RES_ID", id("files"))
                .putExtra(EXTRA + "TITLES_RES_ID", id("titles"))
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", id("descriptions"))
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", id("types"));
        // SAVE_AFTER_EXPANDING makes one EXPAND request produce both broadcasts, expanded then
        // saved, and write the file.
        handle(expand);
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts());
        assertEquals(PlaylistStatus.SAVED, status());
        final Playlist expanded = getPlaylist.get();
        assertEquals(seed.id, expanded.id);
        assertEquals(screen, expanded.audioFolder);
        assertEquals(files.length, expanded.size());
        for (int i = 0; i < files.length; i++) {
            assertEquals(files[i], expanded.getItem(i).url);
            assertEquals(array("titles")[i], expanded.getItem(i).title);
            assertTrue(expanded.getItem(i).isAsset());
        }
        final AudioItem tagged = expanded.getItem(0);
        assertEquals("Tone Maker/" + screen + " Tones/2024", tagged.artist + "/" + tagged.album + "/" + tagged.year);
        assertNull(expanded.getItem(1).artist);
        assertTrue(file.exists());

        // LOAD within its age gives the same tracks.
        setPlaylist.accept(null);
        handle(intent("LOAD").putExtra(EXTRA + "FILENAME", filename));
        assertEquals(Arrays.asList("PLAYLIST_LOADED"), broadcasts());
        assertEquals(PlaylistStatus.FRESH, status());
        final Playlist loaded = getPlaylist.get();
        assertTrue(loaded.matches(expanded));
        assertEquals("Tone Maker", loaded.getItem(0).artist);

        // Saved two days ago: past the default age of one day.
        final JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        // Only the time stamp is rewritten: two days is 2 × 86,400,000 ms, and every other field
        // stays as saved.
        json.put("savedAtMillis", System.currentTimeMillis() - 2 * 86400000L);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(json.toString().getBytes(StandardCharsets.UTF_8));
        }
        handle(intent("LOAD").putExtra(EXTRA + "FILENAME", filename));
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:STALE"), broadcasts());
        assertEquals(PlaylistStatus.STALE, status());

        // With the file gone, LOAD reports NOT_FOUND rather than STALE.
        assertTrue(file.delete());
        handle(intent("LOAD").putExtra(EXTRA + "FILENAME", filename));
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:NOT_FOUND"), broadcasts());
        assertEquals(PlaylistStatus.NOT_FOUND, status());

        // A cancel that comes before EXPAND is handled ends it as cancelled, reported once.
        setPlaylist.accept(loaded);
        // The manager is built with the EXPAND intent and gets CANCEL through onStartCommand. Only
        // then does that same instance handle EXPAND, so the cancel reaches it before expanding
        // begins.
        final IntentService cancelled = Robolectric.buildService(manager, expand).create().get();
        cancelled.onStartCommand(intent("CANCEL"), 0, 1);
        handle(cancelled, expand);
        // A single ERROR broadcast, with no PLAYLIST_EXPANDED, shows the expansion did not go
        // through.
        assertEquals(Arrays.asList("ERROR:CANCELLED_EXPANDING"), broadcasts());
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());

        setPlaylist.accept(null);
        // SAVE with no current playlist must fail and leave no file behind, the file having been
        // deleted by the earlier step.
        handle(intent("SAVE").putExtra(EXTRA + "FILENAME", filename));
        assertEquals(Arrays.asList("ERROR:ERROR_SAVING"), broadcasts());
        assertEquals(PlaylistStatus.ERROR_SAVING, status());
        assertFalse(file.exists());
    }

    private Intent intent(String action) {
        // For Audio325995 a LOAD is
        // "com.ralneto.ringtoneofflinetransformer.Audio325995.PlaylistManager.action.LOAD".
        return new Intent("com.ralneto.ringtoneofflinetransformer." + screen + ".PlaylistManager.action." + action);
    }

    /** Runs the request on a fresh service instance, as the worker thread does. */
    private void handle(Intent intent) throws Exception {
        // A new instance per request means nothing held in a manager instance passes from one step
        // to the next; only the saved file and what the accessors read do.
        handle(Robolectric.buildService(manager, intent).create().get(), intent);
    }

    private static void handle(IntentService service, Intent intent) throws Exception {
        // onHandleIntent is protected, so it is looked up on IntentService and made accessible.
        // Invoking it runs the request on the test thread.
        final Method onHandleIntent = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.setAccessible(true);
        onHandleIntent.invoke(service, intent);
    }

    /** The broadcasts sent since the last call, as "NAME" or "NAME:STATUS". */
    private List<String> broadcasts() {
        final List<Intent> sent = shadowOf(app).getBroadcastIntents();
        final String[] names = new String[sent.size()];
        for (int i = 0; i < names.length; i++) {
            final Intent b = sent.get(i);
            final String action = b.getAction();
            final String status = b.getStringExtra(EXTRA + "STATUS");
            // Keeps the text after the last dot of the action, plus the STATUS extra when present:
            // PLAYLIST_NOT_LOADED with STALE gives "PLAYLIST_NOT_LOADED:STALE".
            names[i] = action.substring(action.lastIndexOf('.') + 1) + (status != null ? ":" + status : "");
        }
        // Clearing the recorded broadcasts lets the next call see only what later steps send.
        shadowOf(app).clearBroadcastIntents();
        return Arrays.asList(names);
    }

    private PlaylistStatus status() {
        // Reads the status through the manager's own reader, with the application as context.
        return readStatus.apply(app);
    }

    private int id(String array) {
        // The resource name is screen + "_track_" + array, for example "Audio325995_track_titles";
        // getIdentifier gives 0 when no such array exists.
        return app.getResources().getIdentifier(screen + "_track_" + array, "array", app.getPackageName());
    }

    private String[] array(String array) {
        return app.getResources().getStringArray(id(array));
    }
}
