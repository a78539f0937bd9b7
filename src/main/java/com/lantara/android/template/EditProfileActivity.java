/*
 * Lets the signed-in user edit their name, email and phone number and change their profile photo.
 * onPostCreate loads the cached User and fills the form. The save button checks each field and
 * copies changed values onto that User, then sends it to the server only when the phone number is
 * valid and something changed; the returned User is stored and the screen closes. A photo comes
 * from the camera after a permission check, or from the gallery; onActivityResult compresses it,
 * shows a thumbnail and uploads it, after which the profile is fetched again and cached. Every
 * request is tagged with the activity, skipped once it is finishing and cancelled in onDestroy.
 */
package com.lantara.android.template;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.lantara.android.sdk.api.RequestHelper;
import com.lantara.android.sdk.model.User;
import com.lantara.android.sdk.volley.VolleyHelper;
import com.lantara.android.shared.util.AccountUtils;
import com.lantara.android.shared.util.BundleUtils;
import com.lantara.android.shared.util.DialogUtils;
import com.lantara.android.shared.util.ErrorHelper;
import com.lantara.android.shared.util.ImageUtils;
import com.lantara.android.shared.util.SessionUtils;
import com.lantara.android.shared.util.UserUtils;
import com.lantara.android.shared.widget.CircleImageView;
import com.lantara.android.shared.widget.LantaraCountryButton;
import com.lantara.android.shared.widget.LantaraPhoneNumberView;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.IOException;

/**
 * Edit Profile Activity
 * Activity responsible for editing the user's profile
 */
public class EditProfileActivity extends BaseActivity implements ActivityCompat.OnRequestPermissionsResultCallback,
    View.OnClickListener, View.OnTouchListener, LantaraCountryButton.Callback {

    /**
     * Loaded in onPostCreate from the cached profile. The save handler edits this same object.
     */
    private User user;
    /**
     * Set by the save handler when a field differs from its stored value. Nothing in this class
     * sets it back to false, so once true it stays true for the life of the activity and later
     * save clicks go straight to saveProfile.
     */
    private boolean changed = false;

    // User Interface
    private CircleImageView photoView;
    private EditText firstNameEdit;
    private EditText lastNameEdit;
    private EditText emailEdit;
    private LantaraPhoneNumberView phoneNumberView;
    /**
     * Shared by the upload, refresh and save requests. The photo upload leaves it showing on
     * success, and refreshProfile then dismisses it.
     */
    private ProgressDialog progressDialog;
    /**
     * The local image that gets compressed, uploaded and then deleted. It is set in launchCamera
     * for camera shots and in onActivityResult for gallery picks.
     */
    private File photoFile;
    /**
     * The camera's output URI, or the URI of the picked gallery image.
     */
    private Uri photoUri;
    /**
     * Holds the formatter currently attached to the phone field so onCountrySelected can detach it
     * before adding a new one.
     */
    private PhoneNumberFormattingTextWatcher phoneFormattingWatcher;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Runs after the normal back handling and removes the temporary photo file if one was
        // made.
        deleteTempFile();
    }

    /**
     * The fields are made non-focusable in onCreate. The first touch on one makes it focusable in
     * touch mode, and returning false lets the view's own touch handling run so that same touch
     * can focus it.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int id = v.getId();
        if (id == R.id.et_edit_profile_first_name_value) {
            firstNameEdit.setFocusableInTouchMode(true);
        } else if (id == R.id.et_edit_profile_last_name_value) {
            lastNameEdit.setFocusableInTouchMode(true);
        } else if (id == R.id.et_edit_profile_email_value) {
            emailEdit.setFocusableInTouchMode(true);
        } else if (id == R.id.dr_edit_profile_phone_number_view) {
            phoneNumberView.setFocusableInTouchMode(true);
        }

        return false;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.fl_edit_profile_photo_container) {
            showPhotoOptions();
        } else if (id == R.id.b_edit_profile_save) {
            // editedUser is the same object as user, so each setter below changes the cached User
            // directly.
            User editedUser = user;

            // Blank fields keep these empty strings; blank names then fail the length checks below
            // and keep their stored values.
            String editedFirstName = "";
            String editedLastName = "";
            String editedEmail = "";
            String editedPhone = "";
            Phonenumber.PhoneNumber phoneNumber = null;

            if (firstNameEdit.length() > 0) {
                editedFirstName = firstNameEdit.getText().toString();
            }
            if (lastNameEdit.length() > 0) {
                editedLastName = lastNameEdit.getText().toString();
            }
            if (emailEdit.length() > 0) {
                editedEmail = emailEdit.getText().toString();
            }
            if (phoneNumberView.getPhone().length() > 0) {
                // The number is parsed with the ISO code of the country chosen in the country
                // button and then re-formatted, so the comparison with user.getPhone uses the
                // formatted form.
                phoneNumber = AccountUtils.createPhoneNumber(phoneNumberView.getPhone(), phoneNumberView.mCountryButton.getISO());
                editedPhone = AccountUtils.formatPhoneNumber(phoneNumber);
            }

            // Names must be longer than two characters: "Ann" is accepted, while "Al" is ignored
            // without a message.
            if (editedFirstName.length() > 2 && !editedFirstName.equals(user.getFirstName())) {
                editedUser.setFirstName(editedFirstName);
                changed = true;
            }

            if (editedLastName.length() > 2 && !editedLastName.equals(user.getLastName())) {
                editedUser.setLastName(editedLastName);
                changed = true;
            }

            // The email is taken only if AccountUtils accepts it and it differs from the stored
            // one.
            if (AccountUtils.isEmailValid(editedEmail) && !editedEmail.equals(user.getEmail())) {
                editedUser.setEmail(editedEmail);
                changed = true;
            }

            // Saving depends on the phone number. With a blank or invalid number the user only
            // sees the invalid-number toast, even if other fields were edited.
            if (phoneNumber != null && AccountUtils.isPhoneValid(phoneNumber)) {
                if (!editedPhone.equals(user.getPhone())) {
                    editedUser.setPhone(editedPhone);
                    changed = true;
                }

                // Send to server for validation
                if (changed) {
                    saveProfile(editedUser);
                } else {
                    Toast.makeText(EditProfileActivity.this, getString(R.string.no_changes_made), Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(EditProfileActivity.this, getString(R.string.invalid_phone_number), Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_edit_profile);

        photoView = (CircleImageView) findViewById(R.id.iv_edit_profile_photo);
        firstNameEdit = (EditText) findViewById(R.id.et_edit_profile_first_name_value);
        // Each text field starts non-focusable with this activity as its touch listener, so
        // onTouch decides when it may take focus.
        firstNameEdit.setFocusable(false);
        firstNameEdit.setOnTouchListener(this);
        lastNameEdit = (EditText) findViewById(R.id.et_edit_profile_last_name_value);
        lastNameEdit.setFocusable(false);
        lastNameEdit.setOnTouchListener(this);
        emailEdit = (EditText) findViewById(R.id.et_edit_profile_email_value);
        emailEdit.setFocusable(false);
        emailEdit.setOnTouchListener(this);
        phoneNumberView = (LantaraPhoneNumberView) findViewById(R.id.dr_edit_profile_phone_number_view);
        phoneNumberView.setFocusable(false);
        phoneNumberView.setOnTouchListener(this);

        Button saveButton = (Button) findViewById(R.id.b_edit_profile_save);
        saveButton.setOnClickListener(this);

        FrameLayout container = (FrameLayout) findViewById(R.id.fl_edit_profile_photo_container);
        container.setOnClickListener(this);

        // Toolbar
        setToolbarBack();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // user stays null until here, so nothing that reads it may run earlier; populateFields
        // needs both this and the views bound in onCreate.
        user = UserUtils.getUser(this);

        populateFields();
    }

    /**
     * Copies the cached profile into the form. Name and email fields are written only when the
     * stored value is non-null and differs from what the field already shows.
     */
    private void populateFields() {
        // Photo
        if (!TextUtils.isEmpty(user.getPhoto())) {
            Picasso.with(this).load(user.getPhoto()).placeholder(R.drawable.ic_profile_big).error(R.drawable.ic_profile_big).into(photoView);
        }

        // First Name
        String firstName = user.getFirstName();
        if (firstName != null && !firstNameEdit.getText().toString().contentEquals(firstName)) {
            firstNameEdit.setText(firstName);
        }

        // Last Name
        String lastName = user.getLastName();
        if (lastName != null && !lastNameEdit.getText().toString().contentEquals(lastName)) {
            lastNameEdit.setText(lastName);
        }

        // Email
        String email = user.getEmail();
        if (email != null && !emailEdit.getText().toString().contentEquals(email)) {
            emailEdit.setText(email);
        }

        // Phone Number
        String formattedPhoneNumber = user.getPhoneFormatted();
        if (!TextUtils.isEmpty(formattedPhoneNumber)) {
            phoneNumberView.mEditText.setText(formattedPhoneNumber);
        }

        String countryCode = user.getPhoneCountryCode();
        // The country button is set unconditionally, even when the stored country code is empty.
        phoneNumberView.mCountryButton.setLocale(countryCode);
    }

    private void showPhotoOptions() {
        // The item order in R.array.photo_options must match photoOptionsListener: index 0 opens
        // the camera and index 1 opens the gallery.
        String[] photoOptions = getResources().getStringArray(R.array.photo_options);

        new AlertDialog.Builder(this).setTitle(getString(R.string.select_photo_method)).setItems(photoOptions, photoOptionsListener).show();
    }

    private void launchCamera() {
        Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Nothing happens unless some app can handle the capture intent.
        if (captureIntent.resolveActivity(getPackageManager()) != null) {
            try {
                // If the file cannot be created the user gets an error toast and the camera is not
                // launched.
                photoFile = ImageUtils.createImageFile(this);
            } catch (IOException e) {
                e.printStackTrace();
                photoFile = null;
                Toast.makeText(this, getString(R.string.handle_error_text, getString(R.string.app_name)), Toast.LENGTH_LONG).show();
            }

            if (photoFile != null) {
                // A leftover file of the same name is removed; otherwise its parent directories
                // are created, so the camera app can write a fresh file there.
                if (photoFile.exists()) {
                    photoFile.delete();
                } else {
                    photoFile.getParentFile().mkdirs();
                }

                // The camera app gets a content URI from the FileProvider registered under the
                // package name plus ".fileprovider", so that authority must match the provider
                // declared for this app.
                photoUri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", photoFile);
                captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);

                // On releases before Lollipop the output URI is also attached as ClipData with a
                // write grant, so the camera app is allowed to write to it.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    captureIntent.setClipData(ClipData.newUri(getContentResolver(), "photo", photoUri));
                    captureIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                }

                // The picture lands in photoFile, which onActivityResult picks up under
                // REQUEST_IMAGE_CAPTURE.
                startActivityForResult(captureIntent, BundleUtils.REQUEST_IMAGE_CAPTURE);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled results and other request codes are ignored. A camera result uses the file and
        // URI set in launchCamera; a gallery result replaces them with the picked URI and a local
        // copy of it.
        if ((requestCode == BundleUtils.REQUEST_IMAGE_CAPTURE || requestCode == BundleUtils.REQUEST_GALLERY) && resultCode == RESULT_OK) {
            if (requestCode == BundleUtils.REQUEST_GALLERY && data != null) {
                photoUri = data.getData();
                photoFile = ImageUtils.writeUriToFile(this, photoUri);
            }

            // If either is null, nothing is shown or uploaded.
            if (photoUri != null && photoFile != null) {
                // The compressed file replaces photoFile, so the upload and the later delete both
                // act on it.
                photoFile = ImageUtils.compressImageFile(photoFile);

                photoView.setImageBitmap(ImageUtils.getThumbnailFromFile(photoFile));

                // Posting defers the upload until after onActivityResult has returned. The Handler
                // is created on the main thread here and runs the task on its looper.
                Handler handler = new Handler();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        uploadPhoto();
                    }
                });
            }
        }
    }

    /**
     * Shows the progress dialog, checks the session and queues the photo upload. On success it
     * deletes the temporary file and calls refreshProfile, which dismisses the same dialog when
     * done. On failure it dismisses the dialog, reports the error and puts back the default
     * picture.
     */
    private void uploadPhoto() {
        progressDialog = DialogUtils.BuildProgressDialog(this);
        progressDialog.show();

        // A user id of 42 gives the name "profileimage-42.jpg".
        final String fileName = "profileimage-" + user.getId() + ".jpg";

        SessionUtils.validateSession(this, progressDialog, new SessionUtils.Callback() {
            @Override
            public void onSessionValid() {
                // Each callback checks isFinishing so nothing touches the UI of an activity that
                // is closing.
                if (!isFinishing()) {
                    // The request is tagged with the activity so onDestroy can drop it with
                    // cancelAll(this).
                    VolleyHelper.getInstance(EditProfileActivity.this).addToRequestQueue(
                        RequestHelper.getInstance(EditProfileActivity.this).BuildUpdateUserPhotoRequest(SessionUtils.getAccessToken(EditProfileActivity.this), fileName, photoFile, new Response.Listener() {
                            @Override
                            public void onResponse(Object response) {
                                if (!isFinishing()) {
                                    Toast.makeText(EditProfileActivity.this, getString(R.string.photo_added), Toast.LENGTH_SHORT).show();

                                    deleteTempFile();

                                    refreshProfile();
                                }
                            }
                        }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                if (!isFinishing()) {
                                    progressDialog.dismiss();

                                    ErrorHelper.handleError(EditProfileActivity.this, error, null);

                                    photoView.setImageResource(R.drawable.ic_profile_big);
                                }
                        }
                    }).setTag(EditProfileActivity.this));
                }
            }
        });
    }

    private DialogInterface.OnClickListener photoOptionsListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // which is the index of the tapped item in R.array.photo_options.
            if (which == 0) {
                // The camera path goes through the permission check first; launchCamera runs only
                // once CAMERA is granted.
                requestCameraPermission();
            } else if (which == 1) {
                Intent pickPhoto = new Intent(Intent.ACTION_PICK,
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                pickPhoto.setType("image/*");
                // The chooser's result comes back under REQUEST_GALLERY in onActivityResult.
                startActivityForResult(Intent.createChooser(pickPhoto, getString(R.string.select_picture)), BundleUtils.REQUEST_GALLERY);
            }
        }
    };

    private void deleteTempFile() {
        if (photoFile != null) {
            // photoFile is not cleared afterwards, so a later call tries to delete the same path
            // again.
            photoFile.delete();
        }
    }

    /**
     * Fetches the private profile after a photo upload and caches it with UserUtils.setUser. It
     * reuses the progress dialog that uploadPhoto left open and dismisses it on success or
     * failure.
     */
    private void refreshProfile() {
        SessionUtils.validateSession(this, progressDialog, new SessionUtils.Callback() {
            @Override
            public void onSessionValid() {
                if (!isFinishing()) {
                    VolleyHelper.getInstance(EditProfileActivity.this).addToRequestQueue(
                        RequestHelper.getInstance(EditProfileActivity.this).BuildGetUserPrivateProfileRequest(SessionUtils.getAccessToken(EditProfileActivity.this), new Response.Listener() {
                            @Override
                            public void onResponse(Object response) {
                                handleUser((User) response);
                            }

                            public void handleUser(User newUser) {
                                if (!isFinishing()) {
                                    progressDialog.dismiss();

                                    UserUtils.setUser(EditProfileActivity.this, newUser);
                                }
                            }
                        }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                if (!isFinishing()) {
                                    progressDialog.dismiss();

                                    ErrorHelper.handleError(EditProfileActivity.this, error);
                                }
                            }
                        }).setTag(EditProfileActivity.this));
                }
            }
        });
    }

    /**
     * Sends the edited User. On success it caches the server's copy, confirms with a toast and
     * finishes the activity. On failure the dialog closes and the form stays open with the user's
     * input.
     */
    private void saveProfile(final User editedUser) {
        progressDialog = DialogUtils.BuildProgressDialog(this);
        progressDialog.show();

        SessionUtils.validateSession(this, progressDialog, new SessionUtils.Callback() {
            @Override
            public void onSessionValid() {
                if (!isFinishing()) {
                    VolleyHelper.getInstance(EditProfileActivity.this).addToRequestQueue(
                        RequestHelper.getInstance(EditProfileActivity.this).BuildUpdateUserRequest(SessionUtils.getAccessToken(EditProfileActivity.this), editedUser, new Response.Listener() {
                            @Override
                            public void onResponse(Object response) {
                                handleUser((User) response);
                            }

                            public void handleUser(User newUser) {
                                if (!isFinishing()) {
                                    progressDialog.dismiss();

                                    UserUtils.setUser(EditProfileActivity.this, newUser);
                                    Toast.makeText(EditProfileActivity.this, getString(R.string.profile_saved), Toast.LENGTH_SHORT).show();

                                    finish();
                                }
                            }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            if (!isFinishing()) {
                                progressDialog.dismiss();

                                ErrorHelper.handleError(EditProfileActivity.this, error, null);
                            }
                        }
                    }).setTag(EditProfileActivity.this));
                }
            }
        });
    }

    private void requestCameraPermission() {
        // When the permission is missing, a rationale dialog comes first if the system asks for
        // one, and the request is sent from its OK button. Request code 0 is the one
        // onRequestPermissionsResult handles. With the permission already granted, the camera
        // opens at once.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
                new AlertDialog.Builder(EditProfileActivity.this)
                    .setTitle(getString(R.string.camera_requested))
                    .setMessage(getString(R.string.dr_permission_camera_rational))
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ActivityCompat.requestPermissions(EditProfileActivity.this, new String[] {Manifest.permission.CAMERA}, 0);
                        }
                    }).show();
            } else {
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.CAMERA}, 0);
            }
        } else {
            launchCamera();
        }
    }

    /**
     * Phone numbers offered through this callback are not used on this screen.
     */
    @Override
    public void onPhoneNumberRetrieved(String phone) {

    }

    @Override
    public void onCountrySelected(String countryISO) {
        // Only the watcher of the country chosen last formats the number.
        phoneNumberView.mEditText.removeTextChangedListener(phoneFormattingWatcher);
        // The PhoneNumberFormattingTextWatcher constructor that takes a country code exists only
        // from Lollipop on. Older releases use the one that formats for the device's default
        // locale.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            phoneFormattingWatcher = new PhoneNumberFormattingTextWatcher(countryISO);
        } else {
            phoneFormattingWatcher = new PhoneNumberFormattingTextWatcher();
        }
        phoneNumberView.mEditText.addTextChangedListener(phoneFormattingWatcher);

        // The hint shows the chosen country's example number in its own format. getExampleNumber
        // returns null for an unknown region, and then the previous hint stays.
        Phonenumber.PhoneNumber phoneNumber = PhoneNumberUtil.getInstance().getExampleNumber(countryISO);

        if (phoneNumber != null && phoneNumber.hasNationalNumber() && !TextUtils.isEmpty(countryISO)) {
            String formattedNumber = PhoneNumberUtil.getInstance().formatInOriginalFormat(phoneNumber, countryISO);
            phoneNumberView.mEditText.setHint(formattedNumber);
        }

        // Setting the current text again runs it through the new watcher, so an existing number is
        // reformatted for the chosen country.
        if (!TextUtils.isEmpty(phoneNumberView.mEditText.getText().toString())) {
            phoneNumberView.mEditText.setText(phoneNumberView.mEditText.getText().toString());
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request code 0: camera permission
        switch (requestCode) {
            case 0:
                // Checking the array length first protects the read of grantResults[0]. An empty
                // result, as when the request is interrupted, counts as denied.
                if (permissions.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    launchCamera();
                } else {
                    Toast.makeText(EditProfileActivity.this, getString(R.string.dr_permission_camera_profile_denied), Toast.LENGTH_LONG).show();
                }
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Cancels every queued request tagged with this activity, so none of their listeners run
        // after it is destroyed.
        if (VolleyHelper.getInstance(this).getRequestQueue() != null) {
            VolleyHelper.getInstance(this).getRequestQueue().cancelAll(this);
        }
    }
}
