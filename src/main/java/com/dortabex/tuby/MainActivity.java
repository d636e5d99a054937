/*
 * Hosts the Unity player and offers public single-string methods that do device work and answer
 * the Unity side through UnityPlayer.UnitySendMessage, sent to "AndroidMgr" or "AndroidManager".
 * On creation it installs a layout listener that reports the obscured screen height. Picking an
 * image and taking a photo are asynchronous. OpenGallery and OpenCamera start another activity,
 * and onActivityResult matches the request code and sends the resulting file path as
 * "MsgReceived". OpenCamera must run first in the camera flow, because it stores the file name
 * that onActivityResult later searches for. RegisterGCM either returns a stored registration id at
 * once or starts registration, whose id arrives later through GCMIntentService.onRegistered.
 */
package com.dortabex.tuby;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;

import com.google.android.gcm.GCMRegistrar;
import com.prime31.GoogleIABPlugin;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends UnityPlayerActivity  {
	
	/**
	 * Passed to GCMRegistrar.register as the sender id when no registration id is stored yet.
	 */
	final String mSenderId = "YOUR_GCM_SENDER_ID";
	final String mAppId = "YOUR_APP_ID";
	Activity mActivity;
	/**
	 * Request codes that onActivityResult uses to tell the gallery result from the camera result.
	 */
	final int SELECT_FILE = 1;
	final int TAKE_CAMERA = 2;
	/**
	 * Set by OpenCamera and read in onActivityResult, so it holds the name of the most recent
	 * capture request.
	 */
	String mPhotoName;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        Log.i("tuby", "onCreate");
        final View activityRootView = getWindow().getDecorView().getRootView();
        activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() 
        {
            @Override
            public void onGlobalLayout() {
                //r will be populated with the coordinates of your view that area still visible.
                Rect r = new Rect();
                activityRootView.getWindowVisibleDisplayFrame(r);

                
                // The full root height minus the visible frame height; for example, a 1920 px root
                // with a 1200 px visible frame gives 720, which is sent as text.
                int heightDiff = activityRootView.getRootView().getHeight() - (r.bottom - r.top);
                
				if (heightDiff > 1)
				{
                    UnityPlayer.UnitySendMessage("AndroidManager", "SetKeyboardHeight", String.valueOf(heightDiff));
				}
                
            } 
        });
        
    }
	
	public void GetHeightStatusBar(String msg)
	{
		   int statusBarHeight = 0;
		   // getIdentifier returns 0 when the resource is not found, so in that case "0" is sent.
		   int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
		   if (resourceId > 0) 
		   {
		        statusBarHeight = getResources().getDimensionPixelSize(resourceId);
		   }
		   
		   UnityPlayer.UnitySendMessage("AndroidMgr", "GotHeightStatusBar", statusBarHeight+"");
		   
	}
	
	@SuppressLint("NewApi")
	public void CallActiveWindowSize(String msg)
	{
	}		
	
	public void OpenGallery(String msg)
	{
		 // The picked image comes back to onActivityResult under SELECT_FILE.
		 Intent intent = new Intent(Intent.ACTION_PICK, 
				 MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		 intent.setType("image/*");
		 startActivityForResult(Intent.createChooser(intent,"사진을 선택해주세요."), SELECT_FILE);
	}
	

	public void OpenCamera(String msg)
	{
		 // The argument is a file name placed directly under the external storage root, and the
		 // camera is asked to write its output there.
		 mPhotoName = msg;
		 
		 Intent intent = new Intent( MediaStore.ACTION_IMAGE_CAPTURE );
		 File f = new File(Environment.getExternalStorageDirectory(), mPhotoName);
		 intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(f));
		 startActivityForResult(intent, TAKE_CAMERA);
	}
	
	/**
	 * Collects image paths from external storage and then from internal storage into one JSON
	 * object with keys "0" to "n-1". It sends that object as "SetGalleryImages"; if both queries
	 * find nothing, the object sent is "{}".
	 */
	public void GetGalleryImages(String msg)
	{
		// SD카드 이미지
		String[] proj = {
		  MediaStore.Images.Media._ID,
		  MediaStore.Images.Media.DATA,
		  MediaStore.Images.Media.DISPLAY_NAME,
		  MediaStore.Images.Media.SIZE
		};
		
		JSONObject data = new JSONObject();

		Cursor imageCursor =
		  getContentResolver().query( MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
		                              proj, // Which columns to return
		                              null, // Which rows to return (all rows)
		                              null, // Selection arguments (none)
		                              null  // Ordering
		                            );
		
		// SetJsonForImages closes the cursor itself, so only the empty or failed branch closes it
		// here.
		if ( imageCursor != null && imageCursor.moveToFirst() ) {
		  SetJsonForImages(imageCursor, data);
		} else if ( imageCursor != null ) {
		  imageCursor.close();
		}
		
		// 내부저장소 이미지
		imageCursor =
		  getContentResolver().query( MediaStore.Images.Media.INTERNAL_CONTENT_URI,
		                              proj, // Which columns to return
		                              null, // Which rows to return (all rows)
		                              null, // Selection arguments (none)
		                              null  // Ordering
		                            );
		
		if ( imageCursor != null && imageCursor.moveToFirst() ) {
		  SetJsonForImages(imageCursor, data);
		} else if ( imageCursor != null ) {
		  imageCursor.close();
		}

		UnityPlayer.UnitySendMessage("AndroidManager", "SetGalleryImages", data.toString());
	
	}

	public static GoogleIABPlugin GetPrimeInstance()
	{
		return GoogleIABPlugin.instance();
	}
	

	/**
	 * Adds each image path under the next free keys "0", "1", ... in cursor order and closes the
	 * cursor. Rows with no display name are skipped without using a key, so keys stay consecutive.
	 */
	void SetJsonForImages(Cursor imageCursor, JSONObject data) {
		String imageID;
		 
		int thumbsIDCol = imageCursor.getColumnIndex( MediaStore.Images.Media._ID );
		int thumbsDataCol = imageCursor.getColumnIndex( MediaStore.Images.Media.DATA );
		int thumbsImageIDCol = imageCursor.getColumnIndex( MediaStore.Images.Media.DISPLAY_NAME );
		int thumbsSizeCol = imageCursor.getColumnIndex( MediaStore.Images.Media.SIZE );
		
		// Continues after the keys already in data, so the internal storage pass adds to the
		// external one.
		int index = data.length();
		// A do-while is correct here only because each caller has already moved the cursor to its
		// first row.
		do {                     

		  // You won't actually need all of these
		  imageID = imageCursor.getString( thumbsIDCol );
		  String thumbsData = imageCursor.getString( thumbsDataCol );
		  String thumbsImageID = imageCursor.getString( thumbsImageIDCol );
		  String thumbsSize = imageCursor.getString( thumbsSizeCol );

		  if ( thumbsImageID != null ) {
			  try {
				data.put(index++ +"", thumbsData);
			} catch (JSONException e) {
				e.printStackTrace();
			}   
		  }
		} while ( imageCursor.moveToNext() );
		imageCursor.close();
	}

	@Override 
    protected void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results send nothing back.
        if(resultCode == RESULT_OK)
        {
	        if (requestCode==TAKE_CAMERA) 
	        {
                File f = Environment.getExternalStorageDirectory();
                // If no file with the stored name is found, f stays the storage directory and that
                // directory's path is sent.
                for (File temp : f.listFiles()) {
                    if (temp.getName().equals(mPhotoName)) {
                        f = temp;
                        break;
                    }
                }
                UnityPlayer.UnitySendMessage("AndroidMgr", "MsgReceived", f.getAbsolutePath());
	        }
	        else if(requestCode==SELECT_FILE){
	       	    Uri selectedImageUri = data.getData();
	             
	       	    // Turns the content URI from the picker into a file path through its DATA column.
	       	    String path = getPath(selectedImageUri, this);
	             
	       	    UnityPlayer.UnitySendMessage("AndroidMgr", "MsgReceived", path);
	        }
        }
    }

    /**
     * Reads the DATA column of the first row that the query for the URI returns.
     */
    String getPath(Uri uri, Activity activity) 
    {
        String[] projection = { MediaStore.MediaColumns.DATA };    
        Cursor cursor = activity.getContentResolver().query(uri, projection, null, null, null);    
        int column_index = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA);    
        cursor.moveToFirst();    
        String path = cursor.getString(column_index);
        cursor.close();
        return path;
    }

 
	
	public void ViberateDevice(String time)
	{
		// A non-numeric argument throws NumberFormatException before any vibration.
		long milliseconds = Long.parseLong(time);		
	    Vibrator vibe = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
	    vibe.vibrate(milliseconds);
	}
	
	public void RegisterGCM(String msg)
	{
        Log.i("tuby", "Start GCM");
        
        try
        {
        	// checkDevice throws when the device cannot use GCM; Unity then gets "ErrorReceived"
        	// and registration is not attempted.
        	GCMRegistrar.checkDevice(this);
        }
        catch(Exception e)
	    {
        	Log.e("tuby", "This device can't use GCM");
        	UnityPlayer.UnitySendMessage("AndroidMgr", "ErrorReceived", "GCM사용불가 단말기입니다.");
        	return;
	    }
		
        String regId = GCMRegistrar.getRegistrationId(this);
        Log.i("tuby", "Pre Registration Id: "+regId);
        // A null or empty id means the device is not registered. register is asynchronous, and its
        // id reaches Unity later through GCMIntentService.onRegistered under the same
        // "MsgReceived" method.
        if(regId==null||regId.length()<1)
        {
            Log.i("tuby", "regist GCM");
            GCMRegistrar.register(this, mSenderId);
        }
        else
        {
			UnityPlayer.UnitySendMessage("AndroidMgr", "MsgReceived", regId);
        }
	}

	

}
