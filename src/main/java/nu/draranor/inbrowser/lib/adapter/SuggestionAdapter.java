/*
 * Lists search suggestions in rows that each have a text view and an add button, reusing inflated
 * rows through a holder kept in the row's tag. Listeners are attached once per inflated row.
 * getView then writes the current position into both views' tags on every bind, and the listeners
 * look up the suggestion by that tag when clicked. Tapping the text sends the suggestion to
 * searchCallback, and tapping the button sends it to addSuggestionCallback.
 */
package nu.draranor.inbrowser.lib.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.List;

import nu.draranor.inbrowser.R;
import nu.draranor.inbrowser.util.Callback;

public class SuggestionAdapter extends ArrayAdapter<String> {

   private int resourceId;
   private Context context;
   /**
    * This is the same list given to the ArrayAdapter constructor. Click handlers index it by the
    * position tag, so it must still hold that index when the user taps.
    */
   private List<String> results;
   private Callback<String> addSuggestionCallback;
   private Callback<String> searchCallback;

   public SuggestionAdapter(final Context context, final int resourceId,
                            final List<String> results, final Callback<String> addSuggestionCallback, final Callback<String> searchCallback) {
      super(context, resourceId, results);
      this.resourceId = resourceId;
      this.context = context;
      this.results = results;
      this.addSuggestionCallback = addSuggestionCallback;
      this.searchCallback = searchCallback;
   }

   @Override
   public View getView(int position, View convertView, ViewGroup parent) {
      final SuggestionHolder holder;
      if (convertView == null) {
         // Inflates through the Activity's inflater, so the context given to the constructor must
         // be an Activity or this cast throws ClassCastException.
         convertView = ((Activity) context).getLayoutInflater().inflate(resourceId, parent, false);
         holder = new SuggestionHolder();
         holder.textView = (TextView) convertView.findViewById(R.id.searchtext);
         holder.button = (ImageButton) convertView.findViewById(R.id.addsuggestionbutton);
         holder.button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
               if(v instanceof ImageButton) {
                  final int position = (int) ((ImageButton)v).getTag();
                  final String s = results.get(position);
                  addSuggestionCallback.call(s);
               }
            }
         });
         holder.textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
               if(v instanceof TextView) {
                  final int position = (int) ((TextView)v).getTag();
                  final String s = results.get(position);
                  searchCallback.call(s);
               }
            }
         });
         convertView.setTag(holder);
      } else {
         holder = (SuggestionHolder) convertView.getTag();
      }
      String s = results.get(position);
      holder.textView.setText(s);
      // Rewriting both tags on each bind keeps the once-attached listeners pointing at the right
      // suggestion after recycling. For example, a row first shown at position 0 and reused at
      // position 5 then reports 5.
      holder.textView.setTag(position);
      holder.button.setTag(position);
      return convertView;
   }

   private static class SuggestionHolder {
      private ImageButton button;
      private TextView textView;
   }
}
