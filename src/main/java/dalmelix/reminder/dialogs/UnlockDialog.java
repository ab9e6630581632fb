/*
 * Offers four ways to unlock the item named by linkToPreview: spending a stored key, watching an
 * interstitial ad, opening GetFreeKeyDialog to get more keys, or buying a full unlock through the
 * host TaskSettings. The key count is kept in the default SharedPreferences under PREF_KEY_COUNT,
 * with DEFAULT_KEY as the default. A successful unlock is written through DBWork.writeUnlock and
 * reported to callBack; when callBack is not set, it is taken from the host's icon dialog.
 * setParams with the links and callback should run before the view is built. The two links are
 * saved in the state bundle and restored in onCreateDialog.
 */
package dalmelix.reminder.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.appbrain.AppBrain;

import countdown.reminder.widget.DBHelper;
import countdown.reminder.widget.DBWork;
import countdown.reminder.widget.MainActivity;
import countdown.reminder.widget.R;
import countdown.reminder.widget.TaskSettings;

public class UnlockDialog extends DialogFragment{
	float yPos;
	/**
	 * With a default of 1, a user who has never stored a count starts with one key.
	 */
	public final static String PREF_KEY_COUNT = "KEY_COUNT";
	public final static int DEFAULT_KEY = 1; 
	private SharedPreferences mPref;
	private String linkToPreview;
	private String linkToBackground;
	private OnUnlockCallback callBack;
	
	
	public interface OnUnlockCallback{
		public void onLinkUnlock(String linkToPreview);
		public void dismiss();
	}

	public void setParams(float yPos,String linkToPreview,  OnUnlockCallback callBack,String linkToBackground){
		this.linkToBackground = linkToBackground;
		this.yPos = yPos;
		this.linkToPreview = linkToPreview;
		this.callBack = callBack;
	}
	
	@Override public void onAttach(Activity activity){
		super.onAttach(activity);
	}
	
	public void setParams(float yPos){
		this.yPos = yPos;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
			mPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
			// Read once here, both to show the count and to decide whether the key option can be
			// used.
			int count = mPref.getInt(PREF_KEY_COUNT, DEFAULT_KEY);
			
		        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
	        
		
		
		View view = inflater.inflate(R.layout.unlockdialog,null);
		
		
		View unlockLayout = view.findViewById(R.id.unlockLayout);
		// A null or empty background link leaves the layout's own background in place.
		if(linkToBackground != null && linkToBackground.length() > 0){
			Drawable background = TaskSettings.getBackgroundFromXml(getActivity(), linkToBackground);
			if(background != null){
				// Setting the corner radius to 0 makes a gradient background fill the layout with
				// square corners.
				if(background instanceof GradientDrawable)(	(GradientDrawable)background).setCornerRadius(0f);
				unlockLayout.setBackgroundDrawable(background);
			}
		}
		
		View unlockPreview = view.findViewById(R.id.unlockPreview);
		if(linkToPreview.length() > 0){
			Drawable previewDrawable = ImageArrayAdapter.getDrawableByStringResource(linkToPreview, getActivity());
			unlockPreview.setBackgroundDrawable( previewDrawable);
		}
		
		TextView countText = view.findViewById(R.id.unlockCountText);
		countText.setText(Integer.toString(count));
		
		// With no keys, the key option is greyed out and made non-clickable, and no click listener
		// is attached.
		if(count <= 0){
			((TextView)view.findViewById(R.id.keyUnlockText)).setTextColor(getResources().getColor(android.R.color.darker_gray));
			((ImageView)view.findViewById(R.id.keyUnlockImage)).setImageResource(R.drawable.ic_locked_gray);
			view.findViewById(R.id.keyUnlock).setClickable(false);

		}else{
			view.findViewById(R.id.keyUnlock).setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					// Reads the count again at tap time instead of using the value shown when the
					// view was built.
					int count = mPref.getInt(PREF_KEY_COUNT, DEFAULT_KEY);
					
					if(count > 0){
						DBHelper dbHelper = new DBHelper(getActivity(), MainActivity.DB_VERSION);
						// The count drops only when the unlock was written; for example, 2 becomes
						// 1 and the callback receives linkToPreview. If writing fails, a "Cancel"
						// toast is shown, and the dialog closes in either case.
						if(DBWork.writeUnlock(dbHelper, linkToPreview)){
							count--;
							Editor ed = mPref.edit();
							ed.putInt(PREF_KEY_COUNT, count);
							ed.commit();
							doUnlockCallback(false);
						}else{
							Toast.makeText(getActivity(), "Cancel", Toast.LENGTH_SHORT).show();
						}
						dismiss();
					}
					
				}
				
			});
		
			
		}
		
		
		// When offline, the video option only shows a toast and its text is greyed out.
		if(!isOnline()){
			view.findViewById(R.id.videoUnlock).setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Toast.makeText(getActivity(), getString(R.string.noAds), Toast.LENGTH_SHORT).show();
				}
				
			});
			((TextView)view.findViewById(R.id.videoUnlockText)).setTextColor(getResources().getColor(android.R.color.darker_gray));

			
		}else{
			view.findViewById(R.id.videoUnlock).setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					dismiss();
					// After recreation callBack is not set; doUnlockCallback then falls back to the
					// icon dialog.
					doUnlockCallback(true);
					AppBrain.getAds().showInterstitial(getActivity());							
					DBHelper dbHelper = new DBHelper(getActivity(), MainActivity.DB_VERSION);
					// When writeUnlock returns false here, the stored key count goes up by one,
					// e.g. from 0 to 1.
					if(!DBWork.writeUnlock(dbHelper, linkToPreview)){
						int cou = mPref.getInt(PREF_KEY_COUNT, DEFAULT_KEY);
						cou++;
						Editor ed = mPref.edit();
						ed.putInt(PREF_KEY_COUNT, cou);
						ed.commit();
					}
					
				}
				
			});

			
		}
		
		view.findViewById(R.id.getMoreKey).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// GetFreeKeyDialog gets the same offset and background link; this dialog and the
				// callback's dialog are then both closed.
				GetFreeKeyDialog keyDialog = new GetFreeKeyDialog();
				keyDialog.setParams(yPos, linkToBackground);
				keyDialog.show(getFragmentManager(), "dlg2");
				dismiss();
				if(callBack != null) callBack.dismiss();
			}
			
		});
		
		
		view.findViewById(R.id.unlock_Cancel).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dismiss();
			}
			
		});
		
		view.findViewById(R.id.fullUnlock).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// getActivity is null once the fragment is detached, so the check prevents a cast
				// and call on null.
				if(getActivity() != null){
					((TaskSettings)getActivity()).onRemoveAdsClick();
				}
				
			}
			
		});
		
		return view;
		
		
    
	}
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
	
	    // Runs only on recreation and restores just the two links; yPos and callBack are not in
	    // the bundle.
	    if(savedInstanceState != null){
	    	linkToPreview = savedInstanceState.getString("linkToPreview", linkToPreview);
	    	linkToBackground = savedInstanceState.getString("linkToBackground", linkToBackground);

	    }
		return super.onCreateDialog(savedInstanceState);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
        outState.putString("linkToPreview", linkToPreview);
        outState.putString("linkToBackground", linkToBackground);

        super.onSaveInstanceState(outState);
	}

	/**
	 * If onlyDismiss is true, only the callback's dialog is closed; otherwise linkToPreview is
	 * reported as unlocked. Nothing happens if neither the field nor the host provides a callback,
	 * and the host must be a TaskSettings for the lookup.
	 */
	public void doUnlockCallback(boolean onlyDismiss){
		if(callBack == null){
			callBack = ((TaskSettings)getActivity()).getIconDialog();
		}
		
		if(callBack != null){
			if(onlyDismiss)
				callBack.dismiss();
			else
				callBack.onLinkUnlock(linkToPreview);
		}
	}
	
	/**
	 * Returns true when there is an active network that is connected or connecting; having no
	 * active network counts as offline.
	 */
	public boolean isOnline() {
	    ConnectivityManager cm =
	        (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo netInfo = cm.getActiveNetworkInfo();
	    if (netInfo != null && netInfo.isConnectedOrConnecting()) {
	        return true;
	    }
	    return false;
	}
		
}
