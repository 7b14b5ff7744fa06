/*
 * Shows the signed-in user's earnings and sends a cash-out request for an amount typed in.
 * onCreateView starts two one-time database reads, one of the user record and one of the earnings
 * under that uid. The earnings read fills userEarnings, which requestWithdrawal needs before it
 * checks anything. A valid request runs SendWithdrawalRequest off the main thread, behind a
 * progress dialog that cannot be cancelled. onPostExecute closes that dialog and reports the
 * server's JSON reply.
 */
package com.syledor.syledor.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.syledor.syledor.data.NetworkHandler;
import com.syledor.syledor.data.User;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class EarningsFragment extends Fragment {

    EditText amountEdit;
    Button requestButton;
    ProgressDialog progressDialog;
    TextView earningsAmountTextView;
    /**
     * This stays null until the earnings read returns. It is counted in hundredths of the
     * displayed currency unit.
     */
    Long userEarnings;

    DatabaseReference ref;
    FirebaseUser userAuthData;
    User user;
    Context context;
    Activity activity;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // These are cached here because onPostExecute and the toasts use them later.
        context = getContext();
        activity =  getActivity();

        final View view =  inflater.inflate(R.layout.activity_earnings, container, false);


        amountEdit = (EditText) view.findViewById(R.id.edit_amount);
        earningsAmountTextView = (TextView) view.findViewById(R.id.tv_earnings_amount);

        userAuthData =  FirebaseAuth.getInstance().getCurrentUser();

        requestButton = (Button) view.findViewById(R.id.request_button);
        requestButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                requestWithdrawal();
            }
        });

        ref = FirebaseDatabase.getInstance().getReference();
        if(userAuthData != null)
        {
            // This is a single read of the user record, so later changes to it are not seen here.
            ref.child("users").child(userAuthData.getUid()).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot snapshot) {
                    Log.d("USER IS", snapshot.toString());
                    user = snapshot.getValue(User.class);

                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    Log.e("Error", databaseError.getMessage());
                }

            });

            ref.child("earnings").child(userAuthData.getUid()).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot snapshot) {
                    Log.d("USER IS", snapshot.toString());
                    // A missing earnings node counts as zero, not as unknown.
                    userEarnings = 0L;

                    if(snapshot.exists()){
                        // Any numeric type the database returns is cut down to a long.
                        userEarnings = ((Number) snapshot.getValue()).longValue();
                    }

                    // For example, 12345 is shown as "$123.45".
                    earningsAmountTextView.setText("$" + String.format("%.2f", userEarnings / 100.0));
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    Log.e("Error", databaseError.getMessage());
                }

            });
        }
        else
        {
            // Without a signed-in user, the screen closes instead of showing data.
            getActivity().finish();
        }

        return view;
    }

    /**
     * This lets a caller supply the user, which the later database read may replace.
     */
    public void setUser(User user)
    {
        this.user = user;
    }

    private void requestWithdrawal()
    {

        // An amount of only spaces counts as empty.
        if(isEmpty( amountEdit)){
            Toast.makeText(context,  getString(R.string.determines_the_amount_to_Be_withdrawn), Toast.LENGTH_SHORT
            ).show();
        }
        // A tap before the earnings read has finished does nothing, since the balance is unknown.
        else if (userEarnings != null)
        {
            // 12345 hundredths makes a balance of 123.45.
            Double balance = userEarnings /100.0;
            Double requestedAmount;
            try {
                requestedAmount = Double.parseDouble(amountEdit.getText().toString());
            } catch (NumberFormatException e) {
                // Text that is not a number, such as a lone ".", is refused like an empty amount.
                Toast.makeText(context,  getString(R.string.determines_the_amount_to_Be_withdrawn), Toast.LENGTH_SHORT
                ).show();
                return;
            }

            // The balance is checked before the minimum. With a balance of 30.00 and a request of
            // 40, "too big" is shown. With a balance of 100.00 and a request of 40, the minimum
            // message is shown.
            if(requestedAmount > balance)
            {
                Toast.makeText(context,  getString(R.string.the_amount_is_to_big), Toast.LENGTH_SHORT
                ).show();
                return;
            }

            if(requestedAmount < 50)
            {
                Toast.makeText(context, getString(R.string.the_minimum_amount_is)+" $50.00 MXN", Toast.LENGTH_SHORT
                ).show();
                return;
            }


            // The dialog cannot be dismissed by the user, which blocks a second tap until
            // onPostExecute closes it.
            progressDialog = ProgressDialog.show(activity, "",getString(R.string.sending_word) , true);
            progressDialog.setCancelable(false);

            // The typed text is sent as it stands, such as "75.5", not the parsed double.
            new SendWithdrawalRequest().execute(amountEdit.getText().toString());
        }

    }

    /**
     * Spaces at either end are trimmed first, so only visible characters count.
     */
    private boolean isEmpty(EditText etText) {
        return etText.getText().toString().trim().length() == 0;
    }



    /**
     * Sends the amount string given to execute as a cash-out request.
     */
    private class SendWithdrawalRequest extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... amounts) {

            String result;
            NetworkHandler networkHandler = new NetworkHandler();
            try {

                //Prepare message
                JSONObject messageInfo = new JSONObject();
                // The amount goes out as a string, matching what execute was given.
                messageInfo.put("amount", amounts[0]);
                // The signed-in uid, which needs no user record to have been read.
                messageInfo.put("userId", userAuthData.getUid());
                messageInfo.put("mode", "production");
                Log.e("PaymentRequest", messageInfo.toString());

                // The reply text becomes the result, which onPostExecute parses as JSON.
                result = networkHandler.payUrl("https://payments.example/api/pay/req_cashout.php", true, messageInfo.toString(), true, false);

            }catch (IOException e) {
                // This message is not JSON, so onPostExecute fails to parse it and shows a
                // connection error.
                result =  "Unable to retrieve web page. URL may be invalid.";
                e.printStackTrace();
            }catch (JSONException e) {
                // An empty result cannot be parsed, so onPostExecute shows the connection error
                // toast.
                result =  "";
                e.printStackTrace();
            }
            return result;
        }
        // onPostExecute displays the results of the AsyncTask.
        @Override
        protected void onPostExecute(String result) {

            // A fragment left while the request ran can show nothing: its screen has closed.
            if (!isAdded()) return;
            // The dialog is closed before parsing, so it goes away even when parsing fails.
            progressDialog.dismiss();
            Log.e("PaymentResult", result);
            try {
                JSONObject resultObj = new JSONObject(result);
                // A reply with no "code" key throws JSONException, and the catch below shows the
                // connection error.
                if (resultObj.get("code").equals("success"))
                {
                    // On success, the server's own "message" is shown as it stands.
                    new AlertDialog.Builder(activity)
                            .setTitle(getString(R.string.ready_word))
                            .setMessage(resultObj.getString("message"))
                            .setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {


                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .show();
                }
                else
                {
                    // Any other code shows a fixed notice followed by the server's message.
                    new AlertDialog.Builder(activity)
                            .setTitle(getString(R.string.error_word))
                            .setMessage(getString(R.string.the_request_was_not_acepted_verify_your_information)+".\n"+getString(R.string.error_word)+":"+resultObj.getString("message"))
                            .setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {


                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(context, getString(R.string.connection_error), Toast.LENGTH_SHORT).show();
            }
        }
    }
}
