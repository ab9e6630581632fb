/*
 * Shows icons in four tabbed grids, each filled by a cursor from DBWork.getIconDialogCursor for
 * its tab index, and hands the chosen link to the hosting TaskSettings. setParams should run
 * before the view is built, since it sets the window offset, starting tab and background link that
 * onCreateView reads. A click on a row whose status is non-zero calls changeIcon and closes;
 * otherwise an UnlockDialog opens with this dialog as its callback, and onLinkUnlock requeries the
 * last two tabs. onAttach opens the DBHelper that every query uses, and onDestroy closes it
 * together with all cursors.
 */
package dalmelix.reminder.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TabHost;

import countdown.reminder.widget.DBHelper;
import countdown.reminder.widget.DBWork;
import countdown.reminder.widget.MainActivity;
import countdown.reminder.widget.MyImageCursorAdapter;
import countdown.reminder.widget.R;
import countdown.reminder.widget.TaskSettings;

public class CursorIconDialog extends DialogFragment implements AdapterView.OnItemClickListener,
        UnlockDialog.OnUnlockCallback {

    public static final int[] ICON_COUNT = {42, 42, 42, 42};

    /**
     * Index-aligned with GRIDS_ID, adapters and cursors: entry i is the tag of tab i, the
     * substring setParams looks for, and the file name prefix in getIconByPosition.
     */
    public static final String[] PREF_LIST = {"i70dp/i", "s70dp/s", "p70dp/p", "p2x70dp/p2x"};

    public static final int[] GRIDS_ID = {R.id.gvMain1, R.id.gvMain2, R.id.gvMain3, R.id.gvMain4};

    private MyImageCursorAdapter[] adapters = new MyImageCursorAdapter[PREF_LIST.length];
    private Cursor [] cursors = new Cursor [PREF_LIST.length];

    /**
     * columWidth is 40dp in pixels, set in onAttach; startTabHost is the tab opened first, 0 by
     * default.
     */
    private int columWidth, startTabHost;

    private DBHelper dbHelper;

    private TabHost tabHost;

    float yPos;
    private String linkToBackground;

    private boolean adsDisable = false;

    public CursorIconDialog() {

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        ((TaskSettings) activity).setIconDialog(this);

        // For example a density of 2.0 turns 40dp into 80 pixels, used as grid column width and
        // passed to each adapter.
        columWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, activity.getResources().getDisplayMetrics());

        dbHelper = new DBHelper(activity, MainActivity.DB_VERSION);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // Stays false when the preference is absent; the flag goes into every icon query.
        adsDisable = prefs.getBoolean("reminder_full_unlock", adsDisable);
    }

    public void setParams(float yPos, String startLink, String linkToBackground) {
        this.linkToBackground = linkToBackground;
        // A null or empty link leaves startTabHost unchanged; any other link resets it to 0, and
        // the loop, which does not break, keeps the last match, so "s70dp/s12x.png" selects tab 1.
        if (startLink != null && startLink.length() > 0) {
            startTabHost = 0;
            for (int i = 0; i < PREF_LIST.length; i++) {
                if (startLink.contains(PREF_LIST[i])) {
                    startTabHost = i;
                }
            }
        }
        this.yPos = yPos;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Runs before the content view is returned, as a window feature must be requested before
        // content is added.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);

        WindowManager.LayoutParams params =
                getDialog().getWindow().getAttributes();
        // With TOP gravity this is the offset from the top edge; a fractional yPos is truncated.
        params.y = (int)yPos;
        getDialog().getWindow().setAttributes(params);

        View res = inflater.inflate(R.layout.select_icon_dialog, null);

        initializeTabHost(inflater, res);

        for (int i = 0; i < GRIDS_ID.length; i++) {
            initializeGridView(res, GRIDS_ID[i], i);
        }

        if (linkToBackground != null && linkToBackground.length() > 0) {
            Drawable background = TaskSettings.getBackgroundFromXml(getActivity(), linkToBackground);
            if (background != null) {
                if (background instanceof GradientDrawable) {
                    ((GradientDrawable)background).setCornerRadius(0);
                }
                //noinspection deprecation
                res.findViewById(R.id.selectIconLayout).setBackgroundDrawable(background);
            }
        }

        return res;
    }

    /**
     * Keeps cursor and adapter under listId so onLinkUnlock can replace them and onDestroy can
     * close the cursor.
     */
    public void initializeGridView(View container, int gridId, int listId) {
        cursors[listId] = DBWork.getIconDialogCursor(dbHelper, listId, adsDisable);
        adapters[listId] = new MyImageCursorAdapter(container.getContext(),
                R.layout.selecticonitem, R.id.gvImage, cursors[listId], columWidth);
        GridView gv = container.findViewById(gridId);
        gv.setNumColumns(GridView.AUTO_FIT);
        gv.setColumnWidth(columWidth);
        gv.setAdapter(adapters[listId]);
        gv.setOnItemClickListener(this);
    }

    public void initializeTabHost(LayoutInflater inflater, View res) {
        tabHost = res.findViewById(android.R.id.tabhost);
        // setup() is required before addTab when the TabHost is found by id rather than hosted by
        // a TabActivity.
        tabHost.setup();

        // Each tab takes its PREF_LIST entry as tag, an inflated header with its own icon, and the
        // grid id at the same index as content.
        TabHost.TabSpec spec = tabHost.newTabSpec(PREF_LIST[0]);
        View v = inflater.inflate(R.layout.select_icon_tab_header, null);
        ImageView iv = v.findViewById(R.id.tabHeaderIcon);
        iv.setImageResource(R.drawable.smile_laughs);
        spec.setIndicator(v);
        spec.setContent(R.id.gvMain1);
        tabHost.addTab(spec);

        spec = tabHost.newTabSpec(PREF_LIST[1]);
        v = inflater.inflate(R.layout.select_icon_tab_header, null);
        iv = v.findViewById(R.id.tabHeaderIcon);
        iv.setImageResource(R.drawable.smile_serious);
        spec.setIndicator(v);
        spec.setContent(R.id.gvMain2);
        tabHost.addTab(spec);

        spec = tabHost.newTabSpec(PREF_LIST[2]);
        v = inflater.inflate(R.layout.select_icon_tab_header, null);
        iv = v.findViewById(R.id.tabHeaderIcon);
        iv.setImageResource(R.drawable.smile_confused);
        spec.setIndicator(v);
        spec.setContent(R.id.gvMain3);
        tabHost.addTab(spec);

        spec = tabHost.newTabSpec(PREF_LIST[3]);
        v = inflater.inflate(R.layout.select_icon_tab_header, null);
        iv = v.findViewById(R.id.tabHeaderIcon);
        iv.setImageResource(R.drawable.smile_christmass);
        spec.setIndicator(v);
        spec.setContent(R.id.gvMain4);
        tabHost.addTab(spec);

        // startTabHost comes from setParams or from the state restored in onCreateDialog.
        tabHost.setCurrentTab(startTabHost);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The adapter item is read as a Cursor at the clicked row; if either column is missing the
        // dialog just closes.
        Cursor iconCursor = (Cursor)parent.getItemAtPosition(position);
        final int linkPos = iconCursor.getColumnIndex("link");
        final int statusPos = iconCursor.getColumnIndex("status");
        if (linkPos != -1 && statusPos != -1) {
            String link = iconCursor.getString(linkPos);
            final boolean status = iconCursor.getInt(statusPos) != 0;
            if (status) {
                ((TaskSettings)getActivity()).changeIcon(link);
                dismiss();
            } else {
                UnlockDialog dialog = new UnlockDialog();
                dialog.setParams(yPos, link, this, linkToBackground);
                dialog.show(getFragmentManager(), "dlg1");
            }
        } else {
            dismiss();
        }
    }

    /**
     * For example position 5 in list 1 gives "s70dp/s5x.png".
     */
    public static String getIconByPosition(int position, int listId) {
        return PREF_LIST[listId] + position + "x.png";
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

    }

    @Override
    public void onLinkUnlock(String link) {
        // Only tab indexes 2 and 3 are queried again; tabs 0 and 1 keep their cursors.
        for (int i = 2; i < PREF_LIST.length; i++) {
            cursors[i] = DBWork.getIconDialogCursor(dbHelper, i, adsDisable);
            adapters[i].changeCursor(cursors[i]);
            adapters[i].notifyDataSetChanged();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Restores the tab and background saved below; yPos is not saved, so a recreated dialog
        // opens at offset 0.
        if (savedInstanceState != null) {
            startTabHost = savedInstanceState.getInt("startTabHost", startTabHost);
            linkToBackground = savedInstanceState.getString("linkToBackground", linkToBackground);
        }
        return super.onCreateDialog(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt("startTabHost", tabHost.getCurrentTab());
        outState.putString("linkToBackground", linkToBackground);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroy() {

        // Closes each cursor filled in onCreateView, then the helper that opened them.
        if (dbHelper != null) {
            for (int i = 0; i < cursors.length; i++) {
                cursors[i].close();
            }
            dbHelper.close();
        }
        super.onDestroy();
    }
}
