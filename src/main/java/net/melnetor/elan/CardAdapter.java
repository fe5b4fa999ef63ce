/*
 * Turns a list of ListEntry rows into views: a plain text label, or a profile card with a round
 * photo, nickname, gender and age, a description and four action buttons. Entries are kept in a
 * private list that is mirrored into ArrayAdapter's own storage, and the count and item lookups
 * read the private list. Each card button carries its entry as a view tag, and all four share one
 * click handler. That handler passes a card-action constant and the entry to the registered
 * DatingCardClickListener, while a tap on the photo opens ProfileActivity directly.
 */
package net.melnetor.elan;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class CardAdapter extends ArrayAdapter<ListEntry>  implements OnClickListener {

    /**
     * One action code per card button; onClick chooses it from the clicked button's id and passes
     * it to onDatingCardClick.
     */
    public static final int TYPE_CARD_MEMO = 0;
    public static final int TYPE_CARD_VOICE = 1;
    public static final int TYPE_CARD_CHAT = 2;
    public static final int TYPE_CARD_FRIEND = 3;

    /**
     * getCount and getItem read this list; add, insert and clear update it together with the
     * superclass, so entries changed through any other ArrayAdapter mutator would not show up in
     * the count or lookups.
     */
    private ArrayList<ListEntry> items = new ArrayList<ListEntry>();
    private LayoutInflater inflater = null;
    private DatingCardClickListener listener = null;
    /**
     * Number of card views built so far by this adapter, shared by every position.
     */
    private int animationCounter = 0;
    private Context context;

    public CardAdapter(Context context, int textViewResourceId) {
        super(context, textViewResourceId);

        this.context = context;

        this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ElanUtils.changeFont(context);
    }

    @Override
    public void add(ListEntry item) {
        // The private list is updated first, then the superclass, which also notifies observers of
        // the change.
        items.add(item);
        super.add(item);
    }

    @Override
    public void insert(ListEntry item, int position) {
        items.add(position, item);
        super.insert(item, position);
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
    public ListEntry getItem(int position) {
        return items.get(position);
    }
    @Override
    public long getItemId(int position) {
        // Ids are positions, so an insert shifts the id of every later entry.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // convertView is not reused for the label and card types, which always inflate a new view.
        // Other types return convertView unchanged.
        View v = convertView;

        try {

            // An out-of-range position throws here and is caught below, and convertView is
            // returned unchanged.
            final ListEntry entry = getItem(position);

            switch (entry.getType()) {
                case ListEntry.TYPE_LABEL:

                    v = inflater.inflate(R.layout.view_today_label, null);
                    try {
                        TextView labelView = (TextView) v.findViewById(R.id.txtLabel);

                        String label = entry.getLabel();
                        labelView.setText(label);
                    } catch(Exception e) {
                        e.printStackTrace();
                    }

                    break;

                case ListEntry.TYPE_CARD:
                    v = inflater.inflate(R.layout.view_today_dating, null);
                    try {
                        RelativeLayout cardLayout = (RelativeLayout) v.findViewById(R.id.layoutCard);

                        ImageView imgProfile = (ImageView) v.findViewById(R.id.imgProfile);

                        TextView txtNickname = (TextView) v.findViewById(R.id.txtNickname);
                        TextView txtGender = (TextView) v.findViewById(R.id.txtGender);
                        TextView txtDesc1 = (TextView) v.findViewById(R.id.txtDesc1);

                        ImageButton btnVoice = (ImageButton) v.findViewById(R.id.btnVoice);
                        ImageButton btnMemo = (ImageButton) v.findViewById(R.id.btnMemo);
                        ImageButton btnChat = (ImageButton) v.findViewById(R.id.btnChat);
                        ImageButton btnFriend = (ImageButton) v.findViewById(R.id.btnFriend);

                        if(animationCounter+1 > Integer.MAX_VALUE) animationCounter = 0;
                        // Increments on every card bind, including when a position scrolls back
                        // into view, so the count is of binds, not of distinct entries.
                        animationCounter++;

                        // The first nine card views built by this adapter are static. From
                        // the tenth on, each one gets the landing animation.
                        if(animationCounter > 9) {
                            YoYo.YoYoString ani = null;
                            // The entry keeps its animation handle across binds; a handle that is
                            // still running is reused rather than starting a second landing, and
                            // either handle is stored back on the entry.
                            ani = entry.getViewAnimation();
                            if (ani == null || !ani.isRunning()) {
                                ani = YoYo.with(Techniques.Landing)
                                        .duration(1000)
                                        .repeat(0)
                                        .playOn(cardLayout);
                            }

                            entry.setViewAnimation(ani);
                        }

                        // Photo taps bypass the listener and start ProfileActivity with the
                        // entry's uid.
                        imgProfile.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(context, ProfileActivity.class);
                                intent.putExtra(ProfileActivity.KEY_UID, entry.getUid());
                                context.startActivity(intent);
                            }
                        });

                        // The tag lets the shared onClick find which card's button was tapped.
                        btnFriend.setTag(entry);
                        btnFriend.setOnClickListener(this);
                        btnVoice.setTag(entry);
                        btnVoice.setOnClickListener(this);
                        btnMemo.setTag(entry);
                        btnMemo.setOnClickListener(this);

                        btnChat.setTag(entry);
                        btnChat.setOnClickListener(this);

                        // 80dp in pixels, e.g. 160 px at density 2.0; Picasso shows the
                        // placeholder, then resizes to that square, fits the image inside it and
                        // crops it to a circle.
                        float size = FileUtil.pxFromDp(context, 80);
                        Picasso.get()
                                .load(Uri.parse(entry.getProfileUrl()))
                                .placeholder(R.drawable.noimg_chat_01)
                                .resize((int) size, (int) size)
                                .centerInside()
                                .transform(new CircleTransform())
                                .into(imgProfile);

                        txtNickname.setText(entry.getNickname());

                        String gender = context.getString(R.string.gender_male);
                        // Only "F" selects the female string and any other value reads as male;
                        // the result looks like "(<female string>, 25)".
                        if (entry.getGender().equals("F"))
                            gender = context.getString(R.string.gender_female);
                        gender = String.format("(%s, %s)", gender, entry.getAge());
                        txtGender.setText(gender);

                        txtDesc1.setText(entry.getDescription());

                    }catch(Exception e) {
                        // A failure part-way through binding still returns the partly filled card.
                        e.printStackTrace();
                    }
                    break;

                default:
                    break;
            }
        } catch(Exception e) {
            e.printStackTrace();
        }

        return v;
    }

    @Override
    public void onClick(View v) {

        // The tag is the entry stored on the button in getView.
        Member entry = (Member)v.getTag();

        // Clicks on other views, or any click while no listener is set, do nothing.
        switch(v.getId()) {
            case R.id.btnVoice:
                if(listener != null)
                    listener.onDatingCardClick(TYPE_CARD_VOICE, entry);
                break;
            case R.id.btnFriend:
                if(listener != null)
                    listener.onDatingCardClick(TYPE_CARD_FRIEND, entry);
                break;
            case R.id.btnMemo:
                if(listener != null)
                    listener.onDatingCardClick(TYPE_CARD_MEMO, entry);
                break;

            case R.id.btnChat:
                if(listener != null)
                    listener.onDatingCardClick(TYPE_CARD_CHAT, entry);
                break;

        }
    }

    /**
     * Replaces any earlier listener; passing null turns off the button callbacks.
     */
    public void setOnDatingCardListener(DatingCardClickListener listener) {
        this.listener = listener;
    }
}
