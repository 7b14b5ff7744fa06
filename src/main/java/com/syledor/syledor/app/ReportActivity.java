/*
 * Lets a user report another user from a ride. The user picks a subject from a spinner whose first
 * entry is a prompt and must also write a comment. The intent supplies otherUserId, rideID and the
 * reporting User, and the other user's record is read once only to show their nickname in the
 * title. On send, a progress dialog appears and an AsyncTask pushes a map of both user IDs, the
 * ride ID, the subject and the message under "reports". When the task finishes, a confirmation
 * dialog appears, and its OK button sets result code 2 with "Result" = "success" and finishes the
 * activity.
 */
package com.syledor.syledor.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.syledor.syledor.adapters.StringSpinnerAdapter;
import com.syledor.syledor.data.NetworkHandler;
import com.syledor.syledor.data.User;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Report screen. Its state lives in fields that both the listeners and the SendReport task read.
 */
public class ReportActivity extends AppCompatActivity {
	EditText commentEdit;
	Spinner subjectSpinner;
	TextView titleTextView;

	Intent currentIntent;

	DatabaseReference ref;
	String rideID;
	FirebaseUser userAuthData;
	String otherUserID;
	User user;
	User otherUser;

	private Activity activity;
	ProgressDialog sendingProgressDialog;

	String[] subjectsArray;
	ArrayList<String> subjectsList;

	/**
	 * Stays "" until a real subject is picked.
	 */
	String selectedSubject = "";
	String message;
	Context context;

	Map<String, Object> reportInfo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_report);

		// Resources are only available once the activity has been created
		subjectsArray = new String[]{getString(R.string.select_word), getString(R.string.report_user), getString(R.string.i_forgot_something)};
		subjectsList = new ArrayList<>(Arrays.asList(subjectsArray));

		activity = this;
		context = this;
		currentIntent = getIntent();

		// The key is "otherUserId" and the value is used directly as a path child, so the extra
		// must be present.
		otherUserID = currentIntent.getStringExtra("otherUserId");
		rideID = currentIntent.getStringExtra("rideID");
		user = (User)currentIntent.getSerializableExtra("user");

		titleTextView = (TextView)findViewById(R.id.tv_report_title);

		ref = FirebaseDatabase.getInstance().getReference();
		// otherUser is filled asynchronously and stays null until this callback runs; SendReport
		// uses otherUserID, so a report sent before then is whole.
		ref.child("users").child(otherUserID).addListenerForSingleValueEvent(new ValueEventListener() {
			@Override
			public void onDataChange(DataSnapshot snapshot) {
				Log.d("USER IS", snapshot.toString());
				otherUser = snapshot.getValue(User.class);
				titleTextView.setText(getString(R.string.reporting) + " " + otherUser.getNickname());

			}
			@Override
			public void onCancelled(DatabaseError databaseError) {
				Log.e("Error", databaseError.getMessage());
			}
		});

		commentEdit = (EditText)findViewById(R.id.editText_comment);

		subjectSpinner = (Spinner)findViewById(R.id.spinner_subject);
		// The adapter gets subjectsList, so list positions match the spinner positions read below.
		final StringSpinnerAdapter adapter = new StringSpinnerAdapter(context, subjectsList);
		subjectSpinner.setAdapter(adapter);

		subjectSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Position 0 is the prompt, so it maps back to "" instead of being sent as a
				// subject.
				if (position == 0) {
					selectedSubject = "";
				} else {
					selectedSubject = subjectsList.get(position);
				}
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}

	public void sendReport(View v) {
		message = commentEdit.getText().toString();
		// Checks the spinner position rather than selectedSubject. isEmpty trims the text, so a
		// comment made only of spaces is refused.
		if (subjectSpinner.getSelectedItemPosition() != 0 && !isEmpty(commentEdit)) {
			// The four-argument show makes an indeterminate dialog that cannot be cancelled.
			// onPostExecute dismisses it.
			sendingProgressDialog = ProgressDialog.show(this, "", getString(R.string.splash_send), true);
			new SendReport().execute();
		} else {
			Toast.makeText(getApplicationContext(), R.string.please_fill_all_the_data, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * True for empty text and for text made only of whitespace.
	 */
	private boolean isEmpty(EditText etText) {
		return etText.getText().toString().trim().length() == 0;
	}

	/**
	 * Builds and pushes the report off the main thread, then confirms on the main thread. setValue
	 * returns as soon as the write is queued, so the confirmation does not wait for the write to
	 * complete.
	 */
	private class SendReport extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... urls) {

			NetworkHandler networkHandler = new NetworkHandler();
			// Rebuilt on every send, so nothing is carried over from an earlier report.
			reportInfo = new HashMap<>();

			reportInfo.put("userId", user.getUserID());
			reportInfo.put("otherUserId", otherUserID);
			reportInfo.put("rideId", rideID);
			reportInfo.put("subject", selectedSubject);
			reportInfo.put("message", message);

			// push() creates a new unique child key, so two reports never overwrite each other.
			ref.child("reports").push().setValue(reportInfo);

			return "";
		}

		@Override
		protected void onPostExecute(String result) {
			// Dismissed before the alert is built, so the two dialogs never show at the same time.
			sendingProgressDialog.dismiss();
			sendingProgressDialog = null;

			AlertDialog.Builder builder = new AlertDialog.Builder(context)
					.setTitle(R.string.ready_word)
					.setMessage(R.string.report_send_thanks_helping_syledor)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Intent intent = new Intent();
							intent.putExtra("Result", "success");
							// The caller receives result code 2 with the "Result" extra set to
							// "success".
							setResult(2, intent);
							finish();
						}
					})
					.setIcon(android.R.drawable.ic_dialog_alert);
			builder.show();

		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_buy_credits, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		//noinspection SimplifiableIfStatement
		if (id == R.id.action_settings) {
			// action_settings is consumed without doing anything, and every other item goes to the
			// superclass.
			return true;
		}

		return super.onOptionsItemSelected(item);
	}
}
