/*
 * Tests SettingActivity as a window of streaming settings. It checks that the window width follows
 * the screen width and that the first opening seeds defaults into the "RTMP" shared preferences.
 * It also checks that the video and audio presets fill the fields, that reset restores the
 * defaults, that OK saves the values and returns a SetUpInfo, and that cancel or a touch outside
 * closes without saving. The helpers read the fields as one comma-joined string and read the
 * preferences directly.
 */
package com.sytanor.zeroyeareducation;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.RadioButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

    private SettingActivity open() {
        // setup runs create, start and resume, so the window attributes and field values are in
        // place before a test reads them.
        return Robolectric.buildActivity(SettingActivity.class).setup().get();
    }

    private static String text(Activity a, int id) {
        return ((EditText) a.findViewById(id)).getText().toString();
    }

    private static String fields(Activity a) {
        // The order is width, height, zhenjiange, rate, framerate and stream address, and the
        // expected strings below follow it.
        return text(a, R.id.edittext_width) + "," + text(a, R.id.edittext_height) + ","
                + text(a, R.id.edittext_zhenjiange) + "," + text(a, R.id.edittext_rate) + ","
                + text(a, R.id.edittext_framerate) + "," + text(a, R.id.edittext_streamaddress);
    }

    private static SharedPreferences prefs() {
        // The activity must store its values in the file this name and mode open, or the
        // preference checks read nothing.
        return RuntimeEnvironment.getApplication().getSharedPreferences("RTMP", Context.MODE_PRIVATE);
    }

    @Test
    public void windowIsSizedByScreenWidth() {
        // At Robolectric's default density a dp is one pixel, so width 1920 gives 1344 (0.7 ×
        // 1920), width 1000 gives 800 (0.8 × 1000), and width 480 gives the full 480.
        RuntimeEnvironment.setQualifiers("w1920dp-h1080dp");
        WindowManager.LayoutParams p = open().getWindow().getAttributes();
        assertEquals(1344, p.width);
        // A dim amount of 0 leaves whatever is behind the window undarkened.
        assertEquals(0f, p.dimAmount, 0f);

        RuntimeEnvironment.setQualifiers("w1000dp-h600dp");
        assertEquals(800, open().getWindow().getAttributes().width);

        RuntimeEnvironment.setQualifiers("w480dp-h800dp");
        assertEquals(480, open().getWindow().getAttributes().width);
    }

    @Test
    public void firstOpeningSeedsDefaultsAndPresetsFillTheFields() {
        SettingActivity a = open();
        // The getInt and getString fallbacks differ from the seeded values, so a key that was
        // never seeded fails the check.
        assertEquals(1280, prefs().getInt("WIDTH_KEY", 0));
        assertEquals(44100, prefs().getInt("SAMPLERATE_KEY", 0));
        assertEquals("rtmp://host[:port]/livestream/appname", prefs().getString("RTMPADDRESS_KEY", null));
        assertTrue(((RadioButton) a.findViewById(R.id.radiobutton_audio_44Hz)).isChecked());

        ((EditText) a.findViewById(R.id.edittext_streamaddress)).setText("rtmp://127.0.0.1/live/a");
        a.findViewById(R.id.radiobutton_video_SD).performClick();
        assertEquals("320,240,25,300,25,rtmp://127.0.0.1/live/a", fields(a));
        a.findViewById(R.id.radiobutton_video_HD).performClick();
        assertEquals("640,480,25,600,25,rtmp://127.0.0.1/live/a", fields(a));
        a.findViewById(R.id.radiobutton_video_1080P).performClick();
        assertEquals("1920,1080,25,4000,25,rtmp://127.0.0.1/live/a", fields(a));
        a.findViewById(R.id.radiobutton_video_SUPERHD).performClick();
        // The SUPERHD preset gives the same 1280x720 at 2000 that reset restores.
        assertEquals("1280,720,25,2000,25,rtmp://127.0.0.1/live/a", fields(a));

        a.findViewById(R.id.radiobutton_audio_11Hz).performClick();
        a.findViewById(R.id.radiobutton_video_SD).performClick();
        // Reset undoes the changed audio and video choices and also replaces the typed address
        // with the placeholder.
        a.findViewById(R.id.textview_reset).performClick();
        assertEquals("1280,720,25,2000,25,rtmp://host[:port]/livestream/appname", fields(a));
        assertTrue(((RadioButton) a.findViewById(R.id.radiobutton_audio_44Hz)).isChecked());
    }

    @Test
    public void okSavesAndReturnsTheSettingsAndASecondOpeningShowsThem() {
        SettingActivity a = open();
        a.findViewById(R.id.radiobutton_video_HD).performClick();
        a.findViewById(R.id.radiobutton_audio_48Hz).performClick();
        ((EditText) a.findViewById(R.id.edittext_streamaddress)).setText("rtmp://127.0.0.1/live/b");
        ((EditText) a.findViewById(R.id.edittext_framerate)).setText("");
        a.findViewById(R.id.textview_define).performClick();

        // OK finishes with RESULT_OK and puts a SetUpInfo under "SetInfo"; the HD and 48Hz choices
        // return as 640, 600 and 48000.
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        Intent result = shadowOf(a).getResultIntent();
        SetUpInfo info = (SetUpInfo) result.getSerializableExtra("SetInfo");
        assertEquals(640, info.getWidth());
        assertEquals(600, info.getBitrate());
        assertEquals(48000, info.getSampleRateInHz());
        assertEquals(25, info.getFramerate());
        assertEquals("rtmp://127.0.0.1/live/b", info.getRtmpaddress());
        // OK saves height and sample rate to the preferences as well as returning them.
        assertEquals(480, prefs().getInt("HEIGHT_KEY", 0));
        assertEquals(48000, prefs().getInt("SAMPLERATE_KEY", 0));

        // A second opening shows the saved values, not the defaults.
        SettingActivity again = open();
        assertEquals("640,480,25,600,25,rtmp://127.0.0.1/live/b", fields(again));
        assertTrue(((RadioButton) again.findViewById(R.id.radiobutton_audio_48Hz)).isChecked());
    }

    @Test
    public void cancelOrATouchOutsideClosesWithoutSaving() {
        SettingActivity a = open();
        ((EditText) a.findViewById(R.id.edittext_width)).setText("999");
        a.findViewById(R.id.textview_cancle).performClick();
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
        // The width typed before cancel is not saved, so WIDTH_KEY keeps the seeded 1280.
        assertEquals(1280, prefs().getInt("WIDTH_KEY", 0));

        SettingActivity b = open();
        assertFalse(b.isFinishing());
        // An ACTION_OUTSIDE event is the touch outside the window; handling it finishes the
        // activity with RESULT_CANCELED.
        b.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_OUTSIDE, 0, 0, 0));
        assertTrue(b.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(b).getResultCode());
    }
}
