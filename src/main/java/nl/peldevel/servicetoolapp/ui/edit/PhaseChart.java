/*
 * Draws time phases as filled bars over a 24-hour strip, with ticks and hour labels every four
 * hours, and works out the ten-minute times an editor may offer for each phase's start and end.
 * Each phase is a map whose "start" and "end" entries each hold "hours" and "minutes". setPhases
 * must run before any method that reads the enabled flags, because it creates the array that holds
 * them. A phase counts as enabled when its end is later than its start. The setters change the
 * shared maps in place: setPhaseEnabled redraws the view, while setStart and setEnd do not.
 */
package nl.peldevel.servicetoolapp.ui.edit;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.SparseBooleanArray;
import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class PhaseChart extends View {

    private final Context context;
    private final float margin;
    private final Paint linePaint;
    private Paint phasePaint;
    private final Paint textPaint;
    private final Paint gridPaint;
    private final float textHeight;
    private SparseBooleanArray enabledPhases;
    /**
     * Keys are "HH:MM" strings every ten minutes from 00:00 to 24:00, 145 in all. Both fields are
     * two-digit and zero-padded, so sorting the keys as strings puts them in time order.
     */
    private final HashMap<String, HashMap<String, Integer>> timeSlots;
    /**
     * A phase's index in this list is also its key in enabledPhases.
     */
    private ArrayList<HashMap<String, HashMap<String, Integer>>> phases = new ArrayList<>();

    public PhaseChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        // Multiplies 8 by the display density, giving the left and right inset in pixels.
        margin = this.toDp(8f);

        this.setPhaseColor(0xFF3BC624);

        textPaint = new Paint();
        textPaint.setTextSize(this.toSp(14));
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setColor(Color.parseColor("#747474"));
        textPaint.setAntiAlias(true);
        Rect bounds = new Rect();
        // The height of a comma glyph is the unit that onDraw uses to stack the ticks and bars
        // above the labels.
        textPaint.getTextBounds(",", 0, 1, bounds);
        textHeight = bounds.height();

        gridPaint = new Paint();
        gridPaint.setColor(Color.parseColor("#E0E0E0"));
        gridPaint.setAntiAlias(true);

        linePaint = new Paint(gridPaint);
        linePaint.setStrokeWidth(this.toDp(1));

        timeSlots = new HashMap<String, HashMap<String, Integer>>();

        for (int h = 0; h < 24; h++) {
            for (int m = 0; m < 6; m++) {
                HashMap<String, Integer> time = new HashMap<String, Integer>();
                time.put("hours", h);
                time.put("minutes", m * 10);
                timeSlots.put(formatTime(time), time);
            }
        }

        // 24:00 is added so a phase can end at the end of the day. toMinutes gives 1440 for it,
        // which is the chart's right edge.
        HashMap<String, Integer> lastTime = new HashMap<String, Integer>();
        lastTime.put("hours", 24);
        lastTime.put("minutes", 0);
        timeSlots.put(formatTime(lastTime), lastTime);
    }

    private HashMap<String, HashMap<String, Integer>> createPhase(int startH, int startM, int endH, int endM) {
        HashMap<String, HashMap<String, Integer>> phase = new HashMap<String, HashMap<String, Integer>>();

        HashMap<String, Integer> start = new HashMap<String, Integer>();
        start.put("hours", startH);
        start.put("minutes", startM);
        phase.put("start", start);

        HashMap<String, Integer> end = new HashMap<String, Integer>();
        end.put("hours", endH);
        end.put("minutes", endM);
        phase.put("end", end);

        return phase;
    }

    /**
     * For example, 13:30 becomes 13 * 60 + 30 = 810.
     */
    private int toMinutes(HashMap<String, Integer> time) {
        return time.get("hours") * 60 + time.get("minutes");
    }

    private float toDp(float px) {
        return px * this.context.getResources().getDisplayMetrics().density;
    }

    private float toSp(float px) {
        return px * this.context.getResources().getDisplayMetrics().scaledDensity;
    }

    public void setPhaseEnabled(int num, boolean value) {
        enabledPhases.put(num, value);
        invalidate();
    }

    /**
     * Getters can grow the list: a missing index gets a new 00:00–00:00 phase. Only num equal to
     * the current size can be filled this way, because ArrayList.add throws for a larger index.
     */
    public HashMap<String, HashMap<String, Integer>> getPhase(int num) {
        if (num < phases.size()) {
            return phases.get(num);
        } else {
            HashMap<String, HashMap<String, Integer>> phase = createPhase(0, 0, 0, 0);
            phases.add(num, phase);
            return phase;
        }
    }

    public HashMap<String, Integer> getEnd(int num) {
        return getPhase(num).get("end");
    }

    public HashMap<String, Integer> getStart(int num) {
        return getPhase(num).get("start");
    }

    /**
     * Sorts the slots, then drops every slot up to and including this phase's current start. For
     * each other enabled phase whose start is still in the list, it cuts everything from that
     * start onward. Example: this phase starts at 06:00 and another enabled phase starts at 12:00,
     * which leaves 06:10 through 11:50.
     */
    public ArrayList<String> getAvailableStarts(int num) {
        ArrayList<String> times = new ArrayList<String>(this.timeSlots.keySet());
        Collections.sort(times);

        times.subList(
                0, times.indexOf(formatTime(getPhase(num).get("start"))) + 1).clear();

        for (int n = 0; n < this.phases.size(); n++) {
            if (n != num && isPhaseEnabled(n)) {
                int idx = times.indexOf(formatTime(getPhase(n).get("start")));

                if (idx != -1) {
                    times.subList(idx, times.size()).clear();
                }
            }
        }

        return times;
    }

    public ArrayList<String> getAvailableEnds(int num) {
        ArrayList<String> times = new ArrayList<String>(this.timeSlots.keySet());
        Collections.sort(times);

        // For a later phase, every slot up to and including the previous phase's end is dropped,
        // so an end must fall after that end. getPhase may create that previous phase.
        if (num != 0) {
            times.subList(
                    0, times.indexOf(formatTime(getPhase(num - 1).get("end"))) + 1).clear();
        }

        // Starts at num but skips num itself, so only later enabled phases cut out their span,
        // start to end inclusive.
        for (int n = num; n < this.phases.size(); n++) {

            if (n != num && isPhaseEnabled(n)) {
                HashMap<String, HashMap<String, Integer>> phase = getPhase(n);
                int idxStart = times.indexOf(formatTime(phase.get("start")));
                int idxEnd = times.indexOf(formatTime(phase.get("end")));

                if (idxStart != -1 && idxEnd != -1) {
                    times.subList(idxStart, idxEnd + 1).clear();
                }
            }
        }

        // Keeps a slot only if the slot ten minutes later is still listed. 24:00 always goes,
        // because 24:10 never exists. From 12:00, 12:10, 12:20 with 12:30 cut, 12:20 goes. Later
        // slots are not yet visited when checked, so each check sees them intact.
        Iterator<String> itr = times.iterator();
        while (itr.hasNext()) {
            String time = itr.next();
            String[] parts = time.split(":");
            int hours = Integer.valueOf(parts[0]);
            int minutes = Integer.valueOf(parts[1]);

            minutes += 10;

            if (minutes == 60) {
                minutes = 0;
                hours += 1;
            }

            time = String.format(Locale.getDefault(), "%02d:%02d", hours, minutes);

            if (times.indexOf(time) == -1) {
                itr.remove();
            }
        }

        return times;
    }

    /**
     * Returns the enabled phases in index order as the same map objects, so edits to them reach
     * the chart.
     */
    public List<HashMap<String, HashMap<String, Integer>>> getPhases() {
        List<HashMap<String, HashMap<String, Integer>>> enabledPhases =
                new ArrayList<HashMap<String, HashMap<String, Integer>>>();

        for (int n = 0; n < this.enabledPhases.size(); n++) {
            if (this.isPhaseEnabled(n)) {
                enabledPhases.add(this.phases.get(n));
            }
        }

        return enabledPhases;
    }

    public String formatTime(HashMap<String, Integer> time) {
        return String.format(Locale.getDefault(), "%02d:%02d",
                time.get("hours"), time.get("minutes"));
    }

    /**
     * An index that was never set reads as disabled.
     */
    public boolean isPhaseEnabled(int num) {
        return enabledPhases.get(num, false);
    }

    /**
     * Writes into the existing end map. The chart shows the change only on its next redraw.
     */
    public void setEnd(int num, Integer hours, Integer minutes) {
        HashMap<String, Integer> time = getPhase(num).get("end");
        time.put("hours", hours);
        time.put("minutes", minutes);
    }

    public void setStart(int num, Integer hours, Integer minutes) {
        HashMap<String, Integer> time = getPhase(num).get("start");
        time.put("hours", hours);
        time.put("minutes", minutes);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Some variables for placing stuff
        float margin = this.margin;
        // width is the right edge in pixels, and range is pixels per minute between the two
        // insets. Example: a 1456 px canvas with an 8 px margin gives width 1448 and range (1448 -
        // 8) / 1440 = 1.
        float width = canvas.getWidth() - this.margin;
        float height = canvas.getHeight();
        float lineWidth = toDp(0.5f);
        float range = (width - this.margin) / 1440;
        // Laid out from the bottom up: the label baseline sits one text size above the bottom, the
        // ticks span one textHeight above that, and the bars stop one more textHeight higher, at
        // lineTop.
        float baseline = height - textPaint.getTextSize();
        float lineBottom = baseline - this.textHeight;
        float lineTop = lineBottom - this.textHeight;

        // Draw the background. Simply a rectangle
        canvas.drawRect(
                margin - lineWidth,
                0,
                width + lineWidth,
                lineTop,
                gridPaint);

        // Draw the phases
        for (int i = 0; i < phases.size(); i++) {
            if (isPhaseEnabled(i)) {
                HashMap<String, HashMap<String, Integer>> phase = getPhase(i);
                int start = toMinutes(phase.get("start"));
                int end = toMinutes(phase.get("end"));
                // With range 1 and margin 8, a 06:00–18:00 phase spans x = 360 + 8 = 368 to 1080 +
                // 8 = 1088.
                canvas.drawRect(start * range + margin, 0, end * range + margin, lineTop, phasePaint);
            }
        }

        // Draw the grid of the x-axes. This also draws the major hour strokes and labels
        // This makes it so we have a grid at 0, 4, 8, 12, 16, 20 and 24
        for (int i = 0; i <= 24; i += 4) {
            // Positions the line at i/24 of the span. In the same example, label 12 lands at 1440
            // * 12 / 24 + 8 = 728.
            float lineX = (width - margin) * i / 24 + margin;
            canvas.drawLine(lineX, lineTop, lineX, lineBottom, linePaint);
            canvas.drawText(Integer.toString(i), lineX, height - this.textHeight, textPaint);
        }
    }

    /**
     * Builds a fresh paint but does not invalidate, so a new color shows on the next redraw.
     */
    public void setPhaseColor(int color) {
        phasePaint = new Paint();
        phasePaint.setColor(color);
        phasePaint.setAntiAlias(true);
    }

    /**
     * Appends the given phases as shared map references and rebuilds the enabled flags for indices
     * 0 to phases.size() - 1. Each setPhaseEnabled call invalidates the view.
     */
    public void setPhases(ArrayList<HashMap<String, HashMap<String, Integer>>> phases) {
        this.phases.addAll(phases);

        this.enabledPhases = new SparseBooleanArray();

        for (int i = 0; i < phases.size(); i++) {
            HashMap<String, Integer> start = phases.get(i).get("start");
            int startHours = start.get("hours");
            int startMinutes = start.get("minutes");
            int startTime = startHours * 60 + startMinutes;

            HashMap<String, Integer> end = phases.get(i).get("end");
            int endHours = end.get("hours");
            int endMinutes = end.get("minutes");
            int endTime = endHours * 60 + endMinutes;
            int length = endTime - startTime;

            // Example: 08:00–08:00 gives length 0 and 09:00–08:00 gives -60, so both are disabled.
            // 08:00–09:00 gives 60 and is enabled.
            if (length > 0) {
                setPhaseEnabled(i, true);
            } else {
                setPhaseEnabled(i, false);
            }
        }
    }
}
