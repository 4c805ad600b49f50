/*
 * Checks whether the current request's user holds a given permission item for an application, and
 * the three methods differ only in the entity key sent to the permission service.
 */
package kd.bos.devportal.bizobjext;

import kd.bos.context.RequestContext;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * @Description 业务对象权限校验
 */
public class DevpPermissionUtils {

	private static final String BOS_DEVPN_BIZAPPLIST = "bos_devpn_bizapplist";
	private static final String BOS_DEVN_APPDETAIL = "bos_devn_appdetail";
	private static final String BOS_DEVPN_BIZCLOUDLIST = "bos_devpn_bizcloudlist";

	/**
	 * 业务应用列表当前用户是否有权限
	 */
	public static boolean hasBizAppViewPermission(String appId, String permItem){

		long userId = RequestContext.get().getCurrUserId();
		int flag = PermissionServiceHelper.checkPermission(userId,0L,appId,BOS_DEVPN_BIZAPPLIST,permItem);
		// Only a result of exactly 1 counts as granted, and every other code returns false.
		return  flag== 1;
	}


	/**
	 * Same check, made against the application detail page entity.
	 */
	public static boolean hasBizPageViewPermission(String appId, String permItem)
	{

		long userId = RequestContext.get().getCurrUserId();
		int flag = PermissionServiceHelper.checkPermission(userId,0L,appId,BOS_DEVN_APPDETAIL,permItem);
		return  flag== 1;
	}

	/**
	 * Same check as above, but against the business cloud list.
	 */
	public static boolean hasBizCloudPermission(String appId, String permItem)
	{

		long userId = RequestContext.get().getCurrUserId();
		int flag = PermissionServiceHelper.checkPermission(userId,0L,appId,BOS_DEVPN_BIZCLOUDLIST,permItem);
		return  flag== 1;
	}
}
