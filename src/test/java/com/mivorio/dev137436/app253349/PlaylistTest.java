package com.mivorio.dev137436.app253349;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static com.mivorio.dev137436.app253349.AudioServiceTest.episodes;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private static final String BASE = "http://localhost:18089";

    /** As a playlist manager's EXPAND runs it, on its worker thread. */
    @Test
    public void expandsStreamListsAndAPodcastFeed() {
        new Host();
        Playlist playlist = new Playlist.PlaylistBuilder("Radio84973/radio_playlist", "Radio")
                .addTracks(new String[] {BASE + "/radio/station.pls", BASE + "/radio/station.m3u", BASE + "/podcast/feed.xml"},
                        new String[] {"By pls", "By m3u", "Feed"}, new String[] {"", "", ""},
                        new String[] {"STREAM", "STREAM", "PODCAST"})
                .build();
        assertEquals(5, playlist.size());
        assertEquals(BASE + "/stream", playlist.getItem(0).fileUri);
        assertEquals("By pls", playlist.getItem(0).title);
        assertEquals(BASE + "/stream", playlist.getItem(1).fileUri);
        AudioItem episode = playlist.getItem(2);
        assertEquals("Episode 3: The Lighthouse", episode.title);
        assertEquals("Mon, 26 Feb 2024 07:00:00 +0000", episode.pubDate);
        assertEquals(BASE + "/audio/ep3.mp3", episode.fileUri);
        assertEquals(AudioItem.Type.REMOTE, episode.type);
        List<Integer> durations = new ArrayList<>();
        for (int i = 2; i < 5; i++) {
            durations.add(playlist.getItem(i).duration);
        }
        assertEquals(List.of(10, 7, 4), durations);
        assertEquals("Radio84973", playlist.ownerName);
    }

    private static List<Integer> advance(Playlist playlist, Playlist.AdvanceReason reason, int times) {
        List<Integer> indexes = new ArrayList<>();
        for (int i = 0; i < times; i++) {
            indexes.add(playlist.next(reason));
        }
        return indexes;
    }

    @Test
    public void nextAndPreviousFollowTheRepeatAndPlaylistModes() {
        Playlist playlist = episodes("ep1.mp3", "ep2.mp3", "ep3.mp3");
        assertEquals(List.of(0, 1, 2, -1), advance(playlist, Playlist.AdvanceReason.COMPLETED, 4));
        assertEquals(-1, playlist.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(2, playlist.getCurrentIndex());
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertEquals(List.of(2, 2), advance(playlist, Playlist.AdvanceReason.COMPLETED, 2));
        playlist.setCurrentIndex(0);
        assertEquals(List.of(1), advance(playlist, Playlist.AdvanceReason.MANUAL, 1));
        assertEquals(0, playlist.previous());
        assertEquals(-1, playlist.previous());
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertEquals(2, playlist.previous());
        assertEquals(List.of(0, 1), advance(playlist, Playlist.AdvanceReason.COMPLETED, 2));

        playlist.playlistMode = Playlist.PlaylistMode.SHUFFLE;
        List<Integer> twice = advance(playlist, Playlist.AdvanceReason.COMPLETED, 6);
        assertEquals(Set.of(0, 1, 2), new HashSet<>(twice.subList(0, 3)));
        assertEquals(twice.subList(0, 3), twice.subList(3, 6));
    }

    @Test
    public void theFileKeepsThePlaylist() throws IOException {
        Playlist playlist = episodes("ep1.mp3", "ep2.mp3");
        playlist.ownerClassName = "com.mivorio.dev137436.app253349.Podcast4586_Episode";
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.setCurrentIndex(1);
        playlist.getItem(1).pubDate = "Mon, 12 Feb 2024 07:00:00 +0000";
        playlist.getItem(1).duration = 7;
        new Playlist.FileHandler(playlist).write(Host.app(), "Podcast4586_playlist.json");

        Playlist.FileHandler file = new Playlist.FileHandler();
        file.readHeader(Host.app(), "Podcast4586_playlist.json");
        assertTrue(System.currentTimeMillis() - file.savedAtMillis < 60000);
        Playlist read = file.readPlaylist(Host.app());
        assertTrue(read.isSameList(playlist) && read.contentEquals(playlist));
        assertEquals(List.of("Podcast4586", "Podcast4586", playlist.ownerClassName, "ALL_TRACKS", "1", "7",
                        "Mon, 12 Feb 2024 07:00:00 +0000"),
                List.of(read.ownerName, read.assetFolder, read.ownerClassName, read.repeatMode.name(),
                        String.valueOf(read.getCurrentIndex()), String.valueOf(read.getItem(1).duration),
                        read.getItem(1).pubDate));
        try {
            new Playlist.FileHandler().readHeader(Host.app(), "Radio84973_playlist.json");
            fail();
        } catch (FileNotFoundException expected) {
        }
    }
}
