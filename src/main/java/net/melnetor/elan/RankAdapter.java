/*
 * Shows RankItem members in a RecyclerView, one row per item. Each row gets the rank number, a
 * profile photo loaded with Picasso and a "nickname(age)" label, and plays a short stand-up
 * animation as it is bound. Tapping a row starts ProfileActivity with that member's uid, using the
 * Context given to the constructor. The add, clear and remove methods change only the list and do
 * not notify the RecyclerView, so callers must request the refresh.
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

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class RankAdapter extends RecyclerView.Adapter<RankAdapter.RankViewHolder>
{
    private ArrayList<RankItem> items = new ArrayList<RankItem>();

    /**
     * Kept for the adapter's lifetime and used to start ProfileActivity from row taps.
     */
    private Context context = null;

    RankAdapter(Context context)
    {
        this.context = context;
    }

    @Override
    public RankAdapter.RankViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        View view_root = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_rank, parent, false);
        RankViewHolder holder = new RankViewHolder(view_root);

        return holder;
    }

    @Override
    public void onBindViewHolder(RankViewHolder holder, int position)
    {
        final RankItem item = items.get(position);

        try {
            // Runs on every bind, so a row replays the 700 ms animation whenever it scrolls back
            // into view; repeat(0) plays it once with no repeats.
            YoYo.with(Techniques.StandUp).duration(700).repeat(0).playOn(holder.itemView);

            holder.rankText.setText(String.valueOf(item.getRankNo()));
            // fit() scales the photo to the ImageView's measured size, and the placeholder shows
            // until loading finishes.
            Picasso.get().load(Uri.parse(item.getProfileUrl())).fit().placeholder(R.drawable.bg_s_card_on_profile).into(holder.profileImage);

            // A nickname "nick" with age "27" gives "nick(27)".
            String nickage = String.format("%s(%s)", item.getNickname(), item.getAge());
            holder.nicknameText.setText(nickage);
            // The selected state lets a TextView with marquee ellipsizing scroll a label that is
            // too long to fit.
            holder.nicknameText.setSelected(true);

            holder.itemView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    Intent intent = new Intent(context, ProfileActivity.class);
                    intent.putExtra(ProfileActivity.KEY_UID, item.getUid());
                    context.startActivity(intent);
                }
            });

        } catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount()
    {
        return items.size();
    }

    @Override
    public long getItemId(int position)
    {
        // Defers to the base adapter, which returns RecyclerView.NO_ID.
        return super.getItemId(position);
    }

    public void add(RankItem item)
    {
        items.add(item);
    }

    public RankItem get(int position)
    {
        return items.get(position);
    }

    public void clear()
    {
        items.clear();
    }

    public void remove(int position)
    {
        items.remove(position);
    }

    /**
     * Removes the first entry equal to item and does nothing if none matches; remove(int) removes
     * by index instead.
     */
    public void remove(RankItem item) {
        items.remove(item);
    }

    public class RankViewHolder extends RecyclerView.ViewHolder
    {
        private ImageView profileImage = null;
        private TextView rankText = null;
        private TextView nicknameText = null;

        public RankViewHolder(View view)
        {
            super(view);

            profileImage = (ImageView) view.findViewById(R.id.imgProfile);
            rankText = (TextView) view.findViewById(R.id.txtNo);
            nicknameText = (TextView) view.findViewById(R.id.txtNickname);
        }
    }


}
