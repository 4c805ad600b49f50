/*
 * Registers ListCreateUIElemntListener on a bare designer host and drops two items onto one grid
 * map, asserting that the column is created and the label is refused. Its data comes from an
 * inline JSON string instead of a file.
 */
package kd.bos.designer;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.form.control.FormDesigner;
import standin.Host;
import standin.StandInView;
import standin.Store;

/** The list designer's drop of an entity field onto the list grid: a list column, or the notice for controls that are none. */
class ListCreateUIElemntListenerTest {

    @Test
    void aDroppedFieldBecomesAListColumnAndALabelIsRefused() {
        // Inline settings supply isv kdtest and a current user 1 present among the users.
        Store.load("{'settings':{'isv':'kdtest'},'currentUser':1,'users':[{'id':1}]}");
        Host host = new Host();
        StandInView view = host.open("designerhost");
        FormDesigner designer = view.getControl("formdesigner");
        // The listener is registered before the drops so both reach it.
        designer.addCreateUIElemntListener(new ListCreateUIElemntListener(view));
        Map<String, Object> grid = JSON.parseObject("{'_Type_':'ListGridViewAp','Id':'grid1','Key':'gridview'}");
        // The column item names its type under Type; the created element is expected with _Type_
        // ListColumnAp and ParentId grid1, which is the grid's Id.
        designer.dropEntityItem(JSON.parseObject("{'Type':'ListColumnAp','Id':'t1','Key':'billno','Name':'单据编号','DataType':'text'}"), grid);
        // A LabelAp is not a list column, so this drop gives the tip asserted below instead of an
        // element.
        designer.dropEntityItem(JSON.parseObject("{'Type':'LabelAp','Id':'l1','Key':'label1','Name':'标签'}"), grid);
        assertTrue(host.transcript().stream().anyMatch(l -> l.startsWith("[designerhost] createUIElement grid1 formdesigner = {\"_Type_\":\"ListColumnAp\"")
                && l.contains("\"Key\":\"billno\"") && l.contains("\"ParentId\":\"grid1\"")));
        assertTrue(host.transcript().contains("[designerhost] tip: 您添加的字段不能用作为列表的列字段。"));
    }
}
