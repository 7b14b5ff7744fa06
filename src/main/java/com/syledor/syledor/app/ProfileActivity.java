/*
 * Shows a read-only profile for the User passed in the launching Intent under "user": picture,
 * rating, nickname, a gender label and a live list of comments. The picture comes from Firebase
 * Storage through Glide. The comments come from the database under comments/<userID>, through a
 * child listener added in onCreate and removed in onDestroy on that same path.
 */
package com.syledor.syledor.app;

import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.syledor.syledor.adapters.CommentListAdapter;
import com.syledor.syledor.adapters.CommentModel;
import com.syledor.syledor.data.User;
import com.bumptech.glide.Glide;
import com.firebase.ui.storage.images.FirebaseImageLoader;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;

import java.util.ArrayList;

public class ProfileActivity extends AppCompatActivity {

    public static final String TAG = "NewChatActivity";

    ImageView userImageView;
    TextView userNameTextView;
    ListView commentsListView;

    DatabaseReference ref;

    TextView genderTextView;

    RatingBar userRating;

    User user;

    CommentListAdapter commentListAdapter;
    ArrayList<CommentModel> comments;
    ChildEventListener commentsListener;

    /**
     * Always refers to this same instance.
     */
    public final ProfileActivity self = this;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);
        setUpToolbar();

        // The Intent must carry a User here; everything that follows dereferences it without
        // checking.
        user = (User) getIntent().getSerializableExtra("user");
        userImageView = (ImageView) findViewById(R.id.profile_pic);
        userNameTextView = (TextView) findViewById(R.id.profile_name);
        genderTextView = (TextView) findViewById(R.id.sex);
        userRating = (RatingBar) findViewById(R.id.ratingBar);
        commentsListView = (ListView) findViewById(R.id.profile_comments_list);

        downloadUserProfileImage(user.getUserID());

        userRating.setRating(user.getRating());

        userNameTextView.setText(user.getNickname());

        String genderText;

        // Any value other than exactly "M", including an empty one, is shown as "Mujer".
        if(user.getGenero().equals("M")){
            genderText = "Hombre";
        }
        else{
            genderText = "Mujer";
        }

        genderTextView.setText(genderText);

        comments = new ArrayList<>();

        // The adapter is built over the same comments list that the listener appends to.
        commentListAdapter = new CommentListAdapter(this, comments);
        commentsListView.setAdapter(commentListAdapter);

        ref = FirebaseDatabase.getInstance().getReference();

        // onChildAdded runs once for each existing comment and then for each new one, so the list
        // is built up one item at a time, until onDestroy. Edits and removals are not reflected.
        commentsListener = ref.child("comments").child(user.getUserID()).addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String previousChildName) {
                Log.e("commet", dataSnapshot.toString());
                // getValue fills a CommentModel from the snapshot's fields by name.
                CommentModel comment = dataSnapshot.getValue(CommentModel.class);
                comments.add(comment);
                commentListAdapter.setModels(comments);
                // Setting the adapter again after each addition makes the ListView redraw with the
                // longer list.
                commentsListView.setAdapter(commentListAdapter);
            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {

            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {

            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s) {

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // Errors are only logged; whatever comments were already loaded stay on screen.
                Log.e("Error", databaseError.getMessage());
            }
        });
    }

    @Override
    protected void onDestroy() {
        // The path must match the one used in onCreate, or the listener would stay attached after
        // the activity is gone.
        ref.child("comments").child(user.getUserID()).removeEventListener(commentsListener);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret;
        switch (item.getItemId()) {

            case android.R.id.home:
                // Up goes to the parent activity declared for this one, rather than just
                // finishing.
                NavUtils.navigateUpFromSameTask(this);
                ret = true;
                break;
            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }

        return ret;
    }

    private void setUpToolbar() {
        Toolbar mToolbar = (Toolbar) findViewById(R.id.profile_toolbar);
        setSupportActionBar(mToolbar);
        assert getSupportActionBar() != null;
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The toolbar shows only the Up arrow, with no title.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
    }

    private void downloadUserProfileImage(String userId){
        FirebaseStorage storage =  FirebaseStorage.getInstance();
        FirebaseOptions opts = FirebaseApp.getInstance().getOptions();
        Log.i("FirebaseStorage", "Bucket = "+opts.getStorageBucket());
        // The storage root is built from the app's configured bucket, and the picture is expected
        // at user/<userId>/profile.png. FirebaseImageLoader lets Glide load straight from that
        // StorageReference.
        StorageReference storageRef = storage.getReferenceFromUrl("gs://" + opts.getStorageBucket());
        StorageReference userProfileRef =  storageRef.child("user/"+userId+"/profile.png");
        Glide.with( this )
                .using( new FirebaseImageLoader() )
                .load( userProfileRef )
                .into( userImageView );

    }
}
