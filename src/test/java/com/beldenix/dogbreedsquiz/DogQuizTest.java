/*
 * Drives the quiz activity under Robolectric with frame callbacks paused and the main looper
 * advanced by hand, so the timed parts of play (per-question timeout, delay before the next
 * question, time-based score) happen at predictable points. Helpers start the activity from the
 * package's launch intent, read views, find the right button by matching the shown picture's
 * resource id against the paired arrays, and send raw touch-downs. play() joins these to answer
 * all 20 questions right and then wait for the screen to close. The tests share the "my_prefs"
 * preferences, where the best score is kept under "score".
 */
package com.beldenix.dogbreedsquiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class DogQuizTest {

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Tests read this file directly and also seed the stored best score before a game.
     */
    private final SharedPreferences prefs = app.getSharedPreferences("my_prefs", Context.MODE_PRIVATE);
    /**
     * Each call to start replaces both fields, so the helpers always act on the activity started
     * last.
     */
    private DogQuiz quiz;
    private ActivityController<? extends Activity> controller;

    @Before
    public void pauseFrames() {
        // With the choreographer paused, delayed work runs only when step or another idle call
        // moves the clock.
        ShadowChoreographer.setPaused(true);
    }

    private Intent launcher() {
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    private DogQuiz start(Intent intent) throws Exception {
        // Loading the class named by the launch intent ties the test to the launcher entry, and
        // the cast on the next lines fails if that entry is not DogQuiz.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        controller = Robolectric.buildActivity(type, intent).setup();
        quiz = (DogQuiz) controller.get();
        return quiz;
    }

    private void step() {
        // Each step moves the paused main looper on by 10 ms and runs whatever falls due, so 2000
        // steps stand for 20 seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
    }

    private String text(int id) {
        return ((TextView) quiz.findViewById(id)).getText().toString();
    }

    private Button button(int i) {
        // Index 0 to 3 maps to button1 to button4, and any other index throws
        // ArrayIndexOutOfBoundsException.
        return quiz.findViewById(new int[] {R.id.button1, R.id.button2, R.id.button3, R.id.button4}[i]);
    }

    private static int resId(Drawable drawable) {
        // Returning 0 for a missing drawable makes comparisons with real resource ids fail instead
        // of throwing.
        return drawable == null ? 0 : shadowOf(drawable).getCreatedFromResId();
    }

    private int marker(int i) {
        // Element 0 of getCompoundDrawables is the left drawable, which serves as the button's
        // answer marker.
        return resId(button(i).getCompoundDrawables()[0]);
    }

    private long vibrated() {
        return shadowOf((Vibrator) quiz.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds();
    }

    /** Steps the clock until question n is on screen with every button to do. */
    private void awaitQuestion(int n) {
        // For n = 2 the expected counter is "/2 of 20".
        String counter = "/" + n + " of 20";
        // The loop gives up after 2000 steps, and the asserts that follow then show which of the
        // two conditions was never met.
        for (int i = 0; i < 2000 && !(text(R.id.textViewTotalAnswers).equals(counter) && marker(0) == R.drawable.aaatodo); i++) step();
        assertEquals(counter, text(R.id.textViewTotalAnswers));
        for (int i = 0; i < 4; i++) assertEquals(R.drawable.aaatodo, marker(i));
    }

    /** The breed whose picture shows, found through the paired arrays. */
    private String pictured() {
        Resources res = app.getResources();
        TypedArray logos = res.obtainTypedArray(R.array.logo);
        int shown = resId(((ImageView) quiz.findViewById(R.id.imageViewLogo)).getDrawable());
        String name = null;
        // The two arrays must be aligned by index. If several logos match, the last one wins, and
        // if none match the result is null, so correct() will throw.
        for (int i = 0; i < logos.length(); i++) if (logos.getResourceId(i, 0) == shown) name = res.getStringArray(R.array.company)[i];
        logos.recycle();
        return name;
    }

    private int correct() {
        String name = pictured();
        for (int i = 0; i < 4; i++) if (button(i).getText().toString().equals(name)) return i;
        throw new AssertionError("the pictured breed is on no button");
    }

    private void touch(int i) {
        long t = SystemClock.uptimeMillis();
        // Only ACTION_DOWN is sent at point (1,1), so the activity has to react on press, not on a
        // full click.
        button(i).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
    }

    private void assertMarkers(int right) {
        // After an answer, the right button shows aaatrue and the other three show aaafalse.
        for (int i = 0; i < 4; i++) assertEquals(i == right ? R.drawable.aaatrue : R.drawable.aaafalse, marker(i));
    }

    /** Answers all 20 questions right, checking each, and waits for the screen to close. */
    private Set<String> play(Intent intent) throws Exception {
        start(intent);
        Set<String> answers = new HashSet<>();
        for (int n = 1; n <= 20; n++) {
            awaitQuestion(n);
            Set<String> names = new HashSet<>();
            for (int i = 0; i < 4; i++) names.add(button(i).getText().toString());
            // Four distinct captions, so no breed name is offered twice in one question.
            assertEquals(4, names.size());
            int right = correct();
            answers.add(button(right).getText().toString());
            touch(right);
            assertEquals(String.valueOf(n), text(R.id.textViewCorrect));
        }
        // This waits up to 500 steps (5 seconds) after the last answer for the activity to finish
        // itself.
        for (int i = 0; i < 500 && !quiz.isFinishing(); i++) step();
        assertTrue(quiz.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(quiz).getResultCode());
        return answers;
    }

    @Test
    public void launcherStartsQuizOnFirstQuestionWithBanner() throws Exception {
        start(launcher());
        awaitQuestion(1);
        assertTrue((quiz.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        AdView ad = quiz.findViewById(R.id.adView);
        assertEquals("ca-app-pub-3940256099942544/6300978111", ad.getAdUnitId());
        assertTrue(quiz.isResumed());
    }

    @Test
    public void backFinishesWithOk() throws Exception {
        // Back is pressed right after setup, before any question is answered.
        start(launcher()).onBackPressed();
        assertTrue(quiz.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(quiz).getResultCode());
    }

    @Test
    public void gameAsksTwentyDifferentBreedsByTheirPictures() throws Exception {
        // Twenty distinct right answers mean that no breed repeats within one game.
        assertEquals(20, play(launcher()).size());
    }

    @Test
    public void rightTouchScoresByTimeTakenOnce() throws Exception {
        // The reading is taken before start, so taken is an upper bound on the answer time, while
        // the 200 ms sleep is its lower bound. For example, with taken = 350 the score must lie
        // between 7700 and 7850.
        long before = System.currentTimeMillis();
        start(launcher());
        awaitQuestion(1);
        Thread.sleep(200);
        int right = correct();
        touch(right);
        long taken = System.currentTimeMillis() - before;
        long score = Long.parseLong(text(R.id.textViewScore));
        assertTrue(score + " after " + taken + " ms", score >= 8050 - taken && score <= 8050 - 200);
        assertEquals("1", text(R.id.textViewCorrect));
        assertMarkers(right);
        // A second touch after the answer must change neither the score nor the markers.
        touch((right + 1) % 4);
        assertEquals(String.valueOf(score), text(R.id.textViewScore));
        assertMarkers(right);
        assertEquals(0, vibrated());
    }

    @Test
    public void wrongTouchVibratesAndScoresNothing() throws Exception {
        start(launcher());
        awaitQuestion(1);
        int right = correct();
        touch((right + 1) % 4);
        // A wrong touch produces one 500 ms vibration, while a right touch produces none.
        assertEquals(500, vibrated());
        assertEquals("0", text(R.id.textViewScore));
        assertEquals("0", text(R.id.textViewCorrect));
        assertMarkers(right);
    }

    @Test
    public void comingBackDuringTheNextQuestionDelayAsksItOnce() throws Exception {
        start(launcher());
        awaitQuestion(1);
        touch(correct());
        // The activity goes through a full background and foreground cycle during the delay before
        // question 2.
        controller.pause().stop().restart().start().resume();
        awaitQuestion(2);
        // The 1.5 seconds of extra steps would show a second, duplicate question being scheduled,
        // because the counter would move past 2.
        for (int i = 0; i < 150; i++) step();
        assertEquals("/2 of 20", text(R.id.textViewTotalAnswers));
    }

    @Test
    public void untouchedQuestionTimesOutAfterEightSeconds() throws Exception {
        start(launcher());
        awaitQuestion(1);
        int right = correct();
        long asked = SystemClock.uptimeMillis();
        // This steps until the right marker leaves aaatodo, then checks that at least 8000 ms of
        // looper time passed.
        for (int i = 0; i < 2000 && marker(right) == R.drawable.aaatodo; i++) step();
        assertTrue(SystemClock.uptimeMillis() - asked >= 8000);
        assertMarkers(right);
        assertEquals(500, vibrated());
        assertEquals("0", text(R.id.textViewScore));
        awaitQuestion(2);
    }

    @Test
    public void endKeepsTheBestScoreAndToastsOnlyWhenAsked() throws Exception {
        // The interstitial_shown extra is what allows the record toast to appear.
        Intent asked = launcher().putExtra("interstitial_shown", true);
        play(asked);
        assertEquals(Long.parseLong(text(R.id.textViewScore)), prefs.getLong("score", -1));
        assertEquals(app.getString(R.string.personal_record), ShadowToast.getTextOfLatestToast());

        // A stored 0 is always beaten, so the new score is saved, but without the extra the toast
        // count stays at 1.
        prefs.edit().putLong("score", 0).commit();
        play(launcher());
        assertEquals(Long.parseLong(text(R.id.textViewScore)), prefs.getLong("score", -1));
        assertEquals(1, ShadowToast.shownToastCount());

        // Long.MAX_VALUE cannot be beaten, so it stays stored and no further toast appears even
        // with the extra.
        prefs.edit().putLong("score", Long.MAX_VALUE).commit();
        play(asked);
        assertEquals(Long.MAX_VALUE, prefs.getLong("score", -1));
        assertEquals(1, ShadowToast.shownToastCount());
    }
}
