/*
 * Adapts a list of Member objects into card views for an AdapterView. It keeps its own list in
 * step with ArrayAdapter's storage: add, insert and clear update both, while getCount and getItem
 * read only the private list. Each card shows the member's photo and nickname and, in edit mode, a
 * delete mark whose image follows the member's check flag.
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

public class CardAdapter2 extends ArrayAdapter<Member> {

    private LayoutInflater inflater = null;
    private ArrayList<Member> items = null;
    /**
     * Read on each getView call. setEdit alone does not redraw rows, so callers refresh the view
     * after toggling it.
     */
    private boolean editMode = false;

    public CardAdapter2(Context context, int resource) {
        super(context, resource);

        items = new ArrayList<>();
        ElanUtils.changeFont(context);

        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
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
    public Member getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 1;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        Member member = items.get(position);

        // A fresh row is inflated on every call instead of reusing the recycled view, so outside
        // edit mode the flip-in animation replays each time a card is bound.
        view = inflater.inflate(R.layout.view_grid_dating_front, null);

        RelativeLayout layout = view.findViewById(R.id.layoutCard);
        ImageView photo = view.findViewById(R.id.imgProfile);
        TextView nickname = view.findViewById(R.id.txtNickname);
        ImageView btnDelete = view.findViewById(R.id.imgCheckDelete);

        if(!editMode) {
            YoYo.with(Techniques.FlipInX)
                    .duration(700)
                    .repeat(0)
                    .playOn(layout);
        }

        Picasso.get().load(Uri.parse(member.getProfileUrl()))
                .placeholder(R.drawable.bg_s_card_on_profile)
                .fit()
                .into(photo);

        nickname.setText(member.getNickname());

        if(isEdit()) {
            btnDelete.setVisibility(View.VISIBLE);
            // Checked members get the filled delete icon, the rest get the empty one.
            btnDelete.setImageResource(member.isCheck() ? R.drawable.bg_s_card_delete_check : R.drawable.bg_s_card_delete);
        } else {
            btnDelete.setVisibility(View.GONE);
        }


        return view;
    }

    @Override
    public void add(Member object) {
        items.add(object);

        super.add(object);
    }

    @Override
    public void insert(Member object, int index) {
        items.add(index, object);

        super.insert(object, index);
    }

    public boolean isEdit() {
        return editMode;
    }

    public void setEdit(boolean enable) {
        editMode = enable;
    }
}
