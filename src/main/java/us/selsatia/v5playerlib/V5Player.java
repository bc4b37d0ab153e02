/*
 * Builds and runs a playback pipeline: a reader chosen by URI scheme and MIME type feeds a
 * demuxer, the demuxer feeds H264 and metadata framers, and the framers feed a time buffer that
 * hands frames to the video and metadata renderers by MIME type. The framers, buffer and renderers
 * are created once and reused; each play call stops the previous run, builds a new reader and
 * demuxer, and starts the buffer and reader on their own threads. Events go through the
 * EventInvoker to the main thread, and pause, seek, time and UI calls are forwarded to the buffer.
 */
package us.selsatia.v5playerlib;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.SurfaceView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import java.net.HttpURLConnection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import us.selsatia.v5playerlib.Internal.EventInvoker;
import us.selsatia.v5playerlib.Pipeline.FileReader;
import us.selsatia.v5playerlib.Pipeline.H264Framer;
import us.selsatia.v5playerlib.Pipeline.HlsReader;
import us.selsatia.v5playerlib.Pipeline.HttpReader;
import us.selsatia.v5playerlib.Pipeline.MediaReader;
import us.selsatia.v5playerlib.Pipeline.MetadataFramer;
import us.selsatia.v5playerlib.Pipeline.MetadataRenderer;
import us.selsatia.v5playerlib.Pipeline.Mp2tDemuxer;
import us.selsatia.v5playerlib.Pipeline.Mp4Demuxer;
import us.selsatia.v5playerlib.Pipeline.RtspClient;
import us.selsatia.v5playerlib.Pipeline.TimeBuffer;
import us.selsatia.v5playerlib.Pipeline.VideoRenderer;

/**
 * Медиаплеер
 */

public class V5Player
{
    private final String TAG = getClass().getSimpleName();

    //Запущенные потоки чтения
    private final LinkedList<MediaReader> readerthreads_ = new LinkedList<>();

    //Объект вызова событий
    private final EventInvoker eventinvoker_;

    //Контекст окуружения
    private final Context context_;

    //Буфер кадров
    private final TimeBuffer framebuffer_;

    //Отрисовка видео
    private final VideoRenderer videodecoder_;

    //Сборка кадров H264
    private final H264Framer h264framer_;

    //Сборка кадров метаданных
    private final MetadataFramer metadataFramer_;

    //Отрисовка метаданных
    private final MetadataRenderer metadatadecoder_;

    /**
     * Runs once when the class is first used, before any instance exists; a missing library makes
     * class initialization fail with an UnsatisfiedLinkError.
     */
    static
    {
        System.loadLibrary("native-lib");
    }

    /**
     * The context's main looper backs the event handler, so events reach the receiver on the main
     * thread whichever thread builds the player.
     */
    public V5Player(Context context)
    {
        //Адаптер системной очереди
        eventinvoker_ = new EventInvoker(new Handler(context.getMainLooper()));
        this.context_ = context;
        framebuffer_ = new TimeBuffer(eventinvoker_);
        videodecoder_ = new VideoRenderer(eventinvoker_);
        h264framer_ = new H264Framer();
        metadataFramer_ = new MetadataFramer();
        metadatadecoder_ = new MetadataRenderer();

        //Буфер кадров раздает кадры отрисовщикам по типу
        for(String mime : metadatadecoder_.mimeTypes())
        {
            framebuffer_.setSink(mime, metadatadecoder_);
        }
        for(String mime : videodecoder_.mimeTypes())
        {
            framebuffer_.setSink(mime, videodecoder_);
        }
        // Only the fixed back half of the pipeline is wired here; the reader and demuxer in front
        // of the framers are created per play call.
        metadataFramer_.setSink("application/meta", framebuffer_);
        h264framer_.setSink("video/h264", framebuffer_);
    }

    //Параметры отрисовки метаданных
    public Set<String> metadataDrawOptions()
    {
        return metadatadecoder_.drawOptions();
    }

    public void metadataDrawOptions(List<String> options)
    {
        // The list is copied into a set, so duplicate options collapse to one.
        metadatadecoder_.drawOptions(new HashSet<>(options));
    }

    public void metadataDrawOptions(Set<String> options)
    {
        metadatadecoder_.drawOptions(options);
    }

    //Воспроизвести с указанием явно типа (если тип не указан - определяется по расширению)
    public boolean play(Uri uri, String mime)
    {
        // Stopping first terminates any previous reader and resets every shared stage, so an old
        // source does not keep feeding the reused framers.
        stop();
        Log.i(TAG, uri.toString());
        if(mime == null)
        {
            // Guessed from the end of the whole URI string, so "clip.mp4?token=x" gives
            // application/octet-stream and leads to an unsupported-source error.
            mime = typeFromExtension(uri.toString());
        }
        MediaReader reader = null;
        // Scheme matching ignores case, so "HTTPS" is handled like "https".
        String scheme = uri.getScheme().toLowerCase();
        if(scheme.equals("content"))
        {
            // A link the user picked carries its own read grant, without the storage permission.
            if(checkLocalRights(context_) || context_.checkCallingOrSelfUriPermission(uri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION) == PackageManager.PERMISSION_GRANTED)
            {
                // Content links accept MP4 and transport streams only; an HLS playlist type here
                // is reported as unsupported.
                if(mime.equals("video/mp4"))
                {
                    Log.i(TAG, "local link on " + mime);
                    Mp4Demuxer demuxer = new Mp4Demuxer();
                    reader = new FileReader(context_, uri, "video/mp4", eventinvoker_);
                    reader.setSink("video/mp4", demuxer);
                    demuxer.setSink("video/h264", h264framer_);
                    demuxer.setSink("application/meta", metadataFramer_);
                }
                else if(mime.equals("video/quicktime"))
                {
                    Log.i(TAG, "local link on " + mime);
                    Mp2tDemuxer demuxer = new Mp2tDemuxer();
                    // "video/quicktime" is the type this class gives to .ts files, and it always
                    // routes to the transport-stream demuxer.
                    reader = new FileReader(context_, uri, "video/quicktime", eventinvoker_);
                    reader.setSink("video/quicktime", demuxer);
                    demuxer.setSink("video/h264", h264framer_);
                    demuxer.setSink("application/meta", metadataFramer_);
                }
                else
                {
                    eventinvoker_.onPlayerError(MediaEventHandler.EventType.UNSUPPORTED_SOURCE,
                            "Unsupported external storage source");
                }
            }
            else
            {
                eventinvoker_.onPlayerError(MediaEventHandler.EventType.STORAGE_PERMISSION_LACK,
                        "Can not access to external storage");
            }
        }
        else if(!scheme.equals("http") && !scheme.equals("https"))
        {
            if(scheme.equals("rtsp"))
            {
                if(checkInternetRights(context_))
                {
                    Log.i(TAG, "Rtsp link");
                    // RTSP has no demuxer: the client feeds the framers directly, and MJPEG frames
                    // go straight to the time buffer since there is no MJPEG framer.
                    reader = new RtspClient(uri, eventinvoker_);
                    reader.setSink("video/h264", h264framer_);
                    reader.setSink("video/mjpeg", framebuffer_);
                    reader.setSink("application/meta", metadataFramer_);
                }
                else
                {
                    eventinvoker_.onPlayerError(MediaEventHandler.EventType.INTERNET_PERMISSION_LACK,
                            "Can not access to internet");
                }
            }
            else
            {
                // Any scheme other than content, http, https or rtsp, such as file, ends here.
                eventinvoker_.onPlayerError(MediaEventHandler.EventType.UNSUPPORTED_SOURCE, "Unsupported source type");
            }
        }
        else if(checkInternetRights(context_))
        {
            if(mime.equals("video/mp4"))
            {
                Log.i(TAG, "Http link on " + mime);
                Mp4Demuxer demuxer = new Mp4Demuxer();
                reader = new HttpReader(uri, mime, eventinvoker_);
                reader.setSink(mime, demuxer);
                demuxer.setSink("video/h264", h264framer_);
                demuxer.setSink("application/meta", metadataFramer_);
            }
            else if(mime.equals("video/quicktime"))
            {
                Log.i(TAG, "Http link on " + mime);
                Mp2tDemuxer demuxer = new Mp2tDemuxer();
                reader = new HttpReader(uri, mime, eventinvoker_);
                reader.setSink(mime, demuxer);
                demuxer.setSink("video/h264", h264framer_);
                demuxer.setSink("application/meta", metadataFramer_);
            }
            else if(mime.equals("application/x-mpegURL"))
            {
                Log.i(TAG, "Http link on " + mime);
                Mp2tDemuxer demuxer = new Mp2tDemuxer();
                // The reader is told to emit "video/quicktime", so its output passes through the
                // same transport-stream demuxer as a plain .ts link.
                reader = new HlsReader(uri, "video/quicktime", eventinvoker_);
                reader.setSink("video/quicktime", demuxer);
                demuxer.setSink("video/h264", h264framer_);
                demuxer.setSink("application/meta", metadataFramer_);
            }
            else
            {
                eventinvoker_.onPlayerError(MediaEventHandler.EventType.UNSUPPORTED_SOURCE, "Unsupported Http source");
            }
        }
        else
        {
            eventinvoker_.onPlayerError(MediaEventHandler.EventType.INTERNET_PERMISSION_LACK,
                    "Can not access to internet");
        }

        // When no reader was built an error has already been posted, nothing is started and false
        // is returned, leaving the stages in the reset state from stop.
        if(reader != null)
        {
            //Запускаем потоки воспроизведения
            new Thread(framebuffer_).start();
            // Both threads are recorded so stop can terminate them; the buffer is first in the
            // list and is terminated first.
            readerthreads_.add(framebuffer_);
            new Thread(reader).start();
            readerthreads_.add(reader);
            return true;
        }
        return false;
    }
    //Воспроизвести из готового соединения
    public boolean play(HttpURLConnection urlConnection, String mime)
    {
        // Same pipeline choice as play(Uri, String), but the opened connection is handed to the
        // reader and only http and https are accepted, with no content or RTSP path.
        stop();
        Log.i(TAG, urlConnection.getURL().toString());
        if(mime == null)
        {
            mime = typeFromExtension(urlConnection.getURL().toString());
        }
        MediaReader reader = null;
        String protocol = urlConnection.getURL().getProtocol().toLowerCase();
        if(!protocol.equals("http") && !protocol.equals("https"))
        {
            eventinvoker_.onPlayerError(MediaEventHandler.EventType.UNSUPPORTED_SOURCE, "Unsupported source type");
        }
        else if(checkInternetRights(context_))
        {
            if(mime.equals("video/mp4"))
            {
                Log.i(TAG, "Http link on " + mime);
                Mp4Demuxer demuxer = new Mp4Demuxer();
                reader = new HttpReader(urlConnection, mime, eventinvoker_);
                reader.setSink(mime, demuxer);
                demuxer.setSink("video/h264", h264framer_);
                demuxer.setSink("application/meta", metadataFramer_);
            }
            else if(mime.equals("video/quicktime"))
            {
                Log.i(TAG, "Http link on " + mime);
                Mp2tDemuxer demuxer = new Mp2tDemuxer();
                reader = new HttpReader(urlConnection, mime, eventinvoker_);
                reader.setSink(mime, demuxer);
                demuxer.setSink("video/h264", h264framer_);
                demuxer.setSink("application/meta", metadataFramer_);
            }
            else if(mime.equals("application/x-mpegURL"))
            {
                Log.i(TAG, "Http link on " + mime);
                Mp2tDemuxer demuxer = new Mp2tDemuxer();
                reader = new HlsReader(urlConnection, "video/quicktime", eventinvoker_);
                reader.setSink("video/quicktime", demuxer);
                demuxer.setSink("video/h264", h264framer_);
                demuxer.setSink("application/meta", metadataFramer_);
            }
            else
            {
                eventinvoker_.onPlayerError(MediaEventHandler.EventType.UNSUPPORTED_SOURCE, "Unsupported Http source");
            }
        }
        else
        {
            eventinvoker_.onPlayerError(MediaEventHandler.EventType.INTERNET_PERMISSION_LACK,
                    "Can not access to internet");
        }

        if(reader != null)
        {
            //Запускаем потоки воспроизведения
            new Thread(framebuffer_).start();
            readerthreads_.add(framebuffer_);
            new Thread(reader).start();
            readerthreads_.add(reader);
            return true;
        }
        return false;
    }
    //Пауза
    public void pause()
    {
        // Pause and resume act only on the time buffer; this code does not pause the reader
        // thread.
        framebuffer_.pause();
    }
    //Возобновить воспроизведение
    public void resume()
    {
        framebuffer_.resume();
    }
    //Идет ли воспроизведение
    public boolean isPlaying(){return framebuffer_.isPlaying();}
    //Остановить воспроизведение
    public void stop()
    {
        // Entries are removed as they are terminated, so the next play starts with an empty list;
        // with nothing playing this only resets the stages.
        while(!readerthreads_.isEmpty())
        {
            readerthreads_.removeFirst().terminate();
        }
        // Every shared stage is reset because the same objects are reused by the next play call.
        framebuffer_.reset();
        videodecoder_.reset();
        metadatadecoder_.reset();
        h264framer_.reset();
        metadataFramer_.reset();
    }

    //Получить текущее время
    public long getTime(){return framebuffer_.getTime();}
    //Установить текущее время
    public void setTime(long time){framebuffer_.setTime(time);}

    //Получить объем буферизованного
    public long getBuffered(){return framebuffer_.getBuffered();}
    //Получить длительность воспроизведения
    public long getDuration(){return framebuffer_.getDuration();}

    //Контейнер для текстового UI
    public void setTimerView(TextView view){framebuffer_.setTimerView(view);}

    //Контейнер для UI с шкалой времени
    public void setSeekView(SeekBar seekview){framebuffer_.setSeekView(seekview);}

    //Контейнер для UI c индиатором загрузки
    public void setLoadingView(ProgressBar progress){framebuffer_.setLoadingView(progress);}

    //Менеджер событий
    public void setEventReceiver(MediaEventHandler handler)
    {
        eventinvoker_.setEventReceiver(handler);
    }

    //Контейнер для отображения видео
    public void setVideoSurface(SurfaceView videosurface)
    {
        // Only registers the renderer as a surface callback; the renderer acts on the surface
        // through the holder's callback events.
        videosurface.getHolder().addCallback(videodecoder_);
    }

    //Контейнер для отображения метаданных
    public void setMetadataSurface(SurfaceView metadatasurface)
    {
        metadatasurface.getHolder().addCallback(metadatadecoder_);
    }

    //Есть ли доступ к внешнему хранилищу
    private static boolean checkLocalRights(Context context)
    {
        // Before Android 6.0 (API 23) permissions are granted at install, so the check passes on
        // older versions.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || context.checkSelfPermission("android.permission.READ_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED;
    }

    //Есть ли доступ к сети
    private static boolean checkInternetRights(Context context)
    {
        // INTERNET is a normal permission, so from API 23 on this reports whether the manifest
        // declares it.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || context.checkSelfPermission("android.permission.INTERNET") == PackageManager.PERMISSION_GRANTED;
    }

    //Определить тип по расширению
    private static String typeFromExtension(String path)
    {
        // Matches on the lowercased path, so "clip.MP4" gives video/mp4.
        if(path.toLowerCase().endsWith(".mp4"))
        {
            return "video/mp4";
        }
        if(path.toLowerCase().endsWith(".ts"))
        {
            return "video/quicktime";
        }
        if(path.toLowerCase().endsWith(".m3u8"))
        {
            return "application/x-mpegURL";
        }
        // No MIME check in play matches this value, so content and HTTP sources with it get an
        // unsupported-source error; RTSP does not look at the type.
        return "application/octet-stream";
    }
}
