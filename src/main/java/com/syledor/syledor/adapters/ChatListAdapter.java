package com.syledor.syledor.adapters;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syledor.syledor.R;
import com.syledor.syledor.data.Chat;
import com.google.firebase.database.DatabaseReference;

/**
 * Binds Chat entries read from a Firebase reference. Messages whose author equals mUsername are
 * right-aligned in orange; all others, including those with a null author, are left-aligned in
 * blue.
 */
public class ChatListAdapter extends FirebaseListAdapter<Chat> {

    private String mUsername;

    /**
     * layout must contain the author, message_layout and message views that populateView looks up.
     */
    public ChatListAdapter(DatabaseReference ref, Activity activity, int layout, String mUsername) {
        super(ref, Chat.class, layout, activity);
        this.mUsername=mUsername;
    }

    /**
     * Bind an instance of the <code>Chat</code> class to our view. This method is called by <code>FirebaseListAdapter</code>
     * when there is a data change, and we are given an instance of a View that corresponds to the layout that we passed
     * to the constructor, as well as a single <code>Chat</code> instance that represents the current data to bind.
     *
     * @param view A view instance corresponding to the layout we passed to the constructor.
     * @param chat   An instance representing the current state of a chat message
     */
    @Override
    protected void populateView(View view, Chat chat) {
        // Map a Chat object to an entry in our listview
        String author = chat.getAuthor();
        TextView authorText = (TextView) view.findViewById(R.id.author);
        LinearLayout message_layout = (LinearLayout) view.findViewById(R.id.message_layout);
        // A null author is shown as "null: " because string concatenation turns null into "null".
        authorText.setText(author + ": ");
        // If the message was sent by this user, color it differently
        if (author != null && author.equals(mUsername)) {
            message_layout.setGravity(Gravity.RIGHT);
            authorText.setTextColor(Color.parseColor("#FF6032"));
        } else {
            message_layout.setGravity(Gravity.LEFT);
            authorText.setTextColor(Color.parseColor("#499BC7"));
        }
        ((TextView) view.findViewById(R.id.message)).setText(chat.getMessage());
    }

    public String getmUsername() {
        return mUsername;
    }

    /**
     * Rows already bound keep their colours; the new name only affects rows bound later by
     * populateView.
     */
    public void setmUsername(String mUsername) {
        this.mUsername = mUsername;
    }


}
