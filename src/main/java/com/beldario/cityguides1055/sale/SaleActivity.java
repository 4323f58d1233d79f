/*
 * Screen with one purchase button that hands all billing work to BillingHelper. The helper is
 * created and sends its network query when the screen is built. A tap on the button starts a
 * purchase through it, and the activity result that comes back is passed to the same helper.
 */
package com.beldario.cityguides1055.sale;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

import com.beldario.cityguides1055.R;
import com.beldario.cityguides1055.billing.BillingHelper;

public class SaleActivity extends AppCompatActivity implements View.OnClickListener {

    BillingHelper billingHelper;

    private void startPurchase() {
        billingHelper.buyPressed(true);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only results with request code 1001 go to the helper; results with any other code are
        // ignored.
        if (requestCode == 1001)
            billingHelper.activityGetResult(resultCode, data);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.sale_button:
                startPurchase();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sale);

        Button buyButton = (Button) findViewById(R.id.sale_button);
        buyButton.setOnClickListener(this);

        billingHelper = new BillingHelper(this, true);
        billingHelper.makeNetworkQuery();
    }
}
