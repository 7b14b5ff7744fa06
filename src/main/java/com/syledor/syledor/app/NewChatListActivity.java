/*
 * Shows the signed-in user's recent chats in a list and opens the chat screen when a row is
 * tapped. onCreate reads the user and domain from the launching intent, then listens to the user's
 * chat nodes; each added or changed node triggers a fetch of its request, and the resulting
 * ChatEntry is put at the front of the shared chats list that the inner adapter renders. A tap
 * looks up the other party's ride, then that ride's owner, and only then starts NewChatActivity
 * with the entry, the request and a FeedEntry built from ride and owner. The chat listener stays
 * attached until onDestroy removes it.
 */
package com.syledor.syledor.app;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.syledor.syledor.adapters.ChatEntry;
import com.syledor.syledor.app.feed.FeedEntry;
import com.syledor.syledor.data.ScheduledRide;
import com.syledor.syledor.data.User;
import com.syledor.syledor.data.UserRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.firebase.ui.storage.images.FirebaseImageLoader;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;

import de.hdodenhof.circleimageview.CircleImageView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class NewChatListActivity extends AppCompatActivity {

    private static final String TAG = "NewMainActivity";

    ListView chatList;

    User user;

    List<ChatEntry> chats;
    NewChatListAdapter chatListAdapter;
    /**
     * Anonymous listeners below use this as the Intent context, because inside them this refers to
     * the listener, not the activity.
     */
    public final AppCompatActivity self = this;
    DatabaseReference ref;
    /**
     * Key under routes/requests where each chat's request is looked up; it is also passed on to
     * the chat screen.
     */
    String domain;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.new_chat);

        ref = FirebaseDatabase.getInstance().getReference();
        // The launching intent must carry a "user" extra, since listenChats and every row bind
        // call getUserID on it.
        user = (User) getIntent().getSerializableExtra("user");
        domain = getIntent().getStringExtra("domain");

        this.setUpToolbar();


        chatList = (ListView) findViewById(R.id.chat_list);

        chats = new ArrayList<ChatEntry>();

        listenChats();

        // The adapter holds the same list object as chats, so edits made by the chat listener show
        // once notifyDataSetChanged is called.
        chatListAdapter = new NewChatListAdapter(this, this.chats);
        chatList.setAdapter(chatListAdapter);

        chatList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {

                // The tap stores its results in fields rather than locals; the nested database
                // callbacks read these fields when they fire, so a later tap before they finish
                // replaces what they see.
                selectedChatEntry = chats.get(position);
                // isSelf is true when the signed-in user made the request behind this chat.
                boolean isSelf = user.getUserID().equals (selectedChatEntry.getRequest().getUserId()); //selected

                chatrideID = selectedChatEntry.getRequest().getRideId(); //selected
                // Picks the ride of the other party: for the requester that is the ride asked
                // about, for the ride owner it is the requesting ride.
                otherrideID = isSelf ? selectedChatEntry.getRequest().getRideId(): selectedChatEntry.getRequest().getRequestingRideID(); //other
                otheruserID = isSelf ? selectedChatEntry.getRequest().getRideUserId() : selectedChatEntry.getRequest().getUserId(); //other in ride

                // Example: if the current user made the request, chatRole is "consumer",
                // otherrideID is the request's ride id and otheruserID is that ride's user;
                // otherwise chatRole is "provider" and both point at the requester.
                chatRole = (isSelf) ? "consumer": "provider";

                DatabaseReference refRide= ref.child("routes").child("ridesstorage").child(otherrideID);

                refRide.addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        // A missing ride deletes this chat's node under userchats by its row id;
                        // the local chats list still holds the row, because onChildRemoved does
                        // nothing.
                        if (!dataSnapshot.exists()) {
                            //el ride ya no existe
                            //borrar este chat, y mostrar error
                            ref.child("userchats").child(user.getUserID()).child(selectedChatEntry.getRowid()).removeValue();
                            Toast.makeText(getApplicationContext(), "El usuario ya eliminó el ride", Toast.LENGTH_SHORT).show();

                        } else {

                            // Kept in a field so the nested owner lookup can pair it with the
                            // owner's profile.
                            foundRide = dataSnapshot.getValue(ScheduledRide.class);


                            // Second lookup loads the ride owner's profile; if that user node does
                            // not exist, nothing is opened and no message is shown.
                            ref.child("users").child(foundRide.getUserId()).addListenerForSingleValueEvent(new ValueEventListener() {
                                @Override
                                public void onDataChange(DataSnapshot dataSnapshot) {
                                    if (dataSnapshot.exists()) {


                                        // rideOwner and pendingConfirmation are always false from
                                        // this screen; chatID is the request id, and "role" is the
                                        // role stored on the chat node while "chatRole" is the one
                                        // worked out from isSelf.
                                        Intent intent = new Intent(self, NewChatActivity.class);
                                        intent.putExtra("chatEntry", selectedChatEntry);
                                        intent.putExtra("rideOwner", false);
                                        intent.putExtra("rideID", chatrideID);
                                        intent.putExtra("otherUserId", otheruserID);
                                        intent.putExtra("role", selectedChatEntry.getRole());
                                        intent.putExtra("chatRole", chatRole);
                                        intent.putExtra("request", selectedChatEntry.getRequest());
                                        intent.putExtra("chatID", selectedChatEntry.getRequest().getId());
                                        intent.putExtra("locCountry", selectedChatEntry.getLocCountry());
                                        intent.putExtra("locState", selectedChatEntry.getLocState());
                                        intent.putExtra("user", user);
                                        intent.putExtra("pendingConfirmation", false);
                                        intent.putExtra("domain", domain);


                                        User rideUser = dataSnapshot.getValue(User.class);

                                        // Pairs the ride with its owner's profile for the chat
                                        // screen.
                                        FeedEntry rideSuggestion = new FeedEntry(foundRide, rideUser);

                                        intent.putExtra("rideSuggestion",rideSuggestion);
                                        startActivity(intent);

                                    }

                                }

                                @Override
                                public void onCancelled(DatabaseError databaseError) {
                                }
                            });

                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        // Only the ride lookup reports a failed read; a failed owner lookup above
                        // is silent.
                        Toast.makeText(getApplicationContext(), getString(R.string.connection_error), Toast.LENGTH_SHORT).show();
                    }
                });


            }}



        );

    }

    /**
     * Hides the toolbar title and shows the up arrow, which onOptionsItemSelected handles as home.
     */
    private void setUpToolbar() {
        Toolbar mToolbar;

        mToolbar = (Toolbar) findViewById(R.id.chat_toolbar);

        setSupportActionBar(mToolbar);
        assert getSupportActionBar() != null;
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean r;
        switch (item.getItemId()) {
            case android.R.id.home:
                // The up arrow closes this screen instead of navigating to a parent activity.
                finish();
                r = true;
                break;
            default:
                r = super.onOptionsItemSelected(item);
        }
        return r;
    }



    /**
     * Orders the user's chat nodes by lastActivity and keeps the last ten, so it listens to the
     * ten with the largest lastActivity values. The query and listener are stored in fields so
     * disconnectChats can detach exactly this listener.
     */
    private void listenChats() {
        //here if there is any added, append to the list
        //if there is any changed, it is moved to the top

        //ORDERED BY LAST ACTIVITY DATE
        chatsQuery = ref.child("userchats").child(user.getUserID()).limitToLast(10).orderByChild("lastActivity");
        chatsListener = chatsQuery.addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                if (dataSnapshot.exists()) {
                    final String key = dataSnapshot.getKey();
                    key.split(";");
                    final String reqId = (String) dataSnapshot.child("reqID").getValue();
                    final String locCountry = (String) dataSnapshot.child("locCountry").getValue();
                    final String locState = (String) dataSnapshot.child("locState").getValue();
                    final String role = (String) dataSnapshot.child("role").getValue();
                    // A chat node without a "seen" child counts as unseen.
                    final boolean seen = Boolean.TRUE.equals(dataSnapshot.child("seen").getValue());
                    // Chat nodes lacking locCountry, locState or role are skipped here;
                    // onChildChanged has no such check.
                    if (locCountry !=null && locState !=null && role !=null) {
                        // The request is read once per child event, from routes/requests under the
                        // domain and the node's reqID.
                        ref.child("routes").child("requests").child(domain).child(reqId).addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot) {
                                if (dataSnapshot.exists()) {

                                    UserRequest request = dataSnapshot.getValue(UserRequest.class);

                                    int positionToRemove = -1;
                                    // Rows are matched by request id, not by the chat node key.
                                    for (int i =0 ; i < chats.size(); i++) {
                                        if (chats.get(i).getRequest().getId().equals(request.getId())) {

                                            //find the position of this chat if it is already in the list
                                            positionToRemove = i;
                                            break;

                                        }

                                    }

                                    // A request not yet shown goes to the front of the list.
                                    if (positionToRemove <0) {

                                        ChatEntry newChatrow = new ChatEntry(key, request, locCountry, locState, role, seen);
                                        chats.add(0,newChatrow);
                                        chatListAdapter.notifyDataSetChanged();
                                    } else {



                                        // An existing row is replaced and moved to the front only
                                        // when its last activity date string differs; equal
                                        // strings keep the old entry, including its old seen flag.
                                        if (!chats.get(positionToRemove).getRequest().getLastActivityDate().equals(request.getLastActivityDate())) {
                                            ChatEntry newChatrow = new ChatEntry(key, request, locCountry, locState, role, seen);
                                            chats.remove(positionToRemove); //remove from our current position

                                            chats.add(0,newChatrow);  //and put it again at the beginning
                                            chatListAdapter.notifyDataSetChanged();
                                        }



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

            // Unlike onChildAdded, a change always rebuilds the row and moves it to the front,
            // whatever its date. Example: with rows [A, B, C] and B changed, index 1 is removed
            // and the new B is inserted at 0, giving [B, A, C].
            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {
                //moves the changed chat to the top with its updated data
                if (dataSnapshot.exists()) {

                    final String key = dataSnapshot.getKey();
                    key.split(";");
                    final String reqId = (String) dataSnapshot.child("reqID").getValue();
                    final String locCountry = (String) dataSnapshot.child("locCountry").getValue();
                    final String locState = (String) dataSnapshot.child("locState").getValue();
                    final String role = (String) dataSnapshot.child("role").getValue();
                    final boolean seen = Boolean.TRUE.equals(dataSnapshot.child("seen").getValue());


                    ref.child("routes").child("requests").child(domain).child(reqId).addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            if (dataSnapshot.exists()) {
                                UserRequest updatedrequest = dataSnapshot.getValue(UserRequest.class);
                                ChatEntry updatedChatrow = new ChatEntry(key, updatedrequest, locCountry, locState, role,seen);

                                int positionToRemove = -1;
                                for (int i =0 ; i < chats.size(); i++) {
                                    if (chats.get(i).getRequest().getId().equals(updatedrequest.getId())) {

                                        //find the position of this chat if it is already in the list
                                        positionToRemove = i;
                                        break;

                                    }

                                }

                                if (positionToRemove >= 0) {
                                    chats.remove(positionToRemove);
                                    chats.add(0, updatedChatrow);
                                } else {
                                    // A changed node whose request is not in the list yet is added
                                    // at the front as a new row.
                                    chats.add(0, updatedChatrow);
                                }


                                chatListAdapter.notifyDataSetChanged();

                            }
                        }


                        @Override
                        public void onCancelled(DatabaseError databaseError) {

                        }
                    });


                }

            }

            // Removed nodes, including those pushed out of the ten-item window, are not taken out
            // of the local list.
            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {

            }

            // Moves in the ordered query are ignored; list order comes only from front insertion
            // in the add and change handlers.
            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s) {

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });




    }



    /**
     * These fields carry one tap's results from the click handler into its nested database
     * callbacks.
     */
    String otheruserID;
    String otherrideID;
    String chatRole;
    String chatrideID;

    ScheduledRide foundRide;

    ChatEntry selectedChatEntry;



    /**
     * Both are needed to detach: removeEventListener must be called on the same query with the
     * same listener object.
     */
    Query chatsQuery;
    ChildEventListener chatsListener;

    private void disconnectChats() {
        chatsQuery.removeEventListener(chatsListener);
    }

    @Override
    protected void onDestroy() {
        // Detaching before the activity is gone stops further callbacks from editing chats and
        // calling the adapter.
        disconnectChats();
        super.onDestroy();
    }



    /**
     * Renders each ChatEntry as a row with the other party's name and avatar, the last message and
     * the last activity time, in bold while unseen.
     */
    private class NewChatListAdapter extends BaseAdapter {

        final Context context;

        final List<ChatEntry> chats;

        NewChatListAdapter(Context context, List<ChatEntry> chats) {

            this.context = context;

            this.chats = chats;
        }

        @Override
        public int getCount() {
            return chats.size();
        }

        @Override
        public Object getItem(int position) {
            return chats.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row ids are positions, so they change whenever a row is moved to the front.
            return position;
        }

        /**
         * These views are reassigned on every getView call; downloadUserImage loads into avatar,
         * so it must run after avatar is set for the current row.
         */
        CircleImageView avatar;
        TextView name;
        TextView chatPreview;
        TextView lastActivityTime;

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View rowView = convertView;

            // Recycled rows are reused as they are; inflation only happens when the list has no
            // row to recycle.
            if (rowView == null) {
                LayoutInflater inflater = (LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                rowView = inflater.inflate(R.layout.chat_preview, parent,
                        false);

            }



            avatar = (CircleImageView) rowView.findViewById(R.id.chat_avatar);
            name = (TextView) rowView.findViewById(R.id.chat_name);
            chatPreview = (TextView) rowView.findViewById(R.id.chat_preview);
            lastActivityTime = (TextView) rowView.findViewById(R.id.last_activity_time);

            // Both branches set a typeface because a recycled row would otherwise keep the bold or
            // normal style of the chat it showed before.
            if (!chats.get(position).isSeen() ) {
                name.setTypeface(null, Typeface.BOLD);
                lastActivityTime.setTypeface(null, Typeface.BOLD);
                chatPreview.setTypeface(null, Typeface.BOLD);
            } else {
                name.setTypeface(null, Typeface.NORMAL);
                lastActivityTime.setTypeface(null, Typeface.NORMAL);
                chatPreview.setTypeface(null, Typeface.NORMAL);
            }

            boolean isSelf = user.getUserID().equals (chats.get(position).getRequest().getUserId());

            // The name shown is always the other party's: the ride user's nickname for the
            // requester, the requester's nickname for the ride user.
            name.setText( (isSelf) ? chats.get(position).getRequest().getRideUserNickname() : chats.get(position).getRequest().getUserNickname() );
            String strDate = chats.get(position).getRequest().getLastActivityDate();




            // The stored string is parsed and then formatted again with the same US-locale
            // pattern, so the text shown follows that pattern. If parsing fails, the stack trace
            // is printed and the time view keeps its previous text, which may belong to a recycled
            // row.
            SimpleDateFormat dateformatter = new SimpleDateFormat("MM/dd/yy h:mm a Z", new Locale("en", "US"));
            try {
                Calendar date = Calendar.getInstance();
                date.setTime(dateformatter.parse(strDate));
                SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yy h:mm a Z", new Locale("en", "US"));
                lastActivityTime.setText(sdf.format(date.getTime()));

            } catch (ParseException e) {
                e.printStackTrace();
            }



            // The requester sees their own message view prefixed with "Tú: "; the ride user sees
            // the message kept for the ride user, with no prefix.
            chatPreview.setText( (isSelf) ? "Tú: " +  chats.get(position).getRequest().getLastActivityMessageForUser() : chats.get(position).getRequest().getLastActivityMessageForRideUser() );

            // The avatar is that of the other party, chosen the same way as the name.
            String userID = (isSelf) ? chats.get(position).getRequest().getRideUserId() : chats.get(position).getRequest().getUserId();


            downloadUserImage(userID, position);


            // Reads the theme's selectableItemBackground so rows show touch feedback; the
            // TypedArray is recycled once the resource id has been read.
            int[] attrs = new int[]{R.attr.selectableItemBackground};
            TypedArray typedArray = context.obtainStyledAttributes(attrs);
            int backgroundResource = typedArray.getResourceId(0, 0);
            rowView.setBackgroundResource(backgroundResource);
            typedArray.recycle();


            return rowView;
        }





        /**
         * Builds a reference to user/<id>/profile.png in the default app's storage bucket and lets
         * Glide load it through FirebaseImageLoader into the current avatar view. Disk and memory
         * caching are both off, so each row bind downloads the image again.
         */
        private void downloadUserImage(String userId,  final int position) {

            FirebaseStorage storage = FirebaseStorage.getInstance();
            FirebaseOptions opts = FirebaseApp.getInstance().getOptions();
            Log.i("FirebaseStorage", "Bucket = " + opts.getStorageBucket());

            StorageReference storageRef = storage.getReferenceFromUrl("gs://" + opts.getStorageBucket());
            StorageReference userProfileRef = storageRef.child("user/" + userId + "/profile.png");

            Glide.with(context)
                    .using(new FirebaseImageLoader())
                    .load(userProfileRef)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .skipMemoryCache( true)
                    .into(avatar);

        }

    }
}
