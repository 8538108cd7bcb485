/*
 * Robolectric checks of the history screen reached from the standard calculator. Rows come from
 * two sources: inserts into the history table, and evaluations on the keypad, which the app itself
 * saves. StandardHistoryActivity is then built from the intent MainActivity started. One check
 * covers row text, loading, deleting and clearing. The other sends synthetic MotionEvents to a
 * SwipeLayout row to check swipe-to-reveal. As in StandardCalculatorTest, setUp clears Calculator
 * and tearDown drops the database handles, so each test begins with no history.
 */
package com.ralvinia.calculator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import app.common.Database;
import app.rate.HistoryRepository;

import com.ralvinia.calculator.activity.MainActivity;
import com.ralvinia.calculator.activity.StandardHistoryActivity;
import com.ralvinia.calculator.layout.SwipeLayout;
import com.ralvinia.calculator.logic.Calculator;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class StandardHistoryTest {
    private MainActivity main;

    @Before
    public void setUp() {
        Calculator.Companion.clear();
        main = Support.openTab(ViewIds.tv_standard);
    }

    @After
    public void tearDown() {
        Support.closeDatabases();
    }

    /** Opens the history screen from the calculator, as its history icon does. */
    private StandardHistoryActivity openHistory() {
        main.findViewById(ViewIds.iv_history).performClick();
        // A click only records the start request on the activity's shadow; nothing runs until the
        // activity is built from that intent below.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(StandardHistoryActivity.class.getName(), intent.getComponent().getClassName());
        StandardHistoryActivity history = Robolectric.buildActivity(StandardHistoryActivity.class, intent).setup().get();
        // Runs work posted to the main looper during setup before the caller inspects the list.
        ShadowLooper.idleMainLooper();
        return history;
    }

    /**
     * Joins a row's date, expression and result with | so one assertion checks all three.
     */
    private static String rowText(View row) {
        return ((TextView) row.findViewById(ViewIds.tv_date)).getText() + "|" + ((TextView) row.findViewById(ViewIds.tv_code)).getText()
                + "|" + ((TextView) row.findViewById(ViewIds.tv_result)).getText();
    }

    /** Rows show date, expression and result, newest first; a tap loads one; delete removes one; clear empties and closes. */
    @Test
    @Config(qualifiers = "h800dp")
    public void listLoadDeleteClear() {
        // One day in milliseconds, used to build a timestamp dated yesterday.
        long day = 86400000L;
        String yesterday = new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() - day));
        // Rows written straight into the table test how older timestamps are shown; addtime is
        // stored as text in the form yyyy-MM-dd HH:mm:ss.
        Database.Companion.exec("insert into history (cmdline,result,addtime) values (?,?,?)", new String[]{"9-1", "8", "2020-01-02 10:20:30"});
        Database.Companion.exec("insert into history (cmdline,result,addtime) values (?,?,?)", new String[]{"8/2", "4", yesterday + " 08:05:00"});
        // These two rows are saved by the app with the current time.
        Support.press(main, "1", "+", "2", "=");
        Support.press(main, "3", "*", "4", "=");
        StandardHistoryActivity history = openHistory();
        ListView list = history.findViewById(ViewIds.lv_list);
        // getChildCount counts only rows laid out on screen, and the h800dp screen height from
        // @Config is what lets all four fit.
        assertEquals(4, list.getChildCount());
        String now = new SimpleDateFormat("HH:mm").format(new Date());
        // Newest first: 3×4 was evaluated last. Expressions show × and ÷, so the stored 8/2
        // appears as 8÷2, and results carry a leading =.
        assertEquals("今天 " + now + "|3×4|=12", rowText(list.getChildAt(0)));
        assertEquals("今天 " + now + "|1+2|=3", rowText(list.getChildAt(1)));
        // A row from yesterday gets its own label plus HH:mm, while older rows show the full date
        // and time without seconds.
        assertEquals("昨天 08:05|8÷2|=4", rowText(list.getChildAt(2)));
        assertEquals("2020-01-02 10:20|9-1|=8", rowText(list.getChildAt(3)));

        // Tapping a row's content loads its expression into the calculator and finishes the
        // history screen.
        list.getChildAt(1).findViewById(ViewIds.cl_item).performClick();
        assertTrue(history.isFinishing());
        assertEquals("1+2", ((TextView) main.findViewById(ViewIds.tv_cmds)).getText().toString());
        // The loaded 1+2 is editable input, not a result, so * extends it: 1+2×5 = 11.
        assertEquals("the loaded input goes on", "1+2×5\n=11", Support.press(main, "*", "5", "="));

        history = openHistory();
        list = history.findViewById(ViewIds.lv_list);
        // There are five rows now, the newest being 1+2×5=11 from the load above; deleting row 0
        // leaves four, with 3×4 at the top.
        list.getChildAt(0).findViewById(ViewIds.iv_delete).performClick();
        // Runs posted work so the list reflects the delete before its rows are read.
        ShadowLooper.idleMainLooper();
        // Unlike a row tap or clear, a delete keeps the screen open.
        assertFalse(history.isFinishing());
        assertEquals(4, HistoryRepository.instance.getHistory().size());
        assertEquals("今天 " + now + "|3×4|=12", rowText(list.getChildAt(0)));

        // Clear removes every row and then finishes the screen.
        history.findViewById(ViewIds.tv_clear).performClick();
        assertTrue(history.isFinishing());
        assertTrue(HistoryRepository.instance.getHistory().isEmpty());
    }

    /**
     * Builds one MotionEvent at (x, y) with the given down and event times and sends it through
     * dispatchTouchEvent. The event is recycled afterwards because obtain takes it from a pool.
     */
    private static void touch(View view, int action, float x, float y, long downTime, long time) {
        MotionEvent event = MotionEvent.obtain(downTime, time, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** Drags the row 60px left and lifts; gives how far the row had scrolled before the lift. */
    private static int swipeLeft(View row) {
        // Vertically centred, so the whole gesture stays inside the row.
        float y = row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // Starts at x=300 and moves 12px left five times at 50ms steps, reaching 240 (60px of
        // drag) at 250ms.
        touch(row, MotionEvent.ACTION_DOWN, 300, y, t, t);
        for (int i = 1; i <= 5; i++) {
            touch(row, MotionEvent.ACTION_MOVE, 300 - i * 12, y, t, t + i * 50L);
        }
        // Read before the lift, so this is how far the row followed the finger, before any
        // settling on release.
        int scrolled = row.getScrollX();
        touch(row, MotionEvent.ACTION_UP, 240, y, t, t + 300);
        // Advances the paused main looper's clock by 400ms so the settling scroll after the lift
        // completes before callers read getScrollX.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        return scrolled;
    }

    /**
     * A left swipe past the threshold slides the row open to show its delete control; a tap on the content closes it;
     * a drag on another row while one is open only closes the open one.
     */
    @Test
    public void swipeOpensRowToShowDelete() {
        Support.press(main, "1", "+", "2", "=");
        Support.press(main, "3", "*", "4", "=");
        StandardHistoryActivity history = openHistory();
        ListView list = history.findViewById(ViewIds.lv_list);
        SwipeLayout row = (SwipeLayout) list.getChildAt(0);
        View delete = row.findViewById(ViewIds.iv_delete);
        // The delete control's width is how far a fully opened row scrolls.
        int menu = delete.getWidth();
        assertTrue(menu > 0);
        // The row follows the finger: 60px dragged gives 60px scrolled.
        assertEquals(60, swipeLeft(row));
        // After the lift the row settles at the full menu width, so a 60px drag is past the
        // opening threshold.
        assertEquals(menu, row.getScrollX());
        // When open, the delete control's right edge lines up with the row's visible right edge.
        assertEquals(row.getWidth(), delete.getRight() - row.getScrollX());

        float y = row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // A tap at x=50 lands on the row's content, away from the revealed control.
        touch(row, MotionEvent.ACTION_DOWN, 50, y, t, t);
        touch(row, MotionEvent.ACTION_UP, 50, y, t, t + 50);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals(0, row.getScrollX());
        assertFalse("the tap closed the row instead of loading it", history.isFinishing());

        // Reopens row 0 before dragging another row.
        swipeLeft(row);
        View other = list.getChildAt(1);
        // Row 1 does not move even during its drag; the drag only closes row 0.
        assertEquals(0, swipeLeft(other));
        assertEquals(0, other.getScrollX());
        assertEquals(0, row.getScrollX());
    }
}
