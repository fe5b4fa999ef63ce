/*
 * Keeps a chat room's messages in an in-memory list, mirrors changes to a local database through
 * ChatDbHelper, and turns each message into a row view for a list widget. Every list change goes
 * through overrides that update both the private items list and the ArrayAdapter's own storage.
 * getCount, getItem and getItemViewType read only items, so the two lists must stay in step.
 * reload rebuilds the list from the database for the current room and reports messages still
 * marked as sending to the ChatEventListener. getView picks a layout from the message's alignment
 * and content type, fills it, and hands image sizing to showSendImage or showRecvImage and
 * send-state icons to bindStatus; profile, image, resend and cancel clicks go back through the
 * listener, while links, maps and voice clips are opened here directly.
 */
package net.melnetor.elan;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONObject;

/**
 * The message alignment values double as view types, so timeline, notice, left and right messages
 * each get their own family of layouts.
 */
public class ChatListAdapter extends ArrayAdapter<ChatMessage> {
	
	private Context context = null;
	private ChatEventListener listener = null;
	private Typeface typeface = null;
	private ChatDbHelper dbHelper = null;
	/**
	 * Mirror of the adapter's contents; the count, item lookups and view types are all read from
	 * here rather than from the superclass.
	 */
	private ArrayList<ChatMessage> items = new ArrayList<ChatMessage>();
	/**
	 * Room id that reload uses to select which stored messages to show.
	 */
	private String roomIdx = "";
	private LayoutInflater inflater;
	/**
	 * Created on the first voice click and reused by every later voice click in any row.
	 */
	private AudioPlayDialog audioDialog = null;
	
	private class EmptyHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {}
	}
	
	public ChatListAdapter(Context context, int textViewResourceId, String roomIdx, ChatEventListener listener) {
		super(context, textViewResourceId);
		final Handler handler = new EmptyHandler();
		
		// Taken from the adapter's own context after super has stored it.
		inflater = (LayoutInflater) this.getContext().getSystemService( Context.LAYOUT_INFLATER_SERVICE);
		this.roomIdx = roomIdx;
		this.context = context;
		this.listener = listener;
		// Applied to the nickname, message and time texts of the rows.
		this.typeface = ElanUtils.changeFont(context);
		
		if(dbHelper == null)
			dbHelper = new ChatDbHelper(context);
	}
	
	/**
	 * Exposes the same helper this adapter writes to, so callers share one database handle.
	 */
	public ChatDbHelper getTextChatDBHelper() {
		return dbHelper;
	}
	
	/*********************** DATABASE ************************/
	@Override
	public void insert(ChatMessage object, int index) {
		// items is updated first; if index is outside 0..size that add throws, the exception is
		// printed and the superclass list is left unchanged, so both lists stay equal.
		try {
			items.add(index, object);
			super.insert(object, index);
			
		} catch (Exception e) {e.printStackTrace();}
    }
    
    @Override
    public void remove(ChatMessage object) {
    	try {
	    	// Both lists drop the message before the database delete, so the row disappears even
	    	// if the delete fails.
	    	items.remove(object);
	        super.remove(object);
	        
	        String where = "";
	        String [] args = {};
	        
	        // A positive server message index is the preferred key; a message without one (zero or
	        // below) is deleted by its local row id instead.
	        if (object.getMsgIdx() > 0) {
	        	where = String.format("%s=?", ChatDbHelper.KEY_MSGIDX);
	        	args = new String[] { String.valueOf(object.getMsgIdx()) };
	        	
	        } else {
	        	where = String.format("%s=?", ChatDbHelper.KEY_IDX);
	        	args = new String[] { String.valueOf(object.getDbIdx()) };
	        }
	        
	        dbHelper.delete(where, args);
    	} catch (Exception e) {e.printStackTrace();}
    }

	/**
	 * Only touches memory; add(object, true) is the variant that persists.
	 */
	@Override
	public void add(ChatMessage object) {
		items.add(object);
	 	super.add(object);
	}
	
	public void add(ChatMessage object, boolean saveToDB) {
		try {
			// The message is shown before any database work, so a failure in the lookup, insert or
			// update leaves it visible but unsaved.
			add(object);
			
			if (saveToDB == true) {
				// Looks up a row by the message's local id; a message that was never stored has no
				// matching row and is inserted.
				String where = String.format(Locale.getDefault(), "SELECT * FROM table_chat WHERE idx = %d", object.getDbIdx());
		   		if (dbHelper.selectComments(where).size() == 0) {
		   			// The returned row id is written back to the message so later updates and
		   			// removes find the same row.
		   			long idx = dbHelper.insertComment(object);
		   			object.setDbIdx( idx );
		   		} else {
		   			// A row with this id already exists, so its fields are overwritten instead of
		   			// adding a duplicate.
		   			updateDB(object);
		   		}
			}
		  
		} catch (Exception e) {e.printStackTrace();}
    }
	
	/**
	 * Reloads the room's messages from DB into the list
	 */
	public void reload() {
		// Both lists are emptied before loading, so calling reload twice does not duplicate
		// messages.
		clear();
		
		// quotes are doubled so the room id stays inside the SQL literal
		String safeRoomIdx = roomIdx == null ? null : roomIdx.replace("'", "''");
	    String where = String.format("SELECT * FROM %s WHERE %s='%s' ORDER BY idx ASC", ChatDbHelper.TABLE_NAME, ChatDbHelper.KEY_ROOMIDX,  safeRoomIdx);
	 	// Rows arrive in ascending idx order and are added in that order, so the list follows the
	 	// stored row ids.
	 	ArrayList<ChatMessage> listFromDB = dbHelper.selectComments(where);
	 	for (ChatMessage item : listFromDB) {
	 		add(item);
	 		// An outgoing message still flagged as sending when read back from storage is handed
	 		// to onTimeOut so the listener can deal with it; incoming and already sent messages
	 		// are skipped.
	 		if (item.getAlignType() == ChatMessage.ALIGN_Right &&
	 			item.getSendFlag().equals(ChatMessage.MSG_SENDING)) {
	 			
	 			if (listener != null)
	 				listener.onTimeOut(item);
	 		}
	 	}
	 
	 	// One refresh after the loop tells the list view about the whole rebuilt set.
	 	notifyDataSetChanged();
	}

	/**
	 * Updates the message in DB
	 */
	public void updateDB(ChatMessage object) {
		// Only the database row is written; the in-memory item is not touched, so callers change
		// the message object itself when the visible row should change too.
		dbHelper.updateComment(object);
	}

	/**
	 * Removes messages from the list
	 */
	@Override
	public void clear() {
		// Both lists are emptied together; the database is left as it is.
		items.clear();
		super.clear();
	}
	
	/**
	 * Removes the room's messages from DB
	 */
	public void out(String roomIdx) {
    	// Deletes every stored message of the given room, which need not be this adapter's room;
    	// the in-memory list is not changed, so clear or reload is needed to update the screen.
    	String where = String.format("%s=?", ChatDbHelper.KEY_ROOMIDX);
    	String [] args = { roomIdx };
    	dbHelper.delete(where, args);
	}
	/*********************** DATABASE ************************/

    @Override
	public int getCount() {
        // Counting from items is why every add and remove must go through the overrides that keep
        // it in step with the superclass list.
        return items.size(); 
    }

    @Override
    public ChatMessage getItem(int position)  {
        // Throws for a position outside 0..getCount()-1.
        return items.get(position);
    }

    @Override
	public int getItemViewType(int position) {
    	
    	// The alignment constant is returned as the view type, e.g. a right-aligned message gets
    	// the type ALIGN_Right.
    	ChatMessage item = items.get(position);
    	return item.getAlignType();
    }
    
    public Bitmap decodeToBitmap(byte[] decodedByte) {
    	// Decodes the whole array; BitmapFactory returns null when the bytes are not a decodable
    	// image.
    	Bitmap bitmap = BitmapFactory.decodeByteArray(decodedByte, 0, decodedByte.length);
    	return bitmap;
    }

    public void showSendImage(final LinearLayout layout, final ImageView imgContent, final ChatMessage message) {
    	
    	// Three cases are checked in order: a remote content address exists, a local upload file
    	// exists, or neither.
    	if (message.getContent().length() > 0) {
    		
    		layout.setVisibility(View.VISIBLE);
    		ViewGroup.LayoutParams params = layout.getLayoutParams();
    		
    		// 150 dp converted to pixels for the screen density, giving a square frame for an
    		// image that already has a remote address.
    		int width = (int)FileUtil.pxFromDp(context, 150.0F);
    		int height = (int)FileUtil.pxFromDp(context, 150.0F);
    		
    		params.width = width;
	    	params.height = height;
	    	layout.setLayoutParams(params);
	    	
    		// Picasso shows the placeholder while loading, and fit() scales the image to the frame
    		// just sized.
    		com.squareup.picasso.Picasso.get().load(Uri.parse(message.getContent())).fit().placeholder(R.drawable.noimg_chat_01).into(imgContent);
    	} else {
    		// With no remote address yet, the local file being uploaded is shown instead.
    		if (message.getUploadSrc().length() > 0) {
	    		layout.setVisibility(View.VISIBLE);
	    		ViewGroup.LayoutParams params = layout.getLayoutParams();
	    		
	    		// A wider 200 by 150 dp frame is used while the local file is shown.
	    		int width = (int)FileUtil.pxFromDp(context, 200.0F);
	    		int height = (int)FileUtil.pxFromDp(context, 150.0F);
	    		
	    		params.width = width;
		    	params.height = height;
		    	layout.setLayoutParams(params);
		    	
	    		com.squareup.picasso.Picasso.get().load(new File(message.getUploadSrc())).fit().placeholder(R.drawable.noimg_chat_01).into(imgContent);
	    		
	    		int ratio = (int)message.getCurrentSize() / (int)message.getMaxSize() * 100;
	    		if (ratio >= 100) {
	    			// Once the progress check passes, the frame returns to the 150 dp square used
	    			// for images that have a remote address.
	    			ViewGroup.LayoutParams params2 = layout.getLayoutParams();
		    		width = (int)FileUtil.pxFromDp(context, 150.0F);
		    		height = (int)FileUtil.pxFromDp(context, 150.0F);
		    		params2.width = width;
		    		params2.height = height;
		    		layout.setLayoutParams(params2);
	    		}
    		} else {
    			// With no content, no local file and no upload address, the frame is collapsed to
    			// zero size and hidden; when an upload address exists, the frame is left as the
    			// caller set it.
    			if (message.getUploadUrl().length() == 0) {
	    			ViewGroup.LayoutParams params = layout.getLayoutParams();
		    		params.width = 0;
			    	params.height = 0;
			    	layout.setLayoutParams(params);
			    	layout.setVisibility(View.GONE);
    			}
    		}
    	}
    }
    
    public void showRecvImage(final ImageView imgContent, final ChatMessage message) {
    	// Only photo messages show an image; any other content type collapses the view to zero
    	// size so it takes no space in the row.
    	if (message.getContentType().equals(ChatMessage.CONTENT_TYPE_PHOTO) == true) {
    		 
    		// Fixed 150 dp square, matching the frame used for sent images with an address.
    		ViewGroup.LayoutParams params = imgContent.getLayoutParams();
    		int width = (int)FileUtil.pxFromDp(context, 150.0F);
    		int height = (int)FileUtil.pxFromDp(context, 150.0F);
    		
    		params.width = width;
	    	params.height = height;
	    	imgContent.setLayoutParams(params);
    		
    		com.squareup.picasso.Picasso.get().load(Uri.parse(message.getContent())).fit().placeholder(R.drawable.noimg_chat_01).into(imgContent);
    		imgContent.setVisibility(View.VISIBLE);
    	} else {
    		ViewGroup.LayoutParams params = imgContent.getLayoutParams();
    		params.width = 0;
	    	params.height = 0;
	    	imgContent.setLayoutParams(params);
	    	imgContent.setVisibility(View.GONE);
    	}
    }
    
    protected void bindStatus(TextView txtTimeLine, ImageView imgUnread, ImageView imgSend, 
    		ImageView imgReSend , ImageView imgCancel, final ChatMessage message) {
    	
    	try {
    		// The time text is always set; the other four views change only by read flag and send
    		// flag.
    		txtTimeLine.setText(message.getTimeLine());
    		// The unread marker shows for any message whose read flag is not MSG_READ.
    		if (message.getReadFlag().equals(ChatMessage.MSG_READ)) {
    			imgUnread.setVisibility(View.GONE);
    		} else {
    			imgUnread.setVisibility(View.VISIBLE);
    			imgUnread.setImageResource(R.drawable.chat_no_read);
    		}
	    	
	    	// Three send states: sending shows the progress icon, MSG_SEND_OK hides every status
	    	// icon, and any other flag is handled as a failed send.
	    	if (message.getSendFlag().equals(ChatMessage.MSG_SENDING)) {
	    		imgSend.setVisibility(View.VISIBLE);
	    		imgSend.setImageResource(R.drawable.sending);
	    	} else if (message.getSendFlag().equals(ChatMessage.MSG_SEND_OK)) {
	    		imgReSend.setVisibility(View.GONE);
	    		imgCancel.setVisibility(View.GONE);
	    		imgSend.setVisibility(View.GONE);
	    	} else {
	    		// A failed message shows resend and cancel in place of the unread and sending
	    		// icons.
	    		imgUnread.setVisibility(View.GONE);
	    		imgSend.setVisibility(View.GONE);
	    		imgReSend.setVisibility(View.VISIBLE);
	    		imgCancel.setVisibility(View.VISIBLE);
	    		// The listeners capture this message, so each row's buttons act on their own
	    		// message.
	    		imgReSend.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (listener != null)
							listener.onClickReSend(message);
					}
	    		});
	    		imgCancel.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (listener != null)
							listener.onClickCancelSend(message);
					}
	    		});
	    	}
	    	
    	} catch (Exception e) {e.printStackTrace();}
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) 
    {
    	// Final so the click listeners created below can capture it.
    	final ChatMessage message;
        // Each known view type inflates a fresh layout below, so convertView is returned only for
        // a type that matches no branch.
        View row = convertView;
        int type = getItemViewType(position);
        
        ImageView imgUserL = null;
        ImageView pictureL = null;
        TextView nicknameL = null;
        TextView messageL = null;
        TextView timerL = null;
        ImageView imgVoiceL = null;
        
        ImageView pictureR = null;
        TextView messageR = null;
        TextView timerR = null;
        ImageView unReadR = null;
        ImageView sendR = null;
        ImageView imgReSendR = null;
        ImageView imgCancelR = null;
        ImageView imgVoiceR = null;
        
        LinearLayout layoutImage = null;
        ImageView imgContent = null;
        TextView txtTitleL = null;
        TextView txtDescL = null;
        
        TextView txtDateLine = null;
        
        message = getItem(position);
        // Any failure while filling the row is printed, and the row is returned as built so far.
        try {
	        if (type == ChatMessage.ALIGN_Timeline) {
	            // Inflated without a parent, so the layout_ attributes on its root are not applied
	            // against the list.
	            row = inflater.inflate(R.layout.list_textchatitem_timeline, null);
	        	
	        	txtDateLine = (TextView)row.findViewById(R.id.txtDateLine);
	        	txtDateLine.setTypeface(typeface);
	        	
	        	// The date line is split on dashes and rebuilt from its first three parts, e.g.
	        	// "a-b-c-d" becomes "a-b-c"; fewer than three parts throws, and the outer catch
	        	// returns the row with no date text.
	        	String arrayText[] = message.getDateLine().split("-");
	            String finalText = String.format("%s-%s-%s", arrayText[0], arrayText[1], arrayText[2]);
	            
	            txtDateLine.setText(finalText);
	        }
	        else if (type == ChatMessage.ALIGN_Notice) {
	            row = inflater.inflate(R.layout.list_textchatitem_notice, null);
	        	
	        	// Notice rows show the content as plain text, with no sender or status.
	        	TextView txtNotice= (TextView)row.findViewById(R.id.txtNotice);
	        	txtNotice.setTypeface(typeface);
	        	
	        	String content = message.getContent();
	        	txtNotice.setText(content);
	        	
	        } else if (type == ChatMessage.ALIGN_Left) {
	        	// Incoming messages use one of three layouts: link preview, map, or a general one
	        	// for photo, voice, link and text.
	        	if (message.getContentType().equals(ChatMessage.CONTENT_TYPE_OPEN_GRAPH) == true) {
	        		row = inflater.inflate(R.layout.list_textchatitem_left_opengraph, null);
	        		
		        	imgUserL = (ImageView)row.findViewById(R.id.imgUser);
		        	nicknameL = (TextView)row.findViewById(R.id.txtNickname);
		        	pictureL = (ImageView)row.findViewById(R.id.imgPic);
		        	txtTitleL = (TextView)row.findViewById(R.id.txtTitle);
		        	txtDescL = (TextView)row.findViewById(R.id.txtDesc);
		        	txtDateLine = (TextView)row.findViewById(R.id.txtTimeLine);
		        	
		        	nicknameL.setText(message.getFromNick());
		        	
		        	// Shows only the time for a message whose date equals
		        	// ElanUtils.getCurrentDate, and the date for any other.
		        	String nowTime = ElanUtils.getCurrentDate();
	        		if (nowTime.equals(message.getDateLine()) == true) {
	        			txtDateLine.setText(message.getTimeLine());	
	        		} else {
	        			txtDateLine.setText(message.getDateLine());
	        		}
	        		
		        	// The avatar is loaded and made clickable only when a profile address is
		        	// present; otherwise the layout's default stays.
		        	if (message.getFromProfile() != null && message.getFromProfile().length() > 0) {
		        		imgUserL.setVisibility(View.VISIBLE);
		        		com.squareup.picasso.Picasso.get().load(Uri.parse(message.getFromProfile())).transform(new CircleTransform()).fit().placeholder(R.drawable.noimg_chat_01).into(imgUserL);
		        		
		        		imgUserL.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								if (listener != null)
									listener.onClickProfile(message.getFromUid());
							}
		        		});
		        	} 
		        	
		        	// The preview image comes from the web image address, while a tap opens the
		        	// message content as the address in WebActivity.
		        	com.squareup.picasso.Picasso.get().load(Uri.parse(message.getWebImageUrl())).fit().placeholder(R.drawable.noimg_chat_01).into(pictureL);
		        	pictureL.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(context, WebActivity.class);
							// NEW_TASK lets the start work from a context that is not an Activity.
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							intent.putExtra(WebActivity.KEY_TITLE, "");
							intent.putExtra(WebActivity.KEY_URL, message.getContent());
							context.startActivity(intent);
						}
		        	});
		        	
		        	txtTitleL.setText(message.getWebTitle());
		        	txtDescL.setText(message.getWebDescription());
	        	} else if (message.getContentType().equals(ChatMessage.CONTENT_TYPE_MAP) == true) {
	        		row = inflater.inflate(R.layout.list_textchatitem_left_map, null);
	        		
		        	imgUserL = (ImageView)row.findViewById(R.id.imgUser);
		        	pictureL = (ImageView)row.findViewById(R.id.imgPic);
		        	nicknameL = (TextView)row.findViewById(R.id.txtNickname);
		        	timerL = (TextView)row.findViewById(R.id.txtTimeLine);
		        	nicknameL.setTypeface(typeface);
		        	timerL.setTypeface(typeface);
		        	try {	
		        		if (message.getFromProfile() != null && message.getFromProfile().length() > 0) {
			        		imgUserL.setVisibility(View.VISIBLE);
			        		com.squareup.picasso.Picasso.get().load(Uri.parse(message.getFromProfile())).transform(new CircleTransform()).fit().placeholder(R.drawable.noimg_chat_01).into(imgUserL);
			        		
			        		imgUserL.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View v) {
									if (listener != null)
										listener.onClickProfile(message.getFromUid());
								}
			        		});
			        	} 
		        		
		        		// Map content is a JSON object with url for the preview image and latitude
		        		// and longitude for the place; if parsing fails, the row keeps its avatar
		        		// but gets no map image or tap action.
		        		final String content = message.getContent();
		        		final JSONObject object = new JSONObject(content);
		        		final String imgUrl = object.getString("url");
		        		
		        		com.squareup.picasso.Picasso.get().load(Uri.parse(imgUrl)).fit().placeholder(R.drawable.bg_s_card_on_profile).into(pictureL);
		            	pictureL.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								try {
									// Builds a geo: URI such as geo:1.5,2.5 from the stored
									// coordinates.
									Uri gmmIntentUri = Uri.parse(String.format("geo:%s,%s", object.getString("latitude"), object.getString("longitude")));
									Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
									// The intent is limited to the Google Maps app and started
									// only if the package manager finds an activity for it, so the
									// tap does nothing when no match exists.
									mapIntent.setPackage("com.google.android.apps.maps");
									mapIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									if (mapIntent.resolveActivity(context.getPackageManager()) != null) {
									    context.startActivity(mapIntent);
									}
								} catch (Exception e) {e.printStackTrace();}
							}
		            	});
						
		        	} catch (Exception e) {
		        		e.printStackTrace();
		        	}

	        	} else {
	        		row = inflater.inflate(R.layout.list_textchatitem_left, null);
	        		
		        	imgUserL = (ImageView)row.findViewById(R.id.imgUser);
		        	pictureL = (ImageView)row.findViewById(R.id.imgPic);
		        	nicknameL = (TextView)row.findViewById(R.id.txtNickname);
		        	messageL = (TextView)row.findViewById(R.id.txtComment);
		        	timerL = (TextView)row.findViewById(R.id.txtTimeLine);
		        	imgVoiceL = (ImageView)row.findViewById(R.id.imgVoice);
		        	
		        	nicknameL.setTypeface(typeface);
		        	messageL.setTypeface(typeface);
		        	timerL.setTypeface(typeface);
		        	
		        	if (message.getFromProfile() != null && message.getFromProfile().length() > 0) {
		        		imgUserL.setVisibility(View.VISIBLE);
		        		com.squareup.picasso.Picasso.get().load(Uri.parse(message.getFromProfile())).transform(new CircleTransform()).fit().placeholder(R.drawable.noimg_chat_01).into(imgUserL);
		        		
		        		imgUserL.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								if (listener != null)
									listener.onClickProfile(message.getFromUid());
							}
		        		});
		        	} 
		        	
		        	// The general layout has text, picture and voice views; each content type
		        	// shows one of them and hides the rest.
		        	if (message.getContentType().equals(ChatMessage.CONTENT_TYPE_PHOTO) == true) {
		        		
		        		pictureL.setVisibility(View.VISIBLE);
			        	
		        		showRecvImage(pictureL, message);
		        		
		        		messageL.setVisibility(View.GONE);
		        		imgVoiceL.setVisibility(View.GONE);
		        		
			        	pictureL.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								String content = message.getContent();
								// Opens the viewer only for a non-empty content address and passes
								// the alignment so the listener knows which side was tapped.
								if (content.length() > 0 && listener != null)
									listener.onClickImage(content, message.getAlignType());
							}
			        	});
		        		
		        	} else if (message.getContentType().equals(ChatMessage.CONTENT_TYPE_VOICE) == true) {
		        		
		        		pictureL.setVisibility(View.GONE);
			        	messageL.setVisibility(View.GONE);
			        	imgVoiceL.setVisibility(View.VISIBLE);
			        	imgVoiceL.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								// The dialog is shared, so each click sets the new clip as its
								// source before showing it.
								if (audioDialog == null)
									audioDialog = new AudioPlayDialog(context);
								
								audioDialog.setAudioDataSource(message.getContent());
								audioDialog.show();
							}
			        	});
			        	
		        	} else if (message.getContentType().equals(ChatMessage.CONTENT_TYPE_LINK) == true) {
		        		
		        		pictureL.setVisibility(View.GONE);
			        	// The underline is added with a bitwise OR so the other paint flags stay.
			        	messageL.setPaintFlags(messageL.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
			        	messageL.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								Intent intent = new Intent(context, WebActivity.class);
					    		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					    		intent.putExtra(WebActivity.KEY_TITLE, "");
					    		intent.putExtra(WebActivity.KEY_URL, message.getContent());
					    		context.startActivity(intent);
							}
			        	});
			        	messageL.setText(message.getContent());
			        	messageL.setVisibility(View.VISIBLE);
			        	
			        	imgVoiceL.setVisibility(View.GONE);
		        	} else if (message.getContentType().equals(ChatMessage.CONTENT_TYPE_TEXT) == true) {
		        	
		        		pictureL.setVisibility(View.GONE);
			        	// The underline is cleared with AND NOT, leaving the other paint flags as
			        	// they are.
			        	messageL.setPaintFlags(messageL.getPaintFlags() & (~ Paint.UNDERLINE_TEXT_FLAG));
			        	messageL.setText(message.getContent());
			        	messageL.setVisibility(View.VISIBLE);
			        	
			        	imgVoiceL.setVisibility(View.GONE);
		        	}
		        	// Nickname and time are set for every content type in this layout, including
		        	// one that matches none of the branches above.
		        	nicknameL.setText(message.getFromNick());
		        	timerL.setText(message.getTimeLine());
	        	}
	        	
	        } else if (type == ChatMessage.ALIGN_Right) {
	        	// Outgoing messages use the same three layout choices as incoming ones, but show
	        	// send status instead of a nickname and avatar.
	        	if (message.getContentType().equals(ChatMessage.CONTENT_TYPE_OPEN_GRAPH) == true) {
	        		row = inflater.inflate(R.layout.list_textchatitem_right_opengraph, null);
	        		
		        	pictureR = (ImageView)row.findViewById(R.id.imgPic);
		        	// The left-side variables are reused for the title, description and time of
		        	// the outgoing preview.
		        	txtTitleL = (TextView)row.findViewById(R.id.txtTitle);
		        	txtDescL = (TextView)row.findViewById(R.id.txtDesc);
		        	txtDateLine = (TextView)row.findViewById(R.id.txtTimeLine);
		        	
		        	String nowTime = ElanUtils.getCurrentDate();
	        		if (nowTime.equals(message.getDateLine()) == true) {
	        			txtDateLine.setText(message.getTimeLine());	
	        		} else {
	        			txtDateLine.setText(message.getDateLine());
	        		}
		        	
		        	com.squareup.picasso.Picasso.get().load(Uri.parse(message.getWebImageUrl())).fit().placeholder(R.drawable.noimg_chat_01).into(pictureR);
		        	pictureR.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(context, WebActivity.class);
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							intent.putExtra(WebActivity.KEY_TITLE, "");
							intent.putExtra(WebActivity.KEY_URL, message.getContent());
							context.startActivity(intent);
						}
		        	});
		        	txtTitleL.setText(message.getWebTitle());
		        	txtDescL.setText(message.getWebDescription());	
	        	} else if (message.getContentType().equals(ChatMessage.CONTENT_TYPE_MAP) == true) {
	        		row = inflater.inflate(R.layout.list_textchatitem_right_map, null);
	        		
		        	layoutImage = (LinearLayout)row.findViewById(R.id.layoutImage);
		        	pictureR = (ImageView)row.findViewById(R.id.imgPic);
		        	sendR = (ImageView)row.findViewById(R.id.imgSend);
		        	unReadR = (ImageView)row.findViewById(R.id.imgUnread);
		        	imgReSendR = (ImageView)row.findViewById(R.id.imgReSend);
		        	imgCancelR = (ImageView)row.findViewById(R.id.imgCancel);
		        	timerR = (TextView)row.findViewById(R.id.txtTimeLine);
		        	layoutImage.setVisibility(View.VISIBLE);
		        	try {
		        		final String content = message.getContent();
		        		// Same JSON shape as incoming maps; status is bound only after the image
		        		// request, so a parse failure also leaves the status views as the layout
		        		// defines them.
		        		final JSONObject object = new JSONObject(content);
		        		final String imgUrl = object.getString("url");
		        		
		        		com.squareup.picasso.Picasso.get().load(Uri.parse(imgUrl)).fit().placeholder(R.drawable.bg_s_card_on_profile).into(pictureR);
		        		bindStatus(timerR, unReadR, sendR, imgReSendR, imgCancelR, message);
		            	pictureR.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								try {
								Uri gmmIntentUri = Uri.parse(String.format("geo:%s,%s", object.getString("latitude"), object.getString("longitude")));
									Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
									mapIntent.setPackage("com.google.android.apps.maps");
									mapIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									if (mapIntent.resolveActivity(context.getPackageManager()) != null) {
									    context.startActivity(mapIntent);
									}
								} catch (Exception e) {e.printStackTrace();}
							}
		            	});
		        	} catch (Exception e) {
		        		e.printStackTrace();
		        	}
		        	
	        	} else {
		        	row = inflater.inflate(R.layout.list_textchatitem_right, null);
		        	
		        	layoutImage = (LinearLayout)row.findViewById(R.id.layoutImage);
		        	// imgContent and pictureR both point at the imgPic view, one used for loading
		        	// and one for the click listener.
		        	imgContent = (ImageView)row.findViewById(R.id.imgPic);
		        	pictureR = (ImageView)row.findViewById(R.id.imgPic);
		        	messageR = (TextView)row.findViewById(R.id.txtComment);
		        	sendR = (ImageView)row.findViewById(R.id.imgSend);
		        	unReadR = (ImageView)row.findViewById(R.id.imgUnread);
		        	imgReSendR = (ImageView)row.findViewById(R.id.imgReSend);
		        	imgCancelR = (ImageView)row.findViewById(R.id.imgCancel);
		        	timerR = (TextView)row.findViewById(R.id.txtTimeLine);
		        	imgVoiceR = (ImageView)row.findViewById(R.id.imgVoice);
		        	
		        	messageR.setTypeface(typeface);
		        	timerR.setTypeface(typeface);
		        	
		        	if (message.getContentType().equals(ChatMessage.CONTENT_TYPE_PHOTO) == true) {
		        		
		        		layoutImage.setVisibility(View.VISIBLE);
		        		messageR.setVisibility(View.GONE);
		    			imgVoiceR.setVisibility(View.GONE);
		    			
		        		// showSendImage chooses the size and the source: remote address, local
		        		// upload file, or nothing.
		        		showSendImage(layoutImage, imgContent, message);
			        	
			        	pictureR.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								
								// A photo with empty content, such as one shown from its local
								// upload file, ignores taps.
								if (message.getContent().length() > 0 && listener != null)
									listener.onClickImage(message.getContent(), message.getAlignType());
							}
			        	});
		        		
		        	} else if (message.getContentType().equals(ChatMessage.CONTENT_TYPE_LINK) == true) {
		        		
		    			layoutImage.setVisibility(View.GONE);
		    			imgVoiceR.setVisibility(View.GONE);
		    			
		    			messageR.setText(message.getContent());
		    			messageR.setVisibility(View.VISIBLE);
			        	// The underline is added with a bitwise OR so the other paint flags stay.
			        	messageR.setPaintFlags(messageR.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
			        	messageR.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								Intent intent = new Intent(context, WebActivity.class);
								 intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								 intent.putExtra(WebActivity.KEY_TITLE, "");
								 intent.putExtra(WebActivity.KEY_URL, message.getContent());
					        	 context.startActivity(intent);
							}
			        	});
		        		
		        	} else if (message.getContentType().equals(ChatMessage.CONTENT_TYPE_VOICE) == true) {
		        		
		    			layoutImage.setVisibility(View.GONE);
		    			messageR.setVisibility(View.GONE);
		    			imgVoiceR.setVisibility(View.VISIBLE);
		    			imgVoiceR.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								if (audioDialog == null)
									audioDialog = new AudioPlayDialog(context);
								
								audioDialog.setAudioDataSource(message.getContent());
								audioDialog.show();
							}
			        	});
			        	
		        	} else if (message.getContentType().equals(ChatMessage.CONTENT_TYPE_TEXT) == true) {
		        		
		        		layoutImage.setVisibility(View.GONE);
		    			imgVoiceR.setVisibility(View.GONE);
		    			
		    			messageR.setPaintFlags(messageR.getPaintFlags() & (~ Paint.UNDERLINE_TEXT_FLAG));
		    			messageR.setText(message.getContent());
		    			messageR.setVisibility(View.VISIBLE);
		        	}
		        	
		        	// Status is bound for every content type in this layout, after the body has
		        	// been filled.
		        	bindStatus(timerR, unReadR, sendR, imgReSendR, imgCancelR, message);
	        	}
	        }
        } catch (Exception e) {e.printStackTrace();}
        
        return row;
    }

}
