/*
 * Backs a grid of at most twelve photo thumbnails and opens a photo viewer when one is tapped.
 * getView reuses item views through a tag holder and reloads an image only when that view's logo
 * path changed. onItemClick passes the whole list, including photos past the twelfth, with the
 * tapped position.
 */
package cn.galvivo.ui.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import cn.galvivo.R;
import cn.galvivo.ormlite.model.Photo;
import cn.galvivo.ui.activity.PhotoDisplayActivity;
import cn.galvivo.util.helper.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class PhotoGridAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
    private Context context;
    private List<Photo> photos;


    public PhotoGridAdapter(Context context) {
        this.context = context;
    }

    public void setPhotos(List<Photo> photos) {
        // Stores the given list itself; null shows an empty grid.
        this.photos = photos;

        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        int count;

        // at most 12 photos are shown
        if (photos != null) {
            // Twenty photos show as twelve cells; fewer show as they are.
            count = (photos.size() > 12 ? 12 : photos.size());
        } else {
            count = 0;
        }

        return count;
    }

    public Photo getPhoto(int position) {
        return photos.get(position);
    }

    @Override
    public Object getItem(int position) {
        return getPhoto(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public class PhotoViewHolder {

        /**
         * Path last loaded into this view, so a reused view showing the same photo skips
         * reloading.
         */
        public String logoPath;
        public ImageView firstPageImage;

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        PhotoViewHolder holder;
        Photo photo = getPhoto(position);
        if (convertView == null) {
            convertView = LayoutInflater.from(context).
                    inflate(R.layout.post_sub_grid_photo_item, parent, false);

            holder = new PhotoViewHolder();
            holder.firstPageImage = (ImageView) convertView.findViewById(R.id.first_page);

            convertView.setTag(holder);
        } else {
            holder = (PhotoViewHolder) convertView.getTag();
        }

        // A new holder has a null logoPath, so its first bind always loads the image.
        if (!photo.getLogoPath().equals(holder.logoPath)) {
            holder.logoPath = photo.getLogoPath();
            ImageLoader.loadImage(holder.firstPageImage, photo.getLogoPath(), photo.getLogoEtag(), R.drawable.placeholder_100_100, false);
        }
        return convertView;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent i = new Intent(context, PhotoDisplayActivity.class);
        // The cast requires the list set in setPhotos to be an ArrayList, otherwise it throws
        // ClassCastException.
        i.putExtra("photos", (ArrayList<Photo>) photos);
        i.putExtra("position", position);
        context.startActivity(i);
    }
}
