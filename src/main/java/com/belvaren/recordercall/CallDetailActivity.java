/*
 * Shows one recorded call's details and plays its audio file. The record arrives as JSON in the
 * "call_details" extra and is parsed with Gson before init fills in the title, duration, date and
 * number. The listeners share three pieces of state: the player mp, a seek bar counted in whole
 * seconds, and a MyCountDownTimer that ticks every second to move the bar and the timer text.
 * Play, pause, stop and seek cancel the running timer before acting, and play and seek start a new
 * one sized to the time left. Stop and the timer's finish release the player and build a fresh one
 * through initMediaPlayer.
 */
package com.belvaren.recordercall;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.belvaren.recordercall.utils.CallRec;
import com.belvaren.recordercall.utils.Utils;

public class CallDetailActivity extends BaseActivity {
    CallRec callRec;
    ImageView imgBack;
    LinearLayout imgController;
    ImageView imgPause;
    ImageView imgPlay;
    ImageView imgStop;
    /**
     * Stays null when MediaPlayer.create can't open the file.
     */
    MediaPlayer mp;
    /**
     * At most one timer should run; every listener cancels the old one before replacing it.
     */
    MyCountDownTimer myCountDownTimer;
    SeekBar seekBar;
    TextView tvCallDetTimer;

    // The seek bar works in seconds, the player in milliseconds
    class SeekBarListener implements SeekBar.OnSeekBarChangeListener {
        public void onStopTrackingTouch(SeekBar seekBar) {
            // Progress is in seconds, so progress 42 seeks to 42000 ms.
            CallDetailActivity.this.mp.seekTo(seekBar.getProgress() * 1000);
            if (CallDetailActivity.this.myCountDownTimer != null) {
                CallDetailActivity.this.myCountDownTimer.cancel();
            }
            if (CallDetailActivity.this.mp.isPlaying()) {
                // The timer covers only the time left: with a 90000 ms recording and the bar at
                // 30, it runs 60000 ms with 1000 ms ticks. While paused no timer is started.
                CallDetailActivity.this.myCountDownTimer = new MyCountDownTimer(CallDetailActivity.this.mp.getDuration() - (seekBar.getProgress() * 1000), 1000);
                CallDetailActivity.this.myCountDownTimer.start();
            }
            CallDetailActivity.this.tvCallDetTimer.setText(DateUtils.formatElapsedTime(CallDetailActivity.this.mp.getCurrentPosition() / 1000) + "/" + DateUtils.formatElapsedTime(CallDetailActivity.this.mp.getDuration() / 1000));
        }

        /**
         * Stops the ticks so they don't pull the bar back while the user drags it.
         */
        public void onStartTrackingTouch(SeekBar seekBar) {
            if (CallDetailActivity.this.myCountDownTimer != null) {
                CallDetailActivity.this.myCountDownTimer.cancel();
            }
        }

        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Only user drags update the text here; onTick moves the bar itself and writes its own
            // text.
            if (fromUser) {
                CallDetailActivity.this.tvCallDetTimer.setText(DateUtils.formatElapsedTime(seekBar.getProgress()) + "/" + DateUtils.formatElapsedTime(seekBar.getMax()));
            }
        }
    }

    class PlayClickListener implements View.OnClickListener {
        public void onClick(View v) {
            try {
                // Ignored when the player is missing or already playing.
                if (CallDetailActivity.this.mp != null && !CallDetailActivity.this.mp.isPlaying()) {
                    if (CallDetailActivity.this.myCountDownTimer != null) {
                        CallDetailActivity.this.myCountDownTimer.cancel();
                    }
                    CallDetailActivity.this.mp.start();
                    // The remaining time comes from the seek bar, which Pause and the ticks keep
                    // in step with the player.
                    CallDetailActivity.this.myCountDownTimer = new MyCountDownTimer(CallDetailActivity.this.mp.getDuration() - (CallDetailActivity.this.seekBar.getProgress() * 1000), 1000);
                    CallDetailActivity.this.myCountDownTimer.start();
                }
            } catch (Exception e) {
                e.printStackTrace();
                CallDetailActivity.this.showToast(CallDetailActivity.this.getString(R.string.something_went_went), Toast.LENGTH_SHORT);
            }
        }
    }

    class StopClickListener implements View.OnClickListener {
        public void onClick(View v) {
            try {
                if (CallDetailActivity.this.myCountDownTimer != null) {
                    CallDetailActivity.this.myCountDownTimer.cancel();
                }
                // Returns the bar to the start to match the fresh player built below.
                CallDetailActivity.this.seekBar.setProgress(0);
                // A stopped MediaPlayer can't start again without being prepared, so it is
                // released and a fresh one is created instead.
                CallDetailActivity.this.mp.stop();
                CallDetailActivity.this.mp.release();
                CallDetailActivity.this.initMediaPlayer();
            } catch (Exception e) {
                e.printStackTrace();
                CallDetailActivity.this.showToast(CallDetailActivity.this.getString(R.string.something_went_went), Toast.LENGTH_SHORT);
            }
        }
    }

    class PauseClickListener implements View.OnClickListener {
        public void onClick(View v) {
            try {
                if (CallDetailActivity.this.mp != null && CallDetailActivity.this.mp.isPlaying()) {
                    if (CallDetailActivity.this.myCountDownTimer != null) {
                        CallDetailActivity.this.myCountDownTimer.cancel();
                    }
                    CallDetailActivity.this.mp.pause();
                    // Syncing the bar to the paused position lets Play compute the right remaining
                    // time on resume.
                    CallDetailActivity.this.seekBar.setProgress(CallDetailActivity.this.mp.getCurrentPosition() / 1000);
                }
            } catch (Exception e) {
                e.printStackTrace();
                CallDetailActivity.this.showToast(CallDetailActivity.this.getString(R.string.something_went_went), Toast.LENGTH_SHORT);
            }
        }
    }

    class CompletionListener implements MediaPlayer.OnCompletionListener {
        public void onCompletion(MediaPlayer mp) {
        }
    }

    class MyCountDownTimer extends CountDownTimer {
        public MyCountDownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        /**
         * Reads the player's position each second; errors, such as a released player, are only
         * printed.
         */
        public void onTick(long millisUntilFinished) {
            try {
                CallDetailActivity.this.seekBar.setProgress(CallDetailActivity.this.mp.getCurrentPosition() / 1000);
                CallDetailActivity.this.tvCallDetTimer.setText(DateUtils.formatElapsedTime(CallDetailActivity.this.seekBar.getProgress()) + "/" + DateUtils.formatElapsedTime(CallDetailActivity.this.mp.getDuration() / 1000));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * The timer's end is treated as the end of playback: the bar resets and the player is
         * rebuilt so Play starts again from the beginning.
         */
        public void onFinish() {
            try {
                if (CallDetailActivity.this.myCountDownTimer != null) {
                    CallDetailActivity.this.myCountDownTimer.cancel();
                }
                CallDetailActivity.this.seekBar.setProgress(0);
                CallDetailActivity.this.mp.stop();
                CallDetailActivity.this.mp.release();
                CallDetailActivity.this.initMediaPlayer();
            } catch (Exception e) {
                e.printStackTrace();
                CallDetailActivity.this.showToast(CallDetailActivity.this.getString(R.string.something_went_went), Toast.LENGTH_SHORT);
            }
        }
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.call_detail);
        initIntentParams();
        init();
        initMenu(true);
        initAd(R.id.adLayout);
    }

    private void initIntentParams() {
        try {
            // Without this extra callRec stays null.
            if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("call_details")) {
                // A parse failure is printed and leaves callRec null.
                this.callRec = new Gson().fromJson(getIntent().getStringExtra("call_details"), CallRec.class);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void init() {
        this.imgBack = (ImageView) findViewById(R.id.imgBackDetail);
        this.imgBack.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                CallDetailActivity.this.finish();
            }
        });
        ((TextView) findViewById(R.id.tvTitleText)).setText("" + this.callRec.title);
        TextView tvCallDetDuration = (TextView) findViewById(R.id.tvCallDetDuration);
        // callDet may be absent; the duration, time and number views then keep their layout text.
        if (this.callRec.callDet != null) {
            // callDuration is passed as seconds, the unit formatElapsedTime takes.
            tvCallDetDuration.setText(DateUtils.formatElapsedTime(this.callRec.callDet.callDuration));
        }
        ((TextView) findViewById(R.id.tvCallDetName)).setText(this.callRec.title);
        TextView tvCallDetTime = (TextView) findViewById(R.id.tvCallDetTime);
        if (this.callRec.callDet != null) {
            // Day, short month name, year and a 12-hour clock with seconds and AM/PM.
            tvCallDetTime.setText(Utils.format(this.callRec.callDet.callDate, "dd MMM yyyy hh:mm:ss a"));
        }
        if (this.callRec.callDet != null) {
            ((TextView) findViewById(R.id.tvCallDetNumber)).setText(this.callRec.callDet.callNumber);
        }
        this.tvCallDetTimer = (TextView) findViewById(R.id.tvCallDetTimer);
        this.imgController = (LinearLayout) findViewById(R.id.imgController);
        // The controls stay hidden unless initMediaPlayer gets a player.
        this.imgController.setVisibility(View.GONE);
        this.seekBar = (SeekBar) findViewById(R.id.seekBar1);
        this.seekBar.setOnSeekBarChangeListener(new SeekBarListener());
        this.imgPlay = (ImageView) findViewById(R.id.imgPlay);
        this.imgPlay.setOnClickListener(new PlayClickListener());
        this.imgStop = (ImageView) findViewById(R.id.imgStop);
        this.imgStop.setOnClickListener(new StopClickListener());
        this.imgPause = (ImageView) findViewById(R.id.imgPause);
        this.imgPause.setOnClickListener(new PauseClickListener());
        initMediaPlayer();
    }

    private void initMediaPlayer() {
        try {
            // create prepares the file itself and returns null when it can't, which leaves the
            // controls hidden.
            this.mp = MediaPlayer.create(getActivity(), Uri.fromFile(this.callRec.file));
            if (this.mp != null) {
                this.imgController.setVisibility(View.VISIBLE);
                // The bar's maximum is whole seconds: a 95500 ms recording gives a max of 95.
                this.seekBar.setMax(this.mp.getDuration() / 1000);
                // Before playback the text shows only the total length; the ticks switch it to
                // position/total.
                this.tvCallDetTimer.setText(DateUtils.formatElapsedTime(this.mp.getDuration() / 1000));
                this.mp.setOnCompletionListener(new CompletionListener());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void onDestroy() {
        try {
            // The player is stopped and released before the timer is cancelled, and the superclass
            // runs last, even if this cleanup throws.
            if (this.mp != null) {
                this.mp.stop();
                this.mp.release();
            }
            if (this.myCountDownTimer != null) {
                this.myCountDownTimer.cancel();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }
}
