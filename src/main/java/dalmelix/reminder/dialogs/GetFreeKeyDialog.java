/*
 * Shows a title-less dialog listing ways to earn unlock keys, with the stored key count shown
 * above the list. onCreateView reads KEY_COUNT from the default shared preferences and may paint
 * the top layout with a background loaded through TaskSettings. It then builds three index-aligned
 * lists that feed an IconDoubleTextAdapter. onItemClick identifies a tapped row by its icon
 * resource: social rows hand their key amount to the hosting TaskSettings and open a share intent,
 * while the video row shows an AppBrain interstitial and adds its keys to KEY_COUNT itself.
 * rewardKeyCallback lets the host refresh the shown count with an animation.
 */
package dalmelix.reminder.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.appbrain.AppBrain;

import countdown.reminder.widget.R;
import countdown.reminder.widget.SocialNetwork;
import countdown.reminder.widget.TaskSettings;

import java.util.ArrayList;
import java.util.List;

public class GetFreeKeyDialog extends DialogFragment implements AdapterView.OnItemClickListener {

    float yPos;
    /**
     * Background name passed to TaskSettings.getBackgroundFromXml; saved in onSaveInstanceState
     * and read back in onCreateDialog so it survives recreation.
     */
    private String linkToBackground;
    private SharedPreferences mPref;
    /**
     * Icon resource id of each row at the row's adapter index; onItemClick switches on these ids
     * to tell the rows apart.
     */
    private ArrayList<Integer> imageResourcesList;
    /**
     * Key reward of each earning row, at the same index as that row in imageResourcesList. The
     * trailing cancel row has no entry, so only earning rows may index this list.
     */
    private ArrayList<Integer> keyIntList;
    private View keyImage;
    private TextView keyCountText;

    public void setParams(float yPos, String backgroundLink) {
        this.linkToBackground = backgroundLink;
        this.yPos = yPos;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	mPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
    	// Falls back to 1 when the preference has never been written.
    	int getKeyCount = mPref.getInt("KEY_COUNT", 1);
        // Window features must be requested before content is set, which is why this comes before
        // inflating.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        View view = inflater.inflate(R.layout.get_free_key_dialog, null);
        View topView = view.findViewById(R.id.unlockLayout);
        if (linkToBackground != null && linkToBackground.length() > 0) {
            Drawable dr = TaskSettings.getBackgroundFromXml(getActivity(), linkToBackground);
            if (dr != null) {
                // Square corners so the gradient fills the top layout edge to edge.
                if (dr instanceof GradientDrawable) {
                    ((GradientDrawable) dr).setCornerRadius(0f);
                }
                topView.setBackgroundDrawable(dr);
            }
        }
    
        
        
        List<String> titles = new ArrayList<String>();
        List<String> descriptions = new ArrayList<String>();
        imageResourcesList = new ArrayList<Integer>();
        
        keyIntList = new ArrayList<Integer>();
        
        // The video row exists only with an active or connecting network, and every later row then
        // shifts down by one: online, Google+ is row 1; offline, it is row 0.
        if (isOnline()) {
	        //1
	        int keyRow = 2;
	        titles.add(getResources().getString(R.string.shareVideoAds));
	        keyIntList.add(keyRow);
	        descriptions.add("( " + keyIntList.get(keyIntList.size() - 1) + " keys )");
	        imageResourcesList.add(R.drawable.ic_video_ads);
        }
        
        //2
        int keyRow = 2;
        titles.add(getResources().getString(R.string.shareGooglePlus));
        keyIntList.add(keyRow);
        descriptions.add("( " + keyIntList.get(keyIntList.size() - 1) + " keys )");
        imageResourcesList.add(R.drawable.ic_google_plus);
        
        //3
        keyRow = 3;
        titles.add(getResources().getString(R.string.shareFacebook));
        keyIntList.add(keyRow);
        descriptions.add("( " + keyIntList.get(keyIntList.size() - 1) + " keys )");
        imageResourcesList.add(R.drawable.ic_facebook);
        
        //4
        keyRow = 3;
        titles.add(getResources().getString(R.string.shareTwitter));
        keyIntList.add(keyRow);
        descriptions.add("( " + keyIntList.get(keyIntList.size() - 1) + " keys )");
        imageResourcesList.add(R.drawable.ic_twitter);
        
        //5
        keyRow = 3;
        titles.add(getResources().getString(R.string.shareVkontakte));
        keyIntList.add(keyRow);
        descriptions.add("( " + keyIntList.get(keyIntList.size() - 1) + " keys )");
        imageResourcesList.add(R.drawable.ic_vkontakte);
        
        //6
        titles.add(getResources().getString(R.string.cancel));
        // The cancel row gets an empty description and no key entry, so it is always last and its
        // index equals keyIntList.size().
        descriptions.add("");
        imageResourcesList.add(R.drawable.ic_exit_share);

        keyImage = view.findViewById(R.id.keyImage);
        keyCountText = view.findViewById(R.id.unlockCountText);
        
        keyCountText.setText(Integer.toString(getKeyCount));
        // titles, descriptions and imageResourcesList must stay the same length, because the
        // adapter counts rows from titles and reads the other two lists by the same index.
        IconDoubleTextAdapter adapter = new IconDoubleTextAdapter(view.getContext(), R.layout.get_free_key_item, R.id.text1, R.id.text2, R.id.image, titles, descriptions, imageResourcesList);

        ListView lv = view.findViewById(R.id.gvMain);
        lv.setAdapter(adapter);
        lv.setOnItemClickListener(this);

        return view;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            linkToBackground = savedInstanceState.getString("linkToBackground", linkToBackground);
        }
        return super.onCreateDialog(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString("linkToBackground", linkToBackground);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Matching on the icon id instead of the position keeps each row's action correct whether
        // or not the video row was added.
        switch (imageResourcesList.get(position)) {
            // Social rows record the pending key amount on the host activity before launching the
            // share intent, and they leave the dialog open.
            case R.drawable.ic_google_plus: {
                int keyCount = keyIntList.get(position);
                ((TaskSettings) getActivity()).setAddKey(keyCount);
                SocialNetwork.googlePlusIntent(getActivity());
                break;
            }
            case R.drawable.ic_facebook: {
            	int keyCount = keyIntList.get(position);
                ((TaskSettings) getActivity()).setAddKey(keyCount);
                SocialNetwork.facebookIntent(getActivity());
                break;
            }   
            case R.drawable.ic_twitter: {
            	int keyCount = keyIntList.get(position);
                ((TaskSettings) getActivity()).setAddKey(keyCount);
                SocialNetwork.twitterPromoIntent(getActivity());
                break;
            }
            case R.drawable.ic_vkontakte: {
            	int keyCount = keyIntList.get(position);
                ((TaskSettings) getActivity()).setAddKey(keyCount);
                SocialNetwork.vkontaktePromoIntent(getActivity());
                break;
            }
            case R.drawable.ic_video_ads: {
            	// The video row credits its keys right after requesting the interstitial: with 4
            	// stored keys and a row value of 2, KEY_COUNT becomes 6.
            	int keyRow = keyIntList.get(position);
            	AppBrain.getAds().showInterstitial(getActivity());
            	int getKeyCount = mPref.getInt("KEY_COUNT", 1) + keyRow;
            	SharedPreferences.Editor editPref = mPref.edit();
            	editPref.putInt("KEY_COUNT", getKeyCount);
            	editPref.commit();
            	dismiss();
                break;
            }
            default: {
                dismiss();
                break;
            }

        }
    }

    /**
     * One Animation instance is attached to both the key image and the count text so they scale
     * together. It is skipped when the fragment has no activity, because loading needs a Context.
     */
    private void animateLayout() {
    	Activity activity = getActivity();
    	if (activity != null) {
    		Animation startAnimation = AnimationUtils.loadAnimation(activity, R.anim.scale);
            keyImage.setAnimation(startAnimation);
            keyCountText.setAnimation(startAnimation);
            startAnimation.start();
    	}
    }

    /**
     * Lets the host report a new total. It relies on onCreateView having run, since keyCountText
     * is assigned there.
     */
    public void rewardKeyCallback(int getKeyCount) {
    	keyCountText.setText(Integer.toString(getKeyCount));
    	animateLayout();
    }
    
    /**
     * Having no active network counts as offline; otherwise the result is true only while
     * connected or connecting.
     */
    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnectedOrConnecting()) {
            return true;
        }
        return false;
    }   

}
