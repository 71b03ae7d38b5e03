/*
 * Renders a draw-result card as a custom View from one JSON result record, and also exports that
 * card as a bitmap. The static factory runs the constructor, which parses the record once into
 * final fields, picks the sizes and builds the accessibility text. onMeasure and onDraw then only
 * read those fields. All drawing happens in a fixed coordinate space three times the dp size,
 * scaled to the view, and onDraw sends each game layout to its own draw method. The shared paint,
 * path and rect are reset by each helper before use, so drawing must stay on one thread. export
 * reuses the view's own draw and can add a time strip below it.
 */
package org.telegram.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.SparseArray;
import android.view.View;

import apkmanager.stringen.v1.He4c3443d;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.R;

public final class GatAssistantDrawCard extends View {
    private static final int BLUE = 0xFF1939FF;
    private static final int ORANGE = 0xFFFF6400;
    private static final String ZODIACS = "";
    /**
     * The order must match the characters of the lookup string in zodiacIcon, because that
     * string's indexOf result indexes this array directly.
     */
    private static final int[] ZODIAC_ICONS = new int[]{
            R.drawable.im_assistant_zodiac_rat,
            R.drawable.im_assistant_zodiac_ox,
            R.drawable.im_assistant_zodiac_tiger,
            R.drawable.im_assistant_zodiac_rabbit,
            R.drawable.im_assistant_zodiac_dragon,
            R.drawable.im_assistant_zodiac_snake,
            R.drawable.im_assistant_zodiac_horse,
            R.drawable.im_assistant_zodiac_goat,
            R.drawable.im_assistant_zodiac_monkey,
            R.drawable.im_assistant_zodiac_rooster,
            R.drawable.im_assistant_zodiac_dog,
            R.drawable.im_assistant_zodiac_pig
    };
    /**
     * Indexed by number − 1 in drawRace, for ten-slot games whose numbers lie in 1..10.
     */
    private static final int[] PK_COLORS = new int[]{};
    private static final int[] AIRSHIP_COLORS = new int[]{};

    /**
     * One paint shared by every helper; each helper sets style, color and size before drawing,
     * because earlier calls leave it changed.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Path path = new Path();
    private final RectF rect = new RectF();
    /**
     * Drawables cached by resource id, so each resource is loaded and mutated once per card.
     */
    private final SparseArray<Drawable> artwork = new SparseArray<>();
    /**
     * Card size in drawing units, three per dp; a non-six card with the default height is 516 ×
     * 198 units.
     */
    private final float sourceWidth;
    private final float sourceHeight;
    /**
     * Multiplier applied to the dp width in onMeasure; any value that is not positive falls back
     * to 1.
     */
    private final float scale;
    private final String game;
    private final String gameName;
    private final String issue;
    private final String issueHeading;
    private final String[] numbers;
    private final String[] zodiacs;
    private final String phase;
    private final String openedTime;
    private final boolean six;
    private final boolean showOpenedTime;
    private final boolean preparation;
    private final boolean complete;
    /**
     * True when a remapped game key has some but not all of its results, so the drawers fill empty
     * slots with gray placeholders.
     */
    private final boolean partialGroupDraw;

    private GatAssistantDrawCard(Context context, float logicalWidth, JSONObject data, String modelTime, boolean showOpenedTime) {
        super(context);
        // Zero or negative widths become 1 so onMeasure never produces a zero-sized view.
        scale = logicalWidth > 0.0f ? logicalWidth : 1.0f;
        this.showOpenedTime = showOpenedTime;
        String gameKey = He4c3443d._se_v1("").intern();
        String rawGame = data.optString(gameKey);
        // The key is normalized first so that aliases share one layout and the same size checks;
        // rawGame is kept for the partial-draw test below.
        game = renderGameKey(rawGame);
        issue = data.optString(He4c3443d._se_v1("").intern());
        issueHeading = issueHeading(data);
        phase = data.optString(He4c3443d._se_v1("").intern());
        String name = gameName(data.optString(gameKey), modelTime);
        gameName = name;
        float width = widthDp(data);
        float height = heightDp(data);
        // Sizes are kept in units of a third of a dp. For example, 172 dp × 3 gives 516 units, and
        // onDraw scales these units to pixels.
        sourceWidth = width * 3.0f;
        sourceHeight = height * 3.0f;
        six = isSix(game);
        boolean preparing = isPreparation(data);
        preparation = preparing;
        complete = isCompleteSix(data);
        JSONArray numberSource = data.optJSONArray(He4c3443d._se_v1("").intern());
        String firstRaceGame = He4c3443d._se_v1("").intern();
        String secondRaceGame = He4c3443d._se_v1("").intern();
        // The two race layouts show ten results; every other game keeps at most seven.
        int numberCount = firstRaceGame.equals(game) || secondRaceGame.equals(game) ? 10 : 7;
        numbers = values(numberSource, numberCount);
        zodiacs = values(data.optJSONArray(He4c3443d._se_v1("").intern()), 7);
        // number of results a full draw of this game carries
        int fullCount = He4c3443d._se_v1("").intern().equals(game)
                ? 5
                : He4c3443d._se_v1("").intern().equals(game)
                || He4c3443d._se_v1("").intern().equals(game)
                ? 3
                : (firstRaceGame.equals(game) || secondRaceGame.equals(game)
                ? 10
                : 0);
        // Needs a remapped key, some results or the given phase, and fewer than fullCount results.
        // When fullCount is 0 the last test can never pass, so games without a group count are
        // never partial.
        partialGroupDraw = !rawGame.equals(game)
                && (numbers.length > 0 || He4c3443d._se_v1("").intern().equals(phase))
                && numbers.length < fullCount;
        long openedDate = data.optLong(He4c3443d._se_v1("").intern());
        // upper bound keeps the seconds-to-milliseconds conversion from overflowing
        if (openedDate > 0 && openedDate <= 9_223_372_036_854_775L) {
            SimpleDateFormat formatter = new SimpleDateFormat(
                    !He4c3443d._se_v1("").intern().equals(game)
                            && !He4c3443d._se_v1("").intern().equals(game)
                            ? He4c3443d._se_v1("").intern()
                            : He4c3443d._se_v1("").intern(),
                    Locale.CHINA);
            // The zone is fixed, so the text does not depend on the device zone.
            formatter.setTimeZone(TimeZone.getTimeZone(He4c3443d._se_v1("").intern()));
            openedTime = formatter.format(new Date(openedDate * 1000L));
        } else {
            openedTime = "";
        }
        // The spoken text follows the drawn order: name, heading, then either the phase notice or
        // each number followed by its zodiac, then the summary labels, and the time only for a
        // complete six card.
        StringBuilder accessibility = new StringBuilder(name).append(' ').append(issueHeading);
        if (preparing) {
            accessibility.append(' ').append(phaseNotice(phase));
        } else {
            for (int i = 0; i < numbers.length; i++) {
                accessibility.append(' ').append(numbers[i]);
                if (i < zodiacs.length && !zodiacs[i].isEmpty()) {
                    accessibility.append(' ').append(zodiacs[i]);
                }
            }
        }
        for (String extra : summaryValues(game, numbers)) {
            accessibility.append(' ').append(extra);
        }
        if (!openedTime.isEmpty() && complete) {
            accessibility.append(' ').append(openedTime);
        }
        setContentDescription(accessibility.toString());
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
        // The tag carries the normalized game key behind a fixed prefix, so other code can find
        // the card for a given game.
        setTag(He4c3443d._se_v1("").intern() + game);
    }

    private void ball(Canvas canvas, String value, float x, float y, float size, int ring, float textSize) {
        // The ring fills a size × size square, and the text is centered on the middle of that
        // square.
        image(canvas, ring, x, y, size, size, false);
        float textOffset = size / 2f;
        centeredText(canvas, value, x + textOffset, y + textOffset, textSize, Color.BLACK, true);
    }

    private void centeredText(Canvas canvas, String value, float centerX, float centerY, float textSize, int color, boolean bold) {
        textPaint(textSize, color, bold);
        float textX = centerX - paint.measureText(value) / 2f;
        // ascent is negative, so this moves the baseline down by half the glyph box. With ascent
        // −28 and descent 7, the baseline sits 10.5 units below centerY.
        float textY = centerY - (paint.ascent() + paint.descent()) / 2f;
        canvas.drawText(value, textX, textY, paint);
    }

    public static View create(Context context, float logicalWidth, JSONObject data, String modelTime) {
        // The public entry point always shows the opened time; package code can call the overload
        // to hide it.
        return create(context, logicalWidth, data, modelTime, true);
    }

    static View create(Context context, float logicalWidth, JSONObject data, String modelTime, boolean showOpenedTime) {
        return new GatAssistantDrawCard(context, logicalWidth, data, modelTime, showOpenedTime);
    }

    private void draw3d(Canvas canvas) {
        float[] x = new float[]{133f, 220f, 306f};
        // A partial draw always shows three slots. Slots past the known numbers get the
        // placeholder text and a gray ring.
        for (int i = 0; i < (partialGroupDraw ? 3 : Math.min(3, numbers.length)); i++) {
            String value = i < numbers.length ? numbers[i] : He4c3443d._se_v1("").intern();
            ball(canvas, value, x[i], 41f, 54f,
                    i < numbers.length
                            ? R.drawable.im_assistant_draw_ring_lightblue_202609
                            : R.drawable.im_assistant_draw_ring_gray,
                    34f);
        }
    }

    private void drawLucky28(Canvas canvas) {
        // Three single digits become four values, the last one being their sum. For example, 3, 5,
        // 9 becomes 3, 5, 9, 17.
        String[] displayed = lucky28Values(numbers);
        float[] x = new float[]{118f, 203f, 278f, 363f};
        int[] rings = new int[]{
                R.drawable.im_assistant_draw_ring_blue,
                R.drawable.im_assistant_draw_ring_red,
                R.drawable.im_assistant_draw_ring_gray,
                R.drawable.im_assistant_draw_ring_blue
        };
        // The positions and rings hold four entries; lucky28Values never returns more than four
        // values, so the index stays in range.
        int count = partialGroupDraw ? 4 : displayed.length;
        for (int i = 0; i < count; i++) {
            String value = i < displayed.length ? displayed[i] : He4c3443d._se_v1("").intern();
            ball(canvas, value, x[i], 39f, 50f,
                    i < displayed.length ? rings[i] : R.drawable.im_assistant_draw_ring_gray,
                    30f);
        }
        // Each separator is drawn between two balls, and only when the ball to its right exists.
        if (count > 1) {
            centeredText(canvas, He4c3443d._se_v1("").intern(), 184f, 65f, 28f, Color.BLACK, true);
        }
        if (count > 2) {
            centeredText(canvas, He4c3443d._se_v1("").intern(), 264f, 65f, 28f, Color.BLACK, true);
        }
        if (count > 3) {
            centeredText(canvas, He4c3443d._se_v1("").intern(), 344f, 65f, 28f, Color.BLACK, true);
        }
    }

    private void drawRace(Canvas canvas, boolean airship) {
        float x = airship ? 48f : 60f;
        float distance = airship ? 43f : 37.7f;
        float y = airship ? 41f : 44f;
        float width = airship ? 37f : 31f;
        float height = airship ? 43f : 31f;
        String placeholder = He4c3443d._se_v1("").intern();
        // A partial draw fills all ten slots; otherwise only the numbers present are drawn, up to
        // ten.
        int count = partialGroupDraw ? 10 : Math.min(10, numbers.length);
        for (int i = 0; i < count; i++) {
            String value = i < numbers.length ? numbers[i] : placeholder;
            int number = integer(value);
            // integer gives −1 for text that is not a number, so such values and any number
            // outside 1..10 get gray. A valid number n uses entry n − 1 of the color table for its
            // variant.
            int color = number < 1 || number > 10 ? 0xFF858585 : (airship ? AIRSHIP_COLORS : PK_COLORS)[number - 1];
            float left = x + distance * i;
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(color);
            if (airship) {
                hexagon(left, y, width, height);
                canvas.drawPath(path, paint);
            } else {
                canvas.drawRect(left, y, left + width, y + height, paint);
            }
            outlinedNumber(canvas,
                    number < 0 ? value : String.valueOf(number),
                    left + width / 2f,
                    y + height / 2f,
                    airship ? 28f : 24f,
                    airship && number == 1 ? Color.BLACK : Color.WHITE,
                    airship);
        }

        // Eight gray placeholders stand in while the group is partial. Otherwise summaryValues
        // returns eight labels for a valid ten-number race, or an empty array, which draws no
        // cells.
        String[] results = partialGroupDraw
                ? new String[]{placeholder, placeholder, placeholder, placeholder,
                placeholder, placeholder, placeholder, placeholder}
                : summaryValues(game, numbers);
        float summaryX = airship ? 70f : 89f;
        float summaryY = airship ? 84f : 83f;
        float[] summaryOffsets = new float[]{70f, 119f, 168f, 215f, 265f, 313f, 362f, 411f};
        for (int i = 0; i < results.length; i++) {
            int color;
            if (partialGroupDraw) {
                color = 0xFF858585;
            } else if (i == 0
                    || He4c3443d._se_v1("").intern().equals(results[i])
                    || He4c3443d._se_v1("").intern().equals(results[i])
                    || He4c3443d._se_v1("").intern().equals(results[i])) {
                color = airship ? 0xFF265E9E : BLUE;
            } else {
                color = airship ? 0xFFFF954B : ORANGE;
            }
            if (airship) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(1.3f);
                // The outline color comes from the fill: the airship blue fill gets a lighter blue
                // outline, and every other fill gets an orange outline.
                paint.setColor(partialGroupDraw ? 0xFF858585 : color == 0xFF265E9E ? 0xFF1B9BC7 : 0xFFF19149);
                hexagon(summaryOffsets[i] + 0.65f, summaryY, 36f, 40f);
                canvas.drawPath(path, paint);
                paint.setStyle(Paint.Style.FILL);
                centeredText(canvas, results[i], summaryOffsets[i] + 18.65f, summaryY + 20f, 27f, color, true);
            } else {
                // Square cells step 40.3 units, so the eighth cell starts at 89 + 7 × 40.3 =
                // 371.1.
                float cellX = summaryX + i * 40.3f;
                summaryBox(canvas, results[i], cellX, summaryY, 31f, 31f, color, false);
            }
        }
    }

    private void drawSix(Canvas canvas) {
        String gangcaiGame = He4c3443d._se_v1("").intern();
        boolean colorLottery = He4c3443d._se_v1("").intern().equals(game)
                || gangcaiGame.equals(game);
        String yataiGame = He4c3443d._se_v1("").intern();
        boolean completeYatai = complete && yataiGame.equals(game);
        // An asterisk in the issue text selects the three-part heading and a different left
        // margin.
        boolean partialTitle = issue.indexOf('*') >= 0;
        float left = complete ? (partialTitle ? 18f : 14f) : 22f;
        float headingSize = complete && !partialTitle ? 30f : 33.6f;
        // The space to the right is reserved for the avatar except on a complete card that is not
        // the yatai game, where only a 15-unit margin is kept.
        float availableWidth = sourceWidth - (complete && !completeYatai ? 15f : 77f);
        textPaint(headingSize, Color.BLACK, true);
        float gameWidth = paint.measureText(gameName);
        float headingWidth = paint.measureText(issueHeading);
        // shrink the heading so that heading and game name fit beside the avatar
        if (left + headingWidth + 18f + gameWidth > availableWidth) {
            // Only the heading shrinks. For example, with 504 units free, left 14, heading 300 and
            // name 220, the total of 552 overflows, so the factor is 472/520 ≈ 0.908 and size 30
            // becomes about 27.2. This local scale hides the field of the same name.
            float scale = (availableWidth - left - 18f) / (headingWidth + gameWidth);
            headingSize *= scale;
            textPaint(headingSize, Color.BLACK, true);
            headingWidth = paint.measureText(issueHeading);
        }
        float top = complete ? 43f : 39f;
        if (issue.isEmpty()) {
            text(canvas, issueHeading, left, top, headingSize, Color.BLACK, true);
        } else if (complete && !partialTitle) {
            text(canvas, issueHeading, left, top, headingSize, 0xFFE81708, true);
        } else {
            String prefix = He4c3443d._se_v1("").intern();
            text(canvas, prefix, left, top, headingSize, Color.BLACK, true);
            // text() has just set the paint to headingSize, so each measured width matches the
            // segment drawn before it.
            float problemX = left + paint.measureText(prefix);
            text(canvas, issue, problemX, top, headingSize, 0xFFE81708, true);
            float suffixX = problemX + paint.measureText(issue);
            text(canvas, He4c3443d._se_v1("").intern(), suffixX, top, headingSize, Color.BLACK, true);
        }
        // On complete cards the name starts at least at 210, so short headings still line up the
        // names.
        text(canvas, gameName, complete ? Math.max(210f, left + headingWidth + 18f) : left + headingWidth + 18f, top,
                complete && !completeYatai ? 30f : headingSize,
                gangcaiGame.equals(game) ? 0xFFDE2810 : complete ? 0xFF038975 : 0xFF01795E,
                true);
        if (!complete || completeYatai) {
            int avatar = gangcaiGame.equals(game) ? R.drawable.im_assistant_list_avatar_gangcai
                    : yataiGame.equals(game)
                    ? R.drawable.im_assistant_list_avatar_yatai
                    : R.drawable.im_assistant_header_aocai_202609;
            image(canvas, avatar, sourceWidth - (completeYatai ? 57 : 60), completeYatai ? 10f : 6f,
                    40f, completeYatai ? 40f : 41f, false);
        }

        float[] sixBallX = new float[]{14f, 80f, 147f, 213f, 279f, 345f, 452f};
        // For this phase each character of the notice gets its own gray ball at the standard ball
        // positions, followed by the separator text, and nothing else is drawn.
        if (He4c3443d._se_v1("").intern().equals(phase)) {
            String notice = phaseNotice(phase);
            for (int i = 0; i < notice.length(); i++) {
                ball(canvas, notice.substring(i, i + 1), sixBallX[i], 53f, 55f,
                        R.drawable.im_assistant_draw_ring_gray, 32f);
            }
            text(canvas, He4c3443d._se_v1("").intern(), 414f, 89f, 32f, Color.BLACK, true);
            return;
        }
        if (preparation) {
            String notice = phaseNotice(phase);
            for (int i = 0; i < notice.length(); i++) {
                ball(canvas, notice.substring(i, i + 1), 14f + i * 72.7f, 58f, 54f,
                        R.drawable.im_assistant_draw_ring_gray, 26.9f);
            }
            return;
        }

        // The two color-lottery games always draw seven slots. Missing entries become "", which
        // parses to −1 and therefore gets a gray ring.
        int count = colorLottery ? 7 : Math.min(7, numbers.length);
        for (int i = 0; i < count; i++) {
            // Layouts that are not complete step 65 units from 14, but the seventh ball is pinned
            // at 452 to leave room for the separator at 414.
            float x = complete ? sixBallX[i] : i == 6 ? 452f : 14f + i * 65;
            String value = i < numbers.length ? numbers[i] : "";
            int number = integer(value);
            if (number >= 1 && number <= 49) {
                // Only values in 1..49 are reformatted with the pattern; other text passes through
                // unchanged.
                value = String.format(Locale.US, He4c3443d._se_v1("").intern(), number);
            }
            ball(canvas, value, x, completeYatai ? 67f : 53f, 55f, sixRing(number), 32f);
            if (i == 6) {
                text(canvas, He4c3443d._se_v1("").intern(), 414f,
                        completeYatai ? 103f : 89f, 32f, Color.BLACK, true);
            }
            // A recognized single-character zodiac draws an icon. Any other non-empty zodiac text
            // is drawn as centered text 20 units lower.
            if (i < numbers.length && i < zodiacs.length) {
                int icon = zodiacIcon(zodiacs[i]);
                if (icon != 0) {
                    float zodiacY = completeYatai ? 137f : complete ? 120f : 117f;
                    image(canvas, icon, x, zodiacY, 55f, 40f, true);
                } else if (!zodiacs[i].isEmpty()) {
                    float zodiacY = completeYatai ? 157f : complete ? 140f : 137f;
                    centeredText(canvas, zodiacs[i], x + 27.5f, zodiacY, 25f, Color.BLACK, true);
                }
            }
        }
        // The opened time appears only on complete cards that are not yatai and only when the
        // caller asked for it.
        if (showOpenedTime && complete && !completeYatai && !openedTime.isEmpty()) {
            centeredText(canvas, openedTime, sourceWidth / 2f, 179f, 21f, Color.BLACK, false);
        }
    }

    private void drawSmallHeader(Canvas canvas) {
        String headline = He4c3443d._se_v1("").intern() + issue + He4c3443d._se_v1("").intern() + gameName;
        textPaint(19f, Color.BLACK, true);
        float measured = paint.measureText(headline);
        // The font shrinks in proportion so the line fits the width minus 9 units on each side.
        // For example, 600 units measured at 19 in a 516-unit card gives 498 × 19 / 600 ≈ 15.8.
        float size = Math.min(19f, (sourceWidth - 18f) * 19f / Math.max(1f, measured));
        text(canvas, headline, 9f, 28f, size, Color.BLACK, true);
    }

    private void drawSsc(Canvas canvas) {
        float[] x = new float[]{137f, 183f, 231f, 279f, 325f};
        String placeholder = He4c3443d._se_v1("").intern();
        // A partial draw keeps five slots, and the missing ones are gray placeholders.
        for (int i = 0; i < (partialGroupDraw ? 5 : Math.min(5, numbers.length)); i++) {
            String value = i < numbers.length ? numbers[i] : placeholder;
            ball(canvas, value, x[i], 35f, 42f,
                    i < numbers.length ? R.drawable.im_assistant_draw_ring_red : R.drawable.im_assistant_draw_ring_gray,
                    25f);
        }
        String[] results = partialGroupDraw
                ? new String[]{placeholder, placeholder, placeholder, placeholder}
                : summaryValues(game, numbers);
        float[] left = new float[]{155f, 199f, 244f, 288f};
        for (int i = 0; i < results.length; i++) {
            // The fourth summary box is 54 units wide instead of 34, for its longer label.
            boolean wide = i == 3;
            int color = partialGroupDraw ? 0xFF858585
                    : i == 0 || i == 3 ? 0xFF265E9E
                    : 0xFFFF3D00;
            summaryBox(canvas, results[i], left[i], 79f, wide ? 54f : 34f, 34f, color, true);
        }
    }

    private void drawZodiacResult(Canvas canvas) {
        // This phase draws one gray ball with a notice in place of the result.
        if (He4c3443d._se_v1("").intern().equals(phase)) {
            ball(canvas, He4c3443d._se_v1("").intern(), 232f, 31f, 51f,
                    R.drawable.im_assistant_draw_ring_gray, 23f);
            return;
        }
        if (numbers.length == 0) {
            return;
        }
        // Uses the first number when it is itself a zodiac character, otherwise the first zodiac
        // entry. If no icon matches, the raw first number is drawn at the ring center (232 + 25.5,
        // 31 + 25.5).
        String zodiac = zodiacIcon(numbers[0]) != 0 ? numbers[0] : zodiacs.length > 0 ? zodiacs[0] : "";
        image(canvas, R.drawable.im_assistant_draw_ring_zodiac_202609, 232f, 31f, 51f, 51f, false);
        int icon = zodiacIcon(zodiac);
        if (icon != 0) {
            image(canvas, icon, 244f, 43f, 28f, 28f, true);
        } else {
            centeredText(canvas, numbers[0], 257.5f, 56.5f, 23f, Color.BLACK, true);
        }
    }

    static Bitmap export(View view, JSONObject resultRecord) {
        String resultTime = resultTime(resultRecord);
        // Converts drawing units to view pixels. A 516-pixel view of a 172-dp card gives 516 / 516
        // = 1. A null record gives 0, and resultTime is then empty.
        float modelScale = resultRecord == null ? 0f : view.getWidth() / (widthDp(resultRecord) * 3f);
        // The strip is 36 units tall scaled to pixels, at least one pixel, and zero when there is
        // no time to show.
        int timeHeight = resultTime.isEmpty() ? 0 : Math.max(1, Math.round(36f * modelScale));
        // The bitmap has twice the pixel size of the view plus the strip, and the canvas scale
        // below lets the view draw in its own pixel units.
        Bitmap result = Bitmap.createBitmap(view.getWidth() * 2, (view.getHeight() + timeHeight) * 2, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        canvas.scale(2, 2);
        if (resultRecord != null) {
            Path clip = new Path();
            float radius = (isSix(resultRecord.optString(He4c3443d._se_v1("").intern())) ? 30 : 20) * modelScale;
            // The rounded clip is filled white first, so the time strip under the card gets the
            // same background and rounded bottom corners.
            clip.addRoundRect(0f, 0f, view.getWidth(), view.getHeight() + timeHeight, radius, radius, Path.Direction.CW);
            Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
            fill.setColor(Color.WHITE);
            canvas.drawPath(clip, fill);
            canvas.clipPath(clip);
        }
        view.draw(canvas);
        if (!resultTime.isEmpty()) {
            Paint timePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            timePaint.setColor(Color.BLACK);
            timePaint.setTextSize(modelScale * 21f);
            timePaint.setTextAlign(Paint.Align.CENTER);
            // The time is centered in the strip using the same ascent/descent centering as
            // centeredText.
            float baseline = view.getHeight() + timeHeight / 2f - (timePaint.ascent() + timePaint.descent()) / 2f;
            canvas.drawText(resultTime, view.getWidth() / 2f, baseline, timePaint);
        }
        return result;
    }

    static String gameName(String game, String fallback) {
        // Raw keys are checked first, so a raw key can get its own name even when it is remapped
        // later. The rendered key is then checked, and unknown keys fall back to the caller's
        // text, with null becoming "".
        if (He4c3443d._se_v1("").intern().equals(game)) {
            return He4c3443d._se_v1("").intern();
        }
        if (He4c3443d._se_v1("").intern().equals(game)) {
            return He4c3443d._se_v1("").intern();
        }
        if (He4c3443d._se_v1("").intern().equals(game)) {
            return He4c3443d._se_v1("").intern();
        }
        if (He4c3443d._se_v1("").intern().equals(game)) {
            return He4c3443d._se_v1("").intern();
        }
        String renderedGame = renderGameKey(game);
        if (He4c3443d._se_v1("").intern().equals(renderedGame)) {
            return He4c3443d._se_v1("").intern();
        }
        if (He4c3443d._se_v1("").intern().equals(renderedGame)) {
            return He4c3443d._se_v1("").intern();
        }
        if (He4c3443d._se_v1("").intern().equals(renderedGame)) {
            return He4c3443d._se_v1("").intern();
        }
        if (He4c3443d._se_v1("").intern().equals(renderedGame)) {
            return He4c3443d._se_v1("").intern();
        }
        if (He4c3443d._se_v1("").intern().equals(renderedGame)) {
            return He4c3443d._se_v1("").intern();
        }
        if (He4c3443d._se_v1("").intern().equals(renderedGame)) {
            return He4c3443d._se_v1("").intern();
        }
        if (He4c3443d._se_v1("").intern().equals(renderedGame)) {
            return He4c3443d._se_v1("").intern();
        }
        if (He4c3443d._se_v1("").intern().equals(renderedGame)) {
            return He4c3443d._se_v1("").intern();
        }
        if (He4c3443d._se_v1("").intern().equals(renderedGame)) {
            return He4c3443d._se_v1("").intern();
        }
        return fallback == null ? "" : fallback;
    }

    public static float heightDp(JSONObject resultRecord) {
        String game = renderGameKey(resultRecord.optString(He4c3443d._se_v1("").intern()));
        // Six-type cards depend on state: 154 units while preparing, 198 when all seven numbers
        // are present and 179 otherwise, each divided by three into dp.
        if (isSix(game)) {
            boolean preparing = isPreparation(resultRecord);
            boolean opened = isCompleteSix(resultRecord);
            return (preparing ? 154f : opened ? 198f : 179f) / 3f;
        }
        if (He4c3443d._se_v1("").intern().equals(game)) {
            // Each fixed height is a unit height divided by three, for example 140 / 3 ≈ 46.67 and
            // 105 / 3 = 35.
            return 46.666668f;
        }
        if (He4c3443d._se_v1("").intern().equals(game)) {
            return 35f;
        }
        if (He4c3443d._se_v1("").intern().equals(game)) {
            return 39f;
        }
        if (He4c3443d._se_v1("").intern().equals(game)) {
            return 41f;
        }
        if (He4c3443d._se_v1("").intern().equals(game)) {
            return 45.333332f;
        }
        if (He4c3443d._se_v1("").intern().equals(game)) {
            return 33.666668f;
        }
        // The default height is 198 / 3 = 66 dp.
        return 66f;
    }

    // pointed-top hexagon inside the given box, left in the shared path
    private void hexagon(float left, float top, float width, float height) {
        // The vertices are top middle, right side at ¼ and ¾ height, bottom middle, then left side
        // at ¾ and ¼. For example, a 36 × 40 box at (0, 0) gives a top point at (18, 0) and side
        // corners at y = 10 and y = 30.
        path.reset();
        path.moveTo(left + width / 2f, top);
        path.lineTo(left + width, top + height / 4f);
        path.lineTo(left + width, top + height * 0.75f);
        path.lineTo(left + width / 2f, top + height);
        path.lineTo(left, top + height * 0.75f);
        path.lineTo(left, top + height / 4f);
        path.close();
    }

    private void image(Canvas canvas, int resId, float x, float y, float width, float height, boolean centerInside) {
        Drawable drawable = artwork.get(resId);
        if (drawable == null) {
            // mutate() gives this card its own drawable state, so setting bounds on it does not
            // change other users of the same resource.
            drawable = getResources().getDrawable(resId).mutate();
            artwork.put(resId, drawable);
        }
        if (centerInside && drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0) {
            // The scale keeps the aspect ratio, and the image is centered in the box. For example,
            // a 100 × 80 drawable in a 55 × 40 box uses 0.5, draws 50 × 40 and moves right by 2.5.
            float fit = Math.min(width / drawable.getIntrinsicWidth(), height / drawable.getIntrinsicHeight());
            float drawnWidth = drawable.getIntrinsicWidth() * fit;
            float drawnHeight = drawable.getIntrinsicHeight() * fit;
            x += (width - drawnWidth) / 2f;
            y += (height - drawnHeight) / 2f;
            width = drawnWidth;
            height = drawnHeight;
        }
        drawable.setBounds(Math.round(x), Math.round(y), Math.round(x + width), Math.round(y + height));
        drawable.draw(canvas);
    }

    // -1 when the value is not a number
    private static int integer(String value) {
        try {
            // Negative text such as "-5" parses to −5, which every caller's range check turns
            // away. Null also ends in −1.
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static boolean isCompleteSix(JSONObject resultRecord) {
        JSONArray numbers = resultRecord.optJSONArray(He4c3443d._se_v1("").intern());
        // Complete means a six-type game, not in a preparation phase, with exactly seven numbers;
        // six numbers still count as incomplete.
        return isSix(resultRecord.optString(He4c3443d._se_v1("").intern()))
                && !isPreparation(resultRecord)
                && numbers != null
                && numbers.length() == 7;
    }

    private static boolean isPreparation(JSONObject resultRecord) {
        String key = He4c3443d._se_v1("").intern();
        // Preparation means the phase field holds any one of three fixed values.
        return He4c3443d._se_v1("").intern().equals(resultRecord.optString(key))
                || He4c3443d._se_v1("").intern().equals(resultRecord.optString(key))
                || He4c3443d._se_v1("").intern().equals(resultRecord.optString(key));
    }

    private static boolean isSix(String game) {
        // Normalizing first lets raw aliases count as six-type games too.
        game = renderGameKey(game);
        return He4c3443d._se_v1("").intern().equals(game)
                || He4c3443d._se_v1("").intern().equals(game)
                || He4c3443d._se_v1("").intern().equals(game);
    }

    static String issueHeading(JSONObject resultRecord) {
        String issue = resultRecord.optString(He4c3443d._se_v1("").intern()).trim();
        // An issue present after trimming is wrapped in a fixed prefix and suffix. Without one,
        // the phase text is used only while preparing and only if it matches the pattern;
        // otherwise the heading is "".
        if (!issue.isEmpty()) {
            return He4c3443d._se_v1("").intern() + issue + He4c3443d._se_v1("").intern();
        }
        String phase = resultRecord.optString(He4c3443d._se_v1("").intern()).trim();
        return isPreparation(resultRecord) && phase.matches(He4c3443d._se_v1("").intern()) ? phase : "";
    }

    static String[] lucky28Values(String[] values) {
        // Exactly three digits in 0..9 get their sum appended. Any value outside that range
        // returns the input unchanged, and longer arrays are cut to four.
        if (values.length == 3) {
            int sum = 0;
            for (String value : values) {
                int number = integer(value);
                if (number < 0 || number > 9) {
                    return values;
                }
                sum += number;
            }
            return new String[]{values[0], values[1], values[2], String.valueOf(sum)};
        }
        return values.length <= 4 ? values : new String[]{values[0], values[1], values[2], values[3]};
    }

    private static int[] numericValues(String[] values, int count, int minimum, int maximum, boolean unique) {
        // Returns null unless there are exactly count values, each within range and, when unique
        // is set, not seen before.
        if (values.length != count) {
            return null;
        }
        int[] result = new int[count];
        int seen = 0;
        for (int i = 0; i < count; i++) {
            int value = integer(values[i]);
            // Each value marks one bit in seen; the largest caller maximum is 10, so 1 << value
            // stays inside an int. For example, two 4s in a race set both test bit 16, and the
            // second one fails.
            if (value < minimum || value > maximum || unique && (seen & (1 << value)) != 0) {
                return null;
            }
            result[i] = value;
            seen |= 1 << value;
        }
        return result;
    }

    private void outlinedNumber(Canvas canvas, String value, float centerX, float centerY, float textSize, int fillColor, boolean airship) {
        // The airship flag also makes the text bold. The text is stroked first and then filled
        // over, leaving an outline around the digits.
        textPaint(textSize, fillColor, airship);
        float x = centerX - paint.measureText(value) / 2f;
        float y = centerY - (paint.ascent() + paint.descent()) / 2f;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(airship ? 2f : 1.5f);
        // Black text gets a white outline, and all other text gets a dark gray one.
        paint.setColor(fillColor == Color.BLACK ? Color.WHITE : 0xFF363636);
        canvas.drawText(value, x, y, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(fillColor);
        canvas.drawText(value, x, y, paint);
    }

    private static String phaseNotice(String phase) {
        // Returns one of three notice strings: the first phase value has its own notice, the
        // second has another, and every other phase gets the default.
        if (He4c3443d._se_v1("").intern().equals(phase)) {
            return He4c3443d._se_v1("").intern();
        }
        return He4c3443d._se_v1("").intern().equals(phase)
                ? He4c3443d._se_v1("").intern()
                : He4c3443d._se_v1("").intern();
    }

    static String renderGameKey(String game) {
        // Null passes through as null, and unknown keys come back unchanged, so callers can
        // compare the result with fixed keys without a null check only when the input is not null.
        if (game == null) {
            return null;
        }
        if (He4c3443d._se_v1("").intern().equals(game)) {
            return He4c3443d._se_v1("").intern();
        }
        if (He4c3443d._se_v1("").intern().equals(game)) {
            return He4c3443d._se_v1("").intern();
        }
        if (He4c3443d._se_v1("").intern().equals(game)) {
            return He4c3443d._se_v1("").intern();
        }
        if (He4c3443d._se_v1("").intern().equals(game)) {
            return He4c3443d._se_v1("").intern();
        }
        if (He4c3443d._se_v1("").intern().equals(game)) {
            return He4c3443d._se_v1("").intern();
        }
        if (He4c3443d._se_v1("").intern().equals(game)
                || He4c3443d._se_v1("").intern().equals(game)
                || He4c3443d._se_v1("").intern().equals(game)) {
            return He4c3443d._se_v1("").intern();
        }
        if (He4c3443d._se_v1("").intern().equals(game)) {
            return He4c3443d._se_v1("").intern();
        }
        return game;
    }

    static String resultTime(JSONObject resultRecord) {
        // Unlike the constructor, this always uses a single pattern and gives nothing for
        // preparation records or missing or out-of-range stamps.
        if (resultRecord == null || isPreparation(resultRecord)) {
            return "";
        }
        long value = resultRecord.optLong(He4c3443d._se_v1("").intern());
        if (value <= 0 || value > 9_223_372_036_854_775L) {
            return "";
        }
        SimpleDateFormat formatter = new SimpleDateFormat(He4c3443d._se_v1("").intern(), Locale.CHINA);
        formatter.setTimeZone(TimeZone.getTimeZone(He4c3443d._se_v1("").intern()));
        return formatter.format(new Date(value * 1000L));
    }

    private static int sixRing(int number) {
        // Values outside 1..49, including −1 for text that is not a number, get the gray ring;
        // numbers in neither list get green.
        if (number < 1 || number > 49) {
            return R.drawable.im_assistant_draw_ring_gray;
        }
        int[] red = new int[]{};
        for (int candidate : red) {
            if (number == candidate) {
                return R.drawable.im_assistant_draw_ring_red;
            }
        }
        int[] blue = new int[]{};
        for (int candidate : blue) {
            if (number == candidate) {
                return R.drawable.im_assistant_draw_ring_blue;
            }
        }
        return R.drawable.im_assistant_draw_ring_green;
    }

    private void summaryBox(Canvas canvas, String value, float x, float y, float width, float height, int color, boolean rounded) {
        if (rounded) {
            paint.setColor(0xFFD6D6D6);
            paint.setStyle(Paint.Style.FILL);
            // The rounded variant first draws a gray shadow 2 units wider on each side and shifted
            // down, then the white box and colored outline on top.
            rect.set(x - 2f, y + 2f, x + width + 2f, y + height + 4f);
            canvas.drawRoundRect(rect, 5f, 5f, paint);
        }
        rect.set(x, y, x + width, y + height);
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRoundRect(rect, rounded ? 5f : 0f, rounded ? 5f : 0f, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(rounded ? 1.5f : 0.8f);
        paint.setColor(color);
        canvas.drawRoundRect(rect, rounded ? 5f : 0f, rounded ? 5f : 0f, paint);
        paint.setStyle(Paint.Style.FILL);
        centeredText(canvas, value, x + width / 2f, y + height / 2f, rounded ? 25f : 23f, color, true);
    }

    static String[] summaryValues(String game, String[] values) {
        // Five-number games give sum, size, parity and a combination label. Ten-slot races give
        // first-two sum, parity, size and five pair comparisons. Other input gives an empty array.
        boolean fiveNumberGame = He4c3443d._se_v1("").intern().equals(game);
        String highLabel = He4c3443d._se_v1("").intern();
        String lowLabel = He4c3443d._se_v1("").intern();
        String evenLabel = He4c3443d._se_v1("").intern();
        String oddLabel = He4c3443d._se_v1("").intern();
        if (fiveNumberGame) {
            int[] numbers = numericValues(values, 5, 0, 9, false);
            if (numbers == null) {
                return new String[0];
            }
            int total = 0;
            boolean combination = false;
            for (int number : numbers) {
                total += number;
            }
            // any three of the five numbers summing to a multiple of ten
            for (int i = 0; i < 3; i++) {
                for (int j = i + 1; j < 4; j++) {
                    for (int k = j + 1; k < 5; k++) {
                        if (((numbers[i] + numbers[j] + numbers[k]) % 10) == 0) {
                            combination = true;
                        }
                    }
                }
            }
            String combinationValue;
            if (!combination) {
                combinationValue = He4c3443d._se_v1("").intern();
            } else {
                // The remainder of the total picks a character from a label string. For 1 + 2 + 7
                // + 3 + 5 = 18, the remainder is 8 and the character at index 8 is appended. A
                // remainder of 0 has its own label.
                int remainder = total % 10;
                combinationValue = remainder == 0
                        ? He4c3443d._se_v1("").intern()
                        : He4c3443d._se_v1("").intern() + He4c3443d._se_v1("").intern().charAt(remainder);
            }
            return new String[]{
                    String.valueOf(total),
                    total < 23 ? lowLabel : highLabel,
                    total % 2 != 0 ? oddLabel : evenLabel,
                    combinationValue
            };
        }
        if (He4c3443d._se_v1("").intern().equals(game)
                || He4c3443d._se_v1("").intern().equals(game)) {
            int[] numbers = numericValues(values, 10, 1, 10, true);
            if (numbers == null) {
                return new String[0];
            }
            int firstTwoSum = numbers[0] + numbers[1];
            String[] result = new String[8];
            result[0] = String.valueOf(firstTwoSum);
            result[1] = firstTwoSum % 2 != 0 ? oddLabel : evenLabel;
            // The first two numbers are distinct values in 1..10, so their sum runs 3..19. For
            // example, 3 + 8 = 11 gives odd and low, because the cut is 12.
            result[2] = firstTwoSum < 12 ? lowLabel : highLabel;
            for (int i = 0; i < 5; i++) {
                // Slot i is compared with its mirror 9 − i, so the pairs are (0, 9), (1, 8) and so
                // on up to (4, 5).
                result[3 + i] = numbers[i] > numbers[9 - i] ? He4c3443d._se_v1("").intern() : He4c3443d._se_v1("").intern();
            }
            return result;
        }
        return new String[0];
    }

    private void text(Canvas canvas, String value, float left, float top, float textSize, int color, boolean bold) {
        textPaint(textSize, color, bold);
        // top is used directly as the text baseline, not as the top of the glyphs.
        canvas.drawText(value, left, top, paint);
    }

    private void textPaint(float textSize, int color, boolean bold) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
        paint.setTextSize(textSize);
        paint.setTypeface(bold ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
    }

    private static String[] values(JSONArray source, int limit) {
        if (source == null) {
            return new String[0];
        }
        int count = Math.min(limit, source.length());
        String[] result = new String[count];
        for (int i = 0; i < count; i++) {
            // A JSON null becomes "" and other entries are trimmed text. At most limit entries are
            // kept, and a missing array gives an empty result.
            result[i] = source.isNull(i) ? "" : source.optString(i).trim();
        }
        return result;
    }

    public static float widthDp(String game) {
        game = renderGameKey(game);
        float physical;
        if (isSix(game)) {
            // Widths are 519, 518 or 516 units, each divided by three into dp.
            physical = 519f;
        } else if (He4c3443d._se_v1("").intern().equals(game)) {
            physical = 518f;
        } else {
            physical = 516f;
        }
        return physical / 3f;
    }

    public static float widthDp(JSONObject resultRecord) {
        String game = He4c3443d._se_v1("").intern();
        // Six-type cards that are not complete use a fixed 174 dp, so sourceWidth becomes 522
        // units.
        return isSix(resultRecord.optString(game)) && !isCompleteSix(resultRecord)
                ? 174f
                : widthDp(resultRecord.optString(game));
    }

    static int zodiacIcon(String value) {
        // Only a single character can match. Its index in the lookup string picks the icon, and a
        // character that is not found gives 0, meaning no icon.
        if (value.length() != 1) {
            return 0;
        }
        int index = He4c3443d._se_v1("").intern().indexOf(value);
        return index >= 0 ? ZODIAC_ICONS[index] : 0;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.save();
        // Maps drawing units onto the view. For a 516-unit card in a 1032-pixel view, each unit is
        // 2 pixels.
        canvas.scale(getWidth() / sourceWidth, getHeight() / sourceHeight);
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.FILL);
        rect.set(0f, 0f, sourceWidth, sourceHeight);
        path.reset();
        float radius = six ? 30f : 20f;
        // The radii leave the top-left corner square and round the other three, by 30 units on six
        // cards and 20 on the rest.
        path.addRoundRect(rect, new float[]{0f, 0f, radius, radius, radius, radius, radius, radius}, Path.Direction.CW);
        canvas.drawPath(path, paint);

        // Six-type cards draw their own heading. Every other game gets the small header and then
        // the layout for its key; an unknown key gets only the header.
        if (six) {
            drawSix(canvas);
        } else {
            drawSmallHeader(canvas);
            if (He4c3443d._se_v1("").intern().equals(game)) {
                drawRace(canvas, true);
            } else if (He4c3443d._se_v1("").intern().equals(game)) {
                drawZodiacResult(canvas);
            } else if (He4c3443d._se_v1("").intern().equals(game)) {
                draw3d(canvas);
            } else if (He4c3443d._se_v1("").intern().equals(game)) {
                drawSsc(canvas);
            } else if (He4c3443d._se_v1("").intern().equals(game)) {
                drawRace(canvas, false);
            } else if (He4c3443d._se_v1("").intern().equals(game)) {
                drawLucky28(canvas);
            }
        }
        canvas.restore();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float logicalWidth = sourceWidth / 3f;
        // The width is the card's dp width times scale, subject to the parent's spec. The height
        // keeps the aspect ratio; for example, 516 × 198 units at 344 pixels wide gives round(344
        // × 198 / 516) = 132 pixels.
        int width = resolveSize(AndroidUtilities.dp(logicalWidth * scale), widthMeasureSpec);
        int height = resolveSize(Math.round(width * sourceHeight / sourceWidth), heightMeasureSpec);
        setMeasuredDimension(width, height);
    }
}
