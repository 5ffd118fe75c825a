/*
 * Plays one remote video item in an activity, either locally through ExoPlayer or on a Cast
 * receiver. The start intent's url extra is fetched with Volley, and the JSON reply fills the item
 * fields, decodes the Base64 stream into file, builds the playlist menu and then calls
 * initializePlayer, which seeks to Star. Star is the shared resume position in milliseconds.
 * Seeks, releases of a player with known duration and the metrics loop refresh it, and every
 * rebuild of the player reads it, whether after lifecycle changes or after a Cast session ends. A
 * self-posting runnable calls MetricsAPI every 60 seconds to report progress to the host named in
 * the reply, until back or destroy clears mHandler. Key, touch and menu input go through
 * visibleButton and ItemClicked, and ItemClicked loads another item through the same request path.
 */
package net.evbenix.netvideo.netvideo;

import android.content.DialogInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.MediaRouteButton;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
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
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.framework.CastButtonFactory;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.Session;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.SessionManagerListener;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainPlayer extends AppCompatActivity {

    /**
     * Shared timer for hiding commandBarT. visibleButton clears and reposts myRunnable on it, so
     * the bar hides TIME_TO_WAIT after the most recent input.
     */
    public static Handler myHandler = new Handler();
    /**
     * Milliseconds the command bar stays visible after the last touch, key or tap.
     */
    private static final int TIME_TO_WAIT = 5000; //5 SEG
    /**
     * Status.Code from the item reply. Playback goes ahead only when it is 200 and a token came
     * back.
     */
    private Integer code;
    /**
     * Token and Host come from the reply's Status. Together with Scheme, which comes from the
     * request URL, they build the metrics URL.
     */
    private String Token;
    private String Host;
    private String Scheme;
    private String IDitem;
    private String Type;
    private String Title;
    /**
     * Resume position in milliseconds. The reply gives seconds, so star 90 becomes 90000. Seeks,
     * releases with a known duration and MetricsAPI overwrite it, and initializePlayer seeks to
     * it.
     */
    private int Star;
    private int Pass;
    /**
     * Decoded by decodeBase64 into file when non-empty.
     */
    private String Stream; //URL Base 64
    private String Streams;
    /**
     * Next and Previous hold item request URLs that the next and previous keys pass to
     * ItemClicked. When one is null, the key opens the menu instead.
     */
    private String Next;
    private String Previous;
    private String Captions;
    /**
     * Raw list field, checked only for presence. The entries themselves are read again as a JSON
     * array.
     */
    private String Lista;
    /**
     * Decoded stream URL. It stays null until a reply carries a stream, and the lifecycle methods
     * and MetricsAPI skip playback work while it is null.
     */
    private String file;
    /**
     * Becomes 1 for any item whose type is not exactly TV. The player then shows its controller,
     * media keys act, and a rebuilt player starts paused. Nothing here sets it back to 0.
     */
    private Integer Commands = 0;
    /**
     * Becomes 1 on the first touch event. After that, the menu key no longer opens the menu.
     */
    private Integer Tactil = 0;
    private int duration = 0;
    private boolean shouldAutoPlay;
    /**
     * Set to 1 after the first reply that reaches playback. visibleButton does nothing before
     * that.
     */
    private int itemLoaded;
    private DataSource.Factory mediaDataSourceFactory;
    /**
     * Local player, null whenever it has been released. initializePlayer builds a new one when
     * this is null.
     */
    private SimpleExoPlayer exoplayer;
    private TrackGroupArray lastSeenTrackGroupArray;
    private PlayerView playerView;
    private DefaultTrackSelector trackSelector;
    private long position;
    private int Audio = 0;
    private int currentSeconds = 0;
    private int totalSeconds = 0;
    /**
     * Parallel arrays for the playlist menu: position c holds the name shown and the item URL
     * loaded for entry c.
     */
    private String[] MenuItems;
    private String[] UrlItems;
    private ProgressBar progress;
    private TextView titulo;
    private AlertDialog.Builder MenuDialog;
    /**
     * Overlay bar that visibleButton shows and myRunnable hides again.
     */
    private RelativeLayout commandBarT;
    //Cast
    private ImageButton btn_menu;
    /**
     * Visible only while a Cast session plays the item. onStart checks it so the local player is
     * not rebuilt then.
     */
    private RelativeLayout cast_bar;
    private ImageButton cast_play;
    private ImageButton cast_seek;
    private ImageButton cast_cc;
    private MediaRouteButton mMediaRouteButton;
    /**
     * Current Cast session, refreshed in onResume and onSessionStarted and cleared in onPause.
     * Back, destroy, ItemClicked and cast_seek act on casting only when it is non-null.
     */
    private CastSession mCastSession;
    /**
     * Null when extras were missing or Cast setup in onCreate threw. onResume and onPause wrap its
     * use in try blocks, and the other callers guard it behind mCastSession.
     */
    private SessionManager mSessionManager;
    private RelativeLayout principal;
    /**
     * One Volley queue for both item and metrics requests, stopped in onDestroy.
     */
    private RequestQueue requestQueue;

    /**
     * Only session start and session end do work here; the other callbacks are left empty.
     */
    private class SessionManagerListenerImpl implements SessionManagerListener {

        @Override
        public void onSessionStarting(Session session) {
        }
        @Override
        public void onSessionStarted(Session session, String sessionId) {
            mCastSession = mSessionManager.getCurrentCastSession();
            try {
                // loadMedia runs before releasePlayer because it reads duration and position from
                // the local player. If it throws, for instance with a null session or an already
                // released player, the catch shows the unsupported dialog and the local player is
                // left as it was.
                loadMedia(mCastSession);
                if (mCastSession != null) {
                    cast_play.setBackgroundResource(R.drawable.cast_ic_expanded_controller_pause);
                    // Released so that only the receiver plays. releasePlayer also saves the
                    // position into Star when the duration is known.
                    releasePlayer();
                    playerView.setVisibility(View.GONE);
                    cast_bar.setVisibility(View.VISIBLE);
                }
            }
            catch (Exception e){
                AlertDialog alertDialog = new AlertDialog.Builder(MainPlayer.this).create();
                alertDialog.setTitle("Error!");
                alertDialog.setMessage("Contenido NO soportado en Chromecast.");
                alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                alertDialog.show();
            }
        }

        @Override
        public void onSessionStartFailed(Session session, int error) {
        }

        @Override
        public void onSessionEnding(Session session) {
        }

        @Override
        public void onSessionEnded(Session session, int error) {

            // Any failure here, such as no file loaded yet, is swallowed, and the views keep
            // whatever state was set before it.
            try {
                cast_bar.setVisibility(View.GONE);
                cast_play.setBackgroundResource(R.drawable.cast_ic_expanded_controller_play);
                playerView.setVisibility(View.VISIBLE);
                // Local playback restarts from Star, which MetricsAPI refreshed from the cast
                // position. Items with controls come back paused, while TV items resume playing.
                initializePlayer(file);
                if (Commands == 1){
                    exoplayer.setPlayWhenReady(false);
                }
            }
            catch (Exception e){}

        }

        @Override
        public void onSessionResuming(Session session, String sessionId) {
        }

        @Override
        public void onSessionResumed(Session session, boolean wasSuspended) {
        }

        @Override
        public void onSessionResumeFailed(Session session, int error) {
        }

        @Override
        public void onSessionSuspended(Session session, int reason) {
        }
    }

    /**
     * Registered in onResume and removed in onPause, so Cast callbacks arrive only while the
     * activity is in the foreground.
     */
    private final SessionManagerListener mSessionManagerListener =
            new SessionManagerListenerImpl();

    /**
     * Hands the current file to the cast receiver, titled from the on-screen title. A failure, as
     * when nothing has loaded yet, goes on to the caller, which says so.
     */
    private void loadMedia(CastSession mCastSession) {

        // The title goes into the shared videoMetadata and overwrites the one from the previous
        // cast.
        videoMetadata.putString(MediaMetadata.KEY_TITLE, titulo.getText().toString());

        try {
            // First attempt: a buffered stream with the local player's duration, autoplaying from
            // the local position.
            MediaInfo mediaInfo = new MediaInfo.Builder(file)
                    .setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
                    .setMetadata(videoMetadata)
                    .setStreamDuration(exoplayer.getDuration())
                    .build();

            mCastSession.getRemoteMediaClient().load(mediaInfo, true ,  exoplayer.getCurrentPosition());

        }
        catch (Exception e){

            // If the buffered attempt throws, the item is sent again as live with no duration, and
            // the later setStreamType call replaces the earlier one. An exception here is not
            // caught and reaches the caller.
            MediaInfo mediaInfo = new MediaInfo.Builder(file)
                    .setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
                    .setMetadata(videoMetadata)
                    .setStreamType(MediaInfo.STREAM_TYPE_LIVE)
                    .build();

            mCastSession.getRemoteMediaClient().load(mediaInfo, true ,  exoplayer.getCurrentPosition());

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_player);

        ActionBar mActionBar = getSupportActionBar();
        if (mActionBar!= null) {
            mActionBar.hide();
        }

        Bundle extras = getIntent().getExtras();

        principal = findViewById(R.id.Principal);
        playerView = findViewById(R.id.player_view);
        progress = findViewById(R.id.progressBar);
        titulo = findViewById(R.id.Titulo);
        commandBarT = findViewById(R.id.CommandBarT);
        btn_menu = findViewById(R.id.Btn_Menu);

        //Cast
        cast_bar = findViewById(R.id.Cast_bar);
        cast_play = findViewById(R.id.Btn_Cast_play);
        cast_seek = findViewById(R.id.Btn_Cast_seek);
        cast_cc = findViewById(R.id.Btn_Cast_captions);
        // Created even without extras, since onDestroy stops it unconditionally.
        requestQueue = Volley.newRequestQueue(getApplicationContext());

        // A start with extras, fresh or restored with saved state, builds the menu, requests the
        // item and wires up Cast. Without extras, MenuDialog and mSessionManager stay null.
        if (extras != null) {

            MenuDialog = new AlertDialog.Builder(this);
            MenuDialog.setTitle("Menú");
            MenuDialog.setIcon(R.drawable.ic_playlist_play_black_24dp);

            // The controller starts hidden, and the reply turns it on for non-TV items.
            playerView.setUseController(false);
            playerView.requestFocus();

            // The url extra is the item request, and its reply drives everything else.
            GetHttpAPI(extras.getString("url"));

            //Cast
            try {
                mMediaRouteButton = findViewById(R.id.media_route_button);
                CastButtonFactory.setUpMediaRouteButton(getApplicationContext(), mMediaRouteButton);
                mSessionManager = CastContext.getSharedInstance(this).getSessionManager();
            }
            catch (Exception ex)
            {
            }

        }

        // Called on the UI thread, this first run happens at once while file is still null, so the
        // first real report waits for the next pass. The runnable reposts itself every 60000 ms on
        // mHandler until onBackPressed or onDestroy clears it.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                MetricsAPI();
                mHandler.postDelayed(this, 60000 );
            }
        });

        playerView.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                visibleButton();
            }
        });

        // MenuDialog is null without extras. The exception is swallowed, and the button then does
        // nothing.
        btn_menu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    MenuDialog.show();
                }
                catch (Exception e){}
            }
        });

         // Toggles the receiver and swaps the icon to the action that the next tap would take.
         cast_play.setOnClickListener( new View.OnClickListener() {
             @Override
             public void onClick(View v) {
                 if (mCastSession.getRemoteMediaClient().isPlaying() == true){
                     mCastSession.getRemoteMediaClient().pause();
                     cast_play.setBackgroundResource(R.drawable.cast_ic_expanded_controller_play);
                 }
                 else {
                     mCastSession.getRemoteMediaClient().play();
                     cast_play.setBackgroundResource(R.drawable.cast_ic_expanded_controller_pause);
                 }
             }
         });

         // Skips 30 seconds ahead on the receiver, and only for streams with a positive duration.
         // For example, 95000 ms becomes 125000 ms.
         cast_seek.setOnClickListener( new View.OnClickListener() {
             @Override
             public void onClick(View v) {

                 if (mCastSession != null){
                     long duration = mCastSession.getRemoteMediaClient().getStreamDuration();
                     if (duration > 0){
                         int pos = (int) mCastSession.getRemoteMediaClient().getApproximateStreamPosition();
                         pos = pos + 30000;
                         mCastSession.getRemoteMediaClient().seek(pos);
                     }
                 }

             }
         });

        cast_cc.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

    }

    /**
     * Runs the 60-second metrics loop. The removeCallbacksAndMessages(null) calls in onBackPressed
     * and onDestroy are what stop it.
     */
    final Handler mHandler = new Handler();

    /**
     * Shared Cast metadata; loadMedia replaces its title on each load.
     */
    MediaMetadata videoMetadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_GENERIC);
    /**
     * Hides the command bar; visibleButton posts it with the TIME_TO_WAIT delay.
     */
    Runnable myRunnable = new Runnable() {
        public void run()
        {
            commandBarT.setVisibility(View.GONE);
        }
    };

    /**
     * Picks the source type from the extension of the URL's last path segment: a name ending .m3u8
     * gives HLS, .mpd gives DASH, and any other name goes to the progressive extractor source.
     * Media data uses the factory tied to BANDWIDTH_METER, so measured throughput feeds adaptive
     * track selection. DASH and SmoothStreaming manifests load through an unmetered factory.
     */
    private MediaSource buildMediaSource(Uri uri) {

        DefaultHttpDataSourceFactory dataSourceFactory = new DefaultHttpDataSourceFactory( Util.getUserAgent( this, "Netvideo-APP" ), BANDWIDTH_METER);
        DefaultHttpDataSourceFactory manifestDataSourceFactory = new DefaultHttpDataSourceFactory( Util.getUserAgent( this, "Netvideo-APP" ));

        @C.ContentType int type = Util.inferContentType(uri.getLastPathSegment());
        switch (type) {
            case C.TYPE_DASH:
                    return new DashMediaSource.Factory(
                            new DefaultDashChunkSource.Factory(dataSourceFactory), manifestDataSourceFactory).createMediaSource(uri);
            case C.TYPE_SS:
                return new SsMediaSource.Factory(new DefaultSsChunkSource.Factory(dataSourceFactory), manifestDataSourceFactory).createMediaSource(uri);
            case C.TYPE_HLS:
                // Chunkless preparation lets HLS prepare from the formats declared in the playlist
                // without first loading segments.
                return new HlsMediaSource.Factory(dataSourceFactory).setAllowChunklessPreparation(true).createMediaSource(uri);
            case C.TYPE_OTHER:
                    return new ExtractorMediaSource.Factory(dataSourceFactory).createMediaSource(uri);
            default: {
                return null;
            }

        }


    }

    /**
     * One static meter shared by track selection and by every metered data source built here.
     */
    private static final DefaultBandwidthMeter BANDWIDTH_METER = new DefaultBandwidthMeter();
    private BandwidthMeter bandwidthMeter;

    /**
     * Builds the player only when none exists; otherwise the existing one is re-prepared with the
     * new source. In both cases playback seeks to Star and starts playing. Callers that want a
     * paused start must set playWhenReady to false afterwards, as the lifecycle methods do when
     * Commands is 1.
     */
    private void initializePlayer(String path) {

        boolean newPlayer = exoplayer == null;
        if (exoplayer == null) {

            TrackSelection.Factory videoTrackSelectionFactory = new AdaptiveTrackSelection.Factory(BANDWIDTH_METER);
            trackSelector = new DefaultTrackSelector(videoTrackSelectionFactory);
            exoplayer = ExoPlayerFactory.newSimpleInstance(new DefaultRenderersFactory(this), trackSelector, new DefaultLoadControl());

        }

        // Rebound on every call, which matters after releasePlayer leaves a new instance to be
        // built.
        playerView.setPlayer(exoplayer);

        MediaSource mediaSource = buildMediaSource(Uri.parse(path));
        exoplayer.prepare(mediaSource);

        exoplayer.seekTo(Star);
        exoplayer.setPlayWhenReady(true);

        // A reused player keeps the listener it got when it was built.
        if (newPlayer) exoplayer.addListener(new Player.EventListener() {

            @Override
            public void onTimelineChanged(Timeline timeline, @Nullable Object manifest, int reason) { }

            @Override
            public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) { }

            @Override
            public void onLoadingChanged(boolean isLoading) { }

            @Override
            public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {

                switch (playbackState){
                    // The spinner shows only while buffering.
                    case Player.STATE_BUFFERING:
                        progress.setVisibility(View.VISIBLE);
                        break;
                    case Player.STATE_READY:
                        progress.setVisibility(View.GONE);
                        break;
                }

            }

            @Override
            public void onRepeatModeChanged(int repeatMode) { }

            @Override
            public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) { }

            @Override
            public void onPlayerError(ExoPlaybackException e) {

                // The same file is re-prepared on the same player, and initializePlayer seeks to
                // whatever Star holds at that moment.
                if (isBehindLiveWindow(e)) {
                    // Re-initialize player at the live edge.
                    initializePlayer(file);
                }
                else {
                    // Other error types show no dialog.
                    switch (e.type){
                        case ExoPlaybackException.TYPE_SOURCE:
                            genERROR();
                            break;
                        case ExoPlaybackException.TYPE_RENDERER:
                            genERROR();
                            break;
                    }

                }

            }

            @Override
            public void onPositionDiscontinuity(int reason) { }

            @Override
            public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) { }

            //Save Current position
            @Override
            public void onSeekProcessed() {
                Star = (int) exoplayer.getCurrentPosition();
            }

        });

    }

    /**
     * Setting exoplayer to null makes the next initializePlayer build a fresh instance, from the
     * position kept in Star when the item has a known duration. A second call does nothing.
     */
    private void releasePlayer() {
        if (exoplayer != null) {
            // An unknown duration, as for live items, reads as negative, so Star keeps its
            // previous value.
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
     * Paused, ended and idle all count as not playing, so in those states the play/pause key sets
     * playWhenReady to true.
     */
    private boolean isPlaying() {
        return exoplayer != null && exoplayer.getPlaybackState() != Player.STATE_ENDED && exoplayer.getPlaybackState() != Player.STATE_IDLE && exoplayer.getPlayWhenReady();
    }

    /**
     * Only source errors are checked. The whole cause chain is walked, so a wrapped
     * BehindLiveWindowException still counts.
     */
    private static boolean isBehindLiveWindow(ExoPlaybackException e) {
        if (e.type != ExoPlaybackException.TYPE_SOURCE) { return false; }
        Throwable cause = e.getSourceException();
        while (cause != null) {
            if (cause instanceof BehindLiveWindowException) { return true; }
            cause = cause.getCause();
        }
        return false;
    }

    public boolean onContextItemSelected(MenuItem item) {

        return super.onContextItemSelected(item);
    }

    /**
     * Any touch shows the command bar and switches off the menu key for the rest of this activity.
     */
    public boolean onTouchEvent(MotionEvent ev) {
        visibleButton();
        Tactil = 1;
        return super.onTouchEvent(ev);
    }

    @Override
    protected void onResume() {
        super.onResume();
        //Cast
        try {
            // Re-reads the session so the handlers see any casting that continued while the
            // activity was paused.
            mCastSession = mSessionManager.getCurrentCastSession();
            mSessionManager.addSessionManagerListener(mSessionManagerListener);
        }
        catch (Exception ex){}

        // On API levels up to M the player lives between onResume and onPause; above M it lives
        // between onStart and onStop.
        if (Util.SDK_INT <= Build.VERSION_CODES.M) {
            if (file != null) {
                initializePlayer(file);
                // Items with controls come back paused.
                if (Commands == 1){
                    exoplayer.setPlayWhenReady(false);
                }
            }
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        //Cast
        try {
            // With mCastSession cleared, ItemClicked, onBackPressed and cast_seek treat the
            // activity as not casting until onResume.
            mSessionManager.removeSessionManagerListener(mSessionManagerListener);
            mCastSession = null;
        }
        catch (Exception ex){}

        if (Util.SDK_INT <= Build.VERSION_CODES.M) {
            releasePlayer();
        }

    }

    @Override
    public void onStart() {
        super.onStart();
        // On newer APIs the player released in onStop is built again here, unless Cast plays the
        // item.
        if (Util.SDK_INT > Build.VERSION_CODES.M && file != null && cast_bar.getVisibility() != View.VISIBLE) {
            initializePlayer(file);
            if (Commands == 1){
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

        // Stops the receiver too when a session is known, then stops the metrics loop before
        // closing.
        if (mCastSession != null){
            mSessionManager.endCurrentSession(true);
        }
        mHandler.removeCallbacksAndMessages(null);
        releasePlayer();
        finish();

    }

    @Override
    protected void onDestroy() {

        // Repeats the onBackPressed cleanup for other exits; releasePlayer does nothing on a
        // second call.
        if (mCastSession != null){
            mSessionManager.endCurrentSession(true);
        }
        mHandler.removeCallbacksAndMessages(null);
        releasePlayer();
        // The queue's dispatchers stop along with the activity.
        requestQueue.stop();
        super.onDestroy();

    }

    /**
     * Fetches an item by URL and, on a good reply, loads its fields, builds the menu and starts
     * playback. A reply with another code, JSON missing the Status fields, or a network failure
     * after retries opens conERROR, whose OK button closes the activity.
     */
    private void GetHttpAPI(String url) {

        StringRequest stringRequest = new StringRequest(url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                try {
                    JSONObject jsonRespuesta = new JSONObject(response);
                    code = Integer.parseInt(jsonRespuesta.getJSONObject("Status").getString("Code"));
                    Host = jsonRespuesta.getJSONObject("Status").getString("Host");
                    // Scheme comes from the request URL, not from the reply. MetricsAPI uses it to
                    // choose https or http.
                    Scheme = Uri.parse(url).getScheme();
                    Token = jsonRespuesta.getJSONObject("Status").getString("token");

                    // getString throws when token is missing, so that case reaches the
                    // JSONException catch rather than this test.
                    if (code == 200 && Token != null) {

                        //Obtiene información
                        JSONArray jsonArray = jsonRespuesta.getJSONArray("Items");
                        // Each item overwrites the same fields, so with several items the last
                        // one's values are kept, except that an empty title or stream leaves the
                        // earlier value.
                        for (int i = 0; i < jsonArray.length(); i++) {

                            IDitem = jsonArray.getJSONObject(i).getString("id");
                            // A missing type becomes Z, which is not TV, so such items get
                            // controls.
                            try {Type = jsonArray.getJSONObject(i).getString("type");} catch (Exception e) {Type = "Z";}
                            try {Title = jsonArray.getJSONObject(i).getString("title");} catch (Exception e) {Title = null;}
                            // star is seconds given as text. For example, 45 gives 45000 ms, and a
                            // missing or non-numeric value gives 0.
                            try {   Star = (Integer.parseInt(jsonArray.getJSONObject(i).getString("star"))* 1000);}
                            catch (Exception e) {Star = 0;}
                            try { Stream = jsonArray.getJSONObject(i).getString("stream"); } catch (Exception e) { Stream = null; }
                            try { Next = jsonArray.getJSONObject(i).getString("next"); } catch (Exception e) { Next = null; }
                            try { Previous = jsonArray.getJSONObject(i).getString("previous"); } catch (Exception e) { Previous = null; }
                            try { Captions = jsonArray.getJSONObject(i).getString("captions"); } catch (Exception e) { Captions = null; }
                            try { Lista = jsonArray.getJSONObject(i).getString("list"); } catch (Exception e) { Lista = null; }
                            // matches is a whole-string regex test, so only a type of exactly TV
                            // keeps the controller hidden.
                            if (Type.matches("TV") != true){
                                playerView.setUseController(true);
                                Commands = 1;
                            }
                            if (Title != null && !Title.isEmpty()){
                                titulo.setText(Title);
                            }
                            // Without a stream, the previous file stays and is what
                            // initializePlayer plays below.
                            if (Stream != null && !Stream.isEmpty()){ file = decodeBase64(Stream); }

                            //Decode Lista
                            if (Lista != null && !Lista.isEmpty()){
                                // list is read again as an array. Each entry needs url, name and
                                // now; otherwise getString throws and the JSONException path shows
                                // conERROR.
                                JSONArray jsonLista = jsonArray.getJSONObject(i).getJSONArray("list");
                                int COUNT = 0;
                                // index is the checked row, or -1 for none. For example, three
                                // entries with now true on the second give 1.
                                int index = -1;
                                String name = "";
                                String link = "";
                                String bnow = "";
                                MenuItems = new String[jsonLista.length()];
                                UrlItems = new String[jsonLista.length()];

                                for (int c = 0; c < jsonLista.length(); c++) {

                                    link = jsonLista.getJSONObject(c).getString("url");
                                    name = jsonLista.getJSONObject(c).getString("name");
                                    bnow = jsonLista.getJSONObject(c).getString("now");

                                    // An entry with an empty url still uses up a slot. COUNT grows
                                    // anyway, so that row stays null and the rows keep the list's
                                    // positions.
                                    if (link != null && !link.isEmpty()) {
                                        // now must be the exact text true. If several entries have
                                        // it, the last one is checked.
                                        if (bnow.equals("true") ) {
                                            index = COUNT;
                                        }
                                        MenuItems[COUNT] = name;
                                        UrlItems[COUNT] = link;
                                    }
                                                //index, lugar para selección de indicador
                                    MenuDialog.setSingleChoiceItems(MenuItems, index, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int item) {
                                            ItemClicked(UrlItems[item]);
                                            Toast.makeText(MainPlayer.this, "Cargando...", Toast.LENGTH_SHORT).show();
                                            dialog.dismiss();
                                        }
                                    });

                                    MenuDialog.setNegativeButton("Cancel", null);
                                    MenuDialog.create();

                                    COUNT ++;
                                }

                            }
                            else {
                                MenuDialog.setMessage("Sin Opciones Disponibles.");
                            }

                        } //for

                        try {
                            // itemLoaded = 1 turns on visibleButton. Until the first good response,
                            // the command bar is never shown.
                            itemLoaded = 1;
                            progress.setVisibility(View.VISIBLE);
                            // If initializePlayer throws, the error is only logged, and the
                            // spinner set just before stays visible.
                            initializePlayer(file);
                            visibleButton();
                        }
                        catch (Exception e){
                            Log.e( "MainPlayer", " exoplayer error " + e.toString());
                        }

                    }
                    else {
                        conERROR();
                    }

                } catch (JSONException e) {conERROR();}

            }

        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) { conERROR();
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("User-Agent", "Netvideo-APP");
                // The Cookie header carries the device model, manufacturer and SDK level.
                headers.put("Cookie", "version=" + Build.MODEL + "," + Build.MANUFACTURER + ", " + Build.VERSION.SDK_INT + "; type=android");
                return headers;
            }
        };
        // First timeout of 2000 ms and up to 5 retries. With the default multiplier of 1, the
        // timeout doubles on each retry: 2000, 4000, 8000 and so on.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(2000, 5, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Add the request to the RequestQueue.
        requestQueue.add(stringRequest);

    }

    /**
     * Turns the Base64 stream field into the URL text kept in file. The decoded bytes become a
     * String in the platform default charset.
     */
    private String decodeBase64(String coded){
        byte[] valueDecoded = new byte[0];
        try {
            valueDecoded = Base64.decode(coded.getBytes("UTF-8"), Base64.DEFAULT);
        } catch (UnsupportedEncodingException e) {}
        return new String(valueDecoded);
    }

    /**
     * Media keys act only when Commands is 1 and a local player exists, so not while casting.
     * Almost every path returns false, so the key stays unconsumed.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Every key, whether handled or not, shows the command bar.
        visibleButton();

        //Mensajes de consola android tv
        if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
            if (Commands != 1 || exoplayer == null){ return false; }
            if (isPlaying()){exoplayer.setPlayWhenReady(false);}else{ exoplayer.setPlayWhenReady(true);}
        }
        else if(keyCode == KeyEvent.KEYCODE_MEDIA_PLAY) {
            if (Commands != 1 || exoplayer == null){ return false; }
            exoplayer.setPlayWhenReady(true);
        }
        else if (keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE) {
            if (Commands != 1 || exoplayer == null){ return false; }
            exoplayer.setPlayWhenReady(false);
        }
        else if (keyCode == KeyEvent.KEYCODE_MEDIA_STOP) {
            if (Commands != 1 || exoplayer == null){ return false; }
            exoplayer.stop();
        }
        else if (keyCode == KeyEvent.KEYCODE_MENU) {
            if (Tactil == 0) {
                MenuDialog.show();
            }
        }
        else if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Ends casting, stops metrics and closes the activity through onBackPressed.
            onBackPressed();
        }
        else if (keyCode == KeyEvent.KEYCODE_MEDIA_NEXT) {
            // Loads the next item, or opens the menu when the reply gave none.
            if ( Next != null) {ItemClicked(Next); }else { MenuDialog.show(); } // NEXT
        }
        else if (keyCode == KeyEvent.KEYCODE_MEDIA_PREVIOUS) {
            if ( Previous != null) {ItemClicked(Previous); }else { MenuDialog.show(); } // PREVIOUS
        }

        try {
        // to forward 60 seconds
            if (keyCode == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD) {
                exoplayer.seekTo(exoplayer.getCurrentPosition() + 60000);
                return false;
            }
            // to rewind 60 seconds
            if (keyCode == KeyEvent.KEYCODE_MEDIA_REWIND) {
                exoplayer.seekTo(exoplayer.getCurrentPosition() - 60000);
                return false;
            }
            //to forward 60 seconds
            if (keyCode == KeyEvent.KEYCODE_MEDIA_SKIP_FORWARD) {
                exoplayer.seekTo(exoplayer.getCurrentPosition() + 60000);
                return false;
            }
            // to rewind 60 seconds
            if (keyCode == KeyEvent.KEYCODE_MEDIA_SKIP_BACKWARD) {
                exoplayer.seekTo(exoplayer.getCurrentPosition() - 60000);
                return false;
            }
        }
        catch (Exception e){
            return false;
        }

        // The audio track, captions, top menu and language keys all open the playlist menu.
        if (keyCode == KeyEvent.KEYCODE_MEDIA_AUDIO_TRACK) {
            MenuDialog.show();
        }

        if (keyCode == KeyEvent.KEYCODE_CAPTIONS) {
            MenuDialog.show();
        }

        if (keyCode == KeyEvent.KEYCODE_MEDIA_TOP_MENU) {
            MenuDialog.show();
        }

        if (keyCode == KeyEvent.KEYCODE_LANGUAGE_SWITCH) {
            MenuDialog.show();
        }

        // Any key other than navigate next or navigate previous returns false here.
        if (keyCode == KeyEvent.KEYCODE_NAVIGATE_NEXT) {
            if ( Next != null) {ItemClicked(Next); }else { MenuDialog.show(); } // NEXT
        }
        else if (keyCode == KeyEvent.KEYCODE_NAVIGATE_PREVIOUS) {
            if ( Previous != null) {ItemClicked(Previous); }else { MenuDialog.show(); } // PREVIOUS
        }
        else {
            return false;
        }

        // Every return in this method is false.
        return false;
    }

    /**
     * Used for fetch failures. OK releases the player and closes the activity.
     */
    private void conERROR() {
        AlertDialog alertDialog = new AlertDialog.Builder(MainPlayer.this).create();
        alertDialog.setTitle("No podemos obtener Datos.");
        alertDialog.setMessage("Por favor, revisa la configuración o comprueba si estas conectado.");
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                            try{ releasePlayer(); }catch (Exception e){}
                            try{ onBackPressed(); }catch (Exception e){}

                    }
                });
        alertDialog.show();
    }

    /**
     * Used for source and renderer errors. Yes re-prepares the same file on the existing player
     * from Star; No releases the player and closes the activity.
     */
    private void genERROR() {
        AlertDialog alertDialog = new AlertDialog.Builder(MainPlayer.this).create();
        alertDialog.setTitle("Error al reproducir el contenido.");
        alertDialog.setMessage("¿Quieres intentar nuevamente?");
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "SI",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        initializePlayer(file);
                    }
                });

        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "NO",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        try{ releasePlayer(); }catch (Exception e){}
                        try{ onBackPressed(); }catch (Exception e){}
                    }
                });
        alertDialog.show();
    }

    /**
     * Shows the bar and restarts the hide timer. Because the pending runnable is removed first,
     * inputs at 0 s and 3 s hide the bar at 8 s, not at 5 s.
     */
    private void visibleButton() {

        if (itemLoaded == 1) {
            commandBarT.setVisibility(View.VISIBLE);
            myHandler.removeCallbacks(myRunnable);
            myHandler.postDelayed(myRunnable, TIME_TO_WAIT );
        }

    }

    // Cast IMP
    private void ItemClicked(String url){

        // Casting is ended first so the new item plays locally. GetHttpAPI then fetches the item
        // and starts it.
        if (mCastSession != null){
            mSessionManager.endCurrentSession(true); //release Cast..
        }
        GetHttpAPI(url);

    }

   static int vari;

    /**
     * Reports progress in seconds. Cast position is used when a session is connected, otherwise
     * local position, but only when both duration and position are positive. If neither source
     * applies, the last currentSeconds and totalSeconds are sent again.
     */
    private void MetricsAPI() {

        // Nothing is reported until a stream URL has been decoded.
        if (file != null) {
            try {

                // A connected Cast session takes precedence over local playback.
                if (mCastSession != null && mCastSession.isConnected()) {
                    try {
                        Star = (int) mCastSession.getRemoteMediaClient().getApproximateStreamPosition();
                        // Star stays in milliseconds for resuming, while currentSeconds is whole
                        // seconds, so 125400 gives 125.
                        currentSeconds = (Star / 1000);
                        // The duration is cast to int before dividing, so 5400000 ms gives 5400.
                        totalSeconds = ((int)mCastSession.getRemoteMediaClient().getStreamDuration() / 1000);
                    }
                    catch (Exception e){}
                }

                else if (exoplayer.getDuration() > 0 && exoplayer.getCurrentPosition() > 0) {
                    Star = (int) exoplayer.getCurrentPosition();
                    currentSeconds = (Star / 1000);
                    totalSeconds = (int) (exoplayer.getDuration() / 1000);
                }

                // The patch value is the file name without its extension, so a URL ending
                // movie.m3u8 gives movie. If the last segment has no dot, substring throws and
                // this report is skipped.
                String link = file.substring(file.lastIndexOf("/")+1, file.length());
                link = link.substring(0, link.lastIndexOf("."));

                // Only an https request URL gives https. Any other scheme, or none, gives http.
                String scheme = "https".equalsIgnoreCase(Scheme) ? "https" : "http";
                // Type is added as a bare flag and the rest as key=value pairs; none of the values
                // are URL-encoded here.
                String url = scheme+"://"+Host+"/APP/?metrics&"+Type+"&item="+IDitem+"&current="+currentSeconds+"&total="+totalSeconds+"&patch="+link+"&token="+Token;

                // Both the response and any failure are ignored; the next pass reports again.
                StringRequest stringRequest = new StringRequest(url, new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }
                }
                ) {
                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError {
                        Map<String, String>  headers = new HashMap<String, String>();
                        headers.put("User-Agent", "Netvideo-APP");
                        headers.put("Cookie", "version="+Build.MODEL+","+Build.MANUFACTURER+", "+ Build.VERSION.SDK_INT +"; type=android");
                        return headers;
                    }
                };

                // First timeout of 1000 ms and 2 retries, doubling each time: 1000, 2000, 4000.
                stringRequest.setRetryPolicy(new DefaultRetryPolicy(1000, 2, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                requestQueue.add(stringRequest);

            }
            catch (Exception e){
            }


            }
        }


}
