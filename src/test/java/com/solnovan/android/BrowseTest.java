/*
 * Tests Main's list screen against the backend's six media: drag sorting, category visibility and
 * filtering, favourites, search, the grid and list layouts, refresh and reset, and the menu-key
 * dialog with the back key. Each test starts from startMain and works through dialogs, clicks and
 * adapter filters. It then checks both the entries the adapter shows and what Main saved in the
 * "DB" preferences. Menu entries are picked by index, so the tests depend on the entry order that
 * menuKeyDialogAndBackKey asserts.
 */
package com.solnovan.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.solnovan.android.activity.Contact;
import com.solnovan.android.activity.Main;
import com.solnovan.android.activity.Settings;
import com.woxthebox.draglistview.DragListView;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import app.media.adapter.MediaAdapter;
import app.media.adapter.MediaItem;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

public class BrowseTest extends AppTestBase {

    /**
     * Turns each adapter entry's first field into a number one higher and joins them with commas.
     * For example, entries holding 0 and 2 give "1,3".
     */
    private static String ids(Main main) {
        return ((MediaAdapter) recycler(main).getAdapter()).getItemList().stream()
                .map(p -> String.valueOf(p.first + 1)).collect(Collectors.joining(","));
    }

    /**
     * A long press on the first row opens the item menu. The method waits until that dialog is
     * showing.
     */
    private static void itemMenu(Main main) {
        row(main, 0).performLongClick();
        runUntil(() -> dialog() != null && dialog().isShowing());
    }

    /**
     * Only the key-down event is sent, and that is enough to open Main's menu dialog.
     */
    private static void menuKey(Main main) {
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        ShadowLooper.idleMainLooper();
    }

    private static MenuItem action(Main main, int id) {
        return ((Toolbar) main.findViewById(R.id.action_bar)).getMenu().findItem(id);
    }

    @Test
    public void sortReordersAndSaves() throws Exception {
        Main main = startMain();
        DragListView list = main.findViewById(R.id.mediaDragList);
        itemMenu(main);
        // Entry 4 of the item menu turns drag sorting on.
        pick(4);
        assertTrue(list.isDragEnabled());
        runUntil(() -> row(main, 0).findViewById(R.id.DragLogo).getVisibility() == View.VISIBLE);
        // The private drag listener is called directly to simulate a drag from position 0 to
        // position 2 without touch events.
        Field f = DragListView.class.getDeclaredField("mDragListListener");
        f.setAccessible(true);
        ((DragListView.DragListListener) f.get(list)).onItemDragEnded(0, 2);
        assertEquals("1", Main.mediaList.get(2).getMediaNo());
        main.onBackPressed();
        assertFalse(list.isDragEnabled());
        // Moving the first of items 1 to 6 to index 2 gives 2, 3, 1, 4, 5, 6, so the saved JSON
        // starts with MediaNo 2. The save shows up only after leaving sort mode.
        runUntil(() -> db().getString("MediaListData", "").startsWith("[{\"MediaNo\":\"2\""));
        runUntil(() -> row(main, 0).findViewById(R.id.DragLogo).getVisibility() == View.GONE);
    }

    @Test
    public void categoriesFilterAndHide() {
        Main main = startMain();
        click(main.findViewById(R.id.nav_Category));
        ListView cats = main.findViewById(R.id.CategoryList);
        assertEquals(View.VISIBLE, cats.getVisibility());
        // The visibility button of category row 3 hides that category. The category is saved as
        // ["3"] and the list shrinks to entries 1, 2 and 3.
        click(cats.getAdapter().getView(3, null, cats).findViewById(R.id.VisibilityButton));
        assertEquals("[\"3\"]", db().getString("InvisibleCategory", ""));
        runUntil(() -> ids(main).equals("1,2,3"));
        // A second press toggles the category back: the saved list becomes empty and all six rows
        // return.
        click(cats.getAdapter().getView(3, null, cats).findViewById(R.id.VisibilityButton));
        assertEquals("[]", db().getString("InvisibleCategory", ""));
        runUntil(() -> rows(main) == 6);
        // Picking category row 2 filters the list and also hides the category panel.
        cats.performItemClick(cats.getAdapter().getView(2, null, cats), 2, 2);
        runUntil(() -> ids(main).equals("1,3"));
        assertEquals(View.INVISIBLE, cats.getVisibility());
    }

    @Test
    public void favouritesToggleAndFilter() {
        Main main = startMain();
        click(row(main, 0).findViewById(R.id.FavoriteButton));
        assertEquals(app.getString(R.string.main_favorite_Added), ShadowToast.getTextOfLatestToast());
        assertEquals("[\"1\"]", db().getString("Favorites", ""));
        menuKey(main);
        // Entry 1 of the menu dialog is Grid view, so the favourite filter below runs with the
        // grid layout.
        pick(1);
        main.onOptionsItemSelected(action(main, R.id.action_Favorite));
        runUntil(() -> ids(main).equals("1"));
        click(row(main, 0).findViewById(R.id.FavoriteButton));
        assertEquals(app.getString(R.string.main_favorite_Removed), ShadowToast.getTextOfLatestToast());
        assertEquals("[]", db().getString("Favorites", ""));
        // Removing the only favourite while the filter is on empties the list, and the empty-list
        // view appears.
        runUntil(() -> rows(main) == 0);
        assertEquals(View.VISIBLE, main.findViewById(R.id.mediaDragListEmpty).getVisibility());
        // The Favorite navigation button turns the filter off again.
        click(main.findViewById(R.id.nav_Favorite));
        runUntil(() -> rows(main) == 6);
        assertEquals(View.GONE, main.findViewById(R.id.mediaDragListEmpty).getVisibility());
    }

    @Test
    public void searchFiltersAsYouType() {
        Main main = startMain();
        MenuItem item = action(main, R.id.action_Search);
        item.expandActionView();
        ShadowLooper.idleMainLooper();
        SearchView search = (SearchView) item.getActionView();
        // Each query narrows the list to a single entry, and the empty query restores all six.
        search.setQuery("radio", false);
        runUntil(() -> ids(main).equals("1"));
        search.setQuery("another app", false);
        runUntil(() -> ids(main).equals("5"));
        search.setQuery("rtmp:", false);
        runUntil(() -> ids(main).equals("6"));
        search.setQuery("", false);
        runUntil(() -> rows(main) == 6);

        // The adapter's filters run one after another without a reset: a search after a tag
        // filter, a shorter search after a longer one, and a cleared search after an empty result.
        MediaAdapter adapter = (MediaAdapter) recycler(main).getAdapter();
        // The tag filter keeps entries 4 to 6, the same ones that hiding category 3 removed.
        adapter.getTagFilter().filter("3");
        runUntil(() -> ids(main).equals("4,5,6"));
        // The shorter "tone" query must widen the list again to entries 1 to 4, which shows that
        // each search starts from the full list and not from the previous result.
        adapter.getSearchFilter().filter("tone p");
        runUntil(() -> ids(main).equals("2"));
        adapter.getSearchFilter().filter("tone");
        runUntil(() -> ids(main).equals("1,2,3,4"));
        adapter.getSearchFilter().filter("zzz");
        runUntil(() -> rows(main) == 0);
        adapter.getSearchFilter().filter("");
        runUntil(() -> rows(main) == 6);
        assertEquals(View.GONE, main.findViewById(R.id.mediaDragListEmpty).getVisibility());
    }

    @Test
    public void gridListViewSwitches() {
        Main main = startMain();
        DragListView list = main.findViewById(R.id.mediaDragList);
        menuKey(main);
        pick(1);
        assertTrue(db().getBoolean("UseGridView", false));
        assertTrue(list.getRecyclerView().getLayoutManager() instanceof GridLayoutManager);
        runUntil(() -> rows(main) == 6);
        menuKey(main);
        // Once the grid layout is on, entry 1 offers List view instead.
        assertEquals(app.getString(R.string.open_menu_ListView), dialog().getListView().getAdapter().getItem(1));
        pick(1);
        assertFalse(db().getBoolean("UseGridView", true));
        assertFalse(list.getRecyclerView().getLayoutManager() instanceof GridLayoutManager);
        // The saved flag alone decides the layout of a newly created Main, and launch replaces the
        // earlier Main.
        db().edit().putBoolean("UseGridView", true).commit();
        Main again = launch(Main.class);
        assertTrue(recycler(again).getLayoutManager() instanceof GridLayoutManager);
    }

    @Test
    public void refreshAndReset() {
        Main main = startMain();
        SwipeRefreshLayout swipe = main.findViewById(R.id.swipe_refresh_layout);
        MediaItem first = Main.mediaList.get(0);
        long last = db().getLong("LastUpdate", 0);
        main.onRefresh();
        runUntil(() -> !swipe.isRefreshing());
        // The first download is request 0, so this refresh is request 1. It sends the saved
        // LastUpdate as UpdateTime. Because the list is unchanged, the same MediaItem objects are
        // kept.
        assertEquals(String.valueOf(last), backend.received("mediaList").get(1).get("UpdateTime"));
        assertSame(first, Main.mediaList.get(0));
        itemMenu(main);
        // Entry 5 of the item menu resets the list.
        pick(5);
        // The reset sends a third request with UpdateTime "0". This time the items are new
        // objects, and the hash is saved.
        runUntil(() -> backend.received("mediaList").size() == 3 && !swipe.isRefreshing());
        assertEquals("0", backend.received("mediaList").get(2).get("UpdateTime"));
        assertNotSame(first, Main.mediaList.get(0));
        assertTrue(db().getLong("LastUpdate", 0) >= last);
        assertFalse(db().getString("MediaListHash", "").isEmpty());
        assertEquals(6, rows(main));
    }

    @Test
    public void menuKeyDialogAndBackKey() {
        Main main = startMain();
        menuKey(main);
        ListView entries = dialog().getListView();
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < entries.getAdapter().getCount(); i++) text.append(entries.getAdapter().getItem(i)).append(',');
        // Other tests rely on this order: 1 is grid view, 2 favourites, 3 categories, 5 contact
        // and 6 settings.
        assertEquals("Refresh,Grid view,Favorites,Categories,Sleep mode,Contact,Settings,", text.toString());
        pick(5);
        assertEquals(Contact.class.getName(), nextActivity().getComponent().getClassName());
        menuKey(main);
        pick(6);
        assertEquals(Settings.class.getName(), nextActivity().getComponent().getClassName());
        menuKey(main);
        pick(3);
        View cats = main.findViewById(R.id.CategoryList);
        assertEquals(View.VISIBLE, cats.getVisibility());
        // The first back press closes an open category panel.
        main.onBackPressed();
        assertEquals(View.INVISIBLE, cats.getVisibility());
        menuKey(main);
        pick(2);
        runUntil(() -> rows(main) == 0);
        // With the favourites filter on, back clears it first.
        main.onBackPressed();
        runUntil(() -> rows(main) == 6);
        // Back with nothing open only shows the exit message. After 2100 ms of looper time another
        // back shows the message again instead of finishing, and a quick back after that finishes
        // Main.
        main.onBackPressed();
        assertEquals(app.getString(R.string.main_exit_Message), ShadowToast.getTextOfLatestToast());
        int toasts = ShadowToast.shownToastCount();
        ShadowLooper.idleMainLooper(2100, TimeUnit.MILLISECONDS);
        main.onBackPressed();
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }
}
