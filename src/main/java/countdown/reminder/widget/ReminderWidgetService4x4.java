/*
 * Gives the 4x4 widget list a new ReminderWidgetFactory4x4 per request, built from the application
 * context and the intent.
 */
package countdown.reminder.widget;

import android.content.Intent;
import android.widget.RemoteViewsService;

public class ReminderWidgetService4x4 extends RemoteViewsService {

	@Override
	public RemoteViewsFactory onGetViewFactory(Intent intent) {
		return new ReminderWidgetFactory4x4(getApplicationContext(), intent);
	}
}
