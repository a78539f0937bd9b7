/*
 * Shows the user's saved cards and lets them add, edit, set a primary card or delete one. An
 * optional PAYMENT_STATUS extra puts the screen into a notice mode: the notice views are shown,
 * and a successful add or edit ends the screen with RESULT_OK. Status 2102 also loads failed
 * rides, and reconciles them once a new primary card is set. Every network call runs only inside
 * the onSessionValid callback of SessionUtils.validateSession, checks isFinishing before touching
 * views, and sends errors to ErrorHelper. The cards field is shared state: load and set-primary
 * responses replace it, and the delete checks read it.
 */
package com.lantara.android.template;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.lantara.android.sdk.api.RequestHelper;
import com.lantara.android.sdk.model.Card;
import com.lantara.android.sdk.model.Ride;
import com.lantara.android.sdk.volley.VolleyHelper;
import com.lantara.android.shared.model.UnpaidRides;
import com.lantara.android.shared.unpaidRides.UnpaidRidesDialog;
import com.lantara.android.shared.util.AnalyticsUtils;
import com.lantara.android.shared.util.BundleUtils;
import com.lantara.android.shared.util.CardUtils;
import com.lantara.android.shared.util.DialogUtils;
import com.lantara.android.shared.util.ErrorHelper;
import com.lantara.android.shared.util.SessionUtils;
import com.lantara.android.shared.util.TextUtils;
import com.lantara.android.template.cards.editcard.EditCardActivity;
import com.google.gson.Gson;

import java.util.Collections;
import java.util.List;

public class PaymentMethodsActivity extends BaseActivity implements PaymentMethodsAdapter.Callbacks {

	private ProgressDialog progressDialog;

	private TextView noticeText;
	private TextView clickNoticeText;
	/**
	 * -1 means no status was passed in, and the screen lists cards normally.
	 */
	private int paymentStatus = -1;

	/**
	 * Shared by the add and edit screens, so onActivityResult handles both the same way.
	 */
	private static final int REQUEST_EDIT_PAYMENT = 600;

	private TextView messageView;
	private RecyclerView recyclerView;
	private PaymentMethodsAdapter adapter;
	/**
	 * Starts as an empty list so size checks and the adapter work before the first response. It is
	 * always replaced whole, never changed in place.
	 */
	private List<Card> cards = Collections.emptyList();
	private LinearLayout noticeContainer;
	private SwipeRefreshLayout swipeRefreshLayout;

	/**
	 * Set when a card is tapped, read by actionListener, then cleared after any choice.
	 */
	private Card selectedCard;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_payment_methods);

		if (getIntent() != null) {
			paymentStatus = getIntent().getIntExtra(BundleUtils.EXTRA_PAYMENT_STATUS, -1);
		}

		// The notice views are looked up only on this path and stay null otherwise, so showNotice
		// and loadFailedRides must only run when a status was given.
		if (paymentStatus != -1) {
			noticeText = (TextView) findViewById(R.id.tv_payment_methods_notice);
			clickNoticeText = (TextView) findViewById(R.id.tv_payment_methods_click_notice);
			noticeContainer = (LinearLayout) findViewById(R.id.payment_methods_notice_container);
			// 2102: payment status with unpaid (failed) rides
			if (paymentStatus == CardUtils.CODE_OUTSTANDING_BALANCE) {
				loadFailedRides();
			} else {
				// Any status other than 2102 gets a fixed text from CardUtils, with no network
				// call.
				showNotice(CardUtils.getNoticeText(PaymentMethodsActivity.this, paymentStatus));
			}
		}

		swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);
		swipeRefreshLayout.setColorSchemeResources(
				R.color.blue_light,
				R.color.green_light,
				R.color.orange_light,
				R.color.red_light);
		swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// On a successful load, updateEmptyState stops the refresh spinner.
				loadCards();
			}
		});

		messageView = (TextView) findViewById(R.id.message);

		FloatingActionButton fab =
				(FloatingActionButton) findViewById(R.id.fab_payment_methods);
		fab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AnalyticsUtils.track(PaymentMethodsActivity.this,
						getString(R.string.analytics_event_add_payment_method_button_clicked));
				Intent intent = new Intent(PaymentMethodsActivity.this, AddPaymentMethodActivity.class);
				// The status is forwarded so the add screen knows the context it was opened in.
				intent.putExtra(BundleUtils.EXTRA_PAYMENT_STATUS, paymentStatus);
				startActivityForResult(intent, REQUEST_EDIT_PAYMENT);
			}
		});

		recyclerView = (RecyclerView) findViewById(R.id.rv_payment_methods);
		recyclerView.setHasFixedSize(true);
		recyclerView.setLayoutManager(new LinearLayoutManager(this));

		// The adapter gets the initial empty list; real data arrives through updateData.
		adapter = new PaymentMethodsAdapter(this, cards);
		recyclerView.setAdapter(adapter);
		setToolbarBack();
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// The first load runs after onCreate, so the adapter, message view and refresh layout used
		// by the response handler already exist.
		loadCards();
	}

	private void loadCards() {
		SessionUtils.validateSession(this, new SessionUtils.Callback() {
			@Override
			public void onSessionValid() {
				if (!isFinishing()) {
					VolleyHelper.getInstance(PaymentMethodsActivity.this).addToRequestQueue(
							RequestHelper.getInstance(PaymentMethodsActivity.this).BuildGetCardsRequest(
									SessionUtils.getAccessToken(PaymentMethodsActivity.this),
									new Response.Listener() {
										@Override
										public void onResponse(Object response) {
											// Unchecked cast: the response is treated as a list of
											// cards.
											applyCards((List<Card>) response);
										}

										private void applyCards(List<Card> cards) {
											if (!isFinishing()) {
												// The field must be replaced before
												// updateEmptyState, which reads cards.size().
												PaymentMethodsActivity.this.cards = cards;
												adapter.updateData(PaymentMethodsActivity.this.cards);
												updateEmptyState();
											}
										}
									},
									new Response.ErrorListener() {
										@Override
										public void onErrorResponse(VolleyError error) {
											if (!isFinishing()) {
												ErrorHelper.handleError(PaymentMethodsActivity.this, error, null);
											}
										}
									}).setTag(PaymentMethodsActivity.this));
				}
			}
		});
	}

	private void updateEmptyState() {
		// Visibility and text are only written when they differ. An empty list shows the
		// no_cards_added message.
		if (cards.size() > 0) {
			if (messageView.getVisibility() != View.GONE) {
				messageView.setVisibility(View.GONE);
			}
		} else {
			if (messageView.getVisibility() != View.VISIBLE) {
				messageView.setVisibility(View.VISIBLE);
			}
			if (!messageView.getText().toString().contentEquals(getString(R.string.no_cards_added))) {
				messageView.setText(getString(R.string.no_cards_added));
			}
		}

		if (swipeRefreshLayout.isRefreshing()) {
			swipeRefreshLayout.setRefreshing(false);
		}
	}

	/**
	 * Requires noticeText, which onCreate finds only when paymentStatus is not -1.
	 */
	void showNotice(String text) {
		noticeText.setText(text);
		noticeText.setVisibility(View.VISIBLE);
	}


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Other request codes and any non-OK result are ignored. In notice mode, adding or editing
		// a card resolves the issue, so the screen closes; otherwise the list is reloaded to show
		// the change.
		if (requestCode == REQUEST_EDIT_PAYMENT && resultCode == RESULT_OK) {
			if (paymentStatus != -1) {
				setResult(RESULT_OK);
				finish();
			} else {
				loadCards();
			}
		}
	}



	@Override
	public void onCardClicked(Card card) {
		AnalyticsUtils.track(this, getString(R.string.analytics_event_payment_list_clicked));
		selectedCard = card;

		if (!isFinishing()) {
			// actionListener treats item 0 as set primary and item 1 as edit.
			new AlertDialog.Builder(this)
					.setTitle(getString(R.string.card_options))
					.setItems(getResources().getStringArray(R.array.dr_card_actions),
							actionListener)
					.show();
		}
	}

	@Override
	public void onCardLongClicked(Card card) {
		confirmDeleteCard(card);
	}

	private DialogInterface.OnClickListener actionListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// canBeSetPrimary shows its own toast when it refuses. Any other choice only clears
			// the selection.
			if (which == 0 && canBeSetPrimary(selectedCard)) {
				AnalyticsUtils.track(PaymentMethodsActivity.this,
						getString(R.string.analytics_event_set_primary_card_clicked));
				setPrimaryCard(selectedCard.getId());
			} else if (which == 1) {
				AnalyticsUtils.track(PaymentMethodsActivity.this,
						getString(R.string.analytics_event_edit_payment_method_dialog_clicked));
				// The card is passed to the edit screen as Gson JSON, not as a parcel.
				String itemJson = new Gson().toJson(selectedCard);
				startActivityForResult(EditCardActivity.newIntent(PaymentMethodsActivity.this, itemJson), REQUEST_EDIT_PAYMENT);
			}

			selectedCard = null;
		}
	};


	/**
	 * Failed is checked first, so a card that is both failed and primary gets the failed message.
	 */
	private boolean canBeSetPrimary(Card card) {
		boolean setPrimary = true;
		if (card.isFailed()) {
			setPrimary = false;
			Toast.makeText(PaymentMethodsActivity.this, getString(R.string.error_card_primary_message), Toast.LENGTH_SHORT).show();
		} else if (card.isPrimary()) {
			setPrimary = false;
			Toast.makeText(PaymentMethodsActivity.this, getString(R.string.error_card_already_primary), Toast.LENGTH_SHORT).show();
		}

		return setPrimary;
	}

	/**
	 * Unlike the plain loads, this passes the progress dialog to validateSession too. The response
	 * carries the updated card list, which replaces cards without calling updateEmptyState.
	 */
	private void setPrimaryCard(final String cardId) {
		progressDialog = DialogUtils.BuildProgressDialog(PaymentMethodsActivity.this);
		progressDialog.show();

		SessionUtils.validateSession(this, progressDialog, new SessionUtils.Callback() {
			@Override
			public void onSessionValid() {
				if (!isFinishing()) {
					VolleyHelper.getInstance(PaymentMethodsActivity.this).addToRequestQueue(
							RequestHelper.getInstance(PaymentMethodsActivity.this).BuildSetPrimaryCardRequest(
									SessionUtils.getAccessToken(PaymentMethodsActivity.this),
									cardId,
									new Response.Listener() {
										@Override
										public void onResponse(Object response) {
											applyCards((List<Card>) response);
										}

										private void applyCards(List<Card> cards) {
											if (!isFinishing()) {
												progressDialog.dismiss();
												Toast.makeText(PaymentMethodsActivity.this,
														getString(R.string.primary_card_set), Toast.LENGTH_SHORT).show();
												PaymentMethodsActivity.this.cards = cards;
												adapter.updateData(PaymentMethodsActivity.this.cards);

												// In failed-rides mode, a new primary card triggers
												// reconciliation, which closes the screen on
												// success.
												if (paymentStatus == CardUtils.CODE_OUTSTANDING_BALANCE) {
													reconcileFailedRides();
												}
											}
										}
									},
									new Response.ErrorListener() {
										@Override
										public void onErrorResponse(VolleyError error) {
											if (!isFinishing()) {
												progressDialog.dismiss();
												ErrorHelper.handleError(PaymentMethodsActivity.this, error, null);
											}
										}
									}).setTag(PaymentMethodsActivity.this));
				}
			}
		});
	}

	/**
	 * Success ignores the response body and ends the screen with RESULT_OK. A failure only reports
	 * the error and leaves the screen open.
	 */
	private void reconcileFailedRides() {
		SessionUtils.validateSession(this, new SessionUtils.Callback() {
			@Override
			public void onSessionValid() {
				if (!isFinishing()) {
					VolleyHelper.getInstance(PaymentMethodsActivity.this).addToRequestQueue(
							RequestHelper.getInstance(PaymentMethodsActivity.this).BuildReconcileFailedRidesRequest(
									SessionUtils.getAccessToken(PaymentMethodsActivity.this),
									new Response.Listener() {
										@Override
										public void onResponse(Object response) {
											if (!isFinishing()) {
												setResult(RESULT_OK);
												finish();
											}
										}
									},
									new Response.ErrorListener() {
										@Override
										public void onErrorResponse(VolleyError error) {
											if (!isFinishing()) {
												ErrorHelper.handleError(PaymentMethodsActivity.this, error, null);
											}
										}
									}).setTag(PaymentMethodsActivity.this));
				}
			}
		});
	}

	private void confirmDeleteCard(final Card card) {
		if (!isFinishing()) {
			new AlertDialog.Builder(this)
					.setTitle(getString(R.string.delete_credit_card_title).concat(getString(R.string.symbol_question)))
					.setMessage(getString(R.string.delete_credit_card_message))
					.setPositiveButton(getString(R.string.delete_credit_card_title), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							AnalyticsUtils.track(PaymentMethodsActivity.this,
									getString(R.string.analytics_event_delete_payment_method_dialog_clicked));
							// Deletion rules are checked against the last loaded list: a primary
							// card is refused first, then the last remaining card. Example: with
							// two cards, deleting the non-primary one passes the size 2 > 1 check.
							if (card.isPrimary()) {
								if (!isFinishing()) {
									DialogUtils.ShowSimpleDialog(PaymentMethodsActivity.this,
											getString(R.string.cannot_delete_card_title),
											getString(R.string.cannot_delete_primary_card_message));
								}
							} else if (cards.size() > 1) {
								deleteCard(card.getId());
							} else {
								DialogUtils.ShowSimpleDialog(PaymentMethodsActivity.this,
										getString(R.string.cannot_delete_card_title),
										getString(R.string.cannot_delete_card_message));
							}
						}
					})
					.setNegativeButton(android.R.string.cancel, null)
					.show();
		}
	}

	private void loadFailedRides() {
		SessionUtils.validateSession(this, new SessionUtils.Callback() {
			@Override
			public void onSessionValid() {
				if (!isFinishing()) {
					VolleyHelper.getInstance(PaymentMethodsActivity.this).addToRequestQueue(
							RequestHelper.getInstance(PaymentMethodsActivity.this).BuildGetFailedRidesRequest(
									SessionUtils.getAccessToken(PaymentMethodsActivity.this),
									new Response.Listener() {
										@Override
										public void onResponse(Object response) {
											applyFailedRides((List<Ride>) response);
										}

										private void applyFailedRides(List<Ride> rides) {
											if (!isFinishing()) {
												// A null or empty list hides the notice. With one
												// ride, or with all rides in one currency, a single
												// total is shown in the rides' currency.
												// Otherwise the ride count is shown and the notice
												// opens a dialog.
												if (rides != null && rides.size() > 0) {
													noticeContainer.setVisibility(View.VISIBLE);
													if (rides.size() == 1 || CardUtils.hasSingleCurrencyFailedRides(rides)) {
														int balance = CardUtils.calculateBalance(rides);
														showNotice(getString(R.string.overdue_payments,
																TextUtils.formatPriceAsString(balance, rides.get(0).getPricing().getCurrency())));
														clickNoticeText.setVisibility(View.GONE);
														// Removes any click handler, so the single-total
														// notice cannot be tapped.
														noticeContainer.setOnClickListener(null);
													} else {
														showNotice(getString(R.string.overdue_payments_multicurrency, rides.size()));
														// The list is computed once and captured by the
														// click handler, so every tap shows the same rides.
														final List<UnpaidRides> unpaidRides = CardUtils.getUnpaidRides(rides);
														clickNoticeText.setVisibility(View.VISIBLE);
														noticeContainer.setOnClickListener(new View.OnClickListener() {
															@Override
															public void onClick(View v) {
																UnpaidRidesDialog.newInstance(unpaidRides)
																		.show(getSupportFragmentManager(), "unpaidRides");
															}
														});
													}
												} else {
													noticeContainer.setVisibility(View.GONE);
												}
											}
										}
									},
									new Response.ErrorListener() {
										@Override
										public void onErrorResponse(VolleyError error) {
											if (!isFinishing()) {
												ErrorHelper.handleError(PaymentMethodsActivity.this, error, null);
											}
										}
									}).setTag(PaymentMethodsActivity.this));
				}
			}
		});
	}

	/**
	 * Shows a progress dialog for the whole call, which either callback dismisses.
	 */
	private void deleteCard(final String cardId) {
		progressDialog = DialogUtils.BuildProgressDialog(PaymentMethodsActivity.this);
		progressDialog.show();

		SessionUtils.validateSession(this, progressDialog, new SessionUtils.Callback() {
			@Override
			public void onSessionValid() {
				if (!isFinishing()) {
					VolleyHelper.getInstance(PaymentMethodsActivity.this).addToRequestQueue(
							RequestHelper.getInstance(PaymentMethodsActivity.this).BuildDeleteCardRequest(
									SessionUtils.getAccessToken(PaymentMethodsActivity.this),
									cardId,
									new Response.Listener() {
										@Override
										public void onResponse(Object response) {
											if (!isFinishing()) {
												progressDialog.dismiss();
												Toast.makeText(PaymentMethodsActivity.this,
														getString(R.string.card_deleted), Toast.LENGTH_SHORT).show();
												// After a delete the whole list is reloaded rather
												// than edited locally, which also refreshes the
												// empty-state message.
												loadCards();
											}
										}
									},
									new Response.ErrorListener() {
										@Override
										public void onErrorResponse(VolleyError error) {
											if (!isFinishing()) {
												progressDialog.dismiss();
												ErrorHelper.handleError(PaymentMethodsActivity.this, error, null);
											}
										}
									}).setTag(PaymentMethodsActivity.this));
				}
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// The queue may be null, so it is checked before cancelAll drops pending requests tagged
		// with this activity. This runs at destroy, not stop: nothing here is sent again on
		// return, so a request dropped at stop would leave its progress dialog up.
		if (VolleyHelper.getInstance(this).getRequestQueue() != null) {
			VolleyHelper.getInstance(this).getRequestQueue().cancelAll(this);
		}
	}
}
