package kd.bos.devportal.api;

/**
 * 业务应用服务：应用与表单的对照、云/应用树。
 */
public interface BizAppService {

    /** 表单编码所属应用的id，找不到为null */
    String getAppIdByFormNum(String formNum);

    /** 应用id对应的应用编码，找不到为null */
    String getAppNumberByAppId(String appId);

    /**
     * 取云/应用树。
     *
     * @param cloudId 只取此云，空为全部
     * @param appId 只取此应用，空为全部
     * @param isv 只取此开发商的应用，空为全部
     * @param level 树到哪一层："cloud" 只有云，"app" 云和应用
     * @param includeEmptyCloud 是否含没有应用的云
     * @param onlyDeployed 是否只取已部署的应用
     * @param onlyExtended 是否只取扩展应用
     * @return 根节点(TreeNode)
     */
    Object getSubsysTree(String cloudId, String appId, String isv, String level, boolean includeEmptyCloud,
            boolean onlyDeployed, boolean onlyExtended);
}
