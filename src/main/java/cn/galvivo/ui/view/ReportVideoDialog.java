/*
 * Title-less dialog that lists DialogListItem rows, each with its own text and color. Tapping a
 * row passes the item's id and position to ReportItemListener and then closes the dialog. The
 * inner adapter reads the dialog's items list and also serves as the list's item click listener.
 * onCreate builds the content. With animateIn, it moves the window near the top-right corner and
 * plays the report_dialog_fade_in animation on the root view.
 */
package cn.galvivo.ui.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.bean.DialogListItem;

import java.util.List;

public class ReportVideoDialog extends Dialog {
    public interface ReportItemListener {
        void onClick(String id, int index);
    }
    public class ReportAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
        public int getCount() {
            // Reads the dialog's items field directly, so items must not be null.
            return items.size();
        }

        public DialogListItem getItemAt(int index) {
            return items.get(index);
        }

        public Object getItem(int position){
            return getItemAt(position);
        }

        public long getItemId(int position){
            return position;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (listener != null) {
                // The listener runs before dismiss, and dismiss runs even when no listener is set.
                listener.onClick(getItemAt(position).id, position);
            }
            dismiss();
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            DialogListItem item = getItemAt(i);
            if(view == null){
                view = LayoutInflater.from(context).inflate(R.layout.dialog_list_item, viewGroup, false);
            }
            TextView textView = (TextView) view.findViewById(R.id.text);
            textView.setText(item.text);
            textView.setTextColor(item.color);

            View divider = view.findViewById(R.id.line);
            // Hides the divider on the last row so the list doesn't end with a line.
            if(i == items.size() - 1){
                divider.setVisibility(View.INVISIBLE);
            }


            return view;
        }
    }
    private Context context;
    private List<DialogListItem> items;
    private ListView listView;
    private ReportAdapter adapter;
    private ReportItemListener listener;
    private View rootView;
    /**
     * The two-argument constructor sets false. The three-argument one stores what is passed, which
     * must not be null because onCreate unboxes it.
     */
    private Boolean animateIn;

    public ReportVideoDialog(Context context, List<DialogListItem> items) {
        super(context);
        this.animateIn = false;
        this.context = context;
        this.items = items;

        initWindow(context);
    }

     public ReportVideoDialog(Context context, List<DialogListItem> items, Boolean animateIn) {
        super(context);
        this.context = context;
        this.items = items;
        this.animateIn = animateIn;
        initWindow(context);

    }


    private void initWindow(Context context) {
        // requestWindowFeature must precede setting content, so it runs in the constructor, ahead
        // of setContentView in onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.report_video_dialog);
        rootView = findViewById(R.id.root_view);
        listView = (ListView) findViewById(com.moxin.caipai.R.id.list_view);
        adapter = new ReportAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(adapter);
        this.getWindow().setBackgroundDrawableResource(R.drawable.transparent_bg);

        if(animateIn) {
            playEntryAnimation();
        }
    }

    private void playEntryAnimation() {
        Window window = getWindow();
        WindowManager.LayoutParams windowParams = window.getAttributes();

        // With TOP|RIGHT gravity, x and y are pixel offsets from the top-right corner: 20 in from
        // the right, 120 down.
        window.setGravity(Gravity.TOP | Gravity.RIGHT);
        windowParams.x = 20;
        windowParams.y = 120;
        window.setAttributes(windowParams);

        Animation anim = AnimationUtils.loadAnimation(context, R.anim.report_dialog_fade_in);
        rootView.startAnimation(anim);
    }

    public void setListener(ReportItemListener listener) {
        this.listener = listener;
    }
}
