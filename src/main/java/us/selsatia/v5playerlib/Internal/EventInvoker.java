/*
 * Forwards each player event to a replaceable receiver by posting it to the handler given at
 * construction, so the receiver runs on that handler's thread (the main looper in V5Player)
 * instead of the worker thread that raised the event. Each forwarding method skips posting when no
 * receiver is set, logs the event inside the posted task, then calls the receiver's method of the
 * same name with the captured arguments. The receiver field is the only state shared between
 * callers and posted tasks, and it can be replaced at any time.
 */
package us.selsatia.v5playerlib.Internal;

import android.os.Handler;
import android.util.Log;

import us.selsatia.v5playerlib.MediaEventHandler;

/**
 * Адаптер для вызова событий в UI потоке
 */

public class EventInvoker implements MediaEventHandler
{
    /**
     * Null until setEventReceiver is called; while it is null, events are dropped rather than kept
     * for a later receiver.
     */
    private MediaEventHandler eventreceiver_ = null;

    private final String TAG = getClass().getSimpleName();

    //Очередь сообщений
    private final Handler mainhandler_;

    /**
     * The handler decides which thread runs every posted event, and tasks posted to one handler
     * run in posting order.
     */
    public EventInvoker(Handler mainhandler)
    {
        mainhandler_ = mainhandler;
    }

    public void setEventReceiver(MediaEventHandler receiver)
    {
        eventreceiver_ = receiver;
    }

    public MediaEventHandler getEventReceiver()
    {
        return eventreceiver_;
    }

    @Override
    public void onVideoSize(final int width, final int height)
    {
        // The null check runs on the calling thread and the posted task checks the field again,
        // so a receiver cleared in between gets no more events.
        if(eventreceiver_!=null)
            mainhandler_.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // Logging happens inside the task, so the log line appears when the event is
                    // delivered, not when it was raised.
                    Log.i(TAG, "Video size " + width + "x" + height);
                    if(eventreceiver_!=null)
                        eventreceiver_.onVideoSize(width, height);
                }
            });
    }
    @Override
    public void onPlayerError(final EventType type, final String message)
    {
        // Errors are logged only when a receiver is set, since the log call sits inside the posted
        // task.
        if(eventreceiver_!=null)
            mainhandler_.post(new Runnable()
            {
                @Override
                public void run()
                {
                    Log.e(TAG, message);
                    if(eventreceiver_!=null)
                        eventreceiver_.onPlayerError(type,  message);
                }
            });
    }

    @Override
    public void onPlayerStart()
    {
        if(eventreceiver_!=null)
            mainhandler_.post(new Runnable()
            {
                @Override
                public void run()
                {
                    Log.i(TAG, "Start");
                    if(eventreceiver_!=null)
                        eventreceiver_.onPlayerStart();
                }
            });
    }

    @Override
    public void onPlayerStop()
    {
        if(eventreceiver_!=null)
            mainhandler_.post(new Runnable()
            {
                @Override
                public void run()
                {
                    Log.i(TAG, "Stop");
                    if(eventreceiver_!=null)
                        eventreceiver_.onPlayerStop();
                }
            });

    }

    @Override
    public void onPlayerPause()
    {
        if(eventreceiver_!=null)
            mainhandler_.post(new Runnable()
            {
                @Override
                public void run()
                {
                    Log.i(TAG, "Pause");
                    if(eventreceiver_!=null)
                        eventreceiver_.onPlayerPause();
                }
            });

    }

    @Override
    public void onPlayerResume()
    {
        if(eventreceiver_!=null)
            mainhandler_.post(new Runnable()
            {
                @Override
                public void run()
                {
                    Log.i(TAG, "Resume");
                    if(eventreceiver_!=null)
                        eventreceiver_.onPlayerResume();
                }
            });
    }
}
