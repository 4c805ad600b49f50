/*
 * Configures a generic mobile list F7 page entirely from custom parameters and returns the
 * selection unchanged to the parent. During initialize it reads the display parameters and a
 * serialized ListShowParameter, deserializes it, and applies it with the fields and flags to the
 * control "mobilelistap". registerListener then subscribes this plugin to that control's selection
 * events.
 */
package kd.bos.entity.mobilelist;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.list.ListShowParameter;
import kd.bos.list.MobileList;
import kd.bos.list.MobileListShowParameter;
import kd.bos.list.events.EndSelectEvent;
import kd.bos.list.events.ListSelectedListener;
import kd.bos.list.plugin.AbstractMobListPlugin;

public class MobileListF7Plugin extends AbstractMobListPlugin implements ListSelectedListener {

    @Override
    public void initialize() {
        MobileList mobileList = this.getControl("mobilelistap");
        // 读取自定义参数
        String listFilterParameterString = (String)this.getView().getFormShowParameter().getCustomParam("listFilterParameter");
        String primaryField = (String)this.getView().getFormShowParameter().getCustomParam("primaryField");
        String secondField = (String)this.getView().getFormShowParameter().getCustomParam("secondField");
        String iconField = (String)this.getView().getFormShowParameter().getCustomParam("iconField");
        // These four values are cast and unboxed, so showModal, showSearch, pageRow and
        // showFrequent must each be present with the right type, or a NullPointerException or
        // ClassCastException is thrown.
        boolean showModal = (Boolean)this.getView().getFormShowParameter().getCustomParam("showModal");
        boolean showSearch = (Boolean)this.getView().getFormShowParameter().getCustomParam("showSearch");
        int pageRow = (Integer)this.getView().getFormShowParameter().getCustomParam("pageRow");
        boolean showFrequent = (Boolean)this.getView().getFormShowParameter().getCustomParam("showFrequent");

        // 反序列化
        ListShowParameter listFilterParameter = this.getListFilterParameter(listFilterParameterString);
        // Multi-select and the bill form id come from the deserialized parameter, not from
        // separate custom parameters.
        mobileList.setMulti(listFilterParameter.isMultiSelect());
        mobileList.setBillFormId(listFilterParameter.getBillFormId());
        mobileList.setListShowParameter(listFilterParameter);
        mobileList.setPrimaryField(primaryField);
        mobileList.setSecondField(secondField);
        mobileList.setIconField(iconField);
        mobileList.setShowModal(showModal);
        mobileList.setShowSearch(showSearch);
        mobileList.setPageRow(pageRow);
        mobileList.setShowFrequent(showFrequent);
        // The control is fully configured before super.initialize runs.
        super.initialize();
    }


    @Override
    public void registerListener(EventObject e) {
        MobileList mobileList = this.getControl("mobilelistap");
        mobileList.addListSelectedListener(this);
        super.registerListener(e);
    }

    private ListShowParameter getListFilterParameter(String serializeString) {
        List<IDataEntityType> dataEntityTypes = new ArrayList<>();
        // All four entity types are registered so the serializer can rebuild the parameter and any
        // nested selected-row objects it holds.
        dataEntityTypes.add(OrmUtils.getDataEntityType(ListShowParameter.class));
        dataEntityTypes.add(OrmUtils.getDataEntityType(MobileListShowParameter.class));
        dataEntityTypes.add(OrmUtils.getDataEntityType(ListSelectedRowCollection.class));
        dataEntityTypes.add(OrmUtils.getDataEntityType(ListSelectedRow.class));

        DcJsonSerializer dcJsonSerializer = new DcJsonSerializer(dataEntityTypes);
        return (ListShowParameter)dcJsonSerializer.deserializeFromString(serializeString, null);
    }


    @Override
    public void endSelect(EndSelectEvent event) {
        // The selection is passed through as received, with no conversion and no veto step.
        this.getView().returnDataToParent(event.getData());
        this.getView().close();
    }
}
