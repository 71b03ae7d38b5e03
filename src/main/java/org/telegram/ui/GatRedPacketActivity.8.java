package org.telegram.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ScrollView;

import apkmanager.stringen.v1.He4c3443d;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.R;
import org.telegram.ui.ActionBar.BaseFragment;

public class GatRedPacketActivity extends BaseFragment {
    public interface RedPacketCompletionDelegate {
        void onRedPacketSent(
                String redPacketId,
                String amountDisplay,
                String greeting,
                String senderName,
                String time,
                String status,
                String senderDisplayUid,
                String targetDisplayUid
        );
    }

    @Override
    public String toString() {
        return He4c3443d._se_v1("").intern();
    }
    private String amount = "";
    private int count = 1;
    private String greeting = He4c3443d._se_v1("").intern();
    private String peerId = He4c3443d._se_v1("").intern();
    private String peerName = He4c3443d._se_v1("").intern();
    private String groupId = "";
    private long groupChatId;
    private boolean explicitPeer;
    private long exclusiveTargetUserId;
    private String exclusiveTargetName = "";
    private int mode;
    private FrameLayout root;
    private RedPacketState redPacket;
    private boolean sentRecordsFailed;
    private boolean receivedRecordsFailed;
    private boolean readOnlyQaPreview;
    private JSONArray recipientMembersForQa;
    private RedPacketCompletionDelegate redPacketCompletionDelegate;
    private GatFundsRecovery.CardPermission financialCardPermission;
    private GatFundsRecovery fundsRecovery;

    Dialog createOpenDialog(Context context, boolean openedMe, View.OnClickListener openListener, View.OnClickListener closeListener) {
        updateScaleFactor();
        Dialog dialog = new Dialog(context, R.style.TransparentDialog);
        FrameLayout bg = new FrameLayout(context);
        addOpenPacketPanel(bg, context, openedMe, 0, 0, openListener, closeListener);
        int openRedPacketWidth = AndroidUtilities.dp(s(304.33334f));
        int openRedPacketHeight = AndroidUtilities.dp(s(379.33334f));
        dialog.setContentView(bg, new ViewGroup.LayoutParams(openRedPacketWidth, openRedPacketHeight));

        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(0));
            window.setLayout(openRedPacketWidth, openRedPacketHeight);
            window.setGravity(Gravity.CENTER);
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            window.setDimAmount(0.25f);
        }
        return dialog;
    }

    public GatRedPacketActivity setRedPacketCompletionDelegate(RedPacketCompletionDelegate delegate) {
	redPacketCompletionDelegate = delegate;
	return this;
    }

    public GatRedPacketActivity setFinancialCardPermission(GatFundsRecovery.CardPermission permission) {
	financialCardPermission = permission;
	return this;
    }

    @Override
    public View createView(Context context) {
	actionBar.setAddToContainer(false);
	updateScaleFactor();
	root = new FrameLayout(context);
	root.setClipChildren(false);
	root.setClipToPadding(false);
	rebuild(context);
	fragmentView = root;
	if (!readOnlyQaPreview) {
	    if (isSendMode()) {
		fundsRecovery = new GatFundsRecovery(
			currentAccount,
			He4c3443d._se_v1("").intern(),
			recoveryDialogId(),
			"",
			redPacketCompletionDelegate == null ? "" : He4c3443d._se_v1("").intern(),
			financialCardPermission
		);
		// Restore an unfinished send so the form shows the original values
		JSONObject original = fundsRecovery.original();
		if (original != null) {
		    amount = original.optString(He4c3443d._se_v1("").intern());
		    count = original.optInt(He4c3443d._se_v1("").intern(), 1);
		    greeting = original.optString(He4c3443d._se_v1("").intern());
		    peerId = original.optString(He4c3443d._se_v1("").intern());
		    peerName = original.optString(He4c3443d._se_v1("").intern());
		    groupId = original.optString(He4c3443d._se_v1("").intern());
		    explicitPeer = true;
		    exclusiveTargetUserId = original.optLong(He4c3443d._se_v1("").intern());
		    exclusiveTargetName = original.optString(He4c3443d._se_v1("").intern());
		    String model = original.optString(He4c3443d._se_v1("").intern());
		    mode = He4c3443d._se_v1("").intern().equals(model)
			    ? 20
			    : exclusiveTargetUserId > 0 ? 8 : 7;
		    rebuild(context);
		}
	    }
	    loadRedPacketConfig(context);
	}
	return fragmentView;
    }

    @Override
    public void onFragmentDestroy() {
	AndroidUtilities.cancelRunOnUIThread(refreshDetail);
	invalidateDetailRefresh();
	super.onFragmentDestroy();
    }

    @Override
    public void onPause() {
	super.onPause();
	AndroidUtilities.cancelRunOnUIThread(refreshDetail);
	invalidateDetailRefresh();
    }

    @Override
    public void onResume() {
	super.onResume();
	if (fundsRecovery != null && root != null && isSendMode()) {
	    fundsRecovery.recover((original, reason) -> handleRedPacketResult(root.getContext(), original, reason));
	}
	AndroidUtilities.cancelRunOnUIThread(refreshDetail);
	AndroidUtilities.runOnUIThread(refreshDetail, 300L);
    }

    public GatRedPacketActivity setPeer(String id, String name) {
	if (!TextUtils.isEmpty(id)) {
	    peerId = id;
	    explicitPeer = true;
	}
	if (!TextUtils.isEmpty(name)) {
	    peerName = name;
	    explicitPeer = true;
	}
	return this;
    }

    public GatRedPacketActivity setGroupContext(String id, long chatId, String name, int participantCount) {
	setPeer(id, name);
	groupId = TextUtils.isEmpty(id)
		? (chatId > 0 ? He4c3443d._se_v1("").intern() + chatId : "")
		: id;
	groupChatId = chatId;
	return this;
    }

    public GatRedPacketActivity setReadOnlyPreviewForQa() {
	readOnlyQaPreview = true;
	return this;
    }

    public GatRedPacketActivity setRecipientMembersForQa(JSONArray members) {
	readOnlyQaPreview = true;
	recipientMembersForQa = members;
	return this;
    }

    public GatRedPacketActivity setRecordsForQa(JSONObject sent, JSONObject received, boolean failed) {
	readOnlyQaPreview = true;
	if (sent != null) {
	    applyRedPacketRecords(sent, true);
	}
	if (received != null) {
	    applyRedPacketRecords(received, false);
	}
	sentRecordsFailed = failed;
	receivedRecordsFailed = failed;
	return this;
    }

    public GatRedPacketActivity setInitialModeForQa(int packetMode) {
	mode = packetMode;
	return this;
    }
    public GatRedPacketActivity setRedPacketSnapshot(String id,
						     String amountDisplay,
						     String message,
						     String senderName,
						     String time,
						     String status) {
	RedPacketState state = currentRedPacket();
	if (!TextUtils.isEmpty(id)) {
	    state.redPacketId = id;
	}
	if (!TextUtils.isEmpty(amountDisplay)) {
	    String unit = He4c3443d._se_v1("").intern();
	    String replacement = He4c3443d._se_v1("").intern();
	    state.amountDisplay = amountDisplay.replace(unit, replacement);
	    state.amount = state.amountDisplay.replace(replacement, "").trim();
	}
	if (!TextUtils.isEmpty(message)) {
	    state.greeting = message;
	}
	if (!TextUtils.isEmpty(senderName)) {
	    state.senderName = senderName;
	}
	if (!TextUtils.isEmpty(time)) {
	    state.time = time;
	}
	if (!TextUtils.isEmpty(status)) {
	    state.status = status;
	}
	redPacket = state;
	return this;
    }

    private static class RedPacketState {
	String redPacketId;
	String amount;
	String amountDisplay;
	String claimAmountDisplay;
	String greeting;
	String senderName;
	String targetName;
	String status;
	String time;
	int count;
	int openedCount;
	boolean openedByMe;
	boolean exclusive;
	boolean soldOut;
	boolean expired;
	String senderDisplayUid;
	String targetDisplayUid;
	boolean receiversLoaded;
	final List<RedPacketReceiver> receivers = new ArrayList<>();

	static RedPacketState defaultState() {
	    RedPacketState rp = new RedPacketState();
	    rp.redPacketId = "";
	    rp.amount = "";
	    rp.amountDisplay = He4c3443d._se_v1("").intern();
	    rp.claimAmountDisplay = "";
	    rp.greeting = He4c3443d._se_v1("").intern();
	    rp.senderName = "";
	    rp.status = He4c3443d._se_v1("").intern();
	    rp.time = "";
	    rp.count = 1;
	    rp.openedCount = 0;
	    return rp;
	}

	String claimStatusText() {
	    if (openedByMe) {
		return exclusive ? He4c3443d._se_v1("").intern() : He4c3443d._se_v1("").intern();
	    }
	    if (!receiversLoaded) {
		return He4c3443d._se_v1("").intern();
	    }
	    if (expired) {
		return He4c3443d._se_v1("").intern();
	    }
	    if (exclusive) {
		return openedCount > 0
			? He4c3443d._se_v1("").intern()
			: He4c3443d._se_v1("").intern();
	    }
	    if (!soldOut && openedCount < count) {
		return He4c3443d._se_v1("").intern();
	    }
	    return He4c3443d._se_v1("").intern();
	}

	String displayClaimAmount() {
	    String replacement = He4c3443d._se_v1("").intern();
	    String unit = He4c3443d._se_v1("").intern();
	    if (!TextUtils.isEmpty(claimAmountDisplay)) {
		return claimAmountDisplay.replace(unit, replacement);
	    }
	    if (!TextUtils.isEmpty(amountDisplay)) {
		return amountDisplay.replace(unit, replacement);
	    }
	    return He4c3443d._se_v1("").intern();
	}

	String emptyReceiversText() {
	    return receiversLoaded && openedCount == 0 && !openedByMe
		    ? He4c3443d._se_v1("").intern()
		    : He4c3443d._se_v1("").intern();
	}

	String progressText() {
	    if (!receiversLoaded) {
		return He4c3443d._se_v1("").intern();
	    }
	    if (exclusive) {
		return expired
			? He4c3443d._se_v1("").intern()
			: openedCount > 0
			? He4c3443d._se_v1("").intern()
			: He4c3443d._se_v1("").intern();
	    }
	    String suffix = He4c3443d._se_v1("").intern();
	    String separator = He4c3443d._se_v1("").intern();
	    if (expired) {
		return He4c3443d._se_v1("").intern()
			+ openedCount
			+ separator
			+ count
			+ suffix;
	    }
	    if (!soldOut && openedCount < count) {
		return He4c3443d._se_v1("").intern()
			+ openedCount
			+ separator
			+ count
			+ suffix;
	    }
	    return He4c3443d._se_v1("").intern()
		    + openedCount
		    + separator
		    + count
		    + He4c3443d._se_v1("").intern();
	}
    }

    private static class RedPacketReceiver {
	String name;
	String displayUid;
	String amountDisplay;
	String time;
	boolean bestLuck;
    }

    private static class RedPacketRecord {
	String name;
	String amountDisplay;
	String time;
	long senderUserId;
    }

    private class DashedDividerView extends View {
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	DashedDividerView(Context context) {
	    super(context);
	    paint.setColor(0xff888888);
	    paint.setStyle(Paint.Style.STROKE);
	    paint.setStrokeWidth(Math.max(1, px(1)));
	    paint.setPathEffect(new DashPathEffect(new float[]{px(4), px(3)}, 0));
	    setLayerType(View.LAYER_TYPE_SOFTWARE, null);
	}

	@Override
	protected void onDraw(Canvas canvas) {
	    super.onDraw(canvas);
	    canvas.drawLine(0, getHeight() / 2f, getWidth(), getHeight() / 2f, paint);
	}
    }

    private class RecordChevronView extends View {
	private final boolean pointsDown;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Path path = new Path();

	RecordChevronView(Context context, boolean pointsDown) {
	    super(context);
	    this.pointsDown = pointsDown;
	    paint.setStyle(Paint.Style.STROKE);
	    paint.setStrokeCap(Paint.Cap.SQUARE);
	    paint.setStrokeJoin(Paint.Join.MITER);
	    setLayerType(View.LAYER_TYPE_SOFTWARE, null);
	}

	@Override
	protected void onDraw(Canvas canvas) {
	    super.onDraw(canvas);
	    path.reset();
	    if (pointsDown) {
		path.moveTo(getWidth() * 0.12f, getHeight() * 0.22f);
		path.lineTo(getWidth() * 0.50f, getHeight() * 0.78f);
		path.lineTo(getWidth() * 0.88f, getHeight() * 0.22f);
	    } else {
		path.moveTo(getWidth() * 0.25f, getHeight() * 0.10f);
		path.lineTo(getWidth() * 0.78f, getHeight() * 0.50f);
		path.lineTo(getWidth() * 0.25f, getHeight() * 0.90f);
	    }
	    // Three stacked strokes: dark outline, colored band, white core
	    paint.setColor(0xff1a1a1a);
	    paint.setStrokeWidth(Math.max(3.0f, getWidth() * 0.34f));
	    canvas.drawPath(path, paint);

	    paint.setColor(0xff148de0);
	    paint.setStrokeWidth(Math.max(2.0f, getWidth() * 0.25f));
	    canvas.drawPath(path, paint);

	    paint.setColor(0xffffffff);
	    paint.setStrokeWidth(Math.max(1.5f, getWidth() * 0.18f));
	    canvas.drawPath(path, paint);
	}
    }

    private static abstract class SimpleTextWatcher implements TextWatcher {
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}
    }

    private static final class RedPacketDetailScrollView extends ScrollView {
	private boolean touching;
	private int gestureGeneration;
	private int pendingScrollY = -1;
	private long lastScrollTime;

	RedPacketDetailScrollView(Context context) {
	    super(context);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
	    int action = event.getActionMasked();
	    if (action == MotionEvent.ACTION_DOWN) {
		touching = true;
		gestureGeneration++;
		pendingScrollY = -1;
	    } else if (action == MotionEvent.ACTION_UP
		    || action == MotionEvent.ACTION_CANCEL) {
		touching = false;
		lastScrollTime = SystemClock.uptimeMillis();
	    }
	    return super.dispatchTouchEvent(event);
	}

	// True while touched or shortly after the last scroll
	boolean isInteracting() {
	    return touching || SystemClock.uptimeMillis() - lastScrollTime < 150;
	}

	@Override
	protected void onScrollChanged(int left, int top, int oldLeft, int oldTop) {
	    super.onScrollChanged(left, top, oldLeft, oldTop);
	    lastScrollTime = SystemClock.uptimeMillis();
	}

	@Override
	protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
	    super.onSizeChanged(width, height, oldWidth, oldHeight);
	    setClipBounds(new Rect(0, 0, width, height));
	}

	int retainedScrollY() {
	    return pendingScrollY < 0 ? getScrollY() : pendingScrollY;
	}
    }
}
