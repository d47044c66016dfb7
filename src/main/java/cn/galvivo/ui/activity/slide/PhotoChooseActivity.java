/*
 * Lets the user build an ordered list of photos and text cards for a slide, shown in a four-column
 * grid where items can be reordered, deleted, edited and copied, and then hands the list back.
 * Intent extras seed originalPhotos and selectedPhotos. Album, photo list and post photo screens
 * report back through ActivityDispatchManager listeners registered under a fresh UUID, while the
 * edit and text screens reply through onActivityResult. loadNewPhotos collects processed Photo
 * objects from SlideResTempCache on a worker thread and appends them through a Handler.
 * selectedPhotos backs the adapter, the drag callback and submitSelection, which deletes dropped
 * originals and passes the list on.
 */
package cn.galvivo.ui.activity.slide;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.application.BaseActivity;
import cn.galvivo.application.MyApplication;
import cn.galvivo.bean.Photo;
import cn.galvivo.cache.SlideCache;
import cn.galvivo.cache.SlideResTempCache;
import cn.galvivo.consts.AppConfig;
import cn.galvivo.consts.ColorvEvent;
import cn.galvivo.ormlite.model.PostBar;
import cn.galvivo.ui.activity.AlbumTextActivity;
import cn.galvivo.ui.activity.hanlder.AlbumSaveUtils;
import cn.galvivo.ui.activity.hanlder.ActivityDispatchManager;
import cn.galvivo.ui.activity.hanlder.SlideConfFactory;
import cn.galvivo.ui.activity.hanlder.SlidePhotoHandler;
import cn.galvivo.ui.view.DragGridViewByGesture;
import cn.galvivo.ui.view.HelpOverlay2;
import cn.galvivo.util.AppUtil;
import cn.galvivo.util.FileUtil;
import cn.galvivo.util.ToastUtil;
import cn.galvivo.util.event.Analytics;
import cn.galvivo.util.helper.AsynImageLoader;

import com.baidu.mobstat.StatService;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PhotoChooseActivity extends BaseActivity implements OnClickListener {
    /**
     * Request code checked in onActivityResult; a RESULT_OK reply carries chosen paths under
     * "photos", and a cancel exits only when finishOnCancel is set.
     */
    public static int requestPhotoList = 333;
    /**
     * Used for both PhotoEditActivity and AlbumTextActivity when an existing item is opened; the
     * reply either deletes currentPhoto or replaces it.
     */
    public static int requestEditPhoto = 335;

    
    /**
     * Tapping it adds a text card through AlbumTextActivity under request code 1621.
     */
    private View addTextBox;
    /**
     * While this overlay is visible, back hides it instead of leaving the screen.
     */
    private RelativeLayout helpDialog;
    private ImageView helpCloseButton;
    /**
     * Shows hint steps keyed by the photo count after loads and edits; a drag start dismisses its
     * drag hint.
     */
    private HelpOverlay2 dragHint;
    View addButton;

    private DragGridViewByGesture photoGrid;
    private PhotoAdapter photoAdapter;
    private DragCallback dragCallback;
    /**
     * Item last opened by editPhotoAt; edit replies apply to it, and applyEditedPhoto may point it
     * at a clone.
     */
    private Photo currentPhoto;
    /**
     * Optional post from the "post" extra; when set, its photo count goes to the album screen and
     * it is handed to the post photo list.
     */
    private PostBar postBar;

    /**
     * Shared by loadNewPhotos and applyEditedPhoto; each assigns a new dialog and dismisses it
     * from a runnable posted to the UI thread.
     */
    private Dialog progressDialog;
    
    /**
     * Mutated from the UI thread; background work posts its changes through a Handler.
     */
    private List<Photo> selectedPhotos; //当前选择结果
    /**
     * submitSelection compares against it to find originals the user removed.
     */
    private List<Photo> originalPhotos; //首次进入所携带的数据
    /**
     * From the "isShow" extra; when set, a slide-out transition plays when submitSelection
     * finishes this activity itself.
     */
    private boolean showExitAnim;
    boolean finishOnCancel = false; //首次是否无照片，退出则返回
    /**
     * Taken from the "min" and "max" extras; minCount is checked on confirm, maxCount before
     * opening the album or adding text, and in the copy allowance given to the editor.
     */
    int minCount = 1;
    int maxCount = 30;
    
    /**
     * Computed lazily in ensureItemSize as a quarter of the grid width and also used as the
     * thumbnail decode size; itemHeight is set equal for square cells.
     */
    int itemWidth;
    int itemHeight;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_list);
        ColorvEvent.report(100200, ColorvEvent.EVENT_ALBUM_MAKE.values().length, ColorvEvent.EVENT_ALBUM_MAKE.photo_edit_page.ordinal());
        this.setPageName("nav_photo");
        addTextBox = findViewById(R.id.text_add_box);
        // Runs before the grid is built; that works because handleIntent only uses the lists, the
        // top buttons and, for an empty selection, starts the album screen.
        handleIntent(this.getIntent());
        
        helpCloseButton = (ImageView)this.findViewById(R.id.help_dialog_close);
        this.helpCloseButton.setOnClickListener(this);
        helpDialog = (RelativeLayout)this.findViewById(R.id.help_dialog);
        this.helpDialog.setOnClickListener(this);
        
        this.addButton = this.findViewById(R.id.photo_add_btn_long);
        this.addButton.setOnClickListener(this);
        this.findViewById(R.id.topBarLeftBtn).setOnClickListener(this);
        this.findViewById(com.moxin.caipai.R.id.topBarRightBtn).setOnClickListener(this);
        this.findViewById(R.id.photo_help_btn).setOnClickListener(this);
        
        photoGrid = (DragGridViewByGesture)findViewById(R.id.photoDragGridView2);
        // The same count of 4 is the divisor in ensureItemSize.
        photoGrid.setNumColumns(4);
        photoAdapter = new PhotoAdapter();
        photoGrid.setAdapter(photoAdapter);
        
        dragCallback = new DragCallback();
        photoGrid.setDragAdapter(dragCallback);
        
        this.dragHint = new HelpOverlay2(this);
        addTextBox.setOnClickListener(this);
    }
    
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A new intent rebuilds both lists from its extras, so earlier choices are replaced, not
        // merged.
        this.handleIntent(intent);
    }
    
    /**
     * Missing "min" or "max" extras keep the current values, so on first launch the defaults 1 and
     * 30 stand.
     */
    private void handleIntent(Intent intent) {
    	minCount = intent.getIntExtra("min", minCount);
    	maxCount = intent.getIntExtra("max", maxCount);
    	showExitAnim = intent.getBooleanExtra("isShow", false);
    	// Fresh lists each time; selectedPhotos holds the same Photo objects but as a separate
    	// list, so removing from it leaves the snapshot intact.
    	originalPhotos = new ArrayList<Photo>();
    	List<?> photos = (List<?>)intent.getSerializableExtra("photos");
    	if ( photos != null )
    		originalPhotos.addAll((List<Photo>)photos);
        selectedPhotos = new ArrayList<Photo>();
        selectedPhotos.addAll(originalPhotos);
        
        String title = intent.getStringExtra("left_title");
        if ( title != null )
        	((Button)this.findViewById(R.id.topBarLeftBtn)).setText(title);
        title = intent.getStringExtra("right_title");
        if ( title != null )
        	((Button)this.findViewById(com.moxin.caipai.R.id.topBarRightBtn)).setText(title);
        
        postBar = (PostBar)this.getIntent().getSerializableExtra("post");
        

        // An empty selection opens the album at once, and finishOnCancel makes backing out of it
        // leave this screen too.
        if ( selectedPhotos.size() <= 0 ) {
        	finishOnCancel = true;
        	this.openAlbum(this.getIntent().getBooleanExtra("canSkip", false));
        }
    }
    
    @Override
    protected void onStop() {
        super.onStop();
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if(requestCode == requestPhotoList) {
            if (resultCode == RESULT_OK) {
                // loadNewPhotos turns these paths into the processed photos waiting in the temp
                // cache.
                ArrayList<String> photoPathToShow = data.getStringArrayListExtra("photos");
                this.loadNewPhotos(photoPathToShow);
            }
            else if ( this.finishOnCancel ) {
            	exitWithResult();
            }
            
        }
        else if(requestCode == requestEditPhoto) {
            if (resultCode == RESULT_OK) {
            	if ( data != null ) {
            		// A "delete" option removes the photo that editPhotoAt stored; any other reply
            		// passes the edited photo and the "copy" count, 0 when missing, to
            		// applyEditedPhoto.
            		if ( "delete".equals(data.getStringExtra("option")) ) {
            			selectedPhotos.remove(currentPhoto);
            			refreshPhotos();
            		}
            		else {
                		Photo photo = (Photo)data.getSerializableExtra("photo");
                		int count = data.getIntExtra("copy", 0);
                		this.applyEditedPhoto(photo, count);
            		}
            	}
            }
        }
        else if ( requestCode == 1621 ) {
        	if ( resultCode == RESULT_OK ) {
        		// A new text card from AlbumTextActivity is appended at the end of the list.
        		Photo photo = (Photo)data.getSerializableExtra("photo");
        		selectedPhotos.add(photo);
        		refreshPhotos();
                //打点：添加文本
                StatService.onEvent(this, "do_add_text", "");
        	}
        }
    }
    
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.photo_add_btn_long) {
            //打点：选择图片
            Analytics.reportTimedEventStepOnly(120100, 120101);
            // Opening the album by hand clears finishOnCancel, so backing out of the album returns
            // here instead of leaving.
            finishOnCancel = false;
            openAlbum(false);
        }
        else if ( v == helpCloseButton ) {
        	findViewById(R.id.help_dialog).setVisibility(View.INVISIBLE);
        }
        else if (v.getId() == R.id.dragGridImageDelete){
        	final Dialog dialog = new Dialog(this,R.style.CustomDialogTheme);
        	dialog.setContentView(R.layout.custom_dialog);
        	TextView content = (TextView)dialog.findViewById(R.id.content);
        	content.setText(MyApplication.getResString(R.string.is_delete));
        	TextView btnLeft = (TextView)dialog.findViewById(R.id.btn_left);
        	TextView btnRight = (TextView)dialog.findViewById(R.id.btn_right);
        	
        	btnRight.setOnClickListener(new OnClickListener() {
    			@Override
    			public void onClick(View arg0) {
    				dialog.dismiss();
    				// The tag is read when the user confirms, not when the dialog opens.
    				Photo photo = (Photo)v.getTag();
					if ( photo != null ) {
                		selectedPhotos.remove(photo);
                		photoAdapter.notifyDataSetChanged();
                	}
    			}
    		});
        	btnLeft.setOnClickListener(new OnClickListener() {
    			
    			@Override
    			public void onClick(View arg0) {
    				dialog.dismiss();
    			}
    		});
        	AppUtil.safeShow(dialog);
        }
        else if ( v.getId() == com.moxin.caipai.R.id.topBarRightBtn ) {
        	Analytics.pauseTimedEventOnly(120100);
            // With minCount 1 and an empty grid this shows the toast; otherwise the temp maps
            // filled by the album flow are emptied before the list is submitted.
            if ( selectedPhotos.size() < minCount ) {
            	String msg = MyApplication.getResString(R.string.zuishao) + minCount + MyApplication.getResString(R.string.zhangtup);
                ToastUtil.showToast(this, msg);
            }
            else {
            	SlideResTempCache.INS.getNewPhotos().clear();
            	SlideResTempCache.INS.getNewPhotoRunnables().clear();
                this.submitSelection();
            }
        }
        else if (v.getId() == R.id.photo_help_btn) {
          //打点：帮助
            Analytics.reportTimedEventStepOnly(120100, 120108);
	    	this.showHelpDialog();
        }
        else if (v.getId() == R.id.topBarLeftBtn) {
        	this.confirmCancel();
        }
        else if (v == addTextBox) {
            // Text cards count toward maxCount the same as photos.
            if(selectedPhotos.size() >= maxCount) {
                String msg = MyApplication.getResString(R.string.bpiand) + maxCount + MyApplication.getResString(R.string.of_photo);
                ToastUtil.showToast(this, msg);
                return;
            }

            //打点：添加文本
            StatService.onEvent(this, "click_add_text", "");
            Analytics.reportTimedEventStepOnly(120100, 120102);

            Intent i = new Intent(this, AlbumTextActivity.class);
            startActivityForResult(i, 1621);
        }
    }
    
    @Override
    public void onBackPressed() {
        if ( helpDialog.getVisibility() == View.VISIBLE )
        	helpDialog.setVisibility(View.INVISIBLE);
        else
            super.onBackPressed();
    }
    
    
    /**
     * Rebinds the whole grid through the adapter, which reads selectedPhotos afresh.
     */
    public void refreshPhotos() {
    	this.photoAdapter.notifyDataSetChanged();
    }
    
    /**
     * Rebinds one cell in place when it is on screen; off-screen positions are left for the grid
     * to bind when they scroll in.
     */
    public void refreshItem(int position) {
    	if ( this.isPositionVisible(position) )
    		this.getItemView(position);
    }
    
    private View getItemView(int position) {
    	View cell = this.getGridChildAt(position);
    	cell = this.bindItemView(cell, position);
    	return cell;
    }
    
    /**
     * Grid children are indexed from the first visible position: with position 8 first on screen,
     * data position 10 is child 2.
     */
    private View getGridChildAt(int index) {
    	int first = this.photoGrid.getFirstVisiblePosition();
    	int pos = index - first;
    	return this.photoGrid.getChildAt(pos);
     }
    
    private boolean isPositionVisible(int pos) {
        int first = photoGrid.getFirstVisiblePosition();
        int last = photoGrid.getLastVisiblePosition();
        return (pos >= first && pos <= last);
    }
   

    /**
     * Holds a cell's image and delete icon and is stored as the cell's tag, so recycled cells skip
     * the lookups.
     */
    public class PhotoHolder
    {
        ImageView imageView;
        ImageView  deleteButton;
    }
    
    /**
     * Called by the adapter for new or recycled cells and by refreshItem and onDragDrop for
     * existing ones; it fills a cell from the photo at position or shows a placeholder past the
     * end.
     */
    private View bindItemView(View convertView, int position) {
        View view = convertView;
        PhotoHolder viewHolder;
        if (view == null) {
            view = LayoutInflater.from(this).inflate(R.layout.drag_grid_item_image, null);
            viewHolder = new PhotoHolder();
            viewHolder.imageView = (ImageView)view.findViewById(R.id.dragGridimageMain);
            viewHolder.deleteButton = (ImageView)view.findViewById(R.id.dragGridImageDelete);
            viewHolder.deleteButton.setOnClickListener(this);
            view.setTag(viewHolder);
        }
        else {
            viewHolder = (PhotoHolder)view.getTag();
        }
        
        viewHolder.imageView.setTag(R.id.tag_first, position);
        // Cleared first so that an early return below leaves no stale photo on the delete icon.
        viewHolder.deleteButton.setTag(null);
        // Until the grid has a width, the cell is returned with its image and visibility
        // untouched.
        if ( !this.ensureItemSize(view, position) ) {
        	return view;
        }
        
        if(position < selectedPhotos.size()) {
        	Photo p = selectedPhotos.get(position);
            viewHolder.deleteButton.setTag(p);
        	String imgPath = p.getCropedSquarePath();
            viewHolder.deleteButton.setVisibility(View.VISIBLE);
            viewHolder.imageView.setClickable(false);
            viewHolder.imageView.setTag(R.id.tag_imgPath, imgPath);
            // The cropped square image is decoded at itemWidth on both sides, matching the square
            // cells.
            AsynImageLoader.INS.displayImage(imgPath, viewHolder.imageView, itemWidth, itemWidth);
        }
        else {
            // Positions past the end of the list show a placeholder with the delete icon hidden.
            viewHolder.deleteButton.setVisibility(View.INVISIBLE);
            viewHolder.imageView.setClickable(false);
            viewHolder.imageView.setTag(R.id.tag_imgPath, "null");
            viewHolder.imageView.setImageResource(R.drawable.placeholder_100_100);
        }

        // The cell at the grid's current drag position is hidden, but only when it holds a photo;
        // onItemSwap keeps dragPosition in step with the moved item.
        if (position == photoGrid.dragPosition && position < selectedPhotos.size()) {
            view.setVisibility(View.INVISIBLE);
        }
        else {
            view.setVisibility(View.VISIBLE);
        }
        return view;
    }
    
    /**
     * Returns false only while itemWidth is unknown and the grid is unmeasured; tag_second marks a
     * cell as checked so later binds skip this work. Example: a measured width of 1080 gives
     * itemWidth 270 and 270 by 270 thumbnails.
     */
    private boolean ensureItemSize(View cell, int position) {
    	Boolean checked = (Boolean)cell.getTag(R.id.tag_second);
    	if ( checked != null && checked ) {
    		return true;
    	}
    	
    	if ( itemWidth <= 0 ) {
            int gridWidth = photoGrid.getMeasuredWidth();
            if ( gridWidth > 0 ) {
            	itemWidth = gridWidth / 4;
            	itemHeight = itemWidth;
            }
            else {
            	return false;
            }
    	}
    	cell.setTag(R.id.tag_second, true);
    	return true;
    }

    
    private void confirmCancel() {
    	// Nothing chosen means nothing to lose, so it leaves without asking.
    	if ( selectedPhotos.size() <= 0 ) {
    		this.exitWithResult();
    		return;
    	}
    	final Dialog dialog = new Dialog(this,R.style.CustomDialogTheme);
    	dialog.setContentView(R.layout.custom_dialog);
    	TextView content = (TextView)dialog.findViewById(R.id.content);
    	content.setText(MyApplication.getResString(R.string.fangqi));
    	TextView btnLeft = (TextView)dialog.findViewById(R.id.btn_left);
    	TextView btnRight = (TextView)dialog.findViewById(R.id.btn_right);
    	
    	// The right button confirms discarding and exits; the left one only closes the dialog.
    	btnRight.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				dialog.dismiss();
				exitWithResult();
			}
		});
    	btnLeft.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				dialog.dismiss();
			}
		});
    	AppUtil.safeShow(dialog);
    }
    
    /**
     * Ends the timed event and asks the dispatch manager to go back; the selection is not returned
     * on this path.
     */
    private void exitWithResult() {
    	Analytics.endTimedEventNoData(120100);
		ActivityDispatchManager.INS.back(this);
    }
    
    private void showHelpDialog() {
    	findViewById(R.id.help_dialog).setVisibility(View.VISIBLE);
    }
    
    /**
     * Starts the album screen and registers a listener under a fresh UUID sent as actCodeExtra, so
     * the album's reply reaches this instance. At maxCount it shows a toast and starts nothing.
     */
    public void openAlbum(boolean canSkip) {
    	if ( this.selectedPhotos.size() >= maxCount ) {
    		String msg = MyApplication.getResString(R.string.bpiand) + maxCount + MyApplication.getResString(R.string.of_photo);
            ToastUtil.showToast(this, msg);
    		return;
    	}
    	// Empties the temp maps before the album runs, so loadNewPhotos later finds only entries
    	// made after this point.
    	SlideResTempCache.INS.getNewPhotos().clear();
    	SlideResTempCache.INS.getNewPhotoRunnables().clear();
        final String uuid = AppUtil.getUUID();
        Intent intent = new Intent(this, PhotoAlbumActivity.class);
        intent.putExtra(actCodeExtra, uuid);
        if(postBar != null){
        	intent.putExtra("post_photo_count", postBar.getPhotosCount());
        }
        intent.putExtra("canSkip", canSkip);
        Bundle param = new Bundle();
        // Every launched picker gets the same bundle: the current count, maxCount and the multi
        // and run_photo flags.
        param.putInt("haveNum", selectedPhotos.size());
        param.putInt("max", maxCount);
        param.putBoolean("multi", true);
        param.putBoolean("run_photo", true);
        intent.putExtra("param", param);
        this.startActivity(intent);
        
        ActivityDispatchManager.INS.setDispatchListener(uuid, new ActivityDispatchManager.DispatchListener() {
            @Override
            public void onDone(BaseActivity host, Object data) {
            	// "post_photo" opens the post photo list over the album, "skip" closes the album
            	// and submits the current selection, and a path list opens the photo list for
            	// review; other values are ignored.
            	if (data instanceof String && "post_photo".equals(data)) {
            		openPostPhotoList(host);
            	} else if (data instanceof String && "skip".equals(data) ) {
	            		host.finish();
	                    submitSelection();
            	} else if (data instanceof  ArrayList) {
                    @SuppressWarnings("unchecked")
                    ArrayList<String> photoPathToShow = (ArrayList<String>)data;
                    openPhotoList(host, photoPathToShow);
                }
            }
            @Override
            public void onBack(BaseActivity host) {
            	// Backing out closes the album, and when the grid was empty on entry this screen
            	// leaves too.
            	host.finish();
            	if ( finishOnCancel )
            		exitWithResult();
            }
        });
    }
    
    /**
     * Shows the chosen paths in PhotoListActivity, marking those already selected by their check
     * paths. On done both the list and the album close and the returned paths load; on back only
     * the list closes, leaving the album open.
     */
    private void openPhotoList(final BaseActivity hostActivity, ArrayList<String> photoPathToShow) {
        final String uuid = AppUtil.getUUID();
        Intent intent = new Intent(this, PhotoListActivity.class);
        intent.putExtra(actCodeExtra, uuid);
        // The paths go through a static field, not the intent.
        PhotoListActivity.photoPaths = photoPathToShow;
        ArrayList<String> checkedPaths = new ArrayList<String>();
        for ( Photo p : this.selectedPhotos ) {
        	String s = p.getCheckPath();
        	checkedPaths.add(s);
        }
        intent.putExtra("checkedList", checkedPaths);
        Bundle param = new Bundle();
        param.putInt("haveNum", selectedPhotos.size());
        param.putInt("max", maxCount);
        param.putBoolean("multi", true);
        param.putBoolean("run_photo", true);
        intent.putExtra("param", param);
        this.startActivity(intent);
        
        ActivityDispatchManager.INS.setDispatchListener(uuid, new ActivityDispatchManager.DispatchListener() {
            @Override
            public void onDone(BaseActivity host, Object data) {
                @SuppressWarnings("unchecked")
                ArrayList<String> result = (ArrayList<String>)data;
                host.finish();
                hostActivity.finish();
                loadNewPhotos(result);
            }
            @Override
            public void onBack(BaseActivity host) {
                host.finish();
            }
        });
    }
    
    private void openPostPhotoList(final BaseActivity hostActivity){
    	this.launchAndReturn(hostActivity, "post", postBar, PostPhotoListActivity.class);
    }
    
    /**
     * Starts targetClass with one serializable extra plus the shared count bundle. Its done reply
     * must be a list of database photos; each stored path is prefixed with AppConfig.rootDir, both
     * screens close and the paths load.
     */
    private void launchAndReturn(final BaseActivity hostActivity, String extraName, final Serializable extraData, final Class<?> targetClass) {
    	final String uuid = AppUtil.getUUID();
    	Intent intent = new Intent(this, targetClass);
    	intent.putExtra(actCodeExtra, uuid);
    	intent.putExtra(extraName, extraData);
        Bundle param = new Bundle();
        param.putInt("haveNum", selectedPhotos.size());
        param.putInt("max", maxCount);
        param.putBoolean("multi", true);
        param.putBoolean("run_photo", true);
        intent.putExtra("param", param);
        startActivity(intent);
        
        ActivityDispatchManager.INS.setDispatchListener(uuid, new ActivityDispatchManager.DispatchListener() {
			@Override
			public void onDone(BaseActivity host, Object data) {
				@SuppressWarnings("unchecked")
    			List<cn.galvivo.ormlite.model.Photo> result = (List<cn.galvivo.ormlite.model.Photo>)data;
    			ArrayList<String> paths = new ArrayList<String>();
    			for ( cn.galvivo.ormlite.model.Photo p : result ) {
    				// Plain concatenation, with no separator inserted between root and stored
    				// path.
    				paths.add(AppConfig.rootDir + p.getPhotoPath());
    			}
    			host.finish();
    			hostActivity.finish();
    			loadNewPhotos(paths);
			}
			@Override
			public void onBack(BaseActivity host) {
				host.finish();
			}
		});
    }
    
    
    /**
     * Stores the item as currentPhoto, and refuses with a dialog when its original file is not
     * valid. Text cards, which have a subtitle, open AlbumTextActivity; photos open
     * PhotoEditActivity; both use requestEditPhoto so one reply path serves them.
     */
    public void editPhotoAt(int position) {
        currentPhoto = selectedPhotos.get(position);
        if(!FileUtil.isValidFile(currentPhoto.getOrigPath())){
        	final Dialog dialog = new Dialog(this, R.style.CustomDialogTheme);
        	dialog.setContentView(R.layout.custom_dialog3);
        	TextView title = (TextView)dialog.findViewById(R.id.title);
        	title.setText(MyApplication.getResString(R.string.hint));
        	TextView content = (TextView)dialog.findViewById(R.id.content);
        	content.setText(MyApplication.getResString(R.string.no_edit_p));
        	TextView btn = (TextView)dialog.findViewById(R.id.btn);
        	btn.setText(MyApplication.getResString(R.string.ok));
        	btn.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					dialog.dismiss();
				}
			});
        	AppUtil.safeShow(dialog);
			return;
        }
        if(currentPhoto.getSubtitle()==null){
        	 Intent intent = new Intent(this, PhotoEditActivity.class);
        	 intent.putExtra("photo", currentPhoto);
        	 // The copy allowance is the remaining room: with max 30 and 12 selected, up to 18
        	 // copies.
        	 intent.putExtra("max_copy_count", maxCount - selectedPhotos.size());
        	 startActivityForResult(intent, requestEditPhoto);
        }else{
        	Intent intent = new Intent(this, AlbumTextActivity.class);
        	intent.putExtra("subtitle", currentPhoto.getSubtitle());
        	startActivityForResult(intent, requestEditPhoto);
        }
    }
    
    public void submitSelection() {
    	
    	// When the slide code matches an existing video slide or album slide, originals are kept;
    	// otherwise each original the user removed is deleted.
    	String slideCode = SlideCache.INS().getSlideCode();
    	if ( SlideConfFactory.existsVideoSlide(slideCode) 
    			|| AlbumSaveUtils.hasAlbumSlide(slideCode) ) {
    		//do nothing
    	}
    	else {
	    	for ( Photo p : originalPhotos ) {
				// Relies on Photo.equals to match originals against the current list.
				if ( !selectedPhotos.contains(p) ) {
					SlidePhotoHandler.INS.deletePhoto(p);
				}
			}
    	}
		// When done() returns false, this activity finishes itself and plays the optional exit
		// transition.
		if ( !ActivityDispatchManager.INS.done(this, selectedPhotos) ) {
    		this.finish();
       		if ( showExitAnim )
    			this.overridePendingTransition(R.anim.slide_stay, R.anim.popupwindow_exit);
    	}
    }
    
    /**
     * A worker thread takes the processed Photo for each chosen path from the temp cache, waiting
     * while a processing runnable exists for that key and skipping paths that have neither. Found
     * photos are appended on the UI thread in path order; leftovers are deleted, then the dialog
     * closes.
     */
    private void loadNewPhotos(final ArrayList<String> photoPathToShow) {
    	this.progressDialog = AppUtil.getProgressDialog(this, MyApplication.getResString(R.string.cl));
    	AppUtil.safeShow(progressDialog);
    	// Created on the calling UI thread, so posted runnables run there.
    	final Handler handler = new Handler();
    	
    	new Thread(new Runnable() {
			@Override
			public void run() {
				Map<String, Photo> newPhotos = SlideResTempCache.INS.getNewPhotos();
				Map<String, Runnable> newPhotoRunnables = SlideResTempCache.INS.getNewPhotoRunnables();
				for ( String key : photoPathToShow ) {
					Photo tmp = newPhotos.get(key);
					if ( tmp == null ) {
						Runnable run = newPhotoRunnables.get(key);
						// If the photo is being processed by another thread, wait for it.
						if ( run != null ) {
							// Polls every 100 ms until the runnable's photo appears in the map.
							while ( tmp == null ) {
								tmp = newPhotos.get(key);
								try {
									Thread.sleep(100);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}
						}
						else {
							continue;
						}
						
					}
					// Removing the chosen entry leaves only unchosen photos for the cleanup loop
					// below.
					newPhotos.remove(key);
					
					final Photo newPhoto = tmp;
					
					// Posts run in order, so photos appear in path order and before the final
					// dismiss post.
					handler.post(new Runnable() {
						@Override
						public void run() {
							selectedPhotos.add(newPhoto);
							refreshPhotos();
						}
					});
				}
				
				// Anything still in the map was processed but not chosen, so its files are
				// deleted.
				for ( Photo p : newPhotos.values() ) {
					if ( p == null ) continue;
					SlidePhotoHandler.INS.deletePhoto(p);
				}
				
				handler.post(new Runnable() {
					@Override
					public void run() {
						AppUtil.safeDismiss(progressDialog);
						dragHint.showStep(selectedPhotos.size());
					}
				});
			}
		}).start();
    	
    }

    /**
     * Text cards are swapped in place. For photos, a worker thread compares the old and new 3 by 3
     * matrices to decide whether the square thumbnail must be rebuilt, applies matrix and
     * rotation, clones reference photos first and inserts any copies after the edited item.
     */
    private void applyEditedPhoto(final Photo photo, final int copyCount) {
    	if ( this.currentPhoto == null )
    		return;
    	if(currentPhoto.getSubtitle()!=null){
    		int idx = selectedPhotos.indexOf(currentPhoto);
    		selectedPhotos.remove(currentPhoto);
    		selectedPhotos.add(idx, photo);
    		refreshPhotos();
    	}else{
	    	this.progressDialog = AppUtil.getProgressDialog(this, MyApplication.getResString(R.string.cl));
	    	AppUtil.safeShow(progressDialog);
	    	final Handler handler = new Handler();
	    	
	    	new Thread(new Runnable() {
				@Override
				public void run() {
					float[] m1 = new float[9];
					float[] m2 = new float[9];
					currentPhoto.getStdSquareMatrix().getValues(m1);
					currentPhoto.cropSize = photo.cropSize;
					photo.getStdSquareMatrix().getValues(m2);
					boolean needBuildSquare = false;
					for ( int k = 0; k < 9; k++ ) {
						// Entries count as changed only beyond 0.001: scale 1.0 against 1.0005
						// keeps the thumbnail, 1.0 against 1.01 rebuilds it.
						if ( Math.abs(m1[k] - m2[k]) > 0.001f ) {
							needBuildSquare = true;
							break;
						}
					}
					
					// A photo marked as reference is first cloned with true, so the edits below
					// apply to that clone, which takes its index in the list on the UI thread.
					final Photo oldPhoto = currentPhoto;
					final boolean replaced = currentPhoto.isRefercnce();
					if ( replaced ) {
						Photo newPhoto = SlidePhotoHandler.clone(currentPhoto, true);
						currentPhoto = newPhoto;
					}
					
					currentPhoto.setStdSquareMatrix(photo.getStdSquareMatrix());
					currentPhoto.setRotate(photo.getRotate());
		        	if ( needBuildSquare ) { 
		        		SlidePhotoHandler.INS.createSquareLogo(currentPhoto, null);
		        	}
		        	
					final List<Photo> copies = new ArrayList<Photo>();
					if ( copyCount > 0 ) {
						// The edited photo and every copy are flagged as references, so editing
						// any of them later goes through the clone branch above.
						currentPhoto.setRefercnce(true);
						for ( int i = 0; i < copyCount; i++ ) {
							Photo newPhoto = SlidePhotoHandler.clone(currentPhoto, false);
							newPhoto.setRefercnce(true);
							copies.add(newPhoto);
						}
					}
					final Photo editedPhoto = currentPhoto;

					handler.post(new Runnable() {
						@Override
						public void run() {
							if ( replaced ) {
								// The clone takes the old photo's index, so grid order is kept.
								int idx = selectedPhotos.indexOf(oldPhoto);
								selectedPhotos.remove(oldPhoto);
								selectedPhotos.add(idx, editedPhoto);
							}
							if ( !copies.isEmpty() ) {
								int idx = selectedPhotos.indexOf(editedPhoto);
								for ( Photo copy : copies ) {
									// Each copy is inserted at idx + 1, so later copies land ahead
									// of earlier ones, all directly after the edited photo.
									selectedPhotos.add(idx + 1, copy);
								}
							}
							if ( progressDialog != null ) {
								AppUtil.safeDismiss(progressDialog);
							}
							refreshPhotos();
							dragHint.showStep(selectedPhotos.size());
						}
					});
				}
			}).start();
    	}
    }
    
	
    /**
     * Counts and items come straight from selectedPhotos; the item id is the position, so ids
     * change when items move.
     */
    class PhotoAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return selectedPhotos.size();
        }

        @Override
        public Object getItem(int position) {
            if(position >= selectedPhotos.size())
                return null;
            else 
                return selectedPhotos.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position; 
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
        	return bindItemView(convertView, position);
        }
    }

    /**
     * Links the grid's gestures to the list: swaps move items and rebind the affected range,
     * clicks open the editor, and edge scrolls run at most once per second.
     */
    class DragCallback implements DragGridViewByGesture.DragListener {
    	private final long scrollIntervalMs = 2000;
    	private long lastScrollTime = -1;
		@Override
		public boolean canDrag(int position) {
			return position < 0 || position >= selectedPhotos.size();
		}

		@Override
		public void onDragDrop(View cell, int removedPosition) {
			// Rebinding reapplies the drag visibility rule from bindItemView to the dropped cell.
			bindItemView(cell, removedPosition);
		}

		@Override
		public void onItemSwap(int moveFrom, int moveTo) {
			// The drag position moves first, so the rebinds below hide the cell at its new slot.
			// Example: moving 2 to 5 removes index 2, inserts at 5, shifts 3 to 5 down by one and
			// rebinds positions 2 through 5.
			photoGrid.dragPosition = moveTo;
    		Photo photo = selectedPhotos.get(moveFrom);
    		selectedPhotos.remove(moveFrom);
    		selectedPhotos.add(moveTo, photo);
            for ( int i = Math.min(moveFrom, moveTo); i <= Math.max(moveFrom, moveTo); i++ ) {
            	refreshItem(i);
            }
		}
		
		@Override
		public boolean onItemClick(int idx) {
			// Any cell tap clears finishOnCancel, so a later album cancel no longer exits this
			// screen.
			finishOnCancel = false;
			dragHint.handleBackPressed();
			if ( idx < 0 || idx >= selectedPhotos.size() ) {
				return false;
			}
			editPhotoAt(idx);
			return true;
		}

		@Override
		public void onDragStart() {
			dragHint.dismissDragHint();
		}

		@Override
		public void onEdgeScroll(boolean scrollToEnd) {
			// lastScrollTime starts at -1, so the first call always passes this 1000 ms throttle.
			if ( System.currentTimeMillis() - lastScrollTime < 1000L )
				return;
			
			int pos = 0;
			int first = photoGrid.getFirstVisiblePosition();
			int last = photoGrid.getLastVisiblePosition();
			if ( scrollToEnd ) {
				// Targets the row just past the visible range in the drag direction.
				pos = last + 1;
			}
			else {
				pos = first - 1;
			}
			photoGrid.smoothScrollToPosition(pos);
			
			lastScrollTime = System.currentTimeMillis();
		}
    }
}
