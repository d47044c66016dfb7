/*
 * Runs a screen for sending a diamond red bag into a group chat, either as a normal bag with a
 * greeting or as a password bag whose text becomes the keyword. The launching intent supplies the
 * group id, the member count and the starting tab. Each tab has its own money, count and text
 * fields, and the passwordMode flag decides which set every getter, validator and button update
 * reads. Every field edit runs checkInputState, which sets the current tab's enabled flag; a click
 * on that tab's send button then posts one Retrofit request, blocked from repeating until its
 * callback returns. A Handler rotates three tips under the form every five seconds between
 * onResume and onPause.
 */
package cn.galvivo.modules.im.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.application.BaseActivity;
import cn.galvivo.application.MyApplication;
import cn.galvivo.bean.BaseResponse;
import cn.galvivo.bean.EmptyResponse;
import cn.galvivo.bean.PushHelper;
import cn.galvivo.modules.im.model.bean.SendRedBagBody;
import cn.galvivo.modules.main.ui.activity.DiamondGoodsActivity;
import cn.galvivo.net.retrofit.RetrofitManager;
import cn.galvivo.util.MessageDialog;
import cn.galvivo.util.StatUtils;
import cn.galvivo.util.ToastUtil;

import com.galmelix.zhang.gles20.utils.CollectionUtil;

import java.util.HashMap;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SendRedBagActivity extends BaseActivity implements View.OnClickListener {

    private TextView redBagTitle;
    private EditText moneyInput,bagCountInput,sayContentInput;
    private TextView groupTitle,sendRedBagButton,limitTip,moneyHint,bagCountHint;
    private LinearLayout tipLayout;
    /**
     * Three tip views built once in initViews; only one is attached to tipLayout at a time.
     */
    private TextView []tipViews;
    /**
     * Counts tip swaps; showNextTip takes it modulo 3, so the shown tip cycles 0, 1, 2, 0 and so
     * on.
     */
    private int tipIndex;
    private int groupMemberCount;
    private String groupId;
    /**
     * Message code for the tip rotation; onPause and onDestroy remove pending messages by this
     * code.
     */
    private final int tipMessageWhat =1043;
    /**
     * Longest greeting or password text kept, in characters; the input filters allow one more so
     * that an overflow can be caught and reported.
     */
    private int maxTextLength =18;
    /**
     * Last value passed to setSendEnabled for each tab; onClick sends only when the pressed
     * button's flag is true.
     */
    private boolean passwordSendEnabled,normalSendEnabled;
    private TextView normalTab;
    private View normalIndicator;
    private TextView passwordTab;
    private View passwordIndicator;
    private LinearLayout normalBagLayout;
    private LinearLayout passwordBagLayout;
    private EditText passwordSayInput;
    private EditText passwordMoneyInput;
    private TextView passwordGroupTitle;
    private EditText passwordBagCountInput;
    private TextView passwordMoneyTip;
    private TextView passwordBagCountTip;
    private TextView sendPasswordBagButton;
    /**
     * Starting tab from the intent extra "normal", which defaults to true; it is read only once,
     * to derive passwordMode.
     */
    private boolean normalMode;
    /**
     * Current tab; the tab clicks flip it, and getMoneyCount, getBagCount, getDescription,
     * checkInputState and setSendEnabled all read it.
     */
    private boolean passwordMode=false;
    /**
     * Kept so that a second low-balance reply does not stack another dialog over one that is still
     * showing.
     */
    private MessageDialog rechargeDialog;

    // rotates the tip text shown under the form
    private Handler tipHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            // Only the tip code is handled; messages with any other code are ignored.
            switch (msg.what){
                case tipMessageWhat:
                    showNextTip();
                    break;
            }
        }
    };
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_send_red_bag);

        // These extra keys match the ones written by start(); a missing count shows as 0 in both
        // group titles.
        groupMemberCount =getIntent().getIntExtra("groupmembercount",0);
        groupId =getIntent().getStringExtra("groupid");
        normalMode=getIntent().getBooleanExtra("normal",true);
        // Without a group id there is nothing to send to; finish() only schedules the close, so
        // initViews below still runs for this instance.
        if(!CollectionUtil.isNotEmpty(groupId)){
            finish();
        }


        initViews();
    }

    private void initViews() {
        redBagTitle= (TextView) findViewById(R.id.tv_red_bag_title);
        moneyInput= (EditText) findViewById(R.id.et_input_money);
        groupTitle= (TextView) findViewById(R.id.tv_group_title);
        groupTitle.setText("本群共"+ groupMemberCount +"人");
        bagCountInput= (EditText) findViewById(R.id.et_input_bag_count);
        sayContentInput= (EditText) findViewById(R.id.et_input_say_content);
        sendRedBagButton = (TextView) findViewById(R.id.tv_send_red_bag);
        tipLayout= (LinearLayout) findViewById(R.id.ll_tip);
        limitTip= (TextView) findViewById(R.id.tv_limit_tip);
        moneyHint= (TextView) findViewById(R.id.tv_input_money);
        bagCountHint= (TextView) findViewById(R.id.tv_input_bag_count);
        tipViews=new TextView[3];

        normalTab= (TextView) findViewById(R.id.tv_normal_tab);
        normalIndicator=findViewById(R.id.view_normal);
        passwordTab= (TextView) findViewById(R.id.tv_password_tab);
        passwordIndicator=findViewById(R.id.view_password);

        normalBagLayout= (LinearLayout) findViewById(R.id.ll_normal_bag);
        passwordBagLayout= (LinearLayout) findViewById(R.id.ll_password_bag);

        passwordSayInput = (EditText) findViewById(R.id.et_input_password_say_content);
        passwordMoneyInput= (EditText) findViewById(R.id.et_password_input_money);
        passwordGroupTitle= (TextView) findViewById(R.id.tv_password_group_title);
        passwordGroupTitle.setText("本群共"+ groupMemberCount +"人");
        passwordBagCountInput= (EditText) findViewById(R.id.et_input_password_bag_count);
        passwordMoneyTip= (TextView) findViewById(R.id.tv_password_input_money);
        passwordBagCountTip= (TextView) findViewById(R.id.tv_input_password_bag_count);
        sendPasswordBagButton= (TextView) findViewById(R.id.tv_send_password_bag);


        // i%3 equals i for the three slots, so slots 0, 1 and 2 get the refund-after-24-hours,
        // minimum-one-diamond and spend-received-diamonds texts.
        for(int i=0;i<tipViews.length;i++){
            TextView tipView =new TextView(this);
            tipView.setGravity(Gravity.CENTER);
            tipView.setTextSize(14);
            tipView.setTextColor(Color.parseColor("#999999"));
            int index =i%3;
            if(index==0){
                tipView.setText("未领取的红包将于24小时后退还");
            }else if(index==1){
                tipView.setText("对方领取的红包最小为1钻石");
            }else if(index==2){
                tipView.setText("可直接使用收到的钻石发红包");
            }

            tipViews[index]=tipView;
        }

        // Starts hidden; checkInputState shows it only when both numbers are positive and the
        // diamonds are fewer than the bags.
        limitTip.setVisibility(View.GONE);
        // The first tip shows at once; rotation starts only with the delayed message posted in
        // onResume.
        tipLayout.addView(tipViews[0]);
        // The placeholder label is visible only while the field is empty, and every edit
        // revalidates the form.
        moneyInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if(s.length()==0){
                    moneyHint.setVisibility(View.VISIBLE);
                }else{
                    moneyHint.setVisibility(View.GONE);
                }
                checkInputState();
            }
        });

        // Same pattern for the password tab's amount; checkInputState still reads whichever tab is
        // active.
        passwordMoneyInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if(s.length()==0){
                    passwordMoneyTip.setVisibility(View.VISIBLE);
                }else{
                    passwordMoneyTip.setVisibility(View.GONE);
                }
                checkInputState();
            }
        });

        // Bag count field: the placeholder is hidden once text is present, then the form is
        // revalidated.
        bagCountInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if(s.length()==0){
                    bagCountHint.setVisibility(View.VISIBLE);
                }else{
                    bagCountHint.setVisibility(View.GONE);
                }
                checkInputState();
            }
        });

        // Password tab's bag count, handled like the normal tab's.
        passwordBagCountInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if(s.length()==0){
                    passwordBagCountTip.setVisibility(View.VISIBLE);
                }else{
                    passwordBagCountTip.setVisibility(View.GONE);
                }
                checkInputState();
            }
        });

        // The filter caps input at maxTextLength + 1 = 19 characters, so a 19th character is
        // accepted and afterTextChanged can detect and report the overflow.
        sayContentInput.setFilters(new InputFilter[] { new InputFilter.LengthFilter(maxTextLength +1) });
        sayContentInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                checkInputState();
                // Example: typing the 19th character gives length 19 > 18, so the text is cut to
                // its first 18 characters, the cursor moves to the end and a toast states the
                // limit; setText fires this watcher again with length 18, which does not truncate,
                // so the recursion stops after one pass.
                if(s.length()>maxTextLength){
                    String truncated=s.toString().substring(0,maxTextLength);
                    sayContentInput.setText(truncated);
                    sayContentInput.setSelection(truncated.length());
                    ToastUtil.showToast(SendRedBagActivity.this,"最多可输入"+maxTextLength+"字");
                }
            }
        });

        passwordSayInput.setFilters(new InputFilter[] { new InputFilter.LengthFilter(maxTextLength +1) });
        passwordSayInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // In password mode the trimmed text decides whether sending is allowed, so
                // validation runs on every edit, including the truncation pass.
                checkInputState();
                if(s.length()>maxTextLength){
                    String truncated=s.toString().substring(0,maxTextLength);
                    passwordSayInput.setText(truncated);
                    passwordSayInput.setSelection(truncated.length());
                    ToastUtil.showToast(SendRedBagActivity.this,"最多可输入"+maxTextLength+"字");
                }
            }
        });

        sendRedBagButton.setOnClickListener(this);
        sendPasswordBagButton.setOnClickListener(this);
        normalTab.setOnClickListener(this);
        passwordTab.setOnClickListener(this);
        // passwordMode is the inverse of the starting tab, and updateTabs shows the matching
        // layout; both send flags stay false until the first edit runs checkInputState.
        passwordMode=!normalMode;
        updateTabs();
        // The back button closes the screen and records a stats event.
        findViewById(R.id.topBarLeftBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                StatUtils.recordEvent(10063);
            }
        });
    }

    /**
     * Reads only the current tab's fields. Examples: 5 diamonds for 10 bags takes the second
     * branch, disabling the button and showing the limit tip; 10 for 10 enables it; an empty or
     * zero value in either field disables it and hides the tip.
     */
    private void checkInputState() {
        if(passwordMode){
            if(getMoneyCount()>0&&getBagCount()>0&&getMoneyCount()>=getBagCount()){
                setSendEnabled(true);
                limitTip.setVisibility(View.GONE);
            }else if(getMoneyCount()>0&&getBagCount()>0&&getMoneyCount()<getBagCount()){
                setSendEnabled(false);
                limitTip.setVisibility(View.VISIBLE);
                limitTip.setText("钻石数需大于等于红包个数");
            }else{
                limitTip.setVisibility(View.GONE);
                setSendEnabled(false);
            }
            // The caps run after the enable branches and override them: 200000 diamonds for 10
            // bags is first enabled, then disabled here with a toast. The toast repeats on each
            // edit while the value is over the cap, and the early return skips the password text
            // check.
            if(getMoneyCount()>100000){
                setSendEnabled(false);
                ToastUtil.showToast(SendRedBagActivity.this,"钻石最大不能超过100000个");
                return;
            }

            // More than 200 bags overrides any earlier enable in the same way.
            if(getBagCount()>200){
                setSendEnabled(false);
                ToastUtil.showToast(SendRedBagActivity.this,"红包个数最大不能超过200个");
                return;
            }
            // a password bag needs its password text
            if(!CollectionUtil.isNotEmpty(passwordSayInput.getText().toString().trim())){
                setSendEnabled(false);
            }
        }else{
            // The normal tab has the same numeric rules but no text requirement, because
            // getDescription falls back to a default greeting.
            if(getMoneyCount()>0&&getBagCount()>0&&getMoneyCount()>=getBagCount()){
                setSendEnabled(true);
                limitTip.setVisibility(View.GONE);
            }else if(getMoneyCount()>0&&getBagCount()>0&&getMoneyCount()<getBagCount()){
                setSendEnabled(false);
                limitTip.setVisibility(View.VISIBLE);
                limitTip.setText("钻石数需大于等于红包个数");
            }else{
                limitTip.setVisibility(View.GONE);
                setSendEnabled(false);
            }

            if(getMoneyCount()>100000){
                setSendEnabled(false);
                ToastUtil.showToast(SendRedBagActivity.this,"钻石最大不能超过100000个");
                return;
            }

            if(getBagCount()>200){
                setSendEnabled(false);
                ToastUtil.showToast(SendRedBagActivity.this,"红包个数最大不能超过200个");
                return;
            }

        }

    }

    /**
     * Writes only the current tab's flag, so each tab keeps its last state when the user switches;
     * the button is red when enabled and pink when not.
     */
    private void setSendEnabled(boolean enabled){
        if(passwordMode){
            passwordSendEnabled=enabled;
            if(passwordSendEnabled){
                sendPasswordBagButton.setBackgroundResource(R.drawable.shape_rect_6round_fillred);
            }else{
                sendPasswordBagButton.setBackgroundResource(R.drawable.shape_rect_6round_fillpink);
            }
        }else{
            normalSendEnabled=enabled;
            if(enabled){
                sendRedBagButton.setBackgroundResource(R.drawable.shape_rect_6round_fillred);
            }else{
                sendRedBagButton.setBackgroundResource(R.drawable.shape_rect_6round_fillpink);
            }
        }
    }

    /**
     * Swaps the single visible tip and schedules the next swap, so one message from onResume keeps
     * the cycle running. Trace: with tipIndex at 0, tip 0 shows at 5 s, tip 1 at 10 s, tip 2 at 15
     * s, then tip 0 again.
     */
    private void showNextTip() {
        tipLayout.removeAllViews();
        tipLayout.addView(tipViews[tipIndex %3]);
        tipHandler.sendEmptyMessageDelayed(tipMessageWhat,5*1000);
        tipIndex++;

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Starts the tip cycle; the removal in onPause keeps this to one running chain per visible
        // period.
        tipHandler.sendEmptyMessageDelayed(tipMessageWhat,5*1000);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops rotation while the screen is hidden; the next onResume starts a new chain from the
        // current tipIndex.
        tipHandler.removeMessages(tipMessageWhat);

    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops any queued tip message so that the handler does not touch views after the activity
        // is destroyed.
        tipHandler.removeMessages(tipMessageWhat);
    }


    /**
     * Launch helper; its extra keys must match the ones read in onCreate. When newTast is true the
     * intent goes through PushHelper.openInNewTask; otherwise it starts with a plain startActivity
     * on the given context.
     */
    public static void start(Context context,String groupId,int groupMemberCount,boolean normalMode,boolean newTast){
        Intent intent =new Intent(context,SendRedBagActivity.class);
        intent.putExtra("groupid",groupId);
        intent.putExtra("groupmembercount",groupMemberCount);
        intent.putExtra("normal",normalMode);
        if(newTast){
            PushHelper.openInNewTask(context,intent);
        }else {
            context.startActivity(intent);
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.tv_normal_tab:
                passwordMode=false;
                updateTabs();
                StatUtils.recordEvent(10061);
                break;
            case R.id.tv_password_tab:
                passwordMode=true;
                updateTabs();
                StatUtils.recordEvent(10062);
                break;
            case R.id.tv_send_red_bag:
                // The sending flag blocks repeat taps while a request is in flight; both callbacks
                // clear it.
                if(normalSendEnabled&&!normalSending){
                    normalSending=true;
                    sendNormalBag();
                }
                break;
            case R.id.tv_send_password_bag:
                if(passwordSendEnabled&&!passwordSending){
                    passwordSending=true;
                    sendPasswordBag();
                }
                break;

        }

    }

    /**
     * Shows one tab's layout and indicator, and colours the active tab red and the other grey.
     */
    private void updateTabs() {
        if(passwordMode){
            passwordBagLayout.setVisibility(View.VISIBLE);
            normalBagLayout.setVisibility(View.GONE);
            passwordIndicator.setVisibility(View.VISIBLE);
            normalIndicator.setVisibility(View.GONE);
            passwordTab.setTextColor(Color.parseColor("#F55A45"));
            normalTab.setTextColor(Color.parseColor("#999999"));

        }else{
            passwordBagLayout.setVisibility(View.GONE);
            normalBagLayout.setVisibility(View.VISIBLE);
            passwordIndicator.setVisibility(View.GONE);
            normalIndicator.setVisibility(View.VISIBLE);
            passwordTab.setTextColor(Color.parseColor("#999999"));
            normalTab.setTextColor(Color.parseColor("#F55A45"));
        }
    }

    /**
     * Reads the current tab's amount. Empty text gives 0; text that does not parse as an int, such
     * as a value above Integer.MAX_VALUE, throws NumberFormatException, which is caught and also
     * yields 0, so validation treats it as missing.
     */
    private int getMoneyCount(){
        EditText moneyInputView = passwordMode?passwordMoneyInput:moneyInput;
        String money =moneyInputView.getText().toString();
        if(CollectionUtil.isNotEmpty(money)){
            try{
                return Integer.parseInt(money);
            }catch (Exception e){
                e.printStackTrace();
            }
            return 0;
        }
        return 0;
    }

    /**
     * Same parsing for the current tab's bag count: empty or unparsable text gives 0.
     */
    private int getBagCount(){
        EditText bagCountInputView = passwordMode?passwordBagCountInput:bagCountInput;
        String total =bagCountInputView.getText().toString();

        if(CollectionUtil.isNotEmpty(total)){

            try{
                return Integer.parseInt(total);
            }catch(Exception e){
                e.printStackTrace();
            }
            return 0;
        }
        return 0;
    }

    /**
     * The password text is trimmed and the normal greeting is kept as typed; if the result is
     * empty, the default greeting to the group is returned.
     */
    private String getDescription(){
        String description =null;
        if(passwordMode){
            description=passwordSayInput.getText().toString().trim();
        }else{
            description=sayContentInput.getText().toString();
        }
        if(CollectionUtil.isNotEmpty(description)){
            return description;
        }
        return "群里的朋友,大家好";
    }

    /**
     * One flag per send button, set in onClick before the request and reset on every callback
     * path.
     */
    private boolean normalSending=false,passwordSending=false;

    /**
     * Builds the request from the normal tab, with the greeting in desc, and records a stats event
     * of type "normal" before sending.
     */
    private void sendNormalBag(){
        SendRedBagBody body=new SendRedBagBody();
        body.total=getMoneyCount();
        body.num =getBagCount();
        body.desc=getDescription();
        Map<String,String> params=new HashMap<>();
        params.put("type","normal");
        StatUtils.recordEventWithParams(10064,params);
        RetrofitManager.getInstance().getApi().sendRedBag(groupId,body).enqueue(new Callback<BaseResponse<EmptyResponse>>() {
            @Override
            public void onResponse(Call<BaseResponse<EmptyResponse>> call, Response<BaseResponse<EmptyResponse>> response) {
                normalSending =false;
                // The flag is already cleared, so a missing body, which Retrofit gives for non-2xx
                // responses, ends silently and the user can tap again.
                if(response.body() == null){
                    return;
                }
                int state = response.body().state;
                // State 200 shows a success toast and closes the screen; any state other than 200
                // and 401001 shows the server's msg.
                if(state == 200){
                    ToastUtil.showToast(SendRedBagActivity.this,"发送红包成功");
                    finish();
                }else if(state == 401001){
                    // balance too low
                    showRechargeDialog();
                }else{
                    ToastUtil.showToast(SendRedBagActivity.this,response.body().msg);
                }


            }

            @Override
            public void onFailure(Call<BaseResponse<EmptyResponse>> call, Throwable t) {
                // A network failure only clears the flag; no message is shown, and the button
                // stays enabled for a retry.
                normalSending=false;
            }
        });
    }

    /**
     * Password variant: the text is sent as keyword instead of desc, and the stats event has type
     * "words".
     */
    private void sendPasswordBag(){
        SendRedBagBody body=new SendRedBagBody();
        body.total=getMoneyCount();
        body.num =getBagCount();
        body.keyword=getDescription();
        Map<String,String> params=new HashMap<>();
        params.put("type","words");
        StatUtils.recordEventWithParams(10064,params);

        RetrofitManager.getInstance().getApi().sendRedBag(groupId,body).enqueue(new Callback<BaseResponse<EmptyResponse>>() {
            @Override
            public void onResponse(Call<BaseResponse<EmptyResponse>> call, Response<BaseResponse<EmptyResponse>> response) {
                passwordSending =false;
                if(response.body() == null){
                    return;
                }
                int state = response.body().state;
                if(state == 200){
                    ToastUtil.showToast(SendRedBagActivity.this,"发送红包成功");
                    finish();
                }else if(state == 401001){
                    // balance too low
                    showRechargeDialog();
                }else{
                    ToastUtil.showToast(SendRedBagActivity.this,response.body().msg);
                }

            }

            @Override
            public void onFailure(Call<BaseResponse<EmptyResponse>> call, Throwable t) {
                passwordSending =false;
            }
        });
    }
    private void showRechargeDialog() {
        // The reply can arrive after the screen has begun closing; in that case no dialog is
        // shown.
        if(isFinishing() || isDestroyed()){
            return;
        }
        // A new dialog is built only when none is showing, so repeated low-balance replies do not
        // stack.
        if (rechargeDialog == null || !rechargeDialog.isShowing()) {
            rechargeDialog = new MessageDialog(this);
            rechargeDialog.setContentText("当前余额不足，是否去充值");
            rechargeDialog.setTitleText(MyApplication.getResString(R.string.tip));
            rechargeDialog.setLeftText(MyApplication.getResString(R.string.cancel));
            rechargeDialog.setRightText(MyApplication.getResString(R.string.confirm));
            // Not cancelable, so the user must pick a button; confirm opens the diamond purchase
            // screen with the source tag "sendredbag", and onNegative does nothing here.
            rechargeDialog.setCancelable(false);
            rechargeDialog.setListener(new MessageDialog.ButtonCallback() {
                @Override
                public void onPositive() {
                    DiamondGoodsActivity.start(SendRedBagActivity.this, "sendredbag");
                }

                @Override
                public void onNegative() {
                }
            });
            rechargeDialog.show();
        }
    }
}
