package com.beldario.cityguides1055.billing;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.android.vending.billing.InAppBillingService;
import com.beldario.cityguides1055.R;

/**
 * Покупка премиум-доступа через магазин приложений. Премиум только тогда, когда магазин отвечает,
 * что покупка есть.
 */
public class BillingHelper {

    final String tag = "BillingHelper";

    /**
     * Код запроса экрана покупки, его результат приходит в activityGetResult
     */
    public static final int REQUEST_CODE = 1001;

    /**
     * Товар в магазине
     */
    static final String PREMIUM_ITEM = "premium_access";

    Activity activity;

    /**
     * Закрыть активити, когда покупка подтверждена
     */
    boolean finishOnPurchase;

    boolean isPremium = false;

    public BillingHelper(Activity activity, boolean finishOnPurchase) {
        this.activity = activity;
        this.finishOnPurchase = finishOnPurchase;
    }

    /**
     * Запросить у магазина, куплен ли премиум
     */
    public void makeNetworkQuery() {
        isPremium = InAppBillingService.isPurchased(activity.getPackageName(), PREMIUM_ITEM);
        Log.d(tag, "isPremium = " + isPremium);
    }

    public boolean isUserPremium() {
        makeNetworkQuery();
        return isPremium;
    }

    /**
     * Открыть экран покупки магазина
     * @param checkOwned Не покупать снова, если магазин говорит, что уже куплено
     */
    public void buyPressed(boolean checkOwned) {
        if (checkOwned && isUserPremium()) {
            purchaseConfirmed();
            return;
        }

        try {
            activity.startActivityForResult(InAppBillingService.getBuyIntent(activity.getPackageName(), PREMIUM_ITEM), REQUEST_CODE);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(activity, activity.getString(R.string.network_error), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Ответ экрана покупки: покупку подтверждает только сам магазин
     */
    public void activityGetResult(int resultCode, Intent data) {
        Log.d(tag, "resultCode = " + resultCode);

        if (isUserPremium()) {
            purchaseConfirmed();
        }
    }

    private void purchaseConfirmed() {
        Toast.makeText(activity, activity.getString(R.string.default_thank_you), Toast.LENGTH_LONG).show();

        if (finishOnPurchase) {
            activity.finish();
        }
    }
}
