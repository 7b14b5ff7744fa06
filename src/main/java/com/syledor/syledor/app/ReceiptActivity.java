/*
 * Shows a one-screen ride receipt built only from intent extras: the ride cost as a double in
 * currency units, the user's balance as an int in cents, a driver flag and a fee flag. The date is
 * today's date when the screen is created. Drivers see earlier earnings, the net amount earned
 * after a 30% commission, and the new total. Passengers see the earlier balance, the cost and the
 * balance left. dismiss only closes the screen, and its View parameter lets it serve as a click
 * handler.
 */
package com.syledor.syledor.app;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ReceiptActivity extends AppCompatActivity {
	boolean isSummary;
	boolean isProvider;
	boolean mustChargeFees;
	String rideDate;
	/**
	 * Currency units, for example 12.5.
	 */
	Double rideCost;
	Double userBalance;

	TextView mainHeader;
	TextView subHeader;
	TextView dateLabel;
	TextView balanceLabel;
	TextView balanceNumber;
	TextView costLabel;
	TextView rideCostNumber;
	TextView feeLabel;
	TextView feeNumber;
	TextView newBalanceLabel;
	TextView newBalanceNumber;
	TextView reminderCaption;

	Button okButton;

	Intent currentIntent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_receipt);

		mainHeader = (TextView)findViewById(R.id.tv_main_header);
		subHeader = (TextView)findViewById(R.id.tv_subheader);
		dateLabel = (TextView)findViewById(R.id.tv_ride_date);
		balanceLabel = (TextView)findViewById(R.id.tv_balance);
		balanceNumber = (TextView)findViewById(R.id.tv_balance_number);
		costLabel = (TextView)findViewById(R.id.tv_ride_cost);
		rideCostNumber = (TextView)findViewById(R.id.tv_ride_cost_number);
		feeLabel = (TextView)findViewById(R.id.tv_fee);
		feeNumber = (TextView)findViewById(R.id.tv_fee_number);
		newBalanceLabel = (TextView)findViewById(R.id.tv_new_balance);
		newBalanceNumber = (TextView)findViewById(R.id.tv_new_balance_number);
		reminderCaption = (TextView)findViewById(R.id.tv_reminder);

		currentIntent = getIntent();
		isProvider = currentIntent.getBooleanExtra("isDriver", false);
		isSummary = currentIntent.getBooleanExtra("isSummary", false);
		SimpleDateFormat dateFormatter = new SimpleDateFormat("dd-MM-yyyy");
		Date date = new Date();
		rideDate = dateFormatter.format(date);
		rideCost = currentIntent.getDoubleExtra("rideCost", 0.0);
		// The balance arrives in cents and is turned into currency units just below, so 1550
		// becomes 15.50.
		userBalance = (double) currentIntent.getIntExtra("userBalance", 0);
		mustChargeFees = currentIntent.getBooleanExtra("mustChargeFees", true);

		userBalance = userBalance/100;

		dateLabel.setText(getString(R.string.date) + " " + rideDate);
		if (isProvider) {
			// The commission is 30% of the ride cost, in whole cents as NewChatActivity keeps 70% of
			// the earning. A 10.00 ride gives a 3.00 fee and shows +7.00. mustChargeFees defaults to
			// true, and when it is false the fee is 0.
			long cents = Math.round(rideCost * 100);
			// Truncating the 70% share gives any odd fraction of a cent to the fee. A 7.15 ride is
			// 715 cents, and 0.7 * 715 = 500.5 truncates to 500. The fee is then 2.15 and the
			// driver nets 5.00.
			double fee = (cents - (int) (0.7 * cents)) / 100.0;
			if (!mustChargeFees) {
				fee = 0;
			}
			double earn = rideCost;
			// As for the passenger, userBalance is read after the ride was paid, so it already
			// holds this earning.
			double newBalance = userBalance;
			// Earlier earnings are the new balance minus the net earning, rounded to cents. A
			// balance of 25.00 with a 10.00 ride and a 3.00 fee shows 18.00.
			balanceNumber.setText("$" + String.format("%.2f", Math.round((newBalance - (earn - fee)) * 100) / 100.0));

			subHeader.setText(R.string.you_have_a_new_passenger);
			balanceLabel.setText(R.string.earnings);
			costLabel.setText(R.string.you_earn);
			rideCostNumber.setText("+$" + String.format("%.2f", earn - fee));
			feeLabel.setText(R.string.details_word);
			// String.format without a Locale follows the device's default locale, so the decimal
			// separator can be a comma.
			feeNumber.setText("Ride: +$" + String.format("%.2f", rideCost) + "\n" + getString(R.string.commission_word) + ": -$" + String.format("%.2f", fee));
			newBalanceNumber.setText("$"+String.format("%.2f", newBalance));
			newBalanceLabel.setText(R.string.total_earnings);
		} else {
			// The earlier balance is rebuilt by adding the cost back. A balance of 40.00 after a
			// 12.50 ride shows 52.50.
			balanceNumber.setText("$"+String.format("%.2f", userBalance+rideCost));
			feeNumber.setVisibility(View.GONE);
			feeLabel.setVisibility(View.GONE);
			rideCostNumber.setText("-$" + String.format("%.2f", rideCost));
			newBalanceNumber.setText("$"+String.format("%.2f", userBalance));
		}
	}

	public void dismiss(View v) {
		finish();
	}
}
