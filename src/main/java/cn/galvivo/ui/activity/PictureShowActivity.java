/*
 * Shows one image decoded from the file path in the "loacPath" extra, and closes with a fade
 * transition when the image is tapped.
 */
package cn.galvivo.ui.activity;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import cn.galvivo.R;
import cn.galvivo.application.BaseActivity;

public class PictureShowActivity extends BaseActivity {
	private ImageView imageView;
	private String imagePath;
	private Bitmap bitmap;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_show_pic);
		imagePath = getIntent().getStringExtra("loacPath");
		// BitmapFactory.decodeFile returns null when the file cannot be decoded, which leaves the
		// image view empty.
		bitmap = BitmapFactory.decodeFile(imagePath);		
		imageView = (ImageView) findViewById(R.id.pic);
		imageView.setImageBitmap(bitmap);
		imageView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				PictureShowActivity.this.finish();
				// Calling overridePendingTransition right after finish replaces the default exit
				// animation.
				PictureShowActivity.this.overridePendingTransition(R.anim.alpha_in, R.anim.alpha_out);
			}
		});
	}


	
}
