/*
 * Keeps audio playback alive as a foreground service. Callers push the track state through enviar
 * as an ESTADO intent, onStartCommand copies it into the title, artist, cover, playing and
 * position fields, and publishState pushes those fields to the media session and rebuilds the
 * media-style notification. Notification buttons come back as CONTROLE intents built by
 * controlIntent, and handleControl updates the playing flag and forwards the action to the static
 * controller on the main handler. onCreate must run before any publishing, because it creates the
 * channel, the session holder and the locks that publishState, setLocksHeld and onDestroy read.
 * The static running flag is set in onCreate and cleared in onDestroy, and lets enviar decide
 * whether to start the service at all.
 */
package br.com.jalrolia.musica;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Icon;
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.PowerManager;
import android.os.RemoteException;
import android.os.SystemClock;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;

import androidx.core.graphics.drawable.IconCompat;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import unnamed.ArrayConstants;
import unnamed.MediaSessionHandler;
import unnamed.MediaSessionCallback;
import unnamed.MetadataTypes;
import unnamed.ArraySet;
import unnamed.PlaybackStateApi21;
import unnamed.PlaybackStateApi22;
import unnamed.ServiceStarter;
import unnamed.DefaultSessionCallback;
import unnamed.ControllerCallback;
import unnamed.DelayedAction;
import unnamed.SessionImpl;
import unnamed.NotificationAction;
import unnamed.ActionRunnable;
import unnamed.SessionImplApi28;
import unnamed.MediaStyleApi;
import unnamed.MediaStyleApi34;
import unnamed.SessionImplApi29;
import unnamed.NotificationBuilder;
import unnamed.SessionHolder;
import unnamed.NotificationApi31;
import unnamed.HttpConfigBuilder;
import unnamed.HttpClient;
import unnamed.Logger;
import unnamed.DownloadClient;

// Serviço em primeiro plano que mantém a música tocando com a tela bloqueada.
// O estado (títulos, capa, posição) chega pela ação "br.com.jalrolia.musica.ESTADO";
// os botões da notificação chegam pela ação "br.com.jalrolia.musica.CONTROLE".
public class ServicoMusica extends Service {

    /**
     * onStartCommand matches both action strings with equals, so the intents built in enviar and
     * controlIntent must carry exactly these values to reach their branches.
     */
    static final String ACTION_ESTADO = "br.com.jalrolia.musica.ESTADO";
    static final String ACTION_CONTROLE = "br.com.jalrolia.musica.CONTROLE";
    /**
     * The same channel id is used when the channel is created in onCreate and when the
     * notification is built in publishState, so the two must stay identical.
     */
    static final String CANAL = "musica";
    /**
     * The notification ID is used by startForeground, by the notify fallback and by cancel in
     * onTaskRemoved and in the auto-stop. All of them must use the same value, or the fallback
     * notification is never removed.
     */
    public static final int ID = 7;

    // Agendado quando a música está pausada: roda 30 min depois, se não for cancelado antes.
    public final DelayedAction autoStopRunnable = new DelayedAction(this, 2);

    // Entrega o estado ao serviço. Sem música tocando e sem serviço rodando,
    // não abre o serviço.
    public static void enviar(Context contexto, String titulo, String artista,
                       String capa, boolean tocando, double posicaoSegundos, double duracaoSegundos) {
        // Seconds become milliseconds by multiplying and truncating, e.g. 12.3456 s gives 12345
        // ms; by the Java cast rules NaN becomes 0 and values past the long range saturate.
        Intent intent = new Intent(contexto, ServicoMusica.class)
            .setAction(ACTION_ESTADO)
            .putExtra("titulo", titulo)
            .putExtra("artista", artista)
            .putExtra("capa", capa)
            .putExtra("tocando", tocando)
            .putExtra("pos", (long) (posicaoSegundos * 1000))
            .putExtra("dur", (long) (duracaoSegundos * 1000));
        // With the service stopped and nothing playing, the intent is dropped entirely, so a
        // paused state sent before the first play never arrives. Once the service is running,
        // every state reaches the live instance.
        if (running || tocando) {
            try {
                // Serviço ainda parado e a música começando: sobe direto como
                // serviço de primeiro plano.
                if (tocando && !running) {
                    // On API 26 and up the first start goes through
                    // ServiceStarter.startForegroundCompat. The ESTADO branch of onStartCommand
                    // then calls publishState, which reaches startForeground.
                    if (android.os.Build.VERSION.SDK_INT >= 26) {
                        ServiceStarter.startForegroundCompat(contexto, intent);
                    } else {
                        contexto.startService(intent);
                    }
                } else {
                    // Reaching this branch means running is true, because the outer test passed
                    // and the first start case was ruled out, so a plain start only delivers the
                    // intent to the existing instance.
                    contexto.startService(intent);
                }
            } catch (Exception e) {
                // Se falhar, tenta o startService comum.
                try {
                    contexto.startService(intent);
                } catch (Exception e2) {
                    // Sem como iniciar agora; o próximo estado tenta de novo.
                }
            }
        }
    }

    /**
     * Main-looper handler shared by the forwarded control actions and the auto-stop. onDestroy
     * clears everything queued on it with a null token.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final HttpClient downloader = new HttpClient(new HttpConfigBuilder());
    // Recebe os comandos de controle; sem ele, "play" abre o app.
    public static volatile MediaSessionHandler controller;
    /**
     * Filled at the end of session setup in onCreate. first is read as the SessionImpl, second as
     * the DownloadClient whose value is the MediaControllerCompat used for media buttons, and
     * third starts as an empty list.
     */
    public SessionHolder sessionHolder;
    /**
     * Non-null once onCreate has run. wifiLock stays null when no WifiManager is available, and
     * setLocksHeld checks for that.
     */
    public PowerManager.WakeLock wakeLock;
    public WifiManager.WifiLock wifiLock;
    /**
     * Only used while capaUrl equals capaUrlImagem, so a bitmap from an earlier track is never
     * shown after the cover URL changes.
     */
    public Bitmap albumArt;
    /**
     * Set only after startForeground succeeds. Until then, any intent that matches no branch,
     * including the null intent of a sticky restart, republishes the state.
     */
    public boolean foregroundStarted;
    // Verdadeiro entre onCreate e onDestroy.
    public static volatile boolean running;
    /**
     * This default matches the fallback in onStartCommand, so a missing or empty title always
     * shows the same text.
     */
    public String titulo = "Música Exemplo";
    public String artista = "";
    public String capaUrl = "";
    // URL da capa cuja imagem já está em `albumArt`.
    public String capaUrlImagem = "";
    /**
     * posicao and duracao hold milliseconds, because enviar multiplies the seconds by 1000 before
     * sending.
     */
    public boolean tocando;
    public long posicao, duracao;

    @Override
    public final IBinder onBind(Intent intent) {
        // Binding is refused, so every interaction with the service goes through startService
        // intents.
        return null;
    }

    // Canal silencioso (IMPORTANCE_LOW): exibe só os controles, sem som ao postar.
    @Override
    public final void onCreate() {
        super.onCreate();
        // The flag is raised first, so an enviar call that happens while the service is being
        // created takes the plain startService path.
        running = true;
        // Creating a channel whose id already exists updates its name and description but keeps
        // the importance the user may have changed.
        if (Build.VERSION.SDK_INT >= 26) {
            android.app.NotificationManager nm = (android.app.NotificationManager)
                getSystemService(NOTIFICATION_SERVICE);
            android.app.NotificationChannel canal = new android.app.NotificationChannel(
                CANAL, "Reprodução de música", android.app.NotificationManager.IMPORTANCE_LOW);
            canal.setDescription("Controles da música tocando");
            canal.setShowBadge(false);
            nm.createNotificationChannel(canal);
        }
        // Sessão de mídia, criada aqui e mantida enquanto o serviço existir.
        SessionHolder sessao = new SessionHolder();
        sessao.third = new ArrayList<>();
        boolean semTag = TextUtils.isEmpty("MusicaExemplo");
        PendingIntent receptorBotao = null;
        if (semTag) {
            Logger.error("tag must not be null or empty");
            throw null;
        }
        // Procura o único receptor de botões de mídia registrado neste pacote.
        Intent consultaBotao = new Intent(Intent.ACTION_MEDIA_BUTTON);
        // Restricting the query to this package keeps receivers from other apps out of the count.
        consultaBotao.setPackage(getPackageName());
        List<ResolveInfo> receptores = getPackageManager().queryBroadcastReceivers(consultaBotao, 0);
        ComponentName receptor;
        // Only exactly one match yields a receiver component. Zero matches, or more than one
        // (which also logs a warning), leave it null, and the session then gets a null media
        // button receiver.
        if (receptores.size() == 1) {
            ResolveInfo info = receptores.get(0);
            ActivityInfo activityInfo;
            receptor = new ComponentName((activityInfo = info.activityInfo).packageName, activityInfo.name);
        } else {
            if (receptores.size() > 1) {
                Log.w("MediaButtonReceiver",
                        "More than one BroadcastReceiver that handles android.intent.action.MEDIA_BUTTON was found, returning null.");
            }
            receptor = null;
        }
        if (receptor == null) {
            Log.w("MediaSessionCompat", "Couldn't find a unique registered media button receiver in the given context.");
        }
        if (receptor != null) {
            Intent intentBotao = new Intent(Intent.ACTION_MEDIA_BUTTON);
            intentBotao.setComponent(receptor);
            // From API 31 a PendingIntent must declare its mutability, otherwise creation throws,
            // so FLAG_MUTABLE is passed there and 0 on older versions.
            receptorBotao = PendingIntent.getBroadcast(this, 0, intentBotao,
                    Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_MUTABLE : 0);
        }
        // The session implementation is picked by API level. Every later use casts sessao.first to
        // SessionImpl, so each choice has to be that type or a subclass of it.
        int sdk = Build.VERSION.SDK_INT;
        if (sdk >= 29) {
            sessao.first = new SessionImplApi29(this);
        } else if (sdk >= 28) {
            sessao.first = new SessionImplApi28(this);
        } else {
            sessao.first = new SessionImpl(this);
        }
        // Falls back to the main looper when the calling thread has no looper of its own.
        Handler handlerSessao = new Handler(Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper());
        DefaultSessionCallback callbackPadrao = new DefaultSessionCallback();
        ((SessionImpl) sessao.first).setCallback(callbackPadrao, handlerSessao);
        ((SessionImpl) sessao.first).session.setMediaButtonReceiver(receptorBotao);
        // Wraps the session token. onStartCommand takes its value as the MediaControllerCompat
        // that receives headset key events.
        sessao.second = new DownloadClient(this, ((SessionImpl) sessao.first).token);
        // Static, so it is computed once per process: 320 dp is converted to pixels and rounded.
        // At density 3.0 this gives 960 + 0.5, truncated to 960.
        if (SessionHolder.maxBitmapSize == 0) {
            SessionHolder.maxBitmapSize = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 320.0F,
                    getResources().getDisplayMetrics()) + 0.5F);
        }
        sessionHolder = sessao;
        // Replaces the default callback set just above. new Handler() binds to the current
        // thread's looper, which for a Service lifecycle call is the main thread.
        MediaSessionCallback callback = new MediaSessionCallback(this);
        ((SessionImpl) sessao.first).setCallback(callback, new Handler());
        // Request code 1 keeps this PendingIntent separate from the notification's content intent,
        // which uses code 0 for the same activity intent.
        Intent abrirApp = new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent atividade = PendingIntent.getActivity(this, 1, abrirApp,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        ((SessionImpl) sessionHolder.first).session.setSessionActivity(atividade);
        ((SessionImpl) sessionHolder.first).session.setActive(true);
        Iterator iterator = ((ArrayList) sessionHolder.third).iterator();
        if (iterator.hasNext()) {
            iterator.next().getClass();
            throw new ClassCastException();
        }
        // Locks parciais: mantêm a CPU e o Wi-Fi acordados com a tela bloqueada.
        wakeLock = ((PowerManager) getSystemService(POWER_SERVICE))
            .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MusicaExemplo:tocando");
        // Without reference counting, one release frees the lock no matter how many times it was
        // acquired, so repeated publishState calls never pile up holds.
        wakeLock.setReferenceCounted(false);
        android.net.wifi.WifiManager wm = (android.net.wifi.WifiManager)
            getApplicationContext().getSystemService(WIFI_SERVICE);
        if (wm != null) {
            wifiLock = wm.createWifiLock(android.net.wifi.WifiManager.WIFI_MODE_FULL_HIGH_PERF,
                "MusicaExemplo:wifi");
            wifiLock.setReferenceCounted(false);
        }
    }

    @Override
    public final void onDestroy() {
        // Cleared first, so enviar stops starting the service while teardown is in progress.
        running = false;
        setLocksHeld(false);
        // The null token removes every pending callback, including autoStopRunnable and queued
        // controller actions, so none of them runs on a destroyed service.
        handler.removeCallbacksAndMessages(null);
        SessionHolder sessao = sessionHolder;
        if (sessao != null) {
            ((SessionImpl) sessao.first).session.setActive(false);
            Iterator iterator = ((ArrayList) sessao.third).iterator();
            if (iterator.hasNext()) {
                iterator.next().getClass();
                throw new ClassCastException();
            }
            SessionImpl impl = (SessionImpl) sessionHolder.first;
            MediaSession sessaoFwk = impl.session;
            // Kills the callback list that the broadcast loop in publishState walks, so registered
            // controllers receive no further state updates.
            impl.callbacks.kill();
            // Only on API 27, the framework session's private mCallback handler is read by
            // reflection and emptied. Any failure, such as a missing field, is logged and release
            // continues.
            if (Build.VERSION.SDK_INT == 27) {
                // Limpa o handler interno da sessão antes de liberá-la.
                try {
                    Field campo = sessaoFwk.getClass().getDeclaredField("mCallback");
                    campo.setAccessible(true);
                    Handler callbackHandler = (Handler) campo.get(sessaoFwk);
                    if (callbackHandler != null) {
                        callbackHandler.removeCallbacksAndMessages(null);
                    }
                } catch (Exception e) {
                    Log.w("MediaSessionCompat", "Exception happened while accessing MediaSession.mCallback.", e);
                }
            }
            // The callback is detached and the session reference cleared before release, so no
            // session callback reaches this service after it is gone.
            sessaoFwk.setCallback(null);
            impl.extraBinder.sessionRef.set(null);
            sessaoFwk.release();
        }
        super.onDestroy();
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        // Intents are dispatched by action. Every path returns START_STICKY except a media button
        // intent without a KeyEvent, which returns START_STICKY_COMPATIBILITY.
        if (intent != null && Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
            // Botões de mídia (fone etc.): despacha o KeyEvent pela sessão de mídia.
            SessionHolder sessao = sessionHolder;
            if (sessao != null && Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())
                    && intent.hasExtra(Intent.EXTRA_KEY_EVENT)) {
                KeyEvent keyEvent = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                DownloadClient controlador = (DownloadClient) sessao.second;
                // A media button intent that has the extra but holds a null KeyEvent is logged and
                // nothing is dispatched.
                if (keyEvent == null) {
                    Logger.error("KeyEvent may not be null");
                    return START_STICKY_COMPATIBILITY;
                }
                ((MediaControllerCompat) controlador.value).controller.dispatchMediaButtonEvent(keyEvent);
            }
        } else if (intent != null && ACTION_CONTROLE.equals(intent.getAction())) {
            // A missing "acao" extra arrives as null, and handleControl ignores it.
            handleControl(intent.getStringExtra("acao"));
        } else if (intent != null && ACTION_ESTADO.equals(intent.getAction())) {
            // Missing or empty strings fall back to defaults. For example, an intent without
            // "capa" leaves capaUrl empty, so publishState neither shows cover art nor starts a
            // download.
            String t = intent.getStringExtra("titulo");
            titulo = (t == null || t.isEmpty()) ? "Música Exemplo" : t;
            String ar = intent.getStringExtra("artista");
            artista = (ar == null || ar.isEmpty()) ? "" : ar;
            String c = intent.getStringExtra("capa");
            capaUrl = (c == null || c.isEmpty()) ? "" : c;
            // Missing extras default to paused and zero milliseconds.
            tocando = intent.getBooleanExtra("tocando", false);
            posicao = intent.getLongExtra("pos", 0L);
            duracao = intent.getLongExtra("dur", 0L);
            publishState();
        } else if (!foregroundStarted) {
            publishState();
        }
        // START_STICKY asks the system to recreate the service after it is killed. The restart
        // delivers a null intent, which lands in the branch above.
        return START_STICKY;
    }

    // Publica metadados e estado na sessão de mídia e posta a notificação de primeiro plano.
    public final void publishState() {
        // metadados.value is the Bundle that becomes the MediaMetadataCompat further down.
        DownloadClient metadados = new DownloadClient(5);
        metadados.putText("android.media.metadata.TITLE", titulo);
        metadados.putText("android.media.metadata.ARTIST", artista);
        long dur = duracao;
        // A duration of zero or less (unknown) leaves the key out instead of publishing 0.
        if (dur > 0L) {
            MetadataTypes tipos = MediaMetadataCompat.METADATA_KEYS_TYPE;
            // Tipo 0 = long.
            if (tipos.containsKey("android.media.metadata.DURATION")
                    && tipos.get("android.media.metadata.DURATION") != 0) {
                Logger.error("The android.media.metadata.DURATION key cannot be used to put a long");
                return;
            }
            ((Bundle) metadados.value).putLong("android.media.metadata.DURATION", dur);
        }
        // If a new URL has arrived while albumArt still holds the old track's bitmap,
        // capaUrlImagem no longer matches, so the art is left out until the download at the end of
        // this method completes.
        if (albumArt != null && capaUrl.equals(capaUrlImagem)) {
            Bitmap capa = albumArt;
            MetadataTypes tipos = MediaMetadataCompat.METADATA_KEYS_TYPE;
            // Tipo 2 = bitmap.
            if (tipos.containsKey("android.media.metadata.ALBUM_ART")
                    && tipos.get("android.media.metadata.ALBUM_ART") != 2) {
                Logger.error("The android.media.metadata.ALBUM_ART key cannot be used to put a Bitmap");
                return;
            }
            ((Bundle) metadados.value).putParcelable("android.media.metadata.ALBUM_ART", capa);
        }
        MediaMetadataCompat metadata = new MediaMetadataCompat((Bundle) metadados.value);
        SessionImpl sessao = (SessionImpl) sessionHolder.first;
        // The compat metadata is kept on the session implementation, and the framework copy is
        // pushed to the framework session.
        sessao.metadata = metadata;
        MediaSession sessaoFwk = sessao.session;
        // The framework MediaMetadata is built once through a Parcel round trip and cached in
        // `frameworkMetadata`.
        if (metadata.frameworkMetadata == null) {
            // The data position is rewound to 0 after writing so that the read starts at the
            // beginning, and the parcel is recycled back to the pool afterwards.
            Parcel parcel = Parcel.obtain();
            metadata.writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            metadata.frameworkMetadata = MediaMetadata.CREATOR.createFromParcel(parcel);
            parcel.recycle();
        }
        sessaoFwk.setMetadata(metadata.frameworkMetadata);

        SessionImpl sessaoEstado = (SessionImpl) sessionHolder.first;
        ArrayList acoesCustom = new ArrayList<>();
        boolean tocandoAgora = tocando;
        // When paused, speed 0 stops the system from extrapolating the position. While playing,
        // position at time t is pos + (t - agora) * speed, e.g. 60000 ms at update and 5000 ms
        // later gives 65000 ms.
        int estado = tocandoAgora ? PlaybackState.STATE_PLAYING : PlaybackState.STATE_PAUSED;
        long pos = posicao;
        float velocidade = tocandoAgora ? 1.0F : 0.0F;
        // elapsedRealtime is the clock that playback position extrapolation is measured against.
        long agora = SystemClock.elapsedRealtime();
        // 567 = STOP | PAUSE | PLAY | SKIP_TO_PREVIOUS | SKIP_TO_NEXT | PLAY_PAUSE.
        PlaybackStateCompat estadoReproducao = new PlaybackStateCompat(estado, pos, 0L, velocidade, 567L, 0, null,
                agora, acoesCustom, -1L, null);
        sessaoEstado.playbackState = estadoReproducao;
        // The broadcast runs under the session lock, counting down from the last index. A
        // controller that throws RemoteException is skipped so the rest still get notified, and
        // finishBroadcast must always follow beginBroadcast.
        synchronized (sessaoEstado.lock) {
            for (int idx = sessaoEstado.callbacks.beginBroadcast() - 1; idx >= 0; idx--) {
                ControllerCallback ouvinte = (ControllerCallback) sessaoEstado.callbacks.getBroadcastItem(idx);
                try {
                    ouvinte.onPlaybackStateChanged(estadoReproducao);
                } catch (RemoteException ignored) {
                }
            }
            sessaoEstado.callbacks.finishBroadcast();
        }
        MediaSession sessaoFwkEstado = sessaoEstado.session;
        // The framework PlaybackState is built once and cached in `mStateFwk`.
        if (estadoReproducao.mStateFwk == null) {
            PlaybackState.Builder estadoBuilder = PlaybackStateApi21.createBuilder();
            PlaybackStateApi21.setState(estadoBuilder, estadoReproducao.mState, estadoReproducao.mPosition,
                    estadoReproducao.mSpeed, estadoReproducao.mUpdateTime);
            PlaybackStateApi21.setBufferedPosition(estadoBuilder, estadoReproducao.mBufferedPosition);
            PlaybackStateApi21.setActions(estadoBuilder, estadoReproducao.mActions);
            PlaybackStateApi21.setErrorMessage(estadoBuilder, estadoReproducao.mErrorMessage);
            for (PlaybackStateCompat.CustomAction acaoCustom : estadoReproducao.mCustomActions) {
                PlaybackState.CustomAction.Builder acaoCustomBuilder = PlaybackStateApi21.createCustomActionBuilder(
                        acaoCustom.mAction, acaoCustom.mName, acaoCustom.mIcon);
                PlaybackStateApi21.setCustomActionExtras(acaoCustomBuilder, acaoCustom.mExtras);
                PlaybackStateApi21.addCustomAction(estadoBuilder, PlaybackStateApi21.buildCustomAction(acaoCustomBuilder));
            }
            PlaybackStateApi21.setActiveQueueItemId(estadoBuilder, estadoReproducao.mActiveItemId);
            PlaybackStateApi22.setExtras(estadoBuilder, estadoReproducao.mExtras);
            estadoReproducao.mStateFwk = PlaybackStateApi21.build(estadoBuilder);
        }
        sessaoFwkEstado.setPlaybackState(estadoReproducao.mStateFwk);

        // Notificação: tela de bloqueio, barra do sistema e controles.
        android.app.PendingIntent baixaAbrir = android.app.PendingIntent.getActivity(this, 0,
            new android.content.Intent(this, MainActivity.class)
                .addFlags(android.content.Intent.FLAG_ACTIVITY_SINGLE_TOP),
            android.app.PendingIntent.FLAG_IMMUTABLE
                | android.app.PendingIntent.FLAG_UPDATE_CURRENT);
        // The compat builder fields are filled by hand here and copied into a framework
        // Notification.Builder further down.
        NotificationBuilder nb = new NotificationBuilder();
        ArrayList acoes = new ArrayList<>();
        nb.actions = acoes;
        nb.personList = new ArrayList<>();
        nb.invisibleActions = new ArrayList<>();
        nb.showWhen = true;
        nb.visibility = Notification.VISIBILITY_PRIVATE;
        Notification notification = new Notification();
        nb.notification = notification;
        nb.context = this;
        nb.channelId = CANAL;
        notification.when = System.currentTimeMillis();
        notification.audioStreamType = Notification.STREAM_DEFAULT;
        nb.people = new ArrayList<>();
        nb.allowSystemGeneratedContextualActions = true;
        notification.icon = R.drawable.ic_notif;
        String tituloAtual = titulo;
        CharSequence tituloTexto = tituloAtual;
        // Text longer than 5120 characters is cut, e.g. a 6000-character title keeps its first
        // 5120. The same limit applies to the artist below.
        nb.title = tituloTexto != null && tituloAtual.length() > 5120 ? tituloAtual.subSequence(0, 5120) : tituloTexto;
        String artistaAtual = artista;
        CharSequence artistaTexto = artistaAtual;
        nb.text = artistaTexto != null && artistaAtual.length() > 5120 ? artistaAtual.subSequence(0, 5120) : artistaTexto;
        nb.contentIntent = baixaAbrir;
        // flagsAlertaUnico is the original flags plus ONLY_ALERT_ONCE, so reposting on every state
        // change does not alert again. Starting from 0, playing gives ONGOING|ONLY_ALERT_ONCE and
        // paused gives only ONLY_ALERT_ONCE.
        int flagsOriginais = notification.flags;
        int flagsAlertaUnico = notification.flags = flagsOriginais | Notification.FLAG_ONLY_ALERT_ONCE;
        nb.showWhen = false;
        // Fixa a notificação enquanto toca e libera o swipe quando pausa.
        if (tocando) {
            notification.flags = flagsOriginais | Notification.FLAG_ONGOING_EVENT | Notification.FLAG_ONLY_ALERT_ONCE;
        } else {
            notification.flags = flagsAlertaUnico & ~Notification.FLAG_ONGOING_EVENT;
        }
        // Overrides the PRIVATE visibility set earlier, so the full controls appear on the lock
        // screen.
        nb.visibility = Notification.VISIBILITY_PUBLIC;
        nb.category = "transport";
        // A swipe, which is possible only while paused because ongoing is cleared then, sends a
        // "pause" control.
        notification.deleteIntent = controlIntent("pause", 13);
        // Request codes 10 to 13 must stay distinct. All four intents share the same component and
        // action, and extras are not part of PendingIntent identity, so reusing a code would merge
        // them and FLAG_UPDATE_CURRENT would overwrite "acao" with the last value.
        android.app.PendingIntent prevCtrl = controlIntent("anterior", 10);
        acoes.add(new NotificationAction(R.drawable.ic_anterior, "Anterior", prevCtrl));
        boolean playing = tocando;
        int iconePlay = playing ? R.drawable.ic_pausa : R.drawable.ic_play;
        String rotuloPlay = playing ? "Pausar" : "Tocar";
        // The middle button sends the opposite of the current state: "pause" while playing, "play"
        // while paused.
        android.app.PendingIntent playCtrl = controlIntent(!playing ? "play" : "pause", 11);
        acoes.add(new NotificationAction(iconePlay, rotuloPlay, playCtrl));
        android.app.PendingIntent nextCtrl = controlIntent("proxima", 12);
        acoes.add(new NotificationAction(R.drawable.ic_proxima, "Próxima", nextCtrl));
        // Estilo de mídia ligado à sessão, com os três botões na visão compacta.
        SessionHolder estilo = new SessionHolder();
        estilo.second = null;
        estilo.third = ((SessionImpl) sessionHolder.first).token;
        // Indices 0, 1 and 2 refer to the order of acoes.add above (previous, play/pause, next),
        // so reordering those calls changes the compact view.
        estilo.second = new int[]{0, 1, 2};
        nb.setStyle(estilo);
        if (albumArt != null && capaUrl.equals(capaUrlImagem)) {
            Bitmap capa = albumArt;
            IconCompat iconeGrande;
            if (capa == null) {
                iconeGrande = null;
            } else {
                // Below API 27 an oversized cover is scaled to the resource limits. For example,
                // 1024x512 with 256x256 limits gives min(0.25, 0.5) = 0.25 and a 256x128 result.
                // Math.max(1, ...) avoids division by zero, and ceil keeps a side from rounding
                // down to 0.
                if (Build.VERSION.SDK_INT < 27) {
                    // Reduz a capa ao tamanho máximo do ícone grande.
                    Resources resources = getResources();
                    int maxLargura = resources.getDimensionPixelSize(R.dimen.compat_notification_large_icon_max_width);
                    int maxAltura = resources.getDimensionPixelSize(R.dimen.compat_notification_large_icon_max_height);
                    if (capa.getWidth() > maxLargura || capa.getHeight() > maxAltura) {
                        double escala = Math.min((double) maxLargura / Math.max(1, capa.getWidth()),
                                (double) maxAltura / Math.max(1, capa.getHeight()));
                        capa = Bitmap.createScaledBitmap(capa, (int) Math.ceil(capa.getWidth() * escala),
                                (int) Math.ceil(capa.getHeight() * escala), true);
                    }
                }
                iconeGrande = new IconCompat(1);
                iconeGrande.bitmap = capa;
            }
            nb.largeIcon = iconeGrande;
        }
        Bundle extrasNotif = new Bundle();
        ServicoMusica contexto = nb.context;
        ArrayList pessoas = nb.people;
        ArrayList listaPessoas = nb.personList;
        String canal = nb.channelId;
        ArrayList invisiveis = nb.invisibleActions;
        Notification.Builder builder;
        // The channel constructor exists only from API 26; older versions build without a channel.
        if (Build.VERSION.SDK_INT >= 26) {
            builder = new Notification.Builder(contexto, canal);
        } else {
            builder = new Notification.Builder(contexto);
        }
        Notification base = nb.notification;
        // Ongoing, only-alert-once and auto-cancel are derived from the flag bits set above, so
        // the paused or playing choice reaches the builder through base.flags.
        builder.setWhen(base.when).setSmallIcon(base.icon, base.iconLevel).setContent(base.contentView)
                .setTicker(base.tickerText, null).setVibrate(base.vibrate)
                .setLights(base.ledARGB, base.ledOnMS, base.ledOffMS)
                .setOngoing((base.flags & Notification.FLAG_ONGOING_EVENT) != 0)
                .setOnlyAlertOnce((base.flags & Notification.FLAG_ONLY_ALERT_ONCE) != 0)
                .setAutoCancel((base.flags & Notification.FLAG_AUTO_CANCEL) != 0).setDefaults(base.defaults)
                .setContentTitle(nb.title).setContentText(nb.text)
                .setContentInfo(null).setContentIntent(nb.contentIntent).setDeleteIntent(base.deleteIntent)
                .setFullScreenIntent(null, (base.flags & Notification.FLAG_HIGH_PRIORITY) != 0).setNumber(0)
                .setProgress(0, 0, false);
        IconCompat iconeNotif = nb.largeIcon;
        // No matching cover art leaves the large icon null.
        builder.setLargeIcon(iconeNotif == null ? null : iconeNotif.toIcon(contexto));
        builder.setSubText(null).setUsesChronometer(false).setPriority(0);
        // An action that has only a resource id gets its IconCompat created on first use. The
        // action's extras are copied into a new Bundle, so the action's own bundle is not
        // modified.
        for (NotificationAction acao : (ArrayList<NotificationAction>) nb.actions) {
            if (acao.icon == null) {
                int iconRes = acao.iconRes;
                if (iconRes != 0) {
                    acao.icon = IconCompat.createWithResource(iconRes);
                }
            }
            IconCompat iconeAcao = acao.icon;
            boolean respostas = acao.allowGeneratedReplies;
            Bundle extrasAcao = acao.extras;
            Icon icone = iconeAcao != null ? iconeAcao.toIcon(null) : null;
            Notification.Action.Builder acaoBuilder = new Notification.Action.Builder(icone, acao.title,
                    acao.actionIntent);
            Bundle bundleAcao;
            if (extrasAcao != null) {
                bundleAcao = new Bundle(extrasAcao);
            } else {
                bundleAcao = new Bundle();
            }
            bundleAcao.putBoolean("android.support.allowGeneratedReplies", respostas);
            acaoBuilder.setAllowGeneratedReplies(respostas);
            bundleAcao.putInt("android.support.action.semanticAction", 0);
            int sdkAcao = Build.VERSION.SDK_INT;
            if (sdkAcao >= 28) {
                acaoBuilder.setSemanticAction(0);
            }
            if (sdkAcao >= 29) {
                acaoBuilder.setContextual(false);
            }
            if (sdkAcao >= 31) {
                NotificationApi31.clearAuthenticationRequired(acaoBuilder);
            }
            bundleAcao.putBoolean("android.support.action.showsUserInterface", acao.showsUserInterface);
            acaoBuilder.addExtras(bundleAcao);
            builder.addAction(acaoBuilder.build());
        }
        Bundle extrasBuilder = nb.extras;
        if (extrasBuilder != null) {
            extrasNotif.putAll(extrasBuilder);
        }
        builder.setShowWhen(nb.showWhen);
        builder.setLocalOnly(false);
        builder.setGroup(null);
        builder.setSortKey(null);
        builder.setGroupSummary(false);
        builder.setCategory(nb.category);
        builder.setColor(0);
        builder.setVisibility(nb.visibility);
        builder.setPublicVersion(null);
        builder.setSound(base.sound, base.audioAttributes);
        // Below API 28 the two people lists are merged through an ArraySet, so a name present in
        // both appears once, e.g. ["a"] and ["a","b"] give two entries.
        if (Build.VERSION.SDK_INT < 28) {
            ArrayList nomesPessoas;
            if (listaPessoas == null) {
                nomesPessoas = null;
            } else {
                nomesPessoas = new ArrayList<>(listaPessoas.size());
                Iterator it = listaPessoas.iterator();
                if (it.hasNext()) {
                    it.next().getClass();
                    throw new ClassCastException();
                }
            }
            if (nomesPessoas != null) {
                if (pessoas == null) {
                    pessoas = nomesPessoas;
                } else {
                    // Junta as duas listas sem repetir nomes.
                    int total = pessoas.size() + nomesPessoas.size();
                    ArraySet conjunto = new ArraySet();
                    conjunto.hashes = ArrayConstants.EMPTY_INTS;
                    conjunto.array = ArrayConstants.EMPTY_OBJECTS;
                    if (total > 0) {
                        conjunto.hashes = new int[total];
                        conjunto.array = new Object[total];
                    }
                    conjunto.addAll(nomesPessoas);
                    conjunto.addAll(pessoas);
                    pessoas = new ArrayList<>(conjunto);
                }
            }
        }
        // Each entry is added as a String, so the lists must hold only names.
        if (pessoas != null && !pessoas.isEmpty()) {
            Iterator it = pessoas.iterator();
            while (it.hasNext()) {
                builder.addPerson((String) it.next());
            }
        }
        // The invisible actions list is created empty above, so this block is skipped here. When
        // it has entries, each is packed under its index key ("0", "1", ...) in the car extensions
        // bundle.
        if (invisiveis.size() > 0) {
            if (nb.extras == null) {
                nb.extras = new Bundle();
            }
            Bundle carro = nb.extras.getBundle("android.car.EXTENSIONS");
            if (carro == null) {
                carro = new Bundle();
            }
            Bundle carroCopia = new Bundle(carro);
            Bundle acoesInvisiveis = new Bundle();
            for (int idx = 0; idx < invisiveis.size(); idx++) {
                String chave = Integer.toString(idx);
                NotificationAction acao = (NotificationAction) invisiveis.get(idx);
                Bundle bundleAcao = new Bundle();
                if (acao.icon == null) {
                    int iconRes = acao.iconRes;
                    if (iconRes != 0) {
                        acao.icon = IconCompat.createWithResource(iconRes);
                    }
                }
                IconCompat iconeAcao = acao.icon;
                Bundle extrasAcao = acao.extras;
                bundleAcao.putInt("icon", iconeAcao != null ? iconeAcao.getResId() : 0);
                bundleAcao.putCharSequence("title", acao.title);
                bundleAcao.putParcelable("actionIntent", acao.actionIntent);
                Bundle extrasCopia;
                if (extrasAcao != null) {
                    extrasCopia = new Bundle(extrasAcao);
                } else {
                    extrasCopia = new Bundle();
                }
                extrasCopia.putBoolean("android.support.allowGeneratedReplies", acao.allowGeneratedReplies);
                bundleAcao.putBundle("extras", extrasCopia);
                bundleAcao.putParcelableArray("remoteInputs", null);
                bundleAcao.putBoolean("showsUserInterface", acao.showsUserInterface);
                bundleAcao.putInt("semanticAction", 0);
                acoesInvisiveis.putBundle(chave, bundleAcao);
            }
            carro.putBundle("invisible_actions", acoesInvisiveis);
            carroCopia.putBundle("invisible_actions", acoesInvisiveis);
            if (nb.extras == null) {
                nb.extras = new Bundle();
            }
            nb.extras.putBundle("android.car.EXTENSIONS", carro);
            extrasNotif.putBundle("android.car.EXTENSIONS", carroCopia);
        }
        // nb.extras may still be null here, which passes no extras to the builder.
        builder.setExtras(nb.extras);
        builder.setRemoteInputHistory((CharSequence[]) null);
        int sdkAtual = Build.VERSION.SDK_INT;
        if (sdkAtual >= 26) {
            builder.setBadgeIconType(0);
            builder.setSettingsText(null);
            builder.setShortcutId(null);
            builder.setTimeoutAfter(0L);
            builder.setGroupAlertBehavior(0);
            // With a channel, sound, defaults, lights and vibration are cleared from the
            // notification itself, leaving those decisions to the channel settings.
            if (!TextUtils.isEmpty(canal)) {
                builder.setSound(null).setDefaults(0).setLights(0, 0, 0).setVibrate(null);
            }
        }
        if (sdkAtual >= 28) {
            Iterator it = listaPessoas.iterator();
            if (it.hasNext()) {
                it.next().getClass();
                throw new ClassCastException();
            }
        }
        if (sdkAtual >= 29) {
            builder.setAllowSystemGeneratedContextualActions(nb.allowSystemGeneratedContextualActions);
            builder.setBubbleMetadata(null);
        }
        // On API 34 and up the media style also gets remote playback info, passing null, 0, null
        // and false; both paths link the style to the session token and the compact indices.
        SessionHolder estiloMidia = nb.style;
        if (estiloMidia != null) {
            if (Build.VERSION.SDK_INT >= 34) {
                MediaStyleApi.setStyle(builder,
                        MediaStyleApi.fillInMediaStyle(
                                MediaStyleApi34.setRemotePlaybackInfo(MediaStyleApi.createMediaStyle(), null, 0, null,
                                        Boolean.FALSE),
                                (int[]) estiloMidia.second, (MediaSessionCompat.Token) estiloMidia.third));
            } else {
                MediaStyleApi.setStyle(builder, MediaStyleApi.fillInMediaStyle(MediaStyleApi.createMediaStyle(),
                        (int[]) estiloMidia.second, (MediaSessionCompat.Token) estiloMidia.third));
            }
        }
        Notification notificacao = builder.build();
        // Sobe em primeiro plano; se o sistema recusar, só posta a notificação.
        try {
            // From API 29 the media playback type is passed. If either call throws, the same ID is
            // posted with notify instead, and foregroundStarted stays false so an intent that
            // matches no branch retries later.
            if (sdkAtual >= 29) {
                startForeground(ID, notificacao, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
            } else {
                startForeground(ID, notificacao);
            }
            foregroundStarted = true;
        } catch (Exception e) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(ID, notificacao);
        }
        // The locks are held only while playing and released on every paused publish.
        setLocksHeld(tocando);
        // Removing first means at most one auto-stop is pending, so each paused publish restarts
        // the countdown and each playing publish cancels it.
        handler.removeCallbacks(autoStopRunnable);
        // Pausado: agenda a parada automática em 30 min.
        if (!tocando) {
            handler.postDelayed(autoStopRunnable, 1800000L);
        }
        // A capa (se mudou) baixa em outra thread.
        if (!capaUrl.isEmpty() && !capaUrl.equals(capaUrlImagem)) {
            String pendente = capaUrl;
            new Thread(new ActionRunnable(this, pendente, 2)).start();
        }
    }

    /**
     * rc becomes the PendingIntent request code, which keeps intents for different actions from
     * being merged, since they differ only in their extras.
     */
    public final android.app.PendingIntent controlIntent(String acao, int rc) {
        return android.app.PendingIntent.getService(this, rc,
            new android.content.Intent(this, ServicoMusica.class)
                .setAction(ACTION_CONTROLE).putExtra("acao", acao),
            android.app.PendingIntent.FLAG_IMMUTABLE
                | android.app.PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * A null action is ignored. "play" and "pause" set tocando immediately, while other actions
     * such as "anterior" and "proxima" leave it unchanged.
     */
    public final void handleControl(String acao) {
        if (acao == null) {
            return;
        }
        if ("play".equals(acao)) {
            tocando = true;
        }
        if ("pause".equals(acao)) {
            tocando = false;
        }
        // The volatile field is read once into a local, so the null check and the post use the
        // same instance.
        MediaSessionHandler c = controller;
        if (c != null) {
            // Actions run on the main handler. With no controller, only "play" opens MainActivity;
            // NEW_TASK is required to start an activity from a service context.
            handler.post(new ActionRunnable(c, acao, 1));
        } else if ("play".equals(acao)) {
            startActivity(new android.content.Intent(this, MainActivity.class)
                .addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }

    /**
     * The isHeld checks make repeated calls harmless, and any exception is swallowed so a lock
     * failure never interrupts publishState or onDestroy.
     */
    public final void setLocksHeld(boolean on) {
        android.os.PowerManager.WakeLock wake = wakeLock;
        try {
            if (on) {
                if (!wake.isHeld()) {
                    wakeLock.acquire();
                }
                android.net.wifi.WifiManager.WifiLock wifiLock = this.wifiLock;
                if (wifiLock != null && !wifiLock.isHeld()) {
                    wifiLock.acquire();
                }
            } else {
                if (wake.isHeld()) {
                    wakeLock.release();
                }
                android.net.wifi.WifiManager.WifiLock wifiLock = this.wifiLock;
                if (wifiLock != null && wifiLock.isHeld()) {
                    wifiLock.release();
                }
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    public final void onTaskRemoved(Intent intent) {
        // Runs when the app's task is removed: the locks are released and stopForeground(true)
        // drops the foreground notification.
        setLocksHeld(false);
        stopForeground(true);
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(ID);
        // cancel(ID) also removes a notification that was posted by the notify fallback, and
        // stopSelf then leads to onDestroy and the session release.
        stopSelf();
        super.onTaskRemoved(intent);
    }
}
