package ralrotor.batterystatus;

public class RowItem
{
	private String title;

	public RowItem(String title)
	{
		this.title = title;
	}

	// The list row shows this text
	@Override
	public String toString()
	{
		return title;
	}
}
