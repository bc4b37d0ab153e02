/*
 * Parses M3U8 playlist text, given as lines, into a master object holding streams, each stream
 * holding media segments with durations and absolute URLs. Base builds one Stream per
 * #EXT-X-STREAM-INF entry from the attribute line and the URI line after it; when none exist it
 * treats the lines as a media playlist and fills one stream through refreshContent. refreshContent
 * can be called again with new text to replace a stream's segment list, keyed by media-sequence
 * number. The nested classes are inner classes, so they are created through the shared instance.
 */
package us.selsatia.v5playerlib.Internal;

import android.util.Log;
import android.util.SparseArray;

import java.net.URL;
import java.util.LinkedList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Разбор плейлистов M3U8
 */

public class M3u8
{
    public class Base
    {
        private LinkedList<Stream> streams_ = new LinkedList<>();
        public Base(URL source, String[] data)
        {
            // Scanning starts at index 1 because index 0 is expected to hold the #EXTM3U header; a
            // null source or empty array leaves no streams, so streamCount returns 0.
            if(source != null && data.length > 0)
            {
                for(int i = 1; i < data.length; ++i)
                {
                    if(data[i].startsWith("#EXT-X-STREAM-INF"))
                    {
                        // The pre-increment consumes the next line as the stream URI, so the loop
                        // resumes after it.
                        streams_.add(new Stream(source, data[i], data[++i]));
                    }
                }
                if(streams_.isEmpty())
                {
                    // With empty attribute text the stream gets program id -1, bandwidth 0 and
                    // resolution 0x0, and its source resolves to the playlist URL itself.
                    Stream stream = new Stream(source, "","");
                    stream.refreshContent(data);
                    streams_.add(stream);
                }
            }
        }

        public Stream getStream(int i)
        {
            if( i >= 0 && i < streams_.size())
                return streams_.get(i);
            return null;
        }

        public int streamCount()
        {
            return streams_.size();
        }
    }
    public class Stream
    {
        private double defaultDuration_ = 0;
        /**
         * Keyed by media-sequence number, not position, so getItem expects sequence numbers.
         */
        private SparseArray<Item> items_ = new SparseArray<>();
        private URL source_;
        /**
         * Keeps its previous value, 0 at first, when a refresh has no #EXT-X-MEDIA-SEQUENCE tag.
         */
        public int sequence_ = 0;
        private boolean ended_ = false;
        private int programmId_, bandwidth_;
        private Resolution resolution_ = new Resolution(0,0);

        /**
         * Attributes are searched anywhere in the line, case-insensitively; any exception is
         * printed and leaves later fields at their defaults, with source_ null if URL resolution
         * fails.
         */
        public Stream(URL source, String inf, String uri)
        {
            Pattern programmpattern = Pattern.compile("program-id\\s*=\\s*(\\d+)", Pattern.CASE_INSENSITIVE);
            Pattern bandwidthpattern = Pattern.compile("bandwidth\\s*=\\s*(\\d+)", Pattern.CASE_INSENSITIVE);
            Pattern resolutionpattern = Pattern.compile("resolution\\s*=\\s*(\\d+)\\s*x\\s*(\\d+)", Pattern.CASE_INSENSITIVE);

            try
            {
                Matcher matcher = programmpattern.matcher(inf);
                if(matcher.find())
                {
                    Log.d(TAG, "programm-id: "+ matcher.group(1));
                    programmId_ = Integer.parseInt(matcher.group(1));
                }
                else
                {
                    programmId_ = -1;
                }

                matcher = bandwidthpattern.matcher(inf);
                if(matcher.find())
                {
                    Log.d(TAG, "bandwidth: "+ matcher.group(1));
                    bandwidth_ = Integer.parseInt(matcher.group(1));
                }
                else
                {
                    bandwidth_ = 0;
                }

                matcher = resolutionpattern.matcher(inf);
                if(matcher.find())
                {
                    Log.d(TAG, "resolution: "+ matcher.group(1) + "x" + matcher.group(2));
                    resolution_.width = Integer.parseInt(matcher.group(1));
                    resolution_.height = Integer.parseInt(matcher.group(2));
                }

                // A relative URI such as "hi/index.m3u8" replaces the last path segment of the
                // master playlist URL.
                source_ = new URL(source, uri);
                Log.d(TAG, "source " + source_.toString());
            } catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        public URL getSource()
        {
            return source_;
        }

        public int getFirstSequence()
        {
            return sequence_;
        }

        /**
         * One past the last sequence number: with sequence 10 and 3 items the segments are 10, 11,
         * 12 and this returns 13.
         */
        public int getLastSequence()
        {
            return sequence_ + items_.size();
        }

        public boolean isEnded(){return ended_;}
        public boolean isEmpty()
        {
            return items_.size() == 0;
        }

        /**
         * Program id, bandwidth and source are kept, so the stream can be refilled by
         * refreshContent.
         */
        public void clear()
        {
            items_.clear();
            sequence_ = 0;
            ended_ = false;
            resolution_.width = 0;
            resolution_.height = 0;
        }

        public boolean refreshContent(String[] data)
        {
            // Text without the #EXTM3U first line returns false and leaves the current segments
            // untouched.
            if(data.length > 0 && data[0].startsWith("#EXTM3U"))
            {
                items_.clear();
                // Keys are sequence_ plus a running index, e.g. sequence 5 followed by three
                // #EXTINF entries gives keys 5, 6, 7; a sequence tag placed after some #EXTINF
                // lines only shifts the keys after it.
                int index = 0;
                Pattern mediasequencepattern = Pattern.compile("#ext-x-media-sequence\\s*:\\s*(\\d+)", Pattern.CASE_INSENSITIVE);
                Pattern targetdurationpattern = Pattern.compile("#ext-x-targetduration\\s*:\\s*(\\d+)", Pattern.CASE_INSENSITIVE);
                for(int i = 1; i < data.length; ++i)
                {
                    Matcher matcher = mediasequencepattern.matcher(data[i]);
                    if(matcher.find())
                    {
                        Log.d(TAG, "x-media-sequence: "+ matcher.group(1));
                        sequence_ = Integer.parseInt(matcher.group(1));
                    }
                    matcher = targetdurationpattern.matcher(data[i]);
                    if(matcher.find())
                    {
                        Log.d(TAG, "x-targetduration: "+ matcher.group(1));
                        // Used as the fallback duration only for #EXTINF lines that come after
                        // this tag.
                        defaultDuration_ = Double.parseDouble(matcher.group(1));
                    }


                    if(data[i].startsWith("#EXTINF"))
                    {
                        items_.put(sequence_ + index++, new Item(source_, data[i],  data[++i], defaultDuration_));
                    }
                    else if(data[i].startsWith("#EXT-X-ENDLIST"))
                    {
                        // Only clear resets this flag, so a later refresh without the tag leaves
                        // it true.
                        ended_ = true;
                    }
                }
                return true;
            }
            return false;
        }

        public Item getItem(int i)
        {
            if( i >= sequence_ && i < sequence_ + items_.size())
                return items_.get(i);
            return null;
        }

        public double getDuration()
        {
            double result = 0.0;
            // Sums #EXTINF durations, e.g. segments of 10, 10 and 4.5 give 24.5.
            for(int i = 0; i < items_.size(); ++i)
            {
                result += items_.get(items_.keyAt(i)).getDuration();
            }
            return result;
        }

        public double targetDuration()
        {
            return defaultDuration_;
        }
    }

    public class Item
    {
        private URL source_;
        private double duration_;

        public Item(URL context, String line1 , String line2, double duration)
        {
            // Reads the number after "#EXTINF:" with an optional fraction, e.g. "#EXTINF:9.009,"
            // gives 9.009; "#EXTINF:,title" falls back to the passed target duration.
            Pattern pattern = Pattern.compile("#extinf\\s*:\\s*(\\d+\\.?(?:\\d+)?)", Pattern.CASE_INSENSITIVE);
            Matcher matcher = pattern.matcher(line1);
            if(matcher.find())
            {
                Log.d(TAG, "duration: "+ matcher.group(1));
                duration_ = Double.parseDouble(matcher.group(1));
            }
            else
            {
                duration_ = duration;
            }
            try
            {
                // If the segment path cannot be resolved against the stream URL, the exception is
                // printed and source_ stays null.
                source_ = new URL(context, line2);
                Log.d(TAG, "source " + source_.toString());
            } catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        public URL getSource()
        {
            return source_;
        }

        public double getDuration()
        {
            return duration_;
        }
    }

    public class Resolution
    {
        public int width;
        public int height;

        public Resolution(int w, int h)
        {
            width = w;
            height = h;
        }
    }


    /**
     * Inner classes need an enclosing M3u8 object, which this shared instance supplies.
     */
    private static final M3u8 instance_ = new M3u8();

    public static M3u8 instance(){return instance_;}

    public Base base(URL context, String[] data)
    {
        return new Base(context, data);
    }

    private static final String TAG = "M3u8";
}
