/*
 * Backs a single-choice list of user agents: each row is a radio button with either a fixed label
 * or, for the row whose value is "Custom", an editable field. The selected index lives in choice
 * and the custom text in customAgent; both change as the user interacts, and callers read them
 * back through getChoice and getCustomAgent. Selecting a row updates choice and rebinds only the
 * previously chosen row so that its radio clears.
 */
package nu.draranor.inbrowser.lib.adapter;

import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.List;

import nu.draranor.inbrowser.R;

public class AgentsAdapter extends RecyclerView.Adapter<AgentsAdapter.AgentsViewHolder> {

    /**
     * Agent labels in display order; the row whose label equals "Custom" shows the edit field.
     */
    List<String> values;
    String customAgent;
    /**
     * Position of the checked row; every bind compares the row's position against it.
     */
    int choice;

    public AgentsAdapter(List<String> values, String customAgent, int choice) {
        this.values = values;
        this.customAgent = customAgent;
        this.choice = choice;
    }

    @Override
    public AgentsAdapter.AgentsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View agentView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_agent, parent, false);
        return new AgentsViewHolder(agentView);
    }

    @Override
    public void onBindViewHolder(AgentsAdapter.AgentsViewHolder holder, final int fPosition) {
        String s = values.get(fPosition);

        holder.tvText.setText(s);
        // Rows are recycled, so the checked state and the visibility are set again on every bind,
        // without the listener of the row's previous position.
        holder.radio.setOnCheckedChangeListener(null);
        holder.radio.setChecked(fPosition == choice);

        if (!s.equals("Custom")) {
            //type predefined
            holder.tvText.setVisibility(View.VISIBLE);
            holder.etText.setVisibility(View.GONE);
        }
        else {
            //type custom
            holder.tvText.setVisibility(View.GONE);
            holder.etText.setVisibility(View.VISIBLE);
            holder.etText.setText(customAgent);

            // Each keystroke copies the text into customAgent, so getCustomAgent returns the
            // latest edit without any save step.
            holder.etText.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    customAgent = s.toString();
                }
            });
            // Tapping the custom field selects its row: the radio stored as the field's tag is
            // checked, and the old row is refreshed so its radio clears.
            holder.etText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // The custom row is already selected, so nothing changes.
                    if (choice == fPosition) {
                        return;
                    }
                    final int previous = choice;
                    choice = fPosition;
                    final RadioButton radio = (RadioButton) v.getTag();
                    // Both updates are posted so that they run after this click has been handled
                    // and not while the view is still dispatching it.
                    v.post(new Runnable() {
                        @Override
                        public void run() {
                            notifyItemChanged(previous);
                            radio.setChecked(true);
                        }
                    });
                }
            });
            holder.etText.setTag(holder.radio);
        }

        // Example: with choice 0, checking row 2 sets choice to 2 and then refreshes row 0, whose
        // rebind unchecks it because 0 no longer equals choice. Uncheck events are ignored.
        holder.radio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    final int previous = choice;
                    choice = fPosition;
                    buttonView.post(new Runnable() {
                        @Override
                        public void run() {
                            notifyItemChanged(previous);
                        }
                    });
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return values.size();
    }

    public String getCustomAgent() {
        return customAgent;
    }

    public int getChoice() {
        return choice;
    }

    public class AgentsViewHolder extends RecyclerView.ViewHolder {

        public RadioButton radio;
        public TextView tvText;
        public EditText etText;

        public AgentsViewHolder(View itemView) {
            super(itemView);
            radio = (RadioButton) itemView.findViewById(R.id.list_agent_radio);
            tvText = (TextView) itemView.findViewById(R.id.list_agent_text);
            etText = (EditText) itemView.findViewById(R.id.list_agent_edittext);
        }
    }
}
