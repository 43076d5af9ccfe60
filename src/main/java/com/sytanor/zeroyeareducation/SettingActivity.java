/*
 * Shows a popup-sized window for editing streaming settings: video size, frame interval, bitrate,
 * frame rate, audio sample rate and RTMP address. All of these are kept in the private
 * SharedPreferences file "RTMP". onCreate sizes the window and then calls InitView, which seeds
 * the preferences from a fresh SetUpInfo on first use and fills the fields from the stored values.
 * Picking a video preset rewrites the numeric fields, and Reset restores SetUpInfo's defaults.
 * Confirm copies every non-empty field into setupInfo, writes all values back, and returns
 * setupInfo in the result Intent under "SetInfo".
 */
package com.sytanor.zeroyeareducation;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class SettingActivity extends AppCompatActivity implements View.OnClickListener, RadioGroup.OnCheckedChangeListener {

    /**
     * Created in InitView; the preset and reset handlers read its defaults, and SaveInfo fills it
     * with the edited values before it is returned.
     */
    public SetUpInfo setupInfo = null;
    private Handler handler = null;
    private RadioGroup radiogroup_audio, radiogroup_video;
    private RadioButton radio_audio11, radio_audio22, radio_audio32, radio_audio44, radio_audio48;
    private RadioButton radio_videoSD, radio_videoHD, radio_videoSuperHD, radio_videoP;
    private EditText width, height, frameInterval, bitRate, frameRate, rtmpUrl;
    private TextView rtmpVerification, reset, cancel, determine;
    private SharedPreferences sp;
    /**
     * Default display size in pixels, read once in onCreate to choose the window size.
     */
    private int wid = 0, hei = 0;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        Display d = getWindowManager().getDefaultDisplay(); //为获取屏幕宽、高

        wid = d.getWidth();
        hei = d.getHeight();
        WindowManager.LayoutParams p = getWindow().getAttributes();
        // Three size tiers by screen width: a 1080x1920 display falls in the middle tier and gets
        // an 864x1536 window, 1600x2560 gets 1120x1792, and anything 800 wide or less fills the
        // screen. dimAmount 0 keeps the content behind undimmed.
        if (wid > 1200) {
            p.height = (int) (hei * 0.7);
            p.width = (int) (wid * 0.7);
            p.dimAmount = 0f;
        } else if (wid > 800){
            p.height = (int) (hei * 0.8);
            p.width = (int) (wid * 0.8);
            p.dimAmount = 0f;
        }
        else
        {
            p.height = hei;
            p.width = wid;
            p.dimAmount = 0f;
        }
        // The edited attributes only take effect once set back on the window; tapping outside then
        // finishes the activity without saving, like Cancel.
        getWindow().setAttributes(p);
        this.setFinishOnTouchOutside(true);
        // The layout must be inflated before InitView, because every findViewById there depends on
        // it.
        setContentView(R.layout.activity_setting);
        InitView();

    }

    @Override
    public void onClick(View v) {
        // Reset checks the 1280x720 preset, which may fire onCheckedChanged first. The
        // setEditTextValue call after it still wins, so the fields end with SetUpInfo's values,
        // including its RTMP address.
        switch (v.getId()) {
            case R.id.textview_reset:
                radio_videoSuperHD.setChecked(true);
                radio_audio44.setChecked(true);
                setEditTextValue(setupInfo.getWidth(), setupInfo.getHeight(), setupInfo.getFrameinterval(), setupInfo.getBitrate(), setupInfo.getFramerate(), setupInfo.getRtmpaddress());
                break;
            case R.id.textview_cancle:
                finish();
                break;
            case R.id.textview_define:

                OnClickDetermine();
                break;
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Each preset sets a fixed size; bitrate is 300 for SD, 600 for HD and 4000 for 1080P,
        // while the 1280x720 preset uses SetUpInfo's bitrate. Frame interval and rate come from
        // SetUpInfo rather than the current fields. A null address leaves the RTMP field as typed,
        // and audio button ids match no case.
        switch (checkedId) {
            case R.id.radiobutton_video_HD:
                setEditTextValue(640, 480, setupInfo.getFrameinterval(), 600, setupInfo.getFramerate(), null);
                break;
            case R.id.radiobutton_video_SD:
                setEditTextValue(320, 240, setupInfo.getFrameinterval(), 300, setupInfo.getFramerate(), null);
                break;
            case R.id.radiobutton_video_SUPERHD:
                setEditTextValue(1280, 720, setupInfo.getFrameinterval(), setupInfo.getBitrate(), setupInfo.getFramerate(), null);
                break;
            case R.id.radiobutton_video_1080P:
                setEditTextValue(1920, 1080, setupInfo.getFrameinterval(), 4000, setupInfo.getFramerate(), null);
                break;

        }
    }

    public void InitView() {
        this.radiogroup_audio = (RadioGroup) findViewById(R.id.radiogroup_audio);
        this.radiogroup_video = (RadioGroup) findViewById(R.id.radiogroup_video);
        this.radiogroup_audio.setOnCheckedChangeListener(this);
        this.radiogroup_video.setOnCheckedChangeListener(this);

        this.radio_audio11 = (RadioButton) findViewById(R.id.radiobutton_audio_11Hz);
        this.radio_audio22 = (RadioButton) findViewById(R.id.radiobutton_audio_22Hz);
        this.radio_audio32 = (RadioButton) findViewById(R.id.radiobutton_audio_32Hz);
        this.radio_audio44 = (RadioButton) findViewById(R.id.radiobutton_audio_44Hz);
        this.radio_audio48 = (RadioButton) findViewById(R.id.radiobutton_audio_48Hz);
        this.radio_videoSD = (RadioButton) findViewById(R.id.radiobutton_video_SD);
        this.radio_videoHD = (RadioButton) findViewById(R.id.radiobutton_video_HD);
        this.radio_videoSuperHD = (RadioButton) findViewById(R.id.radiobutton_video_SUPERHD);
        this.radio_videoP = (RadioButton) findViewById(R.id.radiobutton_video_1080P);

        this.width = (EditText) findViewById(R.id.edittext_width);
        this.height = (EditText) findViewById(R.id.edittext_height);
        this.frameInterval = (EditText) findViewById(R.id.edittext_zhenjiange);
        this.bitRate = (EditText) findViewById(R.id.edittext_rate);
        this.frameRate = (EditText) findViewById(R.id.edittext_framerate);
        this.rtmpUrl = (EditText) findViewById(R.id.edittext_streamaddress);

        this.rtmpVerification = (TextView) findViewById(R.id.textview_plugflow);
        this.reset = (TextView) findViewById(R.id.textview_reset);
        this.cancel = (TextView) findViewById(R.id.textview_cancle);
        this.determine = (TextView) findViewById(R.id.textview_define);
        this.rtmpVerification.setOnClickListener(this);
        this.reset.setOnClickListener(this);
        this.cancel.setOnClickListener(this);
        this.determine.setOnClickListener(this);
        // A fresh instance holds the built-in defaults used for first-run seeding, for Reset and
        // for any field left empty on save.
        setupInfo = new SetUpInfo();

        sp = getSharedPreferences("RTMP", MODE_PRIVATE);//私有数据
        // A missing or zero width is treated as the first run. All defaults are written then, so
        // the reads below return SetUpInfo values rather than their literal fallbacks.
        if (sp.getInt("WIDTH_KEY", 0) == 0) {
            SharedPreferences.Editor editor = sp.edit();

            editor.putInt("WIDTH_KEY", setupInfo.getWidth());
            editor.putInt("HEIGHT_KEY", setupInfo.getHeight());
            editor.putInt("FRAMEINTERVAL_KEY", setupInfo.getFrameinterval());
            editor.putInt("BITRATE_KEY", setupInfo.getBitrate());
            editor.putInt("FRAMERATE_KEY", setupInfo.getFramerate());
            editor.putInt("SAMPLERATE_KEY", setupInfo.getSampleRateInHz());
            editor.putString("RTMPADDRESS_KEY", setupInfo.getRtmpaddress());
            editor.commit();//提交修改
        }

        // Maps the stored rate in Hz to its button; a value outside these five makes this code
        // check none of them.
        int sam = sp.getInt("SAMPLERATE_KEY", 44100);

        if (sam == 44100) {
            radio_audio44.setChecked(true);
        } else if (sam == 11025) {
            radio_audio11.setChecked(true);
        } else if (sam == 22050) {
            radio_audio22.setChecked(true);
        } else if (sam == 32000) {
            radio_audio32.setChecked(true);
        } else if (sam == 48000) {
            radio_audio48.setChecked(true);
        }

        // The literal fallbacks here apply only to a key that is missing despite the seeding
        // above.
        setEditTextValue(sp.getInt("WIDTH_KEY", 1280), sp.getInt("HEIGHT_KEY", 720), sp.getInt("FRAMEINTERVAL_KEY", 25), sp.getInt("BITRATE_KEY", 2000), sp.getInt("FRAMERATE_KEY", 25), sp.getString("RTMPADDRESS_KEY", "rtmp://host[:port]/livestream/appname"));

    }

    /**
     * Passing null for the address leaves the RTMP field unchanged, which the preset handler
     * relies on.
     */
    public void setEditTextValue(int width, int height, int frameinterval, int bitrate, int frameRate, String rtmpadress) {
        this.width.setText(String.valueOf(width));
        this.height.setText(String.valueOf(height));
        this.frameInterval.setText(String.valueOf(frameinterval));
        this.bitRate.setText(String.valueOf(bitrate));
        this.frameRate.setText(String.valueOf(frameRate));
        if (rtmpadress != null) {
            this.rtmpUrl.setText(rtmpadress);
        }
    }

    /**
     * Reads the raw field text. An empty field keeps setupInfo's current value, which is the
     * SetUpInfo default, not the previously stored one. Non-numeric text in a number field makes
     * Integer.valueOf throw NumberFormatException.
     */
    private void SaveInfo() {

        String width = this.width.getText().toString();
        String height = this.height.getText().toString();
        String frameInterval = this.frameInterval.getText().toString();
        String bitRate = this.bitRate.getText().toString();
        String frameRate = this.frameRate.getText().toString();
        String rtmpUrl = this.rtmpUrl.getText().toString();
        // Stays 0 when no audio button is checked, so the sample rate in setupInfo is left as it
        // was.
        int sampleRate = 0;

        switch (radiogroup_audio.getCheckedRadioButtonId()) {
            case R.id.radiobutton_audio_11Hz:
                sampleRate = 11025;
                break;
            case R.id.radiobutton_audio_22Hz:
                sampleRate = 22050;
                break;
            case R.id.radiobutton_audio_32Hz:
                sampleRate = 32000;
                break;
            case R.id.radiobutton_audio_44Hz:
                sampleRate = 44100;
                break;
            case R.id.radiobutton_audio_48Hz:
                sampleRate = 48000;
                break;
        }

        if (sampleRate != 0) {
            setupInfo.setSampleRateInHz(sampleRate);
        }
        if (!width.isEmpty()) {
            setupInfo.setWidth(Integer.valueOf(width));
        }
        if (!height.isEmpty()) {
            setupInfo.setHeight(Integer.valueOf(height));
        }
        if (!frameInterval.isEmpty()) {
            setupInfo.setFrameinterval(Integer.valueOf(frameInterval));
        }
        if (!bitRate.isEmpty()) {
            setupInfo.setBitrate(Integer.valueOf(bitRate));
        }
        if (!frameRate.isEmpty()) {
            setupInfo.setFramerate(Integer.valueOf(frameRate));
        }
        if (sampleRate != 0) {
            setupInfo.setSampleRateInHz(sampleRate);
        }
        if (!rtmpUrl.isEmpty()) {
            setupInfo.setRtmpaddress(rtmpUrl);
        }
        // sp is normally opened by InitView; this reopens the same file if it is still null.
        if (sp == null) {
            sp = getSharedPreferences("RTMP", MODE_PRIVATE);//私有数据
        }
        SharedPreferences.Editor editor = sp.edit();

        editor.putInt("WIDTH_KEY", setupInfo.getWidth());
        editor.putInt("HEIGHT_KEY", setupInfo.getHeight());
        editor.putInt("FRAMEINTERVAL_KEY", setupInfo.getFrameinterval());
        editor.putInt("BITRATE_KEY", setupInfo.getBitrate());
        editor.putInt("FRAMERATE_KEY", setupInfo.getFramerate());
        editor.putInt("SAMPLERATE_KEY", setupInfo.getSampleRateInHz());
        editor.putString("RTMPADDRESS_KEY", setupInfo.getRtmpaddress());
        // commit writes synchronously, so the values are stored before the result is delivered.
        editor.commit();//提交修改

    }

    /**
     * Saving comes first so the Intent carries the edited values; putExtra accepts setupInfo, so
     * SetUpInfo must be Parcelable or Serializable. RESULT_OK lets the caller tell a confirm apart
     * from Cancel or an outside tap.
     */
    public void OnClickDetermine() {

        SaveInfo();
        Intent intent = new Intent();
        intent.putExtra("SetInfo", setupInfo);
        setResult(RESULT_OK, intent);
        finish();


    }
}
