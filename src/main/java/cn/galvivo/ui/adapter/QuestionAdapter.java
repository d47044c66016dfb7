/*
 * Backs a ListView of help questions, showing each question's name and opening its URL in
 * H5Activity when tapped. setQuestions replaces the list, and getView reuses a row's view holder
 * stored under the R.id.tag_first tag.
 */
package cn.galvivo.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.bean.help.Question;
import cn.galvivo.modules.main.ui.activity.H5Activity;

import java.util.ArrayList;
import java.util.List;

public class QuestionAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {

    private Context context;
    private List<Question> questions = new ArrayList<>();


    public QuestionAdapter(Context context) {
        super();
        this.context = context;
    }
    public void setQuestions(List<Question> questions) {
        this.questions = questions;
        notifyDataSetChanged();
    }
    @Override
    public int getCount() {
        return questions.size();
    }

    @Override
    public Object getItem(int position) {
        return getQuestion(position);
    }

    public Question getQuestion(int position) {
        return questions.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the row id.
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        Question question = getQuestion(position);
        QuestionViewHolder vh;
        // Inflates only when there is no recycled view. The holder is stored under a keyed tag,
        // which leaves the view's plain tag free.
        if (view == null) {
            vh = new QuestionViewHolder();
            view = LayoutInflater.from(context).inflate(R.layout.help_item, viewGroup, false);
            vh.nameText = (TextView) view.findViewById(R.id.name);
            view.setTag(R.id.tag_first, vh);
        } else {
            vh = (QuestionViewHolder) view.getTag(R.id.tag_first);
        }
        vh.nameText.setText(question.getName());
        return view;
    }

    class QuestionViewHolder {

        public TextView nameText;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The item is looked up through the parent's adapter, so the position is read by whatever
        // adapter the list actually uses. The URL is then opened with the flag set to true.
        Question on=(Question)parent.getAdapter().getItem(position);
        H5Activity.start(context, on.getUrl(), true);
    }

}
