/*
 * Shows a list of strings in a Spinner, with an optional hint kept as the first entry of that same
 * list. The constructors fill in defaults and insert the hint, and notifyDataSetChanged puts it
 * back if the caller's list lost it. getView shows the selected value, drawing the hint as
 * TextView hint text. getDropDownView colours each row as hint, selected or normal. getCount and
 * getItem read the stored list, not ArrayAdapter's own storage.
 */
package com.dalretia.controldepas.Adapter;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.dalretia.controldepas.R;
import com.dalretia.controldepas.Utils.Utils;

import java.util.ArrayList;

public class GenericSpinnerAdapter<T> extends ArrayAdapter<String> {


    private Context context;
    private ArrayList<String> values;
    private String hint;
    private boolean show_arrow;
    private int gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
    private boolean disable_hint;
    /**
     * Left, top, right, bottom in dp; it is used only when it has exactly 4 entries.
     */
    private int[] padding;
    private Spinner spinner;
    /**
     * Set by getView: true when a real value was drawn, false when the hint row was drawn.
     */
    private boolean used;

    public GenericSpinnerAdapter(Context context, Spinner spinner, int resource, ArrayList<String> values, String hint) {
        this(context, spinner, resource, values, hint, true, Gravity.CENTER_VERTICAL | Gravity.LEFT);
    }

    public GenericSpinnerAdapter(Context context, Spinner spinner, int resource, ArrayList<String> values, String hint, boolean show_arrow, int gravity) {
        this(context, spinner, resource, values, hint, show_arrow, gravity, false);
    }

    public GenericSpinnerAdapter(Context context, Spinner spinner, int resource, ArrayList<String> values, String hint, boolean show_arrow, int gravity, boolean disable_hint) {
        this(context, spinner, resource, values, hint, show_arrow, gravity, disable_hint, new int[0]);
    }

    public GenericSpinnerAdapter(Context context, Spinner spinner, int resource, ArrayList<String> values, String hint, boolean show_arrow, int gravity, boolean disable_hint, int[] padding) {
        // No list is passed to super, so the getCount, getItem and view overrides are what expose
        // values.
        super(context, resource);

        this.context = context;
        this.values = values;
        this.hint = hint;
        this.show_arrow = show_arrow;
        this.gravity = gravity;
        this.disable_hint = disable_hint;
        this.padding = padding;
        this.spinner = spinner;

        if (hint != null) {
            // The caller's list itself is changed. With hint "Pick" and ["A","B"] it becomes
            // ["Pick","A","B"]; a list already starting with "Pick" is left as is, so the hint is
            // never duplicated.
            if (values.size() <= 0 || !hint.equals(values.get(0))) {
                this.values.add(0, hint);
            }
        }
    }

    @Override
    public void notifyDataSetChanged(){
        if(hint != null) {
            // Puts the hint back at 0 when the caller has changed the list contents, before
            // observers read the count.
            if(values.size() <= 0 || !hint.equals(values.get(0))){
                values.add(0, hint);
            }
        }
        super.notifyDataSetChanged();
    }


    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;
        View v;
        // Reused row views carry their ViewHolder in the tag, so findViewById runs only when a row
        // is first inflated.
        if (convertView == null) {
            holder = new ViewHolder();
            v = View.inflate(context, R.layout.spinner_item, null);
            holder.textView = v.findViewById(R.id.text1);
            v.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
            v = convertView;
        }
        if (position == 0 && show_arrow) {
            holder.textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.arrow_rotated, 0);
        } else {
            holder.textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }
        // The hint colour wins over the selected colour, so row 0 stays in hint colour even when
        // it is selected.
        if (position == 0 && hint != null) {
            holder.textView.setTextColor(context.getResources().getColor(R.color.spinner_hint));
        } else if(spinner != null && position == spinner.getSelectedItemPosition()){
            holder.textView.setTextColor(context.getResources().getColor(R.color.colorPrimary));
        } else {
            holder.textView.setTextColor(context.getResources().getColor(R.color.spinner_text));
        }
        // Dropdown rows get all four padding values; getView applies only the horizontal ones.
        if (padding.length == 4) holder.textView.setPadding(Utils.dpToPx(padding[0]), Utils.dpToPx(padding[1]), Utils.dpToPx(padding[2]), Utils.dpToPx(padding[3]));

        holder.textView.setText(values.get(position));
        holder.textView.setGravity(gravity);
        return v;
    }

    private static class ViewHolder {
        TextView textView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder2 holder;
        View v;

        if (convertView == null) {
            holder = new ViewHolder2();
            v = View.inflate(this.context, R.layout.spinner_custom_view, null);
            holder.txt_value = v.findViewById(R.id.value);
            v.setTag(holder);
        } else {
            holder = (ViewHolder2) convertView.getTag();
            v = convertView;
        }

        holder.txt_value.setTextSize(15);
        String text;
        // Positions past the end show the last entry, e.g. position 5 in a list of 3 shows index
        // 2.
        if(position >= values.size()) text = values.get(values.size()-1);
        else text = values.get(position);



        if (position == 0 && hint != null) {
            // The hint goes in as the TextView hint with empty text, so it renders in hint style.
            // used false marks that no real value is shown.
            holder.txt_value.setHint(text);
            holder.txt_value.setText("");
            used = false;
        } else {
            used = true;
            holder.txt_value.setText(text);
        }


        if (padding.length == 4) holder.txt_value.setPadding(Utils.dpToPx(padding[0]), 0, Utils.dpToPx(padding[2]), 0);

        holder.txt_value.setGravity(gravity);
        return v;
    }

    @Override
    public boolean isEnabled(int position) {
        // The hint row is made unselectable only when disable_hint is set.
        if (position == 0 && disable_hint) {
            return false;
        } else {
            return true;
        }
    }

    private static class ViewHolder2 {
        TextView txt_value;
    }

    @Override
    public int getCount() {
        return values.size();
    }

    /**
     * Reflects the last getView call, which normally draws the selected item.
     */
    public boolean isUsed(){
        return used;
    }

    @Override
    public String getItem(int position) {
        // An invalid position maps to the hint.
        if(position == AdapterView.INVALID_POSITION){
            return this.hint;
        }
        return values.get(position);
    }

    /**
     * Reads the spinner directly, so it needs a non-null spinner from the constructor.
     */
    public int getSelectedPosition(){
        return spinner.getSelectedItemPosition();
    }
}
