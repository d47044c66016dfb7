package cn.galvivo.modules.main.ui.views;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * A date picker shown at the bottom of the screen: year, month and day wheels within a range, under
 * a header view the caller gives (its cancel and confirm buttons). Month and day are given as two
 * digits ("1990", "01", "05").
 */
public class BirthdayPickerView extends Dialog {

    public interface DatePickerListener {
        void onYearSelected(int index, String item);

        void onMonthSelected(int index, String item);

        void onDaySelected(int index, String item);
    }

    private final LinearLayout root;
    private final View topLine;
    private final LinearLayout wheelBox;
    private final WheelView yearView;
    private final WheelView monthView;
    private final WheelView dayView;
    private final TextView[] labelViews = new TextView[3];
    private View headerView;
    private TextView titleView;
    private DatePickerListener listener;

    private int startYear = 1900, startMonth = 1, startDay = 1;
    private int endYear = 2050, endMonth = 12, endDay = 31;
    private int year = 1970, month = 1, day = 1;
    private final List<String> years = new ArrayList<>();
    private final List<String> months = new ArrayList<>();
    private final List<String> days = new ArrayList<>();

    public BirthdayPickerView(Activity activity) {
        super(activity);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        topLine = new View(activity);
        topLine.setVisibility(View.GONE);
        root.addView(topLine, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
        titleView = new TextView(activity);
        titleView.setGravity(Gravity.CENTER);
        root.addView(titleView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        wheelBox = new LinearLayout(activity);
        wheelBox.setOrientation(LinearLayout.HORIZONTAL);
        wheelBox.setGravity(Gravity.CENTER);
        yearView = addWheel(activity, 0);
        monthView = addWheel(activity, 1);
        dayView = addWheel(activity, 2);
        root.addView(wheelBox, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setContentView(root);

        yearView.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                year = Integer.parseInt(years.get(newVal));
                refreshWheels();
                if (listener != null) listener.onYearSelected(newVal, years.get(newVal));
            }
        });
        monthView.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                month = Integer.parseInt(months.get(newVal));
                refreshWheels();
                if (listener != null) listener.onMonthSelected(newVal, months.get(newVal));
            }
        });
        dayView.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                day = Integer.parseInt(days.get(newVal));
                if (listener != null) listener.onDaySelected(newVal, days.get(newVal));
            }
        });
    }

    private WheelView addWheel(Activity activity, int index) {
        WheelView wheel = new WheelView(activity);
        wheelBox.addView(wheel, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        TextView label = new TextView(activity);
        labelViews[index] = label;
        wheelBox.addView(label, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return wheel;
    }

    @Override
    public void show() {
        refreshWheels();
        Window window = getWindow();
        if (window != null) {
            window.setGravity(Gravity.BOTTOM);
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        super.show();
    }

    public void setHeaderView(View headerView) {
        if (this.headerView != null) root.removeView(this.headerView);
        this.headerView = headerView;
        root.addView(headerView, 0);
    }

    public void setTitleText(String title) {
        titleView.setText(title);
    }

    public void setTopLineVisible(boolean visible) {
        topLine.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setTopLineColor(int color) {
        topLine.setBackgroundColor(color);
    }

    public void setTopLineHeight(int height) {
        topLine.getLayoutParams().height = height;
        topLine.requestLayout();
    }

    /**
     * The number of items shown above and below the selected one.
     */
    public void setOffset(int offset) {
        int padding = offset * 8;
        wheelBox.setPadding(0, padding, 0, padding);
    }

    public void setLineSpaceMultiplier(float multiplier) {
        for (TextView label : labelViews) {
            label.setLineSpacing(0, multiplier);
        }
    }

    public void setDividerConfig(WheelView.WheelViewStyle style) {
        yearView.setDividerStyle(style);
        monthView.setDividerStyle(style);
        dayView.setDividerStyle(style);
    }

    public void setBackgroundColor(int color) {
        root.setBackgroundColor(color);
        if (getWindow() != null) getWindow().setBackgroundDrawable(new ColorDrawable(color));
    }

    public void setTextColor(int color) {
        titleView.setTextColor(color);
        for (TextView label : labelViews) {
            label.setTextColor(color);
        }
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            yearView.setTextColor(color);
            monthView.setTextColor(color);
            dayView.setTextColor(color);
        }
    }

    public void setTextSize(int sizeSp) {
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
        for (TextView label : labelViews) {
            label.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
        }
    }

    public void setLabel(String yearLabel, String monthLabel, String dayLabel) {
        labelViews[0].setText(yearLabel);
        labelViews[1].setText(monthLabel);
        labelViews[2].setText(dayLabel);
    }

    public void setRangeStart(int year, int month, int day) {
        startYear = year;
        startMonth = month;
        startDay = day;
    }

    public void setRangeEnd(int year, int month, int day) {
        endYear = year;
        endMonth = month;
        endDay = day;
    }

    public void setSelectedItem(int year, int month, int day) {
        this.year = year;
        this.month = month;
        this.day = day;
        refreshWheels();
    }

    /**
     * With the cycle off the wheels stop at their first and last items.
     */
    public void setCycleDisable(boolean disable) {
        yearView.setWrapSelectorWheel(!disable);
        monthView.setWrapSelectorWheel(!disable);
        dayView.setWrapSelectorWheel(!disable);
    }

    public void setDatePickerListener(DatePickerListener listener) {
        this.listener = listener;
    }

    public String getSelectedYear() {
        return String.valueOf(year);
    }

    public String getSelectedMonth() {
        return twoDigits(month);
    }

    public String getSelectedDay() {
        return twoDigits(day);
    }

    /**
     * Fills the wheels for the range and keeps the selection inside it: the months of the first
     * and last year, and the days of the first and last month, are cut to the range.
     */
    private void refreshWheels() {
        year = Math.max(startYear, Math.min(endYear, year));
        int firstMonth = year == startYear ? startMonth : 1;
        int lastMonth = year == endYear ? endMonth : 12;
        month = Math.max(firstMonth, Math.min(lastMonth, month));
        Calendar calendar = Calendar.getInstance();
        calendar.set(year, month - 1, 1);
        int firstDay = year == startYear && month == startMonth ? startDay : 1;
        int lastDay = year == endYear && month == endMonth ? endDay : calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        day = Math.max(firstDay, Math.min(lastDay, day));

        years.clear();
        for (int y = startYear; y <= endYear; y++) years.add(String.valueOf(y));
        months.clear();
        for (int m = firstMonth; m <= lastMonth; m++) months.add(twoDigits(m));
        days.clear();
        for (int d = firstDay; d <= lastDay; d++) days.add(twoDigits(d));
        yearView.setItems(years, year - startYear);
        monthView.setItems(months, month - firstMonth);
        dayView.setItems(days, day - firstDay);
    }

    private static String twoDigits(int value) {
        return String.format(Locale.US, "%02d", value);
    }
}
