/*
 * Registers a value listener on transactions/<userID> that rebuilds the transactions list on every
 * change, then tells TransactionAdapter to redraw. TransactionAdapter turns each TransactionRecord
 * into a transaction_row. The activity and the adapter share one List instance, so the listener's
 * in-place clear and refill is exactly what the ListView shows. The empty view appears while that
 * list has no rows. The listener stays registered after onCreate, so later writes to the node
 * refresh the screen.
 */
package com.syledor.syledor.app;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.syledor.syledor.data.TransactionRecord;
import com.syledor.syledor.services.DateParser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Lists the member's transactions/<userID> (extra "userID"), newest first: date, route, other
 * member, amount and type ("c" a ride paid, "p" a ride earned).
 */
public class TransactionHistoryActivity extends AppCompatActivity {
    ListView transactionList;
    TextView emptyView;
    /**
     * The adapter keeps this reference, so the listener changes this list in place rather than
     * replacing it.
     */
    List<TransactionRecord> transactions = new ArrayList<>();
    TransactionAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transaction_history);
        setTitle(R.string.transactions_title);

        transactionList = (ListView) findViewById(R.id.transaction_list);
        emptyView = (TextView) findViewById(R.id.transaction_empty);
        transactionList.setEmptyView(emptyView);
        adapter = new TransactionAdapter(this, transactions);
        transactionList.setAdapter(adapter);

        String userID = getIntent().getStringExtra("userID");
        FirebaseDatabase.getInstance().getReference().child("transactions").child(userID).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Each snapshot carries the whole node, so the list is emptied first; without this
                // every change would append the same records again.
                transactions.clear();
                // Push keys are in time order, so each record goes in front of the older ones.
                for (DataSnapshot child : dataSnapshot.getChildren()) {
                    transactions.add(0, child.getValue(TransactionRecord.class));
                }
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
    }

    static class TransactionAdapter extends ArrayAdapter<TransactionRecord> {
        TransactionAdapter(Context context, List<TransactionRecord> transactions) {
            super(context, R.layout.transaction_row, transactions);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses the recycled row the list supplies and inflates a new one only when there is
            // none.
            View row = convertView != null ? convertView
                    : LayoutInflater.from(getContext()).inflate(R.layout.transaction_row, parent, false);
            TransactionRecord record = getItem(position);
            Context context = getContext();

            // When DateParser returns null, the stored date string is shown as it is; otherwise
            // the date is formatted as day/month/year with 24-hour time.
            Date date = DateParser.GetDate(record.getDate());
            ((TextView) row.findViewById(R.id.transaction_date)).setText(date == null ? record.getDate()
                    : new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault()).format(date));
            ((TextView) row.findViewById(R.id.transaction_route)).setText(
                    context.getString(R.string.transactions_route, record.getOrigin(), record.getDestination()));
            ((TextView) row.findViewById(R.id.transaction_other)).setText(
                    context.getString(R.string.transactions_other_member, record.getOtherUserNickname()));

            // Amounts are stored in cents: 1250 becomes 12.5 before price_short formats it.
            String amount = String.format(context.getString(R.string.price_short), record.getAmount() / (float) 100);
            String type = record.getTransactionType();
            // A type other than "c" or "p" keeps the unsigned amount and shows the raw type
            // string.
            if ("c".equals(type)) {
                amount = "-" + amount;
                type = context.getString(R.string.transactions_type_paid);
            } else if ("p".equals(type)) {
                amount = "+" + amount;
                type = context.getString(R.string.transactions_type_earned);
            }
            ((TextView) row.findViewById(R.id.transaction_amount)).setText(amount);
            ((TextView) row.findViewById(R.id.transaction_type)).setText(type);
            return row;
        }
    }
}
