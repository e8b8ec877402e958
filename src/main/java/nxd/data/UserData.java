package nxd.data;

public class UserData extends FirstData {
	public String	name	= "";
}
