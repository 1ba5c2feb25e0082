package com.game.pay.mmtog;

import java.util.HashMap;

// The game's purchase listener: it is handed in to CmgamePay.init and CmgamePay.order.
public interface MMOnPurchaseListener {
	// Called with 100 once init(Context, MMOnPurchaseListener) has run.
	void onInitFinish(int code);

	// Called with 102 when billing succeeded, 0 otherwise; the map holds TradeID, Paycode,
	// OrderId and OrderType.
	void onBillingFinish(int code, HashMap<String, String> result);
}
