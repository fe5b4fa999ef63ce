/*
 * Adapter for a list that mixes date-label rows and person cards, both held as ListEntry. It keeps
 * its own items list beside ArrayAdapter's storage, and add, insert and clear change both.
 * getCount and getItem read only items, so they stay in step with the parent. getView inflates a
 * new row on every call without reusing convertView, picks a layout by entry type, and fills in
 * either the label text or the card's picture, nickname, gender and age, date and memo.
 */
package net.melnetor.elan;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class PastPeopleAdapter extends ArrayAdapter<ListEntry>  implements View.OnClickListener {
    /**
     * Mirrors the parent's contents. A change made through any path other than add, insert or
     * clear would leave getCount out of step.
     */
    private ArrayList<ListEntry> items = new ArrayList<ListEntry>();
    private LayoutInflater inflater = null;
    private Context context;

    public PastPeopleAdapter(Context context, int resource) {
        super(context, resource);
        this.context = context;

        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        ElanUtils.changeFont(context);
    }

    @Override
    public void add(ListEntry object) {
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
    public ListEntry getItem(int index) {
        return items.get(index);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so ids shift when entries are inserted.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        try {
            ListEntry item = getItem(position);

            // type 0 is a date label, type 1 a person card
            if (item.getType() == ListEntry.TYPE_LABEL) {
                convertView = inflater.inflate(R.layout.view_past_people_label, null);
                TextView labelTextView = (TextView)convertView.findViewById(R.id.txtLabel);
                labelTextView.setText(item.getDate());
            }
            else if (item.getType() == ListEntry.TYPE_CARD) {
                convertView = inflater.inflate(R.layout.view_past_people, null);
                RelativeLayout layoutCard = (RelativeLayout) convertView.findViewById(R.id.layoutCard);
                ImageView profileImageView = (ImageView) convertView.findViewById(R.id.imgProfile);
                TextView nicknameTextView = (TextView) convertView.findViewById(R.id.txtNickname);
                TextView ageTextView = (TextView) convertView.findViewById(R.id.txtAge);
                TextView dateTextView = (TextView) convertView.findViewById(R.id.txtDate);
                TextView memoTextView = (TextView) convertView.findViewById(R.id.txtMemo);

                // Rows are never reused, so this 700 ms animation plays again every time a card
                // row is built, including when it scrolls back into view.
                YoYo.with(Techniques.RollIn).duration(700).repeat(0).playOn(layoutCard);

                Uri profileUri = Uri.parse(item.getProfileUrl());

                // fit() sizes the picture to profileImageView. The placeholder shows until loading
                // ends, and CircleTransform is applied to the loaded bitmap.
                Picasso.get().load(profileUri).fit()
                        .placeholder(R.drawable.bg_s_card_on_profile)
                        .transform(new CircleTransform())
                        .into(profileImageView);

                nicknameTextView.setText(item.getNickname());

                String gender = context.getString(R.string.gender_male);

                // Any gender value other than "F", empty included, shows the male text.
                if (item.getGender().equals("F"))
                    gender = context.getString(R.string.gender_female);

                // Example: a female entry aged 25 shows "(<female text> 25)".
                ageTextView.setText(String.format("(%s %s)", gender, item.getAge()));
                dateTextView.setText(item.getDate());
                memoTextView.setText(item.getDescription());
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return convertView;
    }

    @Override
    public void insert(ListEntry object, int index) {
        items.add(index, object);
        super.insert(object, index);
    }

    @Override
    public void onClick(View v) {
        Member member = (Member) v.getTag();

        switch (v.getId()) {
        }
    }
}
