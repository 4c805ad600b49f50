package kd.bos.devportal.upgrade.service;

import java.util.List;
import java.util.Map;

import javax.validation.constraints.NotNull;

import kd.bos.entity.tree.TreeNode;

/**
 * <pre>
 * 配置文件导入服务基础类
 *
 */
public abstract class ConfDeployService {

    /**
     * <pre>
     * 生成配置树节点
     *
     * </pre>
     *
     * @param appId
     * @param entityNum
     * @param parentNode
     * @return
     */
    public abstract Map<String, Object> createTreeNodes(@NotNull String appId, @NotNull String entityNum, @NotNull TreeNode parentNode);


    /**
     * <pre>
     * 导出部署配置数据，生成配置文件
     *
     * </pre>
     *
     * @param entityNum 实体编码
     * @param dataIdList 排序后的数据ID
     * @param exportPath 导出的路径(项目目录)
     * @param expFileName 导出的文件名
     * @param params
     * @return
     */
    public abstract Map<String, Object> exportDeployDatas(String entityNum, @NotNull List<String> dataIdList, String expFileName, @NotNull String exportPath, Object... params);
}
