/*
 * A value listener on users/<userID>/balance keeps the balance field and its label current.
 * buyCredits reads that cached field when a paid purchase comes back and writes the new total to
 * the same node. That write fires the listener again, which refreshes the label. EarningsFragment
 * is added to credits_earnings_container on the first creation only.
 */
package com.syledor.syledor.app.credits;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.syledor.syledor.app.EarningsFragment;
import com.syledor.syledor.app.R;
import com.syledor.stubs.billing.BillingClient;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

/**
 * The money screen (extra "userID"): the member's balance in users/<userID>/balance, buying a
 * package of credits through the billing client, and the earnings with their cash-out
 * (EarningsFragment). Only a paid purchase adds the credits to the balance.
 */
public class CreditsActivity extends AppCompatActivity {
    /**
     * Product id sent to the billing client for the credits package.
     */
    static final String CREDITS_PRODUCT = "credits_100";
    /** The package's credits, in cents like the balance. */
    static final int CREDITS_PACKAGE = 10000;

    TextView balanceTextView;
    DatabaseReference balanceRef;
    /**
     * Last balance the listener saw, in cents; 0 while the node is missing.
     */
    int balance;
    BillingClient billingClient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_credits);
        setTitle(R.string.credits_title);

        balanceTextView = (TextView) findViewById(R.id.credits_balance);
        balanceRef = FirebaseDatabase.getInstance().getReference().child("users")
                .child(getIntent().getStringExtra("userID")).child("balance");
        balanceRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // The value is read as a Number and truncated to an int; a stored 2550 is passed
                // to price_short as 25.5.
                balance = dataSnapshot.exists() ? ((Number) dataSnapshot.getValue()).intValue() : 0;
                balanceTextView.setText(String.format(getString(R.string.price_short), balance / (float) 100));
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });

        billingClient = new BillingClient();
        findViewById(R.id.credits_buy_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                buyCredits();
            }
        });

        // After a recreation the fragment manager restores the fragment itself, so adding it again
        // would stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.credits_earnings_container, new EarningsFragment()).commit();
        }
    }

    private void buyCredits() {
        billingClient.launchPurchase(this, CREDITS_PRODUCT, new BillingClient.PurchaseListener() {
            @Override
            public void onPurchaseFinished(String productId, boolean paid) {
                if (paid) {
                    // Adds 10000 cents to the cached balance: 2550 becomes 12550, shown as 125.5.
                    balanceRef.setValue(balance + CREDITS_PACKAGE);
                    Toast.makeText(CreditsActivity.this, R.string.credits_added, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(CreditsActivity.this, R.string.credits_not_paid, Toast.LENGTH_LONG).show();
                }
            }
        });
    }
}
