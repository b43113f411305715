package ralrotor.batterystatus;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

// Shows each RowItem's title in a list_item row, whose root is a TextView
public class CustomListviewAdapter extends ArrayAdapter<RowItem>
{
	public CustomListviewAdapter(Context context, int resourceId, List<RowItem> items)
	{
		super(context, resourceId, items);
	}
}
