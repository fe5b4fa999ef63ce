/*
 * Binds MemoItem entries to RecyclerView cards showing avatar, nickname, gender and age, a time or
 * date stamp, a marker for unread memos, and either the memo text or a voice button. Each bind
 * sets every view both ways and reassigns its listeners, because holders are recycled between
 * items. Profile taps open the sender's profile; in edit mode a delete button replaces the
 * right-hand layout and reports the memo index and user id to an EditDeleteListener, while taps on
 * the whole card report the position to a RecycleClickCallback. add, insert, clear and setEdit
 * change only state, so the caller must notify the adapter afterwards.
 */
package net.melnetor.elan;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/*
* 메모 목록 데이터 컨트롤 및 화면 표시 클래스
*/
public class MemoAdapter extends RecyclerView.Adapter<MemoAdapter.MemoViewHolder> {

	private ArrayList<MemoItem> items = new ArrayList<MemoItem>();
	private Context context = null;
	private EditDeleteListener editListener = null;
	private RecycleClickCallback recycleListener = null;
	
	private boolean editMode = false;
	
	public final int TYPE_CARD_MEMO = 0;
	public final int TYPE_CARD_CHAT = 1;
	public final int TYPE_CARD_FRIEND = 2;
	
	public MemoAdapter(Context pContext) {
		this.context = pContext;
		LayoutInflater inflater = (LayoutInflater)pContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		ElanUtils.changeFont(pContext);
	}

	/**
	 * Does not notify the RecyclerView; the caller must call a notify method for the new item to
	 * appear.
	 */
	public void add(MemoItem pItem) {
		items.add(pItem);
	}

	public void clear() {
		items.clear();
	}
	
	public MemoItem getItem(int pIndex) {
		return items.get(pIndex);
	}

	public int getItemCount() {
		return items.size();
	}

	/**
	 * Parses the memo index as the item id, so "42" gives 42L; an empty or non-numeric index
	 * throws NumberFormatException.
	 */
	public long getItemId(int pIndex) {
		return Long.valueOf(items.get(pIndex).getMemoIdx());
	}

	public void insert(MemoItem pItem, int pIndex) {
		items.add(pIndex, pItem);
	}

	@Override
	public void onBindViewHolder(MemoViewHolder pHolder, final int pPosition) 
	{
		try
		{
			final MemoItem item = getItem(pPosition);
			
			// 음성메모 처리
			if (item.getType().equals("V"))
			{
				pHolder.voiceButton.setVisibility(View.VISIBLE);
				pHolder.memoText.setText(context.getString(R.string.msg_voice));
				pHolder.memoText.setTag(item.getMemo());
			}
			else
			{
				pHolder.voiceButton.setVisibility(View.GONE);
				pHolder.memoText.setText(item.getMemo());
			}
			
			// Captures the item for this bind; because the listener is set on every bind, a
			// recycled holder never opens the previous item's profile.
			pHolder.profileImage.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					Intent intent = new Intent(context, ProfileActivity.class);
					intent.putExtra(ProfileActivity.KEY_UID, item.getUid());
					context.startActivity(intent);
				}
			});
			
			Uri uri = Uri.parse(item.getProfileUrl());
			Picasso.get().load(uri).fit().placeholder(R.drawable.noimg_chat_01).transform(new CircleTransform()).into(pHolder.profileImage);
			
			// 닉네임
			pHolder.nicknameText.setText(item.getNickname());
			
			// 성별, 나이
			String sex = context.getString(R.string.gender_male);
			// Only "F" selects the female label; any other value gives the male one.
			String gender = item.getGender().equals("F") ? context.getString(R.string.gender_female) : sex;
			String age = item.getAge();
			String genderAge = String.format("(%s, %s)", gender, age);
			pHolder.ageText.setText(genderAge);
			
			// 동일날짜가 아니면 날짜만 표시
			String date[] = item.getDate().split(" ");
			Date today = new Date();
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            String sysDate = sdf.format(today);
            // When the date part before the space equals today's yyyy-MM-dd, the part after the
            // space is shown; otherwise only the date part.
            if (date[0].equals(sysDate))
            {
            	// 동일날짜는 시 분 표시
            	pHolder.dateText.setText(date[1]);
            }
            else
            {
            	// 년 월 일 표시
            	pHolder.dateText.setText(date[0]);
            }

            // 신규메모
            if (item.getReadFlag().equals("Y"))
            {
            	pHolder.newImage.setVisibility(View.INVISIBLE);
            }
            else {
            	pHolder.newImage.setVisibility(View.VISIBLE);
            }
            
            // 편집모드
            if (editMode)
    		{
            	// GONE frees the right-hand layout's space so the delete button can take it.
            	pHolder.rightLayout.setVisibility(View.GONE);
            	pHolder.deleteButton.setVisibility(View.VISIBLE);
    		}
    		else {
    			pHolder.rightLayout.setVisibility(View.VISIBLE);
    			pHolder.deleteButton.setVisibility(View.GONE);
    		}
            
            // 목록 삭제 버튼
            pHolder.deleteButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (editListener != null)
					{
						editListener.editClickDelete(item.getMemoIdx(), item.getUid());
					}
				}
			});
            
            // 목록 선택 이벤트
    		pHolder.itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (recycleListener != null)
					{
						// Reports the position captured at bind time.
						recycleListener.recycleClickView(pPosition);
					}
				}
			});
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public MemoViewHolder onCreateViewHolder(ViewGroup pParent, int pViewType) 
	{
		// Inflated against the parent without attaching, so the RecyclerView adds the card itself
		// and the parent's layout params apply.
		View vwCell = LayoutInflater.from(pParent.getContext()).inflate(R.layout.view_memo, pParent, false);
		return new MemoViewHolder(vwCell);
	}
	
	public class MemoViewHolder extends RecyclerView.ViewHolder {

		private RelativeLayout cardLayout;
		private ImageView profileImage = null;
		private TextView nicknameText = null;
		private TextView ageText = null;
		private TextView dateText = null;
		private ImageButton voiceButton = null;
		private TextView memoText = null;
		private ImageView newImage = null;
		private ImageView deleteButton = null;
		private LinearLayout rightLayout = null;
		
		/**
		 * Looks up every child view once per holder, so binding does no searches.
		 */
		public MemoViewHolder(View pViewBackground) {
			super(pViewBackground);
			cardLayout = (RelativeLayout) pViewBackground.findViewById(R.id.layoutCard);
			profileImage = (ImageView) pViewBackground.findViewById(R.id.imgProfile);
			nicknameText = (TextView) pViewBackground.findViewById(R.id.txtNickname);
			ageText = (TextView) pViewBackground.findViewById(R.id.txtAge);
			dateText = (TextView) pViewBackground.findViewById(R.id.txtDate);
			voiceButton = (ImageButton) pViewBackground.findViewById(R.id.btnVoice);
			memoText = (TextView) pViewBackground.findViewById(R.id.txtMemo);
			newImage = (ImageView) pViewBackground.findViewById(R.id.imgNew);
			deleteButton = (ImageView) pViewBackground.findViewById(R.id.imgDelete);
			rightLayout = (LinearLayout) pViewBackground.findViewById(R.id.layoutRight);
		}
	}
	
	/**
	 * Only stores the flag; rows change when they are next bound.
	 */
	public void setEdit(boolean pEnable)
	{
		this.editMode = pEnable;
	}
	
	public void setEditListener(EditDeleteListener pListener)
	{
		this.editListener = pListener;
	}
	
	public void setRecycleViewListener(RecycleClickCallback pListener)
	{
		this.recycleListener = pListener;
	}
}
