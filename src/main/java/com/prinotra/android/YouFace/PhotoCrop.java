/*
 * Lets the user load a photo, rotate or flip it, choose a crop mode and save the cropped result
 * for the calling activity. The photo comes from the intent's data URI, then from a "PhotoFile"
 * path extra, and otherwise from a gallery pick. It is decoded on a background task and shown in
 * an MCropView. The rotate, flip and crop buttons all work on the shared bitmap field. Saving
 * writes a PNG to a fixed cache file, returns that path in the "FilePath" extra and finishes the
 * activity. Both background tasks use the same lazily created progress dialog.
 */
package com.prinotra.android.YouFace;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.photo.prettymakeup.photoeditor.snappycamera.R;
import com.prinotra.android.YouFace.libapi.AdsMgr;
import com.prinotra.android.YouFace.libapi.BitmapHelper;
import com.prinotra.android.YouFace.libapi.Log;
import com.prinotra.android.YouFace.libapi.UriToUrl;

//======================================================================================================================
public class PhotoCrop extends Activity {
    /**
     * Set in onCreate and used as the Context for the crop view, the background loader, toasts and
     * the ads call, so it must be assigned before initViews runs.
     */
    public static PhotoCrop instance;

    /**
     * The working photo that rotate, flip and crop act on; a successful load or rotation replaces
     * it.
     */
    private Bitmap bitmap = null;

    /**
     * Its view tag holds the mode button that is currently highlighted, which lets each mode
     * button reset the previous one.
     */
    private MCropView cropView = null;

    /**
     * One fixed file in the app cache directory, so every save overwrites the previous crop and
     * the same path is returned to the caller.
     */
    private String tempPath = null;

    private boolean pending = false;

    /**
     * Built on first use by showProgress and set back to null by hideProgress.
     */
    private ProgressDialog progressDialog = null;

    //------------------------------------------------------------------------------------------------------------------
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.photo_crop);

        // Must come before initViews, because initViews builds MCropView with PhotoCrop.instance.
        instance = this;
        tempPath = getCacheDir() + "/TempCrop";

        initViews();

        try {
            // Photo File URL.
            Intent intent = getIntent();
            Bundle extras = intent.getExtras();

            // The edit tool bar is made visible only when the "EditTool" extra equals "1"; any
            // other value, or no extras at all, leaves it as the layout defines it.
            String s = extras == null ? null : (String) extras.get("EditTool");
            if (s != null && s.equals("1")) {
                ViewGroup bar = (ViewGroup) findViewById(R.id.vEditTool);
                bar.setVisibility(View.VISIBLE);
            }

            // Get Photo URI.
            Uri photoURI = intent.getData();
            // A data URI wins over a path extra; with neither, the gallery picker opens with
            // request code 3010, which onActivityResult matches.
            if (photoURI != null) {
                loadPhoto(photoURI, null);
            } else {
                // Get Photo Path.
                String photoPath = extras == null ? null : (String) extras.get("PhotoFile");
                if (photoPath != null) {
                    loadPhoto(null, photoPath);
                } else {
                    startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), 3010);
                }
            }

        } catch (Exception e) {
            // Failures are only logged, so the activity stays open with an empty crop view.
            e.printStackTrace();
        }
    }

    //------------------------------------------------------------------------------------------------------------------
    public void initViews() {
        cropView = new MCropView(PhotoCrop.instance);
        ViewGroup photoLayout = (ViewGroup) findViewById(R.id.vPhotoLayout);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        photoLayout.addView(cropView, params);

        ViewGroup barBack = (ViewGroup) findViewById(R.id.vBack);
        barBack.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                PhotoCrop.this.finish();
            }
        });


        // All five mode buttons follow one pattern: restore the background of the button stored in
        // the crop view's tag, highlight this button, store it as the new tag, then pass its own
        // mode number (0 to 4) to setCropMode.
        final Button btCropXY = (Button) findViewById(R.id.btCropXY);
        btCropXY.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Button prevBT = (Button) cropView.getTag();
                if (prevBT != null) prevBT.setBackgroundResource(R.drawable.btn_menu_state);
                btCropXY.setBackgroundResource(R.drawable.btn_pressed);
                cropView.setTag(btCropXY);
                cropView.setCropMode(0);
            }
        });

        final Button btCrop00 = (Button) findViewById(R.id.btCrop00);
        btCrop00.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Button prevBT = (Button) cropView.getTag();
                if (prevBT != null) prevBT.setBackgroundResource(R.drawable.btn_menu_state);
                btCrop00.setBackgroundResource(R.drawable.btn_pressed);
                cropView.setTag(btCrop00);
                cropView.setCropMode(1);
            }
        });
        // Makes btCrop00 the current button before any click, so the first click on another mode
        // button resets btCrop00's background.
        cropView.setTag(btCrop00);

        final Button btCrop11 = (Button) findViewById(R.id.btCrop11);
        btCrop11.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Button prevBT = (Button) cropView.getTag();
                if (prevBT != null) prevBT.setBackgroundResource(R.drawable.btn_menu_state);
                btCrop11.setBackgroundResource(R.drawable.btn_pressed);
                cropView.setTag(btCrop11);
                cropView.setCropMode(2);
            }
        });

        final Button btCrop34 = (Button) findViewById(R.id.btCrop34);
        btCrop34.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Button prevBT = (Button) cropView.getTag();
                if (prevBT != null) prevBT.setBackgroundResource(R.drawable.btn_menu_state);
                btCrop34.setBackgroundResource(R.drawable.btn_pressed);
                cropView.setTag(btCrop34);
                cropView.setCropMode(3);
            }
        });

        final Button btCrop46 = (Button) findViewById(R.id.btCrop46);
        btCrop46.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Button prevBT = (Button) cropView.getTag();
                if (prevBT != null) prevBT.setBackgroundResource(R.drawable.btn_menu_state);
                btCrop46.setBackgroundResource(R.drawable.btn_pressed);
                cropView.setTag(btCrop46);
                cropView.setCropMode(4);
            }
        });

        //----
        ImageButton btRotL = (ImageButton) findViewById(R.id.btRotL);
        btRotL.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The old bitmap is recycled only after getRotate has returned a new one, so a
                // null result leaves the photo as it was; the right button uses the opposite
                // angle.
                Bitmap cBitmap = BitmapHelper.getRotate(bitmap, 90);
                if (cBitmap != null) {
                    if (bitmap != null) bitmap.recycle();
                    bitmap = cBitmap;
                    cropView.setPhoto(bitmap);
                }
            }
        });

        ImageButton btRotR = (ImageButton) findViewById(R.id.btRotR);
        btRotR.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Bitmap cBitmap = BitmapHelper.getRotate(bitmap, -90);
                if (cBitmap != null) {
                    if (bitmap != null) bitmap.recycle();
                    bitmap = cBitmap;
                    cropView.setPhoto(bitmap);
                }
            }
        });

        ImageButton btFlipH = (ImageButton) findViewById(R.id.btFlipH);
        btFlipH.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The flip result is not reassigned, so the view is only invalidated to redraw the
                // same bitmap object.
                BitmapHelper.flipH(bitmap);
                cropView.invalidate();
            }
        });

        ImageButton btFlipV = (ImageButton) findViewById(R.id.btFlipV);
        btFlipV.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                BitmapHelper.flipV(bitmap);
                cropView.invalidate();
            }
        });

        Button btCrop = (Button) findViewById(R.id.btCrop);
        btCrop.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The rect may be null, in which case saveCrop saves the whole bitmap.
                Rect cropRect = cropView.getCropRect();
                saveCrop(bitmap, cropRect);
            }
        });
    }


    //------------------------------------------------------------------------------------------------------------------
    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d("PhotoCrop", "## onResume().....");

        // Called on every resume, including the return from the gallery picker.
        AdsMgr.showAdsInsters(PhotoCrop.instance);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the 3010 pick request is handled; if the user cancels, there is no photo to crop,
        // so the activity finishes.
        if (requestCode == 3010) {
            if (resultCode == Activity.RESULT_OK) {
                Uri fileURI = data.getData();
                loadPhoto(fileURI, null);
            } else {
                finish();
            }
        }
    }

    //------------------------------------------------------------------------------------------------------------------
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every touch that reaches the activity is forwarded to the crop view; the return value
        // still comes from super.
        cropView.handleTouch(event);
        return super.onTouchEvent(event);
    }

    //------------------------------------------------------------------------------------------------------------------
    //==================================================================================================================
    public void loadPhoto(final Uri _fileURI, final String _filePath) {  // ---> AsyncTask
        Log.d("PhotoCrop", "# addNewPhoto  fileURI = " + _fileURI);

        // onPreExecute shows the dialog on the UI thread, doInBackground decodes off it, and
        // onPostExecute hands the result to showBitmap on the UI thread.
        new AsyncTask<Void, Void, Bitmap>() {
            String label = "";

            //----------------------------------------------------------------------------------------------------------
            @Override
            protected Bitmap doInBackground(Void... params) {
                return loadBitmap(params);
            }

            @Override
            protected void onPostExecute(Bitmap result) {
                showBitmap(result);
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                showProgress("Loading...  ");
            }

            //==========================================================================================================
            protected Bitmap loadBitmap(Void... params) {
                Bitmap _bitmap = null;
                try {
                    if (_fileURI != null) {
                        // The URI is used if present, otherwise the path; both decoders get the
                        // limits 1200 and 1500.
                        _bitmap = BitmapHelper.decodeBitmapFromURI(_fileURI, 1200, 1500);
                    } else {
                        _bitmap = BitmapHelper.decodeBitmapFromFile(_filePath, 1200, 1500);
                    }

                    // rotate orientation.
                    String real_path = null;
                    if (_fileURI != null) {
                        // The URI is resolved to a file path for modifyOrientation; if no path is
                        // found, that step is skipped and the bitmap is kept as decoded.
                        real_path = UriToUrl.get(PhotoCrop.instance, _fileURI);
                    } else {
                        real_path = _filePath;
                    }
                    if (real_path != null) _bitmap = BitmapHelper.modifyOrientation(_bitmap, real_path);
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any failure yields null, which showBitmap reports as an error.
                    _bitmap = null;
                }
                return _bitmap;
            }

            protected void showBitmap(Bitmap _bitmap) {
                super.onPostExecute(_bitmap);
                hideProgress();
                // A null result shows a toast and closes the activity; on success the bitmap
                // becomes the shared field that the rotate, flip and crop buttons use.
                if (_bitmap != null) {
                    bitmap = _bitmap;
                    cropView.setPhoto(bitmap);
                } else {
                    Toast.makeText(PhotoCrop.instance, "Error occurred!", Toast.LENGTH_LONG).show();
                    PhotoCrop.this.finish();
                }

            }
        }.execute();


    }

    //------------------------------------------------------------------------------------------------------------------
    public void saveCrop(final Bitmap bitmap, final Rect cropRect) {  // ---> AsyncTask
        Log.d("PhotoCrop", "# doSaveCropBitmap...");

        // The bitmap parameter hides the field, so this task works on the bitmap that was current
        // when Crop was pressed.
        new AsyncTask<Void, Void, Boolean>() {
            String label = "";

            //----------------------------------------------------------------------------------------------------------
            @Override
            protected Boolean doInBackground(Void... params) {
                return saveBitmap(params);
            }

            @Override
            protected void onPostExecute(Boolean result) {
                onSaveResult(result);
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                showProgress("Loading...  ");
            }

            //==========================================================================================================
            protected Boolean saveBitmap(Void... params) {
                try {
                    if (cropRect != null) {
                        // With a rect, only the cropped copy is written and then recycled; a null
                        // rect writes the full bitmap unchanged.
                        Bitmap cropBitmap = cropBitmap(bitmap, cropRect);
                        BitmapHelper.saveBitmapPNG(cropBitmap, tempPath);
                        cropBitmap.recycle();
                    } else {
                        BitmapHelper.saveBitmapPNG(bitmap, tempPath);
                    }

                    // True only when no exception occurred during cropping or writing.
                    return true;
                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                }
            }

            protected void onSaveResult(Boolean result) {
                super.onPostExecute(result);
                hideProgress();

                // The view is hidden before the bitmap is recycled, because a recycled bitmap can
                // no longer be drawn.
                cropView.setVisibility(View.GONE);
                bitmap.recycle();

                // On success the caller receives RESULT_OK with "FilePath" set to tempPath. On
                // failure no result is set, so the caller sees the default cancelled result. Both
                // paths finish the activity.
                if (result) {
                    Intent intent = new Intent();
                    intent.putExtra("FilePath", tempPath);
                    PhotoCrop.this.setResult(RESULT_OK, intent);
                } else {
                    Toast.makeText(PhotoCrop.instance, "Error occurred!", Toast.LENGTH_LONG).show();
                }
                PhotoCrop.this.finish();

            }
        }.execute();
    }

    //------------------------------------------------------------------------------------------------------------------
    public Bitmap cropBitmap(Bitmap bitmap, Rect cropRect) {
        // Allocates a bitmap the size of the rect with the source's config, then draws the rect's
        // region onto it at 1:1 scale. For example, the rect (100,50)-(400,450) gives a 300x400
        // bitmap whose pixel (0,0) comes from source pixel (100,50). If allocation fails, null is
        // returned.
        Bitmap croppedBitmap = null;
        try {
            int cropWidth = cropRect.width();
            int cropHeight = cropRect.height();

            croppedBitmap = Bitmap.createBitmap(cropWidth, cropHeight, bitmap.getConfig());
            Canvas c = new Canvas(croppedBitmap);
            Rect srcRect = cropRect;
            Rect dstRect = new Rect(0, 0, cropWidth, cropHeight);
            c.drawBitmap(bitmap, srcRect, dstRect, null);

        } catch (OutOfMemoryError e1) {
            e1.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return croppedBitmap;
    }

    //------------------------------------------------------------------------------------------------------------------
    public void showProgress(String label) {
        // Indeterminate and not cancelable, so the user cannot dismiss it while a task is running.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
        }
        progressDialog.setMessage(label);
        progressDialog.show();
    }

    public void hideProgress() {
        if (progressDialog != null) progressDialog.dismiss();
        // Because it is set to null, each showProgress after a hide builds a new dialog.
        progressDialog = null;
    }

}
//======================================================================================================================
