/*
 * Lists task descriptions from a LiveTaskResponse as title-and-content rows in a vertical
 * RecyclerView. setData stores the response and asks the adapter to redraw. The inner adapter and
 * holder read taskResponse and context straight from this view, so the list always reflects the
 * last response set.
 */
package cn.galvivo.modules.av.ui.views;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.modules.av.model.bean.LiveTaskResponse;
import cn.galvivo.ui.view.v4.MyLinearLayoutManager;

import com.galmelix.zhang.gles20.utils.CollectionUtil;

public class LiveHostRoleView extends RelativeLayout {

    private Context context;

    private RecyclerView roleList;
    private RoleAdapter adapter;

    /**
     * Null until setData is called; until then the adapter reports no rows.
     */
    private LiveTaskResponse taskResponse;

    public LiveHostRoleView(Context context) {
        super(context);
        initView(context);

    }

    public LiveHostRoleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public LiveHostRoleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(Context context) {
        this.context = context;
        View root = LayoutInflater.from(context).inflate(R.layout.fragment_live_host_role, this, true);
        roleList = (RecyclerView) root.findViewById(R.id.rcy_role);
        // 1 = vertical orientation
        roleList.setLayoutManager(new MyLinearLayoutManager(getContext(), 1, false));
        adapter = new RoleAdapter();
        roleList.setAdapter(adapter);
    }

    public void setData(LiveTaskResponse taskResponse) {
        this.taskResponse = taskResponse;
        // Both are created in initView, so this refresh runs on every setData call after
        // construction.
        if (adapter != null && roleList != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * An inner, non-static class, so it can read taskResponse and context from the enclosing view.
     */
    public class RoleAdapter extends RecyclerView.Adapter {

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindHolder((RoleViewHolder) holder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }

        public RoleViewHolder createHolder(ViewGroup parent, int viewType) {
            return new RoleViewHolder(LayoutInflater.from(context).inflate(R.layout.item_host_role, parent, false));
        }

        public void bindHolder(RoleViewHolder holder, int position) {
            // Rows map one to one onto task_desc by position; getItemCount keeps positions within
            // its size.
            LiveTaskResponse.TaskDesc taskDesc = taskResponse.task_desc.get(position);
            holder.titleView.setText(taskDesc.title);
            holder.contentView.setText(taskDesc.desc);
        }

        @Override
        public int getItemCount() {
            // A null response, or a null or empty task_desc, gives zero rows.
            if (taskResponse != null && CollectionUtil.hasCollectionItems(taskResponse.task_desc)) {
                return taskResponse.task_desc.size();
            } else {
                return 0;
            }
        }

    }

    /**
     * Holds the title and content text views of one row.
     */
    public class RoleViewHolder extends RecyclerView.ViewHolder {
        private TextView titleView, contentView;

        public RoleViewHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.tv_title);
            contentView = (TextView) itemView.findViewById(R.id.tv_content);
        }
    }

}
