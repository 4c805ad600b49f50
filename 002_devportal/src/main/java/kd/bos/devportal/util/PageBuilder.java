/*
 * Creates new form, print-template, query-model and layout metadata for a developer-portal
 * application and records each one against a business unit. Each builder checks ownership (except
 * the query-model builder), then validates the number and name. It then builds a metadata model
 * through MetaDataUtil and saves it inside a transaction. After the save it inserts a
 * bos_devportal_unitrelform row linking the app, unit and new form id. Results go back to the
 * caller in a map keyed by isvcheckresult, success, message, formid and formname. The shared
 * validateNameAndNumber returns an empty builder when input is acceptable.
 */
package kd.bos.devportal.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.devportal.common.util.AppUtils;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.exception.ErrorInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class PageBuilder {
    private static final Log log = LogFactory.getLog(PageBuilder.class);
    /**
     * Result-map key set to false when the ownership or number/name check rejects the request;
     * such early returns carry no success key, so callers must test this key first.
     */
    private static final String ISVCHECKRESULT = "isvcheckresult";
    /**
     * Transaction name shared by all three builders, so they all join or open the same named
     * required transaction.
     */
    private static final String MDL_DEVPORTALUTIL_BUILDNEWPAGE = "mdl_DevportalUtil_buildNewPage";
    private static final String SUCCESS = "success";
    private static final String ERRORS = "errors";
    private static final String MESSAGE = "message";
    private static final String BOD_DEVPORTAL_PLUGIN = "bos-devportal-plugin";
    private static final String BOS_FORMMETA = "bos_formmeta";
	private static final String BOS_DEVPORTAL_UNITRELFORM = "bos_devportal_unitrelform";
	private static final String BIZAPP = "bizapp";
	private static final String BIZUNIT = "bizunit";
	private static final String FORMID = "formid";
	private static final String FORMNAME = "formname";
	/**
	 * Substring looked for in exception messages to recognise a unique-key clash left by stale
	 * runtime metadata.
	 */
	private static final String DUPLICATEENTRY = "Duplicate entry";

	/**
     * 创建新的表单（或打印模板）元数据，并登记到应用的业务单元下
     */
    public static Map<String, Object> buildNewPage(Map<String, Object> necessaryEle, String bizAppId, String bizUnitId, IFormView view, boolean isPrintTemplate) {
        // An early return leaves only isvcheckresult in this map; the later success key is added
        // only after validation passes.
        Map<String, Object> message = new HashMap<>();
        //为了判断是否为ISV
        if(!validateIsv(view, bizAppId, message, isPrintTemplate)) {
            return message;
        }
        // The id is converted with toString, so it must be present; a missing id throws
        // NullPointerException before any transaction is opened.
        String number = necessaryEle.get("id").toString();
        ILocaleString name = (ILocaleString)necessaryEle.get("name");
        StringBuilder errorMsg = validateNameAndNumber(number, name, isPrintTemplate);
        if(StringUtils.isNotBlank(errorMsg.toString())) {
        	view.showTipNotification(errorMsg.toString());
        	message.put(ISVCHECKRESULT, Boolean.FALSE);
        	return message;
        }
        // Opened after validation, so rejected input never starts a transaction; every path below
        // closes it in finally.
        TXHandle tx = TX.required(MDL_DEVPORTALUTIL_BUILDNEWPAGE);
        try {
            MetaDataUtil metaDataUtil = new MetaDataUtil();
            Map<String, Object> content = new HashMap<>(16);
            // Print templates get a print model; every other page gets a blank model built from
            // the same input map.
            if(isPrintTemplate) {
            	content = metaDataUtil.createPrintModel(necessaryEle);
            } else {
            	content = metaDataUtil.createBlankModel(necessaryEle);
            }
            Map<String, Object> save = metaDataUtil.save(content);
            // Registration proceeds unless the save result has success=false and also carries an
            // errors list. Example: {success:false} with no errors still registers the form, and
            // {success:false, errors:[e]} reports e's text.
            if (save.get(SUCCESS) == null || (Boolean) save.get(SUCCESS) || save.get(ERRORS) == null) {
                String formId = (String) content.get("id");
				// The relation row ties the saved form id to the app and business unit, and is
				// saved in the same transaction as the metadata.
				DynamicObject dObject = BusinessDataServiceHelper.newDynamicObject(BOS_DEVPORTAL_UNITRELFORM);
				//应用
				dObject.set(BIZAPP, bizAppId);
				//业务单元
				dObject.set(BIZUNIT, bizUnitId);
				//表单标识
				dObject.set("form", formId);
				SaveServiceHelper.save(new DynamicObject[] {dObject});
				message.put(FORMID, formId);
				message.put(FORMNAME, name);
                message.put(SUCCESS, Boolean.TRUE);
                message.put(MESSAGE, ResManager.loadKDString("创建成功。", "PageBuilder_3", BOD_DEVPORTAL_PLUGIN));
            } else {
                message.put(SUCCESS, Boolean.FALSE);
                // Only the first ErrorInfo in the list is shown to the user.
                message.put(MESSAGE, ((ErrorInfo) ((ArrayList) save.get(ERRORS)).get(0)).getError());
            }
        } catch (NullPointerException ne) {
            log.error(ne);
            // Marking rollback before the close in finally discards both the metadata save and the
            // relation row.
            tx.markRollback();
            message.put(SUCCESS, Boolean.FALSE);
            String msg = ResManager.loadKDString("创建失败，请查看日志调用链", "PageBuilder_8", BOD_DEVPORTAL_PLUGIN);
            if(msg.contains(DUPLICATEENTRY)) {
            	msg = String.format(ResManager.loadKDString("该表单编码【%1$s】在运行期表中存在垃圾元数据，请先手动清除。详情：%2$s", "PageBuilder_4", BOD_DEVPORTAL_PLUGIN), number, msg);
            }
            message.put(MESSAGE, msg);
        } catch (Exception e) {
            log.error(e);
            tx.markRollback();
            message.put(SUCCESS, Boolean.FALSE);
            String msg = e.getMessage();
            // When a duplicate-key error occurs, the raw message is wrapped with the form number
            // to explain that leftover runtime metadata must be removed first.
            if(msg != null && msg.contains(DUPLICATEENTRY)) {
            	msg = String.format(ResManager.loadKDString("该表单编码【%1$s】在运行期表中存在垃圾元数据，请先手动清除。详情：%2$s", "PageBuilder_4", BOD_DEVPORTAL_PLUGIN), number, msg);
            }
            message.put(MESSAGE, msg);
        } finally {
        	if(tx != null){
				tx.close();
			}
        }
        // Every path reaching here has put a Boolean under success, so the cast is defined; the
        // operation log is written only after a successful commit.
        if (!message.isEmpty() && (Boolean)message.get(SUCCESS)) {
        	AppUtils.addLog(BOS_FORMMETA, ResManager.loadKDString("保存", "PageBuilder_0", BOD_DEVPORTAL_PLUGIN), ResManager.loadKDString("保存空白表单", "PageBuilder_1", BOD_DEVPORTAL_PLUGIN));
        }
        return message;
    }


    /**
     * 创建新的查询模型元数据，并登记到应用的业务单元下
     */
    public static Map<String, Object> buildNewQueryModel(Map<String, Object> necessaryEle, String bizAppId, String bizUnitId, IFormView view) {
        // No ownership check is done here, unlike the page and layout builders.
        Map<String, Object> message = new HashMap<>();
        String number = necessaryEle.get("id").toString();
        ILocaleString name = (ILocaleString)necessaryEle.get("name");
        // Passing false applies the 25-character limit for ordinary forms.
        StringBuilder errorMsg = validateNameAndNumber(number, name, false);
        if(StringUtils.isNotBlank(errorMsg.toString())) {
        	view.showTipNotification(errorMsg.toString());
        	message.put(ISVCHECKRESULT, Boolean.FALSE);
        	return message;
        }
        TXHandle tx = TX.required(MDL_DEVPORTALUTIL_BUILDNEWPAGE);
        try {
            MetaDataUtil metaDataUtil = new MetaDataUtil();
            Map<String, Object> content = new HashMap<>(16);
            // Query models always start from a blank model; the print/blank choice used by the
            // page builder does not apply here.
            content = metaDataUtil.createBlankModel(necessaryEle);
            Map<String, Object> save = metaDataUtil.save(content);
            // The same success test as the page builder: only an explicit failure that carries
            // errors skips registration.
            if (save.get(SUCCESS) == null || (Boolean) save.get(SUCCESS) || save.get(ERRORS) == null) {
                String formId = (String) content.get("id");
				DynamicObject dObject = BusinessDataServiceHelper.newDynamicObject(BOS_DEVPORTAL_UNITRELFORM);
				//应用
				dObject.set(BIZAPP, bizAppId);
				//业务单元
				dObject.set(BIZUNIT, bizUnitId);
				//表单标识
				dObject.set("form", formId);
				SaveServiceHelper.save(new DynamicObject[] {dObject});
				message.put(FORMID, formId);
				message.put(FORMNAME, name);
                message.put(SUCCESS, Boolean.TRUE);
                message.put(MESSAGE, ResManager.loadKDString("创建成功。", "PageBuilder_3", BOD_DEVPORTAL_PLUGIN));
            } else {
                message.put(SUCCESS, Boolean.FALSE);
                message.put(MESSAGE, ((ErrorInfo) ((ArrayList) save.get(ERRORS)).get(0)).getError());
            }
        } catch (NullPointerException ne) {
            log.error(ne);
            tx.markRollback();
            message.put(SUCCESS, Boolean.FALSE);
            String msg = ResManager.loadKDString("创建失败，请查看日志调用链", "PageBuilder_8", BOD_DEVPORTAL_PLUGIN);
            if(msg.contains(DUPLICATEENTRY)) {
            	msg = String.format(ResManager.loadKDString("该表单编码【%1$s】在运行期表中存在垃圾元数据，请先手动清除。详情：%2$s", "PageBuilder_4", BOD_DEVPORTAL_PLUGIN), number, msg);
            }
            message.put(MESSAGE, msg);
        } catch (Exception e) {
            log.error(e);
            tx.markRollback();
            message.put(SUCCESS, Boolean.FALSE);
            String msg = e.getMessage();
            if(msg != null && msg.contains(DUPLICATEENTRY)) {
            	msg = String.format(ResManager.loadKDString("该表单编码【%1$s】在运行期表中存在垃圾元数据，请先手动清除。详情：%2$s", "PageBuilder_4", BOD_DEVPORTAL_PLUGIN), number, msg);
            }
            message.put(MESSAGE, msg);
        } finally {
        	if(tx != null){
				tx.close();
			}
        }
        // The log detail text differs from the page builder, which logs the blank-form save text.
        if (!message.isEmpty() && (Boolean)message.get(SUCCESS)) {
        	AppUtils.addLog(BOS_FORMMETA, ResManager.loadKDString("保存", "PageBuilder_0", BOD_DEVPORTAL_PLUGIN), ResManager.loadKDString("创建成功。", "PageBuilder_3", BOD_DEVPORTAL_PLUGIN));
        }
        return message;
    }

    /**
     * 创建新的布局（或打印模板）元数据，并登记到应用的业务单元下
     */
    public static Map<String, Object> buildNewLayout(Map<String, Object> necessaryEle, String bizAppId, String bizUnitId, IFormView view, boolean isPrintTemplate) {
        Map<String, Object> message = new HashMap<>();
        //为了判断是否为ISV
        if(!validateIsv(view, bizAppId, message, isPrintTemplate)) {
            return message;
        }
        // Cast rather than converted, so the id must already be a String or null; null falls
        // through to the blank-number message.
        String number = (String)necessaryEle.get("id");
        ILocaleString name = (ILocaleString)necessaryEle.get("name");
        //编码校验
        StringBuilder errorMsg = validateNameAndNumber(number, name, isPrintTemplate);
        if(StringUtils.isNotBlank(errorMsg.toString())) {
        	view.showTipNotification(errorMsg.toString());
        	message.put(ISVCHECKRESULT, Boolean.FALSE);
        	return message;
        }
        TXHandle tx = TX.required(MDL_DEVPORTALUTIL_BUILDNEWPAGE);
        try {
        	MetaDataUtil metaDataUtil = new MetaDataUtil();
        	Map<String, Object> content = new HashMap<>(16);
        	if(isPrintTemplate) {
            	content = metaDataUtil.createPrintModel(necessaryEle);
            } else {
            	// A blank or missing pagetype is treated like Inherit, so the new layout is built
            	// from the original layout; any other value gets a blank model.
            	Object pageType = necessaryEle.get("pagetype");
            	if(LayoutPageType.Inherit.toString().equals(pageType) || StringUtils.isBlank(pageType)) {
            		//继承或未指定页面类型时，基于原布局创建
            		content = metaDataUtil.createOriginalLayout(necessaryEle);
            	} else {
            		//创建
            		content = metaDataUtil.createBlankModel(necessaryEle);
            	}
            }
            // Save, registration, rollback and logging below follow the same rules as the page
            // builder.
            Map<String, Object> save = metaDataUtil.save(content);
            if (save.get(SUCCESS) == null || (Boolean) save.get(SUCCESS) || save.get(ERRORS) == null) {
                String formId = (String) content.get("id");
				DynamicObject dObject = BusinessDataServiceHelper.newDynamicObject(BOS_DEVPORTAL_UNITRELFORM);
				//应用
				dObject.set(BIZAPP, bizAppId);
				//业务单元
				dObject.set(BIZUNIT, bizUnitId);
				//表单标识
				dObject.set("form", formId);
				SaveServiceHelper.save(new DynamicObject[] {dObject});
				message.put(FORMID, formId);
				message.put(FORMNAME, name);
                message.put(SUCCESS, Boolean.TRUE);
                message.put(MESSAGE, ResManager.loadKDString("创建成功。", "PageBuilder_3", BOD_DEVPORTAL_PLUGIN));
            } else {
                message.put(SUCCESS, Boolean.FALSE);
                message.put(MESSAGE, ((ErrorInfo) ((ArrayList) save.get(ERRORS)).get(0)).getError());
            }
        } catch (NullPointerException ne) {
            log.error(ne);
            tx.markRollback();
            message.put(SUCCESS, Boolean.FALSE);
            String msg = ResManager.loadKDString("创建失败，请查看日志调用链", "PageBuilder_8", BOD_DEVPORTAL_PLUGIN);
            if(msg.contains(DUPLICATEENTRY)) {
            	msg = String.format(ResManager.loadKDString("该表单编码【%1$s】在运行期表中存在垃圾元数据，请先手动清除。详情：%2$s", "PageBuilder_4", BOD_DEVPORTAL_PLUGIN), number, msg);
            }
            message.put(MESSAGE, msg);
        } catch (Exception e) {
            log.error(e);
            tx.markRollback();
            message.put(SUCCESS, Boolean.FALSE);
            String msg = e.getMessage();
            if(msg != null && msg.contains(DUPLICATEENTRY)) {
            	msg = String.format(ResManager.loadKDString("该表单编码【%1$s】在运行期表中存在垃圾元数据，请先手动清除。详情：%2$s", "PageBuilder_4", BOD_DEVPORTAL_PLUGIN), number, msg);
            }
            message.put(MESSAGE, msg);
        } finally {
        	if(tx != null){
        		tx.close();
        	}
        }
        if (!message.isEmpty() && (Boolean)message.get(SUCCESS)) {
        	AppUtils.addLog(BOS_FORMMETA, ResManager.loadKDString("保存", "PageBuilder_0", BOD_DEVPORTAL_PLUGIN), ResManager.loadKDString("创建成功。", "PageBuilder_3", BOD_DEVPORTAL_PLUGIN));
        }
        return message;
    }

    /**
     * Reports rejection under the checkresult key with the message text, and does not show a
     * notification, because it has no view.
     */
    public static Map<String, Object> copyMobleForm(String templateFormId, String bizAppId, String bizUnitId, String number, LocaleString formName) {
        Map<String, Object> message = new HashMap<>();
        //判断资源是否属于当前isv
        if(!AppUtils.checkResourceBelongsToCurDeveloper(bizAppId)) {
        	message.put("checkresult", ResManager.loadKDString("当前开发商没有该资源权限。", "PageBuilder_7", BOD_DEVPORTAL_PLUGIN));
            return message;
        }
        StringBuilder errorMsg = validateNameAndNumber(number, formName, false);
        if(StringUtils.isNotBlank(errorMsg.toString())) {
        	message.put("checkresult", errorMsg.toString());
        	return message;
        }
        // On success the whole result map comes from the metadata service, so the keys returned
        // depend on that service rather than on this class.
        message = MetadataServiceHelper.copyMobleFormMetadata(templateFormId, bizAppId, bizUnitId, number, formName);
    	return message;
    }

    /**
     * 判断当前开发商是否含有操作该应用的权限
     */
	private static boolean validateIsv(IFormView view, String bizAppId, Map<String, Object> message,
			boolean isPrintTemplate) {
		// Print templates skip the ownership check entirely; only non-print requests against
		// another developer's app are refused.
		if(!AppUtils.checkResourceBelongsToCurDeveloper(bizAppId) && !isPrintTemplate) {
			//提醒该资源不属于当前开发商
			view.showTipNotification(ResManager.loadKDString("当前开发商没有该资源权限。", "PageBuilder_7", BOD_DEVPORTAL_PLUGIN));
			message.put(ISVCHECKRESULT, Boolean.FALSE);
		    return false;
		}
		return true;
	}
    /**
     * 编码名称校验
     */
	public static StringBuilder validateNameAndNumber(String number, ILocaleString name, boolean isPrintTemplate) {
		// Number checks form an else-if chain, so at most one number error is reported; the name
		// check below is independent, giving at most two messages.
		MetaDataUtil metaDataUtil = new MetaDataUtil();
        StringBuilder buffer = new StringBuilder();
        String regex = "[a-z0-9_]+";
        if(StringUtils.isBlank(number)) {
        	buffer.append(ResManager.loadKDString("“编码”不能为空。", "PageBuilder_9", BOD_DEVPORTAL_PLUGIN)).append("\r\n");
        } else if(number.endsWith("_devportal")) {
        	buffer.append(ResManager.loadKDString("为了区分svn脚本文件命名，编码不能以“_devportal”结尾。", "PageBuilder_10", BOD_DEVPORTAL_PLUGIN)).append("\r\n");
        } else if(!Pattern.matches(regex, number)) {
        	buffer.append(ResManager.loadKDString("编码必须由小写字母、数字或下划线组成。", "PageBuilder_11", BOD_DEVPORTAL_PLUGIN)).append("\r\n");
        } else if(number.startsWith("_") || number.endsWith("_")) {
        	buffer.append(ResManager.loadKDString("编码不能以下划线开头或结尾。", "PageBuilder_12", BOD_DEVPORTAL_PLUGIN)).append("\r\n");
        } else if(number.length() > 36 || (number.length() > 25 && !isPrintTemplate)) {
        	if(isPrintTemplate) {
    			if(number.length() > 36) {
    				buffer.append(ResManager.loadKDString("编码长度不能大于36。", "PageBuilder_13", BOD_DEVPORTAL_PLUGIN)).append("\r\n");
    			}
    		} else {
    			buffer.append(ResManager.loadKDString("编码长度不能大于25。", "PageBuilder_14", BOD_DEVPORTAL_PLUGIN)).append("\r\n");
    		}
    	} else if(metaDataUtil.checkNumber(number)) {
        	buffer.append(ResManager.loadKDString("您输入的编码已存在，请重新输入。", "PageBuilder_15", BOD_DEVPORTAL_PLUGIN)).append("\r\n");
        } else if(number.endsWith("_mob")) {
        	buffer.append(ResManager.loadKDString("表单标识不能用'_mob'做为后缀。", "PageBuilder_17", BOD_DEVPORTAL_PLUGIN));
        }
        // A null name or one whose string form is blank is rejected, whatever the outcome of the
        // number checks.
        if(name == null || StringUtils.isBlank(name.toString())) {
        	buffer.append(ResManager.loadKDString("“名称”不能为空。", "PageBuilder_16", BOD_DEVPORTAL_PLUGIN)).append("\r\n");
        }
		// Callers treat a blank result as valid and show the accumulated text, with its line
		// breaks, as one notification or check result.
		return buffer;
	}
}
