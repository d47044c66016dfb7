/*
 * A four-cell verification-code input: an EditText with its caret hidden holds the typed text, and
 * a text watcher redraws the cells on every change. Each change copies the text into editContent,
 * shows or hides the tip, and reports complete or incomplete to the listener. It then resets all
 * cells, highlights the filled underlines and moves a blinking cursor to the next empty cell. One
 * shared ValueAnimator does the blinking by recoloring whichever view currentCursor points at.
 */
package cn.galvivo.modules.login_register.ui.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.util.AppUtil;
import com.galmelix.zhang.gles20.utils.CollectionUtil;

public class VerifyPhoneCodeView extends RelativeLayout {

    /**
     * codeLength sizes the arrays and the loops, but the constructor binds exactly four views by
     * id, so changing it also means changing the layout and that binding code.
     */
    private static int codeLength = 4;//验证码位数
    private TextView tipView;//提示
    private TextView[] digitViews;//验证码文本数据
    private View[] bottomViews;//验证码底部划线
    private View[] centerViews;//验证码文本中间的光标
    /**
     * 验证码输入框
     */
    public EditText editText;
    private String editContent;
    private ValueAnimator blinkAnimator;
    private View currentCursor;
    private InputCompleteListener inputCompleteListener;

    public VerifyPhoneCodeView(Context context) {
        this(context, null);
    }

    public VerifyPhoneCodeView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VerifyPhoneCodeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        inflate(context, R.layout.view_verify_code, this);
        tipView = (TextView) findViewById(R.id.tv_tip);
        digitViews = new TextView[codeLength];
        centerViews = new View[codeLength];
        bottomViews = new View[codeLength];
        digitViews[0] = (TextView) findViewById(R.id.tv_0);//文本
        digitViews[1] = (TextView) findViewById(R.id.tv_1);
        digitViews[2] = (TextView) findViewById(R.id.tv_2);
        digitViews[3] = (TextView) findViewById(R.id.tv_3);
        centerViews[0] = findViewById(R.id.view_center0);//中间光标
        centerViews[1] = findViewById(R.id.view_center1);
        centerViews[2] = findViewById(R.id.view_center2);
        centerViews[3] = findViewById(R.id.view_center3);
        bottomViews[0] = findViewById(R.id.view_bottom0);//底部划线
        bottomViews[1] = findViewById(R.id.view_bottom1);
        bottomViews[2] = findViewById(R.id.view_bottom2);
        bottomViews[3] = findViewById(R.id.view_bottom3);
        editText = (EditText) findViewById(R.id.edit_text_view);//输入框
        editText.setCursorVisible(false);//隐藏光标
        // The watcher is attached before setText("") so that this first change runs it once and
        // draws the starting state: tip hidden, underlines grey and cursor on the first cell.
        addTextWatcher();
        editText.setText("");
    }

    /**
     * 输入框监听
     */
    private void addTextWatcher() {
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                //输入框文本内容
                editContent = editText.getText().toString();
                if (CollectionUtil.isEmpty(editContent)) tipView.setVisibility(View.GONE);
                else tipView.setVisibility(View.VISIBLE);
                if (inputCompleteListener != null) {
                    // Completion counts at length >= codeLength, so text longer than four
                    // characters still reports complete, and the listener is told on every change,
                    // not only when the state flips.
                    if (editContent.length() >= codeLength) {//输入长度达到最大长度
                        inputCompleteListener.onInputComplete();
                    } else {
                        inputCompleteListener.onInputIncomplete();
                    }
                }

                // Every cell is first reset to its idle look: its character or empty text, a grey
                // 1dp underline and a hidden cursor, so the pass below only has to mark the
                // current state.
                for (int i = 0; i < codeLength; i++) {
                    if (i < editContent.length()) {//已输入的位显示对应字符，其余清空
                        digitViews[i].setText(String.valueOf(editContent.charAt(i)));
                    } else {
                        digitViews[i].setText("");
                    }
                    //设置0,1,2,3位置底部横线的颜色和高度
                    bottomViews[i].setBackgroundColor(Color.parseColor("#e3e3e3"));
                    // The cast requires each underline view's parent in the layout to be a
                    // LinearLayout.
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) bottomViews[i].getLayoutParams();
                    params.height = AppUtil.dp2px(1.0f);
                    bottomViews[i].setLayoutParams(params);
                    //设置0,1,2,3位置中间光标是否显示
                    centerViews[i].setVisibility(View.GONE);
                }
                int currentTextLength = editContent.length();
                // The bound check also keeps centerViews[currentTextLength] in range. With "12"
                // typed, underlines 0 and 1 turn red at 2dp and the cursor shows on cell 2. With
                // all four typed no cursor is shown, and currentCursor keeps pointing at the
                // earlier view, which is now hidden.
                if (currentTextLength < codeLength) {//未输满时高亮已输入位的划线，并在下一位显示光标
                    for (int i = 0; i < currentTextLength; i++) {
                        bottomViews[i].setBackgroundColor(Color.parseColor("#f55a45"));
                        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) bottomViews[i].getLayoutParams();
                        params.height = AppUtil.dp2px(2.0f);
                        bottomViews[i].setLayoutParams(params);
                    }
                    centerViews[currentTextLength].setVisibility(View.VISIBLE);
                    currentCursor = centerViews[currentTextLength];
                    startCursorBlink();
                }
            }
        });
    }


    /**
     * 开启光标闪烁动画
     */
    public void startCursorBlink() {
        // The first call builds the animator; later calls cancel and restart it, so the blink
        // begins again from value 0, the opaque phase, on whichever view currentCursor now holds.
        if (blinkAnimator == null) {
            blinkAnimator = ValueAnimator.ofInt(0, 100);
            blinkAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    if (currentCursor == null) return;
                    // The value runs linearly from 0 to 100 over 70000 ms, about 700 ms per step,
                    // so the parity flips the cursor between opaque red and the same color with
                    // zero alpha roughly every 0.7 s, repeating without end.
                    if ((int) animation.getAnimatedValue() % 2 == 0) {
                        currentCursor.setBackgroundColor(Color.parseColor("#f55a45"));
                    } else {
                        currentCursor.setBackgroundColor(Color.parseColor("#00f55a45"));
                    }
                }
            });
            blinkAnimator.setDuration(70000);
            blinkAnimator.setInterpolator(new LinearInterpolator());
            blinkAnimator.setRepeatCount(ValueAnimator.INFINITE);
            blinkAnimator.start();
        } else {
            blinkAnimator.cancel();
            blinkAnimator.start();
        }
    }

    public interface InputCompleteListener {
        void onInputComplete();

        void onInputIncomplete();
    }

    public void setInputCompleteListener(InputCompleteListener inputCompleteListener) {
        this.inputCompleteListener = inputCompleteListener;
    }

    /**
     * 获取输入框内容
     */
    public String getEditContent() {
        // Returns the text copied by the last watcher run, which the constructor's setText("")
        // makes an empty string rather than null.
        return editContent;
    }
}
