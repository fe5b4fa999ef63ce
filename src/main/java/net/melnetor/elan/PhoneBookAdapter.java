/*
 * Lists phone contacts, each row with a switch that shows and changes the contact's block flag.
 * Like other adapters here, it keeps its own items list beside ArrayAdapter's, changing both in
 * add, insert and clear. getCount and getItem read only that list. getView inflates a fresh row
 * per call and binds it to the PhoneContact at that position, so the block choices live on the
 * contact objects themselves.
 */
package net.melnetor.elan;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Switch;
import android.widget.TextView;

import java.util.ArrayList;

public class PhoneBookAdapter extends ArrayAdapter<PhoneContact> implements View.OnClickListener {
    /**
     * Mirrors the parent's contents. getCount and getItem answer from this list only.
     */
    private ArrayList<PhoneContact> items = new ArrayList<PhoneContact>();
    private LayoutInflater inflater = null;

    public PhoneBookAdapter(Context context, int resource) {
        super(context, resource);

        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ElanUtils.changeFont(context);
    }

    @Override
    public void add(PhoneContact object) {
        items.add(object);
        super.add(object);
    }

    @Override
    public void clear() {
        items.clear();
        super.clear();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public PhoneContact getItem(int index) {
        return items.get(index);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        try {
            final PhoneContact contact = getItem(position);
            // A fresh row is inflated on every call. The switch shows the contact's block flag,
            // and only its clicks write to contact.
            convertView = inflater.inflate(R.layout.view_phonebook, null);

            TextView displayNameTextView = (TextView) convertView.findViewById(R.id.txtDisplayName);
            TextView phoneNumberTextView = (TextView) convertView.findViewById(R.id.txtPhoneNumber);
            final Switch blockSwitch = (Switch) convertView.findViewById(R.id.switchBlock);

            displayNameTextView.setText(contact.getDisplayName());
            phoneNumberTextView.setText(contact.getPhoneNumber());
            // Setting the state here fires no click listener, so drawing a row never writes back
            // to the contact.
            blockSwitch.setChecked(contact.isBlock());

            blockSwitch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // isChecked already holds the toggled state when the click arrives. The new
                    // value goes into the same PhoneContact held in items, and the next redraw
                    // shows it again.
                    contact.setBlock(blockSwitch.isChecked() ? true : false);
                }
            });
        }
        catch (Exception e ) {
            e.printStackTrace();
        }

        return convertView;
    }

    @Override
    public void insert(PhoneContact object, int index) {
        items.add(index, object);
        super.insert(object, index);
    }

    @Override
    public void onClick(View v) {
        Member member = (Member)v.getTag();

        switch (v.getId()) {
        }
    }
}
