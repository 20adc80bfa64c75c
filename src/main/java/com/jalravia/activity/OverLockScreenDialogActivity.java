/*
 * Shows a dialog over the lock screen that wakes the device, displays a title and message taken
 * from intent extras, and repeats a sound and/or vibration. onCreate sets the window flags before
 * loading the layout, takes a wake lock, reads the extras, loads the sound and the ring/vibrate
 * settings, then schedules playSoundRunnable on mHandler. Each round reposts itself until
 * repeatTimes rounds have run, and a new intent to the running instance resets the count and
 * starts again. onStop cancels pending rounds, onDestroy releases the wake lock and the SoundPool,
 * and tapping ok_layout finishes the screen.
 */
package com.jalravia.activity;

import android.app.Activity;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.Vibrator;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalravia.common.JavaCommon;
import com.jalravia.common.SettingAppPreferencesCommon;
import com.jalravia.icare.R;

//锁屏界面时仍然显示的dialog activity
public class OverLockScreenDialogActivity extends Activity {
    /**
     * Callers put strings under these extra keys; getBundle reads only the keys that are present.
     */
    public static final String bundleKeyForImei = "bundleKeyForImei";
    public static final String bundleKeyForTitle = "bundleKeyForTitle";
    public static final String bundleKeyForMsg = "bundleKeyForMsg";
    private String mIMEI = "";
    private String mTitle = "";
    private String mMsg = "";

    private LinearLayout ok_layout;

    private TextView tip_tv, msg_tv;

    private SoundPool soundPool;
    private int soundId;// 声音ID
    private String sountFileName = "notification_1";
    private int soundDuration;// 声音的时长

    private MediaPlayer mediaPlayer;

    boolean isRing;// 是否铃声
    boolean isVibrate;// 是否振动

    private Vibrator vibrator;// 振动器

    private Handler mHandler;
    public static final int playLoopInterval = 1000;// 声音播放完毕后，暂停多长时间再播放，单位毫秒
    public static final int repeatTimes = 30;// 播放声音的重复次数
    int playTimes = 0;

    private PowerManager.WakeLock wl;

    /**
     * A round runs only if isRing or isVibrate is set, but is counted and rescheduled either way.
     * With a 2000 ms clip, rounds come every 2000 + 1000 = 3000 ms; the first runs 500 ms after
     * playSound, so the thirtieth runs at 500 + 29 × 3000 = 87500 ms.
     */
    private Runnable playSoundRunnable = new Runnable() {
        @Override
        public void run() {
            playTimes++;
            if (isRing) {
                // Volume is 1 on both channels and the rate is 1. A loop value of 0 plays the
                // clip once, so the round's sound lasts soundDuration.
                soundPool.play(soundId, 1, 1, 0, 0, 1);
            }
            if (isVibrate) {
                vibrator.vibrate(500);// 0.5秒
            }
            // playTimes is 1 after the first round, so posting while it is below 30 gives exactly
            // 30 rounds before the loop stops.
            if (playTimes < repeatTimes) {
                mHandler.postDelayed(this, soundDuration + playLoopInterval);// 播放完声音后再等一会儿，再播放
            } else {
                // 结束循环
                stopSound();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mHandler = new Handler();
        screenOn();
        powerOn();
        getBundle();
        findviews();
        setMessage();
        initSoundVibrate();
        playSound();
        ok_layout.setOnClickListener(onClickListener);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Without setIntent, getIntent would still return the first intent and getBundle would
        // show the old title and message.
        setIntent(intent);
        powerOn();
        getBundle();
        setMessage();
        playSound();
        System.out.println();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Leaving the screen cancels any queued round, so sound and vibration don't go on in the
        // background.
        stopSound();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        wl.release();
        soundPool.release();
    }

    private void playSound() {
        // Resetting the counter gives every new alert the full 30 rounds. The first round starts
        // 500 ms later, in place of any round still pending.
        playTimes = 0;
        stopSound();
        mHandler.postDelayed(playSoundRunnable, 500);// 新报警到来，500毫秒后才开始播放
    }

    private void stopSound() {
        if (playSoundRunnable != null) {
            mHandler.removeCallbacks(playSoundRunnable);
        }
    }

    /**
     * 开屏
     */
    private void screenOn() {
        Window win = getWindow();
        win.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        win.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        win.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        win.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // requestWindowFeature has to come before setContentView, which is why screenOn runs ahead
        // of findviews in onCreate.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);// 无标题
        this.setFinishOnTouchOutside(false);// touch后不消失，即点击空白处不自动消失
    }

    /**
     * 点亮屏幕
     */
    private void powerOn() {
        // 释放上一次获取的唤醒锁，避免重复进入时泄漏
        if (wl != null && wl.isHeld()) {
            wl.release();
        }
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        // ACQUIRE_CAUSES_WAKEUP makes acquiring the lock turn the screen on; with no timeout it
        // stays held until the next powerOn or onDestroy.
        wl = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "bright");
        wl.acquire();
    }

    /**
     * 获取传递进来的值
     */
    private void getBundle() {
        Intent intent = this.getIntent();
        Bundle bundle = intent.getExtras();
        // A key missing from a later intent leaves the value from the earlier intent in place.
        if (null != bundle) {
            if (bundle.containsKey(bundleKeyForImei))
                mIMEI = bundle.getString(bundleKeyForImei);
            if (bundle.containsKey(bundleKeyForTitle))
                mTitle = bundle.getString(bundleKeyForTitle);
            if (bundle.containsKey(bundleKeyForMsg))
                mMsg = bundle.getString(bundleKeyForMsg);
        }
    }

    /**
     * 页面控件的初始化
     */
    private void findviews() {
        setContentView(R.layout.activity_over_lock_screen_dialog);
        ok_layout = (LinearLayout) findViewById(R.id.ok_layout);
        tip_tv = (TextView) findViewById(R.id.tip_tv);
        msg_tv = (TextView) findViewById(R.id.msg_tv);
    }

    private void setMessage() {
        // When JavaCommon.isNull reports a value absent, the TextView keeps whatever text it
        // already showed, the layout's text on first display.
        if (!JavaCommon.isNull(mTitle)) {
            tip_tv.setText(mTitle);
        }
        if (!JavaCommon.isNull(mMsg)) {
            msg_tv.setText(mMsg);
        }
    }

    /**
     * 初始化声音及振动
     */
    private void initSoundVibrate() {
        soundPool = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);// 最多同时播放个音乐，音乐类型，音质Android目前不支持设置音质，全部用0
        soundId = soundPool.load(this, getRawDynamically(sountFileName), 1);// 加载声音

        // SoundPool does not give a clip's length, so it is read once here and used as the spacing
        // between rounds.
        soundDuration = getSoundLength();// 先跟这个文件获取一次音频时长

        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);

        // isRing and isVibrate are read only here in onCreate; a new intent keeps the values read
        // at creation.
        SettingAppPreferencesCommon preferences = new SettingAppPreferencesCommon(OverLockScreenDialogActivity.this);

        isRing = preferences.getIsRing();
        isVibrate = preferences.getIsVibrate();

    }

    /**
     * 获取播放声音的时长
     */
    private int getSoundLength() {
        // A short-lived MediaPlayer on the same raw resource supplies the duration in milliseconds
        // and is released right away; the value is also stored in the field.
        mediaPlayer = MediaPlayer.create(this, getRawDynamically(sountFileName));
        soundDuration = mediaPlayer.getDuration();// 获取音频时长
        mediaPlayer.release();
        return soundDuration;
    }

    // 点击事件监听器
    private View.OnClickListener onClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // finish leads to onStop and onDestroy, which stop the rounds and release the wake
            // lock and the SoundPool.
            if (v == ok_layout) {
                OverLockScreenDialogActivity.this.finish();
            }
        }
    };

    /**
     * 动态获取raw里面声音文件的资源ID
     */
    private int getRawDynamically(String FileName_No_Ext) {
        String pkName = this.getPackageName();
        // Looks up the resource ID by its "raw/<name>" form within this app's package;
        // getIdentifier returns 0 when no such resource exists.
        int res_id = getResources().getIdentifier("raw/" + FileName_No_Ext,
                null, pkName);
        return res_id;
    }
}
