/*
 * Robolectric tests that drive the exam screen against the stub server. They open exams, surveys
 * and answer-viewing modes by exam_filter_type, answer choice and open questions, and submit by
 * button or by countdown. They upload pictures, video and voice, then check what the server
 * stored. Every helper reads the controller and activity fields that open sets, so open must come
 * first in each test. tap, idle and dialogSaying advance the main looper's clock so that clicks,
 * timers and dialogs happen in a fixed order, and closeScreen tears the activity down afterwards.
 */
package com.ralrano.model.exam;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Environment;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.ralrano.cache.ACache;
import com.ralrano.model.media.MPSGestureImagePager;
import com.ralrano.persistence.Constants;
import com.ralrano.phone.crtc.R;
import com.ralrano.testing.StubServerTest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MPSCRTCExamPagerTest extends StubServerTest {

    /**
     * Set by open and read by every helper; closeScreen uses them to destroy whatever screen the
     * test left open.
     */
    private ActivityController<? extends FragmentActivity> controller;
    private FragmentActivity activity;

    @Before
    public void signInFirst() throws Exception {
        signIn("zhangwei");
        // the double-tap guard keeps the last tap's clock time, and each test's clock starts again
        java.lang.reflect.Field last = com.ralrano.utils.GKUtils.class.getDeclaredField("lastClickTime");
        last.setAccessible(true);
        last.setLong(null, -1);
    }

    @After
    public void closeScreen() {
        // controller is null if a test failed before open, and isDestroyed keeps a screen that was
        // already destroyed from being taken through pause, stop and destroy again.
        if (controller != null && !activity.isDestroyed()) {
            controller.pause().stop().destroy();
        }
    }

    private void open(int type, String dataId, String result) throws Exception {
        open(MPSCRTCExamPager.class, type, dataId, result);
    }

    /**
     * Builds the given screen through setup() and waits until its pager has at least one page. The
     * extras as these tests use them: type 0 takes an exam, 1 fills a survey, 2 shows exam
     * answers, 3 shows survey answers; data_id is the paper and result the answer record.
     */
    private void open(Class<? extends FragmentActivity> screen, int type, String dataId, String result) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen)
                .putExtra("exam_filter_type", type).putExtra("data_id", dataId).putExtra("result", result)
                .putExtra("exam_filter_is_show_answer", true);
        controller = Robolectric.buildActivity(screen, intent).setup();
        activity = controller.get();
        // The adapter fills only after the paper arrives from the server, and page indexes would
        // fail on an empty adapter. The extra 100 ms runs the work posted after that.
        waitFor(() -> pager().getAdapter().getCount() > 0);
        idle(100);
    }

    /**
     * Both exam screens tested here must carry exam_detail_viewpager, since open waits on it for
     * either class.
     */
    private ViewPager pager() {
        return (ViewPager) activity.findViewById(R.id.exam_detail_viewpager);
    }

    private static void idle(long ms) {
        // idleFor runs every main-looper task that falls due within the span, which is how the
        // countdown and other timers advance in these tests.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Taps a view after the double-tap guard's interval. */
    private static void tap(View v) {
        idle(1000);
        v.performClick();
        // The short idle afterwards lets work posted by the click run before the caller checks its
        // effect.
        idle(10);
    }

    /** The question fragment of page i (each page holds one). */
    private Fragment question(int page) {
        Fragment f = ((FragmentPagerAdapter) pager().getAdapter()).getItem(page);
        // MPSExamCRTCFragment pages hold the question as their first child fragment, which is
        // returned; any other page is the question itself.
        return f instanceof MPSExamCRTCFragment ? f.getChildFragmentManager().getFragments().get(0) : f;
    }

    /** Taps option row i (0-based) of a choice question. */
    private void choose(int page, int option) {
        ListView list = (ListView) question(page).getView().findViewById(R.id.exam_single_lv);
        // Adapter positions count the list's header views, so option i sits at i plus the header
        // count. For example, with one header, option 1 is position 2.
        View row = list.getAdapter().getView(option + list.getHeaderViewsCount(), null, list);
        tap(row.findViewById(R.id.answer_bg));
    }

    private static void findTexts(View v, List<String> out) {
        if (v instanceof TextView && v.getVisibility() == View.VISIBLE) {
            out.add(((TextView) v).getText().toString());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                findTexts(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }

    private static String message(Dialog d) {
        TextView message = (TextView) d.findViewById(R.id.mps_dialog_message);
        // A dialog without the message view gives an empty string, so dialogSaying keeps waiting
        // instead of throwing.
        return message == null ? "" : message.getText().toString();
    }

    private static Dialog dialogSaying(String text) throws Exception {
        // The latest dialog must be showing and contain the text, so an older dialog still on
        // screen cannot end the wait for the next one.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && message(ShadowDialog.getLatestDialog()).contains(text));
        return ShadowDialog.getLatestDialog();
    }

    private static void press(Dialog d, boolean positive) {
        // Both buttons go through tap, so each press also waits out the double-tap interval.
        tap(d.findViewById(positive ? R.id.mps_dialog_positive : R.id.mps_dialog_negative));
    }

    private JsonObject result(String list, String id) {
        // Searches the JSON array named list in the stub server's exam data for the element with
        // this id; null comes back when no element matches.
        for (com.google.gson.JsonElement e : server.data("exam").getAsJsonArray(list)) {
            if (e.getAsJsonObject().get("id").getAsString().equals(id)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    private void typeAnswer(int page, String text) {
        ((EditText) question(page).getView().findViewById(R.id.answer_content)).setText(text);
    }

    private void toPage(int page) {
        // Passing false switches pages without the scroll animation, and the 10 ms idle lets the
        // page change settle.
        pager().setCurrentItem(page, false);
        idle(10);
    }

    @Test
    public void takesAnExamOfEveryQuestionTypeAndSubmitsIt() throws Exception {
        // Paper 3001 with answer record 5001 has five pages. The steps below pick one option on
        // pages 0 and 2, several on pages 1 and 3, and type text into page 4.
        open(0, "3001", "5001");
        assertEquals(5, pager().getAdapter().getCount());
        // The pattern accepts 00:20:00 through 00:39:59, the range the countdown must show right
        // after opening.
        assertTrue(((TextView) activity.findViewById(R.id.exam_countdown_tv)).getText().toString().matches("00:[23]\\d:\\d\\d"));
        // Back during the exam shows a confirm dialog instead of leaving. Its positive press keeps
        // the screen on the questions, which the taps below need.
        activity.onBackPressed();
        press(dialogSaying("考试进行中不能退出"), true);

        choose(0, 1);
        choose(1, 0);
        choose(1, 1);
        choose(2, 1);
        choose(3, 1);
        choose(3, 2);
        choose(3, 0);
        typeAnswer(4, "立即设置防护并报告调度");
        toPage(4);
        tap(activity.findViewById(R.id.exam_submit_btn));
        // Submit asks for confirmation first; after the positive press, this paper's result is
        // announced as awaiting grading.
        press(dialogSaying("已全部答完"), true);
        Dialog done = dialogSaying("成绩待批阅后可查看");

        // The record the stub server holds for 5001 after the submit is checked directly, not what
        // the screen displays.
        JsonObject stored = result("exam_results", "5001");
        assertEquals(80, stored.get("score").getAsInt());
        assertEquals(1, stored.get("status").getAsInt());
        assertEquals(2, stored.get("left_spent_time").getAsInt());
        press(done, true);
        // The final dialog's positive press closes the screen.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theCountdownSubmitsTheExamWhenItEnds() throws Exception {
        open(0, "3002", "5002");
        choose(0, 0);
        // Idling 61 s lets the countdown for paper 3002 reach zero. No submit tap follows, so the
        // stored result must come from the automatic submit with the single answer given.
        idle(61000);
        dialogSaying("考试时间到");
        JsonObject stored = result("exam_results", "5002");
        assertEquals(50, stored.get("score").getAsInt());
        assertEquals(false, stored.get("passed").getAsBoolean());
    }

    @Test
    public void submittingWithAQuestionLeftAsksFirstAndDropsTheAnswersKeptOnTheDevice() throws Exception {
        // An answer set for result 5002 is placed under the same cache key the screen uses, so the
        // test can see a successful submit remove it.
        ExamOrSurveyCacheEntity kept = new ExamOrSurveyCacheEntity();
        kept.addCacheObject("{\"result_id\":\"5002\",\"json_data\":[],\"type\":0}");
        ACache.get(RuntimeEnvironment.getApplication()).put(Constants.EXAM_SURVEY_CACHE_KEY, kept);
        open(0, "3002", "5002");
        choose(0, 0);
        toPage(1);
        tap(activity.findViewById(R.id.exam_submit_btn));
        // Page 1 was left unanswered, so submit asks first; the positive press submits anyway.
        Dialog ask = dialogSaying("还有题目未作答");
        press(ask, true);
        press(dialogSaying("考试未通过，不限考试次数"), true);
        assertTrue(activity.isFinishing());
        kept = (ExamOrSurveyCacheEntity) ACache.get(activity).getAsObject(Constants.EXAM_SURVEY_CACHE_KEY);
        // After the successful submit, no cached entry for 5002 remains.
        assertEquals(null, kept.getObjectFromResultId("5002"));
    }

    @Test
    public void fillsInASurveyAndSubmitsIt() throws Exception {
        open(1, "4001", "6001");
        // Submitting the empty survey brings a required-questions notice; its positive press
        // leaves the survey open for the answers that follow.
        tap(activity.findViewById(R.id.exam_submit_btn));
        press(dialogSaying("请完成所有必答题"), true);

        choose(0, 0);
        typeAnswer(2, "希望增加案例");
        tap(activity.findViewById(R.id.exam_submit_btn));
        press(dialogSaying("已全部答完"), true);
        dialogSaying("问卷提交成功");
        JsonObject stored = result("survey_results", "6001");
        // The first option is stored as orders [1], so the submitted answer numbers options from 1
        // while choose counts from 0.
        assertEquals("[1]", stored.getAsJsonArray("answers").get(0).getAsJsonObject().get("orders").toString());
        assertEquals("希望增加案例", stored.getAsJsonArray("answers").get(2).getAsJsonObject().get("answers").getAsString());
    }

    /**
     * The last adapter position is the footer with the verdict and the correct option. Both texts
     * are joined with | so that one assert compares them, e.g. "回答错误|正确答案：A".
     */
    private String footer(int page) {
        ListView list = (ListView) question(page).getView().findViewById(R.id.exam_single_lv);
        View foot = list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
        return ((TextView) foot.findViewById(R.id.exam_answer_tv)).getText() + "|"
                + ((TextView) foot.findViewById(R.id.exam_right_answer_tv)).getText();
    }

    @Test
    public void reviewsExamAnswersAndAFinishedSurvey() throws Exception {
        // Type 2 shows the answers of result 5003 on paper 3002: no submit button, page 0 answered
        // right and page 1 wrong with A as the right option.
        open(2, "3002", "5003");
        assertEquals(View.GONE, activity.findViewById(R.id.exam_submit_btn).getVisibility());
        // The right-answer text may or may not be shown after a correct answer, so "正确答案：A" is
        // removed before comparing.
        assertEquals("回答正确|", footer(0).replace("正确答案：A", ""));
        assertEquals("回答错误|正确答案：A", footer(1));
        // The first screen is destroyed here, because the next open replaces controller and
        // activity and closeScreen reaches only the last one.
        controller.pause().stop().destroy();

        // Type 3 shows survey result 6002: the chosen first option has the test_light_blue
        // background, and the open answer is shown disabled.
        open(3, "4001", "6002");
        ListView list = (ListView) question(0).getView().findViewById(R.id.exam_single_lv);
        View row = list.getAdapter().getView(list.getHeaderViewsCount(), null, list);
        assertEquals(activity.getResources().getColor(R.color.test_light_blue),
                ((ColorDrawable) row.findViewById(R.id.answer_bg).getBackground()).getColor());
        EditText text = (EditText) question(2).getView().findViewById(R.id.answer_content);
        assertEquals("希望多安排实操。", text.getText().toString());
        assertTrue(!text.isEnabled());
    }

    @Test
    public void uploadsAVideoForAnOpenQuestion() throws Exception {
        byte[] video = {0, 0, 0, 24, 'f', 't', 'y', 'p'};
        // A small answer.mp4 is written to external storage so that the local resource picker has
        // one entry to offer.
        Files.write(new File(Environment.getExternalStorageDirectory(), "answer.mp4").toPath(), video);
        open(0, "3001", "5001");
        toPage(4);
        View open = question(4).getView();
        tap(open.findViewById(R.id.video_upload));
        // The from_gallery choice in the source dialog starts MPSSelectLocalResourcePager for a
        // result.
        tap(((Dialog) ShadowDialog.getLatestDialog()).findViewById(R.id.from_gallery));
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MPSSelectLocalResourcePager.class.getName(), pick.intent.getComponent().getClassName());

        // The picker runs as its own activity with the same intent. Tapping its first row finishes
        // it, and its result intent is handed back to the exam screen as RESULT_OK.
        MPSSelectLocalResourcePager picker = Robolectric.buildActivity(MPSSelectLocalResourcePager.class, pick.intent).setup().get();
        ListView files = (ListView) picker.findViewById(R.id.local_resource_lv);
        files.performItemClick(null, 0, 0);
        assertTrue(picker.isFinishing());
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        waitFor(() -> open.findViewById(R.id.video_short).getVisibility() == View.VISIBLE);

        // The answer lists the upload as a material of category 1. Downloading its url must return
        // exactly the bytes written above.
        JSONObject answer = ((MPSExamOpenFragment) question(4)).getAnswerObject(null);
        JSONObject material = answer.getJSONArray("materials").getJSONObject(0);
        assertEquals(1, material.getInt("category"));
        try (InputStream in = new URL(material.getString("url")).openStream()) {
            assertTrue(Arrays.equals(video, in.readAllBytes()));
        }
    }

    @Test
    public void recordsAVoiceAnswerAndUploadsIt() throws Exception {
        open(0, "3001", "5001");
        toPage(4);
        View open = question(4).getView();
        View record = open.findViewById(R.id.record_upload);
        // The test writes the recording file itself between the long press and the ACTION_UP that
        // releases the button, so the upload carries these bytes.
        record.performLongClick();
        idle(3000);
        byte[] voice = {'I', 'D', '3', 4};
        Files.write(new File(Environment.getExternalStorageDirectory(), "gikoo_exam_record.mp3").toPath(), voice);
        record.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        waitFor(() -> open.findViewById(R.id.record_duration).getVisibility() == View.VISIBLE);

        // The 3 s between press and release shows as "3 \"" and is sent as duration 3 with
        // category 2.
        assertEquals("3 \"", ((TextView) open.findViewById(R.id.record_duration)).getText().toString());
        JSONObject material = ((MPSExamOpenFragment) question(4)).getAnswerObject(null).getJSONArray("materials").getJSONObject(0);
        assertEquals(2, material.getInt("category"));
        assertEquals(3, material.getInt("duration"));
        try (InputStream in = new URL(material.getString("url")).openStream()) {
            assertTrue(Arrays.equals(voice, in.readAllBytes()));
        }

        // the recording plays again once it has played to its end
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(Environment.getExternalStorageDirectory() + "/gikoo_exam_record.mp3"),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        // The fragment's mPlayer field is read by reflection to check playback.
        java.lang.reflect.Field player = MPSExamOpenFragment.class.getDeclaredField("mPlayer");
        player.setAccessible(true);
        tap(open.findViewById(R.id.record_duration));
        assertTrue(((MediaPlayer) player.get(question(4))).isPlaying());
        // MediaInfo gives the file a 1000 ms length, so 2000 ms of idling plays it to the end
        // before the second tap.
        idle(2000);
        tap(open.findViewById(R.id.record_duration));
        assertTrue(((MediaPlayer) player.get(question(4))).isPlaying());
    }

    /** Picks a picture for the open question from the gallery, then its crop of the given bytes. */
    private void pickPicture(View open, byte[] cropped, String count) throws Exception {
        tap(open.findViewById(R.id.image_upload));
        tap(((Dialog) ShadowDialog.getLatestDialog()).findViewById(R.id.from_gallery));
        ShadowActivity.IntentForResult gallery = shadowOf(activity).getNextStartedActivityForResult();
        controller.pause(); // the gallery is in front
        // The gallery returns a file uri. After resume, the screen has started the crop request
        // for a result that the next line takes.
        shadowOf(activity).receiveResult(gallery.intent, Activity.RESULT_OK,
                new Intent().setData(android.net.Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "picked.jpg"))));
        controller.resume();
        ShadowActivity.IntentForResult crop = shadowOf(activity).getNextStartedActivityForResult();
        // The crop output is written to gikoo_temp.jpg before the crop result arrives, so the
        // uploaded picture holds the given bytes.
        Files.write(new File(Environment.getExternalStorageDirectory(), "gikoo_temp.jpg").toPath(), cropped);
        shadowOf(activity).receiveResult(crop.intent, Activity.RESULT_OK, null);
        // count is the expected uploaded_img_num text, e.g. "2" after the second picture.
        waitFor(() -> ((TextView) open.findViewById(R.id.uploaded_img_num)).getText().toString().equals(count));
        idle(1000);
    }

    @Test
    public void uploadsEachPictureUnderItsOwnKey() throws Exception {
        open(0, "3001", "5001");
        toPage(4);
        View open = question(4).getView();
        // Two pictures in a row; each needs its own storage key, or the second file would replace
        // the first.
        pickPicture(open, new byte[] {1}, "1");
        pickPicture(open, new byte[] {2}, "2");
        org.json.JSONArray materials = ((MPSExamOpenFragment) question(4)).getAnswerObject(null).getJSONArray("materials");
        assertEquals(2, materials.length());
        String first = materials.getJSONObject(0).getString("url");
        String second = materials.getJSONObject(1).getString("url");
        // the storage keeps one file for a key: the key is the url's last part
        assertTrue(!first.substring(first.lastIndexOf('/')).equals(second.substring(second.lastIndexOf('/'))));
    }

    /** A microphone that another app holds: the recorder fails to start. */
    @Implements(MediaRecorder.class)
    public static class BusyMicrophone extends ShadowMediaRecorder {
        /**
         * prepare throws, so every recording in a test using this shadow fails before it starts.
         */
        @Implementation
        @Override
        protected void prepare() {
            throw new IllegalStateException("microphone busy");
        }
    }

    private String countdown() {
        return ((TextView) activity.findViewById(R.id.exam_countdown_tv)).getText().toString();
    }

    @Test
    @Config(shadows = BusyMicrophone.class)
    public void theCountdownRunsOnWhenNoPictureOrRecordingComes() throws Exception {
        open(0, "3001", "5001");
        toPage(4);
        View open = question(4).getView();
        tap(open.findViewById(R.id.image_upload));
        tap(((Dialog) ShadowDialog.getLatestDialog()).findViewById(R.id.from_gallery));
        ShadowActivity.IntentForResult gallery = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(gallery.intent, Activity.RESULT_CANCELED, null);
        // Over 3 s of looper time the countdown text must change, showing the timer kept running
        // after the cancelled pick.
        String before = countdown();
        idle(3000);
        assertTrue(!before.equals(countdown()));

        View record = open.findViewById(R.id.record_upload);
        // The failing recorder repeats the same check for a recording that never starts.
        record.performLongClick();
        idle(1000);
        record.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        before = countdown();
        idle(3000);
        assertTrue(!before.equals(countdown()));
    }

    @Test
    public void opensAQuestionsPicture() throws Exception {
        open(0, "3001", "5001");
        GridView pictures = (GridView) question(0).getView().findViewById(R.id.topic_imgs);
        idle(1000);
        pictures.performItemClick(null, 0, 0);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MPSGestureImagePager.class.getName(), next.getComponent().getClassName());
        // The picture address comes from the stub server's base URL and reaches the viewer
        // unchanged as image_path.
        assertEquals(server.baseUrl() + "qiniu/seed/signal.png", next.getStringExtra("image_path"));
    }

    @Test
    public void keepsTheAnswersOnTheDeviceWhenTheSubmitFails() throws Exception {
        open(0, "3002", "5002");
        choose(0, 0);
        toPage(1);
        // With the server stopped, the submit below fails.
        server.stop();
        tap(activity.findViewById(R.id.exam_submit_btn));
        press(dialogSaying("还有题目未作答"), true);
        // The negative press on the failure dialog closes the screen.
        press(dialogSaying("答案提交失败"), false);
        assertTrue(activity.isFinishing());
        ExamOrSurveyCacheEntity cache = (ExamOrSurveyCacheEntity) ACache.get(activity).getAsObject(Constants.EXAM_SURVEY_CACHE_KEY);
        // Unlike after a successful submit, the entry for 5002 stays in the device cache and still
        // holds the answer text.
        assertTrue(cache.getObjectFromResultId("5002").contains("p1a"));
    }

    @Test
    public void jumpsToAQuestionFromTheNumberWindow() throws Exception {
        open(0, "3001", "5001");
        choose(0, 1);
        tap(activity.findViewById(R.id.exam_panel_btn));
        // The number window is reached through the private mSelectWindow field.
        java.lang.reflect.Field field = MPSCRTCExamPager.class.getDeclaredField("mSelectWindow");
        field.setAccessible(true);
        PopupWindow window = (PopupWindow) field.get(activity);
        assertTrue(window.isShowing());
        GridView numbers = (GridView) window.getContentView().findViewById(R.id.exam_pop_gird);
        View first = numbers.getAdapter().getView(0, null, numbers);
        // Page 0 was answered, so its number cell uses the completed drawable.
        assertEquals(R.drawable.ic_v4_exam_subject_completed, shadowOf(first.getBackground()).getCreatedFromResId());
        // Position 3 is the fourth question. The jump closes the window, and the panel button
        // reads 第4题 because it numbers from 1.
        numbers.performItemClick(null, 3, 3);
        idle(1000);
        assertEquals(3, pager().getCurrentItem());
        assertTrue(!window.isShowing());
        assertEquals("第4题", ((TextView) activity.findViewById(R.id.exam_panel_btn)).getText().toString());
    }

    @Test
    public void theOtherPackagesExamScreenTakesTheSameExam() throws Exception {
        // Same extras on MPSExamAndSurveyPager. Here pages are turned with exam_next_btn, and
        // answering both pages of 3002 with option 0 gives 100, where only page 0 gave 50 on the
        // other screen.
        open(MPSExamAndSurveyPager.class, 0, "3002", "5002");
        choose(0, 0);
        tap(activity.findViewById(R.id.exam_next_btn));
        choose(1, 0);
        tap(activity.findViewById(R.id.exam_submit_btn));
        press(dialogSaying("已全部答完"), true);
        dialogSaying("交卷成功，考试通过");
        assertEquals(100, result("exam_results", "5002").get("score").getAsInt());
    }
}
