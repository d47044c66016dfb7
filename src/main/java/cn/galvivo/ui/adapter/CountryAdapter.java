/*
 * Lists countries by name, showing an arrow on entries whose country list is non-empty. It also
 * serves as the list's item click listener, forwarding the tapped country to
 * CountrySelectListener.
 */
package cn.galvivo.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.bean.Country;
import cn.galvivo.util.EmptyCheckUtil;

import java.util.List;

public class CountryAdapter extends BaseAdapter implements AdapterView.OnItemClickListener{

    private Context context;
    private List<Country> countries;
    private CountrySelectListener listener;

    public CountryAdapter(Context context, CountrySelectListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public void setCountries(List<Country> countries) {
        this.countries = countries;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // A null or empty list gives zero rows.
        return EmptyCheckUtil.hasCollectionItems(countries) ?
                countries.size() : 0;
    }

    public Country getCountryAt(int i) {
        return countries.get(i);
    }

    @Override
    public Object getItem(int i) {
        return getCountryAt(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder vh = null;
        if (view == null) {
            view = LayoutInflater.from(context)
                    .inflate(R.layout.item_country_select, viewGroup, false);
            vh = new ViewHolder();
            vh.countryName = (TextView) view.findViewById(R.id.country);
            vh.nextArrow = (ImageView) view.findViewById(R.id.next);
            view.setTag(vh);
        } else {
            vh = (ViewHolder)view.getTag();
        }
        Country c = getCountryAt(i);
        vh.countryName.setText(c.getName());
        // The arrow shows only when this country's own country list has items.
        if (EmptyCheckUtil.hasCollectionItems(c.getCountryList()))
            vh.nextArrow.setVisibility(View.VISIBLE);
        else
            vh.nextArrow.setVisibility(View.GONE);
        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // A tap at position 0 does nothing.
        if (i == 0)
            return;
        // The item comes from the AdapterView's adapter, not from this list, so positions follow
        // any adapter wrapping this one.
        Country c = (Country) adapterView.getAdapter().getItem(i);
        // The listener comes from the constructor and is not null-checked.
        listener.onCountrySelected(c);
    }

    public class ViewHolder {
        TextView countryName;
        ImageView nextArrow;
    }

    public interface CountrySelectListener {
        public void onCountrySelected(Country country);
    }
}
