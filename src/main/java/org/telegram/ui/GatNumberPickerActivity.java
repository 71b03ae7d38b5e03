/*
 * Lays out the numbers 1..maxNumber as a 7-column grid of tappable circles. Taps toggle numbers in
 * a sorted set capped at pickLimit, and the protocol repository is asked to fetch a reference
 * pick, calculate, save, or clear stored results. createView builds the views, draws the default
 * range, then calls loadConfig; when the config arrives, the range, limit and stored records
 * replace the defaults and both lists are redrawn. The busy flag lets only one of loadReference,
 * calculate, saveSelection and clearRecords wait on a reply at a time; loadConfig neither checks
 * nor sets it.
 */
package org.telegram.ui;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import apkmanager.stringen.v1.StringDecoder;

import java.util.ArrayList;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.GatUserMessage;
import org.telegram.messenger.R;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.Components.LayoutHelper;

// Number helper: pick numbers on a grid (range and pick limit from the helper config), take the reference pick,
// calculate, save the selection, and list the calculated results (newest first) until the records are cleared.
public class GatNumberPickerActivity extends BaseFragment {
    /**
     * Drives both the cell width in buildGrid and the row count used for the grid's minimum
     * height.
     */
    private static final int COLUMNS = 7;
    /**
     * Height of the top image in dp; the scroll view is pushed down by the same amount so the body
     * starts below it.
     */
    private static final float TOP_BAR_BOTTOM_DP = 84.67f;

    private final GatProtocolRepository protocolRepository = new GatProtocolRepository();
    /**
     * A TreeSet keeps picks unique and ascending, so selectionPayload sends them in order and a
     * tap can toggle through remove's return value.
     */
    private final TreeSet<Integer> selected = new TreeSet<>();
    /**
     * Newest first: calculate inserts at index 0, while loadConfig refills it in the order the
     * server records arrive.
     */
    private final ArrayList<JSONObject> results = new ArrayList<>();
    /**
     * When non-empty, loadConfig loads the reference pick after the config arrives; it is also
     * sent with every selection payload.
     */
    private String referenceSource = "";
    /**
     * Defaults used until the config arrives; loadConfig keeps maxNumber within 1..99 and
     * pickLimit within 1..maxNumber.
     */
    private int maxNumber = 49;
    private int pickLimit = 10;
    private boolean busy;
    private FrameLayout grid;
    private LinearLayout resultList;

    static int zodiacResource(String label) {
        return GatAssistantDrawCard.zodiacIcon(label);
    }

    // The QA state names the reference pick that is loaded when the screen opens.
    public GatNumberPickerActivity setInitialStateForQa(String state) {
        // Null becomes an empty string so the isEmpty check in loadConfig and the payload put
        // never see null.
        referenceSource = state == null ? "" : state;
        return this;
    }

    @Override
    public View createView(Context context) {
        // The stock action bar is kept out of the container; the top image and back arrow below
        // stand in for it.
        actionBar.setAddToContainer(false);
        FrameLayout root = new FrameLayout(context);
        root.setBackgroundColor(Color.WHITE);
        ImageView top = new ImageView(context);
        top.setImageResource(R.drawable.im_main_top_bg);
        top.setScaleType(ImageView.ScaleType.FIT_XY);
        root.addView(top, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, TOP_BAR_BOTTOM_DP, Gravity.TOP));
        ImageView back = new ImageView(context);
        back.setImageResource(R.drawable.im_main_back_arrow);
        back.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        back.setOnClickListener(v -> finishFragment());
        root.addView(back, LayoutHelper.createFrame(48, 47, Gravity.TOP | Gravity.LEFT, 6, 37.67f, 0, 0));

        ScrollView scrollView = new ScrollView(context);
        LinearLayout body = new LinearLayout(context);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(AndroidUtilities.dp(12), AndroidUtilities.dp(12), AndroidUtilities.dp(12), AndroidUtilities.dp(24));
        scrollView.addView(body, LayoutHelper.createScroll(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, Gravity.TOP));
        root.addView(scrollView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT, Gravity.TOP, 0, TOP_BAR_BOTTOM_DP, 0, 0));

        grid = new FrameLayout(context);
        body.addView(grid, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));
        LinearLayout actions = new LinearLayout(context);
        // Five buttons with width 0 and weight 1 split the row equally; in order they load the
        // reference, clear the picks, calculate, save, and clear the records.
        actions.addView(button(context, StringDecoder.decodeString("").intern(), v -> loadReference()), LayoutHelper.createLinear(0, 36, 1f));
        // Clearing the picks is local only: no request is sent and the results list is left alone.
        actions.addView(button(context, StringDecoder.decodeString("").intern(), v -> {
            selected.clear();
            buildGrid();
        }), LayoutHelper.createLinear(0, 36, 1f));
        actions.addView(button(context, StringDecoder.decodeString("").intern(), v -> calculate()), LayoutHelper.createLinear(0, 36, 1f));
        actions.addView(button(context, StringDecoder.decodeString("").intern(), v -> saveSelection()), LayoutHelper.createLinear(0, 36, 1f));
        actions.addView(button(context, StringDecoder.decodeString("").intern(), v -> clearRecords()), LayoutHelper.createLinear(0, 36, 1f));
        body.addView(actions, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, 36, 0, 12, 0, 12));
        resultList = new LinearLayout(context);
        resultList.setOrientation(LinearLayout.VERTICAL);
        body.addView(resultList, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));

        // The grid is drawn with the default 49 numbers first, so something shows before
        // loadConfig's reply redraws it.
        buildGrid();
        loadConfig();
        fragmentView = root;
        return fragmentView;
    }

    private void loadConfig() {
        protocolRepository.getNumberHelperConfig((success, message, data) -> {
            // A failed or empty reply is ignored silently, keeping the defaults and any current
            // picks.
            if (isFinished || !success || data == null) return;
            // Clamped to 1..99, keeping the current value when the key is missing; for example,
            // 120 becomes 99 and 0 becomes 1.
            maxNumber = Math.max(1, Math.min(99, data.optInt(StringDecoder.decodeString("").intern(), maxNumber)));
            // Computed after maxNumber so the limit fits the new range; with a maximum of 10 and a
            // configured limit of 20 it becomes 10.
            pickLimit = Math.max(1, Math.min(maxNumber, data.optInt(StringDecoder.decodeString("").intern(), pickLimit)));
            JSONArray records = data.optJSONArray(StringDecoder.decodeString("").intern());
            // Results are replaced only when the reply carries the records array; otherwise the
            // current list stays.
            if (records != null) {
                results.clear();
                for (int i = 0; i < records.length(); i++) {
                    JSONObject record = records.optJSONObject(i);
                    if (record != null) results.add(record);
                }
            }
            // Picks above a smaller new maximum are dropped, for example 45 when the range shrinks
            // to 40.
            selected.removeIf(number -> number > maxNumber);
            buildGrid();
            buildResults();
            // The reference is fetched only after the range and limit are known, so its numbers
            // are filtered against them.
            if (!referenceSource.isEmpty()) loadReference();
        });
    }

    private void loadReference() {
        if (busy) return;
        busy = true;
        protocolRepository.getNumberHelperReference(referenceSource, (success, message, data) -> {
            // The flag is cleared before the isFinished check, so it is reset even when the screen
            // has closed.
            busy = false;
            if (isFinished) return;
            // Null when the reply has no data or the field is missing or not an array; both cases
            // fall into the error branch.
            JSONArray numbers = data == null ? null : data.optJSONArray(StringDecoder.decodeString("").intern());
            if (!success || numbers == null) {
                toast(GatUserMessage.forDisplay(message, StringDecoder.decodeString("").intern()));
                return;
            }
            selected.clear();
            // Numbers outside 1..maxNumber are skipped, including the 0 that optInt gives for
            // non-numbers, and duplicates collapse. With a limit of 3 and a maximum of 49, [5, 60,
            // 5, 7, 9] yields {5, 7, 9}, and the loop stops once the set is full.
            for (int i = 0; i < numbers.length() && selected.size() < pickLimit; i++) {
                int number = numbers.optInt(i);
                if (number >= 1 && number <= maxNumber) selected.add(number);
            }
            buildGrid();
        });
    }

    private void calculate() {
        if (busy) return;
        // An empty selection shows a toast without sending a request or taking the busy flag.
        if (selected.isEmpty()) {
            toast(StringDecoder.decodeString("").intern());
            return;
        }
        busy = true;
        protocolRepository.calculateNumberHelper(selectionPayload(), (success, message, data) -> {
            busy = false;
            if (isFinished) return;
            if (!success || data == null) {
                toast(GatUserMessage.forDisplay(message, StringDecoder.decodeString("").intern()));
                return;
            }
            JSONObject result = data.optJSONObject(StringDecoder.decodeString("").intern());
            // The nested result object is stored when present, otherwise the whole reply; it goes
            // to the top of the list.
            results.add(0, result != null ? result : data);
            buildResults();
        });
    }

    private void saveSelection() {
        // Unlike calculate, an empty selection is ignored here without a toast.
        if (busy || selected.isEmpty()) return;
        busy = true;
        protocolRepository.saveNumberHelperSelection(selectionPayload(), (success, message, data) -> {
            busy = false;
            // The toast shows a fixed label on success, or the server message passed through
            // GatUserMessage.forDisplay on failure.
            if (!isFinished) {
                toast(success ? StringDecoder.decodeString("").intern() : GatUserMessage.forDisplay(message, StringDecoder.decodeString("").intern()));
            }
        });
    }

    private void clearRecords() {
        // With no results on screen, no clear request is sent.
        if (busy || results.isEmpty()) return;
        busy = true;
        protocolRepository.clearNumberHelperRecords(new JSONObject(), (success, message, data) -> {
            busy = false;
            if (isFinished) return;
            if (!success) {
                toast(GatUserMessage.forDisplay(message, StringDecoder.decodeString("").intern()));
                return;
            }
            // The local list is emptied only after the server reports success.
            results.clear();
            buildResults();
        });
    }

    private JSONObject selectionPayload() {
        JSONObject payload = new JSONObject();
        JSONArray numbers = new JSONArray();
        // The numbers are taken in the set's ascending order.
        for (int number : selected) numbers.put(number);
        // JSONObject.put declares a checked JSONException; it is caught and dropped here, and the
        // payload is returned as built.
        try {
            payload.put(StringDecoder.decodeString("").intern(), numbers);
            payload.put(StringDecoder.decodeString("").intern(), referenceSource);
        } catch (Exception ignored) {
        }
        return payload;
    }

    private void buildGrid() {
        // grid is null until createView runs, so calls from earlier callbacks do nothing.
        if (grid == null) return;
        // The whole grid is rebuilt each time, including after every single tap.
        grid.removeAllViews();
        Context context = grid.getContext();
        // Cell side in dp is the screen width in dp minus the 24 dp of body padding, divided by 7;
        // a 360 dp screen gives (360 - 24) / 7 = 48.
        float cell = (AndroidUtilities.displaySize.x / AndroidUtilities.density - 24) / COLUMNS;
        for (int number = 1; number <= maxNumber; number++) {
            final int value = number;
            boolean picked = selected.contains(number);
            TextView ball = new TextView(context);
            ball.setText(String.valueOf(number));
            ball.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            ball.setTextColor(picked ? 0xffeb1822 : 0xff333333);
            ball.setGravity(Gravity.CENTER);
            ball.setBackgroundResource(picked ? R.drawable.im_assistant_draw_ring_red : R.drawable.im_assistant_draw_ring_gray);
            ball.setOnClickListener(v -> {
                // remove returns true when the number was picked, which deselects it; otherwise it
                // is added only while under the limit.
                if (!selected.remove(value)) {
                    // At the limit a toast is shown and the grid is left unchanged.
                    if (selected.size() >= pickLimit) {
                        toast(StringDecoder.decodeString("").intern());
                        return;
                    }
                    selected.add(value);
                }
                buildGrid();
            });
            // Each circle is cell - 6 wide with a 3 dp inset. With 48 dp cells, number 10 (index
            // 9) lands in column 2, row 1, at x = 2 * 48 + 3 = 99 and y = 48 + 3 = 51.
            int index = number - 1;
            grid.addView(ball, LayoutHelper.createFrame(cell - 6, cell - 6, Gravity.TOP | Gravity.LEFT,
                    index % COLUMNS * cell + 3, index / COLUMNS * cell + 3, 0, 0));
        }
        // Row count is the ceiling of maxNumber / 7, so 49 numbers give (49 + 6) / 7 = 7 rows, or
        // 336 dp with 48 dp cells.
        grid.setMinimumHeight(AndroidUtilities.dp(((maxNumber + COLUMNS - 1) / COLUMNS) * cell));
    }

    private void buildResults() {
        // resultList is null until createView runs.
        if (resultList == null) return;
        resultList.removeAllViews();
        for (JSONObject result : results) {
            // One GatNumberResultView is built per stored result, in list order, with a 10 dp gap
            // below each.
            resultList.addView(new GatNumberResultView(resultList.getContext(), result, 335, null),
                    LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, 0, 0, 0, 10));
        }
    }

    private TextView button(Context context, String label, View.OnClickListener listener) {
        TextView view = new TextView(context);
        view.setText(label);
        view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        view.setTextColor(0xff1677ff);
        view.setGravity(Gravity.CENTER);
        view.setTypeface(AndroidUtilities.bold());
        view.setOnClickListener(listener);
        return view;
    }

    private void toast(String text) {
        // Nothing is shown when the fragment is detached or the text is null or empty.
        if (getParentActivity() != null && text != null && !text.isEmpty()) {
            Toast.makeText(getParentActivity(), text, Toast.LENGTH_SHORT).show();
        }
    }
}
