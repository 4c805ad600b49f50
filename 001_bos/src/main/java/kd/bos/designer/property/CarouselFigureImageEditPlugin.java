/*
 * Edits the default images of a carousel in an entry grid and returns them to the calling form.
 * Items passed in the custom param "value" carry relative Urls, and the domain context URL is put
 * in front of them for display. The newentry operation is cancelled once 10 rows exist. Clicking
 * an image cell opens a picture selector, whose result fills the focused row. On OK every row must
 * have an image; the root URL is then stripped again and the items are serialized and returned
 * with the caller's itemId, metaType and propertyName.
 */
package kd.bos.designer.property;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.CollectionPropertyAttribute;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.dataentity.serialization.ListDcxmlBinder;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.CarouselFigureImageItem;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.url.UrlService;

public class CarouselFigureImageEditPlugin extends AbstractFormPlugin {
    private static final String BTN_ADD = "btnadd";
    private static final String BTN_DEL = "btndel";
    private static final String BTN_OK = "btnok";
    private static final String VALUE = "value";
    private static final String NAME = "name";
    private static final String IMAGE_KEY = "image";
    /**
     * Upper bound on grid rows, enforced when newentry is about to run.
     */
    private static final int limit = 10;
    private static final String BOS_DESIGNER_PLUGIN = "bos-designer-plugin";
    String entryKey = "EntryEntity";

    @Override
    public void initialize() {
        this.addClickListeners(BTN_ADD, BTN_DEL, BTN_OK, IMAGE_KEY);
        this.addItemClickListeners("advcontoolbarap");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        Object value = this.getView().getFormShowParameter().getCustomParams().get(VALUE);
        // Any value that is not a List is treated as an empty list, so no rows are created.
        List<Map<String, Object>> items = (List<Map<String, Object>>) (value instanceof List ? value : new ArrayList<>());
        if (!items.isEmpty()) {
            IDataModel model = this.getModel();
            int[] rowIndexs = model.batchCreateNewEntryRow(entryKey, items.size());
            int i = 0;
            String rootUrl = UrlService.getDomainContextUrl();
            for (Map<String, Object> item : items) {
                String url = (String) item.get("Url");
                // A blank Url leaves the image empty, but the row's name is still set.
                if (StringUtils.isNotBlank(url)) {
                    model.setValue(IMAGE_KEY, rootUrl + url, rowIndexs[i]);
                }
                model.setValue(NAME, item.get("Name"), rowIndexs[i]);
                i++;
            }
        }

        // Keeps the passed items as JSON in the page cache under "value".
        this.getPageCache().put("value", SerializationUtils.toJsonString(items));
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {

        super.beforeDoOperation(args);

        if (args.getSource() instanceof FormOperate) {

            switch(((FormOperate) args.getSource()).getOperateKey()) {
                case "newentry":
                    // The count is taken before the new row is added: 9 rows lets it run and reach
                    // 10, while 10 rows cancels it with a message.
                    int rowCount = this.getView().getModel().getEntryEntity(entryKey).getRowCount();
                    if (rowCount >= limit) {
                        this.getView().showErrorNotification(ResManager.loadKDString("默认图片上限为10张。", "CarouselFigureImageEditPlugin_1", BOS_DESIGNER_PLUGIN));
                        args.setCancel(true);
                    }
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        // The key is lower-cased with the English locale so it matches the lower-case constants
        // whatever the control's case.
        String source = ((Control) evt.getSource()).getKey().toLowerCase(Locale.ENGLISH);
        switch (source) {
            case IMAGE_KEY:
                showImageSelector(evt);
                break;
            case BTN_OK:
                // Nothing is returned while any row lacks an image; checkImage shows the tip
                // instead.
                if (checkImage()) {
                    returnData();
                }
                break;
            default:
                break;
        }
    }

    private void showImageSelector(EventObject evt) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setFormId("ide_pictureselector");
        parameter.setCloseCallBack(new CloseCallBack(this, "selectImage"));
        this.getView().showForm(parameter);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        int rowIndex = this.getModel().getEntryCurrentRowIndex(entryKey);
        Object imageKey = this.getModel().getValue(IMAGE_KEY, rowIndex);
        // Clearing the image in the current row also clears that row's name; other field changes
        // are ignored.
        if (IMAGE_KEY.equals(key) && StringUtils.isBlank(imageKey)) {
            this.getModel().setValue(NAME, "", rowIndex);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        if (evt.getReturnData() == null) {
            return;
        }

        String actionId = evt.getActionId();

        if ("selectImage".equalsIgnoreCase(actionId)) {
            Map<String, Object> imgData = (Map<String, Object>) evt.getReturnData();
            AbstractGrid grid = (AbstractGrid) this.getView().getControl(entryKey);
            // The result goes into the focused row, which is the row whose image cell was clicked.
            int rowKey = grid.getEntryState().getFocusRow();
            String rootUrl = UrlService.getDomainContextUrl();

            // A blank VALUE clears the image; otherwise the relative value gets the root URL in
            // front, matching how rows are loaded.
            if (StringUtils.isBlank(imgData.get(VALUE))) {
                this.getModel().setValue(IMAGE_KEY, "", rowKey);
            } else {
                this.getModel().setValue(IMAGE_KEY, rootUrl + imgData.get(VALUE), rowKey);
            }

            String imgName = (String) imgData.get(NAME);
            // No row index is passed here, unlike the image write above.
            this.getModel().setValue(NAME, imgName);
        }

    }

    private void returnData() {
        Map<String, Object> para = new HashMap<>();
        para.put("itemId", this.getView().getFormShowParameter().getCustomParams().get("itemId"));
        para.put("metaType", this.getView().getFormShowParameter().getCustomParams().get("metaType"));
        para.put("propertyName", this.getView().getFormShowParameter().getCustomParams().get("propertyName"));
        Object items = getImageItems();
        para.put(VALUE, items);
        // The alias is set to a single space only when there are no items; otherwise no alias is
        // sent.
        if (!(items instanceof List) || ((List) items).isEmpty()) {
            para.put("alias", " ");
        }
        this.getView().returnDataToParent(para);
        this.getView().close();
    }

    /**
     * Collects the 1-based numbers of rows with an empty image, joined with "、": with rows 1 and 3
     * empty the message gets "1、3". An empty grid counts as valid.
     */
    private boolean checkImage() {
        boolean valid = true;
        IDataModel model = this.getModel();
        int rowCount = model.getEntryEntity(entryKey).getRowCount();
        if (rowCount > 0) {
            StringBuilder sb = new StringBuilder();
            int index = 1;
            for (int i = 0; i < rowCount; i++) {
                Object imageKey = model.getValue(IMAGE_KEY, i);
                if (ObjectUtils.isEmpty(imageKey)) {
                    if (sb.length() == 0) {
                        sb.append(index);
                    } else {
                        sb.append("、").append(index);
                    }
                    valid = false;
                }
                index++;
            }
            if (!valid) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString("第%s行图片为空，请选择图片。", "CarouselFigureImageEditPlugin_2", BOS_DESIGNER_PLUGIN), sb.toString()));
            }
        }
        return valid;
    }

    private Object getImageItems() {
        List<CarouselFigureImageItem> items = new ArrayList<>();
        IDataModel model = this.getModel();
        int rowCount = model.getEntryEntity(entryKey).getRowCount();
        if (rowCount > 0) {
            String rootUrl = UrlService.getDomainContextUrl();
            // A trailing slash is dropped before the root is stripped, so the stored path keeps
            // its leading slash: root "R/" becomes "R", and an image "R/img/a.png" is stored as
            // "/img/a.png".
            if (rootUrl.endsWith("/")) {
                rootUrl = rootUrl.substring(0, rootUrl.length() - 1);
            }
            for (int i = 0; i < rowCount; i++) {
                Object imageKey = model.getValue(IMAGE_KEY, i);
                Object name = model.getValue(NAME, i);
                // Rows with neither an image nor a name are left out of the result.
                if (ObjectUtils.isEmpty(imageKey) && ObjectUtils.isEmpty(name)) {
                    continue;
                }
                if (StringUtils.isNotBlank(imageKey)) {
                    imageKey = StringUtils.substringAfter(imageKey.toString(), rootUrl);
                }
                items.add(new CarouselFigureImageItem((String) name, (String) imageKey));
            }
        }

        // The list is wrapped in a holder so the serializer can handle it as a typed collection
        // property. The holder's "Items" entry is returned when present; otherwise the raw item
        // list is returned.
        CarouseJsonSerializer CarouseJson = new CarouseJsonSerializer();
        CarouseJson.setItems(items);
        List<IDataEntityType> dts = new ArrayList<>();
        dts.add(OrmUtils.getDataEntityType(CarouseJsonSerializer.class));
        DcJsonSerializer serializer = new DcJsonSerializer(new ListDcxmlBinder(false, dts));
        Map<String, Object> map = serializer.serializeToMap(CarouseJson, null);
        return map.containsKey("Items") ? map.get("Items") : items;
    }

    /**
     * Holder whose collection attribute declares CarouselFigureImageItem as the element type for
     * serialization.
     */
    public static class CarouseJsonSerializer {
        private List<CarouselFigureImageItem> items = new ArrayList<>();

        @CollectionPropertyAttribute(collectionItemPropertyType = CarouselFigureImageItem.class)
        public List<CarouselFigureImageItem> getItems() {
            return items;
        }

        public void setItems(List<CarouselFigureImageItem> items) {
            this.items = items;
        }
    }


}
