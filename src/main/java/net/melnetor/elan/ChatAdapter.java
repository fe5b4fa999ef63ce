/*
 * Binds one-to-one chat summaries (MessageItem) to list rows, showing avatar, nickname, gender and
 * age, last message, unread count and a time or date stamp. Items live in a private list that add,
 * insert and clear keep in step with ArrayAdapter's own list, and the count and lookups read only
 * the private list. An edit flag swaps each row's description for a delete button, and a tap on it
 * passes the message's index and user id to an EditDeleteListener.
 */
package net.melnetor.elan;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/*
* 일대일 채팅 목록 데이터 컨트롤 및 화면 표시 클래스
*/
public class ChatAdapter extends ArrayAdapter<MessageItem> implements View.OnClickListener {

	/**
	 * getCount and getItem read only this list, so any change must go through add, insert or
	 * clear, which update both lists together.
	 */
	private ArrayList<MessageItem> items = new ArrayList<MessageItem>();
	private LayoutInflater inflater = null;
	private Context context = null;
	private Boolean editMode = false;
	private EditDeleteListener editListener = null;
	
	public ChatAdapter(Context pContext, int pResource) {
		super(pContext, pResource);
		this.context = pContext;
		inflater = (LayoutInflater)pContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		ElanUtils.changeFont(pContext);
	}

	@Override
	public void add(MessageItem pItem) {
		items.add(pItem);
		super.add(pItem);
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
	public MessageItem getItem(int pIndex) {
		return items.get(pIndex);
	}

	@Override
	public long getItemId(int pIndex) {
		return pIndex;
	}

	/**
	 * Inflates a fresh row on every call instead of reusing pViewCell, so nothing from an earlier
	 * row carries over; any exception is printed and the partly filled view is still returned.
	 */
	@Override
	public View getView(int pIndex, View pViewCell, ViewGroup pParentvwBg) {
		View vwCell = pViewCell;
		try
		{
			final MessageItem item = getItem(pIndex);
			vwCell = inflater.inflate(R.layout.view_chat, null);
			ImageView imgProfile = (ImageView) vwCell.findViewById(R.id.imgProfile);
			TextView txtNickname = (TextView) vwCell.findViewById(R.id.txtUserNick);
			TextView txtAge = (TextView) vwCell.findViewById(R.id.txtUserAge);
			TextView txtComment = (TextView) vwCell.findViewById(R.id.txtComment);
			LinearLayout layoutDsc = (LinearLayout) vwCell.findViewById(R.id.layoutDes);
			TextView txtDateLine = (TextView) vwCell.findViewById(R.id.txtDateLine);
			TextView txtUnRead = (TextView) vwCell.findViewById(R.id.txtUnread);
			ImageView btnDelete = (ImageView) vwCell.findViewById(R.id.btnDelete);
			
			// 프로필 이미지
			Uri uri = Uri.parse(item.getProfileUrl());
			Picasso.get().load(uri).fit().placeholder(R.drawable.bg_s_card_on_profile).transform(new CircleTransform()).into(imgProfile);
			
			// 닉네임
			txtNickname.setText(item.getNickname());
			
			// 성별, 나이
			String sex = context.getString(R.string.gender_male);
			// Only the exact code "F" picks the female label; every other value falls back to the
			// male label, producing text such as "(<female label>, 27)".
			String gender = item.getGender().equals("F") ? context.getString(R.string.gender_female) : sex;
			String age = item.getAge();
			txtAge.setText(String.format("(%s, %s)", gender, age));
			
			// 채팅 내용
			txtComment.setText(item.getComment());
			
			// 안읽은 메세지 개수
			txtUnRead.setText(item.getUnRead());
			
			// 동일날짜가 아니면 날짜만 표시
			String date[] = item.getDate().split(" ");
			Date today = new Date();
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            String sysDate = sdf.format(today);
            // The stored value is split at the space into a date part and a time part; when the
            // date part equals today's yyyy-MM-dd only the time is shown, otherwise only the date.
            if (date[0].equals(sysDate))
            {
            	// 동일날짜는 시 분 표시
            	txtDateLine.setText(date[1]);
            }
            else
            {
            	// 년 월 일 표시
            	txtDateLine.setText(date[0]);
            }
            
            if (editMode)
    		{
            	// INVISIBLE keeps the description's space in the layout, so the row does not shift
            	// when the delete button appears.
            	layoutDsc.setVisibility(View.INVISIBLE);
            	btnDelete.setVisibility(View.VISIBLE);
    		}
    		else {
    			layoutDsc.setVisibility(View.VISIBLE);
    			btnDelete.setVisibility(View.GONE);
    		}
            
            btnDelete.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (editListener != null)
					{
						editListener.editClickDelete(item.getIdx(), item.getUid());
					}
				}
			});
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return vwCell;
	}

	@Override
	public void insert(MessageItem pItem, int pIndex) {
		items.add(pIndex, pItem);
		super.insert(pItem, pIndex);
	}

	@Override
	public void onClick(View pViewTarget) {
		MessageItem item = (MessageItem) pViewTarget.getTag();
		int nViewId = pViewTarget.getId();
	}
	
	/**
	 * Only stores the flag; rows switch mode when they are next drawn, for example after
	 * notifyDataSetChanged.
	 */
	public void setEdit(Boolean pEnable)
	{
		this.editMode = pEnable;
	}
	
	public void setEditListener(EditDeleteListener pListener)
	{
		this.editListener = pListener;
	}
}
