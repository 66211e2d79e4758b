/*
 * Checks the Playlist rules for the current index, wrap-around navigation, shuffling and identity,
 * on small lists built from generated file names. Each test builds fresh lists, so no state is
 * shared between them.
 */
package com.peldenex.musica.TeAmoSemCompromisso.offline.loka;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The playlist rules the screens and the service rest on. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * Builds a list with the given id and `tracks` entries named track0.ogg, track1.ogg and so on;
     * the same names fill the first three arrays. The type array has a single entry, so only item
     * 0 is typed LIVE_STREAM. With 0 tracks the list is empty.
     */
    private static Playlist playlist(String id, int tracks) {
        String[] files = new String[tracks];
        for (int i = 0; i < tracks; i++) {
            files[i] = "track" + i + ".ogg";
        }
        return new Playlist.PlaylistExpander(id, "name").expand(files, files, files, new String[]{"LIVE_STREAM"}).build();
    }

    @Test
    public void currentIndexOnlyTakesRowsOfTheList() {
        Playlist list = playlist("a", 3);
        // A newly built list has no current item: the index is -1 and the item is null.
        assertEquals(-1, list.getCurrentIndex());
        assertNull(list.getCurrentItem());
        list.setCurrentIndex(2);
        assertTrue(list.isCurrentIndex(2));
        assertEquals("track2.ogg", list.getCurrentItem().uri);
        // Index 3 is past the end of a three-item list, so the current index drops back to -1
        // instead of staying at 2.
        list.setCurrentIndex(3);
        assertEquals(-1, list.getCurrentIndex());
        assertNull(list.getItem(-1));
        // The type entries line up by index; a missing one is an asset.
        assertTrue(list.getItem(0).source.isLiveStream());
        assertTrue(list.getItem(1).isAsset());
    }

    @Test
    public void nextAndPreviousWrapAround() {
        Playlist list = playlist("a", 3);
        // From -1, next goes to 0. Previous from 0 wraps to the last index, 2, and next from 2
        // wraps back to 0.
        list.next(Playlist.AdvanceReason.MANUAL);
        assertEquals(0, list.getCurrentIndex());
        list.previous();
        assertEquals(2, list.getCurrentIndex());
        list.next(Playlist.AdvanceReason.MANUAL);
        assertEquals(0, list.getCurrentIndex());
    }

    @Test
    public void shuffleKeepsTheCurrentTrackCurrent() {
        Playlist list = playlist("a", 20);
        list.setCurrentIndex(7);
        AudioItem current = list.getCurrentItem();
        // Has the same id but no items, so it differs from the shuffled list in contents as well
        // as in order.
        Playlist sameItems = playlist("a", 0);
        list.shuffle();
        assertSame(current, list.getCurrentItem());
        assertEquals(20, list.size());
        assertTrue(list.hasSameOrder(list));
        assertFalse(list.hasSameOrder(sameItems));
    }

    @Test
    public void sameListMeansSameIdAndMatchesMeansThisInstance() {
        Playlist list = playlist("a", 2);
        Playlist reloaded = playlist("a", 2);
        // isSameAs compares ids, so two separately built lists with id "a" count as the same,
        // while a null argument gives false.
        assertTrue(list.isSameAs(reloaded));
        assertFalse(list.isSameAs(playlist("b", 2)));
        assertFalse(list.isSameAs(null));
        assertTrue(list.matches(list));
        // matches holds only for the very instance, even when another list has the same id and
        // items.
        assertFalse(list.matches(reloaded));
        // A lookup by uri finds the equal item in the other list, but indexOf gives -1 for an item
        // object that came from another list, even though AudioItem.areSame holds for the pair.
        assertEquals(1, reloaded.indexOfUri(list.getItem(1).uri));
        assertEquals(-1, reloaded.indexOf(list.getItem(1)));
        assertTrue(AudioItem.areSame(list.getItem(1), reloaded.getItem(1)));
        assertFalse(list.getItem(0).isSameAs(AudioItem.empty()));
    }
}
