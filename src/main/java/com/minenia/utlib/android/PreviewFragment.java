/*
 * Shows one image chosen by uri, with a set of optional action buttons and labels giving its pixel
 * width and height, and lets the user share, delete, rotate, crop or run a special action on it.
 * The uri, button mask and special drawable arrive as newInstance arguments and are kept in
 * fields. onSaveInstanceState writes them back, so a recreated fragment reads the saved bundle
 * instead of the arguments. onCreateView wires the buttons, while onStart and updatePreview load
 * the image and refresh the buttons. Delete is confirmed through a MessageDialogFragment whose
 * positive answer reaches onPositive, and rotation is previewed on the shown bitmap and only
 * written to disk by saveRotation; results go to the host activity as a PreviewListener.
 */
package com.minenia.utlib.android;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.a.a.t;
import com.evrofen.lib.base.DebugLog;
import com.evrofen.lib.base.ImageUtils;
import com.evrofen.lib.base.MessageDialogFragment;

import java.io.File;

/**
 * Fragment show a image from a uri that has delete function<br>
 */
public class PreviewFragment extends Fragment implements MessageDialogFragment.DialogListener {
    /**
     * Keys shared by the factory arguments and the saved instance state, so both bundles are read
     * the same way in onCreate.
     */
    private static final String ARG_PREVIEW_URI = "PREVIEW_URI";
    private static final String ARG_BUTTONS = "BUTTONS";
    private static final String ARG_SPECIAL_DRAWABLE = "SPC_DRAWABLE";

    /**
     * Bit flags that are OR-ed into one mask; for example BTN_SHARE | BTN_DELETE | BTN_ROTATE is
     * 7, which shows share, delete and rotate and hides crop and special.
     */
    public static final int BTN_SHARE = 1;
    public static final int BTN_DELETE = 2;
    public static final int BTN_ROTATE = 4;
    public static final int BTN_CROP = 8;
    public static final int BTN_SPECIAL = 16;

    /**
     * Current button mask; a bit that is not set hides its button with GONE.
     */
    private int buttons;
    private int specialDrawable = 0;

    /**
     * Visible frame of the host activity, taken in onAttach; saveRotation uses its longer side to
     * bound the bitmap it reloads.
     */
    private Rect screenSize;

    /**
     * Callbacks to the host activity, which onAttach casts to this type.
     */
    public interface PreviewListener {
        public void onPictureDeleted();
        public void onCropRequested(Uri uri);
        public void onSpecialRequested(Uri uri);
        public void onPictureSaved(Uri uri);
    };

    private PreviewListener listener;
    private Uri previewUri;
    private ImageView imageView;
    private ImageButton shareButton;
    private ImageButton deleteButton;
    private ImageButton rotateButton;
    private ImageButton cropButton;
    private ImageButton specialButton;
    private FrameLayout rotateLayout;
    private ImageButton rotateLeftButton;
    private ImageButton rotateRightButton;
    private Button saveButton;

    private TextView widthText;
    private TextView heightText;

    /**
     * Net rotation in degrees chosen since the rotate panel was opened; the left and right steps
     * keep it between -270 and 270, and saveRotation applies it to the file.
     */
    private int rotation;
    /**
     * Last bitmap produced by a rotate step or by saveRotation.
     */
    private Bitmap bitmap;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param uri Uri to preview
     * @param buttons Use the provide BTN_SHARE/DELETE/ROTATE, Also can use BTN_SHARE | BTN_DELETE | BTN_ROTATE
     * @param specialDrawable Drawable resource id for the special button
     * @return A new instance of fragment PreviewFragment.
     */
    public static PreviewFragment newInstance(Uri uri, int buttons, int specialDrawable) {
        DebugLog.log("PreviewFragment Buttons", buttons);
        PreviewFragment fragment = new PreviewFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_PREVIEW_URI, uri);
        args.putInt(ARG_BUTTONS, buttons);
        args.putInt(ARG_SPECIAL_DRAWABLE, specialDrawable);
        fragment.setArguments(args);
        return fragment;
    }

    public PreviewFragment() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // A host that does not implement PreviewListener fails here with a ClassCastException.
        listener = (PreviewListener) activity;

        screenSize = ImageUtils.getVisibleFrame(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A saved bundle wins over the arguments, because it holds values that updatePreview may
        // have changed after creation.
        if (savedInstanceState == null) {
            Bundle args = getArguments();
            previewUri = args.getParcelable(ARG_PREVIEW_URI);
            buttons = args.getInt(ARG_BUTTONS);
            specialDrawable = args.getInt(ARG_SPECIAL_DRAWABLE);
        } else {
            previewUri = savedInstanceState.getParcelable(ARG_PREVIEW_URI);
            buttons = savedInstanceState.getInt(ARG_BUTTONS);
            specialDrawable = savedInstanceState.getInt(ARG_SPECIAL_DRAWABLE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_preview, container, false);

        imageView = (ImageView) rootView.findViewById(R.id.imgPreView);

        widthText = (TextView) rootView.findViewById(R.id.txtWidth);
        heightText = (TextView) rootView.findViewById(R.id.txtHeight);

        Activity activity = getActivity();

        if (activity != null) {
            // The height label is turned on its side and moved from the center toward the right
            // edge by half the real display width, less 18 dp.
            heightText.setRotation(90);
            heightText.setTranslationX((ImageUtils.getRealDisplaySize(activity).x / 2) - ImageUtils.dipToPx(activity, 18));
            widthText.setVisibility(View.VISIBLE);
            heightText.setVisibility(View.VISIBLE);
            updateInfo(activity, previewUri, ImageUtils.getRealDisplaySize(activity));
        } else {
            widthText.setVisibility(View.GONE);
            heightText.setVisibility(View.GONE);
        }

        shareButton = (ImageButton) rootView.findViewById(R.id.ibtShare);
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareImage(previewUri);
            }
        });
        cropButton = (ImageButton) rootView.findViewById(R.id.ibtCrop);
        cropButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onCropRequested(previewUri);
            }
        });

        specialButton = (ImageButton) rootView.findViewById(R.id.ibtSpecial);
        specialButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onSpecialRequested(previewUri);
                }
            }
        });

        rotateButton = (ImageButton) rootView.findViewById(R.id.ibtRotate);
        rotateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showRotateLayout();
            }
        });

        deleteButton = (ImageButton) rootView.findViewById(R.id.ibtDelete);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tag check keeps a second tap from stacking another confirmation dialog while
                // one is already showing.
                if (getFragmentManager().findFragmentByTag("DEL_MSG_FRAGMENT") == null) {
                    // Request code 80 is not checked: onPositive deletes on any positive answer.
                    MessageDialogFragment.newInstance(
                            80,
                            getString(R.string.delete_title),
                            getString(R.string.delete_msg),
                            getString(R.string.delete_ok),
                            getString(android.R.string.cancel),
                            "PREVIEW_FRAGMENT",
                            android.R.style.Theme_Holo_Light
                    ).show(getFragmentManager(), "DEL_MSG_FRAGMENT");
                }
            }
        });

        rotateLayout = (FrameLayout) rootView.findViewById(R.id.loRotate);
        rotateLeftButton = (ImageButton) rootView.findViewById(R.id.ibtRotateLeft);
        rotateLeftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rotateLeft();
            }
        });
        rotateRightButton = (ImageButton) rootView.findViewById(R.id.ibtRotateRight);
        rotateRightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rotateRight();
            }
        });
        saveButton = (Button) rootView.findViewById(R.id.btnRotateSave);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveRotation();
            }
        });

        // The saved or argument mask decides which of the wired buttons stay visible.
        updateButtons(buttons, specialDrawable);

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Reloading in onStart shows the current uri again each time the fragment starts,
        // including after updatePreview changed it.
        loadPreview(previewUri);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These are the values read back by the else branch of onCreate.
        outState.putParcelable(ARG_PREVIEW_URI, previewUri);
        outState.putInt(ARG_BUTTONS, buttons);
        outState.putInt(ARG_SPECIAL_DRAWABLE, specialDrawable);
    }

    /**
     * Call this to update the new preview image and buttons
     *
     * @param uri Uri to preview
     * @param buttons Use the provide BTN_SHARE/DELETE/ROTATE, Also can use BTN_SHARE | BTN_DELETE | BTN_ROTATE
     * @param specialDrawable Drawable resource id for the special button
     */
    public void updatePreview(Uri uri, int buttons, int specialDrawable) {
        // The fields are set first so a later save or restart keeps the new uri and mask; the view
        // must already exist, since updateButtons and loadPreview touch it.
        this.buttons = buttons;
        this.specialDrawable = specialDrawable;
        this.previewUri = uri;

        updateButtons(buttons, specialDrawable);
        loadPreview(previewUri);
        updateInfo(getActivity(), previewUri, ImageUtils.getRealDisplaySize(getActivity()));
    }

    private void updateButtons(int buttons, int specialDrawable) {

        // Zero keeps whatever image the layout gave the special button.
        if (specialDrawable != 0) {
            specialButton.setImageResource(specialDrawable);
        }

        // Each button is checked against its own bit, so the mask 3 shows share and delete only.
        shareButton.setVisibility((buttons & BTN_SHARE) != 0 ? View.VISIBLE : View.GONE);
        cropButton.setVisibility((buttons & BTN_CROP) != 0 ? View.VISIBLE : View.GONE);
        specialButton.setVisibility((buttons & BTN_SPECIAL) != 0 ? View.VISIBLE : View.GONE);
        rotateButton.setVisibility((buttons & BTN_ROTATE) != 0 ? View.VISIBLE : View.GONE);
        deleteButton.setVisibility((buttons & BTN_DELETE) != 0 ? View.VISIBLE : View.GONE);
    }

    private void loadPreview(Uri uri) {
        // With no uri, delete and share are disabled and a blank drawable is shown, so neither
        // action can run on nothing.
        if (uri == null) {
            deleteButton.setEnabled(false);
            shareButton.setEnabled(false);

            imageView.setImageResource(R.drawable.img_blank);
        } else {
            // A real uri enables both actions again, undoing an earlier null call.
            deleteButton.setEnabled(true);
            shareButton.setEnabled(true);

            t.a(getActivity())
                .a(uri)
                .d()
                .a(imageView);
        }
    }

    private void shareImage(Uri uri) {
        if (uri != null) {
            Intent share = new Intent(android.content.Intent.ACTION_SEND);
            // The MIME type is always image/png, whatever the file's real format.
            share.setType("image/png");

            share.putExtra(Intent.EXTRA_STREAM, uri);
            startActivity(share);
        }
    }

    private void deletePicture(Uri uri) {
        DebugLog.log(getClass().getSimpleName(), "Delete Picture");

        if (uri != null) {
            Activity activity = getActivity();
            if (activity != null) {
                // The file is found through its real path so it can be removed from disk, not just
                // through the content resolver.
                File file = new File(ImageUtils.getRealPathFromUri(activity.getApplicationContext(), uri));

                if (file.exists()) {
                    DebugLog.log(getClass().getSimpleName(), "Delete Picture Exist");

                    if (file.delete()) {

                        DebugLog.log(getClass().getSimpleName(), "Delete Picture Delete");


                        // After the file is gone, its MediaStore row is removed too so the media
                        // index does not keep an entry for a missing file.
                        Uri mediaStoreUri = ImageUtils.toMediaStoreUri(activity.getApplicationContext(), uri);

                        if (mediaStoreUri != null) {
                            activity.getContentResolver().delete(mediaStoreUri, null, null);
                        }
                    }
                }


                // The callback runs whenever uri and activity are present, even if the file did
                // not exist or could not be deleted.
                if (listener != null) {
                    DebugLog.log(getClass().getSimpleName(), "Delete Picture CallBack");

                    listener.onPictureDeleted();
                }
            }
        }
    }

    private void showRotateLayout() {
        // Each opening of the panel starts from zero, so only the steps made in this session are
        // saved.
        rotation = 0;
        rotateLayout.setVisibility(View.VISIBLE);
    }

    private void saveRotation() {
        // For JPEG files newPath stays equal to oldPath, so the scan below covers the same file.
        String oldPath = ImageUtils.getRealPathFromUri(getActivity(), previewUri);

        String newPath = oldPath;
        boolean success;

        if (ImageUtils.isJpeg(oldPath)) {
            // JPEG files are rotated through their EXIF orientation only
            success = ImageUtils.setExifRotation(oldPath, rotation);
        } else {
            Matrix matrix = new Matrix();
            matrix.postRotate(rotation);

            BitmapFactory.Options opts = new BitmapFactory.Options();

            // Only the header is read here, filling outWidth and outHeight without decoding
            // pixels, so the original size is known before a scaled load.
            opts.inJustDecodeBounds = true;

            BitmapFactory.decodeFile(oldPath, opts);

            int originalWidth = opts.outWidth;
            int originalHeight = opts.outHeight;

            // The reload is bounded by the longer screen side; on a 1080 by 1920 frame both limits
            // are 1920.
            int maxSide = Math.max(screenSize.width(), screenSize.height());

            bitmap = ImageUtils.loadBitmap(oldPath, maxSide, maxSide, 0, false, true);

            if (bitmap != null) {
                int width = bitmap.getWidth();
                int height = bitmap.getHeight();

                // Rotating the loaded copy swaps its width and height for 90 and 270, but width
                // and height keep the values from before rotation.
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, false);

                // The rotated copy is saved next to the original with its extension replaced, so
                // img.png becomes img.r.png and a path without a dot such as img becomes imgr.png.
                int dotIndex = oldPath.lastIndexOf(".");
                if (dotIndex >= 0) {
                    newPath = oldPath.substring(0, dotIndex + 1) + "r.png";
                } else {
                    newPath = oldPath + "r.png";
                }

                success = ImageUtils.saveBitmap(bitmap, newPath);

                if (success) {
                    // The original is only removed when the saved copy kept its full size
                    if (Math.max(originalWidth, originalHeight) == Math.max(width, height)) {
                        File file = new File(oldPath);

                        if(file.exists()){
                            if(file.delete()){
                                Activity activity = getActivity();

                                if (activity != null) {
                                    Uri mediaStoreUri = ImageUtils.toMediaStoreUri(activity.getApplicationContext(), previewUri);
                                    if (mediaStoreUri != null) {
                                        activity.getContentResolver().delete(mediaStoreUri, null, null);
                                    }
                                }
                            }
                        }
                    }

                    // From now on the preview points at the new PNG, so later share, delete or
                    // rotate actions use the rotated copy.
                    previewUri = Uri.fromFile(new File(newPath));

                    listener.onPictureSaved(previewUri);
                }
            } else {
                success = false;
            }
        }

        if (success) {
            // Scanning adds the new or changed file to the media index; the completion callback
            // does nothing.
            MediaScannerConnection.scanFile(getActivity().getApplicationContext(), new String[] {newPath}, null, new MediaScannerConnection.OnScanCompletedListener() {
                @Override
                public void onScanCompleted(String path, Uri newPreviewUri) {

                }
            });
        } else {
            // A failed EXIF write, a failed decode and a failed save all show this message.
            Toast.makeText(getActivity(), R.string.lut_err_exif_rotate, Toast.LENGTH_SHORT).show();
        }

        // The panel closes whether saving worked or not; rotation is reset the next time it is
        // opened.
        rotateLayout.setVisibility(View.GONE);
    }

    private void rotateLeft() {
        // Steps go 0, -90, -180, -270 and then wrap to 0, so four left turns bring the value back
        // to zero.
        rotation += (rotation == -270) ? 270 : -90;

        Matrix matrix = new Matrix();
        matrix.postRotate(-90);

        // The shown drawable is assumed to be a BitmapDrawable; each step rotates what is on
        // screen, so steps build on each other.
        bitmap = ((BitmapDrawable)imageView.getDrawable()).getBitmap();


        if(bitmap != null){
            int w = bitmap.getWidth();
            int h = bitmap.getHeight();

            bitmap = Bitmap.createBitmap(bitmap, 0, 0, w, h, matrix, false);

            imageView.setImageBitmap(bitmap);
        }
    }

    private void rotateRight() {
        // Mirror of rotateLeft: 0, 90, 180, 270 and then back to 0; a left and a right step cancel
        // out, for example 90 then -90 gives 0.
        rotation += (rotation == 270) ? -270 : 90;

        Matrix matrix = new Matrix();
        matrix.postRotate(90);

        bitmap = ((BitmapDrawable)imageView.getDrawable()).getBitmap();


        if(bitmap != null){
            int w = bitmap.getWidth();
            int h = bitmap.getHeight();

            bitmap = Bitmap.createBitmap(bitmap, 0, 0, w, h, matrix, false);

            imageView.setImageBitmap(bitmap);
        }
    }

    private void updateInfo(Context context, Uri uri, Point scr) {
        if (uri == null) {
            widthText.setVisibility(View.GONE);
            heightText.setVisibility(View.GONE);
        } else {
            int w = 0, h = 0;
            String widthStr = "";
            String heightStr = "";

            // Null options leave w and h at 0 and the texts empty, so the labels are shown blank
            // and the portrait branch is taken.
            BitmapFactory.Options options = ImageUtils.getImageOptions(context, uri);

            if (options != null) {
                // Only the media orientation swaps the axes; the EXIF value is only logged.
                int mediaOrientation = ImageUtils.getOrientation(context, uri);
                int exifOrientation = ImageUtils.getExifOrientation(ImageUtils.getRealPathFromUri(context, uri));

                DebugLog.log(getClass().getSimpleName(), "★ MP:" + mediaOrientation + " EX:" + exifOrientation);

                // A 3000 by 4000 stored image with media orientation 90 is reported as 4000 px
                // wide and 3000 px high.
                if (mediaOrientation == 90 || mediaOrientation == 270) {
                    w = options.outHeight;
                    h = options.outWidth;
                } else {
                    w = options.outWidth;
                    h = options.outHeight;
                }

                widthStr = String.valueOf(w) + " px";
                heightStr = String.valueOf(h) + " px";
            }

            // Equal sides count as portrait.
            boolean isLandscape = (w > h);

            // The screen size is normalised so screenW is always the longer side; a 1080 by 1920
            // display gives screenW 1920 and screenH 1080, and a null size leaves both at 0.
            int screenW = 0, screenH = 0;

            if (scr != null) {
                if (scr.x > scr.y) {
                    screenW = scr.x;
                    screenH = scr.y;
                } else {
                    screenW = scr.y;
                    screenH = scr.x;
                }
            }

            int sizeBackground;

            // In portrait the image fits when its width is within the short screen side and its
            // height within the long one; a 1200 by 1600 image on 1080 by 1920 does not fit and
            // gets the huge background.
            if (!isLandscape) {
                if (w <= screenH && h <= screenW) {
                    if (h > ScreenDimensions.PIXELS_854) {
                        sizeBackground = R.drawable.bg_size_large;
                    } else if (h > ScreenDimensions.PIXELS_320 && w > ScreenDimensions.PIXELS_240) {
                        sizeBackground = R.drawable.bg_size_medium;
                    } else {
                        sizeBackground = R.drawable.bg_size_small;
                    }
                } else {
                    sizeBackground = R.drawable.bg_size_huge;
                }

                // Without a screen size the width label is compared against a fixed constant and
                // darkened; with one it turns huge as soon as it exceeds the short screen side.
                if (screenH == 0 && w > ScreenDimensions.PIXELS_480) {
                    widthText.setBackgroundResource(R.drawable.bg_size_dark);
                } else if (screenH > 0 && w > screenH) {
                    widthText.setBackgroundResource(R.drawable.bg_size_huge);
                } else {
                    widthText.setBackgroundResource(sizeBackground);
                }

                if (screenW == 0 && h > ScreenDimensions.PIXELS_854) {
                    heightText.setBackgroundResource(R.drawable.bg_size_dark);
                } else if (screenW > 0 && h > screenW) {
                    heightText.setBackgroundResource(R.drawable.bg_size_huge);
                } else {
                    heightText.setBackgroundResource(sizeBackground);
                }
            } else {
                // Landscape mirrors the portrait rules with the axes swapped: width is checked
                // against the long screen side and height against the short one.
                if (h <= screenH && w <= screenW) {
                    if (w > ScreenDimensions.PIXELS_854) {
                        sizeBackground = R.drawable.bg_size_large;
                    } else if (w > ScreenDimensions.PIXELS_320 && h > ScreenDimensions.PIXELS_240) {
                        sizeBackground = R.drawable.bg_size_medium;
                    } else {
                        sizeBackground = R.drawable.bg_size_small;
                    }
                } else {
                    sizeBackground = R.drawable.bg_size_huge;
                }

                // Each label may still be marked huge on its own when its side alone exceeds the
                // matching screen side, even when the size background chosen above is smaller.
                if (screenW == 0 && w > ScreenDimensions.PIXELS_854) {
                    widthText.setBackgroundResource(R.drawable.bg_size_dark);
                } else if (screenW > 0 && w > screenW) {
                    widthText.setBackgroundResource(R.drawable.bg_size_huge);
                } else {
                    widthText.setBackgroundResource(sizeBackground);
                }

                if (screenH == 0 && h > ScreenDimensions.PIXELS_480) {
                    heightText.setBackgroundResource(R.drawable.bg_size_dark);
                } else if (screenH > 0 && h > screenH) {
                    heightText.setBackgroundResource(R.drawable.bg_size_huge);
                } else {
                    heightText.setBackgroundResource(sizeBackground);
                }
            }

            // The labels are shown again here because a null uri in an earlier call may have
            // hidden them.
            widthText.setText(widthStr);
            heightText.setText(heightStr);
            widthText.setVisibility(View.VISIBLE);
            heightText.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onPositive(int requestCode) {
        // The confirmation dialog's OK leads here; the uri in use at that moment is the one
        // deleted.
        deletePicture(previewUri);

    }

    @Override
    public void onNegative(int requestCode) {

    }
}
