/*
 * Plays one video inside a box placed over a page, with a MediaPlayer drawing onto a TextureView's
 * surface. onViewCreated reads a JSON array argument for the source and the box position and size,
 * sizes the box, and wires the controls. When the texture's surface arrives, initVideo resets the
 * player and prepares it asynchronously. onPrepared then marks it ready, restores the saved
 * position and fits the picture. isPaused drives both the play icon and the self-repeating
 * progress message on handler1, and a player error shows button1 so the video can be loaded again.
 */
package io.com.seltazo;

import android.content.pm.ActivityInfo;
import android.content.res.AssetFileDescriptor;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import java.io.FileDescriptor;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Hosts one video in a box placed over a web page, and acts as its own click, surface and player
 * listener. isPaused is also true before the first play, and isPrepared turns true only once
 * the player is prepared.
 */
public class VideoFragment  extends Fragment implements View.OnClickListener , TextureView.SurfaceTextureListener,
        MediaPlayer.OnPreparedListener, MediaPlayer .OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnBufferingUpdateListener,MediaPlayer.OnInfoListener{
    RelativeLayout Layout;
    String videoUrl;
    RelativeLayout.LayoutParams layoutParams;
    /**
     * width and height hold the screen size in pixels. mleft, mtop, width1 and height1 keep the
     * embedded box margins and size so leaving fullscreen can restore them.
     */
    int width=0,height=0,mleft=0,mtop=0,width1=0,height1=0,fullScreen=0;
    JSONArray json1;
    private boolean isPaused= true,isPrepared=false;
    private TextView s1,s2;
    MediaPlayer player;
    ImageView play1,fullScreenButton;
    View view1;
    LinearLayout button1,controls;
    float scale;
    TextureView textureView;
    private SeekBar seekBar;
    /**
     * start1 is the last read position in ms. onPrepared and onResume seek back to it, so a reload
     * or resume continues where playback was.
     */
    int start1=0,start2=0;
    float mVideoWidth, mVideoHeight;
    Surface surface1;
    /**
     * Texture size captured in initVideo, used to refit the picture when fullscreen ends.
     */
    float ViewWidth,ViewHeight;
    /**
     * Duration in ms. progress reads it from the player only while it is still 0 or less.
     */
    int total=0;
    /**
     * Message 1 refreshes the progress display and, while playing (isPaused false), queues itself
     * again one second later. Removing it first keeps at most one pending refresh.
     */
    Handler handler1 = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what){
                case 1:
                    handler1.removeMessages(1);
                    progress();
                    if (!isPaused){
                        handler1.sendEmptyMessageDelayed(1,1000);
                    }
                    break;
            }
            return false;
        }
    });
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.video_fragment, container, false);
    }
    @Override
    public void onViewCreated(@NonNull  View view, @Nullable  Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view1=view;
        Bundle bundle=getArguments();
        // getArguments() must hold a "data" string; with no arguments bundle is null and this line
        // throws.
        String data = (String) bundle.get("data");
        Layout=view1.findViewById(R.id.videoP);
        layoutParams= (RelativeLayout.LayoutParams) Layout.getLayoutParams();
        try {
            Log.d("这里是data",data);
            json1= new JSONArray(data);
            // Array layout: 1 source (URL or asset name), 2 top, 3 left, 4 video height, 5 video
            // width, 6 page width, 7 page height; index 0 is not read here. A non-numeric entry
            // throws NumberFormatException, which the JSONException catch does not handle.
            videoUrl=json1.get(1).toString();
            int top=Integer.parseInt(json1.get(2).toString()),
                    left=Integer.parseInt(json1.get(3).toString()),
                    videoHeight=Integer.parseInt(json1.get(4).toString()),
                    videoWidth=Integer.parseInt(json1.get(5).toString()),
                    webviewWidth=Integer.parseInt(json1.get(6).toString()),
                    webviewHeight=Integer.parseInt(json1.get(7).toString());
            DisplayMetrics dm1 = getActivity().getResources().getDisplayMetrics();
            height=dm1.heightPixels;//手机的高度
            width=dm1.widthPixels;
            // Both factors are screen height divided by entry 5. Example: height 1920 and entry 5
            // of 960 give 2.0, so left 10 becomes mleft 20 and page width 300 becomes width1 601;
            // the +1 makes up for the truncating cast.
            double scaleHeight= (double) height/ (double) videoWidth,
                    scaleWidth=(double)height/ (double) videoWidth;
            mleft=(int)(left*scaleWidth);
            mtop=(int)(top*scaleHeight);
            width1=(int)(webviewWidth*scaleWidth)+1;
            height1=(int)(webviewHeight*scaleHeight)+1;
            Log.d("比例",(videoHeight+"-"+videoWidth+"-"+width+"-"+height+"-"+scaleHeight+"-"+scaleWidth));
            layoutParams.setMargins(mleft,mtop,0,0);
            layoutParams.width=width1;
            layoutParams.height=height1;
            Layout.setLayoutParams(layoutParams);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Creates the player and looks up play1, fullScreenButton, textureView and seekBar, so it
        // must run before the listeners below are set on them.
        initialization();
        play1.setOnClickListener(this);
        fullScreenButton.setOnClickListener(this);
        button1=view1.findViewById(R.id.button1);
        // button1 is the reload overlay that onError shows. Clicking it hides the overlay, stops
        // the progress refresh and loads videoUrl again.
        button1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                view.setVisibility(View.GONE);
                handler1.removeMessages(1);
                initVideo();
            }
        });
        textureView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // INVISIBLE hides the control bar but keeps its layout space, so the video area
                // does not move.
                if (controls.getVisibility()==View.VISIBLE){
                    controls.setVisibility(View.INVISIBLE);
                }else{
                    controls.setVisibility(View.VISIBLE);
                }
            }
        });
        //设置seekbar监听器
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            //进度变化时调用
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // Only drags by the user (b true) seek. The setProgress calls in progress() also
                // reach this method but are ignored, so they cannot trigger another seek.
                if (b){
                    player.seekTo(i);
                    progress();
                }
            }
            //开始拖动滑动条时调用
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            //结束拖动时调用
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        seekBar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent motionEvent) {
                // Consuming every touch before preparation stops the bar from being dragged, so
                // seekTo is never called on an unprepared player.
                if (!isPrepared){
                    return true;
                }else{
                    return false;
                }
            }
        });
    }
    @Override
    public void onClick(View view){
        if (view.getId()==R.id.play1){
            // 播放暂停
            if (isPaused) {
                play();
            } else {
                pause();
            }
        }else if (view.getId()==R.id.setMax){
            // fullScreen toggles between 0 (embedded) and 1 (landscape fullscreen). The portrait
            // width and height swap places as the landscape size.
            if (fullScreen==0){
                getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                // Example: a 1080x1920 portrait screen gives a 1920x1080 landscape box with no
                // margins.
                layoutParams.width = height;
                layoutParams.height = width;
                layoutParams.setMargins(0,0,0,0);
                Layout.setLayoutParams(layoutParams);
                fullScreen=1;
                stretching(height,width);
            }else if (fullScreen==1){
                getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                layoutParams.width = width1;
                layoutParams.height = height1;
                layoutParams.setMargins(mleft,mtop,0,0);
                Layout.setLayoutParams(layoutParams);
                fullScreen=0;
                stretching(ViewWidth,ViewHeight);
            }
        }
    }
    /**
     * Registers this fragment for every player and surface callback, so the texture becoming
     * available is what starts the first load.
     */
    private  void  initialization(){//初始化
        //MediaPlayer 监听
        player=new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setOnBufferingUpdateListener(this);
        player.setOnInfoListener(this);
        //Surface 监听
        textureView =  view1.findViewById(R.id.textureView);
        textureView.setSurfaceTextureListener(this);
        play1=view1.findViewById(R.id.play1);
        seekBar=  view1.findViewById(R.id.SeekBar);//进度条
        s1=  view1.findViewById(R.id.s1);//初始时间
        s2 = view1.findViewById(R.id.s2);//视频总时长
        fullScreenButton=view1.findViewById(R.id.setMax);
        controls=view1.findViewById(R.id.isShow);
        Layout=view1.findViewById(R.id.videoP);
        layoutParams= (RelativeLayout.LayoutParams) Layout.getLayoutParams();
        scale=getResources().getDisplayMetrics().density;
        DisplayMetrics dm = getResources().getDisplayMetrics();
        height=dm.heightPixels;//手机的高度
        width=dm.widthPixels;
    }
    private void progress(){//进度条回调
        // The position is read on every call. Example: 3725000 ms shows as 01:02:05.
        start1=player.getCurrentPosition();//获取当前播放位置
        if (total<=0){
            total=player.getDuration();
            seekBar.setMax(total);
        }
        s1.setText(transformationDate(start1));
        s2.setText(transformationDate(total));
        seekBar.setProgress(start1);//更新进度
    }
    private void play(){//开始
        Log.d("视频播放","走的播放");
        // Before onPrepared, or after an error, only a toast is shown. Sending message 1 starts
        // the refresh loop, which keeps running while isPaused stays false.
        if (isPrepared){
            // 使屏幕不锁屏
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            player.start();
            play1.setImageResource(R.drawable.stop);
            isPaused = false;
            handler1.sendEmptyMessage(1);//页面发送通知更新进度条
        }else{
            Toast.makeText(getActivity(),"正在加载，请稍等",Toast.LENGTH_LONG).show();
        }
    }
    private void pause(){//暂停
        Log.d("视频播放","走的暂停");
        // player.pause() is called only when the player is playing. The icon, isPaused and the
        // keep-screen-on flag are always reset, also after the video has played to its end.
        if (player.isPlaying()){
            player.pause();
        }
        play1.setImageResource(R.drawable.play);
        isPaused=true;
        // 不使屏幕常亮
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
    private  void initVideo(){
        // reset returns the player to its idle state, so setDataSource is allowed again when
        // loading after an error or after button1.
        player.reset();
        try {
            play1.setImageResource(R.drawable.play);
            isPaused = true;
            // Any string containing "http" is passed as a network source. Anything else is opened
            // as an asset through a file descriptor with its start offset and length.
            if (videoUrl.contains("http")){
                player.setDataSource(videoUrl);
            }else{
                AssetFileDescriptor afd=getActivity().getAssets().openFd(videoUrl);
                    FileDescriptor fd = afd.getFileDescriptor();
                    player.setDataSource(fd, afd.getStartOffset(), afd.getLength());
                    afd.close();
            }
            // Returns at once; readiness comes later through onPrepared. Until then isPrepared
            // stays false and play only shows a toast.
            player.prepareAsync();//开始加载视频
            //根据尺寸缩放
            ViewWidth=textureView.getWidth();//总宽
            ViewHeight=textureView.getHeight();//总高
            player.setSurface(surface1);
        } catch (IOException e) {
            e.printStackTrace();
            // A source that cannot be opened goes the same way as a player error, showing the
            // reload button.
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        }
    }
    @Override
    public void onBufferingUpdate(MediaPlayer mediaPlayer, int i) {//MediaPlayer.OnBufferingUpdateListener

    }
    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {// 视频加载完成回调方法   MediaPlayer.OnPreparedListener
        Log.d("视频播放","准备就绪");
        // Enables play and seeking. The video does not start by itself; it waits for the play
        // button. The seek goes to start1, which is 0 on a first load.
        isPrepared=true;
        player.seekTo(start1);//进度条
        progress();
        stretching(ViewWidth,ViewHeight);
        mediaPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
            @Override
            public void onSeekComplete(MediaPlayer mediaPlayer) {

            }
        });
    }
    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int i, int i1) {//   TextureView.SurfaceTextureListener
        // Only this view's own texture is used. Loading starts here because the surface exists
        // only once the view has its texture.
        if (textureView.getSurfaceTexture() == surfaceTexture) {
            surface1 = new Surface(surfaceTexture);
            initVideo();
        }
    }
    @Override
    public boolean onInfo(MediaPlayer mediaPlayer, int i, int i1) {
        // Returning true marks each info event as handled; nothing is done with it.
        return true;
    }
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {//MediaPlayer.OnCompletionListener
        // Resets the icon and isPaused, so the refresh loop stops at its next run.
        pause();
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int i, int i1) {//出错
        // Returning true marks the error as handled, so MediaPlayer does not go on to call
        // onCompletion. isPrepared false blocks play and seeking until a reload.
        handler1.removeMessages(1);
        play1.setImageResource(R.drawable.play);
        isPaused=true;
        isPrepared=false;
        button1.setVisibility(View.VISIBLE);
        Log.d("视频播放","视频错误");
        return true;
    }
    private String changeString(int c) {//辅助日期转换
        String a = "";
        // Pads 0 to 9 to two digits, such as 5 to "05". Other values, including negatives, are
        // used as they are.
        if (c >= 0 && c < 10) {
            a = "0" + c;
        } else {
            a = "" + c;
        }
        return a;
    }
    private String transformationDate(int i) {//时间转换
        int totalSecond = i / 1000;//秒
        int minute = totalSecond % 3600 / 60;
        int second = totalSecond % 3600 % 60;
        // Hours are not wrapped, so 90000000 ms shows as 25:00:00.
        int hour = totalSecond / 3600;
        String c1 = changeString(minute);
        String c2 = changeString(second);
        String c3 = changeString(hour);
        return c3+":"+c1 + ":" + c2;
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int i, int i1) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        // Both are released here; a new texture comes with the next onSurfaceTextureAvailable.
        surface1.release();
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {

    }
    /**
     * TextureView stretches each frame to fill the view. The first preScale undoes that stretch,
     * the uniform scale fits the whole frame inside the view, and the translation centres it along
     * the spare axis. Example: a 1080x1920 view with a 1920x1080 video gives scaleX 0.5625 and
     * scaleY 1.778, so the frame is scaled by 0.5625 to 607.5 px high and moved down
     * (1920-607.5)/2 = 656.25 px.
     */
    private void stretching(float viewWidth, float viewHeight) {//全屏拉伸问题
        Matrix mat = new Matrix();
        mVideoWidth = player.getVideoWidth();//视频的宽高
        mVideoHeight = player.getVideoHeight();
        float scaleX = viewWidth / mVideoWidth;//相同尺寸下 屏幕宽高尺寸 与视频加载区域尺寸比例关系
        float scaleY = viewHeight / mVideoHeight;
        Log.d("尺寸","尺寸"+viewWidth+"-"+ viewHeight+"-"+mVideoWidth+"-"+ mVideoHeight);
        mat.preScale(mVideoWidth / viewWidth, mVideoHeight / viewHeight);//按视频和屏幕的比例把他拉升到全屏
        mat.postTranslate(0, 0);
        Log.d("mat111", String.valueOf(mat));
        float distance;
        if (scaleX >= scaleY) {
            mat.preScale(scaleY, scaleY);//如果viewWidth拉升的多，这里就需要缩放一下
            distance = (viewWidth - mVideoWidth * scaleY) / 2;//计算间隔距离（就是需要缩放时计算缩放后的和拉升后的间隔距离）
            Log.d("这里是距离1", "距离" + distance + "-" + scaleY);
            mat.postTranslate(distance, 0);//根据间隔距离平移（0竖向，distance横向）
        } else {
            mat.preScale(scaleX, scaleX);
            distance = (viewHeight - mVideoHeight * scaleX) / 2;
            Log.d("这里是距离2", "距离" + distance);
            mat.postTranslate(0, distance);
        }
        textureView.setTransform(mat);
        textureView.postInvalidate();
    }
    @Override
    public void onDestroy(){//页面注销时释放MediaPlayer内存
        Log.d("视频播放","走了onDestroy");
        super.onDestroy();
        isPaused=true;
        if (player!=null){
            // Setting player to null is what the null check in onPause relies on.
            player.release();
            player=null;
        }
    }
    @Override
    public void onPause(){//页面暂停时销毁progress通知
        Log.d("视频播放","走了onPause");
        super.onPause();
        if (player!=null){
            // pause() resets the icon and clears the keep-screen-on flag; removing message 1 ends
            // any pending refresh.
            pause();
            handler1.removeMessages(1);
        }
    }
    @Override
    public void onResume(){//页面开启
        super.onResume();
        // The player is moved back to the saved position but not restarted; playback waits for the
        // play button.
        if (start1!=0){
            handler1.removeMessages(1);
            player.seekTo(start1);
        }
        Log.d("视频播放","走了onResume");
    }
}
