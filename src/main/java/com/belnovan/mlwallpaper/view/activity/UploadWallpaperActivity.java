/*
 * Lets a user pick an image from the device, tag it with one category from a spinner, upload it to
 * Firebase Storage, and then record its download URL under the "Backgrounds" node of Firebase
 * Realtime Database. onCreate wires the views, and tapping the image opens a system chooser.
 * onActivityResult keeps the picked URI and shows a preview. The Upload button starts an
 * asynchronous storage upload whose success callback fetches the download URL, pushes a
 * WallpaperItem and closes the screen. The methods share state through fields: mFilePathUri must
 * be set by a pick before uploading, and categoryType is refreshed from the spinner by
 * getUploadInfo.
 */
package com.belnovan.mlwallpaper.view.activity;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Toast;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.OnProgressListener;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.belnovan.mlwallpaper.R;
import com.belnovan.mlwallpaper.model.WallpaperItem;

import java.util.ArrayList;
import java.util.List;

public class UploadWallpaperActivity extends AppCompatActivity {
    private ImageView imageView;
    private Button btnUpload,btnCancel;
    private Spinner category;
    Toolbar toolbar;

    StorageReference mStorageReference;
    /**
     * Assigned in uploadWallpaper before the upload starts, and read later inside the nested
     * download-URL callback.
     */
    DatabaseReference mDatabaseReference;
    /**
     * Created once in onCreate and reused. It is shown when an upload starts and dismissed on
     * either storage success or storage failure.
     */
    ProgressDialog mProgress;
    /**
     * Stays null until onActivityResult accepts a picked image. uploadWallpaper refuses to run
     * while it is null.
     */
    Uri mFilePathUri;
    Long mDate,mphoto;
    /**
     * Folder prefix for uploaded objects; uploadWallpaper appends a millisecond timestamp and an
     * extension to it.
     */
    String mStoragePath = "All_Image_Uploads/";
    String mDatabasePath = "Backgrounds";
    /**
     * Two-digit code written by getUploadInfo. It stays null until a spinner label matches one of
     * its cases.
     */
    String categoryType;
    /**
     * Sent with the chooser intent and checked in onActivityResult, so only results from that
     * request are handled.
     */
    int IMAGE_REQUEST_CODE = 5;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upload_wallpaper);

        imageView = findViewById(R.id.image_upload);
        btnCancel = findViewById(R.id.btn_cancel_upload);
        btnUpload = findViewById(R.id.btn_upload);
        category = findViewById(R.id.category_upload);
        toolbar = findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);
        // Turns on the toolbar's Up arrow; its navigation click is wired below to the same close
        // listener as Cancel.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        // Shared by the Up arrow and the Cancel button; it closes the screen without uploading
        // anything.
        View.OnClickListener close = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        };
        toolbar.setNavigationOnClickListener(close);
        btnCancel.setOnClickListener(close);



        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setType("image/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);
                startActivityForResult(Intent.createChooser(intent,"select image"), IMAGE_REQUEST_CODE);

            }
        });


        mProgress = new ProgressDialog(this);
        btnUpload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // uploadWallpaper only starts the asynchronous upload and returns, so
                // getUploadInfo then refreshes categoryType from the current spinner selection.
                // The storage success callback runs after this handler, so it reads the refreshed
                // value.
                uploadWallpaper();
                getUploadInfo();
            }
        });

        // loadCategory must come first because getUploadInfo reads the spinner's selection. With
        // the adapter set, the first item "Fanny" is selected, so categoryType starts as "01".
        loadCategory();
        getUploadInfo();
    }

    /**
     * Fills the spinner with 74 fixed labels. Their order mirrors the codes in getUploadInfo: the
     * label at position i maps to the two-digit code i+1. Each label must stay
     * character-for-character identical to its case there, including the lowercase ones such as
     * "kagura".
     */
    private void loadCategory() {
        List<String> categories = new ArrayList<String>();
        categories.add("Fanny");
        categories.add("Alucard");
        categories.add("Helcurt");
        categories.add("Gusion");
        categories.add("Lancelot");
        categories.add("Harley");
        categories.add("Roger");
        categories.add("Bruno");
        categories.add("Saber");
        categories.add("Cyclop");
        categories.add("Natalia");
        categories.add("Hayabuza");
        categories.add("kagura");
        categories.add("Balmon");
        categories.add("Gord");
        categories.add("Gatotkaca");
        categories.add("Moskov");
        categories.add("Chou");
        categories.add("Zilong");
        categories.add("Clint");
        categories.add("Karrie");
        categories.add("Martis");
        categories.add("Johnson");
        categories.add("Alice");
        categories.add("Minotaur");
        categories.add("Thamuz");
        categories.add("Nana");
        categories.add("Miya");
        categories.add("Leomord");
        categories.add("Hanabi");
        categories.add("Akai");
        categories.add("Franco");
        categories.add("Lunox");
        categories.add("Odette");
        categories.add("Vexana");
        categories.add("Kadita");
        categories.add("Hylos");
        categories.add("Harith");
        categories.add("Claude");
        categories.add("Beleric");
        categories.add("Aldous");
        categories.add("Karina");
        categories.add("Jawhead");
        categories.add("Selena");
        categories.add("Hilda");
        categories.add("Estes");
        categories.add("Angela");
        categories.add("Vale");
        categories.add("Kaja");
        categories.add("Rafeala");
        categories.add("ChangE");
        categories.add("uranus");
        categories.add("Ruby");
        categories.add("Freya");
        categories.add("Alpha");
        categories.add("Grock");
        categories.add("Argus");
        categories.add("Valir");
        categories.add("Zhask");
        categories.add("Phasar");
        categories.add("Lolita");
        categories.add("irithel");
        categories.add("Diggie");
        categories.add("Bane");
        categories.add("Aurora");
        categories.add("Lesly");
        categories.add("layla");
        categories.add("Lapu-Lapu");
        categories.add("Tigreal");
        categories.add("Yi-Sun-Shin");
        categories.add("Eudora");
        categories.add("Hanzo");
        categories.add("New 1");
        categories.add("New 2");

        // simple_spinner_item draws the closed spinner, and the dropdown resource draws each row
        // of the open list.
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, categories);
        dataAdapter.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);
        category.setAdapter(dataAdapter);
    }

    /**
     * Runs one independent if per label with no else, so all 74 comparisons run on every call.
     * Labels are unique, so at most one branch assigns. For example, "Gusion" sets "04" and "New
     * 2" sets "74". If no label matches, categoryType keeps whatever value it had before.
     */
    private void getUploadInfo() {

        // String.valueOf turns a null selection into the text "null", which matches no case, so
        // categoryType is left unchanged instead of throwing.
        String item = String.valueOf(category.getSelectedItem());

        if (item.equals("Fanny")){
            categoryType = "01";
        }if (item.equals("Alucard")){
            categoryType = "02";
        }if (item.equals("Helcurt")){
            categoryType = "03";
        }if (item.equals("Gusion")){
            categoryType = "04";
        }if (item.equals("Lancelot")){
            categoryType = "05";
        }if (item.equals("Harley")){
            categoryType = "06";
        }if (item.equals("Roger")){
            categoryType = "07";
        }if (item.equals("Bruno")){
            categoryType = "08";
        }if (item.equals("Saber")){
            categoryType = "09";
        }if (item.equals("Cyclop")){
            categoryType = "10";
        }if (item.equals("Natalia")){
            categoryType = "11";
        }if (item.equals("Hayabuza")){
            categoryType = "12";
        }if (item.equals("kagura")){
            categoryType = "13";
        }if (item.equals("Balmon")){
            categoryType = "14";
        }if (item.equals("Gord")){
            categoryType = "15";
        }if (item.equals("Gatotkaca")){
            categoryType = "16";
        }if (item.equals("Moskov")){
            categoryType = "17";
        }if (item.equals("Chou")){
            categoryType = "18";
        }if (item.equals("Zilong")){
            categoryType = "19";
        }if (item.equals("Clint")){
            categoryType = "20";
        }if (item.equals("Karrie")){
            categoryType = "21";
        }if (item.equals("Martis")){
            categoryType = "22";
        }if (item.equals("Johnson")){
            categoryType = "23";
        }if (item.equals("Alice")){
            categoryType = "24";
        }if (item.equals("Minotaur")){
            categoryType = "25";
        }if (item.equals("Thamuz")){
            categoryType = "26";
        }if (item.equals("Nana")){
            categoryType = "27";
        }if (item.equals("Miya")){
            categoryType = "28";
        }if (item.equals("Leomord")){
            categoryType = "29";
        }if (item.equals("Hanabi")){
            categoryType = "30";
        }if (item.equals("Akai")){
            categoryType = "31";
        }if (item.equals("Franco")){
            categoryType = "32";
        }if (item.equals("Lunox")){
            categoryType = "33";
        }if (item.equals("Odette")){
            categoryType = "34";
        }if (item.equals("Vexana")){
            categoryType = "35";
        }if (item.equals("Kadita")){
            categoryType = "36";
        }if (item.equals("Hylos")){
            categoryType = "37";
        }if (item.equals("Harith")){
            categoryType = "38";
        }if (item.equals("Claude")){
            categoryType = "39";
        }if (item.equals("Beleric")){
            categoryType = "40";
        }if (item.equals("Aldous")){
            categoryType = "41";
        }if (item.equals("Karina")){
            categoryType = "42";
        }if (item.equals("Jawhead")){
            categoryType = "43";
        }if (item.equals("Selena")){
            categoryType = "44";
        }if (item.equals("Hilda")){
            categoryType = "45";
        }if (item.equals("Estes")){
            categoryType = "46";
        }if (item.equals("Angela")){
            categoryType = "47";
        }if (item.equals("Vale")){
            categoryType = "48";
        }if (item.equals("Kaja")){
            categoryType = "49";
        }if (item.equals("Rafeala")){
            categoryType = "50";
        }if (item.equals("ChangE")){
            categoryType = "51";
        }if (item.equals("uranus")){
            categoryType = "52";
        }if (item.equals("Ruby")){
            categoryType = "53";
        }if (item.equals("Freya")){
            categoryType = "54";
        }if (item.equals("Alpha")){
            categoryType = "55";
        }if (item.equals("Grock")){
            categoryType = "56";
        }if (item.equals("Argus")){
            categoryType = "57";
        }if (item.equals("Valir")){
            categoryType = "58";
        }if (item.equals("Zhask")){
            categoryType = "59";
        }if (item.equals("Phasar")){
            categoryType = "60";
        }if (item.equals("Lolita")){
            categoryType = "61";
        }if (item.equals("irithel")){
            categoryType = "62";
        }if (item.equals("Diggie")){
            categoryType = "63";
        }if (item.equals("Bane")){
            categoryType = "64";
        }if (item.equals("Aurora")){
            categoryType = "65";
        }if (item.equals("Lesly")){
            categoryType = "66";
        }if (item.equals("layla")){
            categoryType = "67";
        }if (item.equals("Lapu-Lapu")){
            categoryType = "68";
        }if (item.equals("Tigreal")){
            categoryType = "69";
        }if (item.equals("Yi-Sun-Shin")){
            categoryType = "70";
        }if (item.equals("Eudora")){
            categoryType = "71";
        }if (item.equals("Hanzo")){
            categoryType = "72";
        }if (item.equals("New 1")){
            categoryType = "73";
        }if (item.equals("New 2")){
            categoryType = "74";
        }
    }

    /**
     * Asks the content resolver for the URI's MIME type and maps it to a file extension through
     * MimeTypeMap, for example "image/jpeg" to "jpg".
     */
    private String getFileExtension(Uri uri){
        ContentResolver resolver = getContentResolver();
        MimeTypeMap map = MimeTypeMap.getSingleton();
        return map.getExtensionFromMimeType(resolver.getType(uri));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled pick, or a result without data or URI, leaves both mFilePathUri and the
        // preview unchanged.
        if (requestCode == IMAGE_REQUEST_CODE && resultCode == RESULT_OK && data!=null
                && data.getData()!= null) {

            // Stored before decoding, so a URI whose bitmap fails to load below is still kept for
            // upload.
            mFilePathUri = data.getData();
            try {
                // Decodes the whole picked image into a Bitmap just for the preview. Any exception
                // from the decode is shown as a toast.
                Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), mFilePathUri);
                imageView.setImageBitmap(bitmap);
            }
            catch (Exception e){
                Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Uploads the picked file to the fixed path images/rivers.jpg, so every call writes the same
     * storage object. On success it fetches that object's download URL and shows it in a toast.
     */
    private void testUpload(){

        StorageReference storageReference = FirebaseStorage.getInstance().getReference();

        storageReference.child("images/rivers.jpg").putFile(mFilePathUri)
                .addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                    @Override
                    public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {

                        taskSnapshot.getStorage().getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>() {
                            @Override
                            public void onSuccess(Uri downloadUri) {
                                Toast.makeText(getApplicationContext(), "upload successfully "+downloadUri, Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception exception) {
                    }
                });

    }

    /**
     * Uploads the picked image to storage, then asks for its download URL, then writes a database
     * record and closes the screen. Each step starts only from the previous step's success
     * callback.
     */
    private void uploadWallpaper() {


        // With no picked image, nothing is uploaded and only an error toast is shown.
        if (mFilePathUri != null){
            mProgress.setTitle("Image is uploading...");
            mProgress.show();
            StorageReference storageReference = FirebaseStorage.getInstance().getReference();
            // Kept in a field so the nested download-URL callback can push the record under
            // "Backgrounds".
            mDatabaseReference = FirebaseDatabase.getInstance().getReference(mDatabasePath);


            // The object name is the prefix plus the current milliseconds plus the extension. For
            // example, time 1000 with a JPEG gives "All_Image_Uploads/1000.jpg".
            storageReference.child(mStoragePath + System.currentTimeMillis() + "." + getFileExtension(mFilePathUri))
                    .putFile(mFilePathUri)
                    .addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                        @Override
                        public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                            // Copied here so the later download-URL callback uses the category as
                            // it stood when the storage upload succeeded.
                            String categoryCode = categoryType;
                            // Subtracting the current time means a later upload yields a smaller
                            // number. For example, time 1000 gives "99999999999998999" and time
                            // 2000 gives "99999999999997999".
                            String date = String.valueOf(99999999999999999L-System.currentTimeMillis());

                            // The dialog closes as soon as the bytes are stored, before the
                            // download URL has been fetched.
                            mProgress.dismiss();
                            taskSnapshot.getStorage().getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>() {
                                @Override
                                public void onSuccess(Uri downloadUri) {
                                    String imageUrl = String.valueOf(downloadUri);
                                    Toast.makeText(getApplicationContext(), "upload successfully", Toast.LENGTH_SHORT).show();

                                    // push().getKey() generates a new unique child key without
                                    // writing anything. setValue then stores the WallpaperItem
                                    // (URL, category code, derived date, 0L) under that key.
                                    String photoKey = mDatabaseReference.push().getKey();
                                    WallpaperItem photoUpload = new WallpaperItem(imageUrl,categoryCode,date,0L);
                                    mDatabaseReference.child(photoKey).setValue(photoUpload);

                                    // The screen closes right after the write is queued; the
                                    // result of setValue is not awaited.
                                    finish();
                                }
                            }).addOnFailureListener(new OnFailureListener() {
                                @Override
                                public void onFailure(@NonNull Exception e) {
                                    // Failure to fetch the download URL only shows a toast: the
                                    // stored file stays, no record is written, and the screen
                                    // stays open.
                                    Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
                                }
                            });


                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            // Dismissing here keeps the progress dialog from staying on screen
                            // after a failed upload.
                            mProgress.dismiss();
                            Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    })
                    .addOnProgressListener(new OnProgressListener<UploadTask.TaskSnapshot>() {
                        @Override
                        public void onProgress(UploadTask.TaskSnapshot taskSnapshot) {
                            // Only resets the dialog title on each progress event; no byte count
                            // or percentage is shown.
                            mProgress.setTitle("uploading...");
                        }
                    });
        }
        else {
            // Reached only when no image has been picked yet.
            Toast.makeText(getApplicationContext(), "ERROE UPLOAD", Toast.LENGTH_SHORT).show();
        }
    }
}
