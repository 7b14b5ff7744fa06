/*
 * Shows a user's profile screen. It reads a User from the fragment arguments and keeps it current
 * through a live database listener on users/<userID>, writing nickname, gender and age, balance,
 * points and rating into the views. The profile picture comes from Firebase Storage through Glide
 * with both caches turned off, so each load fetches the stored file. Tab buttons open transaction
 * history, the car list and credits, and the picture and the edit button both open profile
 * editing. appeared() takes the toolbar back and rereads the balance, reloadUser() rereads the
 * user and picture, and onDestroyView removes the live listener.
 */
package com.syledor.syledor.app;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatImageButton;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RatingBar;
import android.widget.TextView;

import com.syledor.syledor.app.credits.CreditsActivity;
import com.syledor.syledor.data.User;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.firebase.ui.storage.images.FirebaseImageLoader;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.Locale;

public class ProfileFragment extends Fragment {
	public static final String TAG = "ProfileFragment";

	AppCompatImageButton transactionsTabButton;
	AppCompatImageButton carsTabButton;
	AppCompatImageButton moneyTabButton;
	Toolbar mToolbar;

	TextView profileTitle;
	TextView profileDetail;
	TextView travelledAmountLabel;
	TextView balanceAmountLabel;
	TextView pointsAmountLabel;
	CircleImageView userProfileImageView;
	ImageButton editProfileButton;
	RatingBar ratingBar;

	/**
	 * Root of the database. Every path used here is built as users/<userID> from the current user
	 * field.
	 */
	DatabaseReference ref;
	/**
	 * Kept so that onDestroyView can remove this exact listener instance.
	 */
	ValueEventListener userListener;
	/**
	 * Replaced by each database callback. Click handlers and appeared() check it for null before
	 * use.
	 */
	User user;
	NewMainActivity mainActivity;
	/**
	 * Request code used when the fragment itself starts the car list.
	 */
	int CAR_LIST = 0;
	int EDIT_PROFILE = 1;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState) {


		ref = FirebaseDatabase.getInstance().getReference();

		// The arguments must carry a User under "user", because its ID is read at once to build
		// the listener path.
		user = (User) getArguments().getSerializable("user");


		final View view = inflater.inflate(R.layout.fragment_profile, container, false);
		// This listener stays registered until onDestroyView. Each update replaces the user field
		// and, while the fragment is added, rewrites the labels from it.
		userListener = ref.child("users").child(user.getUserID()).addValueEventListener(new ValueEventListener() {
			@Override
			public void onDataChange(DataSnapshot dataSnapshot) {
				// If the node is missing, the previous user stays in place and the labels are left
				// as they were.
				if(dataSnapshot.exists()){
					user = dataSnapshot.getValue(User.class);
					// loadProfile calls getString, which needs the fragment to be attached.
					if (isAdded()) loadProfile();
				}
			}

			@Override
			public void onCancelled(DatabaseError databaseError) {

			}
		});
		// The activity has a single support action bar, so this toolbar holds it only until
		// something else sets one. appeared() sets it again.
		mToolbar = (Toolbar) view.findViewById(R.id.feed_toolbar);
		((AppCompatActivity) getActivity()).setSupportActionBar(mToolbar);
		ActionBar bar = ((AppCompatActivity) getActivity()).getSupportActionBar();
		assert bar != null;
		(bar).setDisplayShowTitleEnabled(false);

		// The tab buttons are looked up inside profile_content, not from the root view.
		View profileContent = view.findViewById(R.id.profile_content);
		transactionsTabButton = (AppCompatImageButton) profileContent.findViewById(R.id.transactions_list_tab);

		carsTabButton = (AppCompatImageButton) profileContent.findViewById(R.id.car_list_tab);
		moneyTabButton = (AppCompatImageButton) profileContent.findViewById(R.id.money_tab);

		userProfileImageView = (CircleImageView) view.findViewById(R.id.profile_pic);
		userProfileImageView.setOnClickListener (new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showEditProfile();
			}
		});

		editProfileButton = (ImageButton) view.findViewById(R.id.edit_profilebutton);
		editProfileButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showEditProfile();
			}
		});
		profileTitle = (TextView) view.findViewById(R.id.profile_pic_title);
		profileDetail = (TextView) view.findViewById(R.id.profile_pic_detail);
		travelledAmountLabel = (TextView) view.findViewById(R.id.profile_traveled);
		balanceAmountLabel = (TextView) view.findViewById(R.id.profile_balance);
		pointsAmountLabel = (TextView) view.findViewById(R.id.profile_points);

		ratingBar = (RatingBar) view.findViewById(R.id.ratingBar);
		ratingBar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
			}
		});

		// The picture is loaded here once. Later it is refreshed only through reloadUser.
		downloadUserImage(user.getUserID());

		// Fills the labels at once from the argument's user, before the first database callback
		// arrives.
		if (user != null) {
			loadProfile();
		}

		transactionsTabButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(getContext(), TransactionHistoryActivity.class);
				// Only the ID is passed here, while the car list gets the whole serialized User.
				i.putExtra("userID", user.getUserID());
				startActivity(i);
			}
		});

		carsTabButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (user != null) {
					Intent i = new Intent(getContext(), CarListActivity.class);
					i.putExtra("user", user);
					// Because it is started from the fragment, the result comes back to the
					// fragment under CAR_LIST.
					startActivityForResult(i, CAR_LIST);
				}
			}
		});

		moneyTabButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(getContext(), CreditsActivity.class);
				i.putExtra("userID", user.getUserID());
				startActivity(i);
			}
		});

		setHasOptionsMenu(true);

		return view;
	}

	@Override
	public void onDestroyView() {
		// Removal must use the same path and listener object. The path uses the ID of the latest
		// user received.
		ref.child("users").child(user.getUserID()).removeEventListener(userListener);
		super.onDestroyView();
	}

	/**
	 * Shared by the picture and the edit button. Nothing happens while user is null.
	 */
	private void showEditProfile() {
		if (user != null) {
			Intent editProfileIntent = new Intent(getActivity(), EditProfileActivity.class);
			editProfileIntent.putExtra("user", user);
			// Started through the activity, so that NewMainActivity sees request code EDIT_PROFILE
			// and calls reloadUser().
			getActivity().startActivityForResult(editProfileIntent, EDIT_PROFILE);
		}
	}
	public void setMainActivity(NewMainActivity mainActivity) {
		this.mainActivity = mainActivity;
	}

	/**
	 * Gender "M" or "F" gets a localized prefix, and any other value leaves only ", <edad> años".
	 * For example, "F" and 30 give the woman string followed by ", 30 años". Balance and
	 * promopoints are stored in hundredths, so 1250 shows as 12.50. The balance goes through the
	 * price_short template, while the points use Locale.US so the separator is always '.'.
	 */
	private void loadProfile() {
		profileTitle.setText(user.getNickname());
		String genderAndAgeString = ", " + user.getEdad() + " años";
		if (user.getGenero().equals("M")) {
			genderAndAgeString = getString(R.string.man) + genderAndAgeString;
		} else if (user.getGenero().equals("F")) {
			genderAndAgeString = getString(R.string.woman) + genderAndAgeString;
		}
		profileDetail.setText(genderAndAgeString);
		balanceAmountLabel.setText(String.format(getString(R.string.price_short), user.getBalance() / (float) 100));
		pointsAmountLabel.setText(String.format(Locale.US, "%.2f", user.getPromopoints() / (float) 100));
		ratingBar.setRating(user.getRating());
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.profile_menu, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only action_settings opens a screen. Every item returns true, so no selection is passed
		// on to the activity.
		switch (item.getItemId()) {
			case R.id.action_settings:
				Intent settingsIntent = new Intent(getContext(), SettingsActivity.class);
				startActivity(settingsIntent);
				return true;
		}
		return true;
	}

	/**
	 * Sets the toolbar back on the activity and rereads the stored balance once. For one fixed
	 * nickname it also rechecks the name and age.
	 */
	public void appeared() {
		((AppCompatActivity) getActivity()).setSupportActionBar(mToolbar);
		ActionBar bar = ((AppCompatActivity) getActivity()).getSupportActionBar();
		assert bar != null;
		(bar).setDisplayShowTitleEnabled(false);

		if (user != null) {
			// Reads only the balance child. The database gives back a Number, which is narrowed to
			// an int count of cents.
			ref.child("users").child(user.getUserID()).child("balance").addListenerForSingleValueEvent(new ValueEventListener() {
				@Override
				public void onDataChange(DataSnapshot dataSnapshot) {
					if (dataSnapshot.exists()) {
						user.setBalance(((Number) dataSnapshot.getValue()).intValue());
						// Uses a fixed "$%.2f" in Locale.US rather than the price_short template
						// used by loadProfile.
						balanceAmountLabel.setText(String.format(Locale.US, "$%.2f", (((float) user.getBalance()) / 100.0)));
					}
				}

				@Override
				public void onCancelled(DatabaseError databaseError) {

				}
			});

			// Name and age are rechecked only for the nickname "syledor". When the stored values
			// differ, user becomes founduser and the labels are rewritten from it.
			if (user.getNickname().equals("syledor")) {
				ref.child("users").child(user.getUserID()).addListenerForSingleValueEvent(new ValueEventListener() {
					@Override
					public void onDataChange(DataSnapshot dataSnapshot) {
						// hasChild("userID") only accepts a full user record, and isAdded guards
						// the getString calls below.
						if (dataSnapshot.exists() && dataSnapshot.hasChild("userID") && isAdded()) {
							User founduser = dataSnapshot.getValue(User.class);
							// Only the nickname and edad are compared, so a change in gender alone
							// does not rewrite the labels.
							if (!founduser.getNickname().equals(user.getNickname())
									|| founduser.getEdad() != user.getEdad()) {
								user = founduser;
								profileTitle.setText(user.getNickname());
								String genderAndAgeString = ", " + user.getEdad() + " " + getString(R.string.years_old);
								if (user.getGenero().equals("M")) {
									// The prefixes here are fixed strings, not the man and woman
									// resources used by loadProfile.
									genderAndAgeString = "Hombre" + genderAndAgeString;
								} else if (user.getGenero().equals("F")) {
									genderAndAgeString = "Mujer" + genderAndAgeString;
								}
								profileDetail.setText(genderAndAgeString);
							}
						}
					}

					@Override
					public void onCancelled(DatabaseError databaseError) {

					}
				});
			}
		}

	}

	/**
	 * Reads the user once, replaces user and, while the fragment is added, reloads the picture.
	 */
	public void reloadUser() {
		ref.child("users").child(user.getUserID()).addListenerForSingleValueEvent(new ValueEventListener() {
			@Override
			public void onDataChange(DataSnapshot dataSnapshot) {
				if(dataSnapshot.exists()){
					user = dataSnapshot.getValue(User.class);
					// Only the picture is reloaded here. The labels are left to the live listener
					// on the same node.
					if (isAdded()) downloadUserImage(user.getUserID());
				}
			}

			@Override
			public void onCancelled(DatabaseError databaseError) {

			}
		});
	}

	/**
	 * The bucket comes from the default FirebaseApp options, and the file is expected at
	 * user/<userId>/profile.png.
	 */
	private void downloadUserImage(String userId) {
		FirebaseStorage storage = FirebaseStorage.getInstance();
		FirebaseOptions opts = FirebaseApp.getInstance().getOptions();
		Log.i("FirebaseStorage", "Bucket = " + opts.getStorageBucket());
		StorageReference storageRef = storage.getReferenceFromUrl("gs://" + opts.getStorageBucket());
		StorageReference userProfileRef = storageRef.child("user/" + userId + "/profile.png");

		// Glide.with(this) ties the request to the fragment's lifecycle. Turning off the disk and
		// memory caches makes a replaced picture show instead of an old cached copy.
		Glide.with(this)
				.using(new FirebaseImageLoader())
				.load(userProfileRef)
				.diskCacheStrategy(DiskCacheStrategy.NONE)
				.skipMemoryCache(true)
				.into(userProfileImageView);
	}
}
