/*
 * Shows the text chat between the current user and the accepted driver of a ride, and sends new
 * messages to that driver. The ride comes from RideUtils, or it is fetched from the server by id
 * when the activity is launched with the "OpenedDirectly" extra; in that case any voice reply
 * carried by the intent is then sent. Every server call first passes SessionUtils.validateSession
 * and then goes through the shared Volley queue, tagged with this activity so that onDestroy can
 * cancel it. The shared messages list backs ChatAdapter. Server responses replace its contents,
 * while an outgoing message is appended at once as a PendingChatMessage whose sending or failed
 * flags control what its row shows. A local broadcast, listened to between onResume and onPause,
 * triggers a full reload whenever a new chat arrives.
 */
package com.lantara.android.template;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.RemoteInput;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.lantara.android.sdk.api.RequestHelper;
import com.lantara.android.sdk.model.Chat;
import com.lantara.android.sdk.model.ChatMessage;
import com.lantara.android.sdk.model.DriveSession;
import com.lantara.android.sdk.model.Ride;
import com.lantara.android.sdk.model.User;
import com.lantara.android.sdk.model.temp.RiderRide;
import com.lantara.android.sdk.volley.VolleyHelper;
import com.lantara.android.shared.model.PendingChatMessage;
import com.lantara.android.shared.util.AnalyticsUtils;
import com.lantara.android.shared.util.BundleUtils;
import com.lantara.android.shared.util.DateTimeUtils;
import com.lantara.android.shared.util.ErrorHelper;
import com.lantara.android.shared.util.RideUtils;
import com.lantara.android.shared.util.SessionUtils;
import com.lantara.android.shared.util.UserUtils;
import com.lantara.android.shared.widget.CircleImageView;
import com.google.gson.Gson;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements TextWatcher itself so that the send button's clickability follows edits to the
 * message field.
 */
public class ChatActivity extends BaseRideActivity implements TextWatcher {

	private static final String TAG = ChatActivity.class.getSimpleName();

	/**
	 * The receiver below checks for the same action string, and the filter is registered with the
	 * inherited sBroadcastManager.
	 */
	private final IntentFilter intentFilter = new IntentFilter("com.lantara.android.action.NEWCHAT");
	/**
	 * Re-fetches the whole chat from the server rather than reading any message from the broadcast
	 * itself.
	 */
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null && intent.getAction() != null) {
				if (intent.getAction().contentEquals("com.lantara.android.action.NEWCHAT")) {
					// A missing extra yields -1, so a notification is cancelled only when the
					// sender passed exactly 5.
					int notificationId = intent.getIntExtra("com.lantara.android.extra.NOTIFICATION_ID", -1);
					// Remove Chat LocalNotification
					if (notificationId == 5 &&
							notificationManager != null) {
						notificationManager.cancel(notificationId);
					}

					// loadChatMessages reads the ride and driver ids, and does nothing until both
					// are loaded.
					loadChatMessages();
				}
			}
		}
	};

	/**
	 * Key under which getVoiceReply reads the text from the intent's RemoteInput results.
	 */
	public static final String EXTRA_VOICE_REPLY = "extra_voice_reply";
	/**
	 * Set only on the direct-launch path, and makes the Up button restart MainActivity.
	 */
	private boolean openedDirectly = false;
	private String rideId;
	private NotificationManager notificationManager;

	private Handler handler = new Handler();

	private User user;
	/**
	 * The chat partner. Its id addresses both the fetch and the send requests.
	 */
	private DriveSession driver;

	private EditText messageInput;
	private FrameLayout sendButton;
	private ListView listView;

	private Chat chat;

	private ChatAdapter chatAdapter;
	/**
	 * The same list instance is handed to ChatAdapter, so it must be changed in place with clear
	 * and addAll. Assigning a new list would leave the adapter showing the old one.
	 */
	private List<ChatMessage> messages = new ArrayList<>();
	/**
	 * Appended after the server messages in setMessages. An entry is removed once a send for it
	 * succeeds.
	 */
	private List<PendingChatMessage> pendingMessages = new ArrayList<>();

	/**
	 * Serialises the ride with Gson into the RIDE extra as JSON text.
	 */
	public static Intent newIntent(Context context, Ride currentRide) {
		Intent intent = new Intent(context, ChatActivity.class);
		intent.putExtra(BundleUtils.EXTRA_RIDE, new Gson().toJson(currentRide));
		return intent;
	}

	/**
	 * Cached row views. progressView and failedView are found only in send rows, and photoView
	 * only in receive rows.
	 */
	public static class ViewHolder {
		CircleImageView photoView;
		TextView timeView;
		TextView messageView;
		ImageView failedView;
		ProgressBar progressView;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chat);

		// Direct launch. The ride is loaded asynchronously, and the title and messages are filled
		// in only when the response arrives.
		if (getIntent().getBooleanExtra("OpenedDirectly", false)) {
			openedDirectly = true;
			rideId = getIntent().getStringExtra(BundleUtils.EXTRA_RIDE_ID);
			loadRide(rideId);
		} else {
			// A ride without an accepted driver cannot be chatted about, so the activity finishes
			// and returns before any views are looked up.
			m_currentRide = RideUtils.getRide(this);
			if (m_currentRide == null || m_currentRide.getAcceptedDriver() == null ||
					m_currentRide.getAcceptedDriver().getDriver() == null) {
				finish();
				return;
			}
			driver = m_currentRide.getAcceptedDriver().getDriver();
			// The request is asynchronous, so chatAdapter, created below, exists before its
			// response reaches setMessages.
			loadChatMessages();
			updateTitle();
		}
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		listView = (ListView) findViewById(R.id.lv_chat);
		chatAdapter = new ChatAdapter(messages);
		listView.setAdapter(chatAdapter);

		sendButton = (FrameLayout) findViewById(R.id.fl_chat_send);
		sendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AnalyticsUtils.track(ChatActivity.this,
						getString(R.string.analytics_event_send_message_button_clicked));
				sendMessage(messageInput.getText().toString());
				messageInput.setText("");
			}
		});
		// The input starts empty, so the button starts unclickable until beforeTextChanged sees
		// inserted text.
		sendButton.setClickable(false);
		sendButton.requestFocus();

		messageInput = (EditText) findViewById(R.id.et_chat);
		messageInput.addTextChangedListener(this);

		setToolbarBack();
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// sendMessage reads user.getId() as the sender of each pending message, so user must be
		// loaded before anything is sent.
		user = UserUtils.getUser(this);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home: {
				// A directly opened chat has no parent activity behind it, so MainActivity is
				// started with CLEAR_TOP. super still receives the item afterwards.
				if (openedDirectly) {
					Intent intent = new Intent(this, MainActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
				}
				break;
			}
		}
		return super.onOptionsItemSelected(item);
	}

	private void updateTitle() {
		if (driver != null && driver.getFirstName() != null) {
			setTitle("Chat with " + driver.getFirstName());
		}
	}

	/**
	 * A null id returns silently, with no request and no finish, which leaves the list empty.
	 */
	private void loadRide(final String rideId) {
		if(rideId == null) {
			return;
		}

		SessionUtils.validateSession(this, new SessionUtils.Callback() {
			@Override
			public void onSessionValid() {
				if(isFinishing()) {
					return;
				}

				VolleyHelper.getInstance(ChatActivity.this).addToRequestQueue(
						RequestHelper.getInstance(ChatActivity.this).BuildGetRiderRideRequest(
								SessionUtils.getAccessToken(ChatActivity.this),
								rideId,
								new Response.Listener<RiderRide>() {
									@Override
									public void onResponse(RiderRide ride) {
										processRide(ride);
									}

									public void processRide(RiderRide ride) {
										if (isFinishing()) {
											return;
										}

										// The ride is kept only if the accepted driver, its
										// DriveSession, the chat and its messages are all
										// non-null. Otherwise the activity finishes.
										m_currentRide = ride;
										if (m_currentRide.getAcceptedDriver() != null &&
												m_currentRide.getAcceptedDriver().getDriver() != null &&
												m_currentRide.getAcceptedDriver().getChat() != null &&
												m_currentRide.getAcceptedDriver().getChat().getMessages() != null) {
											ChatActivity.this.driver = ride.getAcceptedDriver().getDriver();
											// Appends to messages directly instead of calling
											// setMessages, so pending entries are not merged in
											// here.
											ChatActivity.this.messages.addAll(ride.getAcceptedDriver().getChat().getMessages());
											refreshList();
											updateTitle();
											// The voice reply is sent only now, because
											// sendMessage needs m_currentRide and driver, and both
											// are set just above.
											CharSequence voiceReply = getVoiceReply(getIntent());
											if (voiceReply != null) {
												sendMessage(voiceReply.toString());
											}
										} else {
											finish();
										}
									}
								},
								new Response.ErrorListener() {
									@Override
									public void onErrorResponse(VolleyError error) {
										if (isFinishing()) {
											return;
										}
										ErrorHelper.handleError(ChatActivity.this, error, null);
									}
								}).setTag(ChatActivity.this)
				);
			}
		});
	}

	private void loadChatMessages() {
		if(m_currentRide == null || driver == null) {
			return;
		}
		SessionUtils.validateSession(this, new SessionUtils.Callback() {
			@Override
			public void onSessionValid() {
				// Each callback checks isFinishing first, so responses that arrive after the
				// activity started finishing touch no state.
				if(isFinishing()) {
					return;
				}

				VolleyHelper.getInstance(ChatActivity.this).addToRequestQueue(
						RequestHelper.getInstance(ChatActivity.this).BuildGetMessagesRiderRequest(
								SessionUtils.getAccessToken(ChatActivity.this),
								m_currentRide.getId(),
								driver.getId(),
								new Response.Listener<Chat>() {
									@Override
									public void onResponse(Chat chat) {
										processChat(chat);
									}

									public void processChat(Chat chat) {
										if (isFinishing()) {
											return;
										}

										ChatActivity.this.chat = chat;
										// Rebuilds the list from the server's messages and appends
										// any still-pending ones after them.
										ChatActivity.this.setMessages(ChatActivity.this.chat.getMessages());
									}
								},
								new Response.ErrorListener() {
									@Override
									public void onErrorResponse(VolleyError error) {
										if (isFinishing()) {
											return;
										}
										ErrorHelper.handleError(ChatActivity.this, error, null);
									}
								}).setTag(ChatActivity.this)
				);
			}
		});
	}

	private void refreshList() {
		chatAdapter.notifyDataSetChanged();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Registered only while the activity is in the foreground, so chats that arrive while it
		// is paused cause no reload.
		sBroadcastManager.registerReceiver(receiver, intentFilter);
	}

	@Override
	protected void onPause() {
		sBroadcastManager.unregisterReceiver(receiver);
		super.onPause();
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		// The field's new length is its length less the count replaced plus the after inserted,
		// so sending is enabled while any text is left and disabled once the field is empty.
		if (s.length() - count + after > 0) {
			sendButton.setClickable(true);
		} else {
			sendButton.setClickable(false);
		}
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {

	}

	@Override
	public void afterTextChanged(Editable s) {

	}

	/**
	 * The layout passed to super is not used for rows, because getView inflates both row layouts
	 * itself.
	 */
	public class ChatAdapter extends ArrayAdapter<ChatMessage> {
		public ChatAdapter(List<ChatMessage> messages) {
			super(ChatActivity.this, R.layout.list_item_chat_send, messages);
		}

		@Override
		public int getViewTypeCount() {
			// Two view types keep recycled rows on the correct side: type 0 is the current user's
			// message and type 1 is anyone else's.
			return 2;
		}

		@Override
		public int getItemViewType(int position) {
			ChatMessage cm = getItem(position);
			return UserUtils.isCurrentUser(ChatActivity.this, cm.getUser()) ? 0 : 1;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ChatMessage chatMessage = getItem(position);

			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				View rowView;
				// A new row inflates the send or receive layout according to the sender. A
				// recycled row reuses the holder stored in its tag.
				if (UserUtils.isCurrentUser(ChatActivity.this, chatMessage.getUser())) {
					rowView = getLayoutInflater().inflate(R.layout.list_item_chat_send, parent, false);
					holder.progressView = (ProgressBar) rowView.findViewById(R.id.pb_chat_send);
					holder.failedView = (ImageView) rowView.findViewById(R.id.iv_chat_send_failed);
				} else {
					rowView = getLayoutInflater().inflate(R.layout.list_item_chat_receive, parent, false);
					holder.photoView = (CircleImageView) rowView.findViewById(R.id.iv_chat_receive_photo);
				}
				holder.timeView = (TextView) rowView.findViewById(R.id.tv_chat_time);
				holder.messageView = (TextView) rowView.findViewById(R.id.tv_chat_message);

				rowView.setTag(holder);
				convertView = rowView;
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			if (!UserUtils.isCurrentUser(ChatActivity.this, chatMessage.getUser())) {
				// The photo comes from the ride's accepted driver, not from the message's user.
				DriveSession driver = ChatActivity.this.m_currentRide.getAcceptedDriver().getDriver();
				if (!TextUtils.isEmpty(driver.getPhoto())) {
					Picasso.with(ChatActivity.this)
									.load(driver.getPhoto())
									.placeholder(R.drawable.ic_profile_big)
									.error(R.drawable.ic_profile_big)
									.into(holder.photoView);
				}
			} else {
				// Resets a recycled send row, which may still show a spinner or failed icon from
				// an earlier pending message.
				holder.progressView.setVisibility(View.GONE);
				holder.failedView.setVisibility(View.GONE);
				holder.timeView.setVisibility(View.VISIBLE);
			}

			// While sending, the spinner replaces the time. Once failed, the retry icon replaces
			// it. A pending message with neither flag keeps the reset state.
			if (chatMessage instanceof PendingChatMessage) {
				final PendingChatMessage pm = (PendingChatMessage) chatMessage;
				if(pm.getSending()) {
					holder.progressView.setVisibility(View.VISIBLE);
					holder.timeView.setVisibility(View.GONE);
					holder.failedView.setVisibility(View.GONE);
				} else if(pm.getFailed()) {
					holder.failedView.setVisibility(View.VISIBLE);
					// A new listener is attached on each bind so that it captures this row's
					// pending message.
					holder.failedView.setOnClickListener(new ChatFailedOnClickListener(pm));
					holder.timeView.setVisibility(View.GONE);
					holder.progressView.setVisibility(View.GONE);
				}
			
			// We do not show the time for a pending message
			} else if (chatMessage.getDate() != null) {
				// Only confirmed messages with a date get a time. convertDate turns it into a
				// value that formatTime can render.
				String time = DateTimeUtils.formatTime(ChatActivity.this, DateTimeUtils.convertDate(chatMessage.getDate()));
				holder.timeView.setText(time);
			}

			holder.messageView.setText(chatMessage.getMessage());
			return convertView;
		}
	}

	/**
	 * Asks for confirmation before resending a failed pending message. The dialog is skipped once
	 * the activity is finishing.
	 */
	public class ChatFailedOnClickListener implements View.OnClickListener {
		PendingChatMessage pendingMessage;
		
		public ChatFailedOnClickListener(PendingChatMessage pm) {
			pendingMessage = pm; 
		}
		@Override
		public void onClick(View view) {
	    	if(!isFinishing()) {
	    		new AlertDialog.Builder(ChatActivity.this)
				.setMessage(getString(R.string.resend_message).concat(getString(R.string.symbol_question)))
				.setPositiveButton(getString(R.string.resend_message), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						resendMessage(pendingMessage);
					}
				}).setNegativeButton(android.R.string.cancel, null).show();
	    	}
		}
	}
	
	/**
	 * Resends the same PendingChatMessage object. The driver id is read from m_currentRide rather
	 * than from the driver field. The row shows it sending again at once. On success the object
	 * leaves pendingMessages and the list is rebuilt; on failure it is flagged failed again.
	 */
	protected void resendMessage(final PendingChatMessage pendingMessage) {
		if(m_currentRide == null) {
			return; 
		}
		pendingMessage.setFailed(false);
		pendingMessage.setSending(true);
		chatAdapter.notifyDataSetChanged();
		SessionUtils.validateSession(this, new SessionUtils.Callback() {
			@Override
			public void onSessionValid() {
				if(isFinishing()) {
					return;
				}
				
				VolleyHelper.getInstance(ChatActivity.this).addToRequestQueue(
						RequestHelper.getInstance(ChatActivity.this).BuildMessageDriverRequest(
								SessionUtils.getAccessToken(ChatActivity.this),
								m_currentRide.getId(),
								m_currentRide.getAcceptedDriver().getDriver().getId(),
								pendingMessage.getMessage(),
								new Response.Listener<Chat>() {
									@Override
									public void onResponse(Chat chat) {
										processChat(chat);
									}
									public void processChat(Chat chat) {
										if (isFinishing()) {
											return;
										}
										ChatActivity.this.chat = chat;
										pendingMessages.remove(pendingMessage);
										setMessages(ChatActivity.this.chat.getMessages());
									}
								},
								new Response.ErrorListener() {
									@Override
									public void onErrorResponse(VolleyError error) {
										if (isFinishing()) {
											return;
										}
										ErrorHelper.handleError(ChatActivity.this, error, null);
										// Clearing sending and setting failed makes getView show
										// the retry icon, and the adapter is refreshed so the row
										// updates.
										pendingMessage.setSending(false);
										pendingMessage.setFailed(true);
										chatAdapter.notifyDataSetChanged();
									}
								}).setTag(ChatActivity.this)
				);
			}
		});
	}
	
	@Override
	String getActivityName() {
		return TAG;
	}

	/**
	 * The pending message is shown immediately, before the session check, so the user sees it
	 * while the request is in flight. Nothing is sent if no ride is loaded.
	 */
	private void sendMessage(final String message) {
		if(m_currentRide == null) {
			return; 
		}
		final PendingChatMessage pendingMessage = new PendingChatMessage(message, user.getId());
		pendingMessages.add(pendingMessage);
		messages.add(pendingMessage);
		chatAdapter.notifyDataSetChanged();

		SessionUtils.validateSession(this, new SessionUtils.Callback() {
			@Override
			public void onSessionValid() {
				if(isFinishing()) {
					return;
				}
				
				VolleyHelper.getInstance(ChatActivity.this).addToRequestQueue(
						RequestHelper.getInstance(ChatActivity.this).BuildMessageDriverRequest(
								SessionUtils.getAccessToken(ChatActivity.this),
								m_currentRide.getId(),
								driver.getId(),
								message,
								new Response.Listener<Chat>() {
									@Override
									public void onResponse(Chat chat) {
										processChat(chat);
									}
									public void processChat(Chat chat) {
										if (isFinishing()) {
											return;
										}
										ChatActivity.this.chat = chat;
										pendingMessages.remove(pendingMessage);
										// The server's Chat is treated as the full history, so the
										// local pending copy is replaced by the confirmed message.
										setMessages(ChatActivity.this.chat.getMessages());
									}
								},
								new Response.ErrorListener() {
									@Override
									public void onErrorResponse(VolleyError error) {
										if (isFinishing()) {
											return;
										}
										ErrorHelper.handleError(ChatActivity.this, error, null);
										pendingMessage.setSending(false);
										pendingMessage.setFailed(true);
										chatAdapter.notifyDataSetChanged();
									}
								}).setTag(ChatActivity.this)
				);
			}
		});
	}

	/**
	 * Server messages come first and pending ones last, so unsent messages stay at the bottom of
	 * the list.
	 */
	private void setMessages(List<ChatMessage> messages) {
		this.messages.clear();
		this.messages.addAll(messages);
		this.messages.addAll(pendingMessages);
		chatAdapter.notifyDataSetChanged();
	}

	private CharSequence getVoiceReply(Intent intent) {
		// Returns null when the intent carries no RemoteInput results, such as on a normal launch.
		Bundle remoteInput = RemoteInput.getResultsFromIntent(intent);
		return remoteInput != null ? remoteInput
				.getCharSequence(EXTRA_VOICE_REPLY) : null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cancels every request tagged with this activity, so no callbacks run after the activity
		// is destroyed. A send or the ride load is not dropped when the screen only stops. The null
		// check covers a queue that does not exist.
		if(VolleyHelper.getInstance(ChatActivity.this).getRequestQueue() != null) {
			VolleyHelper.getInstance(ChatActivity.this).getRequestQueue().cancelAll(this);
		}
	}
}
