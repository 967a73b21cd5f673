/*
 * Fills a menu list from MenuModel items using the view-holder pattern: a row view is inflated
 * only when no recycled one is offered, and its Holder is kept in the view's tag for reuse. Each
 * tap calls the click callback carried by the row's model.
 */
package nu.draranor.inbrowser.lib.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import nu.draranor.inbrowser.R;
import nu.draranor.inbrowser.lib.model.MenuModel;

public class MenuAdapter extends ArrayAdapter<MenuModel> {

    private int layoutResourceId;
    private Context context;
    private List<MenuModel> data;

    public MenuAdapter(Context context, int layoutResourceId, List<MenuModel> data) {
        super(context, layoutResourceId, data);
        this.layoutResourceId = layoutResourceId;
        this.context = context;
        this.data = data;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder holder;
        MenuModel model = data.get(position);

        if (convertView == null) {
            // The context must be an Activity, since its inflater is taken through a cast.
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            convertView = inflater.inflate(layoutResourceId, parent, false);
            holder = createHolder(convertView);
            convertView.setTag(holder);

        } else {
            holder = (Holder) convertView.getTag();
        }

        // The listener is set on every call because a recycled view may now show a different
        // model.
        convertView.setOnClickListener(createOnClickListener(model));
        setDataOnHolder(holder, model);

        return convertView;
    }

    private Holder createHolder(View convertView) {
        Holder holder = new Holder();

        holder.title = (TextView) convertView.findViewById(R.id.menuitemtext);
        holder.image = (ImageView) convertView.findViewById(R.id.imageView);

        return holder;
    }

    private void setDataOnHolder(Holder holder, MenuModel item) {
        holder.title.setText(item.getTitle());
        // The icon is looked up by resource id on each bind.
        holder.image.setImageDrawable(context.getResources().getDrawable(item.getIconResource()));
    }

    private View.OnClickListener createOnClickListener(final MenuModel menuModel) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                menuModel.getClickListerner().onClick();

            }
        };
    }

    static class Holder {
        TextView title;
        ImageView image;
    }
}
