/*
 * Binds the annotated fields and click handlers of WithdrawBonusActivity to views in a given
 * layout, and undoes that in unbind. The constructor looks up each id in source, casts it to the
 * field's type and stores it on target. For the six clickable ids it also keeps the view in a
 * field of its own and attaches a debouncing listener that calls the matching target method.
 * unbind clears the target fields, removes those six listeners and drops every reference, and it
 * may run only once.
 */
package cn.galvivo.modules.main.ui.activity;

import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import cn.galvivo.R;

public class WithdrawBonusActivity_ViewBinding implements Unbinder {
    /**
     * Set to null by unbind, which is how a second unbind is detected.
     */
    private WithdrawBonusActivity target;

    /**
     * Each of these six fields holds one clickable view so that unbind can remove its listener.
     */
    private View view2131362345;
    private View view2131363166;
    private View view2131361984;
    private View view2131363102;
    private View view2131362402;
    private View view2131362343;

    public WithdrawBonusActivity_ViewBinding(WithdrawBonusActivity target, View source) {
        this.target = target;

        View view;
        // findRequiredView throws if source lacks the id, and the description string names the
        // field and method in that error.
        view = Utils.findRequiredView(source, R.id.tv_exchange, "field 'mExchangeTv' and method 'onClickWithdraw'");
        // castView checks that the view found is a TextView before assigning it.
        target.mExchangeTv = Utils.castView(view, R.id.tv_exchange, "field 'mExchangeTv'", TextView.class);
        view2131363166 = view;
        // DebouncingOnClickListener ignores further clicks, on this or any other debounced view,
        // until a re-enable posted to the main thread runs. A quick double tap therefore calls
        // onClickWithdraw once.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClickWithdraw();
            }
        });
        // Fields without a click handler use findRequiredViewAsType, a single lookup-and-cast
        // step, and keep no extra reference.
        target.mDescriptionTv = Utils.findRequiredViewAsType(source, R.id.desc, "field 'mDescriptionTv'", TextView.class);
        target.mProfitTv = Utils.findRequiredViewAsType(source, R.id.profit, "field 'mProfitTv'", TextView.class);
        view = Utils.findRequiredView(source, R.id.common_problem, "field 'mCommonProblemsTv' and method 'showProblems'");
        target.mCommonProblemsTv = Utils.castView(view, R.id.common_problem, "field 'mCommonProblemsTv'", TextView.class);
        view2131361984 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.showProblems();
            }
        });
        view = Utils.findRequiredView(source, R.id.tv_add_bank_card, "field 'mAddBankCardTv' and method 'addBankCard'");
        target.mAddBankCardTv = Utils.castView(view, R.id.tv_add_bank_card, "field 'mAddBankCardTv'", TextView.class);
        view2131362345 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.addBankCard();
            }
        });
        // This id comes from com.moxin.caipai.R, not cn.galvivo.R.
        view = Utils.findRequiredView(source, com.moxin.caipai.R.id.topBarRightBtn, "field 'mTopBarRightBtn' and method 'withdrawHistory'");
        target.mTopBarRightBtn = Utils.castView(view, com.moxin.caipai.R.id.topBarRightBtn, "field 'mTopBarRightBtn'", Button.class);
        view2131363102 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.withdrawHistory();
            }
        });
        // Plain field binding with no listener, so unbind only needs to null it.
        target.mBankCardIdTV = Utils.findRequiredViewAsType(source, R.id.tv_bank_card_id, "field 'mBankCardIdTV'", TextView.class);
        view = Utils.findRequiredView(source, R.id.rl_delete_bank_id, "field 'mDeleteCardRl' and method 'deleteBankId'");
        target.mDeleteCardRl = Utils.castView(view, R.id.rl_delete_bank_id, "field 'mDeleteCardRl'", RelativeLayout.class);
        view2131362402 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.deleteBankId();
            }
        });
        target.mAddBankCountLocationTv = Utils.findRequiredViewAsType(source, R.id.tv_account_init_location, "field 'mAddBankCountLocationTv'", TextView.class);
        view = Utils.findRequiredView(source, R.id.rl_add_bank_location, "field 'mAddBankLocationRl' and method 'addBankLocation'");
        target.mAddBankLocationRl = Utils.castView(view, R.id.rl_add_bank_location, "field 'mAddBankLocationRl'", RelativeLayout.class);
        view2131362343 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.addBankLocation();
            }
        });
        target.mActionStatusTv = Utils.findRequiredViewAsType(source, R.id.tv_action_status, "field 'mActionStatusTv'", TextView.class);
        target.mHolderBankTv = Utils.findRequiredViewAsType(source, R.id.holder_bank_tv, "field 'mHolderBankTv'", TextView.class);
    }

    @Override
    public void unbind() {
        WithdrawBonusActivity target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        // The target is cleared before anything else, so a repeated call fails on the check above.
        this.target = null;

        // Nulling these fields releases the views held by the activity.
        target.mExchangeTv = null;
        target.mDescriptionTv = null;
        target.mProfitTv = null;
        target.mCommonProblemsTv = null;
        target.mAddBankCardTv = null;
        target.mTopBarRightBtn = null;
        target.mBankCardIdTV = null;
        target.mDeleteCardRl = null;
        target.mAddBankCountLocationTv = null;
        target.mAddBankLocationRl = null;
        target.mActionStatusTv = null;
        target.mHolderBankTv = null;

        // Listeners are removed through the saved views, because the target fields were nulled
        // above.
        view2131363166.setOnClickListener(null);
        view2131363166 = null;
        view2131361984.setOnClickListener(null);
        view2131361984 = null;
        view2131362345.setOnClickListener(null);
        view2131362345 = null;
        view2131363102.setOnClickListener(null);
        view2131363102 = null;
        view2131362402.setOnClickListener(null);
        view2131362402 = null;
        view2131362343.setOnClickListener(null);
        view2131362343 = null;
    }
}
