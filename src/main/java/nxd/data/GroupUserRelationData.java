package nxd.data;

public class GroupUserRelationData extends FirstData {
	public int	groupId	= 0;
	public int	userId	= 0;
}
