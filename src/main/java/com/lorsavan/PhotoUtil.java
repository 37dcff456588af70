/*
 * Starts the camera or gallery picker for a result, and onPhotoChooserActivityResult routes each
 * returned request code. Captured or picked images are accepted only if MediaStore yields a file
 * path, then sent to the system crop activity. The cropped bitmap it returns is JPEG-compressed
 * into the app's external files folder and passed with its path to ICropImageSpec.OnGotImage. The
 * capture URI is kept in a static field between starting the camera and handling its result, so
 * one capture is tracked at a time. Every context passed in is cast to Activity.
 */
package com.lorsavan;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

public class PhotoUtil {
	private static final int PICKER_IMAGE_ACTIVITY_REQUEST_CODE = 101010101;
	private static final int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 101010102;
	private static final int CROP_IMAGE_ACTIVITY = 101010103;
	/**
	 * Row created by the last capture start; the capture handler reads it here rather than from
	 * the result Intent.
	 */
	private static Uri lastUriStartPhoto = null;

	public static Uri startPhotoCaptureActivity(Context context) {
		String filename = System.currentTimeMillis() + ".jpg";
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.TITLE, filename);
		values.put(MediaStore.Images.Media.DESCRIPTION,
				"Image capture by camera");
		// Inserts the MediaStore row up front so the camera writes into its URI; it is deleted
		// later if capture is cancelled or unreadable.
		Uri imageUri = context.getContentResolver().insert(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				values);

		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri); // set the image
															// file name
		intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
		((Activity) context).startActivityForResult(intent,
				CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);
		lastUriStartPhoto = imageUri;
		return imageUri;

	}

	public static void startPhotoPickerActivity(Context context) {
		Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
		photoPickerIntent.setType("image/*");
		((Activity) context).startActivityForResult(photoPickerIntent,
				PICKER_IMAGE_ACTIVITY_REQUEST_CODE);
	}

	/**
	 * Returns the picked URI as a string only when it resolves to a file path; any other outcome,
	 * including an exception, gives null.
	 */
	public static String onPickerCallBack(int requestCode, int resultCode,
			Context context, Intent data) {
		String ret = null;
		if (requestCode == PICKER_IMAGE_ACTIVITY_REQUEST_CODE
				&& resultCode == Activity.RESULT_OK // everything is fine
				&& data != null) // we have data
		{

			Uri imageUri = data.getData();
			// ok. Got sth
			if (imageUri != null) {

				// check valid
				File file = null;

				try {
					file = convertImageUriToFile(imageUri,
							(android.app.Activity) context);
					if (file == null) {
						return ret;
					}

				} catch (Exception e) {
					return ret;
				}
				ret = imageUri.toString();
			}
		}
		return ret;

	}

	/**
	 * The data Intent is not read; a non-OK result deletes the pre-created row and returns null.
	 */
	public static String onCapturedCallBack(int requestCode, int resultCode,
			Intent data, Context context) {

		if (requestCode == CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE) {

			Uri imageUri = lastUriStartPhoto;

			if (resultCode != Activity.RESULT_OK) {
				// clean up
				if (imageUri != null) {
					context.getContentResolver().delete(imageUri, null, null);
				}
				return null;
			}

			// image is not taken.
			if (imageUri == null) {

				return null;
			}

			// try to create file and we are success
			File file = null;
			try {
				file = convertImageUriToFile(imageUri,
						(android.app.Activity) context);
			} catch (Exception e) {

			}
			if (file != null) {

				return imageUri.toString();

			} else {
				// clean up now.
				context.getContentResolver().delete(imageUri, null, null);
			}

		}
		return null;
	}

	/**
	 * Reads the DATA column of the first row and builds a File from that path string; no row gives
	 * null, and a missing column throws, which callers catch.
	 */
	private static File convertImageUriToFile(Uri imageUri, Activity activity) {
		Cursor cursor = null;
		try {
			String[] proj = { MediaStore.Images.ImageColumns.DATA,
					MediaStore.Images.Media._ID,
					MediaStore.Images.ImageColumns.ORIENTATION };
			cursor = activity.getContentResolver().query(imageUri,
					proj, // Which columns to return
					null, // WHERE clause; which rows to return (all rows)
					null, // WHERE clause selection arguments (none)
					null); // Order-by clause (default)
			int column_index = cursor
					.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			if (cursor.moveToFirst()) {
				String photoPath = cursor.getString(column_index);
				return new File(photoPath);
			}
			return null;

		} finally {
			// Closed in finally so an exception from the query or column lookup still releases the
			// cursor.
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Request codes other than the three defined here are ignored.
	 */
	public static void onPhotoChooserActivityResult(int requestCode,
			int resultCode, Intent data, Context context, ICropImageSpec p) {
		String uri = null;
		if (requestCode == CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE) {
			uri = onCapturedCallBack(requestCode, resultCode, data, context);
			if (uri != null) {
				doCrop(Uri.parse(uri), (Activity) context, p);
			}

		} else if (requestCode == PICKER_IMAGE_ACTIVITY_REQUEST_CODE) {
			uri = onPickerCallBack(requestCode, resultCode, context, data);
			if (uri != null) {
				doCrop(Uri.parse(uri), (Activity) context, p);
			}

		}

		else if (requestCode == CROP_IMAGE_ACTIVITY) {

			if (data != null) {
				// The bitmap is in the "data" extra because doCrop asked for return-data.
				Bitmap photo = data.getParcelableExtra("data");
				if (photo != null) {

					try {
						ByteArrayOutputStream bytes = new ByteArrayOutputStream();
						// compressLevel is used as the JPEG quality, 0 to 100.
						photo.compress(Bitmap.CompressFormat.JPEG, p.compressLevel(), bytes);

						// Files go in a ".appCaptured" folder under the app's external files
						// directory, named with a timestamp.
						String path = context
								.getExternalFilesDir(null)
								+ File.separator + ".appCaptured";
						File file = new File(path);
						if (!file.exists()) {
							file.mkdirs();
						}
						String filename = path + File.separator + "captured-"
								+ System.currentTimeMillis() + ".jpg";
						file = new File(filename);
						file.createNewFile();
						FileOutputStream fo = new FileOutputStream(file);
						try {
							fo.write(bytes.toByteArray());
						} finally {
							fo.close();
						}
						if (p != null) {
							p.OnGotImage(photo, filename);
						}

					} catch (Exception e) {
						// Any failure is only printed; the callback is then not called.
						e.printStackTrace();

					}

				}

			}

		}

	}

	/**
	 * Launches the crop activity with the spec's aspect ratio and output size, asking for the
	 * result bitmap in the returned Intent; launch failures are caught and printed.
	 */
	private static void doCrop(Uri imageUri, Activity activity, ICropImageSpec p) {
		try {

			Intent cropIntent = new Intent("com.android.camera.action.CROP");
			// indicate image type and Uri
			cropIntent.setDataAndType(imageUri, "image/*");
			// set crop properties
			cropIntent.putExtra("crop", "true");

			cropIntent.putExtra("aspectX", p.aspectX());
			cropIntent.putExtra("aspectY", p.aspectY());

			cropIntent.putExtra("outputX", p.realWidthWish());
			cropIntent.putExtra("outputY", p.realHeightWish());
			// retrieve data on return
			cropIntent.putExtra("return-data", true);
			// start the activity - we handle returning in onActivityResult
			activity.startActivityForResult(cropIntent, CROP_IMAGE_ACTIVITY);
		}
		// respond to users whose devices do not support the crop action
		catch (Exception anfe) {
			anfe.printStackTrace();
		}
	}

}
