/*
 * A dialog-style prompt suggesting a membership purchase, optionally led by a message from the
 * caller. It reports back whether the buy button was pressed.
 */
package cn.galvivo.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.application.DialogActivity;
import cn.galvivo.util.EmptyCheckUtil;

public class ToBuyVipActivity extends DialogActivity implements View.OnClickListener {
    private TextView messageView;
    private View toBuyButton;
    private View backgroundView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_to_buy_vip);
        this.messageView = (TextView) findViewById(R.id.msg);
        this.toBuyButton = findViewById(R.id.to_buy);
        this.backgroundView = findViewById(R.id.background);

        String message = getIntent().getStringExtra("msg");
        if (EmptyCheckUtil.hasText(message)) {
            // The caller's text is joined to the buy prompt with a comma.
            this.messageView.setText(message + "," + getString(R.string.buy_vip_use_now));
        } else {
            this.messageView.setText(R.string.buy_vip_use_now);
        }
        this.toBuyButton.setOnClickListener(this);
        this.backgroundView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v == this.toBuyButton) {
            // RESULT_OK signals that the buy button was pressed. Tapping the background closes the
            // screen without setting a result, so the caller gets RESULT_CANCELED.
            setResult(RESULT_OK);
            finish();
        } else if (v == this.backgroundView) {
            finish();
        }
    }
}
