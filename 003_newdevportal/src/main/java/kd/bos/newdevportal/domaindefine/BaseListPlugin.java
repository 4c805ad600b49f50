/*
 * Opens the bill form behind a bill list, either as a modal dialog or as a tab hosted by the
 * parent view. billListHyperLinkClick saves the clicked column name in the page cache, and for the
 * bill-number column it also saves the bill number. It then calls showBill, which reads those
 * entries back to choose the custom parameter, so the cache writes must come first. showBill also
 * caches a page id per record key so that a second click brings the open tab forward instead of
 * opening another. newShowParam and showNewTabPage repeat the same modal-or-tab choice for
 * parameters built elsewhere.
 */
package kd.bos.newdevportal.domaindefine;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.exception.KDException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListView;

public class BaseListPlugin extends AbstractListPlugin {

    private static final String NUMBER = "number";
    /**
     * Resource group used with ResManager to load the localized "select a row" tip.
     */
    private static final String BOS_DEVPORTAL_NEW_PLUGIN = "bos-devportal-new-plugin";
    private static final String BILL_NUMBER = "billno";


    /**
     * 超链接点击
     */
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        BillListHyperLinkClickEvent en = (BillListHyperLinkClickEvent) args.getHyperLinkClickEvent();
        ListSelectedRow row = en.getCurrentRow();
        String fieldName = args.getFieldName();
        final IPageCache pageCache = this.getView().getPageCache();
        // showBill only receives a status and a flag, so the column name travels through the page
        // cache. It stays there until the next click overwrites it.
        pageCache.put("fieldname", fieldName);
        // The number column opens the bill for editing. Cancelling the event keeps the list's
        // default hyperlink handling from opening a second form.
        if (NUMBER.equals(args.getFieldName())) {
            showBill(BillOperationStatus.EDIT,false);
            args.setCancel(true);
        }
        // For the bill-number column, the row's bill number is cached under "value" and the bill
        // opens in view status. showBill then sends it as the "billno" custom parameter instead of
        // the row number.
        if (BILL_NUMBER.equals(args.getFieldName())) {
            String billNo = row.getBillNo();
            pageCache.put("value", billNo);
            showBill(BillOperationStatus.VIEW,false);
            args.setCancel(true);
        }
    }

    /**
     * 显示单据元数据编辑
     */
    protected void showBill(BillOperationStatus status, boolean isCustom) {
        // The row comes from the list's current selection, not from the click event. With no
        // selected row, the method only shows the tip at the end.
        ListSelectedRow row = ((ListView) this.getView()).getCurrentSelectedRowInfo();
        if (row != null) {
            Object value = row.getNumber();
            BillShowParameter parameter = new BillShowParameter();
            String formId = ((IListView) this.getView()).getBillFormId();
            parameter.setFormId(formId);

            final IPageCache pageCache = getView().getPageCache();
            String fieldName = pageCache.get("fieldname");
            // Any other cached column name, including none at all, sends the row's number under
            // "number".
            if ("billno".equals(fieldName)) {
                value = pageCache.get("value");
                parameter.setCustomParam("billno",value);
            } else {
                parameter.setCustomParam("number", value);
            }

            parameter.getOpenStyle().setShowType(ShowType.NewTabPage);
            parameter.getOpenStyle().setTargetKey("_submaintab_");
            parameter.setBillStatus(status);

            String pkStr = String.valueOf(value);
            // The value is split on "@@", and only the first piece keys the tab cache. For
            // example, "abc@@1" gives "abc", and a value without the separator is used whole.
            String[] info = pkStr.split("@@");
            if(info.length < 1){
                throw new KDException("err data");
            }

            // Only EDIT also sets the operation status; VIEW leaves it at its default.
            if(BillOperationStatus.EDIT.equals(status)){
                parameter.setStatus(OperationStatus.EDIT);
            }
            // Both callers in this class pass false, so the form always receives the row's primary
            // key from here.
            if(!isCustom){
                parameter.setPkId(row.getPrimaryKeyValue());
            }

            // With no main view, and when this list was not itself opened as a tab, the bill opens
            // as a modal with an empty target key.
            final ShowType showType = getView().getFormShowParameter().getOpenStyle().getShowType();
            //  工作台及主菜单列表 ,直接弹出编辑页面
            if (this.getView().getMainView() == null && showType != ShowType.NewTabPage) {
                parameter.getOpenStyle().setShowType(ShowType.Modal);
                parameter.getOpenStyle().setTargetKey("");
                this.getView().showForm(parameter);
            } else {
                IFormView formView = this.getView();
                // The tab's page id is the parent page id plus the first piece of the value. It is
                // cached under "TableManagerList" plus that piece.
                String pageIdKey = "TableManagerList"+info[0];
                String tablePageId = formView.getPageCache().get(pageIdKey);
                String parentPageId = this.getView().getFormShowParameter().getParentPageId();
                parameter.setParentPageId(parentPageId);
                // The app id is inherited from this list's own show parameter when the new
                // parameter has none.
                if (StringUtils.isBlank(parameter.getAppId())) {
                    parameter.setAppId(formView.getFormShowParameter().getAppId());
                }
                // A new tab is opened when no page id is cached or when the cached view can no
                // longer be found. Otherwise the existing tab is activated.
                if (StringUtils.isBlank(tablePageId) || formView.getViewNoPlugin(tablePageId) == null) {
                    String pageId = parentPageId + info[0];
                    formView.getPageCache().put(pageIdKey, pageId);
                    parameter.setPageId(pageId);
                    IFormView parentView = formView.getView(parentPageId);
                    this.beforeShowTabForm(parameter);
                    // The form is shown through the parent view, and that view is passed to
                    // sendFormAction so the command queued on it goes out with this list's
                    // response.
                    parentView.showForm(parameter);
                    this.getView().sendFormAction(parentView);
                } else {
                    IFormView tabView = formView.getViewNoPlugin(tablePageId);
                    tabView.activate();
                    formView.sendFormAction(tabView);
                }
            }
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("请选择行。", "BaseListPlugin_0", BOS_DEVPORTAL_NEW_PLUGIN));
        }
    }

    /**
     * Empty hook that subclasses may override. It runs only on the new-tab path, after the page
     * id, parent page id and app id are set and before the parent view shows the form.
     */
    protected void beforeShowTabForm(FormShowParameter formShowParameter) {
    }

    /**
     * Builds a parameter that carries only the list's bill form id and no primary key. Unlike
     * showBill, it caches no page id, so every call opens a fresh form.
     */
    protected void newShowParam() {
        BillShowParameter parameter = new BillShowParameter();
        String formId = ((IListView) this.getView()).getBillFormId();
        parameter.setFormId(formId);
        parameter.getOpenStyle().setShowType(ShowType.NewTabPage);
        parameter.getOpenStyle().setTargetKey("_submaintab_");

        final ShowType showType = getView().getFormShowParameter().getOpenStyle().getShowType();
        // 工作台及主菜单列表 ,直接弹出编辑页面
        if (this.getView().getMainView() == null && showType != ShowType.NewTabPage) {
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            parameter.getOpenStyle().setTargetKey("");
            this.getView().showForm(parameter);
        } else {
            // The parent is taken from getParentView rather than looked up by parent page id as in
            // showBill.
            final IFormView parentView = this.getView().getParentView();
            parentView.showForm(parameter);
            this.getView().sendFormAction(parentView);
        }
    }

    /**
     * Works on a parameter supplied by the caller and overwrites only its open style; the form id
     * and the other settings are kept.
     */
    protected void showNewTabPage(BillShowParameter parameter){
        parameter.getOpenStyle().setShowType(ShowType.NewTabPage);
        parameter.getOpenStyle().setTargetKey("_submaintab_");

        final ShowType showType = getView().getFormShowParameter().getOpenStyle().getShowType();
        // 工作台及主菜单列表 ,直接弹出编辑页面
        if (this.getView().getMainView() == null && showType != ShowType.NewTabPage) {
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            parameter.getOpenStyle().setTargetKey("");
            this.getView().showForm(parameter);
        } else {
            final IFormView parentView = this.getView().getParentView();
            parentView.showForm(parameter);
            this.getView().sendFormAction(parentView);
        }
    }

}
