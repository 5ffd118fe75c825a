/*
 * Plays one video stream fetched from a JSON service, on a screen driven by a TV remote or touch.
 * The intent's "url" extra is fetched, each returned item's fields are copied into shared activity
 * fields, and the decoded "stream" value (file) becomes the URL for an ExoPlayer instance. Above
 * API 23 the player is built in onStart and released in onStop; at or below it, in onResume and
 * onPause. Releasing saves the position in Star so the rebuilt player seeks back there. A
 * self-reposting runnable sends a metrics request every 60 seconds from Host, Scheme, Type, IDitem
 * and Token, and "list" entries fill a menu whose choices re-run the same fetch.
 */
package net.evbenix.netvideo.netvideo;

import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.BehindLiveWindowException;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.dash.DefaultDashChunkSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.source.smoothstreaming.DefaultSsChunkSource;
import com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.BandwidthMeter;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.util.Util;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainPlayerTv extends AppCompatActivity{

    private static final int TIME_TO_WAIT = 5000;
    static int vari;
    /**
     * Posts myRunnable to hide the command bar; being static, one handler is shared by every
     * instance of this activity.
     */
    public static Handler myHandler = new Handler(); //variable para el handler
    private PlayerView playerView;
    private SimpleExoPlayer exoplayer;
    private RelativeLayout principal;
    private DefaultTrackSelector trackSelector;
    private boolean shouldAutoPlay;
    private BandwidthMeter bandwidthMeter;
    private TrackGroupArray lastSeenTrackGroupArray;
    private DataSource.Factory mediaDataSourceFactory;
    private ProgressBar progress;
    private static final DefaultBandwidthMeter BANDWIDTH_METER = new DefaultBandwidthMeter();
    MediaPlayer mediaPlayer;
    private AlertDialog.Builder MenuDialog;
    private String[] MenuItems;
    private String[] UrlItems;
    private RelativeLayout cast_bar;
    private ImageButton cast_cc;
    private ImageButton cast_seek;
    private ImageButton cast_play;
    private String Next;
    private String Previous;
    private String Captions;
    private RelativeLayout commandBarT;
    private TextView titulo;
    private ImageButton btn_menu;
    /**
     * Stays 0 until a fetched item has a type other than "TV", then becomes 1 and is never reset
     * here. While 1, the on-screen controller is on, media play, pause and stop keys act, and a
     * rebuilt player starts paused.
     */
    private Integer Commands = 0;
    /**
     * Status code parsed from the response; only 200 leads to loading items.
     */
    private Integer code;
    private String Lista;
    private ProgressBar progressT;
    private int duration=0;
    /**
     * Set to 1 once a response has been applied; until then visibleButton does nothing, so touches
     * and keys never show the command bar.
     */
    private int itemLoaded;
    private int Audio=0;
    /**
     * Decoded stream URL. Null until a response carries a non-empty stream, and every lifecycle
     * method skips building the player while it is null.
     */
    private String file;
    private long position;
    /**
     * Last reported position and duration in whole seconds; they keep their old values whenever
     * the player reports no positive duration or position.
     */
    private int currentSeconds=0;
    private int totalSeconds=0;
    private String Host;
    private String Scheme;
    private String Stream;
    private String IDitem;
    private String Type;
    private String Title;
    /**
     * Start position in milliseconds: taken from the item's "star" seconds times 1000, then
     * overwritten by releasePlayer with the current position so the next initializePlayer resumes
     * there.
     */
    private int Star;
    private String Token;
    private int Pass;
    private String Streams;
    private RequestQueue requestQueue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_player_tv);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }

        Bundle bundle = getIntent().getExtras();
        principal = findViewById(R.id.Principal);
        playerView = findViewById(R.id.player_view);
        progress = findViewById(R.id.progressBar);
        titulo = findViewById(R.id.Titulo);
        commandBarT = findViewById(R.id.CommandBarT);
        btn_menu = findViewById(R.id.Btn_Menu);
        progressT = findViewById(R.id.progressTime);
        // One queue is shared by GetHttpAPI and MetricsAPI and is stopped in onDestroy.
        requestQueue = Volley.newRequestQueue(getApplicationContext());

        // Only with extras is the menu builder created and the fetch started; without them file
        // stays null and no player is ever built.
        if(bundle != null) {
            MenuDialog = new AlertDialog.Builder(this);
            MenuDialog.setTitle("Menú");
            MenuDialog.setIcon(R.drawable.ic_playlist_play_black_24dp);
            // The controller starts hidden; GetHttpAPI turns it on for items whose type is not
            // "TV".
            playerView.setUseController(false);
            playerView.requestFocus();
            GetHttpAPI(bundle.getString("url"));
        }

        // Report playback metrics every 60 seconds
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // onCreate runs on the UI thread, so this executes at once; file is still null
                // then, so nothing is sent until a response has set it.
                MetricsAPI();
                // Reposting this same runnable keeps the loop going; only
                // mHandler.removeCallbacksAndMessages(null) in onBackPressed and onDestroy ends
                // it.
                mHandler.postDelayed(this, 60000);
            }
        });

        btn_menu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                        MenuDialog.show();
                    }
        });

    }

    /**
     * Picks the source type from the extension of the URI's last path segment via
     * Util.inferContentType: for example "live.m3u8" gives HLS, "movie.mpd" gives DASH, an ".ism"
     * manifest gives SmoothStreaming, and anything else such as "clip.mp4" uses the progressive
     * extractor.
     */
    private MediaSource buildMediaSource(Uri uri) {

        DataSource.Factory manifestDataSourceFactory = new DefaultHttpDataSourceFactory(Util.getUserAgent(this, "Netvideo-APP"));
        // Only the media factory reports to BANDWIDTH_METER, whose estimates drive the
        // AdaptiveTrackSelection built in initializePlayer; manifest downloads are not measured.
        DataSource.Factory mediaDataSourceFactory =
                new DefaultHttpDataSourceFactory(Util.getUserAgent(this, "Netvideo-APP"), BANDWIDTH_METER);

        int type = Util.inferContentType(uri.getLastPathSegment());
        switch (type) {
            case C.TYPE_SS:
                return new SsMediaSource.Factory(
                        new DefaultSsChunkSource.Factory(mediaDataSourceFactory), manifestDataSourceFactory).createMediaSource(uri);
            case C.TYPE_DASH:
                return new DashMediaSource.Factory(
                        new DefaultDashChunkSource.Factory(mediaDataSourceFactory),
                        manifestDataSourceFactory).createMediaSource(uri);
            case C.TYPE_HLS:
                return new HlsMediaSource.Factory(
                        mediaDataSourceFactory).setAllowChunklessPreparation(true).createMediaSource(uri);
            case C.TYPE_OTHER:
                return new ExtractorMediaSource.Factory(
                        mediaDataSourceFactory).createMediaSource(uri);
            default:
                return null;
        }
    }

    /**
     * Reuses the current player if one exists and creates one only after releasePlayer has nulled
     * it. Every call prepares a fresh source from DataUrl, seeks to Star and starts playing, so
     * callers such as ItemClicked, genERROR and the live-window retry all go through here.
     */
    private void initializePlayer(String DataUrl) {
        boolean newPlayer = exoplayer == null;
        if (exoplayer == null) {
            TrackSelection.Factory videoTrackSelectionFactory =
                    new AdaptiveTrackSelection.Factory(BANDWIDTH_METER);
            exoplayer = ExoPlayerFactory.newSimpleInstance(
                    new DefaultRenderersFactory(this),
                    new DefaultTrackSelector(videoTrackSelectionFactory),
                    new DefaultLoadControl());
        }
        playerView.setPlayer(exoplayer);
        MediaSource mediaSource =  buildMediaSource(Uri.parse(DataUrl));
        exoplayer.prepare(mediaSource);
        exoplayer.seekTo(Star);
        exoplayer.setPlayWhenReady(true);
        // The listener is attached only when this call created the player, so repeated calls on
        // the same instance do not stack listeners.
        if (newPlayer) exoplayer.addListener(new Player.EventListener() {
            @Override
            public void onTimelineChanged(Timeline timeline, @Nullable Object manifest, int reason) {

            }

            @Override
            public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {

            }

            @Override
            public void onLoadingChanged(boolean isLoading) {

            }

            @Override
            public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                switch (playbackState) {
                    case Player.STATE_BUFFERING:
                        // The spinner shows while buffering and hides once the player is ready;
                        // ended and idle states leave it as it was.
                        progress.setVisibility(View.VISIBLE);
                        break;
                    case Player.STATE_ENDED:
                        break;
                    case Player.STATE_IDLE:
                        break;
                    case Player.STATE_READY:
                        progress.setVisibility(View.GONE);
                        break;
                    default:
                        break;
                }

            }

            @Override
            public void onRepeatModeChanged(int repeatMode) {

            }

            @Override
            public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {

            }

            @Override
            public void onPlayerError(ExoPlaybackException e) {

                // A behind-live-window error means the live stream's playback point fell outside
                // the available window; the source is rebuilt from file on the same player instead
                // of asking the user.
                if (isBehindLiveWindow(e)) {
                    initializePlayer(file);
                } else {
                    // Renderer and source errors offer a retry dialog; unexpected errors are left
                    // without any reaction.
                    switch (e.type) {
                        case ExoPlaybackException.TYPE_RENDERER:
                            genERROR();
                            break;
                        case ExoPlaybackException.TYPE_SOURCE:
                            genERROR();
                            break;
                        case ExoPlaybackException.TYPE_UNEXPECTED:
                            break;
                        default:
                            break;
                    }
                }
            }

            @Override
            public void onPositionDiscontinuity(int reason) {

            }

            @Override
            public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {

            }

            @Override
            public void onSeekProcessed() {

            }
        });
    }

    /**
     * Can be called repeatedly: after the first call exoplayer is null and the block is skipped.
     * Setting it to null is what makes the next initializePlayer build a new player with a new
     * listener.
     */
    private void releasePlayer() {
        if (exoplayer != null) {
            // Streams with unknown duration report a negative value, so for them the previous Star
            // is kept rather than the live position.
            if (exoplayer.getDuration() > 0) {
                Star = (int) exoplayer.getCurrentPosition();
            }
            exoplayer.setPlayWhenReady(false);
            exoplayer.stop();
            exoplayer.release();
            exoplayer = null;
        }
    }

    /**
     * True only while the player exists, is buffering or ready, and is set to play; the play/pause
     * key uses it to choose which way to toggle.
     */
    private boolean isPlaying() {
        return exoplayer != null
                && exoplayer.getPlaybackState() != Player.STATE_ENDED
                && exoplayer.getPlaybackState() != Player.STATE_IDLE
                && exoplayer.getPlayWhenReady();
    }

    /**
     * Walks the whole cause chain of the source exception, because the live-window exception may
     * be wrapped one or more levels deep.
     */
    private static boolean isBehindLiveWindow(ExoPlaybackException e) {
        if (e.type != ExoPlaybackException.TYPE_SOURCE) {
            return false;
        }
        Throwable cause = e.getSourceException();
        while (cause != null) {
            if (cause instanceof BehindLiveWindowException) {
                return true;
            }
            cause = cause.getCause();
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // Any touch reshows the command bar and restarts its hide timer.
        visibleButton();
        return super.onTouchEvent(event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // At or below API 23 the player lives between onResume and onPause; above it, onStart and
        // onStop own it, so each branch is guarded to avoid building the player twice.
        if (Util.SDK_INT <= Build.VERSION_CODES.M) {
                if (file != null) {
                    initializePlayer(file);
                    // Non-TV items come back paused after the activity returns to the foreground.
                    if (Commands == 1)
                    {
                        exoplayer.setPlayWhenReady(false);
                    }
                }
           }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (Util.SDK_INT <= Build.VERSION_CODES.M) {

            releasePlayer();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (Util.SDK_INT > Build.VERSION_CODES.M && file != null) {
            initializePlayer(file);
            if (Commands == 1) {
                exoplayer.setPlayWhenReady(false);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (Util.SDK_INT > Build.VERSION_CODES.M) {
            releasePlayer();
        }
    }

    @Override
    public void onBackPressed() {
        // Stops the metrics loop before finishing; the command-bar timer on myHandler is not
        // cleared here.
        mHandler.removeCallbacksAndMessages(null);
        releasePlayer();
        finish();
    }

    @Override
    protected void onDestroy() {
        mHandler.removeCallbacksAndMessages(null);
        releasePlayer();
        // Cancels pending requests in the shared queue so no response callback reaches this
        // destroyed activity.
        requestQueue.stop();
        super.onDestroy();
    }

    /**
     * Expects a JSON object with Status {Code, Host, token} and an Items array whose entries may
     * hold id, type, title, star, stream, next, previous, captions and list. Every item overwrites
     * the same fields, so with several items the last one wins, and the player is started once
     * after the loop. A missing Status key or field throws JSONException and ends in conERROR.
     */
    private void GetHttpAPI(String server){

                StringRequest stringRequest = new StringRequest(server,
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {

                                try {
                                    JSONObject jsonBody = new JSONObject(response);
                                    code = Integer.parseInt(jsonBody.getJSONObject("Status").getString("Code"));
                                    Host = jsonBody.getJSONObject("Status").getString("Host");
                                    Token = jsonBody.getJSONObject("Status").getString("token");
                                    // Scheme comes from the requested URL so metrics requests
                                    // later use the same protocol.
                                    Scheme = Uri.parse(server).getScheme();

                                    if (code == 200 && Token != null) {
                                        JSONArray items = jsonBody.getJSONArray("Items");
                                        for (int i = 0; i < items.length(); i++) {
                                            IDitem = items.getJSONObject(i).getString("id");
                                            try {
                                                Type = items.getJSONObject(i).getString("type");
                                            } catch (Exception e) {
                                                // A missing type becomes "Z", which is not "TV", so
                                                // such items get the controller and transport keys.
                                                Type = "Z";
                                            }
                                            try {
                                                Title = items.getJSONObject(i).getString("title");
                                            } catch (Exception e) {
                                                Title = null;
                                            }
                                            try {
                                                // "star" holds seconds as text; for example "90"
                                                // gives 90000 ms. A missing or non-numeric value
                                                // gives 0.
                                                Star = Integer.parseInt(items.getJSONObject(i).getString("star")) * 1000;
                                            } catch (Exception e) {
                                                Star = 0;
                                            }
                                            try {
                                                Stream = items.getJSONObject(i).getString("stream");
                                            } catch (Exception e) {
                                                Stream = null;
                                            }
                                            try {
                                                Next = items.getJSONObject(i).getString("next");
                                            } catch (Exception e) {
                                                Next = null;
                                            }
                                            try {
                                                Previous = items.getJSONObject(i).getString("previous");
                                            } catch (Exception e) {
                                                Previous = null;
                                            }
                                            try {
                                                Captions = items.getJSONObject(i).getString("captions");
                                            } catch (Exception e) {
                                                Captions = null;
                                            }
                                            try {
                                                Lista = items.getJSONObject(i).getString("list");
                                            } catch (Exception e) {
                                                Lista = null;
                                            }

                                            // matches needs the whole string to equal "TV": "TV"
                                            // keeps the remote-only mode, while "tv" or "TVX"
                                            // switch the controller on.
                                            if (!Type.matches("TV")) {

                                                playerView.setUseController(true);
                                                Commands = 1;
                                            }

                                            if (Title != null && !Title.isEmpty()) {
                                                titulo.setText(Title);
                                            }
                                            if (Stream != null && !Stream.isEmpty()) {
                                                // file changes only for a non-empty stream;
                                                // otherwise the previous URL stays and is played
                                                // again.
                                                file = decodeBase64(Stream);
                                            }
                                            // getString returns the array's JSON text here, so
                                            // this only checks that "list" is present and not
                                            // empty; the entries themselves are read as an array
                                            // next.
                                            if (Lista != null && !Lista.isEmpty()) {
                                                JSONArray jsonArray = items.getJSONObject(i).getJSONArray("list");
                                                MenuItems = new String[jsonArray.length()];
                                                UrlItems = new String[jsonArray.length()];
                                                // x is incremented on every pass, so it always
                                                // equals y; an entry with an empty url leaves null
                                                // in both arrays at that position. index stays -1,
                                                // meaning no preselected row, unless an entry is
                                                // marked now.
                                                int x = 0;
                                                int index = -1;
                                                for (int y = 0; y < jsonArray.length(); y++) {
                                                    String name;
                                                    String now;
                                                    String url;

                                                        url = jsonArray.getJSONObject(y).getString("url");
                                                        name = jsonArray.getJSONObject(y).getString("name");
                                                        // All three keys must be present in every entry; a
                                                        // missing one throws JSONException and the whole
                                                        // response goes to conERROR.
                                                        now = jsonArray.getJSONObject(y).getString("now");

                                                    if (url != null && !url.isEmpty()) {

                                                        // The entry whose now is "true" is preselected in
                                                        // the menu; if several are marked, the last one
                                                        // wins.
                                                        if (now.equals("true")) {
                                                            index = x;
                                                        }
                                                            MenuItems[x] = name;
                                                            UrlItems[x] = url;
                                                    }
                                                    // Called on every pass with the same arrays, so the
                                                    // last call decides the preselection. The click
                                                    // handler reads UrlItems when tapped, and a choice
                                                    // re-runs the fetch for that URL, replacing all item
                                                    // fields.
                                                    MenuDialog.setSingleChoiceItems(MenuItems, index, new DialogInterface.OnClickListener() {

                                                        public void onClick(DialogInterface dialog, int item) {

                                                            ItemClicked(UrlItems[item]);
                                                            Toast.makeText(MainPlayerTv.this,"Cargando...", Toast.LENGTH_SHORT).show();
                                                            dialog.dismiss();
                                                        }
                                                    });

                                                    MenuDialog.setNegativeButton("Cancel", null);
                                                    // The created dialog is discarded; each later
                                                    // MenuDialog.show() builds a new dialog from the
                                                    // builder's current settings.
                                                    MenuDialog.create();
                                                    x++;
                                                }
                                            } else {
                                                MenuDialog.setMessage("Sin Opciones Disponibles.");
                                            }

                                        }
                                        try {

                                            // Marks content as loaded before playback starts so
                                            // visibleButton begins showing the command bar.
                                            itemLoaded=1;
                                            progress.setVisibility(View.VISIBLE);
                                            // Any exception here, such as Uri.parse on a
                                            // still-null file, is only logged, and the screen
                                            // stays on the spinner.
                                            initializePlayer(file);
                                            visibleButton();
                                        } catch (Exception e) {
                                            Log.e("MainPlayerTv", " exoplayer error " + e.toString());
                                        }
                                    }
                                    else
                                    {
                                        conERROR();
                                    }

                                } catch (JSONException e) {
                                    conERROR();
                                }


                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                conERROR();
                            }
                        }){
                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError {
                        Map<String, String> headers = new HashMap<String, String>();
                        headers.put("User-Agent", "Netvideo-APP");
                        headers.put("Cookie", "version=" + "v1.1.5" +"; type=android");
                        return headers;
                    }
                };
                // Initial timeout 2000 ms and up to 5 retries; with the default multiplier each
                // retry doubles the timeout, giving 2000, 4000, 8000, 16000, 32000 and 64000 ms.
                stringRequest.setRetryPolicy(new DefaultRetryPolicy(2000,5,DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                requestQueue.add(stringRequest);

    }

    /**
     * UTF-8 is always supported, so the catch leaves the empty array only in theory; the decoded
     * bytes become a String in the platform's default charset.
     */
    private String decodeBase64(String coded){
        byte[] valueDecoded = new byte[0];
        try {
            valueDecoded = Base64.decode(coded.getBytes("UTF-8"), Base64.DEFAULT);
        } catch (UnsupportedEncodingException e) {

        }
        return new String(valueDecoded);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event){

        visibleButton();

       // Toggles using isPlaying, so a paused or buffering-but-paused player starts and a playing
       // one pauses.
       if(keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE){
           if(Commands != 1)
           {
               return false;
           }
            if (isPlaying()) {
                exoplayer.setPlayWhenReady(false);
            } else {
                exoplayer.setPlayWhenReady(true);
            }

        }else if(keyCode == KeyEvent.KEYCODE_MEDIA_PLAY){
                if(Commands != 1)
                {
                    return false;
                }
                    exoplayer.setPlayWhenReady(true);

        }else if(keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE){
               if(Commands != 1)
               {
                   return false;
               }
               exoplayer.setPlayWhenReady(false);

        }else if(keyCode == KeyEvent.KEYCODE_MEDIA_STOP){
               if(Commands != 1)
               {
                   return false;
               }
               exoplayer.stop();

        }else if(keyCode == KeyEvent.KEYCODE_MENU) {
            MenuDialog.show();
        }else if(keyCode == KeyEvent.KEYCODE_HOME){
            onBackPressed();
        }else if(keyCode == KeyEvent.KEYCODE_BACK){
            onBackPressed();
        }else if(keyCode == KeyEvent.KEYCODE_MEDIA_NEXT){
            // With a "next" URL the fetch replaces the current item; without one the menu opens so
            // the user can pick instead.
            if(Next != null) {

                ItemClicked(Next);

            }else{
                MenuDialog.show();
            }
        }else if(keyCode == KeyEvent.KEYCODE_MEDIA_PREVIOUS) {
            if(Previous != null) {

                ItemClicked(Previous);

            }else{
                MenuDialog.show();
            }
        }

       // Each seek key moves 60000 ms, one minute, from the current position; any exception, for
       // example with no player yet, is swallowed and the key is reported unhandled.
       try {
           if (keyCode == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD) {

               exoplayer.seekTo(exoplayer.getCurrentPosition() + 60000);
               return false;

           } else if (keyCode == KeyEvent.KEYCODE_MEDIA_REWIND) {

               exoplayer.seekTo(exoplayer.getCurrentPosition() - 60000);
               return false;

           } else if (keyCode == KeyEvent.KEYCODE_MEDIA_SKIP_FORWARD) {

               exoplayer.seekTo(exoplayer.getCurrentPosition() + 60000);
               return false;

           } else if (keyCode == KeyEvent.KEYCODE_MEDIA_SKIP_BACKWARD) {

           exoplayer.seekTo(exoplayer.getCurrentPosition() - 60000);
               return false;

           }
       }
        catch (Exception e){
               return false;
        }
        // Audio track, captions, top menu and language keys all just open the menu dialog.
        if (keyCode == KeyEvent.KEYCODE_MEDIA_AUDIO_TRACK) {

            MenuDialog.show();

        }else if(keyCode == KeyEvent.KEYCODE_CAPTIONS) {

            MenuDialog.show();

        }
        else if(keyCode == KeyEvent.KEYCODE_MEDIA_TOP_MENU) {

            MenuDialog.show();

        }
        else if(keyCode == KeyEvent.KEYCODE_LANGUAGE_SWITCH) {

            MenuDialog.show();

        }
        else if(keyCode == KeyEvent.KEYCODE_NAVIGATE_NEXT) {

            if(Next != null) {

                ItemClicked(Next);

            }else{
                MenuDialog.show();
            }

        }
        else if(keyCode == KeyEvent.KEYCODE_NAVIGATE_PREVIOUS) {

            if(Previous != null) {

                ItemClicked(Previous);

            }else{
                MenuDialog.show();
            }
        }

        return false;
    }

    /**
     * Shown when the fetch fails or the response is unusable; OK releases the player and leaves
     * through onBackPressed, each step wrapped so one failure does not stop the other.
     */
    private void conERROR(){

        AlertDialog alertDialog = new AlertDialog.Builder(MainPlayerTv.this).create();
        alertDialog.setTitle("No podemos obtener Datos.");
        alertDialog.setMessage("Por favor, revisa la configuración o comprueba si estas conectado.");
        alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        try {
                            releasePlayer();
                        }catch (Exception e)
                        {}
                        try {
                            onBackPressed();
                        }catch (Exception e)
                        {}
                    }
                });

        alertDialog.show();
    }

    /**
     * Offered for renderer and source errors. "SI" retries the same file on the existing player,
     * so no second listener is added; "NO" releases the player and leaves the activity.
     */
    private void genERROR(){

        AlertDialog alertDialog = new AlertDialog.Builder(MainPlayerTv.this).create();
        alertDialog.setTitle("Error al reproducir el contenido.");
        alertDialog.setMessage("¿Quieres intentar nuevamente?");
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "SI",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        initializePlayer(file);

                    }
                });
        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "NO",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        try {
                            releasePlayer();
                        }catch (Exception e)
                        {}
                        try {
                            onBackPressed();
                        }catch (Exception e)
                        {}

                    }
                });
        alertDialog.show();
    }

    /**
     * Hides the command bar; posted by visibleButton after TIME_TO_WAIT.
     */
    Runnable myRunnable = new Runnable() {
        public void run() {
            commandBarT.setVisibility(View.GONE);
        }
    };

    /**
     * Removing the pending hide before posting restarts the countdown: a key at 0 s and another at
     * 3 s hide the bar at 8 s, not 5 s.
     */
    private void visibleButton(){
        if(itemLoaded==1) {
            commandBarT.setVisibility(View.VISIBLE);

            myHandler.removeCallbacks(myRunnable);
            myHandler.postDelayed(myRunnable,TIME_TO_WAIT); //variable TIME_TO_WAIT es cuanto esperaremos hasta que se oculten los botones
        }
    }

    /**
     * Refetches from the given URL; the response replaces all item fields, including Star, and
     * initializePlayer reuses the current player.
     */
    private void ItemClicked(String server){
        GetHttpAPI(server);
    }

    /**
     * Drives the 60-second metrics loop. It is separate from myHandler, so clearing it stops
     * metrics without touching the command-bar timer.
     */
    final Handler mHandler = new Handler();

    /**
     * Sends nothing until file is set. Positions update only when both duration and position are
     * positive: for example 125400 ms of 3600000 ms gives current=125 and total=3600.
     */
    private void MetricsAPI(){

        if (file != null) {
            try {
                if (exoplayer.getDuration() > 0 && exoplayer.getCurrentPosition() > 0) {

                    currentSeconds = (int) (exoplayer.getCurrentPosition() / 1000);
                    totalSeconds = (int) (exoplayer.getDuration() / 1000);
                }

                // patch is the last path segment without its extension, so ".../media/abc.m3u8"
                // gives "abc". A segment with no dot makes substring throw, and the catch skips
                // this round.
                int position = file.lastIndexOf('/');
                String ruta = file.substring(position + 1, file.length());
                int punto = ruta.lastIndexOf('.');
                String patch = ruta.substring(0, punto);

                // Type is appended as a bare query key, so a TV item adds "&TV" with no value.
                String url = ("https".equalsIgnoreCase(Scheme) ? "https" : "http") + "://" +
                        Host +
                        "/APP" +
                        "/?metrics" +
                        "&" +
                        Type +
                        "&item=" +
                        IDitem +
                        "&current=" +
                        currentSeconds +
                        "&total=" +
                        totalSeconds +
                        "&patch=" +
                        patch +
                        "&token=" +
                        Token;

                StringRequest stringRequest = new StringRequest(url,
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {

                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                            }
                        }) {
                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError {
                        Map<String, String> headers = new HashMap<String, String>();
                        headers.put("User-Agent", "Netvideo-APP");
                        // This cookie carries the device model, manufacturer and SDK level, not
                        // the fixed version string used by GetHttpAPI.
                        headers.put("Cookie", "version=" + Build.MODEL + "," + Build.MANUFACTURER + ", " + Build.VERSION.SDK_INT + "; type=android");
                        return headers;
                    }
                };
                // Initial timeout 1000 ms with 2 retries, so attempts wait 1000, 2000 and 4000 ms.
                // Both response callbacks are empty, so neither success nor failure affects
                // playback.
                stringRequest.setRetryPolicy(new DefaultRetryPolicy(1000, 2, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                requestQueue.add(stringRequest);

            } catch (Exception e) {}

        }
    }
}
