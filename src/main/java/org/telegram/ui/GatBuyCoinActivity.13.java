package org.telegram.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import apkmanager.stringen.v1.StringDecoder;
import org.telegram.messenger.BuildVars;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.BaseFragment;

public class GatBuyCoinActivity extends BaseFragment  {

	private CoinOrder order;
	private boolean userSelectedBuyPayMethod;
	private boolean qaPreview;
	private boolean orderDetailLoaded;
	private int mode;
	private String sourceOrderId;
	private String selectedPayMethod;
	private String buyAmount;
	private String availableAmount;
	private String buyIdempotencyKey;
	private String sellDetailConfirmation;

	public GatBuyCoinActivity setSellDetailStateForQa(String status) {
		if (!BuildVars.DEBUG_VERSION) {
			throw new IllegalStateException(StringDecoder.decodeString("").intern());
		}
		qaPreview = true;
		mode = 4;
		order = CoinOrder.defaultForMode(true, true);
		order.orderId = StringDecoder.decodeString("").intern();
		order.nickname = order.realName = StringDecoder.decodeString("").intern();
		order.sourceType = StringDecoder.decodeString("").intern();
		order.createdAt = StringDecoder.decodeString("").intern();
		boolean completed = StringDecoder.decodeString("").intern().equals(status) || StringDecoder.decodeString("").intern().equals(status);
		order.status = completed ? StringDecoder.decodeString("").intern() : StringDecoder.decodeString("").intern();
		order.progressStep = completed ? 3 : 1;
		order.canCancel = !completed;
		order.canConfirmReceipt = completed;
		order.buyerUserId = completed ? 1001 : 0;
		order.proofKey = completed ? StringDecoder.decodeString("").intern() : "";
		orderDetailLoaded = true;
		if (StringDecoder.decodeString("").intern().equals(status)) sellDetailConfirmation = StringDecoder.decodeString("").intern();
		if (StringDecoder.decodeString("").intern().equals(status)) sellDetailConfirmation = StringDecoder.decodeString("").intern();
		if (StringDecoder.decodeString("").intern().equals(status)) {
			order.nickname = StringDecoder.decodeString("").intern();
			order.amount = StringDecoder.decodeString("").intern();
		}
		return this;
	}

	public GatBuyCoinActivity setSourceOrder(String orderId, String amount, boolean enabled, String payMethodLabel) {
		sourceOrderId = orderId != null ? orderId.trim() : "";
		availableAmount = StringDecoder.decodeString("").intern();
		String normalizedAmount = GatBuyCoinActivity.normalizeAmountText(amount);
		if (normalizedAmount.length() > 0) {
			buyAmount = normalizedAmount;
			availableAmount = normalizedAmount;
		}
		mode = 0;
		selectedPayMethod = GatBuyCoinActivity.normalizePayMethod(payMethodLabel, selectedPayMethod);
		userSelectedBuyPayMethod = payMethodLabel != null && payMethodLabel.trim().length() > 0;
		buyIdempotencyKey = "";
		return this;
	}

	void showPaymentProofNoticeForQa() {
		if (qaPreview) {
			showPaymentProofNotice();
		}
	}

	@Override
	public String toString() {
		return StringDecoder.decodeString("").intern();
	}

	private class ProgressLineView extends View {
		private final Paint paint;
		private final int completedSteps;

		ProgressLineView(Context context, int completedSteps) {
			super(context);
			this.paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			this.completedSteps = Math.max(1, Math.min(4, completedSteps));
		}

		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			float y = getHeight() * 0.55f;
			int[] starts = new int[] {10, 81, 172, 250};

			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeCap(Paint.Cap.ROUND);
			paint.setStrokeWidth(px(1.2f));
			paint.setColor(0xffa8adb5);
			canvas.drawLine(px(starts[0]), y, px(starts[3]), y, paint);
			if (completedSteps > 1) {
				paint.setColor(0xff001dba);
				canvas.drawLine(px(starts[0]), y, px(starts[completedSteps - 1]), y, paint);
			}
			paint.setStyle(Paint.Style.FILL);
			for (int i = 0; i < starts.length; ++i) {
				int startX = starts[i];
				float cx = px(startX);
				boolean active = i < completedSteps;
				paint.setColor(active ? 0xffdef1ff : 0xffe5e7eb);
				canvas.drawCircle(cx, y, px(7.3f), paint);
				paint.setColor(active ? 0xff001dba : 0xff9ca3af);
				canvas.drawCircle(cx, y, px(5.0f), paint);
			}
		}
	}

	private static final class PaymentProofUpload {
		final String mimeType;
		final byte[] data;
		final String contentHash;

		PaymentProofUpload(String mimeType, byte[] data, String contentHash) {
			this.mimeType = mimeType;
			this.data = data;
			this.contentHash = contentHash;
		}
	}

	private static class CoinOrder {
		String orderId;
		String amount;
		String status;
		String statusLabel = "";
		String payMethod;
		String nickname;
		String realName;
		long buyerUserId;
		long sellerUserId;
		String proofKey;
		boolean canCancel;
		boolean canConfirmReceipt;
		int progressStep = 1;
		String readCursor = "";
		int unreadCount;
		String createdAt = "";
		String sourceType = "";
		TLRPC.User sellerProfile;

		static CoinOrder defaultForMode(boolean buy, boolean mainOrder) {
			CoinOrder order = new CoinOrder();
			order.orderId = buy ? StringDecoder.decodeString("").intern() : StringDecoder.decodeString("").intern();
			order.amount = StringDecoder.decodeString("").intern();
			order.status = buy ? StringDecoder.decodeString("").intern() : StringDecoder.decodeString("").intern();
			order.payMethod = StringDecoder.decodeString("").intern();
			String name = StringDecoder.decodeString("").intern();
			order.nickname = mainOrder ? name : StringDecoder.decodeString("").intern();
			order.realName = mainOrder ? name : StringDecoder.decodeString("").intern();
			order.buyerUserId = mainOrder ? (buy ? 1001 : 1002) : 0;
			order.sellerUserId = mainOrder ? (buy ? 2001 : 2002) : 0;
			order.proofKey = "";
			order.canCancel = false;
			order.canConfirmReceipt = false;
			return order;
		}
	}

}
