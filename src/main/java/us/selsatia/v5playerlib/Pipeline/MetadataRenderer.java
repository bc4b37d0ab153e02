/*
 * Draws JSON metadata as an overlay on a SurfaceHolder. Each incoming frame replaces the stored
 * document for its channel, then the whole surface is cleared and every channel's latest document
 * is redrawn. The surface is tracked through the SurfaceHolder callbacks, and while none exists
 * drawing is skipped but documents are still stored. drawLayer walks the messages of one document
 * and works out scale factors, and drawPrimitive draws text, rectangles and objects, recursing
 * into an object's nested shapes. Which items appear is filtered by the names in showoptions_.
 */
package us.selsatia.v5playerlib.Pipeline;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.util.Log;
import android.util.SparseArray;
import android.view.SurfaceHolder;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MetadataRenderer implements MediaSink, SurfaceHolder.Callback {
    private final String TAG = getClass().getSimpleName();
    private SurfaceHolder surfaceholder_ = null;
    private final String[] supportedTypes_ = new String[] {"application/meta"};
    /**
     * Latest parsed document per channel, shared by nextFrame and reset(), which both lock it
     * before touching it.
     */
    private final SparseArray<JSONObject> out_;
    /**
     * Draw filter: "primitive" enables text and rectangle items, and an object item shows only if
     * its class name is present. "notitles" hides object titles except for classes whose
     * "<class>-title" entry is present.
     */
    private final Set<String> showoptions_;

    public MetadataRenderer() {
        out_ = new SparseArray<>();
        showoptions_ = new HashSet<>(Arrays.asList("primitive", "label", "car", "human", "unknown"));
    }

    public Set<String> drawOptions() {
        // Returns the live set itself, so changes made through it take effect on the next redraw.
        return showoptions_;
    }

    public void drawOptions(Set<String> options) {
        // Fills the existing set rather than replacing it, so a set obtained earlier from
        // drawOptions() stays current.
        showoptions_.clear();
        showoptions_.addAll(options);
    }

    @Override
    public void nextFrame(MediaData data) {
        try {
            // On malformed JSON the channel keeps its previous document, and the redraw below
            // still runs.
            final JSONObject jsonRoot = new JSONObject(new String(data.data(), 0, data.length()));
            synchronized (out_) {
                out_.put(data.channel(), jsonRoot);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Log.v(TAG, "Got metadata for render");
        // Read once: the UI thread clears the field when the surface goes.
        final SurfaceHolder surfaceholder = surfaceholder_;
        if(surfaceholder != null) {
            // Serializes this lock, draw and post sequence between concurrent nextFrame calls on
            // the same holder.
            synchronized (surfaceholder) {
                Canvas c;
                if((c = surfaceholder.lockCanvas()) != null) {
                    // Wipes the previous overlay to fully transparent; without it, shapes from
                    // older frames would stay on screen.
                    c.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                    synchronized (out_) {
                        // SparseArray keeps its keys in ascending order, so higher channels are
                        // drawn on top of lower ones.
                        for (int i = 0; i < out_.size(); i++) {
                            JSONObject message = out_.get(out_.keyAt(i));
                            drawLayer(message, c);
                        }
                    }
                    surfaceholder.unlockCanvasAndPost(c);
                }
            }
        }
    }

    @Override
    public boolean isReady(String mimeType) {
        return true;
    }

    @Override
    public void streamDuration(String mimeType, int channel, long totalDuration, long chunkDuration) {
    }

    @Override
    public void reset() {
        synchronized (out_) {
            out_.clear();
        }
    }

    @Override
    public String[] mimeTypes() {
        return supportedTypes_;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceholder_ = holder;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceholder_ = null;
    }

    /**
     * Each top-level value of the document is one message; a failure in one message is caught
     * inside the loop, so the remaining messages still draw.
     */
    private void drawLayer(JSONObject layer, Canvas c) {
        for (Iterator<String> iter = layer.keys(); iter.hasNext();) {
            try {
                final JSONObject message = layer.getJSONObject(iter.next());
                double refWidth = 1.0;
                double refHeight = 1.0;
                // Item coordinates are in the message's screen units: a 640x360 screen on a
                // 1920x1080 canvas gives both scales as 3, so left 10 lands at pixel 30. Without a
                // screen entry the reference is 1.0, so coordinates are fractions of the canvas:
                // left 0.5 on a width of 1920 gives 960.
                if(message.has("screen")) {
                    refWidth = message.getJSONObject("screen").getDouble("width");
                    refHeight = message.getJSONObject("screen").getDouble("height");
                }
                double scaleW = c.getWidth() / refWidth;
                double scaleH = c.getHeight() / refHeight;
                if(message.has("items")) {
                    final JSONArray items = message.getJSONArray("items");
                    for(int j = 0; j < items.length(); j++) {
                        final JSONObject item = items.getJSONObject(j);
                        // Top-level items start at full alpha 255 with no offset.
                        drawPrimitive(item, c, 255, scaleW, scaleH, 0.0, 0.0);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Offsets place nested shapes relative to their parent object's top-left corner; alpha is
     * passed down so nested shapes inherit the parent's transparency. An item with a colour that
     * Color.parseColor does not know is skipped like a malformed one.
     */
    private void drawPrimitive(JSONObject primitive, Canvas c, int alpha, double scaleW, double scaleH, double offsetW, double offsetH) {
        final Paint p = new Paint();
        try {
            if(primitive.has("alpha")) {
                // Alpha multiplies down the tree: an object with alpha 0.5 under 255 gets 127, and
                // a nested shape with 0.5 under it gets 63.
                alpha = (int) (alpha * primitive.getDouble("alpha"));
            }
            p.setAlpha(alpha);
            // A missing type, top, left or other required key throws JSONException, which ends
            // this item at the catch.
            String type = primitive.getString("type");
            if(type.equals("text") && showoptions_.contains("primitive")) {
                double top = offsetH + primitive.getDouble("top") * scaleH;
                double left = offsetW + primitive.getDouble("left") * scaleW;
                if (primitive.has("fontSize")) {
                    p.setTextSize((float) (primitive.getDouble("fontSize") * scaleH));
                }
                if (primitive.has("font")) {
                    p.setTypeface(Typeface.create(primitive.getString("font"), Typeface.NORMAL));
                }
                if (primitive.has("color")) {
                    p.setColor(Color.parseColor(primitive.getString("color")));
                }
                c.drawText(primitive.getString("text"), (float) (left), (float) (top), p);
            } else if(type.equals("rectangle") && showoptions_.contains("primitive")) {
                double top = offsetH + primitive.getDouble("top") * scaleH;
                double left = offsetW + primitive.getDouble("left") * scaleW;
                // Sizes are only scaled; the parent offset applies to positions alone.
                double width = primitive.getDouble("width") * scaleW;
                double height = primitive.getDouble("height") * scaleH;
                if(primitive.has("fillColor")) {
                    p.setStyle(Paint.Style.FILL);
                    p.setColor(Color.parseColor(primitive.getString("fillColor")));
                    // Set again after setColor, because setColor also replaces the paint's alpha
                    // with the colour's own.
                    p.setAlpha(alpha);
                    c.drawRect((float) (left), (float) (top), (float) (left + width), (float) (top + height), p);
                }
                if(primitive.has("lineColor")) {
                    if(primitive.has("lineWidth")) {
                        // The stroke width is used as given, in pixels, without the screen scale.
                        p.setStrokeWidth((float) primitive.getDouble("lineWidth"));
                    }
                    p.setStyle(Paint.Style.STROKE);
                    p.setColor(Color.parseColor(primitive.getString("lineColor")));
                    p.setAlpha(alpha);
                    c.drawRect((float) (left), (float) (top), (float) (left + width), (float) (top + height), p);
                }
            } else if(type.equals("object") && showoptions_.contains(primitive.getString("class"))) {
                double top = offsetH + primitive.getDouble("top") * scaleH;
                double left = offsetW + primitive.getDouble("left") * scaleW;
                double width = primitive.getDouble("width") * scaleW;
                double height = primitive.getDouble("height") * scaleH;

                if(primitive.has("title") && (!showoptions_.contains("notitles") || showoptions_.contains(primitive.getString("class")+"-title"))) {
                    if (primitive.has("fontSize")) {
                        p.setTextSize((float) (primitive.getDouble("fontSize") * scaleH));
                    }
                    if (primitive.has("font")) {
                        p.setTypeface(Typeface.create(primitive.getString("font"), Typeface.NORMAL));
                    }
                    if (primitive.has("color")) {
                        p.setColor(Color.parseColor(primitive.getString("color")));
                    }
                    // drawText takes a baseline, so top - 2 places the title just above the box's
                    // top edge.
                    c.drawText(primitive.getString("title"), (float) (left), (float) (top - 2), p);
                }

                // Fill is drawn before the outline so the outline stays visible on top.
                if(primitive.has("fillColor")) {
                    p.setStyle(Paint.Style.FILL);
                    p.setColor(Color.parseColor(primitive.getString("fillColor")));
                    p.setAlpha(alpha);
                    c.drawRect((float) (left), (float) (top), (float) (left + width), (float) (top + height), p);
                }

                if(primitive.has("lineColor")) {
                    if(primitive.has("lineWidth")) {
                        p.setStrokeWidth((float) primitive.getDouble("lineWidth"));
                    }
                    p.setColor(Color.parseColor(primitive.getString("lineColor")));
                    p.setStyle(Paint.Style.STROKE);
                    p.setAlpha(alpha);
                    c.drawRect((float) (left), (float) (top), (float) (left + width), (float) (top + height), p);
                }

                if(primitive.has("shapes")) {
                    final JSONArray shapes = primitive.getJSONArray("shapes");
                    for(int k = 0; k < shapes.length(); k++) {
                        // Nested shapes get the object's pixel position as their offset and its
                        // combined alpha, and their own coordinates use the same scales. Nested
                        // text and rectangles still need "primitive", and nested objects still
                        // need their class.
                        drawPrimitive(shapes.getJSONObject(k), c, alpha, scaleW, scaleH, left, top);
                    }
                }
            }
        } catch (JSONException | IllegalArgumentException e) {
            // Anything already drawn for this item before the failing key stays on the canvas.
            e.printStackTrace();
        }
    }
}
