/*
 * Supplies Face items to an AdapterView and also acts as its item-click listener. It has to be
 * registered with setOnItemClickListener for onItemClick to run, and it then passes the clicked
 * Face to whatever was set through setOnFaceClickListener. Cover images load through Glide from
 * AppConfig.rootDir joined with each face's cover path.
 */
package cn.galvivo.modules.im.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import cn.galvivo.R;
import cn.galvivo.consts.AppConfig;
import cn.galvivo.modules.im.model.bean.Face;

import java.util.ArrayList;
import java.util.List;

public class FaceAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {

    private List<Face> faces = new ArrayList<Face>();
    private Context context;
    private OnFaceClickListener itemClickListener;

    public FaceAdapter(Context context, List<Face> faces) {
        // The constructor argument replaces the initial empty list and is kept by reference.
        this.faces = faces;
        this.context = context;
    }

    public interface OnFaceClickListener {
        void onFaceClick(Face face);
    }

    @Override
    public int getCount() {
        return faces.size();
    }

    @Override
    public Object getItem(int position) {
        return getFace(position);
    }

    public Face getFace(int position) {
        return faces.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the stable id.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Face face = getFace(position);
        FaceViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.face_item, parent, false);
            holder = new FaceViewHolder();
            holder.imageView = (ImageView) convertView.findViewById(R.id.image);
            convertView.setTag(holder);
        } else {
            holder = (FaceViewHolder) convertView.getTag();
        }

        //只有在图片不同的状态下才去请求。
        if(!face.getCoverPath().equals(holder.coverPath)){
            holder.coverPath = face.getCoverPath();
            com.bumptech.glide.Glide.with(context).load(AppConfig.rootDir + face.getCoverPath()).placeholder(R.drawable
                    .placeholder_100_100).into(holder.imageView);
        }
        return convertView;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Clicks are ignored while no listener is set.
        if (itemClickListener != null) {
            itemClickListener.onFaceClick(getFace(position));
        }
    }

    public void setOnFaceClickListener(OnFaceClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    class FaceViewHolder {
        /**
         * Path last requested into this holder's ImageView, compared in getView to avoid reloading
         * it.
         */
        private String coverPath;

        private ImageView imageView;
    }
}
