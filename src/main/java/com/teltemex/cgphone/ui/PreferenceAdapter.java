package com.teltemex.cgphone.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.teltemex.cgphone.R;
import com.teltemex.cgphone.ui.prefs.PreferenceItem;
import com.dorsarex.logging.Log2;
import com.dorsarex.settings.SettingsTransaction;

import java.util.List;

/**
 * Each row is inflated fresh and convertView is ignored, so listeners from a recycled row never
 * carry over.
 */
public final class PreferenceAdapter extends ArrayAdapter<PreferenceItem> {
    private final LayoutInflater layoutInflater;
    final SettingsTransaction settingsStore;

    public PreferenceAdapter(final Context context,
                             final List<PreferenceItem> items,
                             final SettingsTransaction settingsStore) {

        super(context, R.layout.preference, items);
        this.settingsStore = settingsStore;
        layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final PreferenceItem i = getItem(position);
        final View view = layoutInflater.inflate(R.layout.preference, parent, false);
        TextView title = (TextView) view.findViewById(R.id.section_title);
        final String section_title = i.sectionTitle;
        // A null or empty section title hides the header. Otherwise the header is made inert so taps
        // do nothing.
        if (section_title == null || section_title.isEmpty()) {
            title.setVisibility(View.GONE);
        } else {
            title.setText(section_title);
            title.setOnClickListener(null);
            title.setOnLongClickListener(null);
            title.setLongClickable(false);
        }

        // inverted inverts the stored value against the switch, and defaultOn is the shown state
        // when nothing is stored. For example, with inverted and defaultOn both true and nothing
        // stored, the default read is false and the switch shows on; turning it off stores true.
        if (i.hasSwitch) {
            // use the widget frame to hold the switch
            final ViewGroup widgetFrame = (ViewGroup) view.findViewById(R.id.widget_frame);
            layoutInflater.inflate(R.layout.preference_widget_switch, widgetFrame);
            final Switch switchWidget = (Switch) view.findViewById(R.id.switchWidget);
            // get the preference key associated with this switch
            String k = i.settingsKey;
            //setting the state of the switch based on its stored value in the settings store
            boolean default_value = i.inverted ? !i.defaultOn : i.defaultOn;
            boolean chk = settingsStore.getBoolean(k, default_value);
            boolean c = i.inverted ? !chk : chk;
            switchWidget.setChecked(c);
            switchWidget.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // we just save the input value
                    String pref_key = i.settingsKey;
                    boolean new_value = i.inverted ? !isChecked : isChecked;
                    Log2.debug("Settings", "Saving value for key: " + pref_key + ':' + (new_value ? "ENABLED" : "DISABLED"));
                    settingsStore.setBoolean(pref_key, new_value);
                }
            });
            // The switch takes the input, and the row itself is disabled.
            view.setEnabled(false);
        }

        ((TextView) view.findViewById(R.id.title)).setText(i.title);
        ((TextView) view.findViewById(R.id.summary)).setText(i.summary);

        // -1 means no icon.
        if (i.iconId != -1) {
            ImageView icon = ((ImageView) view.findViewById(R.id.icon));
            if (icon != null) {
                icon.setImageDrawable(getContext().getResources().getDrawable(i.iconId));
            }
        }

        final Runnable action = i.action;

        // Rows without an action get no click listener.
        view.setOnClickListener(action == null ? null : new View.OnClickListener() {
            @Override
            public void onClick(final View column) {
                action.run();
            }
        });

        return view;
    }
}
