/*
 * Feeds a RecyclerView with online members. Each row is bound to the member's profile photo and a
 * "nickname (age)" label, and tapping it opens ProfileActivity with the member's uid. The list
 * methods change only the backing list and send no change notifications, so callers must notify
 * the adapter after changing it.
 */
package net.melnetor.elan;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class OnlineAdapter extends RecyclerView.Adapter<OnlineAdapter.OnlineViewHolder> {

    private ArrayList<Member> items = new ArrayList<>();
    private Context context;

    OnlineAdapter(Context context) {
        this.context = context;
    }

    public void clear() {
        items.clear();
    }

    public void add(Member member) {
        items.add(member);
    }

    public void remove(Member member) {
        items.remove(member);
    }

    public void remove(int position) {
        items.remove(position);
    }

    public Member get(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return super.getItemId(position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(OnlineViewHolder holder, int position) {
        Member member = items.get(position);

        // Any exception while binding is printed and skips the remaining steps, so the row can
        // keep the label and click handler of the member it showed before.
        try {
            Picasso.get().load(Uri.parse(member.getProfileUrl()))
                    .fit()
                    .placeholder(R.drawable.bg_s_card_on_profile)
                    .into(holder.photo);

            // For nickname "sky" and age "27" the label reads "sky (27)". setSelected lets a
            // marquee ellipsis scroll if the layout uses one.
            holder.nicknameText.setText(String.format("%s (%s)", member.getNickname(), member.getAge()));
            holder.nicknameText.setSelected(true);

            // A new listener is set on each bind and captures this member, so a recycled row opens
            // the profile of the member it currently shows.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, ProfileActivity.class);
                    intent.putExtra(ProfileActivity.KEY_UID, member.getUid());

                    context.startActivity(intent);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public OnlineViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_online, parent, false);

        return new OnlineViewHolder(view);
    }

    public class OnlineViewHolder extends RecyclerView.ViewHolder {
        private ImageView photo = null;
        private TextView number = null;
        private TextView nicknameText = null;

        public OnlineViewHolder(View itemView) {
            super(itemView);

            photo = itemView.findViewById(R.id.imgProfile);
            number = itemView.findViewById(R.id.txtNo);
            nicknameText = itemView.findViewById(R.id.txtNickname);
        }
    }

}
