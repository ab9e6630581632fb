/*
 * Shows a grid of actions for one task on behalf of MainActivity and runs the chosen one against
 * the row under tekCurs. The list comes from a string array picked by the activity's current
 * status selection, and onItemClick dispatches by comparing the clicked label with string
 * resources, calling DBWork, the activity, the share helpers or the notification manager.
 * setParams supplies cursor, DBHelper, offset, activity and background before the first show;
 * after recreation onCreateDialog reopens the row from the saved id. Most actions end in
 * dismissDialog, which also reloads the activity's list; delete and share actions only dismiss.
 */
package dalmelix.reminder.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;

import androidx.fragment.app.FragmentActivity;

import countdown.reminder.widget.CanvasDrawView;
import countdown.reminder.widget.DBHelper;
import countdown.reminder.widget.DBWork;
import countdown.reminder.widget.MainActivity;
import countdown.reminder.widget.R;
import countdown.reminder.widget.Reminderwidget4x1;
import countdown.reminder.widget.SocialNetwork;

import dalmelix.reminder.services.NotificationManagerUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class EditTaskDialog extends DialogFragment implements DialogInterface.OnClickListener,
        AdapterView.OnItemClickListener {

    /**
     * Positioned on the task row; every action, the saved id and the preview read from it.
     */
    Cursor tekCurs;

    private MainActivity activity;

    /**
     * onItemClick relies on these labels matching the string resources it compares against.
     */
    ArrayList<String> data;

    DBHelper dbHelper;

    private int yPos;

    Drawable backgroundDrawable;

    public EditTaskDialog() {}

    public void setParams(Cursor tekCurs, DBHelper dbHelper, int yPos, MainActivity activity, Drawable backgroundDrawable) {
        this.tekCurs = tekCurs;
        this.dbHelper = dbHelper;
        this.yPos = yPos;
        this.activity = activity;
        if (backgroundDrawable != null) {
            // Rebuilt from the constant state so the grid gets its own Drawable instance.
            this.backgroundDrawable = backgroundDrawable.getConstantState().newDrawable();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A recreated dialog, for example after a rotation, gets no setParams call.
        this.activity = (MainActivity) activity;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Only the task's id survives recreation; its row is read again. yPos is 0 then.
        if (savedInstanceState != null) {
            dbHelper = new DBHelper(getActivity(), MainActivity.DB_VERSION);
            tekCurs = DBWork.getCursorById(dbHelper, savedInstanceState.getInt("_id"));
            // Moves onto the row fetched by id so later reads see it.
            tekCurs.moveToFirst();
        }
        return super.onCreateDialog(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only the id is stored; onCreateDialog queries the row again with it.
        outState.putInt("_id", DBWork.getIdByCursor(tekCurs));
        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);

        WindowManager.LayoutParams params =
                getDialog().getWindow().getAttributes();
        params.y = yPos;
        getDialog().getWindow().setAttributes(params);

        View res = inflater.inflate(R.layout.default_grid, null);

        // A status outside the three cases falls back to the active-task list.
        switch (activity.getCurrentStatusSelection()) {
            case DBWork.STATUS_ACTIVE:
                data = new ArrayList<>(
                        Arrays.asList(getResources().getStringArray(R.array.task_dialog_events)));
                break;
            case DBWork.STATUS_COMPLITED: {
                data = new ArrayList<>(
                        Arrays.asList(getResources().getStringArray(R.array.task_dialog_complited)));
                break;
            }
            case DBWork.STATUS_ARCHIVED: {
                data = new ArrayList<>(
                        Arrays.asList(getResources().getStringArray(R.array.task_dialog_archived)));
                break;
            }
            default: {
                data = new ArrayList<>(
                        Arrays.asList(getResources().getStringArray(R.array.task_dialog_events)));
            }
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<>(res.getContext(),
                R.layout.selecttaskitem, R.id.gvText, data);
        GridView gv = res.findViewById(R.id.gvMain);
        // AUTO_FIT lets the grid width decide how many columns fit.
        gv.setNumColumns(GridView.AUTO_FIT);
        gv.setAdapter(adapter);
        gv.setOnItemClickListener(this);

        if (backgroundDrawable != null) {
            //noinspection deprecation
            gv.setBackgroundDrawable(backgroundDrawable);
        }

        return res;
    }

    /**
     * As a button listener, the positive button completes the task, and any button forces loader 0
     * of the support loader manager to reload.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                DBWork.compliteTask(tekCurs, dbHelper);
                break;
        }
        ((FragmentActivity) getActivity()).getSupportLoaderManager().getLoader(0).forceLoad();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Labels are matched by text; the first four matches return at once, the rest fall through
        // to the later checks.
        if (data.get(position).equals(getString(R.string.complite))) {
            DBWork.compliteTask(tekCurs, dbHelper);
            dismissDialog();
            return;
        }
        if (data.get(position).equals(getString(R.string.archive))) {
            DBWork.archiveTask(tekCurs, dbHelper);
            dismissDialog();
            return;
        }
        if (data.get(position).equals(getString(R.string.cancel))) {
            dismissDialog();
            return;
        }
        if (data.get(position).equals(getString(R.string.widget))) {
            // In widget mode the task is bound to the activity's widgetId and the result reported;
            // otherwise widget instructions are shown.
            if (activity.isWidget()) {
                DBWork.widgetTask(tekCurs, dbHelper, activity.widgetId);
                activity.widgetResultOk(activity.widgetId);
                dismissDialog();
            } else {
                activity.onWidgetInstruction(null);
                dismissDialog();
            }
            return;
        }
        // Both restore and event put the task back as an event through eventTask.
        if (data.get(position).equals(getString(R.string.restore))
                || data.get(position).equals(getString(R.string.event))) {
            DBWork.eventTask(tekCurs, dbHelper);
            dismissDialog();
        }

        if (data.get(position).equals(getString(R.string.edit))) {
            activity.openTaskSettings(tekCurs);
            dismissDialog();
        }
        if (data.get(position).equals(getString(R.string.delete))) {
            activity.deleteTask(tekCurs);
            dismiss();
        }
        if (data.get(position).equals(getString(R.string.deleteall))) {
            // The delete-all label passes null instead of the task cursor.
            activity.deleteTask(null);
            dismiss();
        }

        if (data.get(position).equals(getString(R.string.shareTwitter))) {
            // The shared image is the widget-style preview built by getPreview.
            SocialNetwork.twitterShareBitmapIntent(getActivity(), getPreview());
            dismiss();
        }
        if (data.get(position).equals(getString(R.string.shareVkontakte))) {
            SocialNetwork.vkontakteShareBitmapIntent(getActivity(), getPreview());
            dismiss();
        }

        if (data.get(position).equals(getString(R.string.notify))) {
            // Posts the notification for this task's id.
            NotificationManagerUtils.getInstance(getActivity())
                    .notifyById(DBWork.getIdByCursor(tekCurs));
            dismissDialog();
        }
    }

    /** Закрываем диалог и перезапускаем Loader
     *
     */
    public void dismissDialog() {
        // Uses the activity that the dialog was last attached to.
        dismiss();
        activity.forceLoad();
    }

    /** Возвращает картинку для шаринга
     *
     */
    public Bitmap getPreview() {
        // Draws the task at the 4x1 widget size converted from dp to pixels; if putCursorToHashMap
        // returns null the view is drawn without task data.
        DisplayMetrics dm = getResources().getDisplayMetrics();
        int w = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, Reminderwidget4x1.WIDGET_WIDTH, dm);
        int h = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, Reminderwidget4x1.WIDGET_HEIGHT, dm);
        CanvasDrawView cdv = new CanvasDrawView(getActivity());
        cdv.setBorders(w, h);
        HashMap<String, Object> map = DBWork.putCursorToHashMap(tekCurs);
        if (map != null) {
            cdv.setCursor(map);
        }
        return cdv.getBitmap();
    }

}
