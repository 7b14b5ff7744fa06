/*
 * Edits the signed-in member's profile. onCreate fills the fields from the "user" extra and loads
 * the current picture from Storage with both of Glide's caches off, so each opening reads the
 * stored file again. onActivityResult decodes a picked image and re-encodes it as PNG into
 * newPicture. save writes the three fields, then uploads newPicture when there is one.
 * finishChanged returns to the caller right away when the picture is unchanged, or only after the
 * upload succeeds.
 */
package com.syledor.syledor.app;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.syledor.syledor.data.User;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.firebase.ui.storage.images.FirebaseImageLoader;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.FirebaseApp;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Edits the signed-in member's nickname, age (edad), sex (genero) and picture. Needs the "user"
 * extra. The fields are written to users/<userID>, the picture to user/<userID>/profile.png in
 * Storage, and the result carries "changed" so the profile tab reloads.
 */
public class EditProfileActivity extends AppCompatActivity {
    /**
     * The request code that marks the picture picker's answer in onActivityResult.
     */
    private static final int PICK_PICTURE = 1;

    User user;
    ImageView pictureView;
    EditText nicknameEdit;
    EditText ageEdit;
    RadioGroup sexGroup;
    Button saveButton;
    /**
     * PNG bytes of a newly chosen picture, or null while the picture is unchanged.
     */
    byte[] newPicture;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_profile);
        setTitle(R.string.profile_edit_title);

        user = (User) getIntent().getSerializableExtra("user");
        pictureView = (ImageView) findViewById(R.id.edit_profile_pic);
        nicknameEdit = (EditText) findViewById(R.id.edit_profile_nickname);
        ageEdit = (EditText) findViewById(R.id.edit_profile_age);
        sexGroup = (RadioGroup) findViewById(R.id.edit_profile_sex);
        saveButton = (Button) findViewById(R.id.edit_profile_save);

        nicknameEdit.setText(user.getNickname());
        ageEdit.setText(String.valueOf(user.getEdad()));
        // genero is matched against "M" and "F" only; any other value leaves no button checked,
        // and save then keeps the stored value.
        if ("M".equals(user.getGenero())) {
            sexGroup.check(R.id.edit_profile_male);
        } else if ("F".equals(user.getGenero())) {
            sexGroup.check(R.id.edit_profile_female);
        }

        Glide.with(this)
                .using(new FirebaseImageLoader())
                .load(profilePictureRef())
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .skipMemoryCache(true)
                .into(pictureView);

        findViewById(R.id.edit_profile_change_pic).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
                pick.setType("image/*");
                startActivityForResult(pick, PICK_PICTURE);
            }
        });
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancel, another request code or a missing Uri leaves newPicture as it was.
        if (requestCode == PICK_PICTURE && resultCode == RESULT_OK && data != null && data.getData() != null) {
            try {
                InputStream in = getContentResolver().openInputStream(data.getData());
                // decodeStream returns null for data it cannot read, and then nothing changes and
                // no message is shown.
                Bitmap bitmap = BitmapFactory.decodeStream(in);
                in.close();
                if (bitmap != null) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    // The image is re-encoded as PNG to match the profile.png path; PNG is
                    // lossless, so the quality value of 100 has no effect.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                    newPicture = out.toByteArray();
                    pictureView.setImageBitmap(bitmap);
                }
            } catch (IOException e) {
                Toast.makeText(this, R.string.profile_picture_failed, Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void save() {
        String nickname = nicknameEdit.getText().toString().trim();
        String age = ageEdit.getText().toString().trim();
        if (nickname.isEmpty() || age.isEmpty()) {
            Toast.makeText(this, R.string.profile_fill_all, Toast.LENGTH_SHORT).show();
            return;
        }
        // Choosing a sex is optional: with no button checked, genero keeps the user's current
        // value.
        String genero = user.getGenero();
        if (sexGroup.getCheckedRadioButtonId() == R.id.edit_profile_male) {
            genero = "M";
        } else if (sexGroup.getCheckedRadioButtonId() == R.id.edit_profile_female) {
            genero = "F";
        }

        // Each field is a separate setValue on users/<userID>, and none of them is waited for
        // before the upload or finish.
        DatabaseReference userRef = FirebaseDatabase.getInstance().getReference().child("users").child(user.getUserID());
        userRef.child("nickname").setValue(nickname);
        userRef.child("edad").setValue(Integer.parseInt(age));
        userRef.child("genero").setValue(genero);

        if (newPicture == null) {
            finishChanged();
            return;
        }
        // The button stays off while the upload runs so another tap cannot start a second one, and
        // the failure handler turns it back on for a retry. The fields are already written by
        // then, so a failed upload leaves the new fields with the old picture.
        saveButton.setEnabled(false);
        UploadTask uploadTask = profilePictureRef().putBytes(newPicture);
        uploadTask.addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
            @Override
            public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                finishChanged();
            }
        });
        uploadTask.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                saveButton.setEnabled(true);
                Toast.makeText(EditProfileActivity.this, R.string.profile_picture_failed, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void finishChanged() {
        Intent result = new Intent();
        // Every result from this activity carries "changed" as true, which tells the profile tab
        // to reload.
        result.putExtra("changed", true);
        setResult(RESULT_OK, result);
        finish();
    }

    private StorageReference profilePictureRef() {
        // The bucket comes from the app's Firebase options, and the same user/<userID>/profile.png
        // path is used both to load and to upload the picture.
        return FirebaseStorage.getInstance()
                .getReferenceFromUrl("gs://" + FirebaseApp.getInstance().getOptions().getStorageBucket())
                .child("user/" + user.getUserID() + "/profile.png");
    }
}
