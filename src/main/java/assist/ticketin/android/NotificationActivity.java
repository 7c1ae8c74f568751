/*
 * Shows one notification in full, taking the title, message, date text and image URL from the
 * extras of the intent that started it. The image is loaded through an ImageFetcher whose cache
 * uses the "listnotifications" directory, the same directory name the notification list uses. On
 * API 14 and later the screen slides in when it opens and plays the reverse animation when Back is
 * pressed.
 */
package assist.ticketin.android;

import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.widget.ImageView;
import android.widget.TextView;

import assist.ticketin.android.bitmaputils.ImageCache;
import assist.ticketin.android.bitmaputils.ImageFetcher;

public class NotificationActivity extends FragmentActivity{
	private int mImageThumbSize;
	private static final String IMAGE_CACHE_DIR = "listnotifications";
	private ImageFetcher mImageFetcher;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The opening transition is set here, before the layout is inflated, and only on Ice Cream
		// Sandwich or newer.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH){
	 		this.overridePendingTransition(R.anim.down_transition_in, R.anim.activity_close_scale);  			
	 	}

		setContentView(R.layout.notifications_details);		
		
		mImageThumbSize = getResources().getDimensionPixelSize(R.dimen.image_thumbnail_size);
		ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(this, IMAGE_CACHE_DIR);
        mImageFetcher = new ImageFetcher(this, mImageThumbSize);
        mImageFetcher.addImageCache(getSupportFragmentManager(), cacheParams);
		
		ImageView imgDetailNotification = (ImageView)findViewById(R.id.imgDetailNotification);
		
		TextView txtDetailNotificationTitle = (TextView)findViewById(R.id.txtDetailNotificationTitle);
		TextView txtDetailNotificationDateTime = (TextView)findViewById(R.id.txtDetailNotificationDateTime);
		TextView txtDetailNotificationMsg = (TextView)findViewById(R.id.txtDetailNotificationMsg);
		
		txtDetailNotificationTitle.setText(getIntent().getStringExtra("title"));
		txtDetailNotificationMsg.setText(getIntent().getStringExtra("message"));
		// Keeps the first 16 characters of the date text and appends " Hs.", so the "calendar"
		// extra must hold at least 16 characters.
		txtDetailNotificationDateTime.setText(getIntent().getStringExtra("calendar").substring(0,16) + " Hs.");
		
		String Image = getIntent().getStringExtra("image");
		if (imgDetailNotification!=null){
        	// The literal text "null" marks a notification with no image, which gets the default
        	// notice icon instead.
        	if (!Image.equals("null")){
       			mImageFetcher.loadImage(Image, imgDetailNotification);
        	}
        	else
        	{
        		imgDetailNotification.setImageResource(R.drawable.icon_defult_avisos);
        	}
        }
	}
    
    @Override
	public void onBackPressed() {
		super.onBackPressed();
		// The superclass runs first so the activity finishes, and then its exit animation is
		// replaced.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH){
			this.overridePendingTransition(R.anim.activity_open_scale,R.anim.up_transition_out);  			
	 	}
	}
}
