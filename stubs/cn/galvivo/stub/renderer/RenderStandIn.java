package cn.galvivo.stub.renderer;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import cn.galvivo.renderer.android.Recorder;
import cn.galvivo.renderer.library.glkit.GLDrawable;
import cn.galvivo.renderer.library.json.JsonValue;
import cn.galvivo.renderer.renderer.argument.ArgumentSet;
import cn.galvivo.renderer.renderer.core.RenderContext;
import cn.galvivo.renderer.renderer.core.TemplatePreviewer;
import cn.galvivo.renderer.renderer.core.TemplatePreviewerDelegate;

/**
 * Part of the stand-in for libvideo-renderer.so (see NativeRenderer): argument sets, the film,
 * album and story render contexts, the template previewer and the recorders. It draws nothing.
 * A context keeps copies of the JSON it is handed; its template is the list of segments it was
 * given (film scenarios, or the "segments" of an album or story user config), each as long as its
 * "duration" in seconds (or "end" - "start"; found on the segment, its "json_conf" or its
 * "data"), at FRAME_RATE frames a second. The previewer walks those frames; a recorder walks them
 * too and writes a description of the render (not a video) to the argument set's output path.
 */
public final class RenderStandIn {

    public static final double FRAME_RATE = 20.0;

    private RenderStandIn() {
    }

    // ---------------- argument set

    public static <T> T argument(ArgumentSet set, String name, Supplier<T> factory) {
        return NativeRenderer.member(set, "argument." + name, factory);
    }

    // ---------------- render contexts

    public static <T extends RenderContext> T initContext(T context, ArgumentSet argumentSet) {
        NativeRenderer.put(context, "arguments", argumentSet);
        NativeRenderer.put(context, "initialized", Boolean.TRUE);
        return context;
    }

    public static ArgumentSet arguments(RenderContext context) {
        return NativeRenderer.get(context, "arguments", null);
    }

    public static int width(RenderContext context) {
        ArgumentSet set = arguments(context);
        return set == null ? 0 : set.getWidth().getValue();
    }

    public static int height(RenderContext context) {
        ArgumentSet set = arguments(context);
        return set == null ? 0 : set.getHeight().getValue();
    }

    /**
     * Keeps a copy of the config under its name; the caller may destroy its own value after.
     */
    public static void setConfig(RenderContext context, String name, JsonValue value) {
        NativeRenderer.put(context, "config." + name, value == null ? null : value.copy());
    }

    public static void setConfig(RenderContext context, String name, Object value) {
        NativeRenderer.put(context, "config." + name, value);
    }

    public static void clearConfig(RenderContext context, String name) {
        NativeRenderer.put(context, "config." + name, null);
    }

    public static <T> T config(RenderContext context, String name) {
        return NativeRenderer.get(context, "config." + name, null);
    }

    // ---------------- film scenarios

    private static List<JsonValue> scenarios(RenderContext context) {
        return NativeRenderer.member(context, "scenarios", ArrayList::new);
    }

    public static synchronized void addScenario(RenderContext context, JsonValue scenario) {
        scenarios(context).add(scenario.copy());
    }

    public static synchronized void insertScenario(RenderContext context, JsonValue scenario, int index) {
        List<JsonValue> list = scenarios(context);
        list.add(Math.max(0, Math.min(index, list.size())), scenario.copy());
    }

    public static synchronized void updateScenario(RenderContext context, JsonValue scenario, int index) {
        scenarios(context).set(index, scenario.copy());
    }

    public static synchronized void removeScenario(RenderContext context, int index) {
        scenarios(context).remove(index);
    }

    /**
     * Sets one part ("data", "json_conf", "json_transition") of the scenario at index.
     */
    public static synchronized void updateScenarioPart(RenderContext context, int index, String part, JsonValue value) {
        scenarios(context).get(index).set(part, value == null ? null : value.copy());
    }

    /**
     * newOrder[i] is the old position of the scenario that goes to position i.
     */
    public static synchronized void resetOrder(RenderContext context, int[] newOrder) {
        List<JsonValue> list = scenarios(context);
        List<JsonValue> reordered = new ArrayList<>();
        for (int oldIndex : newOrder) {
            reordered.add(list.get(oldIndex));
        }
        list.clear();
        list.addAll(reordered);
    }

    public static synchronized int scenarioCount(RenderContext context) {
        return scenarios(context).size();
    }

    // ---------------- the template: segments and frames

    /**
     * The segments to render: the film scenarios, else the user config's "segments". A user
     * segment without a length of its own (an album's photo or text page) lasts as long as the
     * template gives for its type: {"photo": {"duration": 3}}.
     */
    static synchronized List<JsonValue> segments(RenderContext context) {
        List<JsonValue> list = new ArrayList<>(scenarios(context));
        if (list.isEmpty()) {
            JsonValue user = config(context, "user");
            JsonValue template = config(context, "template");
            if (user != null) {
                JsonValue segments = user.get("segments");
                for (int i = 0; i < segments.size(); i++) {
                    JsonValue segment = segments.get(i);
                    String type = segment.get("type").asString();
                    if (template != null && type != null && seconds(segment) == 0) {
                        double duration = template.get(type).get("duration").asDouble(-1);
                        if (duration > 0) {
                            segment = segment.copy();
                            segment.set("duration", duration);
                        }
                    }
                    list.add(segment);
                }
            }
        }
        return list;
    }

    /**
     * A segment's length in seconds: its "duration", or "end" - "start", on the segment itself,
     * its "json_conf" or its "data"; 0 when none gives one.
     */
    static double seconds(JsonValue segment) {
        for (JsonValue part : new JsonValue[]{segment, segment.get("json_conf"), segment.get("data")}) {
            double duration = part.get("duration").asDouble(-1);
            if (duration >= 0) {
                return duration;
            }
            double start = part.get("start").asDouble(-1);
            double end = part.get("end").asDouble(-1);
            if (start >= 0 && end > start) {
                return end - start;
            }
        }
        return 0;
    }

    public static int segmentFrames(JsonValue segment) {
        return (int) Math.round(seconds(segment) * FRAME_RATE);
    }

    public static int frameCount(RenderContext context) {
        int total = 0;
        for (JsonValue segment : segments(context)) {
            total += segmentFrames(segment);
        }
        return total;
    }

    /**
     * The first frame of the segment; the total frame count for an index past the end.
     */
    public static int startFrameIndex(RenderContext context, int segmentIndex) {
        List<JsonValue> segments = segments(context);
        int start = 0;
        for (int i = 0; i < segmentIndex && i < segments.size(); i++) {
            start += segmentFrames(segments.get(i));
        }
        return start;
    }

    /**
     * Frames of the segments from start to end, both included.
     */
    public static int segmentFrameCount(RenderContext context, int startSegment, int endSegment) {
        List<JsonValue> segments = segments(context);
        int total = 0;
        for (int i = Math.max(0, startSegment); i <= endSegment && i < segments.size(); i++) {
            total += segmentFrames(segments.get(i));
        }
        return total;
    }

    // ---------------- previewer

    public static TemplatePreviewer initPreviewer(TemplatePreviewer previewer, RenderContext context) {
        NativeRenderer.put(previewer, "context", context);
        NativeRenderer.put(previewer, "frame", 0);
        NativeRenderer.put(previewer, "end", -1);
        return previewer;
    }

    public static RenderContext context(TemplatePreviewer previewer) {
        return NativeRenderer.get(previewer, "context", null);
    }

    /**
     * Reads the template and tells the delegate the previewer is ready.
     */
    public static void setup(TemplatePreviewer previewer) {
        NativeRenderer.put(previewer, "frames", frameCount(context(previewer)));
        NativeRenderer.put(previewer, "ready", Boolean.TRUE);
        TemplatePreviewerDelegate delegate = NativeRenderer.get(previewer, "delegate", null);
        if (delegate != null) {
            delegate.onReady(previewer);
        }
    }

    /**
     * Plays from startFrame up to (not including) endFrame; a negative end plays to the end.
     */
    public static void start(TemplatePreviewer previewer, int startFrame, int endFrame) {
        NativeRenderer.put(previewer, "frame", Math.max(0, startFrame));
        NativeRenderer.put(previewer, "end", endFrame);
        NativeRenderer.put(previewer, "playing", Boolean.TRUE);
    }

    /**
     * Plays the segments from startSegment to endSegment (both included), from the given frame of
     * the whole template, kept within that range.
     */
    public static void startRange(TemplatePreviewer previewer, int startSegment, int endSegment, int frame) {
        RenderContext context = context(previewer);
        int first = startFrameIndex(context, startSegment);
        int end = startFrameIndex(context, endSegment + 1);
        start(previewer, Math.max(first, Math.min(frame, end)), end);
    }

    /**
     * Shows the next frame on the drawable. False once the end is passed, when stopped, or when
     * the context has an error.
     */
    public static boolean renderNextVideoFrame(TemplatePreviewer previewer, GLDrawable drawable) {
        RenderContext context = context(previewer);
        if (context == null || NativeRenderer.get(context, "error", Boolean.FALSE)) {
            return false;
        }
        if (!NativeRenderer.get(previewer, "playing", Boolean.FALSE)) {
            return false;
        }
        int frame = NativeRenderer.get(previewer, "frame", 0);
        int end = NativeRenderer.get(previewer, "end", -1);
        int total = frameCount(context);
        int last = end < 0 ? total : Math.min(end, total);
        if (frame >= last) {
            return false;
        }
        if (drawable != null) {
            drawable.bind();
            GlStandIn.showFrame(drawable, frame);
        }
        NativeRenderer.put(previewer, "frame", frame + 1);
        return true;
    }

    public static int currentFrame(TemplatePreviewer previewer) {
        return NativeRenderer.get(previewer, "frame", 0);
    }

    public static void stop(TemplatePreviewer previewer) {
        NativeRenderer.put(previewer, "playing", Boolean.FALSE);
        NativeRenderer.put(previewer, "audio", "stopped");
    }

    public static void setAudio(TemplatePreviewer previewer, String audioState) {
        NativeRenderer.put(previewer, "audio", audioState);
    }

    public static void setVolume(TemplatePreviewer previewer, int volumeType, double gain) {
        NativeRenderer.put(previewer, "volume." + volumeType, gain);
    }

    // ---------------- recorders

    public static void startRecording(final Recorder recorder) {
        NativeRenderer.put(recorder, "cancelled", Boolean.FALSE);
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                record(recorder);
            }
        }, "Recorder");
        NativeRenderer.put(recorder, "thread", thread);
        thread.start();
    }

    public static void cancelRecording(Recorder recorder) {
        NativeRenderer.put(recorder, "cancelled", Boolean.TRUE);
    }

    /**
     * Waits for the recording thread to end; for callers that need the result at once.
     */
    public static void awaitRecording(Recorder recorder, long timeoutMs) throws InterruptedException {
        Thread thread = NativeRenderer.get(recorder, "thread", null);
        if (thread != null) {
            thread.join(timeoutMs);
        }
    }

    private static void record(Recorder recorder) {
        RenderContext context = recorder.getRenderContext();
        ArgumentSet arguments = context == null ? null : arguments(context);
        String output = arguments == null ? null : arguments.getOutput().getValue();
        int total = context == null ? 0 : frameCount(context);
        if (output == null || output.isEmpty() || total == 0) {
            finish(recorder, Recorder.STATUS_FAIL);
            return;
        }
        for (int frame = 0; frame < total; frame++) {
            if (NativeRenderer.get(recorder, "cancelled", Boolean.FALSE)) {
                finish(recorder, Recorder.STATUS_CANCELLED);
                return;
            }
            if (recorder.getListener() != null) {
                recorder.getListener().onRecordProgress(recorder, frame + 1, total);
            }
        }
        try {
            writeDescription(recorder, context, arguments, output, total);
        } catch (IOException e) {
            finish(recorder, Recorder.STATUS_FAIL);
            return;
        }
        finish(recorder, Recorder.STATUS_SUCCESS);
    }

    private static void finish(Recorder recorder, int status) {
        NativeRenderer.put(recorder, "status", status);
        if (recorder.getListener() != null) {
            recorder.getListener().onRecordFinished(recorder, status);
        }
    }

    private static void writeDescription(Recorder recorder, RenderContext context, ArgumentSet arguments,
                                         String output, int total) throws IOException {
        JsonObject description = new JsonObject();
        description.addProperty("renderer", NativeRenderer.VERSION);
        description.addProperty("encoder", recorder.getEncoderName());
        description.addProperty("width", arguments.getWidth().getValue());
        description.addProperty("height", arguments.getHeight().getValue());
        description.addProperty("bitrate", arguments.getBitrate().getValue());
        description.addProperty("profile", arguments.getVideoEncodeProfile().getValue());
        description.addProperty("frame_rate", FRAME_RATE);
        description.addProperty("frames", total);
        JsonArray segments = new JsonArray();
        for (JsonValue segment : segments(context)) {
            segments.add(com.google.gson.JsonParser.parseString(JsonValue.toJsonString(segment)));
        }
        description.add("segments", segments);
        File file = new File(output);
        if (file.getParentFile() != null) {
            file.getParentFile().mkdirs();
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(description.toString().getBytes(StandardCharsets.UTF_8));
        }
    }
}
