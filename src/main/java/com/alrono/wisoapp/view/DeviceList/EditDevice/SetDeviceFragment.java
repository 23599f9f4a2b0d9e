/*
 * Lets the user name a device and attach a photo to it, and saves the device record through the
 * database helper when the fragment pauses or a new photo arrives. onCreate picks the device from
 * the arguments, and onCreateView fills the name field and shows either the stored photo or a
 * blinking placeholder. A photo comes from the album picker or the camera through
 * onActivityResult, which saves a copy of the bitmap and puts its path on the device. Storage
 * permission uses request code 104, and its result arrives as a PermissionResultEvent over
 * EventBus. A counter kept in preferences decides whether the user is offered a retry or the app
 * settings page.
 */
package com.alrono.wisoapp.view.DeviceList.EditDevice;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.EditText;
import android.widget.ImageView;

import com.androidquery.AQuery;
import com.alrono.wisoapp.Util.BitmapUtils;
import com.alrono.wisoapp.Util.event.PermissionResultEvent;
import com.alrono.wisoapp.framework.AppFramework;
import com.alrono.wisoapp.framework.database.Device;
import com.alrono.wisoapp.framework.database.DatabaseHelper;
import com.directau.fyndralert.R;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class SetDeviceFragment extends Fragment {

    /**
     * These are request codes for startActivityForResult, and onActivityResult routes on them, so
     * they must differ from each other and from 104, which is used for permissions and settings.
     */
    public static final int REQUEST_PICK_IMAGE = 3003;
    public static final int REQUEST_IMAGE_CAPTURE = 3004;
    private View view;
    private ImageView photoBtn;
    private Device device;
    private AQuery aq;
    /**
     * Path of the latest photo file: createImageFile sets it before the camera starts, and
     * onActivityResult reads it back. onSaveInstanceState keeps it so that a fragment recreated
     * while the camera app runs can still find the file.
     */
    private String currentPhotoPath;
    /**
     * Counts the storage permission requests made so far, mirrored in preferences under
     * CAMERA_PERMISSION_COUNT; only pickImageFromAlbum reloads it from there.
     */
    private int mStoragePermissionCount;

    private static final String CAMERA_PERMISSION_COUNT = "camera_permission_count";
    private SharedPreferences sp;

    /**
     * Held so that an open rationale dialog can be dismissed before a new one is shown and when
     * the fragment pauses.
     */
    private AlertDialog mRationalDialog;
    private boolean mNeedWizard;


    /**
     * The null check matters because onActivityResult passes photoBtn, which is assigned only in
     * onCreateView.
     */
    private void clearButtonAnimation(View btn) {
        if (btn!=null)
            btn.clearAnimation();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_set_device, container, false);
        // Registration is what delivers PermissionResultEvent to onEventMainThread; onDestroyView
        // undoes it, so a page view made again registers again.
        EventBus.getDefault().register(this);
        // AQuery is rooted at the page view, so the ids below resolve inside this layout.
        aq = new AQuery(getActivity(), view);

        aq.id(R.id.text_topic).text(R.string.str_default_device_name);

        // AQuery binds the click by method name, so onClickDevicePhoto must keep its name and its
        // public (View) signature.
        aq.id(R.id.btn_device_photo).clicked(this, "onClickDevicePhoto");

        if (device.deviceType!=null && device.deviceType.contains("Safety Companion")) {

        }

        EditText editText = aq.id(R.id.edit_device_name).getEditText();
        // Default product names are replaced by the app's own default name
        if ("WISO".equals(device.deviceName) || "SafSmart Whistle".equals(device.deviceName) || "Safety Companion".equals(device.deviceName)
                || "PanicSaf".equals(device.deviceName)
                || "TrendSaf".equals(device.deviceName)
                || "WHSTLR".equals(device.deviceName)) {
            // The placeholder name goes into the device as well as the hint, so onPause saves it
            // even when the user types nothing.
            editText.setHint("FYNDR ALERT");
            device.deviceName = "FYNDR ALERT";
        } else {
            editText.setText(device.deviceName);
        }

        photoBtn = (ImageView)aq.id(R.id.img_device_photo_default).getView();

        // A non-empty stored path shows the saved snapshot and hides the placeholder; a null or
        // empty path hides the photo view and starts the placeholder blinking instead.
        if (null!=device.photoPath && device.photoPath.length()>0)
        {
            Bitmap photo = BitmapUtils.loadSnapshot(device.photoPath);

            aq.id(R.id.img_device_photo).image(photo);
            photoBtn.clearAnimation();
            photoBtn.setVisibility(View.INVISIBLE);
        }
        else
        {
            aq.id(R.id.img_device_photo).visibility(View.INVISIBLE);
            photoBtn.setVisibility(View.VISIBLE);
            // Fades from 10% to full opacity over one second and repeats without end, until
            // clearButtonAnimation stops it once a photo is chosen.
            AlphaAnimation anim = new AlphaAnimation(0.1f, 1.0f);
            anim.setDuration(1000); // You can manage the blinking time with this parameter
            anim.setStartOffset(0);
            anim.setRepeatCount(Animation.INFINITE);
            photoBtn.startAnimation(anim);
        }

        if (device.blocked) {
            BitmapUtils.grayscale(view, false);
        }

        return view;
    }

    /**
     * The arguments must hold edit_type and, unless edit_type is 1, device_mac_address, because
     * onCreate reads them from getArguments() without a null check.
     */
    public static SetDeviceFragment newInstance(Bundle args) {
        SetDeviceFragment fragment = new SetDeviceFragment();
        fragment.setArguments(args);
        return fragment;
    }


    public void onClickDevicePhoto(View btn) {
        CharSequence[] items;
        // The camera entry is added only after the album entry, so index 0 always means album and
        // index 1 can only be picked when a camera exists.
        Boolean hasCamera = getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
        if (hasCamera)
            items = new CharSequence[]{getActivity().getResources().getString(R.string.str_photo_album),
                getActivity().getResources().getString(R.string.str_camera)};
        else
            items = new CharSequence[]{getActivity().getResources().getString(R.string.str_photo_album)};

        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getActivity());
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        pickImageFromAlbum();
                        break;
                    case 1:
                        dispatchTakePictureIntent();
                    default:
                        break;
                }
            }
        });
        builder.show();
    }


    /**
     * createTempFile adds a unique part after the timestamp prefix, so two captures in the same
     * second still get separate files. The path is stored in currentPhotoPath for the camera
     * result.
     */
    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "WISO_JPEG_" + timeStamp + "_";
        File storageDir = getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );

        currentPhotoPath = image.getAbsolutePath();
        return image;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the camera target path saved by onSaveInstanceState.
        if(savedInstanceState != null) {
            currentPhotoPath = savedInstanceState.getString("photo_path");
        }
        // An edit_type of 1 works on the manager's new temporary device; any other value loads the
        // existing device by the MAC address in the arguments.
        if (getArguments().getInt("edit_type") == 1) {
            device = AppFramework.getBleDeviceManager().getNewTmpDevice();
        } else {
            device = AppFramework.getBleDeviceManager().getDevice(getArguments().getString("device_mac_address"));
        }
        mNeedWizard = getArguments().containsKey("is_wizard")? getArguments().getBoolean("is_wizard"):false;

        sp = getActivity().getApplicationContext().getSharedPreferences("wiso", Context.MODE_PRIVATE);
    }

    @Override
    public void onPause() {
        super.onPause();

        // An empty name field keeps the current name, so clearing the text never saves a blank
        // name.
        if (aq.id(R.id.edit_device_name).getEditText().getText().toString().length() > 0)
            device.deviceName = aq.id(R.id.edit_device_name).getEditText().getText().toString();

        if (mRationalDialog != null) {
            mRationalDialog.dismiss();
        }

        // Saving on every pause means that leaving the page is enough to keep the typed name; each
        // call passes the same device object.
        AppFramework.getDatabaseHelper().insertDevice(device);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (currentPhotoPath != null) {
            outState.putString("photo_path", currentPhotoPath);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with the register call in onCreateView, so events stop once the view is gone.
        EventBus.getDefault().unregister(this);
    }

    private void dispatchTakePictureIntent() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(getActivity().getPackageManager()) != null) {
            // Create the File where the photo should go
            File photoFile = null;
            try {
                photoFile = createImageFile();
            } catch (IOException ex) {
                // Error occurred while creating the File
                ex.printStackTrace();
            }
            // Continue only if the File was successfully created
            if (photoFile != null) {
                Uri photoURI = Uri.fromFile(photoFile);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                        photoURI);
                // The fragment's own startActivityForResult is used, so the result comes back to
                // this fragment's onActivityResult with REQUEST_IMAGE_CAPTURE.
                startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The album result loads the picked content URI through getSnapshot and saves a copy with
        // saveBitmap. It swaps the photo in for the placeholder and writes the new path to the
        // database at once rather than waiting for onPause.
        if (requestCode == REQUEST_PICK_IMAGE && resultCode == Activity.RESULT_OK) {
            if (data != null) {
                Bitmap bitmap= BitmapUtils.getSnapshot(getActivity(),data.getData(),200);
                currentPhotoPath = BitmapUtils.saveBitmap(getActivity(), bitmap);
                aq.id(R.id.img_device_photo).image(bitmap);
                aq.id(R.id.img_device_photo).visibility(View.VISIBLE);
                clearButtonAnimation(photoBtn);
                aq.id(R.id.img_device_photo_default).visibility(View.INVISIBLE);

                device.photoPath = currentPhotoPath;
                AppFramework.getDatabaseHelper().insertDevice(device);
            }
        } else if (requestCode == REQUEST_IMAGE_CAPTURE && resultCode == Activity.RESULT_OK) {
            // The camera result carries no data. The photo is read from currentPhotoPath, which
            // createImageFile set before launch, and is first announced to the media scanner. A
            // saved copy's path then replaces currentPhotoPath.
            galleryAddPic();
            Bitmap bitmap= BitmapUtils.getSnapshot(currentPhotoPath,200);
            currentPhotoPath = BitmapUtils.saveBitmap(getActivity(), bitmap);

            aq.id(R.id.img_device_photo).image(bitmap);
            aq.id(R.id.img_device_photo).visibility(View.VISIBLE);
            clearButtonAnimation(photoBtn);
            aq.id(R.id.img_device_photo_default).visibility(View.INVISIBLE);

            device.photoPath = currentPhotoPath;
            AppFramework.getDatabaseHelper().insertDevice(device);
        } else if (requestCode == 104) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (getActivity().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    dispatchTakePictureIntent();
                }
            } else
                dispatchTakePictureIntent();
        }
    }

    private void galleryAddPic() {
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        // If currentPhotoPath is null, new File throws NullPointerException; catching it skips
        // only the media scan.
        try {
            File f = new File(currentPhotoPath);
            Uri contentUri = Uri.fromFile(f);
            mediaScanIntent.setData(contentUri);
            getActivity().sendBroadcast(mediaScanIntent);
        } catch(NullPointerException e) {
            e.printStackTrace();
        }

    }

    private void pickImageFromAlbum() {
        // From Android 6.0 on, storage permission must be checked at runtime; below that it is
        // granted at install time, so the picker opens directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (getActivity().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                Intent intent = new Intent(Intent.ACTION_PICK,
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                startActivityForResult(intent, REQUEST_PICK_IMAGE);

            } else {
                // The count is reloaded so that requests from earlier sessions also count. With 0
                // or 1 prior requests the system dialog is asked for again; from 2 on, the
                // rationale points to app settings instead.
                mStoragePermissionCount = sp.getInt(CAMERA_PERMISSION_COUNT, 0);
                if (mStoragePermissionCount < 2) {
                    requestStoragePermission();
                } else {
                    showPermissionRational(false);
                }
            }
        } else {
            Intent intent = new Intent(Intent.ACTION_PICK,
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            startActivityForResult(intent, REQUEST_PICK_IMAGE);
        }
    }

    /**
     * When canRetry is true, the positive button asks the system again; when false, it opens this
     * app's details page in settings with code 104. The click handler re-checks getActivity()
     * because the dialog can still be clicked after the fragment detaches.
     */
    private void showPermissionRational(final boolean canRetry) {
        if (getActivity() == null)
            return;

        // Dismissing the previous dialog keeps only one rationale on screen.
        if (mRationalDialog != null) {
            mRationalDialog.dismiss();
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(getActivity().getResources().getString(R.string.str_permission_storage))
                .setPositiveButton(canRetry ? getActivity().getResources().getString(R.string.str_permission_retry): getActivity().getResources().getString(R.string.str_permission_setting), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        if (getActivity() == null)
                            return;

                        if (canRetry) {
                            requestStoragePermission();
                        } else {
                            Intent intent = new Intent();
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
                            intent.setData(uri);
                            getActivity().startActivityForResult(intent, 104);
                        }
                    }
                })

                .setNegativeButton(getActivity().getResources().getString(R.string.str_cancel), null);
        mRationalDialog = builder.create();
        mRationalDialog.show();
    }


    /**
     * EventBus calls this on the main thread for each PermissionResultEvent posted while the
     * fragment is registered, and only code 104 is handled. For example, after the first denial
     * the counter is 1, so a Retry dialog appears; the second request raises it to 2, and a denial
     * then offers Settings. On a grant it goes back through pickImageFromAlbum, which checks
     * storage permission again before opening the picker.
     */
    public void onEventMainThread(PermissionResultEvent event) {
        if (event.requestCode == 104) {
            // Any granted permission counts as granted
            boolean permissionGranted = false;
            // The loop stops at the first grant. An empty grantResults array leaves the flag
            // false, so the rationale is shown.
            for (int i = 0; i < event.grantResults.length; i++) {
                if (event.grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    permissionGranted = true;
                } else {
                    permissionGranted = false;
                }

                if (permissionGranted) {
                    break;
                }
            }

            if (!permissionGranted) {
                if (mStoragePermissionCount < 2) {
                    showPermissionRational(true);
                } else {
                    showPermissionRational(false);
                }
            } else {
                pickImageFromAlbum();
            }
        }

    }

    /**
     * Asks for camera and storage together under code 104 and raises the saved counter on every
     * request made, whatever the user answers; apply() writes the preference in the background.
     */
    private void requestStoragePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                getActivity().requestPermissions(new String[]{Manifest.permission.CAMERA,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE}, 104);
                mStoragePermissionCount += 1;
                sp.edit().putInt(CAMERA_PERMISSION_COUNT, mStoragePermissionCount).apply();
            } catch (SecurityException e) {
                e.printStackTrace();
            }
        }
    }
}
